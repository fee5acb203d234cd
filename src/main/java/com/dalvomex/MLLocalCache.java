package com.dalvomex;

import android.text.TextUtils;

import com.dalvomex.utils.FileHandle;
import com.dalvomex.utils.FileHandles;
import com.dalvomex.utils.FileUtils;
import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.Md5;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * File-backed cache with one file per entry, named createTime, op, version and a key tail joined
 * by MLUtils.Separator.WAVE. Lookups match only the part after the first separator, so the time
 * prefix can differ without changing which entry a file belongs to.
 */
class MLLocalCache implements IMLCache
{
    /**
     * Static, so counter-based keys stay distinct across every instance in the process.
     */
    private static int sCount = 0;
    private final File rootDirectory;
    private final int maxCachedBytes;
    private final int maxCachedFiles;
    private FileHandle handle;

    /**
     * Constructs an instance of the cache at the given directory.
     *
     * @param maxCacheSizeInBytes The maximum size of the cache in bytes.
     * @param maxCacheFiles       The maximum number of cache files.
     */
    public MLLocalCache(FileHandle cacheRoot, int maxCacheSizeInBytes, int maxCacheFiles)
    {
        if (cacheRoot == null)
        {
            throw new NullPointerException("Cache Directory cannot be null.");
        }
        this.rootDirectory = cacheRoot.getFile();
        this.maxCachedBytes = maxCacheSizeInBytes;
        this.maxCachedFiles = maxCacheFiles;
        this.handle = FileHandles.synchronizedHandle(cacheRoot);
        // The directory is created up front; listFiles returns null for a missing directory, which
        // the methods below treat as empty.
        this.handle.mkDirs();
    }

    public synchronized void clear()
    {
        handle.deleteChildren();
    }

    @Override
    public synchronized void remove(Entry data)
    {
        // An entry without a condition gets a fresh counter key on every call, so this only finds
        // files for entries that carry a condition.
        String key = getCacheKey(data);
        // Remove the current cache file, if it exists.
        File file = getCacheFile(key);
        if (file != null && file.exists())
        {
            file.delete();
        }
    }

    @Override
    public synchronized File put(Entry data)
    {
        // The old file is deleted first because its name holds the old createTime; otherwise two
        // files would end with the same key and getCacheFile would return whichever is listed
        // first.
        String key = getCacheKey(data);
        // Remove the current cache file first, if it exists.
        File file = getCacheFile(key);
        if (file != null && file.exists())
        {
            file.delete();
        }
        // The folder may have been emptied since the constructor (DalvoMex.deleteLocalData).
        this.handle.mkDirs();
        file = createCacheFile(key, data);
        FileHandle handle = FileHandles.absolute(file);
        handle.createNewFile();
        // Write to the cache.
        if (!TextUtils.isEmpty(data.data))
        {
            handle.tryWriteString(data.data);
        }
        // Trimming runs after the write so the new file is counted; being the newest, it is
        // evicted last.
        checkCacheCapacity();
        return file;
    }

    public synchronized File pull()
    {
        File[] files = this.getCacheDir().listFiles();
        // 缓存池目前为空
        if ((files == null) || files.length <= 0)
        {
            return null;
        }
        return files[0];
    }

    public synchronized void removeFiles(List<File> files)
    {
        FileUtils.deleteFiles(files);
    }

    public synchronized void removeFile(File file)
    {
        FileUtils.recursiveDelete(file);
    }

    public synchronized List<File> pullAll(int size)
    {
        File[] files = this.getCacheDir().listFiles();
        List<File> currentFiles = new ArrayList<>();
        // 缓存池目前为空
        if ((files == null) || files.length <= 0)
        {
            // Returns null, not an empty list, when the directory is empty or cannot be listed.
            return null;
        }

        // With 5 files, size 3 gives the first 3 and size 10 gives all 5; a negative size makes
        // subList throw.
        int len = files.length < size ? files.length : size;
        currentFiles.addAll(Arrays.asList(files).subList(0, len));

        return currentFiles;
    }

