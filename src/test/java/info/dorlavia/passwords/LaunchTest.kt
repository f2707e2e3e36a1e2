package info.dorlavia.passwords

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun loadsHomeWithTaggedUserAgentAndClearsCacheOncePerVersion() {
        val app = startApp().get()
        assertEquals("https://passwords.portal-one.example/", shadowOf(app.webView).lastLoadedUrl)
        assertTrue(app.webView.settings.userAgentString.endsWith(" DNPasswordsMobile/4.4.0"))
        assertTrue(shadowOf(app.webView).wasClearCacheCalled())
        assertFalse(shadowOf(startApp().get().webView).wasClearCacheCalled())
    }
}
