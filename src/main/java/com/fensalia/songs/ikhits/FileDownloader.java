/*
 * Runs one HTTP GET per request on a background worker and streams the body into TO_PATH. Anything
 * other than a 200 reply, or a media type on the caller's list, becomes an IOException that
 * deletes the file and answers ERROR with the message. Progress is broadcast every PROGRESS_STEP
 * bytes and once more at the end. The cancel flag is checked after each buffer, so a CANCEL stops
 * the copy, deletes the partial file and answers CANCELLED.
 */
package com.fensalia.songs.ikhits;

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
 * Fetches FROM_URI with ACCEPT_HEADER into TO_PATH, answering DOWNLOADING, PROGRESS, then
 * DOWNLOADED, ERROR or CANCELLED. An answer whose type is in UNACCEPTABLE_MIME_TYPES is an error.
 */
public class FileDownloader extends CacheWorkerService {
    /**
     * 64 KiB: with 8192-byte reads, a progress broadcast goes out about every eight reads.
     */
    private static final int PROGRESS_STEP = 65536;

    public FileDownloader() {
        super("FileDownloader", false);
    }

    @Override
    void handle(Intent request) {
        broadcast("DOWNLOADING", request);
        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            List<String> unacceptableTypes = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, with parameters dropped and lowercased:
            // "Audio/MPEG; charset=x" is checked as "audio/mpeg", so the list entries must be
            // lowercase.
            if (contentType != null && unacceptableTypes != null && unacceptableTypes.contains(contentType.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable type " + contentType);
            }
            // Is -1 when the server sends no length, in which case TOTAL_BYTES reports -1.
            long total = connection.getContentLength();
            long progress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long reported = 0;
                for (int count = in.read(buffer); count != -1 && !this.cancelRequested; count = in.read(buffer)) {
                    out.write(buffer, 0, count);
                    progress += count;
                    // Example: reads of 8192 bytes reach 65536 on the eighth read, which reports
                    // progress and sets reported to 65536.
                    if (progress - reported >= PROGRESS_STEP) {
                        reported = progress;
                        broadcastProgress(request, progress, total);
                    }
                }
            }
            // The partial file is deleted so that a cancelled download leaves nothing behind.
            if (this.cancelRequested) {
                file.delete();
                broadcast("CANCELLED", request);
                return;
            }
            // Reports the final count even when fewer than PROGRESS_STEP bytes came in since the
            // last report.
            broadcastProgress(request, progress, total);
            broadcast("DOWNLOADED", request);
        } catch (IOException ioException) {
            // Deletes whatever part of the file was written before the failure.
            file.delete();
            this.broadcaster.sendBroadcast(answer("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", ioException.getMessage()));
        } finally {
            // Runs on every path, including success, cancellation and errors.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastProgress(Intent request, long progress, long total) {
        this.broadcaster.sendBroadcast(answer("PROGRESS", request).putExtra(EXTRA + "PROGRESS_BYTES", progress).putExtra(EXTRA + "TOTAL_BYTES", total));
    }
}
