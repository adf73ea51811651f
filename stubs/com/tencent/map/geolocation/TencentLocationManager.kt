// Stand-in for the Tencent location SDK, which Maven Central serves only without setLocMode and
// setUserAgreePrivacy, and which needs its native library and servers: a fix comes from Android's
// LocationManager and its place from Android's Geocoder.
package com.tencent.map.geolocation

import android.content.Context
import android.location.Geocoder
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

class TencentLocationManager private constructor(private val context: Context) {
    private val locationManager = context.getSystemService(LocationManager::class.java)!!
    private val pending = HashMap<TencentLocationListener, LocationListener>()

    /** 0 when the request is taken; 1 without the user's consent, 2 when its provider is off. */
    @Suppress("DEPRECATION")
    fun requestSingleFreshLocation(request: TencentLocationRequest, listener: TencentLocationListener, looper: Looper): Int {
        if (!agreed) return 1
        val provider = if (request.gps) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER
        if (!locationManager.isProviderEnabled(provider)) return 2
        val android = LocationListener { fix ->
            pending.remove(listener)
            val place = try {
                Geocoder(context).getFromLocation(fix.latitude, fix.longitude, 1)?.firstOrNull()
            } catch (e: Exception) {
                null
            }
            listener.onLocationChanged(TencentLocation(fix, place), 0, "OK")
        }
        removeUpdates(listener)
        pending[listener] = android
        locationManager.requestSingleUpdate(provider, android, looper)
        return 0
    }

    /** Drops the listener's pending request, or every one for null. */
    fun removeUpdates(listener: TencentLocationListener?) {
        val dropped = if (listener == null) pending.keys.toList() else listOf(listener)
        dropped.forEach { pending.remove(it)?.let(locationManager::removeUpdates) }
    }

    companion object {
        private var instance: TencentLocationManager? = null
        private var agreed = false

        /** One manager per application. */
        @Synchronized
        fun getInstance(context: Context?): TencentLocationManager {
            val application = context!!.applicationContext
            return instance?.takeIf { it.context == application }
                ?: TencentLocationManager(application).also { instance = it }
        }

        fun setUserAgreePrivacy(agree: Boolean) {
            agreed = agree
        }
    }
}
