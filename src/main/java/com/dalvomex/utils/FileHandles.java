/*
 * Static factories that build a FileHandle for each storage kind and wrap one in the locking
 * ConcurrentFileHandle.
 */
package com.dalvomex.utils;

import java.io.File;

public final class FileHandles {
    enum FileType {
        ASSETS,     // Only for reading
        SDCARD,
        FILES,
        ABSOLUTE,
        CACHE
    }


    private FileHandles() {
    }

    public static FileHandle assets(String fileName) {
        return new FileHandle(fileName, FileType.ASSETS);
    }

    public static FileHandle sdcard(String fileName) {
        return new FileHandle(fileName, FileType.SDCARD);
    }

    public static FileHandle files(String fileName) {
        return new FileHandle(fileName, FileType.FILES);
    }

    public static FileHandle absolute(File file) {
        return new FileHandle(file, FileType.ABSOLUTE);
    }

    /**
     * Builds a child path under dir's file; the child is always ABSOLUTE, whatever kind dir has.
     */
    public static FileHandle absolute(FileHandle dir, String fileName) {
        return new FileHandle(new File(dir.getFile(), fileName), FileType.ABSOLUTE);
    }

    public static FileHandle cache(String fileName) {
        return new FileHandle(fileName, FileType.CACHE);
    }

    /**
     * An existing wrapper is returned as is, so wrapping twice adds no second lock; for a plain
     * handle each call makes a new wrapper with its own lock, so two wrappers of one handle don't
     * exclude each other.
     */
    public static FileHandle synchronizedHandle(FileHandle handle) {
        if (handle instanceof FileHandle.ConcurrentFileHandle) {
            return handle;
        } else {
            return new FileHandle.ConcurrentFileHandle(handle);
        }
    }
}
