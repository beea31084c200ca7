/*
 * Hashes files and rebuilds an APK from a patch. fingerprint streams a file through SHA-256 in 64
 * KiB chunks, counting its bytes, and returns an Identity that callers compare with
 * SignedCatalog.same. reconstruct runs GDiffPatcher over the base and patch and writes to
 * dir/<target sha256>.apk through a filter stream. Before every write, that stream checks
 * cancellation and the expected length, and then it reports progress. reconstruct enforces the
 * target length only. The hash of the result is checked by the caller, as the test does with
 * fingerprint.
 */
package com.rensania.updater;

import com.nothome.delta.GDiffPatcher;
import com.nothome.delta.RandomAccessFileSeekableSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** Identifies APK and patch files and rebuilds the new APK from the installed one. */
final class ApkDelta {
    /**
     * Receives bytes done so far and the total expected.
     */
    interface Progress { void update(long done, long total); }

    /** A file's lowercase hex SHA-256 and its length. */
    static final class Identity {
        final String sha256;
        final long size;
        Identity(String sha256, long size) { this.sha256 = sha256; this.size = size; }
    }

    /** The installed APK a patch applies to, the patch file and the APK it rebuilds. */
    static final class Expected {
        final Identity base, patch, target;
        Expected(Identity base, Identity patch, Identity target) {
            this.base = base; this.patch = patch; this.target = target;
        }
    }

    private ApkDelta() {}

    static Identity fingerprint(File file, BooleanSupplier cancelled) throws IOException {
        MessageDigest digest;
        try { digest = MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException missing) { throw new IOException(missing); }
        long size = 0;
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Cancellation is checked after each read, so a cancel takes effect within one 64
                // KiB chunk.
                if (cancelled.getAsBoolean()) throw new InterruptedIOException("Cancelled");
                digest.update(buffer, 0, read);
                size += read;
            }
        }
        StringBuilder hex = new StringBuilder();
        // Masking gives 0 to 255, so each byte becomes exactly two digits and 32 bytes make the 64
        // characters SignedCatalog.identity accepts.
        for (byte value : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return new Identity(hex.toString(), size);
    }

    /**
     * Applies the GDIFF patch to base. The output is counted as it is written, so a cancel stops
     * the work and an output longer than the target is refused at once; any failure deletes it.
     */
    static File reconstruct(File base, File patch, File dir, Expected expected, BooleanSupplier cancelled,
            Progress progress) throws IOException {
        // Named by the target hash, so another rebuild of the same target reuses the same path.
        File target = new File(dir, expected.target.sha256 + ".apk");
        long total = expected.target.size;
        // An array, because the anonymous stream below cannot assign a local variable.
        long[] written = {0};
        boolean done = false;
        try (RandomAccessFile source = new RandomAccessFile(base, "r");
                InputStream input = new FileInputStream(patch);
                OutputStream output = new FilterOutputStream(new FileOutputStream(target)) {
                    @Override public void write(byte[] bytes, int offset, int length) throws IOException {
                        if (cancelled.getAsBoolean()) throw new InterruptedIOException("Cancelled");
                        // Checked before writing: with total 310000 and 309990 already written, a
                        // 20-byte write throws and writes none of it.
                        if (written[0] + length > total) throw new IOException("Rebuilt APK too large");
                        out.write(bytes, offset, length);
                        written[0] += length;
                        progress.update(written[0], total);
                    }
                    @Override public void write(int value) throws IOException {
                        // Single bytes go through the counting path too, so no byte escapes the
                        // cancel and size checks.
                        write(new byte[]{(byte) value}, 0, 1);
                    }
                }) {
            new GDiffPatcher().patch(new RandomAccessFileSeekableSource(source), input, output);
            // The patch can end early, for example 310000 bytes written against a total of 310001.
            if (written[0] != total) throw new IOException("Rebuilt APK too short");
            done = true;
        } finally {
            // done stays false on any exception, cancel included, so no partial APK is left
            // behind.
            if (!done) target.delete();
        }
        return target;
    }
}
