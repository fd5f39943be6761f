/*
 * Robolectric tests that drive MainActivity through its WebViewClient, WebChromeClient,
 * DownloadListener, web message listener and activity result and permission callbacks, then check
 * views, started intents, toasts, download requests and stored preferences. Each test first calls
 * start(), which optionally reports the network online, clears FileProvider's root cache and runs
 * the activity to resumed. The chooser tests share the fields chosen and answers, which the file
 * chooser callback writes. The bridge test reads replies through a fake reply proxy. The shadows
 * in @Config replace file chooser result parsing and the WebView feature and listener calls, and
 * instrumentedPackages lets Robolectric shadow the androidx.webkit classes.
 */
package com.mellalio.member

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.core.content.FileProvider
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/**
 * The tests expect MainActivity to load exactly this URL, and mainFrameRequest reports it as the
 * request URL.
 */
const val PORTAL_URL = "https://script.google.com/macros/s/YOUR_DEPLOYMENT_ID/exec"

/** Reports the active network as connected to the internet. */
fun reportNetworkUp() {
    // The capability is set on whichever network the shadow reports as active, so start(online =
    // false) leaves the default capabilities untouched.
    val manager = RuntimeEnvironment.getApplication()
        .getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    // Only the internet capability is added; no other capability is set on this instance.
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
}

@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [ShadowFileChooserParams::class, ShadowWebViewFeature::class, ShadowWebViewCompat::class],
    instrumentedPackages = ["androidx.webkit"]
)
class MainActivityTest {

    private lateinit var controller: ActivityController<MainActivity>
    /**
     * These getters re-read the controller on every access, so after controller.recreate() they
     * point at the new activity and its views.
     */
    private val activity get() = controller.get()
    private val webView get() = activity.findViewById<WebView>(R.id.webView)
    private val loadingView get() = activity.findViewById<View>(R.id.loadingView)
    private val errorView get() = activity.findViewById<View>(R.id.errorView)

    /**
     * The network must be reported before setup(), because setup() runs create, start and resume,
     * during which the activity decides whether to load.
     */
    private fun start(online: Boolean = true) {
        if (online) reportNetworkUp()
        // FileProvider caches its roots per authority for the process; each test has its own cache dir.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // This drops anything started during startup, so that later nextStartedActivity checks see
        // only the intents from link routing.
        shadowOf(activity).clearNextStartedActivities()
    }

    /**
     * The file name and the key fcm_token must match what MainActivity writes, or the token checks
     * read null.
     */
    private fun memberPrefs() = activity.getSharedPreferences("mellalio_firebase", Context.MODE_PRIVATE)

    /**
     * A minimal request whose only varying property is isForMainFrame; the error test checks that
     * only main-frame failures show the error view.
     */
    private fun mainFrameRequest(mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(PORTAL_URL)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun opensPortalAndFadesItInAfterFirstPage() {
        start()
        val shadowWebView = shadowOf(webView)
        assertEquals(PORTAL_URL, shadowWebView.lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals(View.VISIBLE, loadingView.visibility)
        assertEquals(View.INVISIBLE, webView.visibility)

        val client = shadowWebView.webViewClient
        // A first page start followed by a finish is what triggers the injected script, which is
        // checked only by a substring.
        client.onPageStarted(webView, PORTAL_URL, null)
        client.onPageFinished(webView, PORTAL_URL)
        assertTrue(shadowWebView.lastEvaluatedJavascript.contains("Report abuse"))
        // Idling runs anything MainActivity posted to the main looper before the visibility
        // checks.
        ShadowLooper.idleMainLooper()
        assertEquals(View.GONE, loadingView.visibility)
        assertEquals(View.VISIBLE, webView.visibility)

        // A later navigation keeps the page shown.
        client.onPageStarted(webView, "$PORTAL_URL?page=2", null)
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals(View.GONE, loadingView.visibility)

        controller.pause()
        assertTrue(shadowWebView.wasOnPauseCalled())
        controller.resume()
        assertTrue(shadowWebView.wasOnResumeCalled())
        // recreate() builds a new activity, so loadingView and webView now read the new instance,
        // while shadowWebView still refers to the old WebView, whose destroy call is checked.
        controller.recreate()
        assertEquals(View.VISIBLE, loadingView.visibility)
        assertEquals(PORTAL_URL, webView.url)
        assertTrue(shadowWebView.wasDestroyCalled())
    }

    @Test
    fun offlineOrFailedLoadShowsErrorViewAndRetryReloads() {
        // Offline at startup, the error view shows and no URL is handed to the WebView.
        start(online = false)
        assertEquals(View.VISIBLE, errorView.visibility)
        assertNull(shadowOf(webView).lastLoadedUrl)

        reportNetworkUp()
        activity.findViewById<View>(R.id.retryButton).performClick()
        assertEquals(PORTAL_URL, shadowOf(webView).lastLoadedUrl)
        assertEquals(View.VISIBLE, loadingView.visibility)

        val client = shadowOf(webView).webViewClient
        // A subframe error must leave the error view hidden; only the main-frame error, after the
        // page finishes and the looper idles, brings it back.
        client.onReceivedError(webView, mainFrameRequest(false), null)
        assertEquals(View.GONE, errorView.visibility)
        client.onReceivedError(webView, mainFrameRequest(true), null)
        client.onPageFinished(webView, PORTAL_URL)
        ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, errorView.visibility)

        // Back on the error view loads the portal again instead of leaving.
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)
        assertEquals(View.VISIBLE, loadingView.visibility)
        assertEquals(View.GONE, errorView.visibility)
    }

