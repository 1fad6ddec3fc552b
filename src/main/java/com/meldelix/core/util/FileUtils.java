/*
 * Static helpers over java.io and java.nio for reading UTF-8 text and writing bytes. Failures are
 * logged and returned as null or false rather than thrown.
 */
package com.meldelix.core.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Small file helpers for reading and writing text and bytes.
 */
public final class FileUtils {

    private static final String TAG = "FileUtils";

    private FileUtils() {
    }

    /**
     * @return the file's text, or null when it is absent or unreadable
     */
    public static String readTextFile(File file) {
        // A missing path, or a path that names a directory, returns null without logging. Only the
        // log tells an unreadable file apart from an absent one.
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Creates the directory path under base (base itself when path is empty).
     *
     * @return true when the directory exists afterwards
     */
    public static boolean createDirectories(File base, String path) {
        File dir = (path == null || path.isEmpty()) ? base : new File(base, path);
        // An existing directory counts as success, and mkdirs also creates missing parents. If a
        // plain file already sits at the path, both checks fail and the result is false.
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Writes (or appends) the bytes to dir/name.
     *
     * @return true when written
     */
    public static boolean saveToFile(File dir, String name, byte[] data, boolean append) {
        // Makes sure dir itself exists; the empty path makes createDirectories check dir directly.
        if (!createDirectories(dir, "")) {
            return false;
        }
        OutputStream out = null;
        try {
            // With append false, an existing file is truncated; with true, the bytes are added at
            // its end.
            out = new FileOutputStream(new File(dir, name), append);
            out.write(data);
            return true;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        } finally {
            // Closing in finally releases the file handle even when the write fails. A failure to
            // close is only logged and leaves the returned result as it was.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
    }
}
