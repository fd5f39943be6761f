package com.mellalio.member

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Without a WebView provider parseResult throws; this reads the picker's result as WebView does. */
@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
            if (resultCode != Activity.RESULT_OK) return null
            val clip = data?.clipData
            if (clip != null) return Array(clip.itemCount) { clip.getItemAt(it).uri }
            return data?.data?.let { arrayOf(it) }
        }
    }
}

/** Reports the web message listener as supported, as a WebView provider would. */
@Implements(WebViewFeature::class)
class ShadowWebViewFeature {
    companion object {
        @JvmStatic
        @Implementation
        fun isFeatureSupported(feature: String): Boolean = feature == WebViewFeature.WEB_MESSAGE_LISTENER
    }
}

/** Hands the registered listener to the test instead of a WebView provider. */
@Implements(WebViewCompat::class)
class ShadowWebViewCompat {
    companion object {
        var listener: WebViewCompat.WebMessageListener? = null

        @JvmStatic
        @Implementation
        fun addWebMessageListener(
            webView: WebView,
            jsObjectName: String,
            allowedOriginRules: Set<String>,
            listener: WebViewCompat.WebMessageListener
        ) {
            this.listener = listener
        }
    }
}
