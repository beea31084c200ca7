package com.rensania.recorder;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Serves individual diagnostic zip files from the app-private cache, read-only. */
public final class DiagnosticProvider extends ContentProvider {
    private File file(Uri uri) throws FileNotFoundException {
        try {
            if (!"content".equals(uri.getScheme()) || !(getContext().getPackageName() + ".diagnostics").equals(uri.getAuthority())
                    || uri.getPathSegments().size() != 1) throw new IOException("Invalid report URI");
            File target = DiagnosticFiles.sharedFile(getContext().getCacheDir(), uri.getLastPathSegment());
            if (!target.isFile()) throw new IOException("Missing report");
            return target;
        } catch (IOException wrapped) { throw new FileNotFoundException("Diagnostic report unavailable"); }
    }
    @Override public String getType(Uri uri) { return "application/zip"; }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"r".equals(mode)) throw new FileNotFoundException("Read-only diagnostic report");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        try {
            File target = file(uri);
            // With no projection the cursor carries the display name and size; any other requested
            // column stays null in the single row.
            String[] names = projection == null ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : projection;
            MatrixCursor cursor = new MatrixCursor(names, 1);
            Object[] row = new Object[names.length];
            for (int index = 0; index < names.length; index++)
                if (OpenableColumns.DISPLAY_NAME.equals(names[index])) row[index] = "Ramp-Rivals-diagnostic.zip";
                else if (OpenableColumns.SIZE.equals(names[index])) row[index] = target.length();
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException unavailable) { return null; }
    }
    @Override public boolean onCreate() { return true; }
    /**
     * All write operations are refused, keeping the provider read-only.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("Read only"); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException("Read only"); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException("Read only"); }
}
