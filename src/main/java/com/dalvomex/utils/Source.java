/*
 * Static factories that make an HttpHandle from a URL string and a FileHandle from a file path
 * through FileHandles.absolute.
 */
package com.dalvomex.utils;

import java.io.File;

public class Source {

    private Source() {}

    public static HttpHandle fromURL(String url) {
        return new HttpHandle(url);
    }

    public static FileHandle fromPath(String path) {
        return FileHandles.absolute(new File(path));
    }

}
