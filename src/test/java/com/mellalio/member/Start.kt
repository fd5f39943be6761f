package com.mellalio.member

import android.view.View
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start here (not a test): Robolectric, as the host, launches MainActivity the way the
 * launcher would, with the network up, and this prints what the screen then shows.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun launch() {
        reportNetworkUp()
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        for ((name, id) in listOf(
            "webView" to R.id.webView,
            "loadingView" to R.id.loadingView,
            "errorView" to R.id.errorView
        )) {
            val shown = when (activity.findViewById<View>(id).visibility) {
                View.VISIBLE -> "visible"
                View.INVISIBLE -> "invisible"
                else -> "gone"
            }
            println("$name: $shown")
        }
        println("loaded: " + shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }
}
