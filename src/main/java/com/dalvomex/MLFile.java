/*
 * Represents a file stored on the server: its name, raw bytes, optional content type and the URL
 * the server assigns once it is saved. Files built from bytes start dirty; the upload and download
 * result handlers clear the dirty flag and the running task name and write the bytes to a cache
 * file under the "files" cache subdirectory. The task name links the file to MLFileManager, and
 * prepareUploadOrDownload cancels any earlier task before recording a new one. Local paths come
 * from the name, or from the last URL segment when the name is empty.
 */
package com.dalvomex;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.FileHandle;
import com.dalvomex.utils.FileHandles;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class MLFile {
    public static final String DEFAULT_NAME = "file";
    static final String KEY_URL = "url";
    static final String KEY_NAME = "name";
    public static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    private boolean isDirty;
    private String name;
    private byte[] data;
    private String contentType;
    private String url;
    private String taskName;

    /**
     * The size check runs first and reads data.length, so null data fails with
     * NullPointerException; the bytes are copied so later changes to the caller's array do not
     * alter the file.
     */
    public MLFile(String name, byte[] data, String contentType) {
        if (data.length > DalvoMex.Constants.MAX_MLFILE_BYTES) {
            throw new IllegalArgumentException(
                    String.format(
                            getClass().getSimpleName() + " must be less than %d bytes",
                            DalvoMex.Constants.MAX_MLFILE_BYTES));
        }
        if (name == null) {
            name = DEFAULT_NAME;
        }
        this.name = name;
        this.data = Arrays.copyOf(data, data.length);
        this.contentType = contentType;
        isDirty = true;
    }

    public MLFile(String name, byte[] data) {
        this(name, data, null);
    }

    public MLFile(byte[] data) {
        this(null, data, null);
    }

    public MLFile(byte[] data, String contentType) {
        this(null, data, contentType);
    }

    /**
     * Used for a file already on the server: data and contentType stay null and isDirty stays
     * false.
     */
    MLFile(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public boolean isDirty() {
        return isDirty;
    }

    /**
     * Bytes count as available when held in memory or when the cache file for this name or URL
     * exists.
     */
    public boolean isDataAvailable() {
        return data != null || (getFileCacheHandle().exist());
    }


    String getContentType() {
        return contentType;
    }

    byte[] getData() {
        return data;
    }

    public String getUrl() {
        return url;
    }

    static FileHandle getCacheHandle() {
        return DalvoMex.getSubCacheDir("files");
    }

    static FileHandle getFilesHandle() {
        return DalvoMex.getSubFileDir("files");
    }

    FileHandle getFileCacheHandle() {
        if (TextUtils.isEmpty(getName())) {
            if (!TextUtils.isEmpty(getUrl())) {
                // For a URL ending in "a/b/photo.png", the last segment "photo.png" names the
                // cache file.
                String[] urlPart = getUrl().split("/");
                return FileHandles.absolute(getCacheHandle(), localFileName(urlPart[urlPart.length - 1]));
            }
            return null;
        } else {
            return FileHandles.absolute(getCacheHandle(), localFileName(getName()));
        }
    }

    FileHandle getFileFilesHandle() {
        if (TextUtils.isEmpty(getName())) {
            if (!TextUtils.isEmpty(getUrl())) {
                String[] urlPart = getUrl().split("/");
                return FileHandles.absolute(getFilesHandle(), localFileName(urlPart[urlPart.length - 1]));
            }
            return null;
        } else {
            return FileHandles.absolute(getFilesHandle(), localFileName(getName()));
        }
    }

    private static String localFileName(String name) {
        // Keeps only the text after the last '/' or '\\', so "x\\..\\img.png" gives "img.png", and
        // replaces an empty result, "." or ".." with DEFAULT_NAME so the path stays inside the
        // chosen directory.
        String fileName = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        if (fileName.isEmpty() || ".".equals(fileName) || "..".equals(fileName)) {
            return DEFAULT_NAME;
        }
        return fileName;
    }

    String getMimeType() {
        String mime = getContentType();

        // An explicit content type wins; otherwise the extension after the last dot is looked up,
        // for example "photo.jpeg" gives "jpeg", and DEFAULT_MIME_TYPE is used when neither yields
        // a value.
        if (TextUtils.isEmpty(mime) && getName() != null &&
                getName().lastIndexOf(".") != -1) {
            String extension =
                    getName().substring(getName().lastIndexOf(".") + 1);
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }

        if (TextUtils.isEmpty(mime)) {
            mime = DEFAULT_MIME_TYPE;
        }
        return mime;
    }

    void handleFileUploadResult(JSONObject obj) {
        if (obj.has("name")) {
            try {
                name = obj.getString("name");
            } catch (JSONException e) {
                throw MLExceptionHandler.parseJsonError(e);
            }
        }
        if (obj.has("url")) {
            try {
                url = obj.getString("url");
            } catch (JSONException e) {
                throw MLExceptionHandler.parseJsonError(e);
            }
        }
        isDirty = false;
        taskName = null;

        // The cache handle is taken after name and url are updated, so the bytes are cached under
        // the name the server returned.
        FileHandle dataCacheFile = getFileCacheHandle();
        dataCacheFile.tryWriteBytes(data);
    }

    void handleFileDownloadResult(byte[] data) {
        // The downloaded array is stored without copying, unlike in the public constructors.
        this.data = data;
        isDirty = false;
        taskName = null;
        FileHandle dataCacheFile = getFileCacheHandle();
        dataCacheFile.tryWriteBytes(this.data);
    }

    void prepareUploadOrDownload(String taskName) {
        // The old task is cancelled before the new name is stored, because cancel finds it through
        // getTaskName.
        MLFileManager.cancel(this);
        this.taskName = taskName;
    }

    String getTaskName() {
        return taskName;
    }
}
