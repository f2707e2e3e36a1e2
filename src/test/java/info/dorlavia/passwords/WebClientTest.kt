package info.dorlavia.passwords

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebClientTest {
    private val app = startApp().get()
    private val web = app.webView
    private val client = shadowOf(web).webViewClient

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
            assertTrue(client.shouldOverrideUrlLoading(web, request("$scheme:+1-555-1234?body=Hello%20there%2B")))
            val sms = started()
            assertEquals(Intent.ACTION_SENDTO, sms.action)
            assertEquals("smsto:+15551234", sms.dataString)
            assertEquals("Hello there+", sms.getStringExtra("sms_body"))
        }
        client.shouldOverrideUrlLoading(web, request("sms:+15551234"))
        assertFalse(started().hasExtra("sms_body"))

        app.callBridge("AegisBiometricNative", "openSmsComposer", "+1 (555) 1234", "Hi")
        val sms = started()
        assertEquals("smsto:+15551234", sms.dataString)
        assertEquals("Hi", sms.getStringExtra("sms_body"))
    }
}
