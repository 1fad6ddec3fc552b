/*
 * Resolves a relative path against a storage root chosen by FileType and hands the reading and
 * writing to FileUtils. init must run first, because root() uses the stored context.
 */
package com.meldelix.core.localstorage.fileaccess;

import android.content.Context;

import com.meldelix.core.util.FileUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes text files by path relative to one of the app's storage roots.
 */
public class FileAccess {

    public enum FileType {
        EXTERNAL_CACHE
    }

    private Context mContext;

    public void init(Context context) {
        mContext = context;
    }

    /**
     * @return the file's text, or null when it is absent
     */
    public String readFileText(String path, FileType type) {
        return FileUtils.readTextFile(new File(root(type), path));
    }

    /**
     * Writes UTF-8 text, replacing any existing content and creating missing parent directories.
     * Returns false when creating the directories or writing fails.
     */
    public boolean saveToFile(String path, String text, FileType type) {
        File file = new File(root(type), path);
        return FileUtils.saveToFile(file.getParentFile(), file.getName(), text.getBytes(StandardCharsets.UTF_8), false);
    }

    private File root(FileType type) {
        // EXTERNAL_CACHE is the only root
        return mContext.getExternalCacheDir();
    }
}
