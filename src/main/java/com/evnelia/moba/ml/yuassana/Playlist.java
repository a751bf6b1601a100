package com.evnelia.moba.ml.yuassana;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with its identity (id = the owning screen's class name), its asset
 * folder, a current index and the shuffle and repeat modes. Items keep their list order (rows,
 * TRACK_INDEX and getItem use it); in SHUFFLE mode a separate play order is followed.
 */
final class Playlist {

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum ExpandMode { AUTOMATIC }

    /** MANUAL: the user asked for the next track; COMPLETED: the current track has ended. */
    enum AdvanceReason { MANUAL, COMPLETED }

    String id = "";
    String name = "";
    /** Asset folder, e.g. "Audio324094/playlist_771580_688754_324094". */
    String folder = "";
    String description = "";
    String author = "";
    String category = "";
    String version = "";
    volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    volatile RepeatMode repeatMode = RepeatMode.OFF;
    volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * The list is an unmodifiable copy, so its indexes stay valid for order and currentIndex.
     */
    private final List<AudioItem> items;
    /** Play order used in SHUFFLE mode: a permutation of the list indexes. */
    private volatile int[] order;
    /**
     * -1 means no current item. setCurrentIndex does not check the range; getItem gives null for
     * an index out of range.
     */
    private volatile int currentIndex = -1;

    private Playlist(List<AudioItem> items) {
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
        // The identity order is the start, so SHUFFLE before any shuffle() plays the list order.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = i;
    }

    /** Called by the screens before they compare lists; nothing needs preparing. */
    static void checkState() {
    }

    /** True when an entry of the arrays is a remote list that the playlist manager must fetch. */
    static boolean isExpandable(Context c, int trackTypesResId, int trackFilesResId) {
        Resources res = c.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        String[] files = res.getStringArray(trackFilesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            // Arrays of different lengths are only compared up to the shorter one.
            if (AudioItem.SourceType.of(types[i], files[i]) == AudioItem.SourceType.PLAYLIST)
                return true;
        }
        return false;
    }

    int size() {
        return items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item))
                return i;
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri))
                return i;
        }
        return -1;
    }

    /** Same list identity: same id and asset folder. */
    boolean isSameAs(Playlist other) {
        // A null id never matches, but matches() still accepts the very same object.
        return other != null && id != null && id.equals(other.id) && folder.equals(other.folder);
    }

    /** The very same list: same identity, items and play order. */
    boolean matches(Object other) {
        return other == this || (other instanceof Playlist && isSameAs((Playlist) other)
                && hasSameOrder((Playlist) other));
    }

    /** Same items, played in the same order. */
    boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size())
            return false;
        // The orders in use now are compared, so a SHUFFLE list equals a SEQUENTIAL one only when
        // its order is 0..n-1.
        int[] mine = playOrder();
        int[] theirs = other.playOrder();
        for (int i = 0; i < mine.length; i++) {
            // Items are compared by list position, not by play position.
            if (mine[i] != theirs[i] || !items.get(i).matches(other.items.get(i)))
                return false;
        }
        return true;
    }

    /** A new random play order that starts with the current item. */
    void shuffle() {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // The current item is left out and put back at the front, so a shuffle does not change
            // what is playing. With currentIndex -1, all items are shuffled.
            if (i != currentIndex)
                indexes.add(i);
        }
        Collections.shuffle(indexes);
        if (isValidIndex(currentIndex))
            indexes.add(0, currentIndex);
        int[] shuffled = new int[indexes.size()];
        for (int i = 0; i < shuffled.length; i++)
            shuffled[i] = indexes.get(i);
        // A new array is assigned rather than filled in place, so a reader of the volatile field
        // sees the old or the new order, never a mix.
        order = shuffled;
    }

    /** Moves to the previous track in play order; at the start it wraps only when repeating all. */
    boolean previous() {
        return move(-1);
    }

    /**
     * Moves to the next track in play order; at the end it wraps only when repeating all. A
     * completed track stays current when repeating one track.
     */
    boolean advance(AdvanceReason reason) {
        // Only a COMPLETED track repeats; MANUAL moves on even with ONE_TRACK.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex))
            return true;
        return move(1);
    }

    private boolean move(int step) {
        int[] played = playOrder();
        if (played.length == 0)
            return false;
        int position = -1;
        for (int i = 0; i < played.length; i++) {
            if (played[i] == currentIndex)
                position = i;
        }
        // With no current item, both directions start at the first entry of the play order.
        if (position == -1) {
            position = 0;
        } else {
            position += step;
            if (position < 0 || position >= played.length) {
                if (repeatMode != RepeatMode.ALL_TRACKS)
                    return false;
                // Wraps around: with 3 items, -1 gives (-1+3)%3 = 2 and 3 gives (3+3)%3 = 0.
                position = (position + played.length) % played.length;
            }
        }
        currentIndex = played[position];
        return true;
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE)
            return order;
        // This is built fresh on each call. The shuffled order stays saved and is used again when
        // the mode returns to SHUFFLE.
        int[] sequential = new int[items.size()];
        for (int i = 0; i < sequential.length; i++)
            sequential[i] = i;
        return sequential;
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    /**
     * Builds a playlist: on the UI thread from a screen's resource arrays (withResources, no
     * network), or on the playlist manager's worker thread with expand, which fetches the entries
     * of type "playlist" (M3U lists) and puts their tracks in their place.
     */
    static final class PlaylistExpander {
        /** Becomes the playlist's asset folder. */
        String key = "";
        String id = "";
        String name = "";
        ExpandMode expandMode = ExpandMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String description = "";
        String author = "";
        String category = "";
        String version = "";

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private volatile boolean failed;

        /**
         * The context is taken, but nothing of it is kept.
         */
        PlaylistExpander(Context c) {
        }

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds one item per entry of the four arrays; a remote list stays a single item. */
        PlaylistExpander withResources(Context c, int filesResId, int titlesResId, int descriptionsResId,
                int trackTypesResId) {
            Resources res = c.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(trackTypesResId);
            for (int i = 0; i < files.length; i++) {
                AudioItem.SourceType source = AudioItem.SourceType.of(entry(types, i), files[i]);
                // A remote list is not fetched here, since that would need the network on the UI
                // thread. Its url stays one URL item.
                if (source == AudioItem.SourceType.PLAYLIST)
                    source = AudioItem.SourceType.URL;
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), source));
            }
            return this;
        }

        /** Adds the entries, fetching each remote list; stops early when cancelled. */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            running = true;
            try {
                // cancelled is checked between entries here and between lines in addRemoteList.
                // build() then gives null.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.SourceType source = AudioItem.SourceType.of(entry(trackTypes, i), files[i]);
                    if (source == AudioItem.SourceType.PLAYLIST)
                        addRemoteList(files[i], entry(descriptions, i));
                    else
                        items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), source));
                }
            } catch (IOException e) {
                e.printStackTrace();
                // An IOException from any remote list fails the whole expansion, and build() drops
                // the items added so far.
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        /** Reads an M3U list: "#EXTINF:seconds,title" names the next line, which is a track uri. */
        private void addRemoteList(String listUrl, String description) throws IOException {
            // base is also used to resolve relative entries of the list.
            URL base = new URL(listUrl);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), StandardCharsets.UTF_8))) {
                String title = null;
                String line;
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // The title is the text after the first comma: "#EXTINF:123,Song" gives
                        // "Song". A line without a comma gives no title.
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        String uri = new URL(base, line).toString();
                        // Without an #EXTINF title, the uri serves as the title.
                        items.add(new AudioItem(uri, title != null ? title : uri, description,
                                AudioItem.SourceType.URL));
                        // A title names only the next uri line.
                        title = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        private static String entry(String[] values, int index) {
            // A missing or short array gives "", so arrays of different lengths do not throw.
            return values != null && index < values.length ? values[index] : "";
        }

        /** The playlist, current index -1; null when the expansion failed or was cancelled. */
        Playlist build() {
            // finished is set even when null is returned, so the expander stops counting as
            // pending.
            finished = true;
            if (cancelled || failed)
                return null;
            Playlist p = new Playlist(items);
            p.id = text(id);
            p.name = text(name);
            p.folder = text(key);
            p.description = text(description);
            p.author = text(author);
            p.category = text(category);
            p.version = text(version);
            p.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            p.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            // With currentIndex -1 at this point, every item is shuffled.
            if (p.shuffleMode == ShuffleMode.SHUFFLE)
                p.shuffle();
            return p;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isPending() {
            // This is also true between the end of expand() and build(), since running is false
            // again and finished is not yet set.
            return !running && !finished && !cancelled;
        }

        boolean isRunning() {
            return running;
        }
    }

    /**
     * Reads and writes a playlist file (JSON, UTF-8) in the app's internal storage. A save goes to
     * a temporary file first and is then renamed, so the file is never left half written.
     */
    static final class PlaylistLoader {
        enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        volatile LoaderState state = LoaderState.IDLE;
        /** When the file read by load was saved, in ms since the epoch. */
        long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist p) {
            playlist = p;
        }

        /** Throws FileNotFoundException when there is no such file; bad content leaves FAILED. */
        void load(Context c, String fileName) throws IOException {
            // A loader cancelled beforehand reads nothing and stays CANCELLED.
            if (isCancelled())
                return;
            state = LoaderState.LOADING;
            // getFileStreamPath is in the app's private files folder; fileName must not hold a
            // path separator.
            File file = c.getFileStreamPath(fileName);
            try {
                String content;
                try (InputStream in = new FileInputStream(file)) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    // read returns 0 only for an empty buffer, so > 0 stops at the end of the
                    // stream.
                    while ((n = in.read(buffer)) > 0 && !isCancelled())
                        bytes.write(buffer, 0, n);
                    content = bytes.toString("UTF-8");
                }
                // A cancel during the read leaves the state CANCELLED and the playlist unchanged.
                if (isCancelled())
                    return;
                JSONObject json = new JSONObject(content);
                // A file without a timestamp field uses the file's modification time.
                timestamp = json.optLong("timestamp", file.lastModified());
                playlist = fromJson(json);
                setState(LoaderState.LOADED);
            } catch (JSONException | IllegalArgumentException e) {
                // This is also reached when a source, shuffleMode or repeatMode name is unknown,
                // because valueOf throws IllegalArgumentException.
                setState(LoaderState.FAILED);
            } finally {
                // Any other exception, such as an IOException passed to the caller, also leaves
                // FAILED instead of LOADING.
                if (state == LoaderState.LOADING)
                    setState(LoaderState.FAILED);
            }
        }

        /** The playlist read by load; null if it failed or was cancelled. */
        Playlist getPlaylist(Context c) {
            return state == LoaderState.LOADED ? playlist : null;
        }

        void save(Context c, String fileName) throws IOException {
            // save sets state directly, so unlike load it replaces CANCELLED.
            state = LoaderState.SAVING;
            File file = c.getFileStreamPath(fileName);
            File temp = c.getFileStreamPath(fileName + ".tmp");
            try {
                timestamp = System.currentTimeMillis();
                byte[] content = toJson(playlist, timestamp).toString().getBytes(StandardCharsets.UTF_8);
                try (FileOutputStream out = new FileOutputStream(temp)) {
                    out.write(content);
                }
                // A failed rename leaves the old file as it was, with the .tmp file beside it.
                if (!temp.renameTo(file))
                    throw new IOException("cannot rename " + temp + " to " + file);
                state = LoaderState.SAVED;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                if (state == LoaderState.SAVING)
                    state = LoaderState.FAILED;
            }
        }

        /** A cancel from the main thread is never overwritten. */
        private void setState(LoaderState newState) {
            if (state != LoaderState.CANCELLED)
                state = newState;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            // fromJson does not read this field.
            json.put("format", 1);
            json.put("timestamp", timestamp);
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("folder", p.folder);
            json.put("description", p.description);
            json.put("author", p.author);
            json.put("category", p.category);
            json.put("version", p.version);
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode.name());
            // The index is saved as is, including -1.
            json.put("currentIndex", p.currentIndex);
            JSONArray order = new JSONArray();
            // The shuffled order is saved even in SEQUENTIAL mode, so a later SHUFFLE resumes it.
            for (int i : p.order)
                order.put(i);
            json.put("order", order);
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("source", item.source.name());
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray entries = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                // uri, source and the playlist's id are required. The other fields fall back to ""
                // through optString.
                AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title"),
                        entry.optString("description"), AudioItem.SourceType.valueOf(entry.getString("source")));
                item.artist = entry.optString("artist");
                item.album = entry.optString("album");
                item.year = entry.optString("year");
                items.add(item);
            }
            Playlist p = new Playlist(items);
            p.id = json.getString("id");
            p.name = json.optString("name");
            p.folder = json.optString("folder");
            p.description = json.optString("description");
            p.author = json.optString("author");
            p.category = json.optString("category");
            p.version = json.optString("version");
            p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", "SEQUENTIAL"));
            p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", "OFF"));
            int current = json.optInt("currentIndex", -1);
            // A saved index out of range becomes -1 instead of failing the load.
            p.currentIndex = p.isValidIndex(current) ? current : -1;
            JSONArray order = json.optJSONArray("order");
            // An order of the wrong length is ignored and the identity order is kept. An order of
            // the right length must be a permutation, or the load fails.
            if (order != null && order.length() == items.size()) {
                int[] saved = new int[order.length()];
                boolean[] seen = new boolean[saved.length];
                for (int i = 0; i < saved.length; i++) {
                    saved[i] = order.getInt(i);
                    // For example, [0,2,2] fails on the repeated 2, and [0,3,1] fails because 3 is
                    // out of range.
                    if (saved[i] < 0 || saved[i] >= saved.length || seen[saved[i]])
                        throw new JSONException("bad play order");
                    seen[saved[i]] = true;
                }
                p.order = saved;
            }
            return p;
        }
    }
}
