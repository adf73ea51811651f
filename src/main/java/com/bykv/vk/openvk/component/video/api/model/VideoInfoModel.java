/*
 * Immutable. VideoLoader caches to new File(dir, key), so models sharing a hash and a dir share
 * one file. No field is checked, and the tests pass a null url when only stopping.
 */
package com.bykv.vk.openvk.component.video.api.model;

/**
 * One video to cache: its url and the dir it is cached in under its hash.
 */
public class VideoInfoModel {

    private final String url;
    private final String dir;
    private final String hash;

    public VideoInfoModel(String url, String dir, String hash) {
        this.url = url;
        this.dir = dir;
        this.hash = hash;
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
}
