/*
 * Static helpers that move whole payloads between streams and strings, byte arrays, JSON objects
 * or CSV rows, plus file deletion and external-storage checks. Each read, write and copy method
 * closes the streams it is given when done, so callers hand over ownership and must not reuse
 * them; the one exception is a ZipInputStream source in copyTo. Every read, write and copy method
 * that throws has a try-prefixed twin that logs the failure through MLLog and returns null or
 * nothing instead. The read and copy loops share one chunk size and stop at the first read that
 * yields no bytes.
 */
package com.dalvomex.utils;

import android.Manifest;
import android.os.Environment;
import android.text.TextUtils;

import com.dalvomex.MLLog;
import com.dalvomex.DalvoMex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUtils {

    private static final String TAG = "FileUtils";
    /**
     * Shared chunk size for every read and copy loop here and for the BufferedReader in readCSV;
     * each call allocates its own buffer of this size.
     */
    private static final int DEFAULT_BUFFER_SIZE = 4098;

    /**
     * The caller cannot tell from this call whether the write happened; out is closed either way
     * by writeString.
     */
    public static void tryWriteString(OutputStream out, String data) {
        try {
            writeString(out, data);
        } catch (IOException e) {
            MLLog.e(TAG, e);
        }
    }

    /**
     * Encodes data with the platform default charset and writes it in one call; out is closed in
     * the finally block even if the write throws, and a failure while closing is only logged, so
     * it cannot replace the write error.
     */
    public static void writeString(OutputStream out, String data) throws IOException {
        try {
            out.write(data.getBytes());
        } finally {
            if(out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    MLLog.e(TAG, e);
                }
            }
        }
    }

    /**
     * Serializes with toString and delegates to writeString, so out ends up closed and any
     * IOException is logged rather than thrown.
     */
    public static void tryWriteJSONObject(OutputStream out, JSONObject jsonObject) {
        try {
            writeString(out, jsonObject.toString());
        } catch (IOException e) {
            MLLog.e(TAG, e);
        }
    }

    /**
     * Same path as tryWriteJSONObject, but the IOException reaches the caller; out is still
     * closed.
     */
    public static void writeJSONObject(OutputStream out, JSONObject jsonObject) throws IOException {
        writeString(out, jsonObject.toString());
    }

    public static void tryWriteBytes(OutputStream out, byte[] data) {
        try {
            writeBytes(out, data);
        } catch (IOException e) {
            MLLog.e(TAG, e);
        }
    }

    /**
     * Writes the whole array at once and closes out afterwards, logging rather than throwing a
     * close failure.
     */
    public static void writeBytes(OutputStream out, byte[] data) throws IOException {
        try {
            out.write(data);
        } finally {
            if(out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    MLLog.e(TAG, e);
                }
            }
        }
    }

    public static void tryWriteCSV(OutputStream out, List<String[]> data, String separator) {
        try {
            writeCSV(out, data, separator);
        } catch (IOException e) {
            MLLog.e(TAG, e);
        }
    }

    /**
     * Each array becomes one line: its fields joined by separator, with no separator after the
     * last field, then a bare newline. No quoting or escaping is applied, so a field containing
     * separator or a newline will not split back the same way in readCSV. Example: rows [a, b] and
     * [c] with separator "," produce the text a,b then c, each followed by a newline.
     */
    public static void writeCSV(OutputStream out, List<String[]> data, String separator) throws IOException {
        OutputStreamWriter osw = new OutputStreamWriter(out);
        BufferedWriter writer = new BufferedWriter(osw);
        try {
            for(String[] arr : data) {
                int len = arr.length;
                for (int j = 0; j < len; j++) {
                    writer.write(arr[j]);
                    if (j != len - 1) {
                        writer.write(separator);
                    }
                }
                writer.write("\n");
            }

        } finally {
            // Closing the BufferedWriter first flushes the buffered text through osw into out; the
            // later closes of osw and out each sit in their own try so one failure does not skip
            // the rest.
            try {
                writer.close();
            } catch (IOException e) {
                MLLog.e(TAG, e);
            }

            try {
                osw.close();
            } catch (IOException e) {
                MLLog.e(TAG, e);
            }

            try {
                out.close();
            } catch (IOException e) {
                MLLog.e(TAG, e);
            }
        }

    }

    /**
     * Returns false both when the file is absent and when delete fails; a non-empty directory
     * fails here, which is why recursiveDelete empties it first.
     */
    public static boolean deleteFile(File file) {
        return file.exists() && file.delete();
    }
    /**
     * Depth-first: children are removed before their parent so the directory is empty when
     * deleteFile runs. Individual failures are ignored, so leftovers give no signal.
     */
    public static void recursiveDelete(File file) {
        if (file.isDirectory() && file.exists()) {
            for (File child : file.listFiles()) {
                recursiveDelete(child);
            }
        }
        deleteFile(file);
    }

    /**
     * Empties root but keeps root itself; a plain file or a missing path is left untouched.
     */
    public static void deleteChildren(File root) {
        if (root.isDirectory() && root.exists()) {
            for (File child : root.listFiles()) {
                recursiveDelete(child);
            }
        }
    }

    /**
     * Each entry may be a single file or a whole directory tree; per-entry results are discarded.
     */
    public static void deleteFiles(List<File> files) {
        for (File f : files) {
            recursiveDelete(f);
        }
    }

    /**
     * append true writes after existing content, false truncates the file first; the caller must
     * close the returned stream.
     */
    public static OutputStream getOutputStream(File file, boolean append) throws FileNotFoundException {
        return new FileOutputStream(file, append);
    }

    /**
     * Null here means the read failed, whereas an empty stream yields an empty string.
     */
    public static String tryReadString(InputStream in) {
        try {
            return readString(in);
        } catch (IOException e) {
            MLLog.e(TAG, e);
        }

        return null;
    }

    /**
     * All bytes are decoded together with the default charset. The loop stops on the first read
     * that returns 0 or -1. The stream is closed afterwards.
     */
    public static String readString(InputStream in) throws IOException {
        // Bytes are gathered first and decoded once at the end, so a multi-byte character split
        // across two reads is not broken.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buff = new byte[DEFAULT_BUFFER_SIZE];
        int len = -1;

        try {
            while ( (len = in.read(buff)) > 0) {
                data.write(buff, 0, len);
            }

        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    MLLog.e(TAG, e);
                }
            }
        }

        return new String(data.toByteArray());
    }

    /**
     * Null means the read failed; input with no non-empty lines gives an empty list instead.
     */
    public static List<String[]> tryReadCSV(InputStream in, String separator) {
        try {
            return readCSV(in, separator);
        } catch (IOException e) {
            MLLog.e(TAG, e);
        }
        return null;
    }

    /**
     * Decodes with the default charset and splits each line with separator as a regular
     * expression, so characters such as | or . must be escaped by the caller. The -1 limit keeps
     * trailing empty fields: with separator "," the line a,,b, gives four fields, the second and
     * fourth empty. Empty lines are skipped, so they do not produce rows.
     */
    public static List<String[]> readCSV(InputStream in, String separator) throws IOException {
        List<String[]> result = new ArrayList<>();
        InputStreamReader isr = new InputStreamReader(in);
        BufferedReader reader = new BufferedReader(isr, DEFAULT_BUFFER_SIZE);
        try {
            String str = null;
            while( (str = reader.readLine()) != null) {
                if (!TextUtils.isEmpty(str) && !"\n".equals(str)) {
                    result.add(str.split(separator, -1));
                }

            }

        } finally {
            try {
                in.close();
            } catch (IOException e) {
                MLLog.e(TAG, e);
            }

            try {
                isr.close();
            } catch (IOException e) {
                MLLog.e(TAG, e);
            }

            try {
                reader.close();
            } catch (IOException e) {
                MLLog.e(TAG, e);
            }
        }
        return result;
    }

    /**
     * Catches Exception, not only IOException, so malformed JSON also comes back as null after
     * being logged.
     */
    public static JSONObject tryReadJSONObject(InputStream in) {
        try {
            return readJSONObject(in);
        } catch (Exception e) {
            MLLog.e(TAG, e);
        }

        return null;
    }

    /**
     * Empty input returns null rather than throwing, while text that is not a JSON object throws
     * JSONException; in is already closed by readString in both cases.
     */
    public static JSONObject readJSONObject(InputStream in) throws IOException, JSONException {
        String data = readString(in);
        if(TextUtils.isEmpty(data)) {
            return null;
        } else {
            return new JSONObject(data);
        }
    }

    public static byte[] tryReadBytes(InputStream in) {
        try {
            return readBytes(in);
        } catch (IOException e) {
            MLLog.e(TAG, e);
        }

        return null;
    }

    /**
     * Same loop as readString but returns the raw bytes without decoding; an empty stream gives a
     * zero-length array.
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int len = -1;
        try {
            while ((len = in.read(buffer)) > 0) {
                baos.write(buffer, 0, len);
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    MLLog.e(TAG, e);
                }
            }
        }

        return baos.toByteArray();
    }

    public static void tryCopyTo(InputStream in, OutputStream out) {
        try {
            copyTo(in, out);
        } catch (IOException e) {
            MLLog.e(TAG, e);
        }
    }

    /**
     * Moves data in DEFAULT_BUFFER_SIZE chunks until a read yields no bytes. out is always closed,
     * which still works for a ByteArrayOutputStream target as used by HttpHandle, since closing
     * that stream has no effect and toByteArray stays usable.
     */
    public static void copyTo(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        int len = -1;
        try {
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        } finally {

            if(out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    MLLog.e(TAG, e);
                }
            }

            // Zip streams stay open so the caller can read further entries
            try {
                if (in != null && !(in instanceof ZipInputStream)) {
                    in.close();
                }
            } catch (IOException e) {
                MLLog.e(TAG, e);
            }
        }
    }

    public static void tryCopyLargeTo(InputStream in, OutputStream out) {
        try {
            copyLargeTo(in, out);
        } catch (IOException e) {
            MLLog.e(TAG, e);
        }
    }

    /**
     * When both ends are file streams the copy goes through FileChannel.transferFrom, letting the
     * platform move the bytes without a Java buffer; any other pair of streams falls back to
     * copyTo.
     */
    public static void copyLargeTo(InputStream in, OutputStream out) throws IOException {
        if (in instanceof FileInputStream && out instanceof FileOutputStream) {
            FileInputStream fis = (FileInputStream) in;
            FileOutputStream fos = (FileOutputStream) out;
            FileChannel readChannel = fis.getChannel();
            FileChannel writeChannel = fos.getChannel();
            try {
                // One call requests the source file's full size, written from offset 0 of the
                // destination.
                writeChannel.transferFrom(readChannel, 0, readChannel.size());
            } finally {
                // Channels are closed before their streams, each close in its own try, so a
                // failure on one still lets the rest close.
                try {
                    writeChannel.close();
                } catch (IOException e) {
                    MLLog.e(TAG, e);
                }

                if(readChannel != null) {
                    try {
                        readChannel.close();
                    } catch (IOException e) {
                        MLLog.e(TAG, e);
                    }
                }

                try {
                    out.close();
                } catch (IOException e) {
                    MLLog.e(TAG, e);
                }

                try {
                    in.close();
                } catch (IOException e) {
                    MLLog.e(TAG, e);
                }
            }
        } else {
            copyTo(in, out);
        }
    }

    public static InputStream getInputStream(File file) throws FileNotFoundException {
        return new FileInputStream(file);
    }

    /**
     * Returns the external storage root only while the state is MEDIA_MOUNTED; any other state,
     * such as read-only or removed media, gives null.
     */
    public static File getSDCardDir() {
        String str = Environment.getExternalStorageState();
        if (str.equals(Environment.MEDIA_MOUNTED)) {
            return Environment.getExternalStorageDirectory();
        }
        return null;
    }

    /**
     * True only when ManifestInfo.hasPermission reports WRITE_EXTERNAL_STORAGE for the application
     * context and the storage is mounted; the permission is checked first.
     */
    public static boolean isSDCardEnabled() {
        if(ManifestInfo.hasPermission(DalvoMex.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && getSDCardDir() != null) {
            return true;
        } else {
            return false;
        }
    }
}
