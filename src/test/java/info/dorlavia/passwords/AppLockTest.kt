/*
 * Checks the biometric app lock, with the lock flag written before launch. While the lock is on,
 * the shield overlay covers the WebView and a prompt shows until a fingerprint succeeds. The
 * shield stays away after a 30-second background pause but returns after 61 seconds. After a
 * failed scan it stays up until its first child is clicked and a scan succeeds. With the flag off
 * there is neither a shield nor a prompt.
 */
package info.dorlavia.passwords

import android.content.Context.MODE_PRIVATE
import android.view.View
import android.view.ViewGroup
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class AppLockTest {
    /**
     * commit writes synchronously, so the flag is already stored when MainActivity is created.
     */
    private fun startWithLock(on: Boolean) = RuntimeEnvironment.getApplication()
        .getSharedPreferences("sovereign_native_prefs", MODE_PRIVATE).edit()
        .putBoolean("bio_app_lock_enabled", on).commit().let { startApp() }

    /**
     * Relies on the shield being the second child of the WebView's parent.
     */
    private val MainActivity.overlay get() = (webView.parent as ViewGroup).getChildAt(1) as ViewGroup
    private val MainActivity.shield get() = overlay.visibility

    @Test
    fun shieldCoversAppUntilFingerUnlocksAndReturnsAfterTimeout() {
        val controller = startWithLock(true)
        val app = controller.get()
        assertEquals(View.VISIBLE, app.shield)
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())
        fingerprint(true)
        assertEquals(View.GONE, app.shield)

        controller.pause()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
        controller.resume()
        assertEquals(View.GONE, app.shield)

        controller.pause()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        controller.resume()
        assertEquals(View.VISIBLE, app.shield)
        fingerprint(false)
        assertEquals(View.VISIBLE, app.shield)
        app.overlay.getChildAt(0).performClick()
        fingerprint(true)
        assertEquals(View.GONE, app.shield)
    }

    @Test
    fun noShieldWhenLockIsOff() {
        assertEquals(View.GONE, startWithLock(false).get().shield)
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
    }
}
