/*
 * Stands in for Android around the app's services inside Robolectric and records the app's local
 * broadcasts for the tests to read. The constructor registers one receiver with
 * LocalBroadcastManager for a fixed set of actions and appends each intent it receives to
 * broadcasts. run() alternates between idling the main looper and delivering the next service
 * start that the shadow application queued. It reuses one controller for each service class that
 * is still running. A test calls start() and then reads results through last() or service();
 * waitFor() polls a condition for work that runs on other threads.
 */
package com.miletia.cymbalsounds;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the app in Robolectric: runs each service that the app starts, as
 * Android would, and records every local broadcast that the app sends.
 */
final class Host {
    static final String APP = "com.miletia.cymbalsounds.";
    static final String CACHE = APP + "AudioCache.";
    static final String EXTRA = APP + "extra.";
    /**
     * Each row pairs an action prefix with space-separated names, and the filter gets prefix +
     * "broadcast." + name, so CACHE with SAVED gives
     * "com.miletia.cymbalsounds.AudioCache.broadcast.SAVED"; an action missing from this table is
     * never recorded.
     */
    private static final String[][] BROADCASTS = {
        {CACHE, "DELETED DOWNLOADED ALREADY_IN_CACHE LOADED CANCELLED ERROR DOWNLOADING SAVED STATUS_CHANGE"},
        {APP + "FileDownloader.", "DOWNLOADING PROGRESS DOWNLOADED CANCELLED ERROR"},
        {APP + "AudioCacheSaver.", "SAVED CANCELLED ERROR"},
        {APP + "AudioCacheLoader.", "LOADED FILE_NOT_FOUND CANCELLED ERROR"},
        {APP + "AudioCacheUpdater.", "SAVED CANCELLED ERROR"},
        {PlaylistManager.getActionPrefix(),
                "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR"},
    };

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<Intent>();
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    Host(final boolean print) {
        // The library keeps one manager a process; each test is a new process here.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String[] group : BROADCASTS)
            for (String name : group[1].split(" "))
                filter.addAction(group[0] + "broadcast." + name);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Intents are kept in delivery order, which last() relies on when it scans from
                // the end.
                broadcasts.add(intent);
                if (print)
                    System.out.println(describe(intent));
            }
        }, filter);
    }

    static String describe(Intent intent) {
        // Drops the first APP.length() characters of the action, so
        // "com.miletia.cymbalsounds.AudioCache.broadcast.SAVED" prints as
        // "AudioCache.broadcast.SAVED".
        StringBuilder text = new StringBuilder(intent.getAction().substring(APP.length()));
        Bundle extras = intent.getExtras();
        // With no extras the loop runs over an empty list; each key keeps only the text after its
        // last dot, so "com.miletia.cymbalsounds.extra.FILENAME" prints as FILENAME, and a key
        // without a dot stays whole because lastIndexOf gives -1 + 1 = 0.
        for (String key : extras != null ? extras.keySet() : new ArrayList<String>())
            text.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
        return text.toString();
    }

    /** Runs every service that the app starts until none is left and the main thread is idle. */
    void run() {
        for (Intent intent; ; ) {
            // Idling first lets posted main-thread work run, and that work may start more
            // services, so the queue is checked only after it settles; the loop ends when an idle
            // pass leaves nothing queued.
            shadowOf(Looper.getMainLooper()).idle();
            if ((intent = shadowOf(app).getNextStartedService()) == null)
                return;
            Class<?> type;
            try {
                type = Class.forName(intent.getComponent().getClassName());
            }
            catch (ClassNotFoundException ex) {
                // A started component whose class is not on the test classpath fails the test
                // instead of being skipped.
                throw new AssertionError(ex);
            }
            // A service class still running gets the new start on its existing instance without
            // another create(), as Android does for a running service.
            final ServiceController<? extends Service> controller = running.containsKey(type) ? running.get(type)
                    : Robolectric.buildService(type.asSubclass(Service.class), intent).create();
            // startId counts every start across all services from 1 upward, and the returned
            // controller is stored again under the class.
            running.put(type, controller.withIntent(intent).startCommand(0, ++startId));
            // An IntentService does its work off the main thread, so the loop waits until it stops
            // itself, then destroys it and removes it, so the next start builds a fresh instance.
            if (controller.get() instanceof IntentService) {
                waitFor(() -> shadowOf(controller.get()).isStoppedBySelf());
                running.remove(type).destroy();
            }
        }
    }

    /** Starts a service with an intent, then runs the app until it is idle. */
    void start(Intent intent) {
        app.startService(intent);
        run();
    }

    <T extends Service> T service(Class<T> type) {
        // Only finds a service that run() left in the map; a finished IntentService has already
        // been removed, so running.get returns null here.
        return type.cast(running.get(type).get());
    }

    /** The last broadcast with that action, or null. */
    Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--)
            if (broadcasts.get(i).getAction().equals(action))
                return broadcasts.get(i);
        return null;
    }

    /** Lets the main thread run until the condition holds; fails after ten seconds. */
    static void waitFor(BooleanSupplier condition) {
        // The condition is checked before each pass, and the assertion fails when it is still
        // false at i = 1000; each failed pass idles the main looper and sleeps 10 ms so worker
        // threads can progress.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 1000);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            }
            catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }
}
