package com.miletia.cymbalsounds;

/**
 * One entry of an AudioCacheMap: the URI it was downloaded from (its key), the file it went to,
 * its size, its status and whether the file is downloaded.
 */
public class CacheItem {
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String key;
    public String filePath = "";
    public int size;
    public CacheStatus status = CacheStatus.READY;
    public boolean downloaded;

    CacheItem(String key) {
        this.key = key;
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }
}
