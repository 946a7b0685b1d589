package com.albelix.backend;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The host's part of DownloadManager. On a device the system's download service fetches what an
 * app enqueues and then broadcasts ACTION_DOWNLOAD_COMPLETE; Robolectric's ShadowDownloadManager
 * only records the requests. complete(context) does the service's work for every request still
 * waiting: it fetches the request's URI, writes the body to the request's destination, sets the
 * status SUCCESSFUL (FAILED on an HTTP error status or an I/O failure) and broadcasts
 * ACTION_DOWNLOAD_COMPLETE with the download's id.
 */
public final class Downloads {

    private Downloads() {
    }

    /** Completes the waiting downloads; returns how many it handled. */
    public static int complete(Context context) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        List<Long> waiting = new ArrayList<>();
        Cursor cursor = manager.query(new DownloadManager.Query());
        while (cursor.moveToNext()) {
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            if (status != DownloadManager.STATUS_SUCCESSFUL && status != DownloadManager.STATUS_FAILED) {
                waiting.add(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
            }
        }
        cursor.close();
        for (long id : waiting) {
            ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadowOf(manager).getRequest(id));
            // A failure here only sets STATUS_FAILED; the system download service also records why
            // in COLUMN_REASON (the HTTP status code for an HTTP error), which this stub never
            // sets.
            request.setStatus(fetch(request) ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        return waiting.size();
    }

    private static boolean fetch(ShadowDownloadManager.ShadowRequest request) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
            try {
                if (connection.getResponseCode() / 100 != 2) {
                    return false;
                }
                File file = new File(request.getDestination().getPath());
                file.getParentFile().mkdirs();
                long size = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        size += n;
                    }
                }
                request.setTotalSize(size);
                request.setBytesSoFar(size);
                return true;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return false;
        }
    }
}
