/*
 * Tests ApkDelta on synthetic files. base holds 300000 random bytes and target 310000 bytes that
 * share two runs with base, and Delta computes a GDIFF patch between them. The tests check an
 * exact rebuild with a final progress of size over size, and an empty output folder after a wrong
 * size or a cancel.
 */
package com.rensania.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.nothome.delta.Delta;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApkDeltaTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final byte[] base = new byte[300_000], target = new byte[310_000];
    private File baseFile, patch, dir;

    /**
     * Uses HexFormat, whose lowercase output matches fingerprint, as a separate check of its
     * hashing.
     */
    static ApkDelta.Identity identity(byte[] bytes) throws Exception {
        return new ApkDelta.Identity(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)),
                bytes.length);
    }

    /**
     * Fixed seeds give the same bytes on every call. The size argument can differ from the real
     * target length while the hash stays true.
     */
    private ApkDelta.Expected expected(long size) throws Exception {
        new Random(1).nextBytes(base);
        new Random(2).nextBytes(target);
        System.arraycopy(base, 0, target, 0, 100_000);
        // Target bytes 0 to 99999 copy base 0 to 99999, and 130000 to 309999 copy base 120000 to
        // 299999; the 30000 bytes between keep their own random content.
        System.arraycopy(base, 120_000, target, 130_000, 180_000);
        baseFile = Files.write(folder.getRoot().toPath().resolve("base.apk"), base).toFile();
        patch = Files.write(folder.getRoot().toPath().resolve("p.gdiff"), new Delta().compute(base, target)).toFile();
        dir = folder.newFolder();
        // reconstruct never reads the patch identity, so an empty array's identity is enough.
        return new ApkDelta.Expected(identity(base), identity(new byte[0]),
                new ApkDelta.Identity(identity(target).sha256, size));
    }

    @Test public void gdiffPatchRebuildsTheTargetByteForByte() throws Exception {
        ApkDelta.Expected expected = expected(target.length);
        long[] last = new long[2];
        File rebuilt = ApkDelta.reconstruct(baseFile, patch, dir, expected, () -> false,
                (done, total) -> { last[0] = done; last[1] = total; });
        assertArrayEquals(target, Files.readAllBytes(rebuilt.toPath()));
        // The last progress call is (310000, 310000).
        assertArrayEquals(new long[]{target.length, target.length}, last);
        assertEquals(expected.target.sha256, ApkDelta.fingerprint(rebuilt, () -> false).sha256);
    }

    @Test public void aWrongSizeOrACancelLeavesNoOutput() throws Exception {
        // One byte short makes the last write too large, and one over leaves the rebuild too
        // short.
        for (long size : new long[]{target.length - 1, target.length + 1}) {
            ApkDelta.Expected wrong = expected(size);
            assertThrows(IOException.class, () -> ApkDelta.reconstruct(baseFile, patch, dir, wrong, () -> false,
                    (done, total) -> {}));
            assertEquals(0, dir.list().length);
        }
        boolean[] cancelled = {false};
        ApkDelta.Expected expected = expected(target.length);
        assertThrows(InterruptedIOException.class, () -> ApkDelta.reconstruct(baseFile, patch, dir, expected,
                () -> cancelled[0], (done, total) -> cancelled[0] = true));
        assertEquals(0, dir.list().length);
        // A cancel that is already set stops hashing on the first chunk.
        assertThrows(InterruptedIOException.class, () -> ApkDelta.fingerprint(baseFile, () -> true));
    }
}
