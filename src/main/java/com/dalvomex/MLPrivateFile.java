package com.dalvomex;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.FileHandle;
import com.dalvomex.utils.MLUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client-side record of a file or directory in private cloud storage. Metadata comes from server
 * JSON through mergeServer. isDirty stays true until a server result (upload, create, move, copy
 * or metadata) has been merged.
 */
public class MLPrivateFile {

    private String localPath; // Path of local file
    private String remotePath; // Remote file path in server
    private String encoding = "utf-8"; // encoding of the file

    private String size;
    private long bytes;
    private Date createdAt;
    private Date updatedAt; // Same as lastModifyTime
    private boolean isDir; // if directory is true
    private List<MLPrivateFile> subFiles; // Sub Files for directory
    private int type; // type of file
    private boolean isDeleted = false; // If it is already deleted
    private boolean isDirty = true; // If it contains all information
    private String taskName; // The name of task(upload or download operation)
    private byte[] encryptData; // The ciphertext of encryption operation
    private String hash; // file hash key
    private String contentType; // the content mime-type of file

    private String url; // The share url
    private String visibility;

    public static final int TYPE_FILE = 0;
    public static final int TYPE_DIRECTORY = 1;

    static final String FIELD_HASH = "hash";
    static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    private static final String FIELD_SIZE = "size";
    private static final String FIELD_BYTES = "bytes";
    private static final String FIELD_PATH = "path";
    private static final String FIELD_IS_DIR = "is_dir";
    private static final String FIELD_CREATED_AT = "createdAt";
    private static final String FIELD_UPDATED_AT = "updatedAt";
    private static final String FIELD_IS_SHARED = "isShared";
    private static final String FIELD_CONTENTS = "contents";
    private static final String FIELD_SHARED_FROM = "shared_from";
    private static final String FIELD_URL = "url";
    private static final String FIELD_VISIBILITY = "visibility";
    private static final String FIELD_CONTENT_TYPE = "Content-Type";

    private MLPrivateFile() {
    }

    /**
     * Constructs a new MLPrivateFile with a remote filename.
     */
    private MLPrivateFile(String remotePath) {
        this();
        this.remotePath = remotePath;
    }

    /**
     * Creates a {@link MLPrivateFile}, where external data is from a file on the
     * device.
     *
     * @param localFilePath The local file path from which to create the MLPrivateFile.
     * @param remotePath The remote name of the MLPrivateFile.
     */

    public static MLPrivateFile createFile(String localFilePath, String remotePath) {
        MLPrivateFile privateFile = new MLPrivateFile(remotePath);
        privateFile.localPath = localFilePath;
        privateFile.type = TYPE_FILE;
        return privateFile;
    }

    /**
     * Creates a {@link MLPrivateFile} that only refers to a remote path.
     *
     * @param remotePath The remote name of the MLPrivateFile.
     */
    public static MLPrivateFile createFile(String remotePath) {
        MLPrivateFile privateFile = new MLPrivateFile(remotePath);
        privateFile.type = TYPE_FILE;
        return privateFile;
    }

    /**
     * Creates a {@link MLPrivateFile} that represents a directory.
     *
     * @param remotePath The remote name of the MLPrivateFile.
     */
    public static MLPrivateFile createDirectory(String remotePath) {
        MLPrivateFile privateFile = new MLPrivateFile(remotePath);
        privateFile.type = TYPE_DIRECTORY;
        return privateFile;
    }

    static FileHandle getCacheHandle() {
        return DalvoMex.getSubCacheDir("files");
    }

    static FileHandle getFilesHandle() {
        return DalvoMex.getSubFileDir("files");
    }

    /**
     * Path of local file
     */
    public String getLocalPath() {
        return localPath;
    }

    /**
     * remote file path in server
     */
    public String getRemotePath() {
        return remotePath;
    }

    /*package*/ String getRemotePathWithSlash() {
        // Adds a leading slash only when it is missing, and null stays null. For example,
        // "docs/a.txt" becomes "/docs/a.txt" and "/docs/a.txt" is returned unchanged.
        if (remotePath != null && !remotePath.startsWith("/")) {
            return "/" + remotePath;
        }
        return remotePath;
    }

    /*package*/ String getRemotePathWithoutSlash() {
        // Strips exactly one leading slash, so "//a" becomes "/a". replaceFirst takes a regex, but
        // "/" has no special meaning in one.
        if (remotePath != null && remotePath.startsWith("/")) {
            return remotePath.replaceFirst("/", "");
        }
        return remotePath;
    }

