/*
 * Exercises public file transfer through MLFileManager against the server that ServerTest
 * provides: uploads, downloads through the local cache, failures, cancellation, the size limit and
 * files nested in an MLObject. Each test starts a background call whose callback fills a Got, then
 * blocks in Got.await until that callback has run. Only then does it assert on the result, on the
 * MLFile's state and on server.requests, the request lines the server recorded. The upload helper
 * is shared by tests that first need a stored file.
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

import com.dalvomex.exception.MLException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Public files (MLFileManager) against the stand-in file server, after the example app started the SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class FileTest extends ServerTest {

    /** What a callback got: done is set once it ran. */
    static class Got {
        /**
         * The fields are volatile because callbacks write them on whichever thread delivers them,
         * while the test thread reads them after await. Each callback writes done last, so value
         * and error are already set once done reads true.
         */
        volatile boolean done;
        volatile Object value;
        volatile MLException error;
        /**
         * Progress values are appended in delivery order. Tests read the list only after idling
         * the main looper or waiting, then check its order and its final entry.
         */
        final List<Integer> progress = new ArrayList<>();

        /**
         * Each factory returns a new callback bound to this Got, so one Got can serve a save or
         * data call and its progress callback together.
         */
        SaveCallback save() {
            return new SaveCallback() {
                public void done(MLException e) {
                    error = e;
                    done = true;
                }
            };
        }

        GetDataCallback data() {
            return new GetDataCallback() {
                public void done(byte[] data, MLException e) {
                    value = data;
                    error = e;
                    done = true;
                }
            };
        }

        ProgressCallback progress() {
            return new ProgressCallback() {
                public void done(int percentDone) {
                    progress.add(percentDone);
                }
            };
        }

        /**
         * Blocks in ServerTest.waitFor, which is handed a check of done. Returns this so the
         * caller can go straight on to error or value.
         */
        Got await() throws Exception {
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return done;
                }
            });
            return this;
        }
    }

    /**
     * Deterministic content: byte i is i * 7 cut to its low eight bits, so byte 40 is 280 - 256 =
     * 24. A size of 0 gives an empty array.
     */
    static byte[] bytes(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) bytes[i] = (byte) (i * 7);
        return bytes;
    }

    /**
     * Fails the calling test unless the callback reports no error. The returned MLFile then
     * carries the name and URL set by the save.
     */
    static MLFile upload(String name, byte[] bytes) throws Exception {
        MLFile file = new MLFile(name, bytes);
        Got got = new Got();
        MLFileManager.saveInBackground(file, got.save());
        assertNull(got.await().error);
        return file;
    }

    @Test
    public void uploadSendsTheRawBytesUnderTheEncodedNameWithRisingProgress() throws Exception {
        MLFile file = new MLFile("my photo.png", bytes(20000));
        Got got = new Got();
        MLFileManager.saveInBackground(file, got.save(), got.progress());
        assertNull(got.await().error);
        // Idling runs pending main-looper work, so the progress list is read only after delivery.
        shadowOf(Looper.getMainLooper()).idle();
        // The space must reach the server percent-encoded, while getName keeps the plain name at
        // its end. The name may carry more before it, as twoFilesOfOneNameKeepTheirOwnBytes shows.
        assertTrue(server.requests.contains("PUT /2.0/files/my%20photo.png"));
        assertTrue(file.getName().endsWith("my photo.png"));
        assertTrue(file.getUrl().startsWith(server.url()));
        assertFalse(file.isDirty());
        // The last update must be 100 and each update must be strictly above the one before it, so
        // a repeated percent fails the loop.
        assertEquals(100, (int) got.progress.get(got.progress.size() - 1));
        for (int i = 1; i < got.progress.size(); i++) assertTrue(got.progress.get(i) > got.progress.get(i - 1));
        assertTrue(got.progress.size() > 1);
    }

    @Test
    public void savingAFileThatIsNotDirtySendsNothing() throws Exception {
        MLFile file = upload("once.txt", bytes(10));
        // Comparing the request count before and after proves the second save skipped the network,
        // yet still called back with no error.
        int sent = server.requests.size();
        Got again = new Got();
        MLFileManager.saveInBackground(file, again.save());
        assertNull(again.await().error);
        assertEquals(sent, server.requests.size());
    }

    @Test
    public void getDataReadsTheCacheFirstThenTheServer() throws Exception {
        byte[] sent = bytes(9000);
        MLFile uploaded = upload("cached.bin", sent);
        // A fresh MLFile built from name and URL alone, so any bytes it returns must come from a
        // local copy or from the server.
        MLFile file = new MLFile(uploaded.getName(), uploaded.getUrl());
        Got cached = new Got();
        MLFileManager.getDataInBackground(file, cached.data());
        assertArrayEquals(sent, (byte[]) cached.await().value);
        // No blob GET yet: the upload left a cache copy, and the read used it.
        assertFalse(server.requests.toString().contains("GET /2.0/blobs/"));

        // Deleting the cache copy forces the server path. Afterwards both the cache handle and the
        // files handle must hold the downloaded bytes.
        assertTrue(file.getFileCacheHandle().getFile().delete());
        Got fetched = new Got();
        MLFileManager.getDataInBackground(file, fetched.data(), fetched.progress());
        assertArrayEquals(sent, (byte[]) fetched.await().value);
        assertTrue(server.requests.toString().contains("GET /2.0/blobs/"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(100, (int) fetched.progress.get(fetched.progress.size() - 1));
        assertArrayEquals(sent, file.getFileCacheHandle().tryReadBytes());
        assertArrayEquals(sent, file.getFileFilesHandle().tryReadBytes());
    }

    @Test
    public void aUrlWithoutSchemeIsFetchedOverHttp() throws Exception {
        MLFile uploaded = upload("plain.txt", "no scheme".getBytes());
        MLFile file = new MLFile("plain-copy.txt", uploaded.getUrl().substring("http://".length()));
        Got got = new Got();
        MLFileManager.getDataInBackground(file, got.data());
        assertEquals("no scheme", new String((byte[]) got.await().value));
    }

    @Test
    public void aMissingFileGivesTheServersCodeAndLeavesNoLocalCopy() throws Exception {
        // No blob with this id is stored, so the callback must get code 101 and no data, and
        // neither local copy may be created.
        MLFile file = new MLFile("gone.txt", server.url() + "/2.0/blobs/nosuchid/gone.txt");
        Got got = new Got();
        MLFileManager.getDataInBackground(file, got.data());
        assertEquals(101, got.await().error.getCode());
        assertNull(got.value);
        assertFalse(file.getFileCacheHandle().exist());
        assertFalse(file.getFileFilesHandle().exist());
    }

    @Test
    public void anEmptyNameIsRefusedByTheServerAndReachesTheCallback() throws Exception {
        // An empty name is still sent, and the server's code 107 must come back through the
        // callback, with the file left dirty.
        MLFile file = new MLFile("", bytes(10));
        Got got = new Got();
        MLFileManager.saveInBackground(file, got.save());
        assertEquals(107, got.await().error.getCode());
        assertTrue(file.isDirty());
    }

    @Test
    public void cancelledTransfersNeverCallBack() throws Exception {
        MLFile uploaded = upload("far.bin", bytes(10));
        MLFile download = new MLFile("far-copy.bin", uploaded.getUrl());
        Got fetched = new Got();
        Got saved = new Got();
        // 4 * 1024 * 1024 = 4194304 bytes keeps this upload running when cancel() with no argument
        // is called. The earlier cancel(download) targets only the download.
        MLFile upload = new MLFile("big.bin", bytes(4 * 1024 * 1024));
        MLFileManager.getDataInBackground(download, fetched.data());
        MLFileManager.cancel(download);
        MLFileManager.saveInBackground(upload, saved.save());
        MLFileManager.cancel();
        // A fixed 1.5 s window, with the main looper idled every 50 ms, gives any late callback a
        // chance to run. Neither done flag may turn true.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertFalse(fetched.done);
        assertFalse(saved.done);
    }

    @Test
    public void aJsonFileIsStoredAsSentPublicOrPrivate() throws Exception {
        byte[] json = "{\"theme\":\"dark\",\"fontSize\":14}".getBytes();
        MLFile file = upload("settings.json", json);
        Got fetched = new Got();
        MLFileManager.getDataInBackground(new MLFile("settings-copy.json", file.getUrl()), fetched.data());
        assertArrayEquals(json, (byte[]) fetched.await().value);
        // The same bytes also go through the private file manager. Its callback value is a local
        // path, which is read back and compared.
        PrivateFileTest.Got got = new PrivateFileTest.Got();
        MLPrivateFileManager.getDataInBackground(PrivateFileTest.upload("/settings.json", json), got.download(), null);
        assertArrayEquals(json, Files.readAllBytes(new File((String) got.await().value).toPath()));
    }

    @Test
    public void twoFilesOfOneNameKeepTheirOwnBytes() throws Exception {
        MLFile first = upload("receipt.txt", "first receipt".getBytes());
        MLFile second = upload("receipt.txt", "second receipt".getBytes());
        Got got = new Got();
        MLFileManager.getDataInBackground(first, got.data());
        assertEquals("first receipt", new String((byte[]) got.await().value));
        // Two uploads under one name end up with different names, so the first file still returns
        // its own text.
        assertFalse(first.getName().equals(second.getName()));
    }

    @Test
    public void aCancelledUploadStaysUnsavedAndStoresNothing() throws Exception {
        final MLFile file = new MLFile("cut.bin", bytes(40 * 1024 * 1024));
        final Got got = new Got();
        MLFileManager.saveInBackground(file, got.save(), new ProgressCallback() {
            public void done(int percentDone) {
                MLFileManager.cancel(file);
                // Cancel runs before recording, so the list holds at least the update that
                // triggered it.
                got.progress.add(percentDone);
            }
        });
        // The first progress cancels: the main looper runs every millisecond, far ahead of the 40 MB sent.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1);
        }
        // A cancelled upload never reports done, keeps the file dirty with no URL, and never
        // records a PUT for its name.
        assertFalse(got.progress.isEmpty());
        assertFalse(got.done);
        assertTrue(file.isDirty());
        assertNull(file.getUrl());
        assertFalse(server.requests.contains("PUT /2.0/files/cut.bin"));
    }

    @Test
    public void moreThan100MiBIsRefused() {
        try {
            // One byte over 100 * 1024 * 1024 = 104857600 must throw, and the message must name
            // that limit.
            new MLFile("huge.bin", new byte[100 * 1024 * 1024 + 1]);
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("104857600"));
        }
        // The constructor that takes no name falls back to MLFile.DEFAULT_NAME.
        assertEquals(MLFile.DEFAULT_NAME, new MLFile(bytes(1)).getName());
    }

    @Test
    public void filesInsideAnObjectAreUploadedBeforeTheObjectIsSaved() throws Exception {
        MLObject object = new MLObject("Album");
        MLFile cover = new MLFile("cover.png", bytes(100));
        object.put("cover", cover);
        Got got = new Got();
        MLDataManager.saveInBackground(object, got.save());
        assertNull(got.await().error);
        assertFalse(cover.isDirty());
        String requests = server.requests.toString();
        // indexOf compares positions in the recorded requests, so the file PUT must come before
        // any request for the Album class.
        assertTrue(requests.indexOf("PUT /2.0/files/cover.png") < requests.indexOf("/2.0/classes/Album"));
        JSONObject stored = server.table("Album").values().iterator().next().getJSONObject("cover");
        // The stored field is a File pointer holding the URL the upload produced.
        assertEquals("File", stored.getString("__type"));
        assertEquals(cover.getUrl(), stored.getString("url"));
    }
}
