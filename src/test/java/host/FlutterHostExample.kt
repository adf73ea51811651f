/*
 * Each call line is trimmed and split into at most three words. After the optional fix, the main
 * looper runs for one second so that late replies arrive, then each call is printed with its
 * replies, followed by every call sent to Dart.
 */
package host

import android.os.Looper
import com.evnenix.flutter_tencent_location.FlutterTencentLocationPlugin
import com.rallavik.waimaiii.waimai_plugin.WaimaiPlugin
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Attaches both plug-ins as the Flutter engine does, delivers the calls in -Dcalls ("channel method
 * [argument]", split by ';'), puts the GPS fix -Dfix=lat,lng on the device, and prints what comes back.
 */
@RunWith(RobolectricTestRunner::class)
class FlutterHostExample {
    @Test
    fun run() {
        val host = FlutterHost(FlutterTencentLocationPlugin(), WaimaiPlugin())
        val calls = System.getProperty("calls", "").split(';').filter { it.isNotBlank() }.map { line ->
            val (channel, method, argument) = line.trim().split(' ', limit = 3) + ""
            line.trim() to host.send(channel, method, argument(argument))
        }
        // A fix value with fewer than two numbers throws on destructuring.
        System.getProperty("fix")?.split(',')?.let { (latitude, longitude) -> host.fix(latitude.toDouble(), longitude.toDouble()) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        calls.forEach { (call, replies) -> println("$call -> $replies") }
        host.toDart.forEach { println("to Dart: ${it.method} ${it.arguments}") }
        host.detach()
    }

    /** An integer, key=value pairs split by ',' for a map, or nothing. */
    private fun argument(text: String): Any? = when {
        text.isEmpty() -> null
        text.toIntOrNull() != null -> text.toInt()
        else -> text.split(',').associate { it.substringBefore('=') to it.substringAfter('=') }
    }
}
