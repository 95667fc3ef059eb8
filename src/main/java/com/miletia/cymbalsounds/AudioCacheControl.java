package com.miletia.cymbalsounds;

import android.app.PendingIntent;

import com.miletia.cymbalsounds.CacheItem.CacheStatus;

/**
 * What clients of AudioCacheService can do with the current cache, through its ServiceBinder.
 */
public interface AudioCacheControl {
    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent intent);
    boolean downloadWithoutOverwrite(String fromUri);
    boolean deleteItem(String fromUri);
    CacheItem getItem(String fromUri);
    boolean containsItem(String fromUri);
    boolean hasFile(String fromUri);
    String getFilePath(String fromUri);
    String getFileName(String fromUri);
    String getCacheDirectory();
    void setItemValue(String fromUri, int size);
    void setItemValueWithStatus(String fromUri, int size, CacheStatus status);
    void setItemStatus(String fromUri, CacheStatus status);
    void setPersistent(String fromUri, boolean persistent);

    interface StatusListener {
        void onStatusChanged(String key, CacheStatus status);
    }
}
