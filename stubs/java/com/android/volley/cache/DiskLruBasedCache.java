/*
 * Small replacement for the request layer the app imports (com.android.volley), written from the
 * app's callers. A disk Cache: one file per entry under a folder, least recently used entries
 * dropped once the files pass the size limit.
 */
package com.android.volley.cache;

import com.android.volley.Cache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps entries on disk, one file per key named by the hex of the key's hash code, holding key,
 * ETag (empty for none), ttl, headers and body. A read checks the stored key, so another key with
 * the same hash reads as a miss. The first call loads the folder's files, oldest first, into an
 * access-ordered map of sizes tracking the byte total; after a write, least recently used files
 * are deleted until the total fits. An IOException on read or write deletes that file. The Cache
 * methods are synchronized over this shared state.
 */
public class DiskLruBasedCache implements Cache {

    private static final int DEFAULT_DISK_CACHE_SIZE = 5 * 1024 * 1024;

    /** Where and how large, in bytes. */
    public static class ImageCacheParams {
        public File diskCacheDir;
        public int diskCacheSize = DEFAULT_DISK_CACHE_SIZE;
    }

    private final File rootDirectory;
    private final long maxBytes;
    /** File name to file size, least recently used first. */
    private final LinkedHashMap<String, Long> files = new LinkedHashMap<String, Long>(16, 0.75f, true);
    private long totalBytes;
    private boolean initialized;

    public DiskLruBasedCache(File rootDirectory) {
        this(rootDirectory, DEFAULT_DISK_CACHE_SIZE);
    }

    public DiskLruBasedCache(ImageCacheParams cacheParams) {
        this(cacheParams.diskCacheDir, cacheParams.diskCacheSize);
    }

    private DiskLruBasedCache(File rootDirectory, long maxBytes) {
        this.rootDirectory = rootDirectory;
        this.maxBytes = maxBytes;
    }

    @Override
    public synchronized Cache.Entry get(String key) {
        return read(key);
    }

    @Override
    public synchronized void put(String key, Cache.Entry entry) {
        write(key, entry);
    }

    @Override
    public synchronized void invalidate(String key, boolean fullExpire) {
        Cache.Entry entry = read(key);
        if (entry == null) {
            return;
        }
        if (fullExpire) {
            delete(fileName(key));
        } else {
            entry.ttl = 0;
            write(key, entry);
        }
    }

    @Override
    public synchronized void remove(String key) {
        init();
        delete(fileName(key));
    }

    /** Picks up the files left by earlier runs, oldest first. */
    private void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        rootDirectory.mkdirs();
        File[] found = rootDirectory.listFiles();
        if (found == null) {
            return;
        }
        Arrays.sort(found, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.valueOf(a.lastModified()).compareTo(b.lastModified());
            }
        });
        for (File file : found) {
            files.put(file.getName(), file.length());
            totalBytes += file.length();
        }
    }

    private static String fileName(String key) {
        return Integer.toHexString(key.hashCode());
    }

    private Cache.Entry read(String key) {
        init();
        String name = fileName(key);
        if (files.get(name) == null) {
            return null;
        }
        DataInputStream in = null;
        try {
            in = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(rootDirectory, name))));
            if (!key.equals(in.readUTF())) {
                return null;
            }
            Cache.Entry entry = new Cache.Entry();
            String etag = in.readUTF();
            entry.etag = etag.length() == 0 ? null : etag;
            entry.ttl = in.readLong();
            int count = in.readInt();
            Map<String, String> headers = new HashMap<String, String>();
            for (int i = 0; i < count; i++) {
                headers.put(in.readUTF(), in.readUTF());
            }
            entry.responseHeaders = headers;
            entry.data = new byte[in.readInt()];
            in.readFully(entry.data);
            return entry;
        } catch (IOException e) {
            close(in);
            delete(name);
            return null;
        } finally {
            close(in);
        }
    }

    private void write(String key, Cache.Entry entry) {
        init();
        String name = fileName(key);
        File file = new File(rootDirectory, name);
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            out.writeUTF(key);
            out.writeUTF(entry.etag == null ? "" : entry.etag);
            out.writeLong(entry.ttl);
            out.writeInt(entry.responseHeaders.size());
            for (Map.Entry<String, String> header : entry.responseHeaders.entrySet()) {
                out.writeUTF(header.getKey());
                out.writeUTF(header.getValue());
            }
            out.writeInt(entry.data.length);
            out.write(entry.data);
            out.close();
        } catch (IOException e) {
            close(out);
            delete(name);
            return;
        }
        Long old = files.put(name, file.length());
        totalBytes += file.length() - (old == null ? 0 : old);
        Iterator<Map.Entry<String, Long>> eldest = files.entrySet().iterator();
        while (totalBytes > maxBytes && eldest.hasNext()) {
            Map.Entry<String, Long> dropped = eldest.next();
            new File(rootDirectory, dropped.getKey()).delete();
            totalBytes -= dropped.getValue();
            eldest.remove();
        }
    }

    private void delete(String name) {
        Long size = files.remove(name);
        if (size != null) {
            totalBytes -= size;
        }
        new File(rootDirectory, name).delete();
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }
}
