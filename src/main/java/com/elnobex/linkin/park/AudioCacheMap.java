package com.elnobex.linkin.park;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps each cached URL to its CacheItem. The files live in one directory; the map keeps their
 * names, and reads and writes itself in one binary form.
 */
final class AudioCacheMap {
    /**
     * Told of each file that the map deletes, and whether it went.
     */
    interface DeleteListener {
        void onResult(String url, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final int MAGIC = 0x41434d50;

    DeleteListener deleteListener;
    StatusListener statusListener;

    // The savers read the map on their worker threads while the service changes it.
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    boolean contains(String url) {
        return url != null && items.containsKey(url);
    }

    /**
     * @return the URL's item, or an empty one for an unknown URL
     */
    CacheItem getItem(String url) {
        CacheItem item = url == null ? null : items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    private CacheItem itemFor(String url) {
        return items.computeIfAbsent(url, key -> new CacheItem());
    }

    void setState(String url, CacheItem.CacheState state) {
        CacheItem item = itemFor(url);
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(url, state);
            }
        }
    }

    void setDownloaded(String url, boolean downloaded) {
        itemFor(url).downloaded = downloaded;
    }

    void setProgress(String url, int progress) {
        itemFor(url).progress = progress;
    }

    /**
     * Give the URL a new file name. The file under its old name, if still on disk, is deleted.
     */
    void setFilename(String url, String filename) {
        String oldPath = getPath(url);
        itemFor(url).filename = filename;
        if (oldPath.length() > 0 && !oldPath.equals(getPath(url)) && new File(oldPath).exists()) {
            boolean deleted = new File(oldPath).delete();
            if (deleteListener != null) {
                deleteListener.onResult(url, oldPath, deleted);
            }
        }
    }

    /**
     * @return whether the URL's file was downloaded whole
     */
    boolean isCached(String url) {
        CacheItem item = getItem(url);
        return item.downloaded && item.filename.length() > 0;
    }

    /**
     * @return the URL's file in the cache directory, or "" when it has no file name
     */
    String getPath(String url) {
        String filename = getItem(url).filename;
        return filename.length() > 0 ? new File(getDirectory(), filename).getPath() : "";
    }

    String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "AudioCache").getPath();
    }

    /**
     * @return the URL's last path segment, numbered where another URL of the map has that name
     */
    String createFilename(String url) {
        String name = url.replaceFirst("[?#].*", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        if (name.length() == 0) {
            name = "audio";
        }
        Set<String> taken = new HashSet<>();
        for (CacheItem item : items.values()) {
            taken.add(item.filename);
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String filename = name;
        for (int number = 1; taken.contains(filename); number++) {
            filename = base + "-" + number + extension;
        }
        return filename;
    }

    /**
     * Take the other map's entries that this one lacks, and those of shared URLs where only the
     * other's file was downloaded.
     */
    void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            if (mine == null || (!mine.downloaded && entry.getValue().downloaded)) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    void write(DataOutputStream out) throws IOException {
        out.writeInt(MAGIC);
        Map<String, CacheItem> copy = new HashMap<>(items);
        out.writeInt(copy.size());
        for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
            out.writeUTF(entry.getKey());
            out.writeUTF(entry.getValue().filename);
            out.writeBoolean(entry.getValue().downloaded);
        }
    }

    /**
     * Add the entries of a map that was written with {@link #write(DataOutputStream)}.
     *
     * @throws IOException when the stream holds no cache map, or ends too soon
     */
    void read(DataInputStream in) throws IOException {
        if (in.readInt() != MAGIC) {
            throw new IOException("Not an audio cache file");
        }
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem();
            String url = in.readUTF();
            item.filename = in.readUTF();
            item.downloaded = in.readBoolean();
            item.state = item.downloaded ? CacheItem.CacheState.DOWNLOADED : CacheItem.CacheState.READY;
            items.put(url, item);
        }
    }
}
