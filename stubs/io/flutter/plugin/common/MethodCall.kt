// Stand-in for the Flutter engine's method call (the host): a method name and its arguments.
package io.flutter.plugin.common

/**
 * For arguments that are not a map, argument() gives null here, whereas Flutter's MethodCall
 * throws ClassCastException.
 */
class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    /** The value under key when the arguments are a map, else null. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
