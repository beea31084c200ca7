/*
 * Guards file access for diagnostic reports: it confirms a diagnostic directory lies inside the
 * app's private files, admits only the listed file names when they are not symbolic links, caps
 * how many bytes each kind of file may contribute, and finds and prunes report zips in a cache
 * subdirectory. The caller pairs source with limit and copy so each listed file is copied up to
 * its own cap.
 */
package com.rensania.recorder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

final class DiagnosticFiles {
    static final String REPORT_DIR = "rr-diagnostics";
    static final int TRACE_LIMIT = 1024 * 1024, EXIT_TRACE_LIMIT = 512 * 1024, ERROR_LIMIT = 256 * 1024, MANIFEST_LIMIT = 16 * 1024;
    static final String[] NAMES = {"rr-crash-trace.jsonl", "rr-crash-trace.previous.jsonl", "rr-crash-trace.older.jsonl",
        "rr-crash-errors.jsonl", "rr-crash-errors.previous.jsonl", "rr-crash-errors.older.jsonl", "rr-diagnostic-report.json"};

    static File checkedRoot(File root, File filesRoot) throws IOException {
        File candidate = root.getCanonicalFile(), files = filesRoot.getCanonicalFile();
        // The separator suffix stops a sibling such as "/data/files2" from passing as a child of
        // "/data/files"; a root equal to the files directory itself is also accepted.
        if (!candidate.isDirectory() || !(candidate.equals(files) || candidate.getPath().startsWith(files.getPath() + File.separator))) {
            throw new IOException("Diagnostic directory outside private app files");
        }
        return candidate;
    }

    static File source(File root, String name) throws IOException {
        if (!Arrays.asList(NAMES).contains(name)) throw new IOException("Unlisted diagnostic file");
        File source = new File(root, name);
        // A canonical path that differs from the absolute path means a symbolic link resolved
        // somewhere else, so the file is refused.
        if (!source.getCanonicalFile().equals(source.getAbsoluteFile())) throw new IOException("Symbolic diagnostic file");
        return source;
    }

    /**
     * Trace files ("rr-crash-trace…") get 1 MiB, error files 256 KiB, and anything else, in
     * practice the report json, 16 KiB.
     */
    static int limit(String name) { return name.startsWith("rr-crash-trace") ? TRACE_LIMIT : name.startsWith("rr-crash-errors") ? ERROR_LIMIT : MANIFEST_LIMIT; }

    static long copy(InputStream source, OutputStream destination, int limit) throws IOException {
        byte[] buffer = new byte[8192];
        int total = 0;
        while (total < limit) {
            int read = source.read(buffer, 0, Math.min(buffer.length, limit - total));
            if (read == -1) break;
            destination.write(buffer, 0, read);
            total += read;
        }
        // Reads one byte past the cap: the return is the byte count if the source ended within the
        // limit, or -1 if more data remained, e.g. limit 16384 with a 20000-byte source gives -1.
        return source.read() == -1 ? total : -1;
    }

    static File sharedFile(File cacheRoot, String name) throws IOException {
        // Only "report-" plus 36 hex-or-hyphen characters plus ".zip" passes, so the name can hold
        // no path separators.
        if (name == null || !name.matches("report-[0-9a-f-]{36}\\.zip")) throw new IOException("Invalid report name");
        File directory = cacheDirectory(cacheRoot);
        File target = new File(directory, name);
        if (!target.getCanonicalFile().equals(target.getAbsoluteFile())) throw new IOException("Symbolic report");
        return target;
    }

    private static File cacheDirectory(File cacheRoot) throws IOException {
        File directory = new File(cacheRoot.getCanonicalFile(), REPORT_DIR);
        if (!directory.getCanonicalFile().equals(directory.getAbsoluteFile())) throw new IOException("Symbolic report directory");
        return directory;
    }

    static void prune(File cacheRoot, int keep) throws IOException {
        // listFiles returns null when the directory is absent or unreadable, which is handled as
        // nothing to prune.
        File[] files = cacheDirectory(cacheRoot).listFiles((directory, name) -> name.matches("report-[0-9a-f-]{36}\\.zip"));
        if (files == null) return;
        // Newest first, so indexes from keep upward are the older archives; the first failed
        // delete stops pruning with an exception.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
        for (int index = keep; index < files.length; index++)
            if (!files[index].delete()) throw new IOException("Cannot remove diagnostic archive");
    }
}
