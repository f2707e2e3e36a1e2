/*
 * Drives the three JavaScript bridges as page code would, through callBridge. It reads their
 * effects from Robolectric's record of started activities, the package manager and the WebView.
 * The version bridge gives the app version and opens only web URLs as tabs. The peer bridge
 * reports which tracked peer packages are installed and launches them only with trusted URLs,
 * while the app's own hosts load in its WebView. The biometric bridge reports sensor state and
 * toggles the app lock.
 */
package info.dorlavia.passwords

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val app = startApp().get()

    /**
     * Takes the oldest recorded started intent, or null if there is none, so each assertNull
     * proves the refused calls started nothing since the last take.
     */
    private fun started() = shadowOf(app).nextStartedActivity

    /**
     * Registers an installed package with version name 2.1 and code 21, plus a launcher activity,
     * so the app can both report it and build a launch intent for it.
     */
    private fun installPeer(pkg: String) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = pkg; versionName = "2.1"; longVersionCode = 21 })
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    @Test
    fun pageBridgeGivesVersionAndOpensWebTabsOnly() {
        assertEquals("4.4.0", app.callBridge("AmazirAndroidNative", "getVersion"))
        app.callBridge("AmazirAndroidNative", "openTab", "javascript:alert(1)", "x")
        assertNull(started())
        app.callBridge("AmazirAndroidNative", "openTab", "https://example.org/help", "Help")
        val tab = started()
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertEquals("https://example.org/help", tab.dataString)
    }

    @Test
    fun triadStatusReportsInstalledAndMissingPeers() {
        installPeer("info.dorlavia.libes")
        val status = JSONObject(app.callBridge("TriadNativeBridge", "getTriadStatusJson") as String)
        val libes = status.getJSONObject("libes")
        assertTrue(libes.getBoolean("installed"))
        assertEquals("2.1", libes.getString("versionName"))
        assertEquals(21L, libes.getLong("versionCode"))
        assertFalse(status.getJSONObject("aegisgateway").getBoolean("installed"))
    }

    @Test
    fun launchesTrackedPeersWithTrustedUrlsOnly() {
        installPeer("info.dorlavia.libes")
        installPeer("com.example.other")
        val url = "https://notes.portal-one.example/n/1"
        // A launch is refused for an untracked package even with a trusted URL, and for a tracked
        // one with an untrusted URL.
        assertFalse(app.callBridge("TriadNativeBridge", "launchPeerApp", "com.example.other", url) as Boolean)
        assertFalse(app.callBridge("TriadNativeBridge", "launchPeerApp", "info.dorlavia.libes", "https://evil.test/") as Boolean)
        assertNull(started())
        assertTrue(app.callBridge("TriadNativeBridge", "launchPeerApp", "info.dorlavia.libes", url) as Boolean)
        val peer = started()
        assertEquals("info.dorlavia.libes", peer.component?.packageName)
        assertEquals(url, peer.getStringExtra("dntriad_url"))

        assertTrue(app.callBridge("TriadNativeBridge", "launchForUrl", url) as Boolean)
        assertEquals(url, started().getStringExtra("dntriad_url"))
        // launchForUrl hands a peer's host to that peer but loads the app's own staging host in
        // its WebView. For a host that belongs to neither, it returns false and launches nothing.
        val own = "https://staging.portal-one.example/login"
        assertTrue(app.callBridge("TriadNativeBridge", "launchForUrl", own) as Boolean)
        assertEquals(own, shadowOf(app.webView).lastLoadedUrl)
        assertFalse(app.callBridge("TriadNativeBridge", "launchForUrl", "https://kids-three.example/") as Boolean)
        assertNull(started())
    }

    @Test
    fun biometricStatusAndAppLockSwitch() {
        // Re-reads the status JSON on each call, so the last assertion sees the switch take
        // effect; hardwareReady is true while enrolled is false under the same sensor setup.
        val status = { JSONObject(app.callBridge("AegisBiometricNative", "getBiometricStatusJson") as String) }
        assertTrue(status().getBoolean("hardwareReady"))
        assertFalse(status().getBoolean("enrolled"))
        assertFalse(status().getBoolean("appLockEnabled"))
        app.callBridge("AegisBiometricNative", "setAppLockEnabled", true)
        assertTrue(status().getBoolean("appLockEnabled"))
    }
}
