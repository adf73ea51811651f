package com.bykv.vk.openvk.component.video.api.model;

/**
 * One video to cache: its url, the dir it is cached in under its hash, and its index.
 */
public class VideoInfoModel {

    private final String url;
    private final String dir;
    private final String hash;
    private final int index;

    public VideoInfoModel(String url, String dir, String hash, int index) {
        this.url = url;
        this.dir = dir;
        this.hash = hash;
        this.index = index;
    }

    public String getUrl() {
        return url;
    }

    public String getDir() {
        return dir;
    }

    /** The key loaders are kept under: the hash. */
    public String getKey() {
        return hash;
    }

    public int getIndex() {
        return index;
    }
}
