package com.miletia.cymbalsounds;

import static com.miletia.cymbalsounds.Host.CACHE;
import static com.miletia.cymbalsounds.Host.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.miletia.cymbalsounds.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * 20000 bytes, sent as a first chunk of 8192 and a second of 11808.
     */
    private static final byte[] AUDIO = new byte[20000];
    private static HttpServer server;
    private static String url;

    private final Host host = new Host(false);
    private AudioCacheService service;

    /** Serves AUDIO as audio/mpeg, /page.mp3 as text/html and /gone.mp3 as 404, on 127.0.0.1; /slow.mp3 pauses midway. */
    @BeforeClass
    public static void serve() throws IOException {
        // Port 0 lets the system pick a free port; url is built from the real one once started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Content-Length is the full length even for the 404, so a failure there comes from
            // the status, not a short body.
            exchange.sendResponseHeaders(path.equals("/gone.mp3") ? 404 : 200, AUDIO.length);
            try (OutputStream body = exchange.getResponseBody()) {
                // The first chunk is flushed so the client can report progress before the pause on
                // slow.mp3.
                body.write(AUDIO, 0, 8192);
                body.flush();
                if (path.equals("/slow.mp3"))
                    Thread.sleep(1000);
                body.write(AUDIO, 8192, AUDIO.length - 8192);
            }
            catch (InterruptedException ex) {
                // The handler may throw only IOException, so the interruption is wrapped.
                throw new IOException(ex);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    /**
     * A null or other-typed value adds no extra, so START carries only its action.
     */
    private Intent intent(String action, String key, Object value) {
        Intent intent = new Intent(CACHE + "action." + action, null, host.app, AudioCacheService.class);
        if (value instanceof String)
            intent.putExtra(EXTRA + key, (String) value);
        else if (value instanceof Boolean)
            intent.putExtra(EXTRA + key, (Boolean) value);
        return intent;
    }

    private void start(Intent intent) {
        host.start(intent);
        // Re-read after each start so later calls reach the service that handled this intent.
        service = host.service(AudioCacheService.class);
    }

    private String download(String name) {
        start(intent("DOWNLOAD", "FROM_URI", url + name));
        return url + name;
    }

    /** Writes a cache file holding one entry, through the saver. */
    private void saveCacheFile(String fileName, String uri, int size) {
        // Needs a started service; the entry goes into the current map before it is saved under
        // fileName.
        service.setItemValue(uri, size);
        start(intent("SAVE_CACHE", "FILENAME", fileName));
    }

    @Test
    public void startCreatesChannelAndMap() {
        start(intent("START", null, null));
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("audio_cache"));
        // START replaces the EMPTY placeholder with a real map.
        assertTrue(service.cacheMap != AudioCacheMap.EMPTY);
        assertFalse(service.containsItem(url));
    }

    @Test
    public void downloadFetchesFileThenAnswersAlreadyInCache() throws IOException {
        Intent played = new Intent("played");
        Intent request = intent("DOWNLOAD", "FROM_URI", url + "ride.mp3").putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(host.app, 0, played, PendingIntent.FLAG_IMMUTABLE));
        start(request);

        Intent downloaded = host.last(CACHE + "broadcast.DOWNLOADED");
        String path = downloaded.getStringExtra(EXTRA + "TO_PATH");
        assertEquals(url + "ride.mp3", downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(new File(service.getCacheDirectory(), "ride.mp3").getPath(), path);
        assertEquals(AUDIO.length, new File(path).length());
        assertEquals(CacheStatus.DOWNLOADED, service.getItem(url + "ride.mp3").status);
        assertEquals("ride.mp3", service.getFileName(url + "ride.mp3"));
        // The autoplay PendingIntent's broadcast is the first one recorded.
        assertEquals("played", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // The builder is private, so it is read by reflection; after the transfer its progress
        // equals the full length.
        Notification progress = ReflectionHelpers.<NotificationCompat.Builder>getField(service, "notificationBuilder").build();
        assertEquals("ride.mp3", progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(AUDIO.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));

        host.broadcasts.clear();
        // A second request for a downloaded URI answers from the cache, without a new transfer or
        // DOWNLOADING broadcast.
        assertTrue(service.downloadWithoutOverwrite(url + "ride.mp3"));
        host.run();
        assertEquals(path, host.last(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertNull(host.last(CACHE + "broadcast.DOWNLOADING"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failingTransfersEndInError() {
        // page.mp3 fails on its text/html type and gone.mp3 on its 404; each must end in ERROR
        // with no file left behind.
        for (String name : new String[] {"page.mp3", "gone.mp3"}) {
            host.broadcasts.clear();
            String uri = download(name);
            assertEquals(CacheStatus.ERROR, service.getItem(uri).status);
            assertTrue(host.last(CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "FILE").length() > 0);
            assertFalse(new File(service.getFilePath(uri)).exists());
            assertNull(host.last(CACHE + "broadcast.DOWNLOADED"));
        }
    }

    @Test
    public void downloaderStoppedMidwayRemovesPartialFile() {
        start(intent("START", null, null));
        service.downloadWithoutOverwrite(url + "slow.mp3");
        // The downloader is built by hand from the queued intent so the test decides when it is
        // destroyed.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(host.app).getNextStartedService()).create().startCommand(0, 1);
        // The first PROGRESS arrives before the server's one-second pause, so the transfer is
        // still midway.
        Host.waitFor(() -> host.last(Host.APP + "FileDownloader.broadcast.PROGRESS") != null);
        downloader.destroy();
        Host.waitFor(() -> service.getItem(url + "slow.mp3").status == CacheStatus.CANCELLED);
        assertFalse(new File(service.getFilePath(url + "slow.mp3")).exists());
    }

    @Test
    public void deleteRemovesFileAndResetsEntry() {
        String uri = download("delete.mp3");
        final String path = service.getFilePath(uri);
        start(intent("DELETE", "FROM_URI", uri));
        Host.waitFor(() -> host.last(CACHE + "broadcast.DELETED") != null);
        assertEquals(path, host.last(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.hasFile(uri));
        // The entry is kept after deletion, reset to READY rather than removed.
        assertEquals(CacheStatus.READY, service.getItem(uri).status);

        // A deletion that reports back after the service is destroyed still tells of the file.
        host.broadcasts.clear();
        String late = download("late.mp3");
        service.deleteItem(late);
        // Destroyed while the deletion is still pending.
        service.onDestroy();
        Host.waitFor(() -> host.last(CACHE + "broadcast.DELETED") != null);
        assertEquals(late, host.last(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void saveWritesRegisteredMapOnlyWhenChanged() throws IOException {
        download("save.mp3");
        start(intent("SAVE_CACHE", "FILENAME", "save.cache"));
        assertEquals("save.cache", host.last(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        try (Scanner saved = new Scanner(host.app.getFileStreamPath("save.cache"))) {
            assertTrue(saved.nextLine().startsWith(url + "save.mp3\t" + service.getFilePath(url + "save.mp3")));
        }

        host.broadcasts.clear();
        // Nothing changed since the previous save, so no SAVED broadcast follows.
        start(intent("SAVE_CACHE", "FILENAME", "save.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertNull(host.last(CACHE + "broadcast.SAVED"));
    }

    @Test
    public void setCurrentFileLoadsAndMergesCurrentEntries() {
        start(intent("START", null, null));
        saveCacheFile("load.cache", "saved", 7);
        // With null registered under this name, switching to it has to read load.cache rather than
        // reuse a registered map.
        AudioCacheService.registerInstance("load.cache", null);
        service.setCurrentFile("load.cache", true);
        // Set after the switch; the loaded entries are merged with it rather than replacing it.
        service.setItemValue("current", 3);
        host.run();
        assertEquals("load.cache", host.last(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(7, service.getItem("saved").size);
        assertEquals(3, service.getItem("current").size);
        // After loading, the map registered for the file is the service's own map.
        assertSame(AudioCacheService.getInstance("load.cache"), service.cacheMap);
    }

    @Test
    public void loadOfMissingOrUnreadableFileEndsInError() throws IOException {
        start(intent("LOAD_CACHE", "FILENAME", "missing.cache"));
        assertNotNull(host.last(CACHE + "broadcast.ERROR"));
        assertNull(host.last(CACHE + "broadcast.LOADED"));

        host.broadcasts.clear();
        try (OutputStream out = new FileOutputStream(host.app.getFileStreamPath("bad.cache"))) {
            out.write("not a cache entry\n".getBytes("UTF-8"));
        }
        start(intent("LOAD_CACHE", "FILENAME", "bad.cache"));
        // The loader reports its own ERROR and the service relays another; no map gets registered.
        assertNotNull(host.last(Host.APP + "AudioCacheLoader.broadcast.ERROR"));
        assertNotNull(host.last(CACHE + "broadcast.ERROR"));
        assertNull(AudioCacheService.getInstance("bad.cache"));
    }

    @Test
    public void loadOfAnotherCacheFileRegistersItEachTime() {
        start(intent("START", null, null));
        saveCacheFile("other.cache", "other", 4);
        // Two passes show that a repeat load of the same file registers and broadcasts again.
        for (int i = 0; i < 2; i++) {
            host.broadcasts.clear();
            AudioCacheService.registerInstance("other.cache", null);
            start(intent("LOAD_CACHE", "FILENAME", "other.cache"));
            assertEquals("other.cache", host.last(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
            assertEquals(4, AudioCacheService.getInstance("other.cache").getItem("other").size);
        }
    }

    @Test
    public void loaderWithMergeAndDeleteFoldsFileIntoCurrentMap() {
        start(intent("START", null, null));
        saveCacheFile("merge.cache", "merged", 5);
        AudioCacheService.registerInstance("merge.cache", null);
        service.setItemValue("current", 2);

        // With MERGE_AND_DELETE the entries join the current map, the registration is cleared, a
        // notfound_ flag is stored and the file is removed later.
        host.start(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "merge.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        assertEquals("merge.cache", host.last(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(5, service.getItem("merged").size);
        assertEquals(2, service.getItem("current").size);
        assertNull(AudioCacheService.getInstance("merge.cache"));
        assertTrue(host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_merge.cache", false));
        Host.waitFor(() -> !host.app.getFileStreamPath("merge.cache").exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedByUpdater() throws IOException {
        start(intent("START", null, null));
        // The download starts under first.cache, and the current file changes before it finishes,
        // so its result goes to first.cache, not the current map.
        service.setCurrentFile("first.cache", false);
        assertTrue(service.downloadWithoutOverwrite(url + "other.mp3"));
        service.setCurrentFile("second.cache", false);
        host.run();

        assertEquals(url + "other.mp3", host.last(Host.APP + "AudioCacheUpdater.broadcast.SAVED").getStringExtra(EXTRA + "KEY"));
        assertEquals(url + "other.mp3", host.last(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(service.containsItem(url + "other.mp3"));
        AudioCacheMap first = new AudioCacheMap(10, null);
        first.readFrom(host.app, "first.cache");
        assertTrue(first.hasFile(url + "other.mp3"));
        assertEquals(CacheStatus.DOWNLOADED, first.getItem(url + "other.mp3").status);
    }

    @Test
    public void bindHandsControlOfTheService() {
        start(intent("START", null, null));
        // onBind hands back the service itself, which the cast relies on.
        AudioCacheControl control = ((ServiceBinder<AudioCacheControl>) service.onBind(new Intent())).getService();
        assertSame(service, control);
        control.setItemValueWithStatus("bound", 9, CacheStatus.QUEUED);
        host.run();
        assertTrue(control.containsItem("bound"));
        assertEquals(9, control.getItem("bound").size);
        assertEquals(CacheStatus.QUEUED, control.getItem("bound").status);
        assertEquals("QUEUED", host.last(CACHE + "broadcast.STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void mapPastCapacityDropsLeastRecentlyUsedAndDeletesItsFile() throws IOException {
        // A one-element array so the lambda can record what it is told.
        final String[] reported = new String[1];
        // Capacity 2; the listener gets uri, path and the deleted flag of an evicted entry.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, deleted) -> reported[0] = uri + " " + path + " " + deleted);
        File file = File.createTempFile("evicted", ".mp3");
        map.setFilePath("old", file.getPath());
        map.setDownloaded("old", true);
        map.setValue("used", 1);
        // Reading "old" makes "used" the least recently used, so adding "new" evicts "used";
        // having no file, it is not reported.
        map.getItem("old");
        map.setValue("new", 2);
        assertFalse(map.contains("used"));
        assertNull(reported[0]);

        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setValue("new", 5);
        other.setValue("newest", 6);
        // Adding "new" and "newest" leaves "old" least recently used; it is evicted, its file
        // deleted and reported with true.
        map.merge(other);
        assertEquals(5, map.getItem("new").size);
        assertEquals(6, map.getItem("newest").size);
        assertFalse(map.contains("old"));
        assertFalse(file.exists());
        assertEquals("old " + file.getPath() + " true", reported[0]);
    }
}
