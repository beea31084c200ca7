/*
 * Robolectric tests for RampRecorder.share, DiagnosticFiles.prune and DiagnosticProvider. Each
 * test gets a new activity, a recorder built from it and a files/logs folder, while reports land
 * in the cache's report folder. The share tests read the archive back through the content
 * resolver, and the provider test covers naming, size, read-only access, bad names and a foreign
 * authority.
 */
package com.rensania.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.godotengine.godot.Godot;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RampRecorderTest {
    private Application app;
    private Activity activity;
    private RampRecorder recorder;
    private File logs;

    @Before public void setUp() {
        // The activity belongs to this Application, so both share the same files and cache
        // directories.
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        recorder = new RampRecorder(new Godot(activity));
        logs = new File(app.getFilesDir(), "logs");
        logs.mkdirs();
    }

    private File reports() { return new File(app.getCacheDir(), DiagnosticFiles.REPORT_DIR); }

    @Test public void shareZipsTheListedFilesAndOffersTheReport() throws Exception {
        Files.writeString(new File(logs, "rr-crash-trace.jsonl").toPath(), "{\"t\":1}\n");
        Files.writeString(new File(logs, "rr-diagnostic-report.json").toPath(), "{}");
        // secret.txt is not a listed name and must stay out of the archive.
        Files.writeString(new File(logs, "secret.txt").toPath(), "no");
        assertTrue(recorder.share(logs.getPath()));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/zip", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Takes the only report, since this test writes exactly one.
        String name = reports().list()[0];
        // The authority is the package name followed by .diagnostics.
        assertEquals("content://com.ramp_rivals.myapp.diagnostics/" + name, uri.toString());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        List<String> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(app.getContentResolver().openInputStream(uri))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) entries.add(entry.getName());
        }
        // Only the two listed files, in the order the names are listed.
        assertEquals(List.of("rr-crash-trace.jsonl", "rr-diagnostic-report.json"), entries);
    }

    @Test public void aFolderOutsideFilesOrAFileOverItsCapGivesNoReport() throws Exception {
        // A path like files2 shares the files directory's text as a prefix yet lies outside it, so
        // share must refuse it.
        File sibling = new File(app.getFilesDir().getPath() + "2");
        sibling.mkdirs();
        Files.writeString(new File(sibling, "rr-diagnostic-report.json").toPath(), "{}");
        assertFalse(recorder.share(sibling.getPath()));

        // One byte over the error file's cap makes the whole share fail.
        Files.write(new File(logs, "rr-crash-errors.jsonl").toPath(), new byte[DiagnosticFiles.ERROR_LIMIT + 1]);
        assertFalse(recorder.share(logs.getPath()));
        String[] left = reports().list();
        // The list is null when the report folder was never created.
        assertTrue(left == null || left.length == 0);
        // Neither failure may start a chooser.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void pruneKeepsTheNewestThree() throws Exception {
        reports().mkdirs();
        for (int index = 1; index <= 5; index++) {
            File report = new File(reports(), "report-" + UUID.randomUUID() + ".zip");
            Files.write(report.toPath(), new byte[1]);
            // Times of 1000000 to 5000000 ms, so the newest three are 3000000, 4000000 and
            // 5000000.
            report.setLastModified(1_000_000L * index);
        }
        DiagnosticFiles.prune(app.getCacheDir(), 3);
        File[] left = reports().listFiles();
        assertEquals(3, left.length);
        for (File report : left) assertTrue(report.lastModified() >= 3_000_000L);
    }

    @Test public void providerServesAReportReadOnly() throws Exception {
        reports().mkdirs();
        String name = "report-" + UUID.randomUUID() + ".zip";
        Files.write(new File(reports(), name).toPath(), new byte[]{1, 2, 3});
        ContentResolver resolver = app.getContentResolver();
        Uri uri = Uri.parse("content://com.ramp_rivals.myapp.diagnostics/" + name);
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The display name is fixed, whatever the file is called.
            assertEquals("Ramp-Rivals-diagnostic.zip", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(3, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (InputStream input = resolver.openInputStream(uri)) {
            assertArrayEquals(new byte[]{1, 2, 3}, input.readAllBytes());
        }
        // Opening for writing is refused.
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(uri, "w"));
        // A name with ".." is refused.
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(
                Uri.parse("content://com.ramp_rivals.myapp.diagnostics/report-..zip")));
        Robolectric.setupContentProvider(DiagnosticProvider.class, "other.diagnostics");
        // A provider registered under another authority answers null for the same file.
        assertNull(resolver.query(Uri.parse("content://other.diagnostics/" + name), null, null, null, null));
        // Delete, insert and update are unsupported.
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(uri, null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(uri, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(uri, null, null, null));
    }
}
