/*
 * Meant to be run by hand. Each url becomes a model keyed by the hex of its String.hashCode, so
 * urls with equal hash codes share one cached file. All models are started through
 * VideoLoaderManager with one listener whose replies count down a latch, and every model is
 * stopped at the end.
 */
package com.bykv.vk.openvk.component.video.cache

import com.bykv.vk.openvk.component.video.api.io.preload.PreloadListener
import com.bykv.vk.openvk.component.video.api.model.VideoInfoModel
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Preloads each URL in -Durls (split by ' ') into -Ddir (a new temporary folder by default), prints what is heard, then stops. */
@RunWith(RobolectricTestRunner::class)
class VideoCacheExample {
    @Test
    fun run() {
        val dir = System.getProperty("dir") ?: Files.createTempDirectory("videos").toString()
        // With no urls the latch starts at zero, so await returns at once.
        val models = System.getProperty("urls", "").split(' ').filter { it.isNotBlank() }
            .map { url -> VideoInfoModel(url, dir, Integer.toHexString(url.hashCode())) }
        val done = CountDownLatch(models.size)
        val listener = object : PreloadListener {
            override fun onPreloadSuccess(model: VideoInfoModel, cached: File) =
                heard("${model.url}: cached as $cached, ${cached.length()} bytes")

            override fun onPreloadFail(model: VideoInfoModel, reason: Exception) = heard("${model.url}: failed, $reason")

            private fun heard(line: String) {
                println(line)
                done.countDown()
            }
        }
        models.forEach { VideoLoaderManager.start(RuntimeEnvironment.getApplication(), it, listener) }
        // The result of await is ignored, so a timeout ends the run without failing it.
        done.await(60, TimeUnit.SECONDS)
        models.forEach(VideoLoaderManager::stop)
    }
}
