/*
 * Checks startup and navigation. It covers the home page and a user agent ending in the app tag
 * and version, and a cache clear only on the first launch of a version. Deep links from an extra
 * or a VIEW intent load, at start or through onNewIntent, only when their host is trusted. Back
 * walks WebView history before finishing.
 */
package info.dorlavia.passwords

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun loadsHomeWithTaggedUserAgentAndClearsCacheOncePerVersion() {
        val app = startApp().get()
        assertEquals("https://passwords.portal-one.example/", shadowOf(app.webView).lastLoadedUrl)
        assertTrue(app.webView.settings.userAgentString.endsWith(" DNPasswordsMobile/4.4.0"))
        assertTrue(shadowOf(app.webView).wasClearCacheCalled())
        // A second launch in the same test, over the same app data, does not clear the cache
        // again.
        assertFalse(shadowOf(startApp().get().webView).wasClearCacheCalled())
    }

    @Test
    fun trustedDeepLinksLoadAtStartAndOnNewIntent() {
        val link = "https://staging.portal-one.example/vault"
        assertEquals(link, loaded(startApp(Intent().putExtra("dntriad_url", link))))
        assertEquals(link, loaded(startApp(Intent(Intent.ACTION_VIEW, Uri.parse(link)))))
        // An http link is not loaded; the https home page loads instead.
        val home = startApp(Intent().putExtra("dntriad_url", "http://passwords.portal-one.example/"))
        assertEquals("https://passwords.portal-one.example/", loaded(home))

        // A host that only begins with the trusted domain is ignored, and the current page stays.
        home.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://portal-one.example.evil.test/")))
        assertEquals("https://passwords.portal-one.example/", loaded(home))
        home.newIntent(Intent().putExtra("dntriad_url", link))
        assertEquals(link, loaded(home))
    }

    @Test
    fun backGoesBackInHistoryElseLeavesAndResumeCallsPageHook() {
        val controller = startApp()
        val app = controller.get()
        // With two history entries the first back press goes back in the WebView, and the second
        // one finishes the activity.
        listOf("/", "/b").forEach { shadowOf(app.webView).pushEntryToHistory("https://passwords.portal-one.example$it") }
        app.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(app.webView).goBackInvocations)
        assertFalse(app.isFinishing)
        app.onBackPressedDispatcher.onBackPressed()
        assertTrue(app.isFinishing)

        controller.pause().resume()
        assertEquals("window.__onTriadResume && window.__onTriadResume();", app.lastJs)
    }

    private fun loaded(controller: ActivityController<MainActivity>) =
        shadowOf(controller.get().webView).lastLoadedUrl
}
