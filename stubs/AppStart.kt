// The start: the phone's part, played by Robolectric. It starts MainActivity through its lifecycle
// with the Keystore stand-in installed and a biometric sensor with an enrolled finger, prints what
// the app set up, then plays the page and the finger for one enroll and one unlock through the
// vault bridge. Run: mvn -B -q test -Dtest=AppStart
package info.dorlavia.passwords

import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.webkit.WebView
import androidx.biometric.BiometricPrompt
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

val bridgeNames = listOf("AmazirAndroidNative", "TriadNativeBridge", "AegisBiometricNative")

/** Starts the app as the phone would, with the host's stand-ins in place. */
fun startApp(intent: Intent? = null): ActivityController<MainActivity> {
    AndroidKeyStoreProvider.install()
    biometricSensorReady(true)
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

/** The phone's biometric sensor: with a finger enrolled, or none. */
fun biometricSensorReady(ready: Boolean) = Shadow.extract<ShadowBiometricManager>(
    RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java)
).setCanAuthenticate(ready)

val MainActivity.webView: WebView
    get() = MainActivity::class.java.getDeclaredField("webView").apply { isAccessible = true }.get(this) as WebView

/** Calls a page bridge as the page's JavaScript would, then lets the main thread run. */
fun MainActivity.callBridge(name: String, method: String, vararg args: Any?): Any? {
    val bridge = shadowOf(webView).getJavascriptInterface(name)
    // Any public method of that name is invoked by reflection on the test's own thread. A page in
    // a real WebView reaches only methods annotated @JavascriptInterface, and they run on a
    // WebView background thread.
    val result = bridge.javaClass.methods.first { it.name == method }
        .apply { isAccessible = true }.invoke(bridge, *args)
    shadowOf(Looper.getMainLooper()).idle()
    return result
}

/** The last JavaScript the app ran in the page, e.g. its __onAegisBioEvent call. */
val MainActivity.lastJs: String? get() = shadowOf(webView).lastEvaluatedJavascript

/** The finger on the sensor: ends the prompt that is showing. */
fun fingerprint(ok: Boolean) {
    if (ok) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
    else ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_LOCKOUT, "Too many attempts")
    shadowOf(Looper.getMainLooper()).idle()
}

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = startApp().get()
        val web = shadowOf(app.webView)
        println("Loaded: " + web.lastLoadedUrl)
        println("User agent: " + app.webView.settings.userAgentString)
        println("Bridges: " + bridgeNames.filter { web.getJavascriptInterface(it) != null })
        app.callBridge("AegisBiometricNative", "enrollCredentials", "user@example.com", "s3cret", "password")
        fingerprint(true)
        println("Enroll: " + app.lastJs)
        app.callBridge("AegisBiometricNative", "authenticateAndUnlock")
        fingerprint(true)
        println("Unlock: " + app.lastJs)
    }
}