    /**
     * This uses the deprecated String overload; true means the activity handled the URL itself,
     * and false lets the WebView load it.
     */
    private fun route(url: String): Boolean {
        @Suppress("DEPRECATION")
        return shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, url)
    }

    @Test
    fun portalHostsStayInWebViewAndOtherLinksGoToApps() {
        start()
        // These stay in the WebView: the portal, hosts ending in script.googleusercontent.com
        // (including a dash-joined prefix and a dotted subdomain), and about:blank.
        for (url in listOf(
            PORTAL_URL,
            "https://script.googleusercontent.com/x",
            "https://n-abc-0lu-script.googleusercontent.com/x",
            "https://a.script.googleusercontent.com/x",
            "about:blank"
        )) {
            assertFalse(url, route(url))
        }
        // A different googleusercontent subdomain and plain http leave the app just like tel,
        // mailto, sms and custom schemes, each with the action shown.
        val external = mapOf(
            "https://evil.googleusercontent.com/x" to Intent.ACTION_VIEW,
            "http://script.google.com/x" to Intent.ACTION_VIEW,
            "tel:+251911000000" to Intent.ACTION_DIAL,
            "mailto:help@example.com" to Intent.ACTION_SENDTO,
            "sms:+251911000000" to Intent.ACTION_SENDTO,
            "whatsapp://send?phone=251911000000" to Intent.ACTION_VIEW,
            "intent://wa.me/251911000000#Intent;scheme=https;end" to Intent.ACTION_VIEW
        )
        for ((url, action) in external) {
            assertTrue(url, route(url))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(url, action, started.action)
            assertEquals(url, started.data.toString())
        }
    }

    @Test
    fun blockedSchemesAndMissingAppsGiveToasts() {
        start()
        // A javascript: URL is consumed without starting anything and only produces a toast.
        assertTrue(route("javascript:alert(1)"))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("This link cannot be opened inside MellaLio.", ShadowToast.getTextOfLatestToast())

        // With checkActivities on, Robolectric throws when no activity resolves the intent, which
        // makes the tel link hit the no-app toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(route("tel:+251911000000"))
        assertEquals("No suitable application was found.", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Written by the chooser callback; answers counts callback runs, so a test can prove each
     * chooser was answered exactly once.
     */
    private var chosen: Array<Uri>? = null
    private var answers = 0

    /**
     * Asks the chrome client to show an image chooser, requires it to return true, and returns the
     * intent the activity started for a result.
     */
    private fun openChooser(): Intent {
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() =
                Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val callback = ValueCallback<Array<Uri>> { chosen = it; answers++ }
        assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, callback, params))
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    /**
     * Delivers the result to the activity's result handler, then idles the looper in case the
     * answer is posted.
     */
    private fun answerChooser(request: Intent, resultCode: Int, data: Intent?) {
        shadowOf(activity).receiveResult(request, resultCode, data)
        ShadowLooper.idleMainLooper()
    }

    /**
     * The chooser must carry exactly one initial intent, the camera entry; single() fails the test
     * otherwise.
     */
    private fun cameraEntry(chooser: Intent): Intent {
        @Suppress("DEPRECATION")
        val initial = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!
        return initial.single() as Intent
    }

    /**
     * Maps the camera's EXTRA_OUTPUT URI back to a file in cacheDir/camera by its last path
     * segment, which assumes the provider URI ends with the file name.
     */
    private fun cameraFile(camera: Intent): File {
        @Suppress("DEPRECATION")
        val uri = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        return File(File(activity.cacheDir, "camera"), uri.lastPathSegment!!)
    }

    /**
     * Writes a one-byte file into the same camera folder and returns its URI under the app's file
     * provider authority, so only its name or type decides whether it is accepted.
     */
    private fun providedFile(name: String): Uri {
        val folder = File(activity.cacheDir, "camera").apply { mkdirs() }
        val file = File(folder, name).apply { writeText("x") }
        return FileProvider.getUriForFile(activity, "com.mellalio.member.fileprovider", file)
    }

    @Test
    fun imageUploadAnswersPickedImageElseNonEmptyCameraCapture() {
        start()
        val chooser = openChooser()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val camera = cameraEntry(chooser)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The temporary capture file already exists as soon as the chooser opens.
        assertTrue(cameraFile(camera).exists())

        val picked = providedFile("picked.png")
        val other = Uri.parse("content://com.example.gallery/images/7")
        val both = Intent().apply {
            // Both URIs come in the clip data; the answer keeps their order, and the unused camera
            // file is deleted.
            clipData = ClipData.newRawUri("", picked).apply { addItem(ClipData.Item(other)) }
        }
        answerChooser(chooser, Activity.RESULT_OK, both)
        assertEquals(listOf(picked, other), chosen!!.toList())
        assertFalse(cameraFile(camera).exists())

        // Nothing picked: the camera capture is used once it holds an image.
        val second = openChooser()
        val capture = cameraEntry(second)
        // Writing bytes makes the capture non-empty, which is what lets a result with no data fall
        // back to the camera URI.
        cameraFile(capture).writeBytes(byteArrayOf(1, 2, 3))
        answerChooser(second, Activity.RESULT_OK, null)
        @Suppress("DEPRECATION")
        assertEquals(listOf(capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)), chosen!!.toList())
        assertTrue(cameraFile(capture).exists())
        // Two choosers, two answers: no chooser was answered twice or left unanswered.
        assertEquals(2, answers)
    }

    @Test
    fun imageUploadRefusesForeignProvidersTypesAndEmptyCapture() {
        start()
        for (refused in listOf(
            Uri.parse("content://com.mellalio.member.provider/images/1"),
            providedFile("report.pdf"),
            Uri.parse("file:///sdcard/photo.jpg")
        )) {
            ShadowToast.reset()
            val chooser = openChooser()
            // Presetting a non-null value means assertNull passes only if the callback actually
            // ran with null.
            chosen = arrayOf(Uri.EMPTY)
            answerChooser(chooser, Activity.RESULT_OK, Intent().setData(refused))
            assertNull(refused.toString(), chosen)
            assertEquals("No valid image was selected.", ShadowToast.getTextOfLatestToast())
            assertFalse(cameraFile(cameraEntry(chooser)).exists())
        }
    }

    @Test
    fun cancelledChooserAnswersNullAndRemovesTempFile() {
        start()
        val chooser = openChooser()
        chosen = arrayOf(Uri.EMPTY)
        // Cancelling must still answer the callback once, with null, rather than leaving the page
        // waiting.
        answerChooser(chooser, Activity.RESULT_CANCELED, null)
        assertNull(chosen)
        assertEquals(1, answers)
        assertFalse(cameraFile(cameraEntry(chooser)).exists())
    }

    @Test
    fun httpsDownloadGoesToDownloadManager() {
        start()
        val url = "https://script.google.com/files/report.pdf"
        // The cookie is set before the download starts, so the request's Cookie header can carry
        // it.
        CookieManager.getInstance().setCookie(url, "session=abc")
        shadowOf(webView).downloadListener
            .onDownloadStart(url, "MemberAgent", null, "application/pdf", 10L)

        val manager = activity.getSystemService(DownloadManager::class.java)
        assertEquals(1, shadowOf(manager).requestCount)
        val request = shadowOf(shadowOf(manager).getRequest(0))
        // The title is the URL's last path segment, the user agent from the listener becomes the
        // User-Agent header, and the destination path lies under the public Downloads directory.
        assertEquals("report.pdf", request.title)
        assertEquals("application/pdf", request.mimeType)
        val headers = request.requestHeaders.associate { it.first to it.second }
        assertEquals("MemberAgent", headers["User-Agent"])
        assertTrue(headers["Cookie"]!!.contains("session=abc"))
        assertTrue(request.destination.toString().contains(Environment.DIRECTORY_DOWNLOADS))
        assertEquals("Download started.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun nonHttpsDownloadIsRefused() {
        start()
        // An http URL is refused with a toast, and no request reaches the DownloadManager.
        shadowOf(webView).downloadListener
            .onDownloadStart("http://script.google.com/report.pdf", "ua", null, "application/pdf", 1L)
        val manager = activity.getSystemService(DownloadManager::class.java)
        assertEquals(0, shadowOf(manager).requestCount)
        assertEquals("Only secure downloads are allowed.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun notificationsAskPermissionAndStoreToken() {
        start()
        // The POST_NOTIFICATIONS request is made during startup, so it is the last requested
        // permission.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(
            request.requestCode,
            request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED)
        )
        ShadowLooper.idleMainLooper()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Notifications are off."))

        // The token is stored even though the permission was denied.
        val token = memberPrefs().getString("fcm_token", null)
        assertFalse(token.isNullOrBlank())
    }

    /**
     * Collects every reply posted through the proxy; byte-array replies are recorded as the word
     * bytes.
     */
    private val replies = mutableListOf<String>()
    private val replyProxy = object : JavaScriptReplyProxy() {
        override fun postMessage(message: String) { replies.add(message) }
        override fun postMessage(arrayBuffer: ByteArray) { replies.add("bytes") }
    }

    private fun ask(message: WebMessageCompat, origin: String) {
        // Calls the listener that ShadowWebViewCompat captured when the activity registered it; it
        // is static, so it holds the listener from the latest start().
        ShadowWebViewCompat.listener!!.onPostMessage(webView, message, Uri.parse(origin), true, replyProxy)
    }

    @Test
    fun bridgeAnswersTrustedTokenRequestsOnly() {
        start()
        val token = memberPrefs().getString("fcm_token", null)!!
        // Surrounding whitespace is ignored, and the reply is JSON with type, available and token.
        ask(WebMessageCompat("  get_fcm_token\n"), "https://script.google.com")
        val reply = JSONObject(replies.single())
        assertEquals("fcm_token", reply.getString("type"))
        assertTrue(reply.getBoolean("available"))
        assertEquals(token, reply.getString("token"))

        // A foreign origin, a byte-array message and an unknown command all go unanswered, so the
        // reply count stays at one.
        ask(WebMessageCompat("get_fcm_token"), "https://evil.googleusercontent.com")
        ask(WebMessageCompat("get_fcm_token".toByteArray()), "https://script.google.com")
        ask(WebMessageCompat("get_secrets"), "https://script.google.com")
        assertEquals(1, replies.size)

        // commit() removes the token synchronously; the next request then reports available false
        // and omits the token key.
        memberPrefs().edit().remove("fcm_token").commit()
        ask(WebMessageCompat("get_fcm_token"), "https://n-1-script.googleusercontent.com")
        val early = JSONObject(replies.last())
        assertFalse(early.getBoolean("available"))
        assertFalse(early.has("token"))
    }

    @Test
    fun backGoesThroughHistoryThenFinishes() {
        start()
        // While the WebView has history, back calls goBack once and keeps the activity; without
        // history, back finishes the activity.
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
