/*
 * Runs each download on a shared cached thread pool, so load never blocks on the network. The body
 * streams into a uniquely named .part file beside the target and renames it only when complete, so
 * a partial file never sits under the key's name. cancel sets a flag that the copy loop and the
 * final checks read, the checks under the loader's lock, so no callback follows a cancel that has
 * returned.
 */
package com.bykv.vk.openvk.component.video.cache;

import android.content.Context;

import com.bykv.vk.openvk.component.video.api.io.preload.PreloadListener;
import com.bykv.vk.openvk.component.video.api.logging.VideoLog;
import com.bykv.vk.openvk.component.video.api.model.VideoInfoModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Downloads one video into its dir under its hash, off the main thread, and reports the outcome.
 */
public class VideoLoader {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final VideoInfoModel model;
    /**
     * listener and cancelled are written on the caller's thread and read on the download thread,
     * hence volatile.
     */
    private volatile PreloadListener listener;
    private volatile boolean cancelled;
    private Future<?> download;

    public VideoLoader(Context context, VideoInfoModel model) {
        this.model = model;
    }

    /** A video already cached is reported at once; a running download only takes the new listener. */
    public synchronized void load(PreloadListener listener) {
        this.listener = listener;
        File cached = new File(model.getDir(), model.getKey());
        if (cached.exists()) {
            // Reported under the loader's lock, on the thread that called load.
            listener.onPreloadSuccess(model, cached);
        } else if (download == null || download.isDone()) {
            // While the Future is pending, a second load only replaces the listener, so the
            // outcome goes to the latest listener given.
            download = EXECUTOR.submit(() -> download(cached));
        }
    }

    /** Stops the download; nothing is reported after it. */
    public synchronized void cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        if (download != null) {
            download.cancel(mayInterruptIfRunning);
        }
    }

    private void download(File cached) {
        File part = null;
        try {
            cached.getParentFile().mkdirs();
            // The temp file sits in the target's own dir, so the later rename stays within one
            // file system. If the dir can't be made, createTempFile throws and the failure path
            // reports it.
            part = File.createTempFile(model.getKey(), ".part", cached.getParentFile());
            try (InputStream in = new URL(model.getUrl()).openStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                // The flag is tested before every read, so a cancel stops the copy after at most
                // one more buffer, even without an interrupt.
                for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            // Holding the lock makes the last cancel check and the callback one step with respect
            // to cancel().
            synchronized (this) {
                if (cancelled) {
                    part.delete();
                } else if (part.renameTo(cached)) {
                    listener.onPreloadSuccess(model, cached);
                } else {
                    // A failed rename becomes an IOException, so it takes the same cleanup and
                    // report as a network error.
                    throw new IOException("Can't write " + cached);
                }
            }
        } catch (IOException e) {
            // part is still null when the dir or the temp file could not be made.
            if (part != null) {
                part.delete();
            }
            VideoLog.log("preload of " + model.getUrl() + " failed: " + e);
            synchronized (this) {
                if (!cancelled) {
                    listener.onPreloadFail(model, e);
                }
            }
        }
    }
}
