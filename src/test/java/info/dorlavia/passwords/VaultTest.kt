/*
 * Tests the biometric vault bridge. After a fingerprint, enrolling seals the identifier, secret
 * and mode into a Base64 blob in shared preferences and turns on the app lock. Unlocking hands
 * them back to the page as a quoted JSON string. Every outcome reaches the page as an
 * __onAegisBioEvent call with a type and a success flag, and it fails on a bad scan, an empty
 * vault, a sensor that is not ready, or a page from another host.
 */
package info.dorlavia.passwords

import android.content.Context.MODE_PRIVATE
import android.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VaultTest {
    private val app = startApp().get()
    private val prefs = app.getSharedPreferences("sovereign_native_prefs", MODE_PRIVATE)

    private fun bio(method: String, vararg args: Any) = app.callBridge("AegisBiometricNative", method, *args)

    /**
     * Matches the type and flag as the first two arguments of the last script run, and shows that
     * script as the message on failure.
     */
    private fun assertEvent(type: String, ok: Boolean) =
        assertTrue(app.lastJs, app.lastJs!!.contains("__onAegisBioEvent(\"$type\", $ok, "))

    @Test
    fun enrollSealsCredentialsAndUnlockHandsThemBack() {
        bio("enrollCredentials", "user@example.com", "s3cret", "password")
        fingerprint(true)
        assertEvent("enroll", true)
        val blob = prefs.getString("bio_vault_blob", null)!!
        // Decoding as ISO-8859-1 maps every byte to one char, so contains would find the secret
        // had it been stored unsealed.
        assertFalse(String(Base64.decode(blob, Base64.DEFAULT), Charsets.ISO_8859_1).contains("s3cret"))
        assertTrue(prefs.getBoolean("bio_app_lock_enabled", false))

        bio("authenticateAndUnlock")
        fingerprint(true)
        assertEvent("unlock", true)
        val creds = JSONObject().put("identifier", "user@example.com").put("secret", "s3cret")
            .put("mode", "password").toString()
        assertTrue(app.lastJs!!.endsWith(", " + JSONObject.quote(creds) + ");"))

        app.webView.loadUrl("https://notes.portal-one.example/")
        bio("authenticateAndUnlock")
        assertEvent("unlock", false)
        bio("enrollCredentials", "user@example.com", "s3cret", "password")
        assertEvent("enroll", false)
    }

    @Test
    fun refusalsSendFailureEvents() {
        bio("authenticateAndUnlock")
        assertEvent("unlock", false)

        bio("enrollCredentials", "user@example.com", "s3cret", "password")
        fingerprint(false)
        assertEvent("enroll", false)
        assertFalse(prefs.contains("bio_vault_blob"))

        biometricSensorReady(false)
        bio("verifyIdentityOnly", "")
        assertEvent("verify", false)
    }

    @Test
    fun verifyIdentityAndClearVault() {
        bio("verifyIdentityOnly", "Confirm")
        fingerprint(true)
        assertEvent("verify", true)

        prefs.edit().putString("bio_vault_blob", "x").putBoolean("bio_app_lock_enabled", true).apply()
        bio("clearVault")
        assertFalse(prefs.contains("bio_vault_blob"))
        assertFalse(prefs.getBoolean("bio_app_lock_enabled", true))
    }
}
