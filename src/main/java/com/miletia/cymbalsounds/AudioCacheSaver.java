package com.miletia.cymbalsounds;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's files folder, then
 * broadcasts SAVED, or ERROR when there is no such map or the file can't be written.
 */
public class AudioCacheSaver extends IntentService {
    /** The id of the notification that the saver and the updater show while they run. */
    static final int FOREGROUND_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Started with startForegroundService, a service must show a notification at once. */
    static void startForeground(Service service) {
        service.startForeground(FOREGROUND_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.miletia.cymbalsounds.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getInstance(fileName);
        String result = "ERROR";
        try {
            if (map != null) {
                map.writeTo(this, fileName);
                result = "SAVED";
            }
        }
        catch (IOException ex) { }
        FileDownloader.broadcast(this, intent, "com.miletia.cymbalsounds.AudioCacheSaver.broadcast." + result);
    }
}
