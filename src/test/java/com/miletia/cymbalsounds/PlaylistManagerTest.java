/*
 * Tests PlaylistManager end to end through Host, setting and reading the static current playlist
 * and checking the broadcasts, status extras and stored PlaylistStatus that each command leaves.
 * Files are written to the app's file directory, and each test builds on only what it saves
 * itself. Most tests go through host.start, which waits until the service stops. The cancel test
 * drives its own controller, so a load can be left blocked while a cancel is sent.
 */
package com.miletia.cymbalsounds;

import static com.miletia.cymbalsounds.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * JUnit builds a new instance for each test, so every test gets a new Host with an empty
     * broadcast list.
     */
    private final Host host = new Host(false);

    /**
     * The explicit component routes the intent to PlaylistManager; the filename may be null, as
     * the cancel command passes.
     */
    private Intent intent(String action, String filename) {
        return new Intent(action, null, host.app, PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename);
    }

    /**
     * Checks that the saved broadcast names the same file, so a later load in the test has a file
     * to read.
     */
    private void savePlaylist(String filename) {
        Playlist playlist = new Playlist("id7", "cymbals");
        playlist.title = "Cymbals";
        setCurrentPlaylist(playlist);
        host.start(intent(ACTION_SAVE, filename));
        assertEquals(filename, host.last(BROADCAST_PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));
    }

    private String lastStatus(String action) {
        return host.last(action).getStringExtra(EXTRA_STATUS);
    }

    @Test
    public void saveThenLoadMakesPlaylistCurrent() {
        savePlaylist("saved.json");
        // Clearing the current playlist makes the title checked below come from the loaded file
        // and not from memory.
        setCurrentPlaylist(null);

        host.start(createLoadIntent(host.app, "saved.json"));
        assertEquals("id7", host.last(BROADCAST_PLAYLIST_LOADED).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals("Cymbals", getCurrentPlaylist().title);
        assertEquals(PlaylistStatus.FRESH, readStatus(host.app));
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedFiles() throws InterruptedException {
        // Nothing has been saved under this name in this test, so the load reports NOT_FOUND.
        host.start(createLoadIntent(host.app, "missing.json"));
        assertEquals("NOT_FOUND", lastStatus(BROADCAST_PLAYLIST_NOT_LOADED));

        savePlaylist("stale.json");
        // Sleeping 20 ms makes the file older than the 10 ms limit passed below, so the load
        // reports STALE.
        Thread.sleep(20);
        host.start(intent(ACTION_LOAD, "stale.json").putExtra(EXTRA_MAX_AGE_MILLISECS, 10L));
        assertEquals("STALE", lastStatus(BROADCAST_PLAYLIST_NOT_LOADED));

        // An empty name is reported on the general error broadcast, unlike the missing or stale
        // files, which go to the not-loaded broadcast.
        host.start(createLoadIntent(host.app, ""));
        assertEquals("ERROR_LOADING", lastStatus(BROADCAST_ERROR));
    }

    @Test
    public void unreadableFileEndsInErrorLoading() throws IOException {
        // Writes a JSON array that the load cannot use as a playlist, so it fails while reading
        // the file and not while finding it.
        try (OutputStream out = new FileOutputStream(host.app.getFileStreamPath("bad.json"))) {
            out.write("[1, 2]".getBytes("UTF-8"));
        }
        host.start(createLoadIntent(host.app, "bad.json"));
        assertEquals("ERROR_LOADING", lastStatus(BROADCAST_PLAYLIST_NOT_LOADED));
        assertEquals(PlaylistStatus.ERROR_LOADING, readStatus(host.app));
        // After the failed load the status flags are checked to be all cleared.
        assertFalse(isLoading(host.app));
        assertFalse(isExpanding(host.app));
        assertFalse(isSavingOrExpanding(host.app));
    }

    @Test
    public void expandBuildsTracksFromArraysAndSaves() {
        setCurrentPlaylist(new Playlist("id9", "kit"));
        // The four resource arrays are passed by id; saving after expanding is asked for, so both
        // the expanded and the saved broadcasts are expected.
        host.start(intent(ACTION_EXPAND, "expanded.json").putExtra(EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types));
        assertEquals("id9", host.last(BROADCAST_PLAYLIST_EXPANDED).getStringExtra(EXTRA_PLAYLIST_ID));
        assertNotNull(host.last(BROADCAST_PLAYLIST_SAVED));
        Playlist expanded = getCurrentPlaylist();
        assertEquals(2, expanded.tracks.size());
        assertEquals("crash.mp3", expanded.tracks.get(1).file);
        assertEquals("Crash", expanded.tracks.get(1).title);
        // The stored status ends at SAVED and not at FRESH, since saving comes after expanding.
        assertEquals(PlaylistStatus.SAVED, readStatus(host.app));
        assertTrue(host.app.getFileStreamPath("expanded.json").exists());
    }

    @Test
    public void saveWithoutPlaylistIsAnError() {
        setCurrentPlaylist(null);
        host.start(intent(ACTION_SAVE, "none.json"));
        assertEquals("ERROR_SAVING", lastStatus(BROADCAST_ERROR));
        assertFalse(host.app.getFileStreamPath("none.json").exists());
    }

    @Test
    public void cancelStopsRunningLoad() throws Exception {
        File pipe = host.app.getFileStreamPath("pipe.json");
        pipe.getParentFile().mkdirs();
        // Needs the mkfifo command on the machine running the tests; opening a named pipe for
        // reading blocks until a writer opens it, which keeps the load in progress.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        // Built apart from Host so that startCommand returns while the load is still blocked,
        // leaving the test free to send a cancel.
        ServiceController<PlaylistManager> manager =
                Robolectric.buildService(PlaylistManager.class).create();
        manager.withIntent(createLoadIntent(host.app, "pipe.json")).startCommand(0, 1);
        // The load blocks on the pipe until something writes to it.
        Host.waitFor(() -> isLoading(host.app));
        // Goes to the same instance with startId 2 while the first command is still reading.
        manager.withIntent(intent(ACTION_CANCEL, null)).startCommand(0, 2);
        // Opening the pipe for writing releases the blocked reader so the cancelled load can
        // finish.
        try (OutputStream out = new FileOutputStream(pipe)) {
            out.write("{}".getBytes("UTF-8"));
        } catch (IOException readerClosedByCancel) {
            // The cancelled load may close the pipe before this write reaches it.
        }
        // The error broadcast arrives only after the blocked load notices the cancel, so the test
        // polls for it.
        Host.waitFor(() -> host.last(BROADCAST_ERROR) != null);
        assertEquals("CANCELLED_LOADING", lastStatus(BROADCAST_ERROR));
        assertNull(host.last(BROADCAST_PLAYLIST_LOADED));
        manager.destroy();
    }
}
