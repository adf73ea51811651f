/*
 * Returns true as soon as any one mark matches: a generic or emulator fingerprint, an SDK or
 * emulator model, goldfish or ranchu hardware, the maker string checked below, or the operator
 * name "android". The operator name is read only when the telephony service exists.
 */
package com.rallavik.waimaiii.waimai_plugin;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * Tells an emulator from a device by the marks its build and its telephony carry.
 */
public class CheckSimulator {

    public static boolean isSimulator(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("ranchu")
                || Build.MANUFACTURER.contains("Genymotion")
                || (telephony != null && "android".equalsIgnoreCase(telephony.getNetworkOperatorName()));
    }
}
