/*
 * Wraps one java.io.File together with a storage kind (SD card, app files, cache, assets or an
 * absolute path) and offers reading, writing, copying, moving and deleting on it. The constructors
 * resolve a name against the directory for that kind. Content reads and writes then open a stream
 * through getInputStream or getOutputStream and pass it to FileUtils helpers. An optional Base64
 * flag, held per handle, is applied on each string, byte or JSON write and undone on each matching
 * read, so a file must be read with the setting it was written with. The nested
 * ConcurrentFileHandle wraps another handle and routes its calls through a read-write lock.
 */
package com.dalvomex.utils;

import android.content.Context;
import android.util.Base64;

import com.dalvomex.MLLog;
import com.dalvomex.DalvoMex;
import com.dalvomex.exception.MLException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

public class FileHandle extends SourceHandle {
    private static final String TAG = "FileHandle";
    /**
     * The path this handle points at; the move and rename methods reassign it to the target's
     * File, so the handle follows its file after a successful move.
     */
    private File file;
    /**
     * Decides how the name was resolved and which branch the stream, delete and exist methods
     * take; it is assigned only in the constructors.
     */
    private FileHandles.FileType type;
    // -1 means plain content without Base64 encoding
    private int base64Type = -1;
    /**
     * Read once, when the class is first initialised, and later used for the files directory, the
     * cache directory and the AssetManager.
     */
    private final static Context sContext = DalvoMex.getApplicationContext();


    /**
     * Leaves file null and the encoding at its field default of plain content; a subclass using it
     * must assign file itself, as ConcurrentFileHandle does.
     */
    protected FileHandle(FileHandles.FileType type) {
        this.type = type;
    }

    /**
     * Resolves fileName against the directory that matches type: for FILES, "cfg/a.json" becomes
     * cfg/a.json under the app's files directory. SDCARD raises a RuntimeException when no card
     * directory is found; ABSOLUTE, ASSETS and any other type keep fileName as given.
     */
    FileHandle(String fileName, FileHandles.FileType type) {
        this.type = type;
        resetBase64Type();
        if (type == FileHandles.FileType.SDCARD) {
            File dir = FileUtils.getSDCardDir();
            if (dir == null)
                throw new RuntimeException("cannot found any sd card for using");
            file = new File(dir, fileName);
        } else if (type == FileHandles.FileType.FILES) {
            file = new File(sContext.getFilesDir(), fileName);
        } else if (type == FileHandles.FileType.CACHE)
            file = new File(sContext.getCacheDir(), fileName);
        else {
            file = new File(fileName);
        }
    }

    /**
     * Takes an already built File without resolving it, so type only steers the later stream,
     * exist and delete behaviour.
     */
    FileHandle(File file, FileHandles.FileType type) {
        this.file = file;
        this.type = type;
        resetBase64Type();
    }

    /**
     * The value goes straight into the flags argument of android.util.Base64, so 0
     * (Base64.DEFAULT) or Base64.NO_WRAP both switch encoding on; only -1 means plain content.
     */
    public void setBase64Type(int base64type) {
        base64Type = base64type;
    }

    public void resetBase64Type() {
        base64Type = -1;
    }

