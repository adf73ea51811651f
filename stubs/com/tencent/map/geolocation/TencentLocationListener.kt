// Stand-in for the location SDK's listener (see TencentLocationManager).
package com.tencent.map.geolocation

interface TencentLocationListener {
    /** error: 0 ok, 1 network, 2 bad answer, 4 coordinates only, 404 unknown. */
    fun onLocationChanged(location: TencentLocation?, error: Int, reason: String?)
    fun onStatusUpdate(name: String?, status: Int, desc: String?)
}
