/*
 * Wraps a single full-screen WebView around a remote web app and gives its pages native abilities
 * through three JavaScript bridges: opening external links, launching or checking sibling apps,
 * and a biometric vault. The vault seals a JSON login with an AES-GCM key held in the Android
 * keystore, keeps the sealed blob in private shared preferences, and reports results back to the
 * page through emitBioEvent. A lock overlay above the WebView is shown from onResume when app lock
 * is enabled and either no unlock has happened yet in this activity instance or the app stayed
 * paused longer than the timeout. Navigation is split by host: URLs accepted by
 * isTrustedDorlaViaUrl stay in the WebView, while other links, sms: links and downloads go to
 * system apps. The same preference file and flags (shieldUnlockedOnce, lastPauseTs) are shared by
 * the bridges, the prompt callbacks and the lifecycle methods, all of which touch them on the main
 * thread.
 */
package info.dorlavia.passwords

import android.Manifest
import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    /**
     * Full-screen blocker drawn above the WebView; GONE while unlocked, VISIBLE while the app lock
     * is waiting for a successful prompt.
     */
    private var bioLockOverlay: LinearLayout? = null
    /**
     * WebView callback for the file chooser currently open; it must get exactly one
     * onReceiveValue, so it is nulled as soon as a value is delivered.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Time of the last onPause, read with elapsedRealtime, which keeps counting through deep sleep
     * and is not moved by wall-clock changes.
     */
    private var lastPauseTs = 0L
    /**
     * Set by any successful prompt; until then onResume locks regardless of how long the app was
     * paused.
     */
    private var shieldUnlockedOnce = false
    /**
     * Never reset, so the fallback URL is tried at most once for the life of this activity.
     */
    private var triedFallback = false
    /**
     * Geolocation callback held while the system permission dialog is open; only one is held at a
     * time.
     */
    private var pendingGeoCallback: GeolocationPermissions.Callback? = null
    private var pendingGeoOrigin: String? = null

    private val homeUrl = "https://passwords.portal-one.example/"
    private val fallbackUrl = ""
    /**
     * Idle limit for the app lock: a pause longer than 60 000 ms forces a new unlock on resume.
     */
    private val appLockTimeoutMs = 60_000L
    
    /**
     * Allow-list for launchPeerInternal; a package missing here can never be launched from the
     * page, even if it is installed.
     */
    private val trackedPackages = listOf(
        "info.dorlavia.libes",
        "zip.aegisgateway.mobile",
        "info.dorlavia.passwords",
        "info.dorlavia.amazir.v3",
        "com.amazirkids.explorer",
        "zip.qmap.mobile",
        "zip.jinn.ai.mobile",
        "com.kapitalbanc.mobile",
        "zip.qdrive.mobile",
        "zip.qcloud.mobile",
        "zip.jinn.qsound",
        "info.dorlavia.goldmark",
        "info.dorlavia.gov",
        "zip.qmail.mobile",
        "com.djinnos.android"
    )

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity reaches STARTED.
     */
    private val locationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        val granted = grants[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            grants[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        // Location counts as granted if either fine or coarse was allowed; the last argument false
        // means the WebView will not remember the answer and will ask again next time.
        pendingGeoCallback?.invoke(pendingGeoOrigin, granted, false)
        pendingGeoCallback = null
        pendingGeoOrigin = null
    }

    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        filePathCallback?.let { cb ->
            filePathCallback = null
            // Cancel or back from the picker answers null, which the page sees as no file
            // selected.
            if (result.resultCode != RESULT_OK) {
                cb.onReceiveValue(null)
                return@let
            }
            val data = result.data
            val uris = mutableListOf<Uri>()
            val clip = data?.clipData
            // Multi-select pickers return their items in clipData; a single pick comes only in
            // data, so both paths are checked.
            if (clip != null) {
                for (i in 0 until clip.itemCount) {
                    clip.getItemAt(i)?.uri?.let { uris.add(it) }
                }
            } else if (data?.data != null) {
                uris.add(data.data!!)
            }
            // An empty list is reported as null rather than an empty array, which gives the same
            // result as a cancel.
            cb.onReceiveValue(if (uris.isNotEmpty()) uris.toTypedArray() else null)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.statusBarColor = Color.parseColor("#0D0B18")
        window.navigationBarColor = Color.parseColor("#0D0B18")

        val container = FrameLayout(this)
        container.setBackgroundColor(Color.parseColor("#0D0B18"))

        webView = WebView(this)
        webView.setBackgroundColor(Color.parseColor("#0D0B18"))
        webView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        container.addView(webView)

        // isClickable makes the overlay absorb touches, so the page under it cannot be used while
        // it is shown.
        bioLockOverlay = LinearLayout(this).apply {
            setBackgroundColor(Color.parseColor("#0D0B18"))
            gravity = Gravity.CENTER
            isClickable = true
            visibility = View.GONE
            addView(Button(this@MainActivity).apply {
                text = "Unlock"
                // Gives the user a way to retry after a prompt was dismissed, because
                // triggerAppShieldUnlock ignores failures.
                setOnClickListener { triggerAppShieldUnlock() }
            })
        }
        // Added after the WebView so the FrameLayout draws it on top.
        container.addView(bioLockOverlay, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))

        setContentView(container)

        // Every bridge and lifecycle method reads and writes this same preference file, so key
        // names here must match theirs.
        val prefs = getSharedPreferences("sovereign_native_prefs", MODE_PRIVATE)
        val lastCleanedVersion = prefs.getInt("last_cleaned_version", 0)
        val currentVersionCode = 4040000
        
        // Clear the WebView cache once after upgrading to this version
        if (lastCleanedVersion < currentVersionCode) {
            // Passing true also removes files cached on disk, not only the in-memory cache; the
            // stored version is then updated so the cache is cleared only once.
            webView.clearCache(true)
            
            prefs.edit().putInt("last_cleaned_version", currentVersionCode).apply()
        }

        CookieManager.getInstance().setAcceptCookie(true)
        // Third-party cookies are per WebView and must be enabled on this instance explicitly.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false
            javaScriptCanOpenWindowsAutomatically = true
            allowFileAccess = false
            allowContentAccess = true
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            cacheMode = WebSettings.LOAD_DEFAULT
            setGeolocationEnabled(true)
            // Drops the "; wv" WebView marker from the platform user agent and appends an app tag,
            // so a value ending "...; wv) ... Chrome/x Mobile Safari/537.36" becomes the same
            // string without "; wv" plus " DNPasswordsMobile/4.4.0".
            userAgentString = userAgentString.replace("; wv", "") + " DNPasswordsMobile/4.4.0"
        }

        // First bridge: only http and https URLs are forwarded to an external app with
        // ACTION_VIEW; anything else is ignored, and the title argument is never used.
        webView.addJavascriptInterface(object {
            @JavascriptInterface fun openTab(url: String, title: String) {
                runOnUiThread {
                    // JavascriptInterface methods run on a WebView background thread, hence the
                    // hop to the UI thread before starting an activity.
                    if (url.startsWith("http://") || url.startsWith("https://")) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    }
                }
            }
            // Constant reply; it does not read the installed package version.
            @JavascriptInterface fun getVersion(): String = "4.4.0"
        }, "AmazirAndroidNative")

        webView.addJavascriptInterface(object {
            @JavascriptInterface fun getSelfPackage(): String = packageName
            @JavascriptInterface fun getSelfVersion(): String = "4.4.0"
            
            @JavascriptInterface
            fun getTriadStatusJson(): String {
                val res = JSONObject()
                val pairs = listOf(
                    Pair("libes", "info.dorlavia.libes"),
                    Pair("aegisgateway", "zip.aegisgateway.mobile"),
                    Pair("passwords", "info.dorlavia.passwords")
                )
                for ((key, pkg) in pairs) {
                    val info = getInstalledPkgInfo(pkg)
                    res.put(key, JSONObject().apply {
                        put("package", pkg)
                        put("installed", info != null)
                        put("versionName", info?.first.orEmpty())
                        put("versionCode", info?.second ?: 0L)
                    })
                }
                return res.toString()
            }

            @JavascriptInterface
            fun launchPeerApp(pkg: String, targetUrl: String): Boolean {
                return launchPeerInternal(pkg, targetUrl)
            }

            @JavascriptInterface
            fun launchForUrl(targetUrl: String): Boolean {
                // Only https URLs on the allow-listed host roots get past this check; everything
                // else returns false and nothing is launched.
                if (!isTrustedDorlaViaUrl(targetUrl)) return false
                val host = Uri.parse(targetUrl).host ?: return false
                // Exact host matches only; a host that passes the root check but is not listed
                // here, such as another subdomain, returns false.
                val peerPkg = when (host.lowercase()) {
                    "notes.portal-one.example" -> "info.dorlavia.libes"
                    "gateway-two.example", "www.gateway-two.example" -> "zip.aegisgateway.mobile"
                    "passwords.portal-one.example", "staging.portal-one.example" -> "info.dorlavia.passwords"
                    "passwords.gateway-two.example" -> "zip.aegisgateway.mobile"
                    "metals.portal-one.example" -> "info.dorlavia.goldmark"
                    else -> return false
                }
                // When the URL belongs to this same app it is opened in the current WebView; true
                // is returned before the load actually starts.
                if (peerPkg == packageName) {
                    runOnUiThread { webView.loadUrl(targetUrl) }
                    return true
                }
                return launchPeerInternal(peerPkg, targetUrl)
            }
        }, "TriadNativeBridge")

        webView.addJavascriptInterface(object {
            @JavascriptInterface
            fun isSupported(): Boolean = true

            @JavascriptInterface
            fun getBiometricStatusJson(): String {
                val prefs = getSharedPreferences("sovereign_native_prefs", MODE_PRIVATE)
                return JSONObject().apply {
                    put("hardwareReady", isBiometricHardwareReady())
                    put("enrolled", prefs.contains("bio_vault_blob"))
                    put("appLockEnabled", prefs.getBoolean("bio_app_lock_enabled", false))
                }.toString()
            }

            @JavascriptInterface
            fun setAppLockEnabled(enabled: Boolean): Boolean {
                getSharedPreferences("sovereign_native_prefs", MODE_PRIVATE).edit()
                    .putBoolean("bio_app_lock_enabled", enabled).apply()
                return true
            }

            @JavascriptInterface
            fun enrollCredentials(identifier: String, secret: String, mode: String) {
                runOnUiThread {
                    if (!isCurrentUrlBioAllowed()) {
                        emitBioEvent("enroll", false, "Untrusted host for biometric vault")
                        return@runOnUiThread
                    }
                    showBiometricPrompt(
                        title = "Bind Fingerprint & Facial ID",
                        subtitle = "Verify identity to seal your login in hardware Keystore",
                        onSuccess = {
                            try {
                                val payload = JSONObject().apply {
                                    put("identifier", identifier)
                                    put("secret", secret)
                                    put("mode", mode)
                                }.toString()
                                // The identifier, secret and mode are sealed together as one JSON
                                // string, so unlock hands all three back to the page at once.
                                val sealed = sealBioSecret(payload)
                                getSharedPreferences("sovereign_native_prefs", MODE_PRIVATE)
                                    .edit()
                                    .putString("bio_vault_blob", sealed)
                                    .putBoolean("bio_app_lock_enabled", true)
                                    .apply()
                                // Counts as an unlock, so an immediate onResume does not lock the
                                // app again just after enrolling.
                                shieldUnlockedOnce = true
                                emitBioEvent("enroll", true, "enrolled")
                            } catch (e: Exception) {
                                // Any keystore or cipher error is passed to the page as a failed
                                // enroll; preferences are left unchanged in that case.
                                emitBioEvent("enroll", false, e.message ?: "Keystore seal error")
                            }
                        },
                        onFail = { msg -> emitBioEvent("enroll", false, msg) }
                    )
                }
            }

            @JavascriptInterface
            fun authenticateAndUnlock() {
                runOnUiThread {
                    if (!isCurrentUrlBioAllowed()) {
                        emitBioEvent("unlock", false, "Untrusted host for biometric unlock")
                        return@runOnUiThread
                    }
                    val prefs = getSharedPreferences("sovereign_native_prefs", MODE_PRIVATE)
                    val sealed = prefs.getString("bio_vault_blob", null)
                    if (sealed.isNullOrBlank()) {
                        emitBioEvent("unlock", false, "No biometric credentials enrolled yet")
                        return@runOnUiThread
                    }
                    showBiometricPrompt(
                        title = "Aegis Biometric & Facial Security",
                        subtitle = "Confirm Fingerprint or Facial ID to sign in",
                        onSuccess = {
                            try {
                                // On success the decrypted JSON (identifier, secret, mode) becomes
                                // the payload of the unlock event sent to the page.
                                val plain = unsealBioSecret(sealed)
                                shieldUnlockedOnce = true
                                bioLockOverlay?.visibility = View.GONE
                                emitBioEvent("unlock", true, plain)
                            } catch (e: Exception) {
                                // A blob that no longer matches the keystore key (for example
                                // after the key was removed) fails GCM tag checking and ends up
                                // here.
                                emitBioEvent("unlock", false, e.message ?: "Keystore decrypt error")
                            }
                        },
                        onFail = { msg -> emitBioEvent("unlock", false, msg) }
                    )
                }
            }

            @JavascriptInterface
            fun verifyIdentityOnly(reason: String) {
                runOnUiThread {
                    showBiometricPrompt(
                        title = "Aegis Biometric & Facial Check",
                        subtitle = if (reason.isNotBlank()) reason else "Confirm phone Fingerprint or Facial ID",
                        onSuccess = {
                            shieldUnlockedOnce = true
                            bioLockOverlay?.visibility = View.GONE
                            emitBioEvent("verify", true, "verified")
                        },
                        onFail = { msg -> emitBioEvent("verify", false, msg) }
                    )
                }
            }

            @JavascriptInterface
            fun clearVault() {
                getSharedPreferences("sovereign_native_prefs", MODE_PRIVATE).edit()
                    .remove("bio_vault_blob")
                    .putBoolean("bio_app_lock_enabled", false)
                    .apply()
            }

            @JavascriptInterface
            fun openSmsComposer(phone: String, message: String): Boolean {
                runOnUiThread { openSmsIntent(phone, message) }
                return true
            }
        }, "AegisBiometricNative")

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val uri = request.url
                // Returning false lets the WebView load the URL itself; returning true means the
                // app has handled it.
                when (uri.scheme?.lowercase()) {
                    null -> return false
                    "http", "https" -> {
                        // Allow-listed https hosts stay in the WebView; other http and https links
                        // go to an external app, and true is returned even if no app could take
                        // them.
                        if (isTrustedDorlaViaUrl(uri.toString())) return false
                        try { startActivity(Intent(Intent.ACTION_VIEW, uri)) } catch (_: Exception) { }
                        return true
                    }
                    "sms", "smsto" -> {
                        // Splits the number from the query, e.g. "sms:+1%20555?body=hi%20there"
                        // gives parts "+1%20555" and "body=hi%20there", so phone is "+1 555" and
                        // body is "hi there"; openSmsIntent then strips the number to "+1555".
                        val parts = (uri.encodedSchemeSpecificPart ?: "").split("?", limit = 2)
                        val phone = Uri.decode(parts[0]).trim()
                        val body = try {
                            Uri.parse("?" + parts.getOrElse(1) { "" }).getQueryParameter("body") ?: ""
                        } catch (_: Exception) {
                            ""
                        }
                        // If no messaging app opened, false is returned and the WebView tries to
                        // load the sms: URL itself.
                        return openSmsIntent(phone, body)
                    }
                    else -> {
                        // Any other scheme (intent, tel, mailto and so on) is handed to the
                        // system, and the WebView never loads it, even when no app can open it.
                        try {
                            startActivity(Intent(Intent.ACTION_VIEW, uri))
                        } catch (_: Exception) {
                        }
                        return true
                    }
                }
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Errors on images, scripts or frames are ignored; only a failed top-level page
                // load switches to the fallback URL or the offline page.
                if (request.isForMainFrame) {
                    if (!triedFallback && fallbackUrl.isNotEmpty()) {
                        triedFallback = true
                        view.loadUrl(fallbackUrl)
                    } else {
                        renderOfflineShield(view)
                    }
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                // Grants every resource the page asked for (camera, microphone and so on) when the
                // origin passes isTrustedDorlaViaUrl, and denies the whole request otherwise.
                if (isTrustedDorlaViaUrl(request.origin.toString())) request.grant(request.resources) else request.deny()
            }

            override fun onGeolocationPermissionsShowPrompt(
                origin: String,
                callback: GeolocationPermissions.Callback
            ) {
                // If the app already holds either location permission, the page is allowed at once
                // without showing a system dialog.
                val fine = ContextCompat.checkSelfPermission(
                    this@MainActivity,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
                val coarse = ContextCompat.checkSelfPermission(
                    this@MainActivity,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
                if (fine || coarse) {
                    callback.invoke(origin, true, false)
                    return
                }
                // The origin and callback are kept so the launcher result can answer this request
                // once the user responds.
                pendingGeoOrigin = origin
                pendingGeoCallback = callback
                locationPermissionLauncher.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    )
                )
            }

            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Answers any earlier pending chooser with null before taking the new one, so the
                // WebView is never left waiting on a chooser that was replaced.
                this@MainActivity.filePathCallback?.onReceiveValue(null)
                this@MainActivity.filePathCallback = filePathCallback
                return try {
                    // Uses the intent built from the page's accept types when available; otherwise
                    // any openable file type is allowed.
                    val intent = fileChooserParams?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = "*/*"
                    }
                    fileChooserLauncher.launch(intent)
                    true
                } catch (e: Exception) {
                    // If no picker can be launched, returning false tells the WebView the chooser
                    // was not shown, and the stored callback is dropped.
                    this@MainActivity.filePathCallback = null
                    false
                }
            }
        }

        webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
            try {
                val request = DownloadManager.Request(url.toUri()).apply {
                    setMimeType(mimetype)
                    addRequestHeader("User-Agent", userAgent)
                    // Sends the WebView's cookies for that URL so downloads that need a login
                    // session get the same access as the page.
                    val cookies = CookieManager.getInstance().getCookie(url)
                    if (cookies != null) {
                        addRequestHeader("Cookie", cookies)
                    }
                    // The guessed file name is used both as the notification title and as the file
                    // name in the public Downloads folder.
                    setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype))
                    setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype))
                }
                val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                dm.enqueue(request)
                Toast.makeText(this@MainActivity, "Downloading to device...", Toast.LENGTH_SHORT)
                    .show()
            } catch (e: Exception) {
                try {
                    // If DownloadManager rejects the request, the URL is handed to any app that
                    // can view it; a failure there is ignored.
                    startActivity(Intent(Intent.ACTION_VIEW, url.toUri()))
                } catch (_: Exception) {
                }
            }
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back first walks the WebView history; at its start the callback disables itself
                // and dispatches back again so the system default runs.
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })

        // A URL passed in the dntriad_url extra (as set by launchPeerInternal) takes priority over
        // intent data; neither is used unless it passes isTrustedDorlaViaUrl.
        val deepLinkUrl = intent?.getStringExtra("dntriad_url")
        val intentData = intent?.dataString
        when {
            !deepLinkUrl.isNullOrBlank() && isTrustedDorlaViaUrl(deepLinkUrl) -> webView.loadUrl(deepLinkUrl)
            !intentData.isNullOrBlank() && isTrustedDorlaViaUrl(intentData) -> webView.loadUrl(intentData)
            else -> webView.loadUrl(homeUrl)
        }
    }

    override fun onPause() {
        super.onPause()
        // Recorded so onResume can measure how long the app was in the background.
        lastPauseTs = SystemClock.elapsedRealtime()
    }

    override fun onResume() {
        super.onResume()
        
        val lockEnabled = getSharedPreferences("sovereign_native_prefs", MODE_PRIVATE)
            .getBoolean("bio_app_lock_enabled", false)
        // Example: paused at 100 000 ms and resumed at 170 000 ms gives 70 000 > 60 000, so the
        // overlay is shown; resumed at 150 000 ms, it stays hidden if an unlock already happened.
        // The visibility check keeps a second prompt from starting while the app is already
        // locked.
        if (lockEnabled && bioLockOverlay?.visibility != View.VISIBLE &&
            (!shieldUnlockedOnce || SystemClock.elapsedRealtime() - lastPauseTs > appLockTimeoutMs)
        ) {
            bioLockOverlay?.visibility = View.VISIBLE
            triggerAppShieldUnlock()
        }

        try {
            // Lets the page refresh itself on every resume; the guard avoids a script error when
            // the page has not defined the hook.
            webView.evaluateJavascript("window.__onTriadResume && window.__onTriadResume();", null)
        } catch (_: Exception) {
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored so later reads of getIntent see the newest deep link rather than the launch
        // intent.
        setIntent(intent)
        val deepLinkUrl = intent.getStringExtra("dntriad_url")
        val intentData = intent.dataString
        // Unlike onCreate there is no home fallback: if neither URL passes, the current page stays
        // as it is.
        when {
            !deepLinkUrl.isNullOrBlank() && isTrustedDorlaViaUrl(deepLinkUrl) -> webView.loadUrl(deepLinkUrl)
            !intentData.isNullOrBlank() && isTrustedDorlaViaUrl(intentData) -> webView.loadUrl(intentData)
        }
    }

    private fun openSmsIntent(phone: String, message: String): Boolean {
        // Keeps only digits and '+', so "+1 (555) 010-2000" becomes "+15550102000"; an empty
        // result still opens the composer with no number.
        val digits = phone.replace(Regex("[^0-9+]"), "")
        val smsIntent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("smsto:$digits")
            if (message.isNotEmpty()) {
                putExtra("sms_body", message)
            }
        }
        return try {
            // startActivity throws when no app handles SENDTO for smsto, which is reported as
            // false.
            startActivity(smsIntent)
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun isTrustedDorlaViaUrl(rawUrl: String): Boolean {
        // Only https counts; an http URL on an allow-listed host is rejected here.
        if (!rawUrl.startsWith("https://")) return false
        return try {
            val host = Uri.parse(rawUrl).host?.lowercase() ?: return false
            // Accepts a root itself or any subdomain of it: "notes.portal-one.example" ends with
            // ".portal-one.example", while "xportal-one.example" matches neither test.
            trustedHostRoots.any { root -> host == root || host.endsWith(".$root") }
        } catch (_: Exception) {
            false
        }
    }

    private fun getInstalledPkgInfo(pkg: String): Pair<String, Long>? {
        return try {
            val info = packageManager.getPackageInfo(pkg, 0)
            // longVersionCode exists only from API 28 (P); older devices use the int versionCode
            // widened to Long.
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                info.versionCode.toLong()
            }
            Pair(info.versionName ?: "", code)
        } catch (e: Exception) {
            // A package that is missing, or that this app is not allowed to see, gives null, which
            // getTriadStatusJson reports as not installed.
            null
        }
    }

    private fun launchPeerInternal(pkg: String, targetUrl: String): Boolean {
        // The package must be on the allow-list; a blank target URL is allowed and just opens the
        // app at its launcher screen.
        if (!trackedPackages.contains(pkg)) return false
        if (targetUrl.isNotBlank() && !isTrustedDorlaViaUrl(targetUrl)) return false
        return try {
            val launch = packageManager.getLaunchIntentForPackage(pkg) ?: return false
            // NEW_TASK is needed to start another app's task; CLEAR_TOP with SINGLE_TOP reuses a
            // running instance, which then gets the extra through onNewIntent.
            launch.addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK
            )
            if (targetUrl.isNotBlank()) {
                launch.putExtra("dntriad_url", targetUrl)
            }
            // The start is posted to the UI thread, so the true below only means a launch intent
            // was found, not that the app opened.
            runOnUiThread {
                try {
                    startActivity(launch)
                } catch (_: Exception) {
                }
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun renderOfflineShield(view: WebView) {
        // Using homeUrl as the base URL gives the offline page the same origin as the real site;
        // the Reconnect button loads the home URL again.
        view.loadDataWithBaseURL(
            homeUrl,
            """
            <!DOCTYPE html>
            <html lang="en">
            <head>
              <meta charset="utf-8" />
              <meta name="viewport" content="width=device-width,initial-scale=1" />
              <title>DNPasswords Offline Shield</title>
              <style>
                body { margin:0; min-height:100vh; display:flex; align-items:center; justify-content:center; background:#0D0B18; color:#F8FAFC; font-family:system-ui,-apple-system,sans-serif; padding:24px; box-sizing:border-box; }
                .card { max-width:390px; width:100%; background:#0F172A; border:1px solid #F59E0B66; border-radius:22px; padding:28px; text-align:center; box-shadow:0 20px 50px rgba(0,0,0,0.65); }
                .badge { font-size:40px; font-weight:900; color:#F59E0B; margin-bottom:12px; }
                h1 { font-size:19px; margin:0 0 8px; }
                p { font-size:13px; color:#94A3B8; line-height:1.55; margin:0 0 20px; }
                button { background:#F59E0B; color:#070B14; border:none; border-radius:12px; padding:12px 24px; font-weight:800; font-size:14px; width:100%; }
              </style>
            </head>
            <body>
              <div class="card">
                <div class="badge">DP</div>
                <h1>DNPasswords</h1>
                <p>Waiting for connection to <strong>passwords.portal-one.example</strong>. Verify Wi-Fi / mobile data or DNS propagation and tap Reconnect.</p>
                <button onclick="window.location.href='https://passwords.portal-one.example/'">Reconnect to DNPasswords</button>
              </div>
            </body>
            </html>
            """.trimIndent(),
            "text/html",
            "utf-8",
            null
        )
    }


    /**
     * Host roots used by isTrustedDorlaViaUrl; each entry also covers all of its subdomains.
     */
    private val trustedHostRoots = listOf(
        "portal-one.example",
        "gateway-two.example",
        "kids-three.example",
        "bank-four.example",
        "drive-five.example",
        "cloud-six.example",
        "map-seven.example",
        "ai-eight.example",
        "mail-nine.example"
    )

    /**
     * Keystore alias of the vault key; renaming it makes a new key, and existing blobs could then
     * no longer be decrypted.
     */
    private val bioKeyAlias = "aegis_bio_vault_v1"

    /**
     * Exact host names only, without subdomain matching, and separate from trustedHostRoots; vault
     * enroll and unlock need the current page to be on one of them.
     */
    private val allowedBioHosts = setOf(
        "gateway-two.example",
        "www.gateway-two.example",
        "passwords.gateway-two.example",
        "passwords.portal-one.example"
    )

    private fun isCurrentUrlBioAllowed(): Boolean {
        val host = try {
            // Reads webView.url, so it must run on the UI thread; both callers call it inside
            // runOnUiThread. No URL or no host means not allowed.
            Uri.parse(webView.url ?: return false).host?.lowercase() ?: return false
        } catch (_: Exception) {
            return false
        }
        return host in allowedBioHosts
    }

    private fun supportedAuthFlags(): Int {
        // From API 30 (R) the device screen lock is accepted as well as biometrics; below that
        // only biometrics are allowed, which also means a Cancel button is required.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            BiometricManager.Authenticators.BIOMETRIC_WEAK or
                BiometricManager.Authenticators.DEVICE_CREDENTIAL
        } else {
            BiometricManager.Authenticators.BIOMETRIC_WEAK
        }
    }

    private fun isBiometricHardwareReady(): Boolean {
        // BIOMETRIC_SUCCESS needs hardware plus an enrolled biometric or, where allowed, a screen
        // lock; any other status counts as not ready.
        val biometricManager = BiometricManager.from(this)
        return biometricManager.canAuthenticate(supportedAuthFlags()) ==
            BiometricManager.BIOMETRIC_SUCCESS
    }

    /**
     * Failures are ignored, so a cancelled prompt leaves the overlay up and the user must retry
     * with its Unlock button.
     */
    private fun triggerAppShieldUnlock() {
        showBiometricPrompt(
            title = "Unlock AegisGateway",
            subtitle = "Confirm Fingerprint or Facial ID to open Gatekeeper",
            onSuccess = {
                shieldUnlockedOnce = true
                bioLockOverlay?.visibility = View.GONE
            },
            onFail = { }
        )
    }

    private fun showBiometricPrompt(
        title: String,
        subtitle: String,
        onSuccess: () -> Unit,
        onFail: (String) -> Unit
    ) {
        // Without usable hardware or enrollment the prompt is never shown and the caller's onFail
        // runs at once.
        if (!isBiometricHardwareReady()) {
            onFail("No fingerprint, facial unlock, or screen lock configured on this phone.")
            return
        }
        val authFlags = supportedAuthFlags()
        val promptInfoBuilder = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setConfirmationRequired(false)
            .setAllowedAuthenticators(authFlags)
        // A negative button is only allowed when device credentials are not accepted
        val requiresNegative = (authFlags and BiometricManager.Authenticators.DEVICE_CREDENTIAL) == 0
        if (requiresNegative) {
            promptInfoBuilder.setNegativeButtonText("Cancel")
        }

        // Callbacks run on the main executor, so onSuccess and onFail may touch views directly.
        val prompt = BiometricPrompt(
            this,
            ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    onSuccess()
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    onFail(errString.toString())
                }

                // A single rejected fingerprint or face does not end the prompt, which stays open
                // for another try; only errors such as cancel or lockout reach onFail.
                override fun onAuthenticationFailed() {
                    
                }
            }
        )
        prompt.authenticate(promptInfoBuilder.build())
    }

    private fun getOrCreateBioAesKey(): javax.crypto.SecretKey {
        // Returns the existing key when present, so every seal and unseal uses the same key until
        // the alias is removed.
        val ks = java.security.KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (ks.getKey(bioKeyAlias, null) as? javax.crypto.SecretKey)?.let { return it }
        val keyGen = javax.crypto.KeyGenerator.getInstance(
            android.security.keystore.KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore"
        )
        // A 256-bit AES key limited to GCM without padding, matching the "AES/GCM/NoPadding"
        // cipher used by seal and unseal.
        keyGen.init(
            android.security.keystore.KeyGenParameterSpec.Builder(
                bioKeyAlias,
                android.security.keystore.KeyProperties.PURPOSE_ENCRYPT or
                    android.security.keystore.KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(android.security.keystore.KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(android.security.keystore.KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        )
        return keyGen.generateKey()
    }

    // Sealed blob layout: [iv length byte][iv][ciphertext], Base64 encoded
    private fun sealBioSecret(plain: String): String {
        // Keystore keys do not accept a caller-chosen IV for encryption here; the cipher generates
        // a random one, read back from cipher.iv.
        val cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, getOrCreateBioAesKey())
        val iv = cipher.iv
        // GCM appends its 128-bit tag, so 40 payload bytes with a 12-byte IV give 1 + 12 + 56 = 69
        // bytes, which is 92 Base64 characters.
        val ciphertext = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        val out = ByteArray(1 + iv.size + ciphertext.size)
        out[0] = iv.size.toByte()
        System.arraycopy(iv, 0, out, 1, iv.size)
        System.arraycopy(ciphertext, 0, out, 1 + iv.size, ciphertext.size)
        return android.util.Base64.encodeToString(out, android.util.Base64.NO_WRAP)
    }

    private fun unsealBioSecret(encoded: String): String {
        // DEFAULT decoding also reads the NO_WRAP output of sealBioSecret.
        val blob = android.util.Base64.decode(encoded, android.util.Base64.DEFAULT)
        // The length byte is read as unsigned (0..255) so it matches the value written by
        // sealBioSecret.
        val ivLen = blob[0].toInt() and 0xFF
        val iv = blob.copyOfRange(1, 1 + ivLen)
        val ciphertext = blob.copyOfRange(1 + ivLen, blob.size)
        val cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
        // The 128-bit tag length must match the GCM default used when sealing; a changed blob or a
        // different key makes doFinal throw.
        cipher.init(
            javax.crypto.Cipher.DECRYPT_MODE,
            getOrCreateBioAesKey(),
            javax.crypto.spec.GCMParameterSpec(128, iv)
        )
        val plain = cipher.doFinal(ciphertext)
        return String(plain, Charsets.UTF_8)
    }

    private fun emitBioEvent(eventType: String, ok: Boolean, payload: String) {
        // JSONObject.quote turns both strings into quoted, escaped JS literals, so a payload with
        // quotes or newlines cannot break the call; e.g. ("verify", true, "verified") becomes
        // __onAegisBioEvent("verify", true, "verified").
        val js = "window.__onAegisBioEvent && window.__onAegisBioEvent(" +
            JSONObject.quote(eventType) + ", " + ok + ", " + JSONObject.quote(payload) + ");"
        // evaluateJavascript must run on the UI thread, and bridge methods may call this from a
        // background thread.
        runOnUiThread {
            webView.evaluateJavascript(js, null)
        }
    }
}
