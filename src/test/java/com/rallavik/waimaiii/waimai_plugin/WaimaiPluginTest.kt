/*
 * Drives WaimaiPlugin over the waimai_plugin channel through FlutterHost. Each device fact is set
 * with Robolectric shadows, and the single reply of each call is read. The identifier tests write
 * Settings.Secure ANDROID_ID and Settings.Global oaid, the two settings the DeviceID stub reads.
 */
package com.rallavik.waimaiii.waimai_plugin

import android.app.NotificationManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.ProxyInfo
import android.net.wifi.WifiManager
import android.os.Bundle
import android.provider.Settings
import android.util.Base64
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import host.FlutterHost
import java.security.MessageDigest
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class WaimaiPluginTest {
    private val host = FlutterHost(WaimaiPlugin())
    private val app = host.app

    /**
     * single() fails the test when a call replies zero times or several times, so every call here
     * must answer at once.
     */
    private fun send(method: String, arguments: Any? = null) = host.send("waimai_plugin", method, arguments).single()

    @Test
    fun isSimulator() {
        // A device-style fingerprint comes first, so that only the ranchu hardware set next turns
        // the answer to true.
        ShadowBuild.setFingerprint("google/oriole/oriole:14/user")
        assertEquals(false, send("isSimulator"))
        ShadowBuild.setHardware("ranchu")
        assertEquals(true, send("isSimulator"))
    }

    @Test
    fun identifiers() {
        assertNull(send("getCAID"))
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5e1f0c2a")
        assertEquals("5e1f0c2a", send("getImei"))
        // getOAID answers null while the oaid setting is unset, the case in which the DeviceID
        // stub calls onOAIDGetError.
        assertNull(send("getOAID"))
        Settings.Global.putString(app.contentResolver, "oaid", "0fa2-77c1")
        assertEquals("0fa2-77c1", send("getOAID"))
    }

    @Test
    fun proxySettings() {
        assertEquals(false, send("getProxySettings"))
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val proxied = LinkProperties()
        // A direct HTTP proxy on the active network's link properties is what turns the answer to
        // true.
        proxied.httpProxy = ProxyInfo.buildDirectProxy("proxy.lan", 8080)
        shadowOf(connectivity).setLinkProperties(connectivity.activeNetwork, proxied)
        assertEquals(true, send("getProxySettings"))
    }

    @Test
    fun orderNotification() {
        // The icon is sent as Base64 of the launcher drawable's raw bytes.
        val icon = Base64.encodeToString(app.resources.openRawResource(R.drawable.ic_launcher).readBytes(), Base64.DEFAULT)
        assertEquals(true, send("initNotificationChannel"))
        val order = mapOf("shopName" to "Noodle House", "timeStr" to "12:30", "icon" to icon)
        val id = send("createOrderNotification", order) as Int
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Inflates the notification's custom RemoteViews into a throwaway FrameLayout so that its
        // views can be read.
        val view = notifications.getNotification(id).contentView.apply(app, FrameLayout(app))
        assertEquals("Noodle House", view.findViewById<TextView>(R.id.tvShopName)!!.text.toString())
        assertEquals("12:30", view.findViewById<TextView>(R.id.tvTime)!!.text.toString())
        assertNotNull(view.findViewById<ImageView>(R.id.ivShopLog)!!.drawable)
        // An icon that doesn't decode makes the call answer null instead of an id.
        assertNull(send("createOrderNotification", order + ("icon" to "not base64!")))
        assertEquals(true, send("cancelNotification", id))
        assertNull(notifications.getNotification(id))
    }

    @Test
    fun androidSignature() {
        val certificate = byteArrayOf(0x30, 0x0a, 0x02, 0x01)
        val signing = Shadow.newInstanceOf(SigningInfo::class.java)
        shadowOf(signing).setSignatures(arrayOf(Signature(certificate)))
        // Installs the signing info on the package info that the shadow package manager hands out
        // for this app.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signing
        // The expected reply is the SHA-256 of the raw signature bytes, in Base64 without line
        // breaks, one entry per signer.
        val digest = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(certificate), Base64.NO_WRAP)
        assertEquals(listOf(digest), send("androidSignature"))
    }

    @Test
    fun badgeNumber() {
        assertEquals(true, send("setBadgeNumber", 7))
        // The count travels in the badge_count extra of the last broadcast the app sent.
        assertEquals(7, shadowOf(app).broadcastIntents.last().getIntExtra("badge_count", 0))
    }

    @Test
    fun wifiSSID() {
        val wifi = ShadowWifiInfo.newInstance()
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(wifi)
        // A fresh WifiInfo reports WifiManager.UNKNOWN_SSID, and that value is answered unchanged.
        assertEquals(WifiManager.UNKNOWN_SSID, send("getWifiSSID"))
        shadowOf(wifi).setSSID("home")
        assertEquals("home", send("getWifiSSID"))
    }

    @Test
    fun appChannelAndUnknownMethod() {
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!
        // The channel comes from the UMENG_CHANNEL meta-data of the app's ApplicationInfo.
        info.metaData = Bundle().apply { putString("UMENG_CHANNEL", "huawei") }
        assertEquals("huawei", send("getAppChannel"))
        assertEquals(FlutterHost.NOT_IMPLEMENTED, send("noSuchMethod"))
    }
}
