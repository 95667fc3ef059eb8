package com.miletia.cymbalsounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService used to load a {@link Playlist} from a file, to expand it and to save it to a file.<p>
 * Each request to this service must contain an action among these:
 * <ul>
 *     <li>{@link #ACTION_LOAD} to load a playlist from a file</li>
 *     <li>{@link #ACTION_EXPAND} to expand the currently loaded playlist with the tracks described by
 *     the string array resources passed as intent extras</li>
 *     <li>{@link #ACTION_SAVE} to save the currently loaded playlist to a file</li>
 *     <li>{@link #ACTION_CANCEL} to cancel the current operation (load or expand)</li>
 * </ul>
 * Each stage in the process of loading a {@link Playlist} is described by a {@link PlaylistStatus enum}.<br>
 * This service broadcasts several {@link Intent intents} when some stages of the playlist loading are completed. The constant fields
 * in this class that start with "{@code BROADCAST_}", namely {@link #BROADCAST_PLAYLIST_LOADED},
 * {@link #BROADCAST_PLAYLIST_NOT_LOADED}, etc., describe each possible broadcast intent.
 * Error intents contain an {@link String intent extra} with name {@link #EXTRA_STATUS} describing the stage at which the error occurred.<br>
 * At the end of the process, the loaded {@link Playlist playlist} is kept as the current playlist and its id is broadcast
 * with an intent whose action is {@link #BROADCAST_PLAYLIST_LOADED}.
 */
public class PlaylistManager extends IntentService {
    /*
     * intent extras
     */
    /**
     * The <b>{@code extra}</b> whose value is the name of the file used by the intent.
     */
    public static final String EXTRA_FILENAME = "com.miletia.cymbalsounds.PlaylistManager.extra.FILENAME";
    /**
     * If not provided, a default value of {@link #DEFAULT_MAX_AGE_FOR_STALESS_MILLISECS} is used.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.miletia.cymbalsounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Resource ids of the string arrays that ACTION_EXPAND reads; a missing extra yields 0, which
     * is not a valid resource id.
     */
    public static final String EXTRA_FILES_RES_ID = "com.miletia.cymbalsounds.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.miletia.cymbalsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.miletia.cymbalsounds.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.miletia.cymbalsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Extra put in intents broadcast by this service, containing its {@link #status}.
     */
    public static final String EXTRA_STATUS = "com.miletia.cymbalsounds.PlaylistManager.extra.STATUS";
    /**
     * If present, helps the receiver of a broadcast identify the {@link Playlist} that originated the broadcast.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.miletia.cymbalsounds.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * To be defined in an intent whose action is {@link #ACTION_EXPAND}, in order to describe whether the
     * playlist manager should save the playlist to a file after completing the process of expanding the playlist itself.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.miletia.cymbalsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /*
     * intent actions
     */
    /**
     * Intent action to load a playlist from a file.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /**
     * ACTION_EXPAND works on the static current playlist, not on a file, so a playlist must
     * already have been loaded or expanded in this process.
     */
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    /**
     * ACTION_SAVE writes the static current playlist to the file named by EXTRA_FILENAME.
     */
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    /**
     * Intent action to cancel the current process.
     */
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    /*
     * broadcast actions
     */
    /**
     * This action is used as {@code "action"} for intents broadcast whenever a {@link Playlist playlist} is loaded
     * successfully.<br>
     * The id of the loaded playlist is put in the extra {@link #EXTRA_PLAYLIST_ID}.<br>
     * Intent extras:
     * <ul>
     *     <li>{@link #EXTRA_FILENAME} the file that was used to build the playlist</li>
     *     <li>{@link #EXTRA_PLAYLIST_ID} the {@link Playlist playlist id}</li>
     * </ul>
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Carries only EXTRA_PLAYLIST_ID, the id of the expanded playlist, which has become the
     * current playlist.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Carries only EXTRA_FILENAME, the file just written.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * This action is used as {@code "action"} for intents broadcast each time loading, expanding or saving
     * a {@link Playlist playlist} fails or is cancelled.<br>
     * Intent extras:
     * <ul>
     *     <li>{@link #EXTRA_PLAYLIST_ID} id of the playlist that originated the error (if it exists)</li>
     *     <li>{@link #EXTRA_FILENAME} if an error occurred while loading/saving a file, the filename</li>
     *     <li>{@link #EXTRA_STATUS} the {@link PlaylistStatus status} of {@link #status instance member}
     *     when the error occurred</li>
     * </ul>
     * @see #EXTRA_FILENAME
     * @see #EXTRA_PLAYLIST_ID
     * @see #EXTRA_STATUS
     */
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /*
     * intent default extras
     */
    /**
     * The default max age of a playlist file, in milliseconds: if the file is older than this many milliseconds, the
     * playlist is considered stale.<br>
     * It's used when a {@link #ACTION_LOAD} intent doesn't contain the extra {@link #EXTRA_MAX_AGE_MILLISECS}.
     */
    public static final long DEFAULT_MAX_AGE_FOR_STALESS_MILLISECS = 1000 * 60 * 60 * 24;
    /**
     * Sent when a load finishes without being cancelled but yields no playlist; EXTRA_STATUS then
     * tells NOT_FOUND, STALE or ERROR_LOADING apart.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String KEY_STATUS = "STATUS";
    /**
     * Static so the playlist outlives this IntentService, which is destroyed once its queue is
     * empty; later EXPAND and SAVE requests read it from here.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand() and onDestroy() run on the main thread while
     * onHandleIntent() runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Task used to load and save playlists.
     */
    private volatile Playlist.PlaylistLoadTask loadTask;
    /**
     * Task used to expand playlists.
     */
    private volatile Playlist.PlaylistExpandTask expandTask;
    /**
     * Flag that identifies whether the user wants to cancel the process.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * Creates an {@link Intent intent} whose action is {@link #ACTION_LOAD} to load a playlist from a file,
     * regardless of the file's age.<br>
     * Fields {@link #BROADCAST_PLAYLIST_LOADED} and {@link #BROADCAST_PLAYLIST_NOT_LOADED} of this service should be
     * used as the {@code action} for a {@link android.content.BroadcastReceiver receiver} of
     * the intents broadcast from this service in order to intercept them.
     * @param ctx Context used to build the intent
     * @param filename The name of the file the playlist is loaded from.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check, so the file is accepted however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Creates a {@link Playlist} instance from file <code>"filename"</code>.<br>
     * If <code>"maxAge"</code> is positive and the file is older than <code>"maxAge"</code> milliseconds
     * (or its timestamp is in the future), the status is set to {@link PlaylistStatus#STALE} and no playlist is created.
     * @param filename The name of the file the playlist is loaded from
     * @param maxAge Maximum age in milliseconds; values not greater than 0 disable the check.<br>
     * Age is defined as the difference between current timestamp and {@link Playlist.PlaylistLoadTask#timestamp}.
     * @return A {@link Playlist} instance whose state was kept in file <code>"filename"</code>, or <code>null</code>
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loadTask = new Playlist.PlaylistLoadTask();
        try {
            // Taken before loading, so the time spent reading the file is not counted in the
            // age. With the default of 86,400,000 ms, a file stamped 25 hours earlier is
            // STALE.
            long now = System.currentTimeMillis();
            loadTask.load(this, filename);
            // A cancelled load leaves the playlist null and sets no new status; a failed one
            // sets ERROR_LOADING.
            if(!loadTask.isCancelled() && loadTask.state != Playlist.PlaylistLoadTask.LoadState.FAILED) {
                long age = now - loadTask.timestamp;
                // A negative age, meaning a timestamp in the future, counts as stale unless
                // the check is disabled.
                if(maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    playlist = new Playlist(loadTask, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                else
                    // cached copy too old
                    setStatus(PlaylistStatus.STALE);
            }
            else if(loadTask.state == Playlist.PlaylistLoadTask.LoadState.FAILED)
                setStatus(PlaylistStatus.ERROR_LOADING);
        } catch (FileNotFoundException e) {
            // FileNotFoundException must be caught before IOException, its superclass, or this
            // branch would never run.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * @param ctx {@link Context} to be used when retrieving the {@link SharedPreferences shared preferences} with
     * the playlist manager's {@link #status status}
     * @return The status of the playlist manager as last stored in the shared preferences
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.miletia.cymbalsounds.Audioplayer_1586165837_cf7be4df37.PlaylistManager", Context.MODE_PRIVATE);
        // valueOf() throws IllegalArgumentException if the stored string is not the name of a
        // PlaylistStatus constant.
        if(prefs != null && prefs.contains(KEY_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getActionPrefix() {
        return "com.miletia.cymbalsounds.Audioplayer_1586165837_cf7be4df37.PlaylistManager.";
    }

    /**
     * Sets the last loaded playlist
     * @param pl The current playlist to be set as the last loaded one
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Runs on the worker thread, one queued intent at a time; cancel requests are acted on
     * earlier, in onStartCommand().
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to 24 hours when the extra is absent; createLoadIntent() always sets
                // it to 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_FOR_STALESS_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any of the three cancel signals counts. The cancelled flag is never reset,
                    // so once set it affects every later request handled by this instance.
                    if (!cancelled && (loadTask == null || !loadTask.isCancelled()) && (expandTask == null || !expandTask.isCancelled())) {
                        // broadcast the event
                        if(playlist != null)
                            broadcastLoadedPlaylist(filename, playlist);
                        else
                            broadcastPlaylistNotLoaded(filename);
                    }
                    else {
                        // loading was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // A null or empty filename is reported as a loading error without touching any
                    // file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist, expandedPlaylist = null;
                // Copies the static field once, so a concurrent change to currentPlaylist does not
                // switch playlists midway.
                playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    int filesId,
                            titlesId, descriptionsId,
                            trackTypesId;
                    // getStringArray() throws Resources.NotFoundException for an id of 0 or any
                    // other id that does not exist, so all four extras are needed.
                    filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterProcessing = false;
                    // A null filename passes this test; savePlaylist() later rejects it and
                    // reports ERROR_SAVING.
                    if(!"".equals(filename)) {
                        saveAfterProcessing = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else {
                        Resources res = getResources();
                        if (res != null) {
                            expandTask = new Playlist.PlaylistExpandTask(playlist.id, playlist.name);
                            String[] files, titles, descriptions, trackTypes;
                            files = res.getStringArray(filesId);
                            titles = res.getStringArray(titlesId);
                            descriptions = res.getStringArray(descriptionsId);
                            trackTypes = res.getStringArray(trackTypesId);
                            // Uses a local reference so all the following calls go to the same
                            // task object, even though the field is volatile.
                            Playlist.PlaylistExpandTask task = expandTask;
                            task.title = playlist.title;
                            task.description = playlist.description;
                            task.author = playlist.author;
                            task.url = playlist.url;
                            expandedPlaylist = task.addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                    // A null task counts as not cancelled; the null expandedPlaylist then sends
                    // the flow to the ERROR_EXPANDING branch.
                    if(expandTask == null || !expandTask.isCancelled()) {
                        // expansion wasn't cancelled
                        if(expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Passes the playlist as it was before expansion, not the expanded
                            // one.
                            AudioService.onPlaylistExpanded(playlist);
                            broadcastExpandedPlaylist(expandedPlaylist);
                            // if needed, save the playlist to a file
                            if(saveAfterProcessing) {
                                // Saving happens after the EXPANDED broadcast, so a failed save
                                // sends a separate error broadcast with status ERROR_SAVING.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                    else {
                        // expansion was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if(ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loadTask field, so a cancel that arrives during saving sets this task's
            // state to CANCELLED; onDestroy() leaves it alone while the status is SAVING.
            loadTask = new Playlist.PlaylistLoadTask(playlist);
            try {
                loadTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on a null playlist, a null or empty filename, or an IOException while writing.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status is saved to preferences so other components can read it through readStatus()
     * after this service is gone. commit() writes synchronously on the calling thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers use the status name to tell at which stage the failure happened.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastLoadedPlaylist(String filename, Playlist playlist) {
        if(playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // save the last loaded playlist
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastExpandedPlaylist(Playlist playlist) {
        if(playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // save the last expanded playlist
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private void saveStatus(String key, PlaylistStatus status) {
        // This preferences file name must match the one in readStatus(), or the saved status is
        // never read back.
        SharedPreferences prefs = getSharedPreferences("com.miletia.cymbalsounds.Audioplayer_1586165837_cf7be4df37.PlaylistManager", MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor;
        if(prefs != null && (prefsEditor = prefs.edit()) != null) {
            prefsEditor.putString(key, status.name());
            prefsEditor.commit();
        }
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * Also true while expanding.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus playlistStatus = readStatus(ctx);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus playlistStatus = readStatus(ctx);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // this flag is directly checked in onHandleIntent()
                cancelled = true;
                if (loadTask != null)
                    loadTask.state = Playlist.PlaylistLoadTask.LoadState.CANCELLED;
                if (expandTask != null)
                    expandTask.cancel();
                // Stops the service, and with it any intents still waiting in the queue.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not marked cancelled, so the file write is not interrupted.
        if(status != PlaylistStatus.SAVING) {
            if (loadTask != null) {
                if (loadTask.state == Playlist.PlaylistLoadTask.LoadState.PENDING || loadTask.state == Playlist.PlaylistLoadTask.LoadState.RUNNING)
                    loadTask.state = Playlist.PlaylistLoadTask.LoadState.CANCELLED;
            }
        }
        if (expandTask != null) {
            if (expandTask.state == Playlist.PlaylistExpandTask.ExpandState.PENDING || expandTask.state == Playlist.PlaylistExpandTask.ExpandState.RUNNING)
                expandTask.cancel();
        }
        super.onDestroy();
    }
}
