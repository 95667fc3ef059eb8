package com.miletia.cymbalsounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, name, title, description, author, url and tracks. A playlist file holds it
 * as a JSON object, with the time at which it was saved.
 */
public class Playlist {
    public static class Track {
        public final String file, title, description, type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public final String id, name;
    public String title, description, author, url;
    public final List<Track> tracks = new ArrayList<Track>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** The playlist that a finished load task has read. */
    public Playlist(PlaylistLoadTask task, Context context) {
        this(task.playlist.id, task.playlist.name);
        title = task.playlist.title;
        description = task.playlist.description;
        author = task.playlist.author;
        url = task.playlist.url;
        tracks.addAll(task.playlist.tracks);
    }

    /** Loads a playlist from a file, or saves one to a file with the current time. */
    public static class PlaylistLoadTask {
        public enum LoadState { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        public volatile LoadState state = LoadState.PENDING;
        /** When the playlist was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoadTask() { }

        public PlaylistLoadTask(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public void load(Context context, String filename) throws IOException {
            if (state == LoadState.PENDING)
                state = LoadState.RUNNING;
            InputStream in = context.openFileInput(filename);
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int read;
                while (!isCancelled() && (read = in.read(buffer)) >= 0)
                    content.write(buffer, 0, read);
            }
            finally {
                in.close();
            }
            if (isCancelled())
                return;
            try {
                JSONObject json = new JSONObject(content.toString("UTF-8"));
                Playlist loaded = new Playlist(json.getString("id"), json.getString("name"));
                loaded.title = json.optString("title");
                loaded.description = json.optString("description");
                loaded.author = json.optString("author");
                loaded.url = json.optString("url");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new Track(track.getString("file"), track.optString("title"),
                            track.optString("description"), track.optString("type")));
                }
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                if (state == LoadState.RUNNING)
                    state = LoadState.FINISHED;
            }
            catch (JSONException ex) {
                state = LoadState.FAILED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks)
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("title", playlist.title).put("description", playlist.description)
                        .put("author", playlist.author).put("url", playlist.url)
                        .put("tracks", tracks).put("timestamp", timestamp);
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                finally {
                    out.close();
                }
                state = LoadState.FINISHED;
            }
            catch (JSONException ex) {
                state = LoadState.FAILED;
                throw new IOException(ex);
            }
        }
    }

    /** Builds a playlist from string arrays of tracks; a cancel stops it. */
    public static class PlaylistExpandTask {
        public enum ExpandState { PENDING, RUNNING, FINISHED, CANCELLED }

        public volatile ExpandState state = ExpandState.PENDING;
        public String title, description, author, url;
        private final Playlist playlist;

        public PlaylistExpandTask(String id, String name) {
            playlist = new Playlist(id, name);
        }

        /** Adds one track for each file, with the title, description and type of the same index. */
        public PlaylistExpandTask addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == ExpandState.PENDING)
                state = ExpandState.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++)
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            return this;
        }

        public Playlist build() {
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.url = url;
            if (state == ExpandState.RUNNING)
                state = ExpandState.FINISHED;
            return playlist;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
