package com.miletia.cymbalsounds;

import android.app.IntentService;
import android.content.Intent;

import com.miletia.cymbalsounds.CacheItem.CacheStatus;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one (action SET_DOWNLOADED):
 * KEY gets PATH, downloaded and DOWNLOADED in the map registered under AUDIO_CACHE_FILENAME, or
 * else in that file's content; the file is written, then SAVED (or ERROR) is broadcast with the
 * start intent's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.miletia.cymbalsounds.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.miletia.cymbalsounds.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getInstance(fileName);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getCapacity(), null);
                try {
                    map.readFrom(this, fileName);
                }
                catch (FileNotFoundException ex) { }
            }
            map.setFilePath(key, intent.getStringExtra("com.miletia.cymbalsounds.extra.PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheStatus.DOWNLOADED);
            map.writeTo(this, fileName);
        }
        catch (IOException ex) {
            result = "ERROR";
        }
        FileDownloader.broadcast(this, intent, "com.miletia.cymbalsounds.AudioCacheUpdater.broadcast." + result);
    }
}
