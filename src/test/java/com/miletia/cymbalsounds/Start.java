package com.miletia.cymbalsounds;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric, which stands for Android: START, a DOWNLOAD for each URL of the
 * system property urls (comma-separated), then SAVE_CACHE to the file named by the property
 * cache (start.cache when unset), printing every broadcast that the app sends. Run it by name:
 * mvn -B test -Dtest=Start -Durls=URL,URL
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private final Host host = new Host(true);

    private void send(String action, String extra, String value) {
        host.start(new Intent(host.app, AudioCacheService.class).setAction(Host.CACHE + "action." + action)
                .putExtra(Host.EXTRA + extra, value));
    }

    @Test
    public void start() {
        // START gets a null FILENAME extra.
        send("START", "FILENAME", null);
        // An unset property gives one empty string, which the check skips, as it skips the empty
        // item a trailing comma leaves.
        for (String url : System.getProperty("urls", "").split(","))
            if (!url.isEmpty())
                send("DOWNLOAD", "FROM_URI", url);
        send("SAVE_CACHE", "FILENAME", System.getProperty("cache", "start.cache"));
        System.out.println("cache file: " + host.app.getFileStreamPath(System.getProperty("cache", "start.cache")));
    }
}
