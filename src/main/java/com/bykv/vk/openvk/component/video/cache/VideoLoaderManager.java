/*
 * Keeps at most one loader per video key in a shared map: start reuses or creates the loader and
 * calls load on it, while stop removes it and cancels it; both methods lock on the class and do
 * nothing below API 23.
 */
package com.bykv.vk.openvk.component.video.cache;

import android.content.Context;
import android.os.Build;

import com.bykv.vk.openvk.component.video.api.io.preload.PreloadListener;
import com.bykv.vk.openvk.component.video.api.logging.VideoLog;
import com.bykv.vk.openvk.component.video.api.model.VideoInfoModel;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one {@link VideoLoader} per video key.
 */
public class VideoLoaderManager {

    /**
     * Entries are added only by start and removed only by stop, so a key that is never stopped
     * stays mapped.
     */
    public static final ConcurrentHashMap<String, VideoLoader> loaders = new ConcurrentHashMap<>();

    public static synchronized void start(final Context context, final VideoInfoModel videoInfoModel,
                                          final PreloadListener listener) {
        if (videoInfoModel == null) {
            VideoLog.log(" url、dir and hash is must property   in VideoInfoModel");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            VideoLoader videoLoader = loaders.get(videoInfoModel.getKey());
            // A second start for the same key reuses the existing loader and calls load on it
            // again.
            if (videoLoader == null) {
                videoLoader = new VideoLoader(context, videoInfoModel);
                loaders.put(videoInfoModel.getKey(), videoLoader);
            }
            videoLoader.load(listener);
        }
    }

    public static synchronized void stop(VideoInfoModel videoInfoModel) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Removing before cancelling means a later start for this key builds a new loader.
            VideoLoader videoLoader = loaders.remove(videoInfoModel.getKey());
            if (videoLoader != null) {
                videoLoader.cancel(true);
            }
        }
    }

}
