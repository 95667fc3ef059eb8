package com.miletia.cymbalsounds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into TO_PATH, broadcasting DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or
 * CANCELLED. Every broadcast carries the start intent's extras.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST = "com.miletia.cymbalsounds.FileDownloader.broadcast.";
    private static final String EXTRA = "com.miletia.cymbalsounds.extra.";

    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    /** Sends a local broadcast with the given action, the default category and the extras of startIntent. */
    static void broadcast(Context context, Intent startIntent, String action) {
        Intent intent = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(startIntent);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        broadcast(this, intent, BROADCAST + "DOWNLOADING");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code / 100 != 2)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
                throw new IOException("Unacceptable content type " + type);
            long total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                int read;
                while (!stopped && (read = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, read);
                    done += read;
                    intent.putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total);
                    broadcast(this, intent, BROADCAST + "PROGRESS");
                }
            }
            finally {
                out.close();
                in.close();
            }
            if (stopped) {
                file.delete();
                broadcast(this, intent, BROADCAST + "CANCELLED");
            }
            else
                broadcast(this, intent, BROADCAST + "DOWNLOADED");
        }
        catch (IOException ex) {
            file.delete();
            intent.putExtra(EXTRA + "ERROR_MESSAGE", ex.toString());
            broadcast(this, intent, BROADCAST + "ERROR");
        }
        finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
