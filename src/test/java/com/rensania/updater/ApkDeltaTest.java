package com.rensania.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

    static ApkDelta.Identity identity(byte[] bytes) throws Exception {
        return new ApkDelta.Identity(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)),
                bytes.length);
    }

    private File write(String name, byte[] bytes) throws IOException {
        return Files.write(folder.getRoot().toPath().resolve(name), bytes).toFile();
    }

    @Test public void gdiffPatchRebuildsTheTargetAndRefusesAWrongSize() throws Exception {
        byte[] base = new byte[300_000];
        new Random(1).nextBytes(base);
        byte[] target = new byte[320_000];
        System.arraycopy(base, 0, target, 0, 150_000);
        new Random(2).nextBytes(target);
        System.arraycopy(base, 0, target, 0, 100_000);
        System.arraycopy(base, 120_000, target, 140_000, 180_000);
        File baseFile = write("base.apk", base), patch = write("p.gdiff", new Delta().compute(base, target));
        File dir = folder.newFolder("out");
        long[] last = new long[2];

        ApkDelta.Expected expected = new ApkDelta.Expected(identity(base), identity(new byte[0]), identity(target));
        File rebuilt = ApkDelta.reconstruct(baseFile, patch, dir, expected, () -> false,
                (done, total) -> { last[0] = done; last[1] = total; });
        assertArrayEquals(target, Files.readAllBytes(rebuilt.toPath()));
        assertEquals(target.length, last[0]);
        assertEquals(target.length, last[1]);
        assertEquals(expected.target.sha256, ApkDelta.fingerprint(rebuilt, () -> false).sha256);
        rebuilt.delete();

        for (long size : new long[]{target.length - 1, target.length + 1}) {
            ApkDelta.Expected wrong = new ApkDelta.Expected(expected.base, expected.patch,
                    new ApkDelta.Identity(expected.target.sha256, size));
            assertThrows(IOException.class, () -> ApkDelta.reconstruct(baseFile, patch, dir, wrong, () -> false,
                    (done, total) -> {}));
            assertEquals(0, dir.list().length);
        }
    }

    @Test public void cancelStopsTheRebuildAndTheFingerprint() throws Exception {
        byte[] base = new byte[400_000];
        new Random(3).nextBytes(base);
        byte[] target = base.clone();
        target[200_000] ^= 1;
        File baseFile = write("base.apk", base), patch = write("p.gdiff", new Delta().compute(base, target));
        File dir = folder.newFolder("out");
        boolean[] cancelled = {false};
        ApkDelta.Expected expected = new ApkDelta.Expected(identity(base), identity(new byte[0]), identity(target));
        assertThrows(InterruptedIOException.class, () -> ApkDelta.reconstruct(baseFile, patch, dir, expected,
                () -> cancelled[0], (done, total) -> cancelled[0] = true));
        assertFalse(new File(dir, expected.target.sha256 + ".apk").exists());
        assertThrows(InterruptedIOException.class, () -> ApkDelta.fingerprint(baseFile, () -> true));
    }
}
