package com.miletia.cymbalsounds;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map and registers it under that name, then broadcasts
 * LOADED; FILE_NOT_FOUND or ERROR when the file is missing or unreadable. Every broadcast echoes
 * the start intent's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.miletia.cymbalsounds.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCapacity(), null);
            map.readFrom(this, fileName);
            AudioCacheService.registerInstance(fileName, map);
        }
        catch (FileNotFoundException ex) {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException ex) {
            result = "ERROR";
        }
        FileDownloader.broadcast(this, intent, "com.miletia.cymbalsounds.AudioCacheLoader.broadcast." + result);
    }
}