    public boolean isFile() {
        return file.isFile();
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    /**
     * Assets count as present without any lookup, so reads on a missing asset get past this check
     * and fail only when the asset stream is opened.
     */
    public boolean exist() {
        return type == FileHandles.FileType.ASSETS || file.exists();
    }

    public boolean notExist() {
        return !exist();
    }

    public File getFile() {
        return file;
    }

    public File[] listFiles() {
        return file.listFiles();
    }

    /**
     * Wraps each child of a directory in a handle from FileHandles.absolute; returns null, as
     * File.listFiles does, when the path is not a directory or cannot be listed.
     */
    public FileHandle[] listHandles() {
        File[] files = listFiles();
        if (files != null) {
            int len = files.length;
            FileHandle[] handles = new FileHandle[len];
            for (int i = 0; i < len; ++i) {
                handles[i] = FileHandles.absolute(files[i]);
            }
            return handles;
        }
        return null;
    }

    /**
     * Opens a new stream on every call; assets come from the AssetManager, every other listed type
     * from the file system.
     */
    public InputStream getInputStream() throws IOException {
        switch (type) {
            case ASSETS:
                // Asset paths are relative to the asset root, so the first slash of the canonical
                // path is dropped: "/fonts/a.ttf" is opened as "fonts/a.ttf".
                return sContext.getAssets().open(file.getCanonicalPath().replaceFirst("/", ""));
            case SDCARD:
            case FILES:
            case ABSOLUTE:
            case CACHE:
                return new FileInputStream(file);
            default:
                break;
        }
        // Reached only for a type not listed in the switch, in which case callers get null instead
        // of a stream.
        return null;
    }

    public OutputStream getOutputStream() throws IOException {
        return getOutputStream(false);
    }

    /**
     * append true writes after the existing content, false replaces it. Assets raise a
     * RuntimeException rather than an IOException, so the try-methods do not catch that refusal.
     */
    public OutputStream getOutputStream(boolean append) throws IOException {
        switch (type) {
            case ASSETS:
                throw new RuntimeException("no permission for writing");
            case SDCARD:
            case FILES:
            case ABSOLUTE:
            case CACHE:
                return FileUtils.getOutputStream(file, append);
            default:
                break;
        }
        return null;
    }

    /**
     * Assets are refused the same way as writes; for file-system types the result is whatever
     * FileUtils.deleteFile reports.
     */
    public boolean delete() {
        switch (type) {
            case ASSETS:
                throw new RuntimeException("no permission for deleting");
            case SDCARD:
            case FILES:
            case ABSOLUTE:
            case CACHE:
                return FileUtils.deleteFile(file);
            default:
                break;
        }
        return false;
    }

    /**
     * Unlike delete, no type check is made here, so even an ASSETS handle is passed straight to
     * FileUtils.
     */
    public void deleteDirectory() {
        FileUtils.recursiveDelete(file);
    }

    /**
     * Also skips the type check that delete makes.
     */
    public void deleteChildren() {
        FileUtils.deleteChildren(file);
    }


    public void writeString(String str) throws IOException {
        writeString(str, false);
    }


    /**
     * Each try-method wraps its throwing twin, logs an IOException and returns false;
     * RuntimeExceptions, such as the assets refusal, still propagate.
     */
    public boolean tryWriteString(String str) {
        try {
            writeString(str);
            return true;
        } catch (IOException e) {
            MLLog.e(TAG, e);
        }
        return false;
    }

    /**
     * With Base64 on, the string is turned into bytes with the platform default charset and
     * encoded, so the file holds only Base64 text. When appending, each call encodes just its own
     * piece, not the file as a whole.
     */
    public void writeString(String str, boolean append) throws IOException {
        if (base64Type == -1) {
            FileUtils.writeString(getOutputStream(append), str);
        } else {
            String newStr = Base64.encodeToString(str.getBytes(), base64Type);
            FileUtils.writeString(getOutputStream(append), newStr);
        }
    }

    public boolean tryWriteString(String str, boolean append) {
        try {
            writeString(str, append);
            return true;
        } catch (IOException e) {
            MLLog.e(TAG, e);
        }
        return false;
    }

    public void writeBytes(byte[] data) throws IOException {
        writeBytes(data, false);
    }

    public boolean tryWriteBytes(byte[] data) {
        try {
            writeBytes(data);
            return true;
        } catch (IOException e) {
            MLLog.e(TAG, e);
        }
        return false;
    }

    /**
     * Same pattern as writeString: the bytes are written as they are, or replaced by their Base64
     * encoding using base64Type as flags.
     */
    public void writeBytes(byte[] data, boolean append) throws IOException {
        if (base64Type == -1) {
            FileUtils.writeBytes(getOutputStream(append), data);
        } else {
            byte[] newData = Base64.encode(data, base64Type);
            FileUtils.writeBytes(getOutputStream(append), newData);
        }
    }

    public boolean tryWriteBytes(byte[] data, boolean append) {
        try {
            writeBytes(data, append);
            return true;
        } catch (IOException e) {
            MLLog.e(TAG, e);
        }
        return false;
    }

    public void writeJSONObject(JSONObject jsonObject) throws IOException {
        writeJSONObject(jsonObject, false);
    }

    public boolean tryWriteJSONObject(JSONObject jsonObject) {
        try {
            writeJSONObject(jsonObject);
            return true;
        } catch (IOException e) {
            MLLog.e(TAG, e);
        }
        return false;
    }

    /**
     * In Base64 mode the object's toString form is encoded and written as text, bypassing
     * FileUtils.writeJSONObject, which is why readJSONObject decodes through readString in that
     * mode.
     */
    public void writeJSONObject(JSONObject jsonObject, boolean append) throws IOException {
        if (base64Type == -1) {
            FileUtils.writeJSONObject(getOutputStream(append), jsonObject);
        } else {
            FileUtils.writeString(getOutputStream(append),
                    Base64.encodeToString(jsonObject.toString().getBytes(), base64Type));
        }
    }

    public boolean tryWriteJSONObject(JSONObject jsonObject, boolean append) {
        try {
            writeJSONObject(jsonObject, append);
            return true;
        } catch (IOException e) {
            MLLog.e(TAG, e);
        }
        return false;
    }

    /**
     * Returns false when the target already exists, otherwise copies and then deletes the source;
     * only on success does this handle take over the target's File, while its type stays
     * unchanged. true reports the copy; the delete's own result is not part of it.
     */
    public boolean moveTo(FileHandle target) {
        if (target.exist()) return false;
        boolean success = copyTo(target);
        if (success) {
            delete();
            file = target.file;
        }
        return success;
    }

    /**
     * Directory form of moveTo: recursive copy, then recursive delete of the source tree, then the
     * handle points at the target.
     */
    public boolean moveDirectoryTo(FileHandle target) {
        if (target.exist()) return false;
        boolean success = copyDirectoryTo(target);
        if (success) {
            deleteDirectory();
            file = target.file;
        }
        return success;
    }

    /**
     * Unlike moveTo, an existing target is an error here, raised as a RuntimeException instead of
     * a false return. Raw streams from both handles are used, so the target's own type decides
     * where it is written and no Base64 conversion happens: bytes are copied as stored.
     */
    public boolean copyTo(FileHandle target) {
        if (target.exist()) {
            throw new RuntimeException("file already exist");
        }
        try {
            FileUtils.copyTo(getInputStream(), target.getOutputStream());
            return true;
        } catch (IOException e) {
            MLLog.e(TAG, e);
        }
        return false;
    }

    /**
     * Walks the tree depth first: creates the target's directories, then for each child builds a
     * handle of the same name under target and either recurses or copies the file. Child results
     * are not collected, so true only means the source was an existing directory; a child name
     * that already exists under target makes copyTo throw.
     */
    public boolean copyDirectoryTo(FileHandle target) {
        if (isDirectory() && exist()) {
            // mkDirs returns false for a target that already exists, and that is ignored here, so
            // copying into an existing directory adds to its contents.
            target.mkDirs();
            FileHandle[] handles = listHandles();
            for (FileHandle fh : handles) {
                FileHandle newHandle = FileHandles.absolute(target, fh.file.getName());
                if (fh.isDirectory()) {
                    fh.copyDirectoryTo(newHandle);
                } else {
                    fh.copyTo(newHandle);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Same contract as copyTo, including the RuntimeException for an existing target, but the data
     * goes through FileUtils.copyLargeTo.
     */
    public boolean copyLargeTo(FileHandle target) {
        if (target.exist()) {
            throw new RuntimeException("file already exist");
        }
        try {
            FileUtils.copyLargeTo(getInputStream(), target.getOutputStream());
            return true;
        } catch (IOException e) {
            MLLog.e(TAG, e);
        }
        return false;
    }

    /**
     * Delegates to File.renameTo, whose success depends on the file system (it can fail across
     * mount points); only on success does the handle adopt the target's File.
     */
    public boolean renameTo(FileHandle target) {
        boolean success = file.renameTo(target.getFile());
        if (success) {
            file = target.file;
        }
        return success;
    }

    /**
     * Returns null both for a missing file and for a logged read error. CSV reading and writing
     * use the raw streams, so the Base64 setting does not apply to them.
     */
    public List<String[]> readCSV(String separator) {
        if (notExist()) {
            return null;
        }
        try {
            return FileUtils.readCSV(getInputStream(), separator);
        } catch (IOException e) {
            MLLog.e(TAG, e);
        }
        return null;
    }

    /**
     * Wraps the single row in a one-element list so it shares the list path below.
     */
    public void writeCSV(String[] data, String separator, boolean append) {
        List<String[]> list = new ArrayList<String[]>();
        list.add(data);
        writeCSV(list, separator, append);
    }

    public void writeCSV(List<String[]> data, String separator) {
        writeCSV(data, separator, false);
    }

    /**
     * An IOException is logged and not rethrown, so the caller gets no signal that the write
     * failed.
     */
    public void writeCSV(List<String[]> data, String separator, boolean append) {
        try {
            FileUtils.writeCSV(getOutputStream(append), data, separator);
        } catch (IOException e) {
            MLLog.e(TAG, e);
        }
    }

    /**
     * In Base64 mode the whole file is read as text, decoded, and the bytes are turned back into a
     * String with the platform default charset, mirroring writeString. Returns null when the file
     * does not exist.
     */
    @Override
    public String readString() throws MLException, IOException {
        if (notExist()) {
            return null;
        }
        if (base64Type == -1) {
            return FileUtils.readString(getInputStream());
        } else {
            String str = FileUtils.readString(getInputStream());
            byte[] strOri = Base64.decode(str, base64Type);
            return new String(strOri);
        }
    }

    /**
     * Null here means either a missing file or a logged IOException or MLException.
     */
    @Override
    public String tryReadString() {
        try {
            return readString();
        } catch (IOException e) {
            MLLog.e(TAG, e);
        } catch (MLException e) {
            MLLog.e(TAG, e);
        }
        return null;
    }

    /**
     * Reads through readBytes, so any Base64 encoding is undone before the bytes are decoded with
     * charset. The charset's display name is used as the lookup name, and an unsupported one
     * becomes a RuntimeException.
     */
    public String readString(Charset charset) throws MLException, IOException {
        if (notExist()) {
            return null;
        }
        byte[] data = readBytes();
        try {
            return new String(data, charset.displayName());
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public String tryReadString(Charset charset) {
        try {
            return readString(charset);
        } catch (MLException e) {
            MLLog.e(TAG, e);
        } catch (IOException e) {
            MLLog.e(TAG, e);
        }
        return null;
    }

    /**
     * Gives the raw bytes, or the Base64 decoding of the whole file when base64Type is set; null
     * for a missing file, which never happens for assets since they always count as existing.
     */
    @Override
    public byte[] readBytes() throws MLException, IOException {
        if (notExist()) {
            return null;
        }
        if (base64Type == -1) {
            return FileUtils.readBytes(getInputStream());
        } else {
            byte[] data = FileUtils.readBytes(getInputStream());
            return Base64.decode(data, base64Type);
        }
    }

    @Override
    public byte[] tryReadBytes() {
        try {
            return readBytes();
        } catch (MLException e) {
            MLLog.e(TAG, e);
        } catch (IOException e) {
            MLLog.e(TAG, e);
        }
        return null;
    }

    /**
     * Plain mode lets FileUtils parse the stream directly; Base64 mode decodes through readString
     * first. Unparsable content surfaces as a JSONException.
     */
    public JSONObject readJSONObject() throws IOException, MLException, JSONException {
        if (notExist()) {
            return null;
        }
        if (base64Type == -1) {
            return FileUtils.readJSONObject(getInputStream());
        } else {
            String str = readString();
            return new JSONObject(str);
        }
    }

    /**
     * Any of the three failures is logged and turned into null, the same value a missing file
     * gives.
     */
    public JSONObject tryReadJSONObject() {
        try {
            return readJSONObject();
        } catch (IOException e) {
            MLLog.e(TAG, e);
        } catch (MLException e) {
            MLLog.e(TAG, e);
        } catch (JSONException e) {
            MLLog.e(TAG, e);
        }
        return null;
    }

    /**
     * Returns false without touching the disk when the path already exists, so false alone does
     * not mean failure; File.mkdirs also creates any missing parents.
     */
    public boolean mkDirs() {
        return !exist() && file.mkdirs();
    }

    /**
     * Creates an empty file only if none exists and returns false when one does; a missing parent
     * directory makes File.createNewFile throw, which is logged and turned into false.
     */
    public boolean createNewFile() {
        try {
            return file.createNewFile();
        } catch (IOException e) {
            MLLog.e(TAG, e);
        }
        return false;
    }

    /**
     * Serialises access to another handle: overridden reads take a shared read lock and overridden
     * writes, deletes and moves the exclusive write lock before delegating. The lock belongs to
     * this wrapper, so two wrappers over the same path do not exclude each other. Methods not
     * overridden, such as exist, getInputStream, mkDirs and createNewFile, run on this object's
     * own fields without locking; the try-methods still lock because they call the overridden
     * versions.
     */
    public static class ConcurrentFileHandle extends FileHandle {
        private FileHandle handle;
        /**
         * One lock per wrapper; readers share it, a writer holds it alone.
         */
        private ReentrantReadWriteLock lock;

        /**
         * Copies the inner handle's type and File into this object's own fields so that inherited
         * methods such as exist and getOutputStream act on the same path.
         */
        ConcurrentFileHandle(FileHandle handle) {
            super(handle.type);
            this.handle = handle;
            this.lock = new ReentrantReadWriteLock();
            super.file = handle.getFile();
        }

        // Reads and writes go through the inner handle, so its encoding is the one that counts.
        @Override
        public void setBase64Type(int base64type) {
            handle.setBase64Type(base64type);
        }

        @Override
        public void resetBase64Type() {
            handle.resetBase64Type();
        }

        @Override
        public void writeString(String str) throws IOException {
            // The write lock keeps out readers and other writers on this wrapper for the whole
            // call.
            lock.writeLock().lock();
            try {
                handle.writeString(str);
            } finally {
                lock.writeLock().unlock();
            }
        }

        @Override
        public void writeString(String str, boolean append) throws IOException {
            lock.writeLock().lock();
            try {
                handle.writeString(str, append);
            } finally {
                lock.writeLock().unlock();
            }
        }

        @Override
        public void writeBytes(byte[] data) throws IOException {
            lock.writeLock().lock();
            try {
                handle.writeBytes(data);
            } finally {
                lock.writeLock().unlock();
            }
        }

        @Override
        public void writeBytes(byte[] data, boolean append) throws IOException {
            lock.writeLock().lock();
            try {
                handle.writeBytes(data, append);
            } finally {
                lock.writeLock().unlock();
            }
        }

        @Override
        public void writeCSV(List<String[]> data, String separator) {
            lock.writeLock().lock();
            try {
                handle.writeCSV(data, separator);
            } finally {
                lock.writeLock().unlock();
            }
        }

        @Override
        public void writeCSV(List<String[]> data, String separator, boolean append) {
            lock.writeLock().lock();
            try {
                handle.writeCSV(data, separator, append);
            } finally {
                lock.writeLock().unlock();
            }
        }

        @Override
        public void writeJSONObject(JSONObject jsonObject) throws IOException {
            lock.writeLock().lock();
            try {
                handle.writeJSONObject(jsonObject);
            } finally {
                lock.writeLock().unlock();
            }
        }

        @Override
        public void writeJSONObject(JSONObject jsonObject, boolean append) throws IOException {
            lock.writeLock().lock();
            try {
                handle.writeJSONObject(jsonObject, append);
            } finally {
                lock.writeLock().unlock();
            }
        }

        @Override
        public String readString() throws MLException, IOException {
            // Any number of reads may run together, but none while a write on this wrapper holds
            // the lock.
            lock.readLock().lock();
            try {
                return handle.readString();
            } finally {
                lock.readLock().unlock();
            }
        }

        @Override
        public String readString(Charset charset) throws MLException, IOException {
            lock.readLock().lock();
            try {
                return handle.readString(charset);
            } finally {
                lock.readLock().unlock();
            }
        }

        @Override
        public byte[] readBytes() throws MLException, IOException {
            lock.readLock().lock();
            try {
                return handle.readBytes();
            } finally {
                lock.readLock().unlock();
            }
        }

        @Override
        public List<String[]> readCSV(String separator) {
            lock.readLock().lock();
            try {
                return handle.readCSV(separator);
            } finally {
                lock.readLock().unlock();
            }
        }

        @Override
        public JSONObject readJSONObject() throws MLException, JSONException, IOException {
            lock.readLock().lock();
            try {
                return handle.readJSONObject();
            } finally {
                lock.readLock().unlock();
            }
        }

        @Override
        public boolean renameTo(FileHandle target) {
            if (!(target instanceof FileHandle.ConcurrentFileHandle)) {
                throw new IllegalArgumentException("the target handle must be synchronized");
            }
            // The target must be a wrapper so its lock can be taken. Locks are taken source first,
            // then target, under one class-wide monitor, so opposite operations on the same pair
            // can't each hold one and wait for the other; they are released in reverse.
            ConcurrentFileHandle tar = (ConcurrentFileHandle) target;
            synchronized (ConcurrentFileHandle.class) {
                lock.writeLock().lock();
                tar.lock.writeLock().lock();
            }
            try {
                boolean success = handle.renameTo((ConcurrentFileHandle) target);
                // The inner handle already points at the new path; this keeps the wrapper's own
                // File in step so inherited methods follow the rename.
                if (success) super.file = handle.getFile();
                return success;
            } finally {
                tar.lock.writeLock().unlock();
                lock.writeLock().unlock();
            }
        }

        @Override
        public boolean copyTo(FileHandle target) {
            if (!(target instanceof FileHandle.ConcurrentFileHandle)) {
                throw new IllegalArgumentException("the target handle must be synchronized");
            }
            ConcurrentFileHandle tar = (ConcurrentFileHandle) target;
            // The source needs only its read lock, so other reads of it may continue during the
            // copy while the target is held exclusively.
            synchronized (ConcurrentFileHandle.class) {
                lock.readLock().lock();
                tar.lock.writeLock().lock();
            }
            try {
                // The wrapper rather than its inner handle is passed on, so the target's existence
                // check and output stream use the wrapper's own type and File.
                return handle.copyTo((ConcurrentFileHandle) target);
            } finally {
                tar.lock.writeLock().unlock();
                lock.readLock().unlock();
            }
        }

        @Override
        public boolean copyLargeTo(FileHandle target) {
            if (!(target instanceof FileHandle.ConcurrentFileHandle)) {
                throw new IllegalArgumentException("the target handle must be synchronized");
            }
            ConcurrentFileHandle tar = (ConcurrentFileHandle) target;
            synchronized (ConcurrentFileHandle.class) {
                lock.readLock().lock();
                tar.lock.writeLock().lock();
            }
            try {
                return handle.copyLargeTo((ConcurrentFileHandle) target);
            } finally {
                tar.lock.writeLock().unlock();
                lock.readLock().unlock();
            }
        }

        @Override
        public boolean copyDirectoryTo(FileHandle target) {
            if (!(target instanceof FileHandle.ConcurrentFileHandle)) {
                throw new IllegalArgumentException("the target handle must be synchronized");
            }
            ConcurrentFileHandle tar = (ConcurrentFileHandle) target;
            synchronized (ConcurrentFileHandle.class) {
                lock.readLock().lock();
                tar.lock.writeLock().lock();
            }
            try {
                return handle.copyDirectoryTo((ConcurrentFileHandle) target);
            } finally {
                tar.lock.writeLock().unlock();
                lock.readLock().unlock();
            }
        }

        @Override
        public boolean moveDirectoryTo(FileHandle target) {
            if (!(target instanceof FileHandle.ConcurrentFileHandle)) {
                throw new IllegalArgumentException("the target handle must be synchronized");
            }
            ConcurrentFileHandle tar = (ConcurrentFileHandle) target;
            synchronized (ConcurrentFileHandle.class) {
                // Both sides take write locks because the source tree is deleted after the copy.
                lock.writeLock().lock();
                tar.lock.writeLock().lock();
            }
            try {
                boolean success = handle.moveDirectoryTo((ConcurrentFileHandle) target);
                if (success) super.file = handle.getFile();
                return success;
            } finally {
                tar.lock.writeLock().unlock();
                lock.writeLock().unlock();
            }
        }

        @Override
        public boolean moveTo(FileHandle target) {
            if (!(target instanceof FileHandle.ConcurrentFileHandle)) {
                throw new IllegalArgumentException("the target handle must be synchronized");
            }
            ConcurrentFileHandle tar = (ConcurrentFileHandle) target;
            synchronized (ConcurrentFileHandle.class) {
                // The source is deleted after copying, so it takes the write lock instead of the
                // read lock that copyTo uses.
                lock.writeLock().lock();
                tar.lock.writeLock().lock();
            }
            try {
                boolean success = handle.moveTo((ConcurrentFileHandle) target);
                if (success) super.file = handle.getFile();
                return success;
            } finally {
                tar.lock.writeLock().unlock();
                lock.writeLock().unlock();
            }
        }

        @Override
        public boolean delete() {
            lock.writeLock().lock();
            try {
                return handle.delete();
            } finally {
                lock.writeLock().unlock();
            }
        }

        @Override
        public void deleteDirectory() {
            lock.writeLock().lock();
            try {
                handle.deleteDirectory();
            } finally {
                lock.writeLock().unlock();
            }
        }

        @Override
        public void deleteChildren() {
            lock.writeLock().lock();
            try {
                handle.deleteChildren();
            } finally {
                lock.writeLock().unlock();
            }
        }

        @Override
        public File[] listFiles() {
            // Listing takes the read lock, so it waits for any delete or move running through this
            // wrapper.
            lock.readLock().lock();
            try {
                return handle.listFiles();
            } finally {
                lock.readLock().unlock();
            }
        }

        @Override
        public FileHandle[] listHandles() {
            lock.readLock().lock();
            try {
                // The lock is released on return, so later operations on the returned handles are
                // outside this wrapper's lock.
                return handle.listHandles();
            } finally {
                lock.readLock().unlock();
            }
        }

    }

}
