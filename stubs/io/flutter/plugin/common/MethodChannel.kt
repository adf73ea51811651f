// Stand-in for the Flutter engine's method channel (the host): a named route through the messenger.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /**
     * Flutter's Result also has error(), which this stub lacks.
     */
    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMethodCallHandler(name, handler)

    /** Sends a call to the Dart side of this channel. */
    fun invokeMethod(method: String, arguments: Any?) = messenger.toDart(name, MethodCall(method, arguments))
}
