// Stand-in for the location SDK's request (see TencentLocationManager).
package com.tencent.map.geolocation

class TencentLocationRequest private constructor() {
    internal var gps = false

    fun setAllowGPS(allow: Boolean) = apply { gps = allow }

    /** Android's providers have no indoor or numbered modes: accepted and not used. */
    fun setIndoorLocationMode(indoor: Boolean) = this

    fun setLocMode(mode: Int) = this

    companion object {
        fun create() = TencentLocationRequest()
    }
}
