/*
 * Downloads one URL per request on the IntentService worker thread. When TO_PATH exists and
 * OVERWRITE is not set, the request answers DOWNLOADED without any connection. Otherwise it
 * answers DOWNLOADING and opens the connection with an optional Accept header. A non-200 status,
 * or a content type that starts with any UNACCEPTABLE_MIME_TYPES entry, is rejected before any
 * byte is written. copy streams the body in 8192-byte chunks, checks the inherited cancelled flag
 * before each write, and reports PROGRESS on a time interval. Every answer comes from result, so
 * it carries the request's extras.
 */
package com.elnobex.linkin.park;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, telling DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED or ERROR. No partial file stays after an error or a cancel.
 */
public class FileDownloader extends CacheWorker {
    /**
     * At most one PROGRESS per this many milliseconds, plus one when the byte count reaches the
     * total.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    public FileDownloader() {
        super("FileDownloader", false);
    }

    @Override
    void handle(Intent request) {
        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // OVERWRITE false keeps a file that is already there.
        if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
            send(result("DOWNLOADED", request));
            return;
        }
        send(result("DOWNLOADING", request));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI"))
                    .openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            String error = null;
            // The status is checked before the type; a type check happens only for a 200 answer
            // with a known type and a given list.
            int status = connection.getResponseCode();
            String type = connection.getContentType();
            List<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (status != HttpURLConnection.HTTP_OK) {
                error = "HTTP " + status + " " + connection.getResponseMessage();
            } else if (type != null && unacceptable != null) {
                // The loop does not stop at a match, so any match rejects the download and the
                // last match sets the message.
                for (String mimeType : unacceptable) {
                    if (type.startsWith(mimeType)) {
                        error = "Unacceptable type " + type;
                    }
                }
            }
            if (error != null) {
                send(result("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", error));
                return;
            }
            if (copy(connection, file, request)) {
                send(result("DOWNLOADED", request));
            } else {
                // copy returned false after a cancel, so the partial file is removed before
                // CANCELLED is sent.
                file.delete();
                send(result("CANCELLED", request));
            }
        } catch (IOException e) {
            // Covers failures in both connecting and copying; the file is deleted even when it was
            // never created.
            file.delete();
            send(result("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * @return false when cancelled before the file was whole
     */
    private boolean copy(HttpURLConnection connection, File file, Intent request) throws IOException {
        // The length is -1 when the server gives none; then received never equals total, and only
        // the interval triggers PROGRESS.
        long total = connection.getContentLengthLong();
        long received = 0;
        long lastProgress = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file)) {
            for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                // The flag is set from onStartCommand on the main thread; it is checked after each
                // read, so the chunk just read is dropped.
                if (cancelled) {
                    return false;
                }
                out.write(buffer, 0, count);
                received += count;
                long now = System.currentTimeMillis();
                // Example: 20000 bytes arriving as 8192, 8192 and 3616 within 100 ms give PROGRESS
                // at 8192, since lastProgress starts at 0, and at 20000, where received equals
                // total, but not at 16384.
                if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS || received == total) {
                    lastProgress = now;
                    send(result("PROGRESS", request)
                            .putExtra(EXTRA + "PROGRESS_BYTES", received)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
        }
        // Reached only at the end of the stream, with every chunk written.
        return true;
    }
}
