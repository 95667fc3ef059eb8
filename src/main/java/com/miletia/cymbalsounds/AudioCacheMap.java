package com.miletia.cymbalsounds;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.miletia.cymbalsounds.CacheItem.CacheStatus;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The cache entries by URI, at most capacity of them: past it the least recently used entry is
 * dropped, and its downloaded file deleted. Every setter creates the entry it names when absent.
 * A cache file holds one entry a line: key, path, size, status and downloaded, split by tabs.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String uri, String path, boolean success);
    }

    /** Placeholder with no room, so it stays empty. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheControl.StatusListener statusListener;
    DeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
            evict();
        }
        return item;
    }

    private void evict() {
        Iterator<CacheItem> eldest = items.values().iterator();
        while (items.size() > capacity) {
            CacheItem item = eldest.next();
            eldest.remove();
            if (item.downloaded && item.filePath.length() > 0) {
                boolean deleted = new File(item.filePath).delete();
                if (deleteListener != null)
                    deleteListener.onDeleted(item.key, item.filePath, deleted);
            }
        }
    }

    synchronized void setValue(String uri, int size) {
        item(uri).size = size;
    }

    synchronized void setValue(String uri, int size, CacheStatus status) {
        item(uri).size = size;
        setStatus(uri, status);
    }

    synchronized void setStatus(String uri, CacheStatus status) {
        item(uri).status = status;
        if (statusListener != null)
            statusListener.onStatusChanged(uri, status);
    }

    synchronized void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    synchronized void setFilePath(String uri, String path) {
        item(uri).filePath = path;
    }

    synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean hasFile(String uri) {
        CacheItem item = getItem(uri);
        return item.downloaded && item.filePath.length() > 0;
    }

    synchronized String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    synchronized String getFileName(String uri) {
        return new File(getFilePath(uri)).getName();
    }

    String createFilePath(String uri) {
        return new File(getDirectory(), Uri.parse(uri).getLastPathSegment()).getPath();
    }

    String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
    }

    /** Copies the other map's entries in, replacing those with the same key. */
    synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            for (CacheItem item : other.items.values())
                items.put(item.key, item);
        }
        evict();
    }

    synchronized void readFrom(Context context, String fileName) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split("\t", -1);
                if (fields.length != 5)
                    throw new IOException("Not a cache entry: " + line);
                CacheItem item = item(fields[0]);
                item.filePath = fields[1];
                item.size = Integer.parseInt(fields[2]);
                item.status = CacheStatus.valueOf(fields[3]);
                item.downloaded = Boolean.parseBoolean(fields[4]);
            }
        }
        catch (IllegalArgumentException ex) {
            throw new IOException(ex);
        }
        finally {
            reader.close();
        }
    }

    synchronized void writeTo(Context context, String fileName) throws IOException {
        Writer writer = new BufferedWriter(new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8"));
        try {
            for (CacheItem item : items.values())
                writer.write(item.key + "\t" + item.filePath + "\t" + item.size + "\t"
                        + item.status.name() + "\t" + item.downloaded + "\n");
        }
        finally {
            writer.close();
        }
    }
}
