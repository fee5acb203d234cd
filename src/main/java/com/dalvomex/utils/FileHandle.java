/*
 * Wraps a java.io.File together with a storage kind (assets, SD card, app files, cache or a plain
 * path) and offers reading, writing, copying, moving, deleting and listing on it. The kind picks
 * the base directory when the handle is built and decides how streams open: assets are read
 * through the application's AssetManager and refuse writing and deleting, while the other kinds
 * use ordinary file streams through FileUtils. A per-handle Base64 flag makes string, byte and
 * JSON writes encode their payload and the matching reads decode it, so a file has to be read with
 * the flag it was written with. ConcurrentFileHandle wraps another handle and runs its calls under
 * a read-write lock.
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

    private static final String TAG = "DalvoMex[FileHandle]";

    /**
     * Read once when the class loads, so the DalvoMex application context must already be set
     * before any FileHandle is touched.
     */
    private static final Context sContext = DalvoMex.getApplicationContext();

    /**
     * The path every operation acts on; renameTo, moveTo and moveDirectoryTo replace it with the
     * target's path when they succeed, so the handle follows the file.
     */
    private File file;
    /**
     * Fixed once set; it chooses the base directory in the name-based constructor and decides
     * which stream and delete operations are allowed.
     */
    private FileHandles.FileType type;

    /**
     * Leaves file null and base64Type at -1; the subclass that calls it assigns file itself right
     * after.
     */
    protected FileHandle(FileHandles.FileType type) {
        this.type = type;
    }

    /**
     * -1 means data is stored as is; any other value is handed to android.util.Base64 as its
     * flags, both for encoding on write and decoding on read.
     */
    private int base64Type = -1;

    /**
     * Resolves fileName against the directory for the kind, so files("a/b.txt") yields a/b.txt
     * under the app's files directory; ASSETS and ABSOLUTE take the last branch and keep fileName
     * unchanged, which for assets getInputStream later turns into an asset path.
     */
    FileHandle(String fileName, FileHandles.FileType type) {
        this.type = type;
        resetBase64Type();

        // An SDCARD handle can only be built when FileUtils finds a card directory; otherwise
        // construction fails with an unchecked exception instead of yielding a handle.
        if (type == FileHandles.FileType.SDCARD) {
            File dir = FileUtils.getSDCardDir();
            if (dir == null) {
                throw new RuntimeException("Cannot found any sd card for using");
            }

            file = new File(dir, fileName);
        } else if (type == FileHandles.FileType.FILES) {
            file = new File(sContext.getFilesDir(), fileName);
        } else if (type == FileHandles.FileType.CACHE) {
            file = new File(sContext.getCacheDir(), fileName);
        } else {
            file = new File(fileName);
        }
    }

    FileHandle(File file, FileHandles.FileType type) {
        this.file = file;
        this.type = type;
        resetBase64Type();
    }


    /**
     * Affects every later write and read on this handle; passing -1 has the same effect as
     * resetBase64Type.
     */
    public void setBase64Type(int base64type) {
        this.base64Type = base64type;
    }

    public void resetBase64Type() {
        this.base64Type = -1;
    }

    public boolean isFile() {
        return file.isFile();
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    /**
     * ASSETS handles report true without touching the file system, so the notExist guards in the
     * read methods never stop an asset read; a missing asset surfaces as an IOException from
     * getInputStream instead.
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
     * Each child becomes an ABSOLUTE handle with no Base64 setting, whatever this handle's kind
     * and flag are; a null from listFiles (not a directory, or unreadable) is passed through.
     */
    public FileHandle[] listHandles() {
        File[] files = listFiles();

        if (files != null) {
            int len = files.length;
            FileHandle[] handles = new FileHandle[len];
            for (int i = 0; i < len; i++) {
                handles[i] = FileHandles.absolute(files[i]);
            }

            return handles;
        } else {
            return null;
        }
    }

    /**
     * For ASSETS the path is made canonical, which makes it absolute and removes "." and ".."
     * parts, and the first "/" is dropped because AssetManager.open takes a path relative to the
     * assets root; with a working directory of "/", "img/../a.png" becomes "/a.png" and then
     * "a.png". No Base64 decoding happens at stream level.
     */
    public InputStream getInputStream() throws IOException {
        switch (type) {
            case ASSETS:
                return sContext.getAssets().open(file.getCanonicalPath().replaceFirst("/", ""));
            case SDCARD:
            case FILES:
            case ABSOLUTE:
            case CACHE:
                return new FileInputStream(file);
        }

        return null;
    }

    public OutputStream getOutputStream() throws IOException {
        return getOutputStream(false);
    }

    /**
     * ASSETS throws an unchecked exception rather than an IOException, so the try-variants of the
     * write methods don't catch it.
     */
    public OutputStream getOutputStream(boolean append) throws IOException {
        switch (type) {
            case ASSETS:
                throw new RuntimeException("No permission for writing");
            case SDCARD:
            case FILES:
            case ABSOLUTE:
            case CACHE:
                return FileUtils.getOutputStream(file, append);
        }

        return null;
    }

    /**
     * Deleting an asset throws unchecked just like writing; for the other kinds the result is
     * whatever FileUtils.deleteFile reports.
     */
    public boolean delete() {
        switch (type) {
            case ASSETS:
                throw new RuntimeException("No permission for deleting");
            case SDCARD:
            case FILES:
            case ABSOLUTE:
            case CACHE:
                return FileUtils.deleteFile(file);
        }

        return false;
    }

    /**
     * Unlike delete, this and deleteChildren make no type check and hand the File straight to
     * FileUtils.
     */
    public void deleteDirectory() {
        FileUtils.recursiveDelete(file);
    }

    public void deleteChildren() {
        FileUtils.deleteChildren(file);
    }

    public void writeString(String text) throws IOException {
        writeString(text, false);
    }

    /**
     * Catches only IOException, which is logged and turned into false; an unchecked exception such
     * as the one for ASSETS still propagates.
     */
    public boolean tryWriteString(String text) {
        try {
            writeString(text);
            return true;

        } catch (IOException e) {
            MLLog.e(TAG, e);
            return false;
        }
    }

    /**
     * With Base64 on, the text is turned into bytes with the platform default charset, encoded and
     * written as text; "hi" with Base64.NO_WRAP is stored as "aGk=". readString reverses this with
     * the same default charset.
     */
    public void writeString(String text, boolean append) throws IOException {
        if (base64Type == -1) {
            FileUtils.writeString(getOutputStream(append), text);
        } else {
            String newStr = Base64.encodeToString(text.getBytes(), base64Type);
            FileUtils.writeString(getOutputStream(append), newStr);
        }
    }

    public boolean tryWriteString(String text, boolean append) {
        try {
            writeString(text, append);
            return true;

        } catch (IOException e) {
            MLLog.e(TAG, e);
            return false;
        }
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
            return false;
        }
    }

    /**
     * Base64.encode returns the encoded ASCII bytes, which are written in place of the raw data;
     * readBytes decodes them with the same flags.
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
            return false;
        }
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
            return false;
        }
    }

    /**
     * With Base64 on, the JSON text is encoded and written through writeString, bypassing
     * FileUtils.writeJSONObject; readJSONObject reverses it by decoding through readString before
     * parsing.
     */
    public void writeJSONObject(JSONObject jsonObject, boolean append) throws IOException {
        if (base64Type == -1) {
            FileUtils.writeJSONObject(getOutputStream(append), jsonObject);
        } else {
            FileUtils.writeString(getOutputStream(append), Base64.encodeToString(jsonObject.toString().getBytes(), base64Type));
        }
    }

    public boolean tryWriteJSONObject(JSONObject jsonObject, boolean append) {
        try {
            writeJSONObject(jsonObject, append);
            return true;

        } catch (IOException e) {
            MLLog.e(TAG, e);
            return false;
        }
    }


    /**
     * An existing target gives false here rather than the exception copyTo would throw. After a
     * successful copy this file is deleted, with the delete result ignored, and the handle takes
     * on the target's path while keeping its own kind and Base64 flag.
     */
    public boolean moveTo(FileHandle target) {
        if (target.exist()) {
            return false;
        }

        boolean success = copyTo(target);
        if (success) {
            delete();  // delete self;
            file = target.file;
        }
        return success;
    }

    /**
     * Same order as moveTo for a whole tree: copy first, then delete the source tree, then adopt
     * the target path.
     */
    public boolean moveDirectoryTo(FileHandle target) {
        if (target.exist()) {
            return false;
        }

        boolean success = copyDirectoryTo(target);
        if (success) {
            deleteDirectory();  // delete self;
            file = target.file;
        }
        return success;
    }

    /**
     * Raw bytes are streamed to the target, opened without append, so the Base64 flags of both
     * handles play no part. An existing target throws unchecked; an IOException is logged and
     * yields false.
     */
    public boolean copyTo(FileHandle target) {
        if (target.exist()) {
            throw new RuntimeException("File already exist");
        }

        try {
            FileUtils.copyTo(getInputStream(), target.getOutputStream());
            return true;

        } catch (IOException e) {
            MLLog.e(TAG, e);
            return false;
        }
    }

    /**
     * Returns false unless this is an existing directory. The target directory is created first,
     * then each child gets an ABSOLUTE handle of the same name under target and is copied,
     * recursing into subdirectories. Child results are ignored, so true only means the walk ran; a
     * child whose target file already exists makes copyTo throw out of the whole walk.
     */
    public boolean copyDirectoryTo(FileHandle target) {
        if (isDirectory() && exist()) {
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
     * Same checks and results as copyTo; only the FileUtils routine used for streaming differs.
     */
    public boolean copyLargeTo(FileHandle target) {
        if (target.exist()) {
            throw new RuntimeException("File already exist");
        }

        try {
            FileUtils.copyLargeTo(getInputStream(), target.getOutputStream());
            return true;

        } catch (IOException e) {
            MLLog.e(TAG, e);
            return false;
        }
    }


    /**
     * Uses File.renameTo with no type or existence check; on success this handle takes the
     * target's path, and target itself is left unchanged.
     */
    public boolean renameTo(FileHandle target) {
        boolean success = file.renameTo(target.getFile());
        if (success) {
            file = target.file;
        }
        return success;
    }


    /**
     * Returns null both when the file is missing and when reading fails; the Base64 flag is not
     * applied to CSV.
     */
    public List<String[]> readCSV(String separator) {
        if (notExist()) {
            return null;
        }

        try {
            return FileUtils.readCSV(getInputStream(), separator);
        } catch (IOException e) {
            MLLog.e(TAG, e);
            return null;
        }
    }

    // region CSV


    public void writeCSV(String[] data, String separator, boolean append) {
        // A single row is wrapped in a one-element list so it goes through the list writer; with
        // append false that row replaces the file.
        List<String[]> list = new ArrayList<>();
        list.add(data);
        writeCSV(list, separator, append);
    }

    public void writeCSV(List<String[]> data, String separator) {
        writeCSV(data, separator, false);
    }

    /**
     * An IOException is logged and not rethrown, and nothing is returned; the Base64 flag is not
     * applied.
     */
    public void writeCSV(List<String[]> data, String separator, boolean append) {
        try {
            FileUtils.writeCSV(getOutputStream(append), data, separator);
        } catch (IOException e) {
            MLLog.e(TAG, e);
        }
    }

    // endregion


    @Override
    public String readString() throws MLException, IOException {
        // Null means the file is missing. With Base64 on, the stored text is decoded and the bytes
        // read with the platform default charset, so "aGk=" comes back as "hi"; text that isn't
        // valid Base64 makes Base64.decode throw IllegalArgumentException.
        if (notExist()) {
            return null;
        }

        if (base64Type == -1) {
            return FileUtils.readString(getInputStream());
        } else {
            String text = FileUtils.readString(getInputStream());
            return new String(Base64.decode(text, base64Type));
        }
    }

    /**
     * Catches every Exception, unlike the write try-variants, so malformed Base64 and MLException
     * also end as a logged null.
     */
    @Override
    public String tryReadString() {
        try {
            return readString();
        } catch (Exception e) {
            MLLog.e(TAG, e);
            return null;
        }
    }

    /**
     * Goes through readBytes, so Base64 decoding happens before the bytes are turned into text
     * with the given charset; an UnsupportedEncodingException from the name lookup is rethrown
     * unchecked.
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
        } catch (Exception e) {
            MLLog.e(TAG, e);
            return null;
        }
    }

    /**
     * Null for a missing file; with Base64 on, the stored bytes are read in full and decoded with
     * the same flags the writes used.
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
        } catch (Exception e) {
            MLLog.e(TAG, e);
            return null;
        }
    }

    /**
     * Without Base64, FileUtils parses the stream directly; with it, the decoded text from
     * readString is parsed, and invalid JSON throws JSONException.
     */
    public JSONObject readJSONObject() throws IOException, MLException, JSONException {
        if (notExist()) {
            return null;
        }

        if (base64Type == -1) {
            return FileUtils.readJSONObject(getInputStream());
        } else {
            String text = readString();
            return new JSONObject(text);
        }


    }

    /**
     * Any failure ends as null, the same value a missing file gives, so null can't tell absence
     * from bad content.
     */
    public JSONObject tryReadJSONObject() {
        try {
            return readJSONObject();

        } catch (Exception e) {
            MLLog.e(TAG, e);
            return null;
        }
    }

    /**
     * Returns false whenever the path already exists, even as a regular file, and always for
     * ASSETS because exist reports true for them; otherwise it is File.mkdirs' result.
     */
    public boolean mkDirs() {
        return !exist() && file.mkdirs();
    }

    /**
     * False when the file already exists or creation fails with an IOException, which is logged.
     */
    public boolean createNewFile() {
        try {
            return file.createNewFile();
        } catch (IOException e) {
            MLLog.e(TAG, e);
            return false;
        }
    }

    /**
     * Each wrapper owns one lock, so it only orders threads sharing this wrapper object: reads
     * take the read lock and may overlap, while writes, deletes, moves and renames take the write
     * lock. Methods not overridden, such as getInputStream, getOutputStream, exist, mkDirs and
     * createNewFile, run unlocked on the mirrored file field; the inherited try-variants and the
     * single-row writeCSV reach the locked overrides by dynamic dispatch.
     */
    public static class ConcurrentFileHandle extends FileHandle {

        private FileHandle handle;
        private ReentrantReadWriteLock lock;

        /**
         * Passes the inner handle's kind up so the inherited type checks in getInputStream,
         * getOutputStream and exist match it; the wrapper's own base64Type stays -1 and is not
         * consulted by the wrapped reads and writes.
         */
        ConcurrentFileHandle(FileHandle handle) {
            super(handle.type);
            this.handle = handle;
            this.lock = new ReentrantReadWriteLock();
            // The inherited file field is set so that inherited, unwrapped methods act on the same
            // path. It is updated again when the inner handle renames or moves.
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
        public void writeString(String text) throws IOException {
            // The write lock keeps every other read and write through this wrapper out for the
            // whole call.
            lock.writeLock().lock();
            try {
                handle.writeString(text);
            } finally {
                lock.writeLock().unlock();
            }
        }

        @Override
        public void writeString(String text, boolean append) throws IOException {
            lock.writeLock().lock();
            try {
                handle.writeString(text, append);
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

        //Read String
        @Override
        public String readString() throws MLException, IOException {
            // Readers share the read lock, so several threads can read at once, but none while a
            // write, delete, move or rename holds the write lock.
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

        //Read bytes
        @Override
        public byte[] readBytes() throws MLException, IOException {
            lock.readLock().lock();
            try {
                return handle.readBytes();
            } finally {
                lock.readLock().unlock();
            }
        }

        //Read CSV
        @Override
        public List<String[]> readCSV(String separator) {
            lock.readLock().lock();
            try {
                return handle.readCSV(separator);
            } finally {
                lock.readLock().unlock();
            }
        }

        //Read JSON
        @Override
        public JSONObject readJSONObject() throws MLException, JSONException, IOException {
            lock.readLock().lock();
            try {
                return handle.readJSONObject();
            } finally {
                lock.readLock().unlock();
            }
        }

        // file operation
        @Override
        public boolean renameTo(FileHandle target) {
            // The target must be a wrapper because its lock is taken too; a plain handle is
            // rejected before any lock is held.
            if (!(target instanceof ConcurrentFileHandle)) {
                throw new IllegalArgumentException("the target handle must be synchronized");
            }
            ConcurrentFileHandle tar = (ConcurrentFileHandle) target;
            // Both locks are taken under one class-wide monitor, so two threads doing opposite
            // operations on the same pair, such as a→b and b→a, can't each hold one and wait for
            // the other. The copy and move overrides below do the same.
            synchronized (ConcurrentFileHandle.class) {
                lock.writeLock().lock();
                tar.lock.writeLock().lock();
            }

            try {
                boolean success = handle.renameTo(tar);
                if (success) {
                    super.file = handle.getFile();
                }
                return success;
            } finally {
                tar.lock.writeLock().unlock();
                lock.writeLock().unlock();
            }
        }

        @Override
        public boolean copyTo(FileHandle target) {
            if (!(target instanceof ConcurrentFileHandle)) {
                throw new IllegalArgumentException("the target handle must be synchronized");
            }
            ConcurrentFileHandle tar = (ConcurrentFileHandle) target;
            // A thread that blocks on either lock here keeps the class monitor while it waits, so
            // every other copy, move or rename in any wrapper waits too; single-handle reads and
            // writes don't use the monitor, so they can still finish and free the lock.
            synchronized (ConcurrentFileHandle.class) {
                // Copies only read the source, so they take its read lock and other readers of the
                // source can carry on; the target gets the write lock since it is created and
                // filled.
                lock.readLock().lock();
                tar.lock.writeLock().lock();
            }

            try {
                // The inner copyTo calls exist and getOutputStream on tar, which are inherited and
                // unlocked but already covered by the target write lock taken above.
                return handle.copyTo(tar);
            } finally {
                tar.lock.writeLock().unlock();
                lock.readLock().unlock();
            }
        }

        @Override
        public boolean copyLargeTo(FileHandle target) {
            if (!(target instanceof ConcurrentFileHandle)) {
                throw new IllegalArgumentException("the target handle must be synchronized");
            }
            ConcurrentFileHandle tar = (ConcurrentFileHandle) target;
            synchronized (ConcurrentFileHandle.class) {
                lock.readLock().lock();
                tar.lock.writeLock().lock();
            }

            try {
                return handle.copyLargeTo(tar);
            } finally {
                tar.lock.writeLock().unlock();
                lock.readLock().unlock();
            }
        }

        @Override
        public boolean copyDirectoryTo(FileHandle target) {
            if (!(target instanceof ConcurrentFileHandle)) {
                throw new IllegalArgumentException("the target handle must be synchronized");
            }
            ConcurrentFileHandle tar = (ConcurrentFileHandle) target;
            synchronized (ConcurrentFileHandle.class) {
                lock.readLock().lock();
                tar.lock.writeLock().lock();
            }

            try {
                // The recursion runs on plain child handles, so only the top-level source and
                // target wrappers are locked, not the files inside the trees.
                return handle.copyDirectoryTo(tar);
            } finally {
                tar.lock.writeLock().unlock();
                lock.readLock().unlock();
            }
        }

        @Override
        public boolean moveDirectoryTo(FileHandle target) {
            if (!(target instanceof ConcurrentFileHandle)) {
                throw new IllegalArgumentException("the target handle must be synchronized");
            }
            ConcurrentFileHandle tar = (ConcurrentFileHandle) target;
            synchronized (ConcurrentFileHandle.class) {
                // Moves take the source's write lock, not its read lock, because the source is
                // deleted at the end.
                lock.writeLock().lock();
                tar.lock.writeLock().lock();
            }

            try {
                boolean success = handle.moveDirectoryTo(tar);
                if (success) {
                    super.file = handle.getFile();
                }
                return success;
            } finally {
                tar.lock.writeLock().unlock();
                lock.writeLock().unlock();
            }
        }

        @Override
        public boolean moveTo(FileHandle target) {
            if (!(target instanceof ConcurrentFileHandle)) {
                throw new IllegalArgumentException("the target handle must be synchronized");
            }
            ConcurrentFileHandle tar = (ConcurrentFileHandle) target;
            synchronized (ConcurrentFileHandle.class) {
                lock.writeLock().lock();
                tar.lock.writeLock().lock();
            }

            try {
                boolean success = handle.moveTo(tar);
                if (success) {
                    super.file = handle.getFile();
                }
                return success;
            } finally {
                tar.lock.writeLock().unlock();
                lock.writeLock().unlock();
            }
        }

        @Override
        public boolean delete() {
            // Deleting takes the write lock so it never overlaps a read or write through this
            // wrapper.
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
            // Only the read lock is held, and only for the call; handles from listHandles are
            // plain, unwrapped FileHandles.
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
                return handle.listHandles();
            } finally {
                lock.readLock().unlock();
            }
        }
    }
}
