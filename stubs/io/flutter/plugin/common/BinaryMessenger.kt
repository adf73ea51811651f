// Stand-in for the Flutter engine's messenger (the host): routes calls between Dart and the
// handlers registered under each channel's name.
package io.flutter.plugin.common

import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * Calls pass here as objects, not as the encoded ByteBuffers Flutter's messenger carries, so no
 * codec limits the values.
 */
class BinaryMessenger(private val dart: (channel: String, call: MethodCall) -> Unit) {
    private val handlers = HashMap<String, MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Delivers a call from Dart; a channel with no handler answers not implemented. */
    fun send(channel: String, call: MethodCall, result: Result) =
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()

    fun toDart(channel: String, call: MethodCall) = dart(channel, call)
}
