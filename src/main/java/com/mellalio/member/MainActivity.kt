/*
 * Hosts a web portal inside one WebView and switches between a loading overlay, an error panel and
 * the portal as the main frame loads or fails. At startup it asks for notification permission,
 * subscribes to a messaging topic and saves the messaging token in private preferences, which a
 * web message listener later sends back to the page when asked. Links to trusted https hosts stay
 * in the WebView, other links go to outside apps through intents, and downloads go to
 * DownloadManager. Uploads run from onShowFileChooser through a chooser launcher, and the WebView
 * callback and any temporary camera file wait in fields until the result or onDestroy clears them.
 */
package com.mellalio.member

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import java.util.Locale
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Loaded by loadPortal on a fresh start, on retry, and when back is pressed while the
         * error panel shows.
         */
        private const val PORTAL_URL =
            "https://script.google.com/macros/s/YOUR_DEPLOYMENT_ID/exec"

        /**
         * Subscribed on every onCreate, so each recreation of the activity repeats the
         * subscription request.
         */
        private const val MEMBER_TOPIC = "mellalio_members"
        private const val TAG = "MellaLioMember"
    }

    private lateinit var webView: WebView
    private lateinit var loadingView: LinearLayout
    private lateinit var errorView: LinearLayout
    private lateinit var retryButton: Button

    /**
     * Set by handleError for main-frame errors and reset at each page start and in loadPortal;
     * onPageFinished reads it so that a failed page which still reports finished does not hide the
     * error panel.
     */
    private var mainPageFailed = false
    /**
     * True until a page finishes without a main-frame error, so onPageStarted shows the loading
     * overlay only before the portal first appears, not on later in-portal navigations.
     */
    private var firstPageLoad = true

    /**
     * The callback of the open file input. Every path that drops it first passes a value, either
     * null or URIs, so the page is not left waiting: a replaced chooser, the result launcher, a
     * failed launch and onDestroy.
     */
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Set together with pendingCameraFile in createCameraIntent and cleared together by
     * clearPendingCamera; the URI is what WebView receives, and the File is used to check the size
     * and to delete the capture.
     */
    private var pendingCameraUri: Uri? = null
    private var pendingCameraFile: File? = null

    /**
     * Only a denial gives feedback; a grant needs no action because the topic subscription does
     * not depend on it.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (!isGranted) {
                Toast.makeText(
                    this,
                    "Notifications are off. You can enable them later in your phone settings.",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

    /**
     * Turns the chooser result into URIs for the stored callback: keep accepted picked files, else
     * fall back to a non-empty camera capture, else answer null.
     */
    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val callback = fileChooserCallback
            // Cleared before use, so a second result or a later chooser cannot answer a callback
            // that was already consumed.
            fileChooserCallback = null

            // A result with no waiting callback, for example after the activity was recreated and
            // the fields started out null, only removes any pending capture.
            if (callback == null) {
                clearPendingCamera()
                return@registerForActivityResult
            }

            // A cancelled chooser answers null, which WebView treats as no file chosen.
            if (result.resultCode != Activity.RESULT_OK) {
                callback.onReceiveValue(null)
                clearPendingCamera()
                return@registerForActivityResult
            }

            // Reads the URIs carried by the result intent; this can be null when the intent has no
            // data, as after a camera capture that wrote to EXTRA_OUTPUT.
            val returnedUris = WebChromeClient.FileChooserParams.parseResult(
                result.resultCode,
                result.data
            )

            // Drops URIs that fail isSafeUploadUri, so a pick made up only of rejected files ends
            // as an empty array and goes on to the camera fallback.
            val selectedUris = returnedUris
                ?.filter { uri -> isSafeUploadUri(uri) }
                ?.toTypedArray()

            // Fall back to the camera capture when no picked file was accepted
            val finalUris = if (selectedUris == null || selectedUris.isEmpty()) {
                // createTempFile leaves a 0-byte file, so a length of 0 means the camera returned
                // OK without writing a photo; such a capture is not offered.
                pendingCameraUri?.takeIf { _ ->
                    val file = pendingCameraFile
                    file != null && file.exists() && file.length() > 0L
                }?.let { arrayOf(it) }
            } else {
                selectedUris
            }

            // Reached when nothing picked was accepted and no non-empty capture exists.
            if (finalUris == null || finalUris.isEmpty()) {
                callback.onReceiveValue(null)
                Toast.makeText(this, "No valid image was selected.", Toast.LENGTH_SHORT).show()
                clearPendingCamera()
                return@registerForActivityResult
            }

            callback.onReceiveValue(finalUris)
            // A returned capture is kept because WebView reads its content URI after this
            // callback. An unused capture, and every other exit, deletes it.
            clearPendingCamera(keepSuccessfulFile = pendingCameraUri in finalUris)
        }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen must be installed before super.onCreate, as the androidx splash
        // library requires.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)
        loadingView = findViewById(R.id.loadingView)
        errorView = findViewById(R.id.errorView)
        retryButton = findViewById(R.id.retryButton)

        // All setup runs before any load, so the bridge listener and clients are in place for the
        // first page.
        setupNotifications()
        setupWebView()
        setupBackNavigation()

        retryButton.setOnClickListener {
            loadPortal()
        }

        // restoreState returns null when no saved list can be restored, and the portal is then
        // loaded again; firstPageLoad is still true, so the restored page fades in as a first load
        // would.
        if (savedInstanceState == null) {
            loadPortal()
        } else {
            showLoading()
            webView.restoreState(savedInstanceState) ?: loadPortal()
        }
    }

    /**
     * The topic subscription and the token fetch run asynchronously, and both only log their
     * outcome.
     */
    private fun setupNotifications() {
        requestNotificationPermission()

        FirebaseMessaging.getInstance()
            .subscribeToTopic(MEMBER_TOPIC)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Log.d(TAG, "Member notification topic active.")
                } else {
                    Log.w(TAG, "Member notification topic unavailable.", task.exception)
                }
            }

        FirebaseMessaging.getInstance()
            .getToken()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // Writes to the same preferences file and key that replyWithFcmToken reads;
                    // until this completes, the bridge reports the token as unavailable.
                    getSharedPreferences("mellalio_firebase", Context.MODE_PRIVATE)
                        .edit()
                        .putString("fcm_token", task.result)
                        .apply()
                    Log.d(TAG, "Firebase messaging ready.")
                } else {
                    Log.w(TAG, "Firebase token unavailable.", task.exception)
                }
            }
    }

    private fun requestNotificationPermission() {
        // Below API 33 there is no runtime notification permission to request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return

        val permissionState = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS
        )

        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadsImagesAutomatically = true
            useWideViewPort = true
            loadWithOverviewMode = true

            // Strip the WebView and mobile markers from the user agent
            userAgentString = userAgentString
                .replace("; wv", "")
                .replace(" Version/4.0", "")
                .replace(" Mobile", "")

            // Fixing textZoom at 100 keeps the system font-size setting from rescaling the portal.
            textZoom = 100
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false

            cacheMode = WebSettings.LOAD_DEFAULT
            // The WebView cannot read file or content URLs; uploads reach the page only through
            // the file chooser callback.
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // Lets page script open windows without a user gesture.
            javaScriptCanOpenWindowsAutomatically = true

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                safeBrowsingEnabled = true
            }
        }

        // The same cookie store is read again in downloadFile, so downloads carry the portal
        // session.
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, true)
        }

        setupNativeBridge()

        // A scale of 0 leaves the initial zoom to WebView, which together with useWideViewPort and
        // overview mode fits the page to the screen width.
        webView.setInitialScale(0)
        setupWebChromeClient()
        setupWebViewClient()

        // Every download the page starts goes through downloadFile, including its https-only
        // check.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            downloadFile(
                url = url,
                userAgent = userAgent,
                contentDisposition = contentDisposition,
                mimeType = mimeType
            )
        }
    }

    /**
     * Without WEB_MESSAGE_LISTENER support no bridge object is injected, and the page cannot ask
     * for the token.
     */
    private fun setupNativeBridge() {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            Log.w(TAG, "Secure native bridge unavailable.")
            return
        }

        // These origin rules decide which frames receive the injected object, and
        // isTrustedPortalUri checks each message again against its own host list.
        val trustedOrigins = setOf(
            "https://script.google.com",
            "https://script.googleusercontent.com",
            "https://*.googleusercontent.com"
        )

        WebViewCompat.addWebMessageListener(
            webView,
            "MellaLioNative",
            trustedOrigins,
            WebViewCompat.WebMessageListener { _, message, sourceOrigin, isMainFrame, replyProxy ->
                val sender = sourceOrigin.host?.lowercase(Locale.US).orEmpty()

                Log.d(
                    TAG,
                    "Native bridge message received. host=$sender mainFrame=$isMainFrame"
                )

                if (!isTrustedPortalUri(sourceOrigin)) {
                    Log.w(TAG, "Native bridge rejected untrusted origin: $sender")
                    return@WebMessageListener
                }

                if (message.type != WebMessageCompat.TYPE_STRING) {
                    Log.w(TAG, "Native bridge rejected non-string message.")
                    return@WebMessageListener
                }

                // Surrounding whitespace is tolerated; get_fcm_token is the one command that gets
                // a reply.
                when (message.data?.trim()) {
                    "get_fcm_token" -> {
                        Log.d(TAG, "Trusted portal requested Firebase token.")
                        replyWithFcmToken(replyProxy)
                    }

                    else -> {
                        Log.w(TAG, "Unsupported native bridge command.")
                    }
                }
            }
        )

        Log.d(TAG, "Secure native bridge registered.")
    }

    /**
     * Replies with a JSON string, for example {"type":"fcm_token","available":true,"token":"…"};
     * when no token is stored yet, available is false and the token key is left out, so the page
     * can ask again later.
     */
    private fun replyWithFcmToken(replyProxy: JavaScriptReplyProxy) {
        val prefs = getSharedPreferences("mellalio_firebase", Context.MODE_PRIVATE)
        val token = prefs.getString("fcm_token", null)
        val available = !token.isNullOrBlank()

        val response = JSONObject()
            .put("type", "fcm_token")
            .put("available", available)

        if (available) {
            response.put("token", token)
        }

        replyProxy.postMessage(response.toString())
        Log.d(
            TAG,
            if (available) {
                "Firebase token returned to trusted portal."
            } else {
                "Trusted portal requested token before Firebase token was available."
            }
        )
    }

    private fun setupWebChromeClient() {
        webView.webChromeClient = object : WebChromeClient() {
            // Returning true means this app will answer the callback; with null arguments it
            // returns false and WebView handles the input itself.
            override fun onShowFileChooser(
                view: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                if (filePathCallback == null || fileChooserParams == null) return false

                // A chooser that is still open is answered with null before its callback is
                // replaced, so only one callback is held at a time.
                fileChooserCallback?.onReceiveValue(null)
                fileChooserCallback = filePathCallback

                return launchImageChooser(fileChooserParams)
            }
        }
    }

    /**
     * Returns true even when the launch fails, because each failure path has already answered the
     * callback with null.
     */
    private fun launchImageChooser(fileChooserParams: WebChromeClient.FileChooserParams): Boolean {
        try {
            // createIntent builds a picker from the input's accept types, and CATEGORY_OPENABLE
            // restricts it to URIs that can be opened as streams.
            val galleryIntent = fileChooserParams.createIntent().apply {
                addCategory(Intent.CATEGORY_OPENABLE)
            }

            val cameraIntent = createCameraIntent()

            val chooserIntent = Intent.createChooser(galleryIntent, "Choose product image")

            // The camera appears as an extra entry in the chooser; if camera setup failed, only
            // the gallery picker is offered.
            if (cameraIntent != null) {
                chooserIntent.putExtra(
                    Intent.EXTRA_INITIAL_INTENTS,
                    arrayOf<Parcelable>(cameraIntent)
                )
            }

            fileChooserLauncher.launch(chooserIntent)
            return true
        } catch (_: ActivityNotFoundException) {
            fileChooserCallback?.onReceiveValue(null)
            fileChooserCallback = null
            clearPendingCamera()
            Toast.makeText(this, "No image picker is available on this device.", Toast.LENGTH_LONG).show()
            return true
        } catch (error: Exception) {
            Log.w(TAG, "Unable to open image picker.", error)
            fileChooserCallback?.onReceiveValue(null)
            fileChooserCallback = null
            clearPendingCamera()
            Toast.makeText(this, "Unable to open the image picker.", Toast.LENGTH_LONG).show()
            return true
        }
    }

    /**
     * Creates an empty JPEG in cacheDir/camera and exposes it through the
     * "$packageName.fileprovider" authority, the one app authority that isSafeUploadUri accepts;
     * the grant flags let the camera app write to it.
     */
    private fun createCameraIntent(): Intent? {
        return try {
            val cameraFolder = File(cacheDir, "camera")
            cameraFolder.mkdirs()

            val imageFile = File.createTempFile(
                "mellalio_product_",
                ".jpg",
                cameraFolder
            )

            val imageUri = FileProvider.getUriForFile(
                this,
                "$packageName.fileprovider",
                imageFile
            )

            // The fields are set only after both the file and its URI exist, so the result handler
            // sees a matched pair.
            pendingCameraFile = imageFile
            pendingCameraUri = imageUri

            Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }
        } catch (error: Exception) {
            Log.w(TAG, "Camera option unavailable.", error)
            clearPendingCamera()
            null
        }
    }

    /**
     * Accepts only content URIs; http or file URIs fail the first check.
     */
    private fun isSafeUploadUri(uri: Uri): Boolean {
        if (!uri.scheme.equals(ContentResolver.SCHEME_CONTENT, ignoreCase = true)) {
            return false
        }

        // Only this app's own file provider may serve files from its authorities
        val authority = uri.authority.orEmpty()
        // Only this app's own authorities are restricted. For example,
        // "com.mellalio.member.fileprovider" passes and "com.mellalio.member.provider" is
        // rejected, while authorities of other apps fall through to the type check.
        if (authority.startsWith(packageName) && authority != "$packageName.fileprovider") {
            return false
        }

        // A missing type is accepted, while a reported type must be one of three image types after
        // lowercasing: "image/PNG" passes, "image/gif" is rejected.
        val type = contentResolver.getType(uri)?.lowercase(Locale.US)

        return type == null ||
            type == "image/jpeg" ||
            type == "image/png" ||
            type == "image/webp"
    }

    /**
     * Always clears both fields, and deletes the file unless asked to keep it; runCatching stops a
     * failed delete from interrupting the caller.
     */
    private fun clearPendingCamera(keepSuccessfulFile: Boolean = false) {
        if (!keepSuccessfulFile) {
            runCatching {
                pendingCameraFile?.takeIf { it.exists() }?.delete()
            }
        }

        pendingCameraUri = null
        pendingCameraFile = null
    }

    private fun setupWebViewClient() {
        webView.webViewClient = object : WebViewClient() {

            // Each navigation clears the failure flag, so an error on an earlier page does not
            // block showing this one.
            override fun onPageStarted(
                view: WebView?,
                url: String?,
                favicon: Bitmap?
            ) {
                mainPageFailed = false
                if (firstPageLoad) {
                    showLoading()
                }
            }

            // The injected script selects the element with the fewest descendants among those
            // whose text contains all three phrases, that is, the innermost banner. It sets zoom
            // 0.35 and width 285%, so 285 × 0.35 ≈ 99.75% of the original width, and in the next
            // animation frame, once layout reflects the zoom, it shrinks the parent to the
            // banner's new rounded-up height.
            override fun onPageFinished(view: WebView?, url: String?) {
                // Shrink the Apps Script warning banner shown above the portal
                view?.evaluateJavascript(
                    """
                    (() => {
                        const phrase = 'This application was created by a Google Apps Script user';

                        const matches = [...document.querySelectorAll('*')].filter(element => {
                            const text = element.innerText || '';
                            return text.includes(phrase) &&
                                   text.includes('Report abuse') &&
                                   text.includes('Learn more');
                        });

                        if (!matches.length) return;

                        matches.sort(
                            (first, second) =>
                                first.querySelectorAll('*').length -
                                second.querySelectorAll('*').length
                        );

                        const banner = matches[0];

                        banner.style.setProperty('width', '285%', 'important');
                        banner.style.setProperty('zoom', '0.35', 'important');
                        banner.style.setProperty('overflow', 'hidden', 'important');

                        const holder = banner.parentElement;

                        if (holder) {
                            requestAnimationFrame(() => {
                                const height =
                                    Math.ceil(banner.getBoundingClientRect().height);

                                holder.style.setProperty(
                                    'height',
                                    height + 'px',
                                    'important'
                                );

                                holder.style.setProperty(
                                    'min-height',
                                    height + 'px',
                                    'important'
                                );

                                holder.style.setProperty(
                                    'overflow',
                                    'hidden',
                                    'important'
                                );
                            });
                        }
                    })();
                    """.trimIndent(),
                    null
                )

                // onReceivedError can arrive before onPageFinished, and this check keeps a failed
                // load on the error panel instead of fading in a broken page.
                if (!mainPageFailed) {
                    firstPageLoad = false
                    showPortalWithFade()
                }
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // Errors in subresources such as images or scripts are ignored; only a failing
                // main document shows the error panel.
                if (request?.isForMainFrame == true) {
                    handleError()
                }
            }

            // The request overload serves API 24 and later and the deprecated URL overload serves
            // older versions. Both go through handleNavigation, where false lets WebView load the
            // URL itself.
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                return request?.url?.let { uri ->
                    handleNavigation(uri.toString())
                } ?: false
            }

            @Suppress("DEPRECATION")
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                url: String?
            ): Boolean {
                return url?.let { rawUrl ->
                    handleNavigation(rawUrl)
                } ?: false
            }
        }
    }

    private fun handleNavigation(url: String): Boolean {
        val uri = runCatching {
            Uri.parse(url)
        }.getOrNull() ?: return true

        // A URL without a scheme becomes "", which falls to the else branch.
        val scheme = uri.scheme?.lowercase(Locale.US).orEmpty()

        return when (scheme) {
            "about" -> false

            "tel" -> {
                openExternalIntent(Intent(Intent.ACTION_DIAL, uri))
                true
            }

            "mailto", "sms" -> {
                openExternalIntent(Intent(Intent.ACTION_SENDTO, uri))
                true
            }

            "whatsapp" -> {
                openExternalIntent(Intent(Intent.ACTION_VIEW, uri))
                true
            }

            "https" -> {
                if (isTrustedPortalUri(uri)) {
                    false
                } else {
                    openExternalIntent(Intent(Intent.ACTION_VIEW, uri))
                    true
                }
            }

            "http" -> {
                openExternalIntent(Intent(Intent.ACTION_VIEW, uri))
                true
            }

            else -> {
                // Only non-http schemes reach this branch, so the host check applies to those
                // schemes with these hosts; everything else is blocked with a toast.
                if (uri.host.equals("wa.me", true) ||
                    uri.host.equals("api.whatsapp.com", true)
                ) {
                    openExternalIntent(Intent(Intent.ACTION_VIEW, uri))
                } else {
                    Toast.makeText(
                        this,
                        "This link cannot be opened inside MellaLio.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                true
            }
        }
    }

    /**
     * The host is lowercased before matching. "SCRIPT.GOOGLE.COM" passes,
     * "a.script.googleusercontent.com" passes the dot suffix, "a-b-script.googleusercontent.com"
     * passes the hyphen suffix, and "notscript.googleusercontent.com" matches neither suffix and
     * is rejected.
     */
    private fun isTrustedPortalUri(uri: Uri): Boolean {
        if (!uri.scheme.equals("https", ignoreCase = true)) return false

        val host = uri.host?.lowercase(Locale.US) ?: return false

        if (host == "script.google.com") return true
        if (host == "script.googleusercontent.com") return true
        if (host.endsWith(".script.googleusercontent.com")) return true
        if (host.endsWith("-script.googleusercontent.com")) return true

        return false
    }

    /**
     * A missing handler app gives a toast instead of ending the activity with
     * ActivityNotFoundException.
     */
    private fun openExternalIntent(intent: Intent) {
        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, "No suitable application was found.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Only https downloads are queued. The file name comes from the URL, Content-Disposition and
     * MIME type, and the user agent and WebView cookies are forwarded so a download that needs the
     * session still works. Any failure while building or queuing the request ends in a toast.
     */
    private fun downloadFile(
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?
    ) {
        try {
            val uri = Uri.parse(url)
            if (!uri.scheme.equals("https", ignoreCase = true)) {
                Toast.makeText(
                    this,
                    "Only secure downloads are allowed.",
                    Toast.LENGTH_LONG
                ).show()
                return
            }

            val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)

            val request = DownloadManager.Request(uri).apply {
                setTitle(fileName)
                setDescription("Downloading from MellaLio")
                setMimeType(mimeType)
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

                userAgent?.let {
                    addRequestHeader("User-Agent", it)
                }

                CookieManager.getInstance().getCookie(url)?.let {
                    addRequestHeader("Cookie", it)
                }

                // The file is saved to the shared public Downloads folder, not to app storage.
                setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    fileName
                )

                setAllowedOverMetered(true)
                setAllowedOverRoaming(true)
            }

            val manager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            manager.enqueue(request)

            Toast.makeText(this, "Download started.", Toast.LENGTH_SHORT).show()
        } catch (error: Exception) {
            Log.w(TAG, "Download failed.", error)
            Toast.makeText(this, "Unable to download this file.", Toast.LENGTH_LONG).show()
        }
    }

    private fun setupBackNavigation() {
        // Back first retries from the error panel, then walks back through WebView history, and
        // only then closes the activity.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    when {
                        errorView.visibility == View.VISIBLE -> {
                            loadPortal()
                        }

                        webView.canGoBack() -> {
                            webView.goBack()
                        }

                        else -> {
                            finish()
                        }
                    }
                }
            }
        )
    }

    /**
     * When offline, it shows the error panel at once and does not call loadUrl. Otherwise it sets
     * firstPageLoad again so the overlay stays up until the portal finishes loading.
     */
    private fun loadPortal() {
        mainPageFailed = false

        if (!internetAvailable()) {
            showError()
            return
        }

        firstPageLoad = true
        showLoading()

        webView.loadUrl(PORTAL_URL)
    }

    /**
     * stopLoading stops the failed page from continuing to load behind the error panel.
     */
    private fun handleError() {
        mainPageFailed = true
        webView.stopLoading()
        showError()
    }

    /**
     * The alpha is reset because a fade leaves it changed. The WebView is made INVISIBLE rather
     * than GONE, so it keeps its layout size while loading.
     */
    private fun showLoading() {
        loadingView.alpha = 1f
        loadingView.visibility = View.VISIBLE
        errorView.visibility = View.GONE
        webView.visibility = View.INVISIBLE
    }

    /**
     * With the overlay showing, it fades the overlay out for 220 ms and then fades the WebView in
     * for 220 ms, about 440 ms in total. Otherwise it only makes the WebView visible, with no
     * animation.
     */
    private fun showPortalWithFade() {
        errorView.visibility = View.GONE

        if (loadingView.visibility == View.VISIBLE) {
            loadingView.animate()
                .alpha(0f)
                .setDuration(220L)
                .withEndAction {
                    loadingView.visibility = View.GONE
                    loadingView.alpha = 1f
                    webView.alpha = 0f
                    webView.visibility = View.VISIBLE
                    webView.animate()
                        .alpha(1f)
                        .setDuration(220L)
                        .start()
                }
                .start()
        } else {
            webView.visibility = View.VISIBLE
        }
    }

    private fun showError() {
        loadingView.visibility = View.GONE
        webView.visibility = View.GONE
        errorView.visibility = View.VISIBLE
    }

    /**
     * Checks only that the active network reports the internet capability; a network that reports
     * it but cannot reach the portal still fails later, through onReceivedError.
     */
    private fun internetAvailable(): Boolean {
        val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(activeNetwork) ?: return false

        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // WebView history is written into the same bundle that onCreate passes to restoreState.
        webView.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onResume() {
        // The WebView is resumed after the activity and paused before it, in matching order.
        super.onResume()
        webView.onResume()
    }

    override fun onPause() {
        webView.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // The pending callback is answered and the capture removed before the WebView is
        // destroyed, so no chooser callback outlives it.
        fileChooserCallback?.onReceiveValue(null)
        fileChooserCallback = null
        clearPendingCamera()
        webView.stopLoading()
        webView.removeAllViews()
        webView.destroy()
        super.onDestroy()
    }
}