    /**
     * Encoding of the file
     */
    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /**
     * Returns a copy so callers cannot change the stored date. Returns null when the server never
     * sent one.
     */
    public Date getCreatedAt() {
        if (createdAt == null) {
            return null;
        }
        return new Date(createdAt.getTime());
    }

    public Date getUpdatedAt() {
        if (updatedAt == null) {
            return null;
        }
        return new Date(updatedAt.getTime());
    }

    /**
     * Indicating whether the file is a directory
     */
    public boolean isDirectory() {
        return isDir;
    }

    // Copies the metadata fields present in the server response
    private void mergeServer(JSONObject obj) {

        // Only keys present in the response overwrite fields. Absent keys keep their earlier
        // values, so a partial response does not clear metadata.
        try {
            if (obj.has(FIELD_SIZE)) {
                size = obj.getString(FIELD_SIZE);
            }
            if (obj.has(FIELD_BYTES)) {
                bytes = obj.getLong(FIELD_BYTES);
            }
            // A path already set by the caller wins over the server's path. The server value is
            // used only when none was given.
            if (remotePath == null) {
                if (obj.has(FIELD_PATH)) {
                    remotePath = obj.getString(FIELD_PATH);
                }
            }
            if (obj.has(FIELD_IS_DIR)) {
                isDir = obj.getBoolean(FIELD_IS_DIR);
            }
            if (obj.has(FIELD_CREATED_AT)) {
                String strCreatedAt = obj.getString(FIELD_CREATED_AT);
                if (strCreatedAt != null) {
                    createdAt = MLUtils.stringToDate(strCreatedAt);
                }
            }
            if (obj.has(FIELD_UPDATED_AT)) {
                String strUpdatedAt = obj.getString(FIELD_UPDATED_AT);
                if (strUpdatedAt != null) {
                    updatedAt = MLUtils.stringToDate(strUpdatedAt);
                    // When only updatedAt is present, createdAt falls back to the same Date
                    // object.
                    if (createdAt == null) {
                        createdAt = updatedAt;
                    }
                }
            }
            if (obj.has(FIELD_HASH)) {
                hash = obj.getString(FIELD_HASH);
            }
            if (obj.has(FIELD_CONTENT_TYPE)) {
                contentType = obj.getString(FIELD_CONTENT_TYPE);
            }
        } catch (JSONException e) {
            // Wrongly typed values, such as a non-numeric "bytes", surface as the handler's
            // runtime exception instead of a checked JSONException.
            throw MLExceptionHandler.parseJsonError(e);
        }

    }

    /*package*/ void handleFileUploadResult(JSONObject response) {
        mergeServer(response);
        isDirty = false;
        // Clearing the task name means a later cancel(this) finds nothing to cancel for this file.
        taskName = null;
    }

    /*package*/ void handleFileDownloadResult(String localPath) {
        isDirty = false;
        taskName = null;
        this.localPath = localPath;
    }


    /**
     * Cancels the pending task and records the new task name
     *
     * @param taskName the name of task(upload or download operation)
     */
    /*package*/ void prepareUploadOrDownload(String taskName) {
        // Any earlier upload or download of this file is cancelled first, so only one task per
        // file is tracked under taskName.
        MLPrivateFileManager.cancel(this);
        this.taskName = taskName;
    }

    // update after directory creation
    /*package*/ void handleDirectoryCreatedResult(JSONObject response) {
        // update metadata
        mergeServer(response);
        isDirty = false;
    }

    /*package*/ void handleMoveFileResult(MLPrivateFile file,JSONObject response) {
        // update metadata
        mergeServer(response);
        isDirty = false;
    }

    /*package*/ void handleCopyFileResult(MLPrivateFile file,JSONObject response) {
        // update metadata
        mergeServer(response);
        isDirty = false;
    }

    /*package*/ void handleShareResult(JSONObject response) {
        // url and visibility are set independently. A missing key keeps the previous share value.
        if (response.has(FIELD_URL)) {
            try {
                url = response.getString(FIELD_URL);
            } catch (JSONException e) {
                throw MLExceptionHandler.parseJsonError(e);
            }
        }

        if (response.has(FIELD_VISIBILITY)) {
            try {
                visibility = response.getString(FIELD_VISIBILITY);
            } catch (JSONException e) {
                throw MLExceptionHandler.parseJsonError(e);
            }
        }
    }

    /*package*/ void handleDeleteResult(JSONObject response) {
        // The response is not read. Only the local flag changes, and all metadata fields are kept.
        isDeleted = true;
    }


