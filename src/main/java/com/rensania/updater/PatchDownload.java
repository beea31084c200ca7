/*
 * HTTP access for the updater. json reads a 200 response of at most 64 KiB into memory. fetch
 * downloads a patch into dir/<sha256>.part, resuming from a saved ETag, then checks the file's
 * length and SHA-256 against the expected Identity. open stores each connection in running, and
 * close clears it, so cancel from another thread can disconnect the current request. Only one
 * request is tracked at a time.
 */
package com.rensania.updater;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** HTTP for the updater: small signed documents, and patch files that resume where they stopped. */
final class PatchDownload {
    /**
     * volatile so cancel, called from another thread, sees the connection set by the downloading
     * thread.
     */
    private volatile HttpURLConnection running;

    /** Disconnects the running request, so a read blocked on the network ends at once. */
    void cancel() {
        // Read once so that close clearing the field in between cannot turn the call into a null
        // dereference.
        HttpURLConnection connection = running;
        if (connection != null) connection.disconnect();
    }

    byte[] json(String url, BooleanSupplier cancelled) throws IOException {
        HttpURLConnection connection = open(url);
        try {
            if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                // A body over 65536 bytes throws TooLarge, which is an IOException.
                copy(input, body, 65536, cancelled, null, 0);
            }
            return body.toByteArray();
        } finally { close(connection); }
    }

    /**
     * Downloads into dir/<sha256>.part. The server's ETag is kept beside it, so that a later call
     * resumes with Range and If-Range; a server that answers 200 instead sends the file again.
     */
    File fetch(String url, ApkDelta.Identity expected, File dir, BooleanSupplier cancelled,
            ApkDelta.Progress progress) throws IOException {
        File part = new File(dir, expected.sha256 + ".part"), etag = new File(dir, expected.sha256 + ".etag");
        // A part counts only when its ETag file exists too; otherwise the download starts from
        // zero. A part already at full size skips the network and goes straight to verification.
        long held = part.isFile() && etag.isFile() ? part.length() : 0;
        if (held < expected.size) {
            HttpURLConnection connection = open(url);
            try {
                if (held > 0) {
                    // For example, 40000 bytes held gives "bytes=40000-".
                    connection.setRequestProperty("Range", "bytes=" + held + "-");
                    ByteArrayOutputStream tag = new ByteArrayOutputStream();
                    try (InputStream input = new FileInputStream(etag)) { copy(input, tag, 65536, cancelled, null, 0); }
                    // With If-Range the server sends the range only if the ETag still matches, and
                    // otherwise the whole file with 200.
                    connection.setRequestProperty("If-Range", new String(tag.toByteArray(), StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                // A 200 carries the whole file, so held is reset and the part is rewritten. A 206
                // is accepted only when a range was requested.
                if (status == 200) held = 0;
                else if (status != 206 || held == 0) throw new IOException("HTTP " + status);
                String tag = connection.getHeaderField("ETag");
                // A fresh download drops the old ETag and stores the new one; with no ETag sent,
                // the next call cannot resume.
                if (held == 0) {
                    etag.delete();
                    if (tag != null) try (OutputStream output = new FileOutputStream(etag)) {
                        output.write(tag.getBytes(StandardCharsets.UTF_8));
                    }
                }
                try (InputStream input = connection.getInputStream();
                        OutputStream output = new FileOutputStream(part, held > 0)) {
                    // The limit is what remains: size 500000 with 40000 held allows at most 460000
                    // more bytes, and progress counts from 40000.
                    copy(input, output, expected.size - held, cancelled, progress, held);
                } catch (TooLarge error) {
                    discard(part, etag);
                    throw error;
                }
            } finally { close(connection); }
        }
        // The full file is hashed again even when no request was made, and a mismatch discards
        // both files so the next call starts over.
        if (part.length() != expected.size || !SignedCatalog.same(ApkDelta.fingerprint(part, cancelled), expected)) {
            discard(part, etag);
            throw new IOException("Patch identity mismatch");
        }
        return part;
    }

    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(30_000);
        connection.setReadTimeout(30_000);
        running = connection;
        return connection;
    }

    private void close(HttpURLConnection connection) {
        connection.disconnect();
        // Cleared only if still tracked, so a newer connection stays cancellable.
        if (running == connection) running = null;
    }

    private static void discard(File part, File etag) {
        part.delete();
        etag.delete();
    }

    private static final class TooLarge extends IOException {
        TooLarge() { super("Response longer than expected"); }
    }

    /** Copies at most limit bytes; one byte more throws TooLarge. */
    private static void copy(InputStream input, OutputStream output, long limit, BooleanSupplier cancelled,
            ApkDelta.Progress progress, long held) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long copied = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (cancelled.getAsBoolean()) throw new InterruptedIOException("Cancelled");
            copied += read;
            // Checked before writing: with a limit of 100, reads of 64 and 64 give 128, which
            // throws with only the first 64 bytes written.
            if (copied > limit) throw new TooLarge();
            output.write(buffer, 0, read);
            // The reported total is held plus limit, which is the expected full size in fetch.
            if (progress != null) progress.update(held + copied, held + limit);
        }
    }
}
