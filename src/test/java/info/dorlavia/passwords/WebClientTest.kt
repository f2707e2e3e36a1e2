/*
 * Checks the WebView clients that MainActivity installs, taken from Robolectric's shadow. It
 * covers how links are routed to an SMS composer, other apps or the WebView, and what a main-frame
 * load error shows. It also covers which camera, microphone and location requests are granted, how
 * the file chooser returns picks, and how downloads are queued. Requests and errors are small
 * hand-built objects, and results are read from started intents, the shadow's recorded loads and
 * the DownloadManager shadow.
 */
package info.dorlavia.passwords

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebClientTest {
    private val app = startApp().get()
    private val web = app.webView
    private val client = shadowOf(web).webViewClient
    private val chrome = shadowOf(web).webChromeClient

    /**
     * A minimal WebResourceRequest in which only the URL and the main-frame flag vary, so routing
     * can depend on nothing else.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun started() = shadowOf(app).nextStartedActivity

    @Test
    fun smsLinksAndBridgeOpenComposerWithNumberAndBody() {
        for (scheme in listOf("sms", "smsto")) {
            // For both schemes the composer gets an smsto: URI that keeps only '+' and digits, and
            // the body is percent-decoded, so %20 becomes a space and %2B a plus sign.
            assertTrue(client.shouldOverrideUrlLoading(web, request("$scheme:+1-555-1234?body=Hello%20there%2B")))
            val sms = started()
            assertEquals(Intent.ACTION_SENDTO, sms.action)
            assertEquals("smsto:+15551234", sms.dataString)
            assertEquals("Hello there+", sms.getStringExtra("sms_body"))
        }
        // Without a body query, no sms_body extra is added.
        client.shouldOverrideUrlLoading(web, request("sms:+15551234"))
        assertFalse(started().hasExtra("sms_body"))

        // The bridge cleans the number the same way, dropping spaces and parentheses.
        app.callBridge("AegisBiometricNative", "openSmsComposer", "+1 (555) 1234", "Hi")
        val sms = started()
        assertEquals("smsto:+15551234", sms.dataString)
        assertEquals("Hi", sms.getStringExtra("sms_body"))
    }

    @Test
    fun trustedWebLinksStayAndOthersGoToTheirApp() {
        // Returning false keeps a trusted link in the WebView. Returning true means the app
        // handled the link by starting a VIEW intent, as it does for other hosts and tel: links.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://passwords.portal-one.example/a")))
        assertNull(started())
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://elsewhere.example/")))
        assertEquals("https://elsewhere.example/", started().dataString)
        assertTrue(client.shouldOverrideUrlLoading(web, request("tel:+15551234")))
        val call = started()
        assertEquals(Intent.ACTION_VIEW, call.action)
        assertEquals("tel:+15551234", call.dataString)
    }

    @Test
    fun mainFrameErrorShowsOfflineShield() {
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A subresource error changes nothing. Only a main-frame failure replaces the page with
        // offline HTML, using the failed URL as its base.
        client.onReceivedError(web, request("https://cdn.portal-one.example/x.js", mainFrame = false), error)
        assertNull(shadowOf(web).lastLoadDataWithBaseURL)
        client.onReceivedError(web, request("https://passwords.portal-one.example/"), error)
        val shield = shadowOf(web).lastLoadDataWithBaseURL
        assertEquals("https://passwords.portal-one.example/", shield.baseUrl)
        assertTrue(shield.data.contains("DNPasswords Offline Shield"))
    }

    @Test
    fun trustedWebPermissionsAreGrantedAndLocationAskedWhenNotHeld() {
        var granted: Array<String>? = null
        // Builds a request from the given origin. grant and deny both record into granted, and an
        // empty array marks a denial.
        val asks = { origin: String -> object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(origin)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() { granted = emptyArray() }
        } }
        // A trusted origin gets both resources, and another origin is denied.
        chrome.onPermissionRequest(asks("https://passwords.portal-one.example/"))
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE), granted?.toList())
        chrome.onPermissionRequest(asks("https://elsewhere.example/"))
        assertEquals(emptyList<String>(), granted?.toList())

        val answers = mutableListOf<Boolean>()
        val geo = GeolocationPermissions.Callback { _, allow, _ -> answers.add(allow) }
        // While no location permission is held, the callback is not answered; the app asks for the
        // permission, and a denied answer then resolves the callback with false.
        chrome.onGeolocationPermissionsShowPrompt("https://passwords.portal-one.example", geo)
        assertEquals(emptyList<Boolean>(), answers)
        val asked = shadowOf(app).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        app.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertEquals(listOf(false), answers)

        // Once coarse location is held, the same prompt is answered true.
        shadowOf(app.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        chrome.onGeolocationPermissionsShowPrompt("https://passwords.portal-one.example", geo)
        assertEquals(listOf(false, true), answers)
    }

    @Test
    fun fileChooserReturnsOneSeveralOrNoFiles() {
        val picked = mutableListOf<List<Uri>?>()
        val a = Uri.parse("content://files/a")
        val b = Uri.parse("content://files/b")
        // Three chooser results: a single data URI, a ClipData holding two items, and a cancel,
        // which must reach the callback as null.
        val answers = listOf(
            Activity.RESULT_OK to Intent().setData(a),
            Activity.RESULT_OK to Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } },
            Activity.RESULT_CANCELED to null
        )
        for ((code, data) in answers) {
            // Returning true takes ownership of the callback. Each round starts a GET_CONTENT
            // picker and feeds its result back through receiveResult.
            assertTrue(chrome.onShowFileChooser(web, { picked.add(it?.toList()) }, null))
            val chooser = shadowOf(app).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.action)
            shadowOf(app).receiveResult(chooser.intent, code, data)
        }
        assertEquals(listOf(listOf(a), listOf(a, b), null), picked)
    }

    @Test
    fun downloadIsQueuedWithUserAgentAndFileName() {
        // The file name comes from the Content-Disposition header, and the queued request carries
        // the user agent passed to the listener.
        shadowOf(web).downloadListener.onDownloadStart("https://passwords.portal-one.example/export?id=1",
            "TestAgent", "attachment; filename=\"vault.csv\"", "text/csv", 10)
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, dm.requestCount)
        val queued = shadowOf(dm.getRequest(0))
        assertEquals("vault.csv", queued.title)
        assertTrue(queued.requestHeaders.any { it.first == "User-Agent" && it.second == "TestAgent" })
        assertEquals("Downloading to device...", ShadowToast.getTextOfLatestToast())
    }
}
