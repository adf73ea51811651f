// Stand-in for the device-identifier library, which no reachable registry serves: reads the
// identifiers the device publishes in its settings.
package com.github.gzuliyujiang.oaid

import android.content.Context
import android.provider.Settings

object DeviceID {
    /** The device's ANDROID_ID. */
    fun getUniqueID(context: Context?): String? =
        Settings.Secure.getString(context!!.contentResolver, Settings.Secure.ANDROID_ID)

    /** Reports the OAID the device publishes in the global setting "oaid", or an error without one. */
    fun getOAID(context: Context?, getter: IGetter) {
        val oaid = Settings.Global.getString(context!!.contentResolver, "oaid")
        if (oaid.isNullOrEmpty()) getter.onOAIDGetError(IllegalStateException("The device has no OAID"))
        else getter.onOAIDGetComplete(oaid)
    }
}
