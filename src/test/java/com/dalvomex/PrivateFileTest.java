/*
 * Exercises MLPrivateFileManager uploads, downloads, metadata reads, folders, deletes, moves,
 * copies, usage and cancellation against a local file server. Each test builds MLPrivateFile
 * objects with createFile or createDirectory and calls a manager method with a callback from Got.
 * It waits for the callback, then checks its value or error code, the file object's flags and the
 * request lines the server recorded. The helpers upload and meta wrap the common save-then-wait
 * and read-metadata-then-wait steps. PrivateFileCommandCreator is also called directly to check
 * which arguments it rejects.
 */
package com.dalvomex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.util.Pair;

import com.dalvomex.exception.MLException;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Private files (MLPrivateFileManager) against the stand-in file server, after the example app started the SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivateFileTest extends ServerTest {

    /** FileTest.Got with the private-file callbacks. */
    static class Got extends FileTest.Got {
        /**
         * Each factory below stores the callback's result in value and error and sets done last,
         * which is what await waits on.
         */
        DownloadCallback download() {
            return new DownloadCallback() {
                public void done(String absolutePath, MLException e) {
                    // The value is the absolute path the download was written to.
                    value = absolutePath;
                    error = e;
                    done = true;
                }
            };
        }

        GetMetaDataCallback meta() {
            return new GetMetaDataCallback() {
                public void done(MLPrivateFile file, MLException e) {
                    value = file;
                    error = e;
                    done = true;
                }
            };
        }

        DeleteCallback delete() {
            return new DeleteCallback() {
                public void done(MLException e) {
                    error = e;
                    done = true;
                }
            };
        }

        BatchMoveFileCallback move() {
            return new BatchMoveFileCallback() {
                public void done(JSONArray result, MLException e) {
                    value = result;
                    error = e;
                    done = true;
                }
            };
        }

        BatchCopyFileCallback copy() {
            return new BatchCopyFileCallback() {
                public void done(JSONArray result, MLException e) {
                    value = result;
                    error = e;
                    done = true;
                }
            };
        }

        GetUsageCallback usage() {
            return new GetUsageCallback() {
                public void done(int fileNum, long fileCap, MLException e) {
                    // Usage arrives as two numbers, so they are packed into one Pair: the file
                    // count first, then fileCap, which the usage test compares against byte sizes.
                    value = new Pair<Integer, Long>(fileNum, fileCap);
                    error = e;
                    done = true;
                }
            };
        }

        /**
         * Overridden only to return this subclass, so a test can chain into value and error.
         */
        Got await() throws Exception {
            super.await();
            return this;
        }
    }

    /**
     * Writes bytes into a file in the app's cache directory, replacing any file of the same name,
     * and returns it as an upload source.
     */
    static File local(String name, byte[] bytes) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        return file;
    }

    /** Uploads bytes to remotePath and returns the saved file. */
    static MLPrivateFile upload(String remotePath, byte[] bytes) throws Exception {
        // The local name includes the byte count, so uploads of equal size reuse one local file
        // once the earlier upload has finished.
        MLPrivateFile file = MLPrivateFile.createFile(local("up-" + bytes.length, bytes).getPath(), remotePath);
        Got got = new Got();
        // No overwrite flag and no progress callback are given; any error from the server fails
        // the calling test.
        MLPrivateFileManager.saveInBackground(file, got.save(), null);
        assertNull(got.await().error);
        return file;
    }

    /**
     * With limit null, metadata is read with the flag true, which returns the children used by
     * callers; otherwise limit and skip page through the children.
     */
    static MLPrivateFile meta(MLPrivateFile file, Integer limit, Integer skip) throws Exception {
        Got got = new Got();
        if (limit == null) {
            MLPrivateFileManager.getMetaDataInBackground(file, true, got.meta());
        } else {
            MLPrivateFileManager.getMetaDataInBackground(file, limit, skip, got.meta());
        }
        assertNull(got.await().error);
        return (MLPrivateFile) got.value;
    }

    /**
     * Uploads 12000 bytes to a path with subfolders and a space, then checks the request path,
     * hash, content type and progress. A second upload to the same path then succeeds only with
     * the overwrite flag.
     */
    @Test
    public void uploadSendsThePathAsOneSegmentWithItsHashAndRespectsOverwrite() throws Exception {
        byte[] bytes = FileTest.bytes(12000);
        MLPrivateFile file = MLPrivateFile.createFile(local("report.txt", bytes).getPath(), "/docs/sub/a b.txt");
        Got got = new Got();
        MLPrivateFileManager.saveInBackground(file, got.save(), got.progress());
        assertNull(got.await().error);
        // The main looper is drained before progress is read, so that updates queued there are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        // The whole remote path, without its leading slash, is sent as one encoded segment: the
        // slashes become %2F and the space becomes %20.
        assertTrue(server.requests.contains("PUT /2.0/privateFiles/fileop/docs%2Fsub%2Fa%20b.txt"));
        assertFalse(file.isDirty());
        StringBuilder md5 = new StringBuilder();
        // The hex MD5 of the uploaded bytes, each byte masked to 0..255 and printed as two
        // lowercase digits, must match the hash the file reports.
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) md5.append(String.format("%02x", b & 0xff));
        assertEquals(md5.toString(), file.getHash());
        assertEquals("text/plain", file.getContentType());
        // The last progress value reported must be 100.
        assertEquals(100, (int) got.progress.get(got.progress.size() - 1));

        MLPrivateFile again = MLPrivateFile.createFile(local("other.txt", "v2".getBytes()).getPath(), "/docs/sub/a b.txt");
        Got refused = new Got();
        MLPrivateFileManager.saveInBackground(again, refused.save(), null);
        // Without overwrite, an existing path is refused with code 137.
        assertEquals(137, refused.await().error.getCode());
        Got replaced = new Got();
        MLPrivateFileManager.saveInBackground(again, true, replaced.save(), null);
        assertNull(replaced.await().error);
        // The replaced content has different bytes, so the two hashes differ.
        assertFalse(file.getHash().equals(again.getHash()));
    }

    /**
     * A file created without a local path makes saveInBackground throw a NullPointerException
     * naming localPath, instead of calling back.
     */
    @Test
    public void uploadWithoutALocalFileIsRefused() {
        try {
            MLPrivateFileManager.saveInBackground(MLPrivateFile.createFile("/remote.txt"), null, null);
            fail();
        } catch (NullPointerException expected) {
            assertTrue(expected.getMessage().contains("localPath"));
        }
    }

    /**
     * Uploads one file and downloads it in three ways: into the default files folder, under a
     * given folder (both mirroring the remote subfolders), and to an exact file path.
     */
    @Test
    public void downloadsToTheDefaultFolderAFolderOrAPath() throws Exception {
        byte[] bytes = FileTest.bytes(10000);
        upload("/photos/2024/cat.png", bytes);
        MLPrivateFile file = MLPrivateFile.createFile("/photos/2024/cat.png");
        Got inFiles = new Got();
        MLPrivateFileManager.getDataInBackground(file, inFiles.download(), inFiles.progress());
        String path = (String) inFiles.await().value;
        // The default target is the remote path taken relative to the folder from
        // MLPrivateFile.getFilesHandle.
        assertEquals(new File(MLPrivateFile.getFilesHandle().getFile(), "photos/2024/cat.png").getAbsolutePath(), path);
        assertArrayEquals(bytes, Files.readAllBytes(new File(path).toPath()));
        // The download also sets the content type on the file object.
        assertEquals("image/png", file.getContentType());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(100, (int) inFiles.progress.get(inFiles.progress.size() - 1));

        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "mine");
        Got inFolder = new Got();
        MLPrivateFileManager.getDataInBackground(file, folder.getPath(), inFolder.download(), null);
        // A given folder still gets the remote subfolders created under it.
        assertEquals(new File(folder, "photos/2024/cat.png").getAbsolutePath(), inFolder.await().value);

        File exact = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cat-copy.png");
        Got atPath = new Got();
        // getDataWithPathInBackground writes to exactly the given path, with no remote subfolders
        // added.
        MLPrivateFileManager.getDataWithPathInBackground(file, exact.getPath(), atPath.download(), null);
        assertEquals(exact.getAbsolutePath(), atPath.await().value);
        assertArrayEquals(bytes, Files.readAllBytes(exact.toPath()));
    }

    /**
     * A missing path yields code 101 and a folder path yields 107, both passed on from the server.
     */
    @Test
    public void downloadingAMissingFileOrAFolderGivesTheServersError() throws Exception {
        Got missing = new Got();
        MLPrivateFileManager.getDataInBackground(MLPrivateFile.createFile("/nothing.txt"), missing.download(), null);
        assertEquals(101, missing.await().error.getCode());
        Got folder = new Got();
        // Uploading a file under /shelf creates the folder that is then requested.
        upload("/shelf/book.txt", "b".getBytes());
        MLPrivateFileManager.getDataInBackground(MLPrivateFile.createFile("/shelf"), folder.download(), null);
        assertEquals(107, folder.await().error.getCode());
    }

    /**
     * Creates a folder holding two files and a subfolder, and lists its children both whole and
     * paged. It reads a plain file's metadata, then deletes the children and checks that the
     * folder has none left.
     */
    @Test
    public void createFolderThenListItsChildrenPageByPage() throws Exception {
        MLPrivateFile folder = MLPrivateFile.createDirectory("/albums");
        Got created = new Got();
        MLPrivateFileManager.createDirectoryInBackground(folder, created.save());
        assertNull(created.await().error);
        assertTrue(folder.isDirectory());
        upload("/albums/a b.txt", "one".getBytes());
        upload("/albums/z.txt", "two".getBytes());
        Got sub = new Got();
        MLPrivateFileManager.createDirectoryInBackground(MLPrivateFile.createDirectory("/albums/m"), sub.save());
        assertNull(sub.await().error);

        // The children come back in the order a b.txt, m, z.txt; the third is a file whose hash is
        // a 32-character hex MD5.
        List<MLPrivateFile> children = meta(folder, null, null).getChildren();
        assertEquals(3, children.size());
        assertEquals("/albums/a b.txt", children.get(0).getRemotePath());
        assertTrue(children.get(1).isDirectory());
        assertEquals(32, children.get(2).getHash().length());
        // Limit 1 with skip 1 returns only the second child, /albums/m.
        List<MLPrivateFile> page = meta(MLPrivateFile.createDirectory("/albums"), 1, 1).getChildren();
        assertEquals(1, page.size());
        assertEquals("/albums/m", page.get(0).getRemotePath());
        MLPrivateFile file = meta(MLPrivateFile.createFile("/albums/z.txt"), null, null);
        // A plain file has a null children list, not an empty one.
        assertNull(file.getChildren());
        // once its children are deleted, the folder read again has none
        Got deleted = new Got();
        MLPrivateFileManager.deleteAllInBackground(children, deleted.delete());
        assertNull(deleted.await().error);
        assertFalse(meta(folder, null, null).hasChildren());
        // File metadata is fetched with GET, with the path encoded as a single segment.
        assertTrue(server.requests.contains("GET /2.0/privateFiles/metaData/albums%2Fz.txt"));
    }

    /**
     * The command builders reject a file passed as a folder, and a page limit of 2001, with
     * RuntimeExceptions whose messages name the problem.
     */
    @Test
    public void aFolderMustBeADirectoryAndAPageAtMost2000() {
        try {
            PrivateFileCommandCreator.constructCreateFolder(MLPrivateFile.createFile("/not-a-dir"), null);
            fail();
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("not a directory"));
        }
        try {
            PrivateFileCommandCreator.constructGetMetaData(MLPrivateFile.createDirectory("/"), true, 2001, 0, null);
            fail();
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("limit"));
        }
    }

    /**
     * After a delete the file object is flagged as deleted and its metadata read fails with 101;
     * deleting it a second time is refused with 101 as well.
     */
    @Test
    public void deleteMarksTheFileAndTheServerForgetsIt() throws Exception {
        MLPrivateFile file = upload("/trash.txt", "x".getBytes());
        Got got = new Got();
        MLPrivateFileManager.deleteInBackground(file, got.delete());
        assertNull(got.await().error);
        assertTrue(file.isDeleted());
        Got gone = new Got();
        MLPrivateFileManager.getMetaDataInBackground(MLPrivateFile.createFile("/trash.txt"), false, gone.meta());
        assertEquals(101, gone.await().error.getCode());
        Got again = new Got();
        MLPrivateFileManager.deleteInBackground(file, again.delete());
        assertEquals(101, again.await().error.getCode());
    }

    /**
     * Moves old.txt to a new folder and name, clearing the target's dirty flag, then refuses with
     * 137 a move onto an existing file without overwrite.
     */
    @Test
    public void moveRenamesAndRefusesAnExistingTargetWithoutOverwrite() throws Exception {
        upload("/old.txt", "moving".getBytes());
        upload("/taken.txt", "taken".getBytes());
        MLPrivateFile target = MLPrivateFile.createFile("/new/name.txt");
        Got got = new Got();
        // The source is given without a leading slash and still resolves to /old.txt.
        MLPrivateFileManager.moveInBackground(MLPrivateFile.createFile("old.txt"), target, false, got.save());
        assertNull(got.await().error);
        assertFalse(target.isDirty());
        // The moved file's toString reports 6 bytes, the length of "moving".
        assertTrue(meta(MLPrivateFile.createFile("/new/name.txt"), null, null).toString().contains("bytes = 6"));
        Got gone = new Got();
        MLPrivateFileManager.getMetaDataInBackground(MLPrivateFile.createFile("/old.txt"), false, gone.meta());
        assertEquals(101, gone.await().error.getCode());
        Got refused = new Got();
        MLPrivateFileManager.moveInBackground(target, MLPrivateFile.createFile("/taken.txt"), false, refused.save());
        assertEquals(137, refused.await().error.getCode());
    }

    /**
     * A copy leaves both the source and the target readable and not dirty; copying a file onto
     * itself fails with 137 even with overwrite set to true.
     */
    @Test
    public void copyKeepsTheSource() throws Exception {
        upload("/source.txt", "copied".getBytes());
        MLPrivateFile target = MLPrivateFile.createFile("/backup/source.txt");
        Got got = new Got();
        MLPrivateFileManager.copyInBackground(MLPrivateFile.createFile("/source.txt"), target, false, got.save());
        assertNull(got.await().error);
        assertFalse(target.isDirty());
        assertFalse(meta(MLPrivateFile.createFile("/source.txt"), null, null).isDirty());
        assertFalse(meta(target, null, null).isDirty());
        Got onItself = new Got();
        MLPrivateFileManager.copyInBackground(target, target, true, onItself.save());
        assertEquals(137, onItself.await().error.getCode());
    }

    /**
     * A batch move of two existing files succeeds. A batch copy with one missing source reports
     * error -1 and returns a JSONArray of paths. Lists of unequal size are rejected.
     */
    @Test
    public void batchMoveAndCopyReportWhatWasNotDone() throws Exception {
        upload("/b1.txt", "1".getBytes());
        upload("/b2.txt", "2".getBytes());
        Got moved = new Got();
        MLPrivateFileManager.moveAllInBackground(
                Arrays.asList(MLPrivateFile.createFile("/b1.txt"), MLPrivateFile.createFile("/b2.txt")),
                Arrays.asList(MLPrivateFile.createFile("/moved/b1.txt"), MLPrivateFile.createFile("/moved/b2.txt")),
                moved.move());
        assertNull(moved.await().error);
        assertEquals(2, meta(MLPrivateFile.createDirectory("/moved"), null, null).getChildren().size());

        Got copied = new Got();
        MLPrivateFileManager.copyAllInBackground(
                Arrays.asList(MLPrivateFile.createFile("/moved/b1.txt"), MLPrivateFile.createFile("/b1.txt")),
                Arrays.asList(MLPrivateFile.createFile("/copies/b1.txt"), MLPrivateFile.createFile("/copies/none.txt")),
                copied.copy());
        assertEquals(-1, copied.await().error.getCode());
        // JSONArray.toString escapes each slash as a backslash followed by a slash.
        assertEquals("[\"\\/moved\\/b1.txt\"]", copied.value.toString());
        try {
            // constructBatchMove needs source and target lists of equal size; two sources against
            // one target throws IllegalArgumentException.
            PrivateFileCommandCreator.constructBatchMove(Arrays.asList(MLPrivateFile.createFile("/a"),
                    MLPrivateFile.createFile("/b")), Arrays.asList(MLPrivateFile.createFile("/c")), null);
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("size"));
        }
    }

    /**
     * A batch delete of two files posts one batchDelete request and marks both deleted. With one
     * missing path it still deletes the existing file and reports -1. The builder refuses more
     * than 50 files before any request is sent.
     */
    @Test
    public void batchDeletePostsToBatchDeleteAndTakesAtMost50() throws Exception {
        MLPrivateFile one = upload("/d1.txt", "1".getBytes());
        MLPrivateFile two = upload("/d2.txt", "2".getBytes());
        Got got = new Got();
        MLPrivateFileManager.deleteAllInBackground(Arrays.asList(one, two), got.delete());
        assertNull(got.await().error);
        assertTrue(one.isDeleted() && two.isDeleted());
        assertTrue(server.requests.contains("POST /2.0/privateFiles/batchDelete"));

        MLPrivateFile three = upload("/d3.txt", "3".getBytes());
        Got partly = new Got();
        MLPrivateFileManager.deleteAllInBackground(Arrays.asList(three, MLPrivateFile.createFile("/never.txt")),
                partly.delete());
        assertEquals(-1, partly.await().error.getCode());
        assertTrue(three.isDeleted());

        // 51 copies of the same file object exceed the limit of 50.
        List<MLPrivateFile> many = new ArrayList<>(Collections.nCopies(51, MLPrivateFile.createFile("/x")));
        try {
            PrivateFileCommandCreator.constructBatchDelete(many, null);
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("overflow"));
        }
        many.set(0, one);
        PrivateFileCommandCreator.constructBatchDelete(many, null);
    }

    /**
     * After one 1234-byte upload, the file count rises by 1 and the second usage number by 1234.
     */
    @Test
    public void usageCountsTheStoredFiles() throws Exception {
        Got before = new Got();
        MLPrivateFileManager.getUsageInBackground(before.usage());
        Pair<Integer, Long> start = (Pair<Integer, Long>) before.await().value;
        upload("/usage/u.bin", FileTest.bytes(1234));
        Got after = new Got();
        MLPrivateFileManager.getUsageInBackground(after.usage());
        Pair<Integer, Long> end = (Pair<Integer, Long>) after.await().value;
        assertEquals(start.first + 1, (int) end.first);
        assertEquals(start.second + 1234, (long) end.second);
    }

    /**
     * A 4 MiB upload cancelled right after it starts must never call back: the main looper is
     * drained for 1.5 seconds, done stays false and the file stays dirty.
     */
    @Test
    public void cancelledTransfersNeverCallBack() throws Exception {
        MLPrivateFile up = MLPrivateFile.createFile(local("big.bin", FileTest.bytes(4 * 1024 * 1024)).getPath(), "/big.bin");
        Got saved = new Got();
        MLPrivateFileManager.saveInBackground(up, saved.save(), null);
        MLPrivateFileManager.cancel(up);
        long end = System.currentTimeMillis() + 1500;
        // The looper is drained repeatedly so that any callback posted there would run; done still
        // false therefore means none was delivered.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertFalse(saved.done);
        assertTrue(up.isDirty());
    }
}