    /*package*/ void handleGetMetaData(JSONObject response) {
        mergeServer(response);
        isDirty = false;

        // Children are rebuilt whenever "contents" is present, so an empty array clears them. A
        // missing array leaves subFiles from any earlier call as it was.
        if (response.has(FIELD_CONTENTS)) {
            try {
                JSONArray array = response.getJSONArray(FIELD_CONTENTS);
                int size = array.length();
                subFiles = new ArrayList<MLPrivateFile>();
                if (size > 0) {
                    for (int i = 0; i < size; ++i) {
                        JSONObject obj = array.getJSONObject(i);
                        boolean isDir = obj.optBoolean(FIELD_IS_DIR);
                        String remotePath = obj.optString(FIELD_PATH);
                        // Child paths are decoded before use, so "a%20b.txt" becomes "a b.txt".
                        // optString yields "" when the path key is absent.
                        remotePath = Uri.decode(remotePath);
                        MLPrivateFile child;
                        // A missing is_dir flag reads as false, so such a child is created as a
                        // file.
                        if (isDir) {
                            child = MLPrivateFile.createDirectory(remotePath);
                        } else {
                            child = MLPrivateFile.createFile(remotePath);
                        }
                        // The child's remotePath is already set, so mergeServer keeps the decoded
                        // path and does not replace it with the raw one.
                        child.mergeServer(obj);
                        child.isDirty = false;
                        subFiles.add(child);
                    }
                }
            } catch (JSONException e) {
                throw MLExceptionHandler.parseJsonError(e);
            }
        }
    }

    /**
     * Get children files, only for directory.
     * If it is file or not set the list argument, it is always null.
     *
     * @return sub files
     */
    public List<MLPrivateFile> getChildren() {
        if (subFiles == null) {
            return null;
        }
        // Read-only view over the current list. A later metadata result assigns a new list, and a
        // view handed out earlier does not follow it.
        return Collections.unmodifiableList(subFiles);
    }

    /**
     * Indicating whether the children files exist.
     */
    public boolean hasChildren() {
        return subFiles != null && !subFiles.isEmpty();
    }

    /**
     * Type of the file, {@link #TYPE_FILE} or {@link #TYPE_DIRECTORY}
     */
    /*package*/ int getType() {
        return type;
    }

    /**
     * Indicating whether it is already deleted
     */
    public boolean isDeleted() {
        return isDeleted;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(MLPrivateFile.class.getSimpleName());
        sb.append(" [");
        sb.append(FIELD_SIZE).append(" = ").append(size).append(" , ");
        sb.append(FIELD_BYTES).append(" = ").append(bytes).append(" , ");
        sb.append(FIELD_PATH).append(" = ").append(remotePath).append(" , ");
        sb.append(FIELD_IS_DIR).append(" = ").append(isDir).append(" , ");
        sb.append(FIELD_CREATED_AT).append(" = ").append(createdAt).append(" , ");
        sb.append(FIELD_UPDATED_AT).append(" = ").append(updatedAt).append(" , ");
        sb.append(FIELD_HASH).append(" = ").append(hash).append(" , ");
        sb.append(FIELD_CONTENT_TYPE).append(" = ").append(contentType);
        sb.append("]");
        return sb.toString();
    }

    /**
     * Indicating whether it contains all information
     */
    public boolean isDirty() {
        return isDirty;
    }

    /**
     * Get the shared content url
     */
    public String getSharedUrl() {
        return url;
    }

    /**
     * Get the shared content visibility
     */
    public String getSharedVisiblity() {
        return visibility;
    }

    /*package*/ String getTaskName() {
        return taskName;
    }

    /*package*/ void handleEncryptResult(byte[] data) {
        encryptData = data;
    }

    /*package*/ byte[] getEncryptData() {
        return encryptData;
    }

    /**
     * Get the hash key of the file
     */
    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    /**
     * Return current mime type of file
     */
    /*package*/ String getMimeType() {
        String contentType = this.contentType;

        // Resolution order is the explicit contentType, then the remote path's extension via
        // MimeTypeMap, then application/octet-stream. For example, "docs/report.pdf" looks up
        // "pdf". A path with no dot, or one ending in a dot (empty extension), falls to the
        // default.
        if (TextUtils.isEmpty(contentType)) {
            String extension = "";
            if (getRemotePath() != null
                    && getRemotePath().lastIndexOf(".") != -1) {
                extension = getRemotePath().substring(getRemotePath().lastIndexOf(".") + 1);
                contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
            if (TextUtils.isEmpty(contentType)) {
                contentType = DEFAULT_MIME_TYPE;
            }
        }

        return contentType;
    }

    /**
     * The content mimetype of the file
     */
    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

}