    @Override
    public synchronized Entry get(Entry entry, long maxCacheAge)
    {
        String key = getCacheKey(entry);
        File file = getCacheFile(key);
        if (file == null)
        {
            // return no data.
            entry.data = null;
            return entry;
        }

        // If the entry is expired, return no data.
        Date now = new Date();
        long oldestAcceptAge = now.getTime() - maxCacheAge;
        // Expiry uses the creation time from the file name, not lastModified, so reads never
        // extend an entry's life. With maxCacheAge 60000 at time 1000000, files created before
        // 940000 yield no data. Expired files are left on disk.
        if (getCacheFileAge(file) < oldestAcceptAge)
        {
            entry.data = null;
            return entry;
        }

        // Update the last accessed time of the cache file (used when capping)
        file.setLastModified(now.getTime());

        FileHandle handle = FileHandles.absolute(file);
        entry.data = handle.tryReadString();
        return entry;
    }

    private synchronized long getCacheFileAge(File file)
    {
        String fileName = file.getName();
        // Every file here must start with a number followed by the separator; any other name
        // throws.
        return Long.parseLong(fileName.substring(0, fileName.indexOf(MLUtils.Separator.WAVE.value())));
    }

    /**
     * Will clear the cache files in case they exceed the capacity of the
     * cache (in number of files and/or number of bytes).
     */
    private synchronized void checkCacheCapacity()
    {
        File[] files = this.getCacheDir().listFiles();
        // If the files don't exist, bail.
        if (files == null)
        {
            return;
        }
        int numFile = files.length;
        int numBytes = 0;
        for (File f : files)
        {
            numBytes += f.length();
        }

        // Check if the number of files exceeds the maximum number, or whether the total bytes exceeds the maximum
        // number of bytes.
        if ((numFile > maxCachedFiles) || (numBytes > maxCachedBytes))
        {
            // Sort from oldest to newest
            Arrays.sort(files, new Comparator<File>()
            {
                @Override
                public int compare(File f1, File f2)
                {
                    int dateCompare = compare(f1.lastModified(), f2.lastModified());
                    if (dateCompare != 0)
                    {
                        return dateCompare;
                    }
                    // Make sure that two files with the same date aren't
                    // considered equal.
                    return f1.getName().compareTo(f2.getName());
                }

                public int compare(long lhs, long rhs)
                {
                    return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
                }
            });
            for (File f : files)
            {
                numFile--;
                numBytes -= f.length();
                FileUtils.recursiveDelete(f);
                if (numFile <= maxCachedFiles && numBytes <= maxCachedBytes)
                {
                    break;
                }
            }
        }
    }

    private String getCacheKey(Entry data)
    {
        String condition = data.condition;
        if (TextUtils.isEmpty(condition))
        {
            // The counter suffix makes every call produce a new key, so such entries are never
            // matched again by get or remove.
            return data.op + MLUtils.Separator.WAVE.value() + data.version + MLUtils.Separator.WAVE.value() + getCounter();
        }
        if (!TextUtils.isEmpty(data.tag))
        {
            // The tag is added before hashing so equal conditions with different tags map to
            // different files.
            condition += data.tag;
        }
        return data.op + MLUtils.Separator.WAVE.value() + data.version + MLUtils.Separator.WAVE.value() + Md5.encode(condition);
    }

    private synchronized String getCounter()
    {
        // sCount 26 gives "1a", padded to "0000001a".
        String str = Integer.toHexString(sCount++);
        if (str.length() < 8)
        {
            char[] c = new char[8 - str.length()];
            Arrays.fill(c, '0');
            str = new String(c) + str;
        }
        return str;
    }

    private synchronized File createCacheFile(String cacheKey, Entry e)
    {
        // A createTime of 0 means unset; it is filled in on the entry itself, so the caller sees
        // the stored time.
        if (e.createTime == 0)
        {
            e.createTime = new Date().getTime();
        }
        String fileName = e.createTime + MLUtils.Separator.WAVE.value() + cacheKey;
        return new File(getCacheDir(), fileName);
    }

    /**
     * Returns a {@link File} for the given cache key if found in cache, or null otherwise.
     */
    private synchronized File getCacheFile(final String cacheKey)
    {
        final String suffix = MLUtils.Separator.WAVE.value() + cacheKey;
        File[] files = getCacheDir().listFiles(new FilenameFilter()
        {
            public boolean accept(File dir, String filename)
            {
                return filename.endsWith(suffix);
            }
        });
        // If the files exist, return the first one found.
        if (files == null || files.length == 0)
        {
            return null;
        }

        // When several files match, the one returned follows directory listing order.
        return files[0];
    }

    private File getCacheDir()
    {
        return rootDirectory;
    }
}
