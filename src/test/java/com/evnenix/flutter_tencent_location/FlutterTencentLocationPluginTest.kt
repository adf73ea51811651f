/*
 * Drives FlutterTencentLocationPlugin through FlutterHost on the channel flutter_tencent_location,
 * with the stub TencentLocationManager behind it. send returns the list of replies, so an empty
 * list means the call is still waiting and a later host.fix fills it. attach() resets the stub's
 * static consent flag, which would otherwise carry over between tests. ready() gives consent and
 * then initialises.
 */
package com.evnenix.flutter_tencent_location

import android.os.Looper
import com.tencent.map.geolocation.TencentLocationManager
import host.FlutterHost
import java.time.Duration
import org.junit.Before
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FlutterTencentLocationPluginTest {
    private val plugin = FlutterTencentLocationPlugin()
    private lateinit var host: FlutterHost

    @Before
    fun attach() {
        TencentLocationManager.setUserAgreePrivacy(false)
        host = FlutterHost(plugin)
    }

    private fun send(method: String) = host.send("flutter_tencent_location", method)

    private fun ready() {
        send("setUserAgreePrivacy")
        send("flutter_tenc_map_init")
    }

    @Test
    fun platformVersionAndUnknownMethod() {
        assertEquals(listOf("Android 15"), send("getPlatformVersion"))
        assertEquals(listOf(FlutterHost.NOT_IMPLEMENTED), send("noSuchMethod"))
    }

    @Test
    fun locationBeforeInitIsAnError() {
        send("setUserAgreePrivacy")
        // Consent alone is not enough: without init the location call answers error.
        assertEquals(listOf("error"), send("flutter_tenc_map_getLocation"))
    }

    @Test
    fun consentLetsTheRequestThrough() {
        assertEquals(listOf("Tencent Map初始化成功"), send("flutter_tenc_map_init"))
        // Init succeeds without consent, but the request is then refused and answered as error.
        // After consent the same call waits for a fix.
        assertEquals(listOf("error"), send("flutter_tenc_map_getLocation"))
        assertEquals(listOf(true), send("setUserAgreePrivacy"))
        assertEquals(emptyList<Any>(), send("flutter_tenc_map_getLocation"))
    }

    @Test
    fun everyWaitingCallerGetsTheFix() {
        ready()
        val first = send("flutter_tenc_map_getLocation")
        val second = send("flutter_tenc_map_getLocation")
        // One fix answers both waiting callers and is sent to Dart once as
        // flutter_tenc_map_backLocation.
        host.fix(31.23, 121.47)
        val location = first.single() as Map<*, *>
        assertEquals(listOf(200, 31.23, 121.47), listOf("code", "latitude", "longitude").map(location::get))
        assertEquals(listOf(location), second)
        assertEquals("flutter_tenc_map_backLocation", host.toDart.single().method)
        assertEquals(location, host.toDart.single().arguments)
    }

    @Test
    fun stopLocationDropsTheCallersButNotTheFix() {
        ready()
        val waiting = send("flutter_tenc_map_getLocation")
        assertEquals(listOf(true), send("stopLocation"))
        host.fix(31.23, 121.47)
        assertEquals(emptyList<Any>(), waiting)
        assertEquals(1, host.toDart.size)
    }

    @Test
    fun stopBackLocationRemovesTheUpdates() {
        ready()
        val waiting = send("flutter_tenc_map_getLocation")
        assertEquals(listOf(true), send("stopBackLocation"))
        // Advances the main looper 100 ms before the fix, so anything stopBackLocation queued
        // there has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        host.fix(31.23, 121.47)
        assertEquals(emptyList<Any>(), waiting)
        assertEquals(emptyList<Any>(), host.toDart)
    }

    @Test
    fun errorsAreRemapped() {
        // Calls the listener directly with a null location for each error code, then reads the
        // code the plugin sent to Dart.
        val codes = listOf(1, 2, 4, 404).map { error ->
            plugin.onLocationChanged(null, error, "failed")
            (host.toDart.last().arguments as Map<*, *>)["code"]
        }
        // The plugin maps 1 to 2, 2 to 1, 4 to 0 and 404 to 4.
        assertEquals(listOf(2, 1, 0, 4), codes)
    }
}
