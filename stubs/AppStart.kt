// The start: the phone's part, played by Robolectric. It starts MainActivity through its lifecycle
// and prints what the app set up. Run: mvn -B -q test -Dtest=AppStart
package info.dorlavia.passwords

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

val bridgeNames = listOf("AmazirAndroidNative", "TriadNativeBridge", "AegisBiometricNative")

/** Starts the app as the phone would, with the host's stand-ins in place. */
fun startApp(intent: Intent? = null): ActivityController<MainActivity> {
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

val MainActivity.webView: WebView
    get() = MainActivity::class.java.getDeclaredField("webView").apply { isAccessible = true }.get(this) as WebView

/** Calls a page bridge as the page's JavaScript would, then lets the main thread run. */
fun MainActivity.callBridge(name: String, method: String, vararg args: Any?): Any? {
    val bridge = shadowOf(webView).getJavascriptInterface(name)
    val result = bridge.javaClass.methods.first { it.name == method }
        .apply { isAccessible = true }.invoke(bridge, *args)
    shadowOf(Looper.getMainLooper()).idle()
    return result
}

/** The last JavaScript the app ran in the page, e.g. its __onAegisBioEvent call. */
val MainActivity.lastJs: String? get() = shadowOf(webView).lastEvaluatedJavascript

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = startApp().get()
        val web = shadowOf(app.webView)
        println("Loaded: " + web.lastLoadedUrl)
        println("User agent: " + app.webView.settings.userAgentString)
        println("Bridges: " + bridgeNames.filter { web.getJavascriptInterface(it) != null })
    }
}
