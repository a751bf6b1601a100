package com.evnelia.moba.ml.yuassana;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: entries keyed by source uri, kept in a file in internal storage. Used from the
 * main thread and from the loader, saver and updater threads, so every access is synchronized.
 * Every change of an entry is reported to the status listener.
 */
final class AudioCacheMap {
    /**
     * success is what File.delete returned for that path.
     */
    interface DeleteListener {
        void onDeleted(String fromUri, String path, boolean success);
    }

    /**
     * One shared instance: anything set on it is seen by every holder of EMPTY_MAP.
     */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap();

    volatile DeleteListener deleteListener;
    volatile CacheSession.StatusListener statusListener;
    /**
     * Keyed by source uri (CacheItem.fileName). Guarded by this map's lock.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    AudioCacheMap() {
    }

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Caller must hold the lock. An unknown key gets a new entry, so every setter adds the key.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    /**
     * Runs while the map's lock is held, so the listener is called under it. The volatile field is
     * read once, so a listener cleared meanwhile is not called on null.
     */
    private void changed(CacheItem item) {
        CacheSession.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(item.fileName, item.state);
        }
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * An unknown key gives CacheItem.empty(), not null, and does not add the key. So getState,
     * isCached and getPath need no null check.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    synchronized void setState(String key, CacheItem.CacheState state) {
        CacheItem item = obtain(key);
        item.state = state;
        changed(item);
    }

    synchronized void setProgress(String key, int progress) {
        CacheItem item = obtain(key);
        item.progress = progress;
        changed(item);
    }

    synchronized void setDownloaded(String key, boolean cached) {
        CacheItem item = obtain(key);
        item.cached = cached;
        changed(item);
    }

    synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    synchronized String getPath(String key) {
        return getItem(key).toPath;
    }

    synchronized void setPath(String key, String path) {
        CacheItem item = obtain(key);
        item.toPath = path;
        changed(item);
    }

    /**
     * A path for a new file in the cache folder, named after the key's hash with the extension of
     * the key's last path segment, e.g. "https://host/a/song.mp3" gives ".../audio/5f2c19a0.mp3".
     * A number is appended while that file exists.
     */
    String createPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        // Only the last dot counts, e.g. "a.b.mp3" gives ".mp3"; a segment without a dot gives "".
        int dot = name != null ? name.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? name.substring(dot) : "";
        // A negative hash prints as its two's complement, e.g. "ffffffff", so the name never has a
        // minus sign.
        String base = Integer.toHexString(key.hashCode());
        File file = new File(getDirectory(), base + extension);
        // If "5f2c19a0.mp3" exists, "5f2c19a0-1.mp3" is tried, then "-2", and so on.
        for (int i = 1; file.exists(); i++) {
            file = new File(getDirectory(), base + "-" + i + extension);
        }
        return file.getAbsolutePath();
    }

    /**
     * The cache folder "audio" in the app's external cache directory, or the internal one. The
     * context is the application context that the base activity hands to NetworkUtils.init.
     */
    String getDirectory() {
        Context context = NetworkUtils.getContext();
        // Null when external storage is not available, and then the internal cache directory is
        // used.
        File dir = context.getExternalCacheDir();
        return new File(dir != null ? dir : context.getCacheDir(), "audio").getAbsolutePath();
    }

    /**
     * Adds the other map's entries. Where both hold a key, the cached entry is kept; if both are
     * cached under different paths, the other's file is deleted and reported to the delete
     * listener.
     */
    synchronized void merge(AudioCacheMap other) {
        List<CacheItem> others;
        // Copy under the other map's lock so its entries do not change while being read.
        synchronized (other) {
            others = new ArrayList<>(other.items.values());
        }
        for (CacheItem theirs : others) {
            CacheItem mine = items.get(theirs.fileName);
            // Take theirs when the key is new here, or when only theirs is cached. In every other
            // case this map's entry wins, whatever their state or progress.
            if (mine == null || theirs.cached && !mine.cached) {
                CacheItem item = obtain(theirs.fileName);
                item.toPath = theirs.toPath;
                item.cached = theirs.cached;
                item.state = theirs.state;
                item.progress = theirs.progress;
                changed(item);
            } else if (theirs.cached && !theirs.toPath.equals(mine.toPath)) {
                boolean success = new File(theirs.toPath).delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(theirs.fileName, theirs.toPath, success);
                }
            }
        }
    }

    /**
     * Reads the entries saved under fileName in internal storage, as written by save. Stops early
     * when cancelled. Throws FileNotFoundException when there is no such file.
     */
    void load(Context context, String fileName, DownloadTask cancel) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // openFileInput throws FileNotFoundException for a missing file. It leaves here unwrapped,
        // and AudioCacheLoader reports it as FILE_NOT_FOUND.
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at end of file and never 0 for a non-empty buffer.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            // Checked before each entry. Entries read before a cancel stay in the map.
            for (int i = 0; i < array.length() && !cancel.isCancelled(); i++) {
                JSONObject entry = array.getJSONObject(i);
                // Locked per entry, so other threads are not blocked for the whole parse. They may
                // see a partly loaded map.
                synchronized (this) {
                    CacheItem item = obtain(entry.getString("key"));
                    item.toPath = entry.getString("toPath");
                    item.cached = entry.getBoolean("cached");
                    // valueOf throws IllegalArgumentException for an unknown state name, and that
                    // is caught below.
                    item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                    item.progress = entry.getInt("progress");
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Callers only handle IOException. Entries read before the bad one stay in the map.
            throw new IOException(fileName + " is not a cache file", e);
        }
    }

    /**
     * Writes all entries under fileName in internal storage as a JSON array of
     * {key, toPath, cached, state, progress}. Nothing is written when cancelled first.
     */
    void save(Context context, String fileName, DownloadTask cancel) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // The JSON is built under the lock and written outside it, so file I/O does not block
            // other threads.
            synchronized (this) {
                for (CacheItem item : items.values()) {
                    array.put(new JSONObject().put("key", item.fileName).put("toPath", item.toPath)
                            .put("cached", item.cached).put("state", item.state.name()).put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // Checked once, after the snapshot. When cancelled, the earlier file is left as it was.
        if (cancel.isCancelled()) {
            return;
        }
        // MODE_PRIVATE replaces the whole file.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }
}
