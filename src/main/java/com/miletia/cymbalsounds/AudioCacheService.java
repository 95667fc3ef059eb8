/*
 * Keeps an in-memory audio cache map keyed by source URI, downloads missing audio files into it,
 * and persists or reloads that map through separate saver, loader and updater services. Requests
 * arrive either as calls through the binder or as start intents, and results come back as local
 * broadcasts that four receivers turn into status changes on the map and into AudioCache
 * broadcasts for the rest of the app. The receivers and request methods share several pieces of
 * state: the current map and file name, the set of pending URIs, and a count of running downloads
 * that keeps the service in the foreground. They also share the loading, saving and queued file
 * names that stop duplicate jobs. A status change stamps a change time and a finished save stamps
 * a save time, and comparing the two decides whether a save is due. A static registry holds maps
 * by cache file name so a map can be found by name outside the service instance.
 */
package com.miletia.cymbalsounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.miletia.cymbalsounds.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
implements AudioCacheControl {

    /**
     * Passed as the first constructor argument of each AudioCacheMap this service creates.
     */
    static int getCapacity() { return 1024; }

    public AudioCacheService() { }

    //--------------------------------------------------------------------

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance, exposed to the client as
        // AudioCacheControl.
        return new ServiceBinder<AudioCacheControl>(this);
    }

    /**
     * Order matters: the broadcast manager must be set before the receivers are registered, and
     * the map must exist before its status listener is attached. Each receiver is registered only
     * while its field is null, and onDestroy nulls the fields again after unregistering.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // From API 26 a notification needs a channel; "audio_cache" is the channel id the download
        // notification builder posts to.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already built a map; it is replaced here only when it is null
        // or the shared EMPTY map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(getCapacity(), deleteListener);

        // The initializer could not attach this listener, because cacheStatusListener is declared
        // after cacheMap and is still null when the map is built. Without it, status changes would
        // not stamp lastChangeTime and nothing would be saved.
        cacheMap.statusListener = cacheStatusListener;

        // Listens for the five FileDownloader outcomes; download progress flows back into the
        // service through this receiver.
        if (null == downloaderReceiver) {
            IntentFilter downloadIntentFilter = new IntentFilter("com.miletia.cymbalsounds.FileDownloader.broadcast.DOWNLOADED");
            downloadIntentFilter.addAction("com.miletia.cymbalsounds.FileDownloader.broadcast.DOWNLOADING");
            downloadIntentFilter.addAction("com.miletia.cymbalsounds.FileDownloader.broadcast.PROGRESS");
            downloadIntentFilter.addAction("com.miletia.cymbalsounds.FileDownloader.broadcast.CANCELLED");
            downloadIntentFilter.addAction("com.miletia.cymbalsounds.FileDownloader.broadcast.ERROR");
            downloadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, downloadIntentFilter);
        }

        if (null == saverReceiver) {
            IntentFilter saveIntentFilter = new IntentFilter("com.miletia.cymbalsounds.AudioCacheSaver.broadcast.SAVED");
            saveIntentFilter.addAction("com.miletia.cymbalsounds.AudioCacheSaver.broadcast.CANCELLED");
            saveIntentFilter.addAction("com.miletia.cymbalsounds.AudioCacheSaver.broadcast.ERROR");
            saveIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, saveIntentFilter);
            // No save is in progress yet, so a saver result arriving now is ignored until
            // startSaver sets a name.
            savingFileName = "";
        }

        if (null == loaderReceiver) {
            IntentFilter loadIntentFilter = new IntentFilter("com.miletia.cymbalsounds.AudioCacheLoader.broadcast.LOADED");
            loadIntentFilter.addAction("com.miletia.cymbalsounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadIntentFilter.addAction("com.miletia.cymbalsounds.AudioCacheLoader.broadcast.CANCELLED");
            loadIntentFilter.addAction("com.miletia.cymbalsounds.AudioCacheLoader.broadcast.ERROR");
            loadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, loadIntentFilter);
            // No load is in progress yet; the loader's cancel, not-found and error results only
            // count for a name set here by load.
            loadingFileName = "";
        }

        // Listens for the results of the updater that records downloads for cache files other than
        // the current one.
        if (null == updaterReceiver) {
            IntentFilter updateIntentFilter = new IntentFilter("com.miletia.cymbalsounds.AudioCacheUpdater.broadcast.SAVED");
            updateIntentFilter.addAction("com.miletia.cymbalsounds.AudioCacheUpdater.broadcast.CANCELLED");
            updateIntentFilter.addAction("com.miletia.cymbalsounds.AudioCacheUpdater.broadcast.ERROR");
            updateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, updateIntentFilter);
        }
    }

    /**
     * Receivers are removed first so no late broadcast can touch the map while it is being
     * released.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before the map is dropped: saveIfChanged hands the current map to startSaver,
        // which does nothing when the map is null. startSaver also registers the map under its
        // file name, so that map stays reachable through getInstance after this instance lets go
        // of it.
        saveIfChanged();

        // Detaching both listeners stops the map from calling back into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Every path returns START_NOT_STICKY, so the system does not recreate the service with a null
     * intent after killing it. The START and SET_ITEM actions do nothing beyond starting the
     * service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        if (action.equals("com.miletia.cymbalsounds.AudioCache.action.START")) {
        }
        else if (action.equals("com.miletia.cymbalsounds.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.miletia.cymbalsounds.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the current file; if both are empty,
            // startSaver receives an empty name and returns without saving.
            if ((filename == null || filename.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            // With ONLY_IF_CHANGED, the save is skipped unless a status change was stamped after
            // the last finished save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.miletia.cymbalsounds.extra.ONLY_IF_CHANGED", false);
            if (onlyIfChanged && !hasUnsavedChanges())
                return START_NOT_STICKY;
            save(filename);
            return START_NOT_STICKY;
        }
        else if (action.equals("com.miletia.cymbalsounds.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.miletia.cymbalsounds.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            // load ignores an empty name and a name already being loaded, so a repeated LOAD_CACHE
            // while the first load runs starts nothing.
            load(filename);
            return START_NOT_STICKY;
        }
        else if (action.equals("com.miletia.cymbalsounds.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.miletia.cymbalsounds.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.miletia.cymbalsounds.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.miletia.cymbalsounds.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.miletia.cymbalsounds.extra.AUTOPLAY", false);
            // The pending intent travels with the download request and is sent when the DOWNLOADED
            // broadcast for that URI reports AUTOPLAY.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.miletia.cymbalsounds.extra.AUTOPLAY_INTENT");

            download(fromUri, overwrite, autoplay, autoplayIntent);

            return START_NOT_STICKY;
        }
        else if (action.equals("com.miletia.cymbalsounds.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.miletia.cymbalsounds.extra.FROM_URI");
            // deleteItem also needs a network connection; without one this request is dropped.
            deleteItem(uri);
            return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    //--------------------------------------------------------------------
    //FIELDS
    //--------------------------------------------------------------------

    private StatusListener statusListener;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so content text and progress set by one update stay on the builder
     * for the next; download resets the text to empty before each new start.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * All broadcasts sent and received by this service go through this process-local manager.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Name of the cache file the current map belongs to. Downloads are tagged with it, and while
     * it is empty saveIfChanged has nowhere to save.
     */
    String currentFileName = "";

    /**
     * Each receiver field is non-null while that receiver is registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Milliseconds from System.currentTimeMillis; the map has unsaved changes while lastChangeTime
     * is greater than lastSaveTime. Both start at 0, so nothing counts as unsaved until the first
     * status change.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Number of showForegroundNotification calls not yet matched by onDownloadFinished; the
     * service leaves the foreground when it drops to 0.
     */
    private int activeDownloads;
    /**
     * URIs whose download has been handed off and has not reported an end; null rather than empty
     * so an idle service holds no set.
     */
    private Set<String> pendingDownloads;

    /**
     * Name of the file the loader is working on; load refuses to start the same name twice while
     * it is set.
     */
    private String loadingFileName;
    /**
     * File to load once the running save ends; each matching saver outcome loads and clears it,
     * and load clears it when it starts that name.
     */
    private String queuedFileName = "";
    /**
     * Name of the file the saver is writing; startSaver refuses the same name twice, and saver
     * broadcasts for other names are ignored.
     */
    private String savingFileName;

    //--------------------------------------------------------------------
    //METHODS
    //--------------------------------------------------------------------

    final void setCurrentFile(String cacheFileName, boolean merge) {

        // Makes the map registered for cacheFileName the current one. With no registered map, a
        // fresh empty map is created, registered and handed to the loader; the loader's LOADED
        // broadcast for the current file then comes back here with merge true and finds the
        // registered map.
        AudioCacheMap map = getInstance(cacheFileName);
        if (map == null) {
            cacheMap = new AudioCacheMap(getCapacity(), deleteListener);
            cacheMap.statusListener = cacheStatusListener;
            registerInstance(cacheFileName, cacheMap);
            load(cacheFileName);
        }
        else {
            // A registered map may have been built without this service's listeners, so both are
            // attached before it becomes current.
            map.deleteListener = deleteListener;
            map.statusListener = cacheStatusListener;
            // With merge, merge is called on the registered map with the map being replaced,
            // before the registered map takes its place.
            if (merge && cacheMap != null && map != cacheMap)
                map.merge(cacheMap);
            cacheMap = map;
        }
        currentFileName = cacheFileName;
    }

    /**
     * All downloads share one notification id, so each call re-posts the same foreground
     * notification while the counter records one more download using it.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The counter is clamped at 0 so extra finish calls cannot push it negative. When the last
     * download ends, pending changes are saved and the foreground notification is removed; with
     * two downloads running, the first finish only lowers 2 to 1.
     */
    private void onDownloadFinished() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Used when a finished download belongs to a cache file other than the current one:
     * AudioCacheUpdater is started to record the file in that cache, and its outcome comes back to
     * AudioCacheUpdaterReceiver. Nothing starts if the file name, URI or path is null or empty.
     */
    private void startUpdater(String fileName, String fromUri, String path, Intent notificationIntent) {
        if (fileName != null && !fileName.isEmpty() && fromUri != null && !fromUri.isEmpty()
                && path != null && !path.isEmpty()) {
            Intent intent = new Intent("com.miletia.cymbalsounds.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            if (notificationIntent != null) {
                // The downloader broadcast's extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                // copied first so they travel with the request; the three puts below then override
                // any keys of the same name.
                Bundle bundle = notificationIntent.getExtras();
                intent.putExtras(bundle);
            }
            intent.putExtra("com.miletia.cymbalsounds.extra.AUDIO_CACHE_FILENAME", fileName);
            intent.putExtra("com.miletia.cymbalsounds.extra.KEY", fromUri);
            intent.putExtra("com.miletia.cymbalsounds.extra.PATH", path);

            // Started as a foreground service, which lets the start go through while the app is in
            // the background on API 26 and later.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Lazily built on the "audio_cache" channel from onCreate; ongoing so the user cannot swipe it
     * away, and alert-once so each progress update changes it silently.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * Starts a saver for the current map under the given name; nothing happens if the name is
     * empty, the map is null or a save of that name is already running.
     */
    final void save(String cacheFileName) {
        startSaver(cacheFileName, cacheMap);
    }

    /**
     * These setters pass straight through to the current map and do nothing once onDestroy has
     * cleared it.
     */
    final public void setItemValue(String fromUri, int size) {
        if (cacheMap != null)
            cacheMap.setValue(fromUri, size);
    }

    final public void setItemValueWithStatus(String fromUri, int size, CacheStatus status) {
        if (cacheMap != null)
            cacheMap.setValue(fromUri, size, status);
    }

    final public void setItemStatus(String fromUri, CacheStatus status) {
        if (cacheMap != null)
            cacheMap.setStatus(fromUri, status);
    }

    /**
     * The persistent flag is stored as the entry's downloaded flag.
     */
    final public void setPersistent(String fromUri, boolean persistent) {
        if (cacheMap != null)
            cacheMap.setDownloaded(fromUri, persistent);
    }

    /**
     * Returns true when the URI is already pending (without raising the foreground count again),
     * when the file is already on disk, or when a download was started; false for an empty URI, no
     * map, or no network. For a started download the raised count stays up until a downloader or
     * updater result calls onDownloadFinished.
     */
    final public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent intent) {
        if (isPending(fromUri))
            return true;
        // The foreground counter is raised before any validation. The early returns below for a
        // cached file, an invalid URI or no network call onDownloadFinished to lower it again.
        showForegroundNotification(getNotificationBuilder().setContentText("").build());
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Unless overwrite is set, an entry that claims a file is checked on disk; a stale
            // entry whose file has vanished falls through to a fresh download. Example: the file
            // exists, so the count goes from 0 to 1, the status becomes READY, ALREADY_IN_CACHE is
            // broadcast, and the count returns to 0, which triggers a save check and
            // stopForeground.
            if (!overwrite && cacheMap.hasFile(fromUri)) {
                String path = cacheMap.getFilePath(fromUri);
                if ((new File(path)).exists()) {
                    cacheMap.setStatus(fromUri, CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    onDownloadFinished();
                    return true;
                }
            }
            // Without a connection, control falls through to the shared exit below.
            if (ConnectionChecker.isConnected())
                return startDownload(fromUri, autoplay, intent);
        }
        onDownloadFinished();
        return false;
    }

    /**
     * Same as download with no overwrite, no autoplay and no pending intent.
     */
    final public boolean downloadWithoutOverwrite(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Empty string once the map has been cleared.
     */
    final public String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    /**
     * Returns false, doing nothing, when there is no map, the URI is empty, there is no network
     * connection or the map records no file for it. Otherwise it returns true even though deletion
     * runs asynchronously and may still fail.
     */
    final public boolean deleteItem(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0
                && ConnectionChecker.isConnected() && cacheMap.hasFile(fromUri)) {
            final String file = cacheMap.getFilePath(fromUri);
            // An empty recorded path returns true without changing anything.
            if (file != null && file.length() > 0)
                if ((new File(file)).exists()) {
                    (new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean deleted) {
                            if (deleted) {
                                // The callback captures cacheMap through the service. If the
                                // current map has been replaced by the time deletion finishes, the
                                // new map is updated; after onDestroy there is none.
                                if (cacheMap != null) {
                                    cacheMap.setDownloaded(fromUri, false);
                                    cacheMap.setStatus(fromUri, CacheStatus.READY);
                                }
                                broadcastDeleted(fromUri, file);
                            }
                            else
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, file));
                        }
                    })).execute(file);
                }
                else {
                    // The file is already gone, so only the entry is reset, with no DELETED
                    // broadcast.
                    cacheMap.setDownloaded(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheStatus.READY);
                }
        }
        else
            return false;

        return true;
    }

    /**
     * Each lookup below returns a neutral value (empty item, false or empty string) when no map is
     * present.
     */
    final public CacheItem getItem(String fromUri) {
        return cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    final public boolean containsItem(String fromUri) {
        return (cacheMap != null ? cacheMap.contains(fromUri) : false);
    }

    final public boolean hasFile(String fromUri) {
        return (cacheMap != null ? cacheMap.hasFile(fromUri) : false);
    }

    final public String getFilePath(String fromUri) {
        return (cacheMap != null ? cacheMap.getFilePath(fromUri) : "");
    }

    final public String getFileName(String fromUri) {
        return (cacheMap != null ? cacheMap.getFileName(fromUri) : "");
    }

    /**
     * Results come back to AudioCacheLoaderReceiver; loadingFileName blocks a second start for the
     * same name until a result clears it.
     */
    final void load(String cacheFileName) {
        if (cacheFileName == null || cacheFileName.length() <= 0
                || cacheFileName.equals(loadingFileName))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.miletia.cymbalsounds.extra.FILENAME", cacheFileName);
        loadingFileName = cacheFileName;
        startService(intent);
        // Loading the queued name now satisfies the queue, so a later save outcome will not load
        // it again.
        if (cacheFileName.equals(queuedFileName))
            queuedFileName = "";
    }

    /**
     * Saves the current map to the current file only when a status change is newer than the last
     * finished save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges())
            startSaver(currentFileName, cacheMap);
    }

    private void startSaver(String cacheFileName, AudioCacheMap map) {
        if (cacheFileName == null || cacheFileName.length() <= 0
                || map == null || cacheFileName.equals(savingFileName))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map is registered under the file name before the saver starts, making it available
        // through getInstance for that name while the save runs.
        registerInstance(cacheFileName, map);
        intent.putExtra("com.miletia.cymbalsounds.extra.FILENAME", cacheFileName);
        savingFileName = cacheFileName;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * The broadcast helpers below each send one AudioCache action through the local manager with
     * the default category, carrying either the URI and path or the cache file name.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.miletia.cymbalsounds.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miletia.cymbalsounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.miletia.cymbalsounds.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.miletia.cymbalsounds.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miletia.cymbalsounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.miletia.cymbalsounds.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.miletia.cymbalsounds.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miletia.cymbalsounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.miletia.cymbalsounds.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String cacheFileName) {
        Intent intent = new Intent();
        intent.setAction("com.miletia.cymbalsounds.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miletia.cymbalsounds.extra.FILENAME", cacheFileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String cacheFileName) {
        Intent intent = new Intent();
        intent.setAction("com.miletia.cymbalsounds.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miletia.cymbalsounds.extra.FILENAME", cacheFileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent without an ERROR_MESSAGE and with an empty FILE extra, for failures not tied to one
     * URI.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.miletia.cymbalsounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miletia.cymbalsounds.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE carries the URI here, unlike broadcastError.
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.miletia.cymbalsounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miletia.cymbalsounds.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.miletia.cymbalsounds.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloadingFile(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.miletia.cymbalsounds.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miletia.cymbalsounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.miletia.cymbalsounds.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: a status change at 5000 ms and a save at 4000 ms give true; the SAVED result then
     * stamps a later save time and it becomes false. Equal stamps count as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The set is created on first use; removePendingDownload drops it again once empty, and
     * isPending treats null as empty.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(uri);
    }

    private void removePendingDownload(String uri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    /**
     * Null-safe for both the set and the URI.
     */
    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Marks the entry QUEUED, makes sure the cache directory exists, records a new file path for
     * the URI, then starts FileDownloader with that path. Returns false only for an empty URI or
     * no map, before anything is changed.
     */
    private boolean startDownload(String fromUri, boolean autoplay, PendingIntent intent) {
        if (fromUri == null || fromUri.length() == 0
                || cacheMap == null)
            return false;
        cacheMap.setStatus(fromUri, CacheStatus.QUEUED);
        (new File(cacheMap.getDirectory())).mkdirs();
        String toPath = cacheMap.createFilePath(fromUri);
        cacheMap.setFilePath(fromUri, toPath);
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.miletia.cymbalsounds.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.miletia.cymbalsounds.extra.TO_PATH", cacheMap.getFilePath(fromUri));
        // The downloader is asked for audio content and is told that a text/html response is
        // unacceptable.
        downloadIntent.putExtra("com.miletia.cymbalsounds.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.miletia.cymbalsounds.extra.AUTOPLAY", autoplay);
        // The current cache file name tags the request; the receiver compares it against
        // currentFileName to decide whether the result belongs to the current map or must go
        // through the updater.
        downloadIntent.putExtra("com.miletia.cymbalsounds.extra.AUDIO_CACHE_FILENAME", currentFileName);
        downloadIntent.putExtra("com.miletia.cymbalsounds.extra.TIMESTAMP", System.currentTimeMillis());
        if (intent != null)
            downloadIntent.putExtra("com.miletia.cymbalsounds.extra.AUTOPLAY_INTENT", intent);
        downloadIntent.putExtra("com.miletia.cymbalsounds.extra.OVERWRITE", false);
        ArrayList<String> mimeTypes = new ArrayList<String>();
        mimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.miletia.cymbalsounds.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
        // The URI is marked pending only after the start request is made; isPending in download
        // then stops a second request for it.
        startService(downloadIntent);
        addPendingDownload(fromUri);
        return true;
    }

    /**
     * Returns the part after the last '/', or after the last backslash only when there is no '/'.
     * Examples: a/b/c.mp3 gives c.mp3, a\b.ogg gives b.ogg, x.wav stays x.wav, and dir/ gives an
     * empty string.
     */
    private static String fileNameOf(String path) {
        if (path == null)
            return "";
        int i = path.lastIndexOf('/');
        if (i < 0)
            i = path.lastIndexOf('\\');
        return i >= 0 ? path.substring(i +1) : path;
    }

    //--------------------------------------------------------------------
    //Static methods
    //--------------------------------------------------------------------

    private static Map<String,AudioCacheMap> instances;

    /**
     * Empty names are ignored and a null map removes the entry. The registry is static, so it
     * outlives each service instance.
     */
    public static void registerInstance(String cacheFileName, AudioCacheMap map) {
        if (cacheFileName == null || cacheFileName.length() <= 0)
            return;
        if (instances == null)
            instances = new ConcurrentHashMap<String,AudioCacheMap>();
        if (map != null)
            instances.put(cacheFileName, map);
        else
            instances.remove(cacheFileName);
    }

    /**
     * Records in the private "AudioCacheService" preferences that the named cache file was not
     * found, under the key "notfound_" plus the name; apply writes asynchronously.
     */
    private static void markNotFound(Context context, String cacheFileName) {
        if (cacheFileName == null || cacheFileName.length() <= 0)
            return;
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + cacheFileName, true);
                editor.apply();
            }
        }
    }

    /**
     * Null for an empty name, an unregistered name, or before anything has been registered.
     */
    public static AudioCacheMap getInstance(String cacheFileName) {
        return cacheFileName != null && cacheFileName.length() > 0 && instances != null
                ? instances.get(cacheFileName) : null;
    }

    // Merges a loaded cache into the current one, then deletes its file.
    static boolean mergeCache(AudioCacheService service, String cacheFileName) {
        // Merging the current file into itself is refused, as is an empty name.
        if (cacheFileName == null || cacheFileName.length() <= 0
                || cacheFileName.equals(service.currentFileName))
            return false;

        // Only a map already registered under that name can be merged; otherwise false is returned
        // with nothing changed.
        AudioCacheMap map = getInstance(cacheFileName);
        if (map == null)
            return false;
        // The loaded map takes over as the current map. It gets the service's listeners and merge
        // is called on it with the previous current map. It is then registered under the current
        // file name, so that name now points at the merged map.
        map.deleteListener = service.deleteListener;
        map.statusListener = service.cacheStatusListener;
        if (map != service.cacheMap && service.cacheMap != null)
            map.merge(service.cacheMap);
        service.cacheMap = map;
        registerInstance(service.currentFileName, service.cacheMap);

        // The merged file lives in the app's private files directory. Its deletion runs
        // asynchronously and its result is ignored, while markNotFound records it as gone and the
        // registry entry is removed.
        final File file = service.getFileStreamPath(cacheFileName);
        String path = file.getAbsolutePath();
        if (file.exists())
            (new FileDeleter(
                new NoOpDeleteCallback(service, path))).execute(path);
        markNotFound(service, cacheFileName);

        instances.remove(cacheFileName);
        return true;
    }

    /**
     * Declared before cacheMap because field initializers run in textual order; otherwise the
     * initial map would receive a null listener. Turns the map's own deletions into DELETED or
     * ERROR broadcasts.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String uri, String path, boolean success) {
            if (success)
                broadcastDeleted(uri, path);
            else
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Built when the service object is constructed, before onCreate; onCreate attaches the status
     * listener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getCapacity(), deleteListener);

    /**
     * Runs on each status change the map reports. It stamps lastChangeTime so hasUnsavedChanges
     * turns true, and broadcasts STATUS_CHANGE with the status name and the reported name in FILE.
     * It then forwards the change to the outer listener if one is set.
     */
    private AudioCacheControl.StatusListener cacheStatusListener = new AudioCacheControl.StatusListener() {
        @Override
        public void onStatusChanged(String cacheFileName, CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.miletia.cymbalsounds.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.miletia.cymbalsounds.extra.STATUS", status.name());
            intent.putExtra("com.miletia.cymbalsounds.extra.FILE", cacheFileName);
            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null)
                statusListener.onStatusChanged(cacheFileName, status);
        }
    };

    //--------------------------------------------------------------------
    //Inner classes
    //--------------------------------------------------------------------

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Maps FileDownloader results onto the current map. Apart from handing other files'
         * downloads to the updater, a result is handled only if it carries a URI and either was
         * tagged with the current file or the current map already knows the URI. Each action check
         * is a separate if, but one intent has one action, so at most one branch runs.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String fileName = intent.getStringExtra("com.miletia.cymbalsounds.extra.AUDIO_CACHE_FILENAME");
            // Compares with the tag startDownload placed on the request.
            boolean currentFile = fileName != null && fileName.equals(currentFileName);

            if ("com.miletia.cymbalsounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.miletia.cymbalsounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (currentFile || cacheMap.contains(fromUri))) {

                    String toPath = intent.getStringExtra("com.miletia.cymbalsounds.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheStatus.DOWNLOADING);
                    // Adds the URI to the pending set even if it was not added when the request
                    // started.
                    addPendingDownload(fromUri);
                    broadcastDownloadingFile(fromUri, toPath);
                }
            }
            if ("com.miletia.cymbalsounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.miletia.cymbalsounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.miletia.cymbalsounds.extra.TO_PATH");

                        // The downloaded flag is set before the status change, so status listeners
                        // already see the file as present.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheStatus.DOWNLOADED);

                        // The autoplay intent is fired before DOWNLOADED is broadcast; a cancelled
                        // pending intent is ignored.
                        boolean autoplay = intent.getBooleanExtra("com.miletia.cymbalsounds.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.miletia.cymbalsounds.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ex) { }
                            }
                        }

                        // Read before removePendingDownload clears the entry that isPending
                        // checks; only a current-file or pending download lowers the foreground
                        // count.
                        boolean finished = currentFile || isPending(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (finished)
                            onDownloadFinished();
                    }

                    // A download tagged with another cache file is also handed to the updater so
                    // that file's cache records it; when the current map also knows the URI, both
                    // branches run.
                    if (!currentFile) {
                        String toPath = intent.getStringExtra("com.miletia.cymbalsounds.extra.TO_PATH");
                        startUpdater(fileName, fromUri, toPath, intent);
                    }
                }
            }

            if ("com.miletia.cymbalsounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.miletia.cymbalsounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (currentFile || cacheMap.contains(fromUri))) {

                    // Missing byte counts default to 0.
                    long progress = intent.getLongExtra("com.miletia.cymbalsounds.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.miletia.cymbalsounds.extra.TOTAL_BYTES", 0);

                    String toPath = intent.getStringExtra("com.miletia.cymbalsounds.extra.TO_PATH");
                    String fileTitle = toPath != null ? fileNameOf(toPath) : "";

                    // The long counts are cast to int for the progress bar. For example, 500,000
                    // of 2,000,000 bytes shows a quarter-full bar, titled with the file name taken
                    // from toPath.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileTitle)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    // Same id as startForeground, so the foreground notification is updated in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.miletia.cymbalsounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.miletia.cymbalsounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (currentFile || cacheMap.contains(fromUri))) {

                    // The entry is marked CANCELLED whether or not this service counted the
                    // download; only a current-file or pending download releases the pending entry
                    // and lowers the foreground count.
                    cacheMap.setStatus(fromUri, CacheStatus.CANCELLED);

                    if (currentFile || isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
            }

            if ("com.miletia.cymbalsounds.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.miletia.cymbalsounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (currentFile || cacheMap.contains(fromUri))) {

                    cacheMap.setStatus(fromUri, CacheStatus.ERROR);
                    // A non-empty downloader message is broadcast in the FILE extra of a new ERROR
                    // intent; otherwise the generic broadcastError is used.
                    String errorMessage = intent.getStringExtra("com.miletia.cymbalsounds.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.miletia.cymbalsounds.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.miletia.cymbalsounds.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                        broadcastError();

                    // Same release rule as for a cancelled download.
                    if (currentFile || isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver outcomes for the save named in savingFileName and ignores results
     * for any other name.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miletia.cymbalsounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.miletia.cymbalsounds.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
                    // After this stamp hasUnsavedChanges stays false until the next status change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.miletia.cymbalsounds.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.miletia.cymbalsounds.extra.FILENAME", cacheFileName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    // Each of the three outcomes clears savingFileName and starts the queued load,
                    // so a load waiting on the save runs whether the save succeeded, was cancelled
                    // or failed.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        load(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.miletia.cymbalsounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.miletia.cymbalsounds.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
                    broadcastCancelled(cacheFileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        load(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.miletia.cymbalsounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.miletia.cymbalsounds.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        load(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader outcomes. MERGE_AND_DELETE results fold another cache file into the
     * current one; other results either become the current map or only end the pending load.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miletia.cymbalsounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.miletia.cymbalsounds.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.length() > 0) {

                    // A successful merge stamps a change, so the merged map is saved at the next
                    // saveIfChanged.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.miletia.cymbalsounds.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (mergeCache(AudioCacheService.this, cacheFileName)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(cacheFileName);
                        }
                    }
                    else if (cacheFileName.equals(currentFileName)) {
                        // The loaded file is the current one: setCurrentFile with merge true
                        // adopts its registered map and merges the previous current map into it,
                        // and the stamp then marks the result as needing a save.
                        setCurrentFile(cacheFileName, true);
                        if (cacheFileName.equals(queuedFileName))
                            queuedFileName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(cacheFileName);
                        loadingFileName = "";
                    }
                    else if (cacheFileName.equals(loadingFileName)) {
                        // Another file stays registered under its name; the next load of it runs.
                        broadcastLoaded(cacheFileName);
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.miletia.cymbalsounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.miletia.cymbalsounds.extra.FILENAME");
                // Only a cancel for the file being loaded is reported and clears loadingFileName.
                if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                    broadcastCancelled(cacheFileName);
                    loadingFileName = "";
                }
            }
            else if ("com.miletia.cymbalsounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.miletia.cymbalsounds.extra.FILENAME");
                // For a merge request, a missing file is only recorded in preferences, with no
                // broadcast; otherwise an error is broadcast for the file being loaded.
                if (intent.getBooleanExtra("com.miletia.cymbalsounds.extra.MERGE_AND_DELETE", false))
                    markNotFound(AudioCacheService.this, cacheFileName);
                else if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.miletia.cymbalsounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.miletia.cymbalsounds.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.miletia.cymbalsounds.extra.MERGE_AND_DELETE", false);
                // Errors during a merge request produce no broadcast.
                if (!mergeAndDelete && cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater outcomes for downloads that belonged to another cache file, keyed
     * by the URI in the KEY extra.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miletia.cymbalsounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.miletia.cymbalsounds.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.miletia.cymbalsounds.extra.PATH");

                    // The autoplay intent, when present, is fired before DOWNLOADED is broadcast;
                    // a cancelled pending intent is ignored.
                    boolean autoplay = intent.getBooleanExtra("com.miletia.cymbalsounds.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.miletia.cymbalsounds.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex) { }
                        }
                    }

                    // DOWNLOADED is broadcast either way; only a URI still pending also lowers the
                    // foreground count.
                    if (isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        onDownloadFinished();
                    }
                    else
                        broadcastDownloaded(fromUri, toPath);
                }
            }
            else if ("com.miletia.cymbalsounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.miletia.cymbalsounds.extra.KEY");
                // Cancel and error end a pending download silently, releasing its entry and
                // foreground count without a broadcast.
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    removePendingDownload(fromUri);
                    onDownloadFinished();
                }
            }
            else if ("com.miletia.cymbalsounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.miletia.cymbalsounds.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    removePendingDownload(fromUri);
                    onDownloadFinished();
                }
            }
        }
    }
}
