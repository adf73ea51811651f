/*
 * Writes cache messages at warning level under the tag VideoCache, which the tests read back.
 */
package com.bykv.vk.openvk.component.video.api.logging;

import android.util.Log;

public class VideoLog {

    private static final String TAG = "VideoCache";

    public static void log(String msg) {
        Log.w(TAG, msg);
    }
}
