/*
 * Wraps the Robolectric application and a stub messenger whose Dart side only records calls in
 * toDart, and attaches every plug-in on construction. send passes through the messenger's handler
 * table, so replies land in the returned list either at once or later. fix drives the
 * LocationManager shadow, and detach calls onDetachedFromEngine.
 */
package host

import android.location.Location
import android.location.LocationManager
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Does the Flutter engine's part: attaches plug-ins to a messenger and delivers calls as Dart would. */
class FlutterHost(vararg plugins: FlutterPlugin) {
    val app = RuntimeEnvironment.getApplication()
    val toDart = mutableListOf<MethodCall>()
    private val messenger = BinaryMessenger { _, call -> toDart += call }
    private val binding = FlutterPlugin.FlutterPluginBinding(app, messenger)
    /**
     * onEach attaches the plug-ins in the given order and keeps them for detach.
     */
    private val plugins = plugins.onEach { it.onAttachedToEngine(binding) }

    /** Delivers a call; the list fills with its replies as they come. */
    fun send(channel: String, method: String, arguments: Any? = null) = mutableListOf<Any?>().also { replies ->
        messenger.send(channel, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) {
                replies += result
            }

            override fun notImplemented() {
                // An unknown method and a channel with no handler both yield this marker.
                replies += NOT_IMPLEMENTED
            }
        })
    }

    /** Puts a GPS fix on the device and runs what it starts. */
    fun fix(latitude: Double, longitude: Double) {
        val fix = Location(LocationManager.GPS_PROVIDER)
        fix.latitude = latitude
        fix.longitude = longitude
        fix.time = System.currentTimeMillis()
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        // Runs the work the fix queued on the main looper, so the resulting replies are in before
        // fix returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun detach() = plugins.forEach { it.onDetachedFromEngine(binding) }

    companion object {
        const val NOT_IMPLEMENTED = "not implemented"
    }
}
