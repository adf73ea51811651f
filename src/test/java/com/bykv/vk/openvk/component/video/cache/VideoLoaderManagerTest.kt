/*
 * Tests VideoLoaderManager against a loopback HttpServer that holds back all but the first 1000
 * bytes of a ?slow request until release opens. Every test uses the key a1b2 in a fresh temporary
 * dir. Heard queues each callback so that next() can wait up to 10 seconds for it. close() opens
 * the latch first so a held handler can finish, and it clears the manager's static loaders map so
 * the tests stay apart.
 */
package com.bykv.vk.openvk.component.video.cache

import com.bykv.vk.openvk.component.video.api.io.preload.PreloadListener
import com.bykv.vk.openvk.component.video.api.model.VideoInfoModel
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class VideoLoaderManagerTest {
    /**
     * Bytes 0 to 255 repeat, so a shifted or lost chunk changes what assertArrayEquals sees.
     */
    private val video = ByteArray(100_000) { it.toByte() }
    private val release = CountDownLatch(1)
    /**
     * Port 0 lets the system pick a free port, which is read back through server.address.port.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/video.mp4") {
            // The full length is announced up front, so the client keeps reading past the first
            // 1000 bytes.
            it.sendResponseHeaders(200, video.size.toLong())
            it.responseBody.write(video, 0, 1000)
            it.responseBody.flush()
            if (it.requestURI.query == "slow") release.await()
            it.responseBody.use { body -> body.write(video, 1000, video.size - 1000) }
        }
        start()
    }
    private val dir = Files.createTempDirectory("videos").toString()
    private val context = RuntimeEnvironment.getApplication()

    /** What a loader reports: the cached file, or why it failed. */
    private class Heard : PreloadListener {
        val events = LinkedBlockingQueue<Any>()

        override fun onPreloadSuccess(model: VideoInfoModel, cached: File) = events.put(cached)

        override fun onPreloadFail(model: VideoInfoModel, reason: Exception) = events.put(reason)
    }

    private fun start(path: String) = Heard().also {
        VideoLoaderManager.start(context, VideoInfoModel("http://localhost:${server.address.port}$path", dir, "a1b2"), it)
    }

    private fun Heard.next() = events.poll(10, SECONDS)

    @After
    fun close() {
        release.countDown()
        VideoLoaderManager.loaders.clear()
        server.stop(0)
    }

    @Test
    fun startCachesTheVideoAndARepeatReusesTheLoader() {
        val cached = start("/video.mp4").next() as File
        val loader = VideoLoaderManager.loaders["a1b2"]
        assertArrayEquals(video, cached.readBytes())
        // The file now exists, so this start is answered from the cache without a new download,
        // and the map must still hold the same loader.
        assertEquals(cached, start("/video.mp4").next())
        assertEquals(mapOf("a1b2" to loader), VideoLoaderManager.loaders)
    }

    @Test
    fun startWithoutAModelOnlyLogs() {
        VideoLoaderManager.start(context, null, Heard())
        assertTrue(VideoLoaderManager.loaders.isEmpty())
        assertEquals(1, ShadowLog.getLogsForTag("VideoCache").size)
    }

    @Test
    fun stopCancelsAndALaterStartBeginsAfresh() {
        val stopped = start("/video.mp4?slow")
        val loader = VideoLoaderManager.loaders["a1b2"]
        // The model passed here has a null url, yet stopping by key alone must remove the loader.
        VideoLoaderManager.stop(VideoInfoModel(null, dir, "a1b2"))
        assertTrue(VideoLoaderManager.loaders.isEmpty())
        // The held handler now sends the rest, but the cancelled loader must neither keep its part
        // file nor report. The poll below waits one second to confirm that no event comes.
        release.countDown()
        assertArrayEquals(video, (start("/video.mp4").next() as File).readBytes())
        assertNotSame(loader, VideoLoaderManager.loaders["a1b2"])
        assertNull(stopped.events.poll(1, SECONDS))
        // Only a1b2 remains, so the stopped download's .part file was deleted.
        assertArrayEquals(arrayOf("a1b2"), File(dir).list())
    }

    @Test
    fun aFailingUrlIsReported() {
        // No context matches /missing.mp4, so the server answers 404 and openStream throws
        // FileNotFoundException, which is an IOException.
        assertTrue(start("/missing.mp4").next() is IOException)
        assertFalse(File(dir, "a1b2").exists())
    }
}
