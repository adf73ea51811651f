/*
 * A loader calls success with the cached file, or fail with the IOException, from the caller's
 * thread or a download thread.
 */
package com.bykv.vk.openvk.component.video.api.io.preload;

import com.bykv.vk.openvk.component.video.api.model.VideoInfoModel;

import java.io.File;

/**
 * Hears how a video's preload ends.
 */
public interface PreloadListener {

    void onPreloadSuccess(VideoInfoModel model, File cached);

    void onPreloadFail(VideoInfoModel model, Exception reason);
}
