/*
 * Returns the installed APK file from ApplicationInfo.sourceDir, or throws IOException when split
 * APKs are installed or that file is absent.
 */
package com.rensania.updater;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.io.IOException;

/** The installed APK, the base that a delta patch rebuilds from. */
final class InstalledApk {
    private InstalledApk() {}

    /** A patch applies to one whole APK, so a split install has no usable base. */
    static File monolithicBase(Context context) throws IOException {
        ApplicationInfo info = context.getApplicationInfo();
        if (info.splitSourceDirs != null && info.splitSourceDirs.length > 0)
            throw new IOException("Installed as split APKs");
        // A null sourceDir and a path that is not a regular file end in the same exception.
        File base = info.sourceDir == null ? null : new File(info.sourceDir);
        if (base == null || !base.isFile()) throw new IOException("Installed APK missing");
        return base;
    }
}
