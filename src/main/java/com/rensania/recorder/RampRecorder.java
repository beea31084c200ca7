/*
 * A Godot plugin whose single script method, share, packs diagnostic files into a zip and hands it
 * to other apps. The given folder is checked by DiagnosticFiles against the app's files directory.
 * Only the names in DiagnosticFiles.NAMES are copied, each under its own byte cap, into a uniquely
 * named archive in the cache's report folder. Old reports are then pruned, and a chooser is
 * started for an ACTION_SEND intent whose content URI, under the package's .diagnostics authority,
 * ends with the archive's file name.
 */
package com.rensania.recorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;

/** Godot plugin that zips the game's diagnostic files and offers the report to other apps. */
public final class RampRecorder extends GodotPlugin {
    public RampRecorder(Godot godot) { super(godot); }
    @Override public String getPluginName() { return "RampRecorder"; }

    /**
     * Zips the listed files found in directory, keeps the three newest reports and opens the share
     * sheet on the new one through DiagnosticProvider. Any failure deletes the partial archive.
     */
    @UsedByGodot public boolean share(String directory) {
        Activity activity = getActivity();
        // No activity or no folder gives false before anything is written.
        if (activity == null || directory == null) return false;
        File archive = null;
        try {
            Context context = activity.getApplicationContext();
            File root = DiagnosticFiles.checkedRoot(new File(directory), context.getFilesDir());
            File cache = context.getCacheDir(), reports = new File(cache, DiagnosticFiles.REPORT_DIR);
            // A report folder that is missing and cannot be created ends in the catch, returning
            // false.
            if (!reports.isDirectory() && !reports.mkdirs()) throw new IOException("Report directory unavailable");
            archive = DiagnosticFiles.sharedFile(cache, "report-" + UUID.randomUUID() + ".zip");
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
                // The fixed list, not the folder listing, decides the contents, so other files in
                // the folder never enter the zip; absent names are skipped.
                for (String name : DiagnosticFiles.NAMES) {
                    File source = DiagnosticFiles.source(root, name);
                    if (!source.isFile()) continue;
                    zip.putNextEntry(new ZipEntry(name));
                    try (InputStream input = new FileInputStream(source)) {
                        // A result of -1 means the file ran past its cap; throwing sends control
                        // to the catch, which deletes the partial archive.
                        if (DiagnosticFiles.copy(input, zip, DiagnosticFiles.limit(name)) == -1)
                            throw new IOException("Diagnostic file over its cap");
                    }
                    zip.closeEntry();
                }
            }
            // Pruning after writing lets the new report count among the three kept.
            DiagnosticFiles.prune(cache, 3);
            Uri uri = Uri.parse("content://" + context.getPackageName() + ".diagnostics/" + archive.getName());
            Intent send = new Intent(Intent.ACTION_SEND).setType("application/zip")
                    .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(send, "Partager le rapport de diagnostic"));
            return true;
        } catch (Exception failure) {
            // The archive is still null when the failure came before it was named, so nothing is
            // deleted then.
            if (archive != null) archive.delete();
            return false;
        }
    }
}
