// Stand-in for the location SDK's location (see TencentLocationManager): a fix and, where the
// Geocoder knows it, its place.
package com.tencent.map.geolocation

import android.location.Address
import android.location.Location

class TencentLocation(fix: Location, place: Address?) {
    val latitude = fix.latitude
    val longitude = fix.longitude
    val name = place?.featureName
    val address = place?.getAddressLine(0)
    val province = place?.adminArea
    val city = place?.locality
    val district = place?.subLocality
    val cityCode = place?.postalCode
}
