/*
 * An enum singleton that owns the one FileAccess instance shared by the app. Callers must still
 * call init on that instance before reading or writing.
 */
package com.meldelix.core.localstorage;

import com.meldelix.core.localstorage.fileaccess.FileAccess;

/**
 * Entry point to the app's local storage helpers.
 */
public enum LocalStorage {
    INSTANCE;

    private final FileAccess mFileAccess = new FileAccess();

    public FileAccess getFileAccessManager() {
        return mFileAccess;
    }
}
