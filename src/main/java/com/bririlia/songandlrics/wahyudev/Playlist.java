/*
 * Models a playlist with a play cursor, and three ways of producing one. Builder sets the fields
 * directly. Expander assembles the items from parallel resource arrays. Storage reads and writes a
 * playlist as a JSON file. next and previous walk a play order that is either item order or
 * shuffleOrder, a permutation of item indices rebuilt lazily when its length stops matching.
 * currentIndex always names an item index, never a play-order position, and -1 means no current
 * item.
 */
package com.bririlia.songandlrics.wahyudev;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * An ordered list of AudioItems with a play cursor, shuffle and repeat modes. Bundled tracks are
 * files under the assets' audioFolder.
 */
public class Playlist {

    public enum Type {
        AUTOMATIC
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum AdvanceMode {
        MANUAL,
        AUTOMATIC
    }

    static final String DEFAULT_AUDIO_FOLDER = "audio";

    public String id;
    public String name;
    public String title;
    public String description;
    public String artwork;
    public String author;
    public String source;
    public String audioFolder = DEFAULT_AUDIO_FOLDER;
    public Type type;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Holds a Builder.State; Expander and the Storage-based constructor always set COMPLETE.
     */
    public Builder.State loadState;
    public long timestamp;
    public List<AudioItem> items;
    public ArrayList<Integer> shuffleOrder;
    /**
     * Read by PlaylistAdapter to label the current row.
     */
    public AudioService.State playerState = AudioService.State.Stopped;

    private int currentIndex = -1;

    private Playlist() {
    }

    /** Builds the playlist that the storage has loaded. */
    public Playlist(Storage storage, Context context) {
        // Requires a Storage whose load has stored a playlist; otherwise loaded is null and the
        // copy throws.
        Playlist loaded = storage.playlist;
        this.id = loaded.id;
        this.name = loaded.name;
        this.title = loaded.title;
        this.description = loaded.description;
        this.artwork = loaded.artwork;
        this.author = loaded.author;
        this.source = loaded.source;
        this.audioFolder = loaded.audioFolder;
        this.type = loaded.type;
        this.shuffleMode = loaded.shuffleMode;
        this.repeatMode = loaded.repeatMode;
        // Always COMPLETE, and the timestamp comes from the storage, because Storage.load never
        // sets the loaded playlist's own timestamp.
        this.loadState = Builder.State.COMPLETE;
        this.timestamp = storage.timestamp;
        // The item list and shuffle order are shared with the loaded playlist, not copied.
        this.items = loaded.items;
        this.shuffleOrder = loaded.shuffleOrder;
    }

    public static Comparator<Playlist> getComparator() {
        return new Comparator<Playlist>() {
            @Override
            public int compare(Playlist a, Playlist b) {
                // Null names sort as empty strings, so they come first; the order is
                // case-sensitive String order.
                String nameA = a.name == null ? "" : a.name;
                String nameB = b.name == null ? "" : b.name;
                return nameA.compareTo(nameB);
            }
        };
    }

    /** The bundled playlist is always built (expanded) by the playlist manager. */
    public static boolean isExpandable(Context context) {
        return true;
    }

    public int size() {
        // Null items count as empty, so every index check below fails.
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Two playlists are the same when id and name both match, with null matching null; other
        // fields are ignored.
        return other != null &&
               (id == null ? other.id == null : id.equals(other.id)) &&
               (name == null ? other.name == null : name.equals(other.name));
    }

    public void shuffle() {
        // Builds the identity order 0..n-1 and permutes it, e.g. size 3 might give [2, 0, 1].
        ArrayList<Integer> order = new ArrayList<>(size());
        for (int i = 0, count = size(); i < count; i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /** The item index at a position of the play order. */
    private int indexAt(int position) {
        // position must be in 0..size()-1; isShuffled may rebuild shuffleOrder first.
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    /** The position of the current item in the play order, -1 when there is none. */
    private int currentPosition() {
        if (!isValidIndex(currentIndex))
            return -1;
        // For example, with shuffleOrder [2, 0, 1] and currentIndex 0, the position is 1.
        return isShuffled() ? shuffleOrder.indexOf(currentIndex) : currentIndex;
    }

    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return false;
        // A query with a side effect: a missing or stale order, such as one left over after items
        // changed size, is replaced by a fresh shuffle.
        if (shuffleOrder == null || shuffleOrder.size() != size())
            shuffle();
        return true;
    }

    public int next(AdvanceMode mode) {
        if (size() == 0)
            return -1;
        // Auto-advance in ONE_TRACK replays the same item; a manual next moves on.
        if (mode == AdvanceMode.AUTOMATIC &&
            repeatMode == RepeatMode.ONE_TRACK &&
            isValidIndex(currentIndex))
            return currentIndex;
        // With no current item, currentPosition is -1, so next starts at position 0.
        int position = currentPosition() + 1;
        // For example, with 3 items at position 2, the next position is 3: with OFF it returns -1
        // and currentIndex is unchanged, and with ALL_TRACKS it wraps to position 0.
        if (position >= size()) {
            if (!wraps(mode))
                return -1;
            position = 0;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    public int previous() {
        if (size() == 0)
            return -1;
        // With no current item this is -2, which wraps to the last position or returns -1.
        int position = currentPosition() - 1;
        if (position < 0) {
            // previous always counts as manual, so ONE_TRACK wraps here as well.
            if (!wraps(AdvanceMode.MANUAL))
                return -1;
            position = size() - 1;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    private boolean wraps(AdvanceMode mode) {
        // ALL_TRACKS always wraps, ONE_TRACK wraps only on manual moves, and OFF never wraps.
        return repeatMode == RepeatMode.ALL_TRACKS ||
               (repeatMode == RepeatMode.ONE_TRACK && mode == AdvanceMode.MANUAL);
    }

    public static class Builder {

        public enum State {
            IN_PROGRESS,
            CANCELLED,
            COMPLETE
        }

        public String id;
        public String name;
        public Playlist.Type type;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public State state;
        public List<AudioItem> items;
        public long timestamp;

        public Builder(Context context) {
        }

        public Playlist build() {
            Playlist result = new Playlist();
            result.id = id;
            result.name = name;
            // title is copied from name; description, artwork, author and source stay null.
            result.title = name;
            result.type = type;
            result.shuffleMode = shuffleMode;
            result.repeatMode = repeatMode;
            result.loadState = state;
            result.items = items;
            result.timestamp = timestamp;
            return result;
        }
    }

    /**
     * Reads and writes a playlist as UTF-8 JSON in an app-private file.
     */
    public static class Storage {

        public enum State {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile so that a CANCELLED state set from another thread is seen by a load in
         * progress.
         */
        public volatile State state = State.PENDING;
        public long timestamp;
        /**
         * Set by the constructor or by a successful load; write needs it to be non-null.
         */
        private Playlist playlist;

        public Storage() {
        }

        public Storage(Playlist playlist) {
            this.playlist = playlist;
            this.timestamp = playlist.timestamp;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the file saved by write; throws FileNotFoundException when there is none. A
         * cancel while reading leaves the state CANCELLED and nothing loaded.
         */
        public void load(Context context, String filename) throws IOException {
            // A storage cancelled before starting opens no file and stays CANCELLED.
            if (isCancelled())
                return;
            state = State.RUNNING;
            InputStream in = context.openFileInput(filename);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int count;
                // The cancel is checked between reads, so the read stops after the current chunk.
                while (!isCancelled() && (count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            if (isCancelled())
                return;
            try {
                // optString with a null fallback turns missing keys into null; audioFolder falls
                // back to the default folder.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist result = new Playlist();
                result.id = json.optString("id", null);
                result.name = json.optString("name", null);
                result.title = json.optString("title", null);
                result.description = json.optString("description", null);
                result.artwork = json.optString("artwork", null);
                result.author = json.optString("author", null);
                result.source = json.optString("source", null);
                result.audioFolder = json.optString("audioFolder", DEFAULT_AUDIO_FOLDER);
                if (json.has("type"))
                    result.type = Playlist.Type.valueOf(json.getString("type"));
                // shuffleMode, repeatMode, items, each item's type and timestamp are required. A
                // missing key or an unknown enum name throws, which sets FAILED and rethrows as
                // IOException.
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray array = json.getJSONArray("items");
                result.items = new ArrayList<>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = entry.optString("uri", null);
                    builder.title = entry.optString("title", null);
                    builder.description = entry.optString("description", null);
                    builder.artist = entry.optString("artist", null);
                    builder.album = entry.optString("album", null);
                    builder.year = entry.optString("year", null);
                    builder.type = AudioItem.Type.valueOf(entry.getString("type"));
                    result.items.add(builder.build());
                }
                // shuffleOrder is optional; when absent it stays null and isShuffled builds one on
                // demand.
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    result.shuffleOrder = new ArrayList<>(order.length());
                    for (int i = 0; i < order.length(); i++) {
                        result.shuffleOrder.add(order.getInt(i));
                    }
                }
                // The timestamp is kept on the storage, not the playlist; the Storage-based
                // Playlist constructor reads it from here.
                timestamp = json.getLong("timestamp");
                playlist = result;
            } catch (JSONException | IllegalArgumentException ex) {
                state = State.FAILED;
                throw new IOException("Bad playlist file " + filename, ex);
            }
            // FINISHED only if no cancel came in meanwhile; a cancel keeps CANCELLED.
            if (!isCancelled())
                state = State.FINISHED;
        }

        /**
         * Writes one JSON object with no length prefix, which load reads back to end of file.
         * JSONObject.put with a null value stores no key, so null fields are omitted and read back
         * as null.
         */
        public void write(DataOutputStream out) throws IOException {
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("artwork", playlist.artwork);
                json.put("author", playlist.author);
                json.put("source", playlist.source);
                json.put("audioFolder", playlist.audioFolder);
                if (playlist.type != null)
                    json.put("type", playlist.type.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                // The storage's timestamp is written, not the playlist's.
                json.put("timestamp", timestamp);
                JSONArray array = new JSONArray();
                for (int i = 0, count = playlist.size(); i < count; i++) {
                    AudioItem item = playlist.items.get(i);
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    // Every item needs a non-null type here, matching load, which requires it.
                    entry.put("type", item.type.name());
                    array.put(entry);
                }
                json.put("items", array);
                if (playlist.shuffleOrder != null)
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException ex) {
                throw new IOException("Cannot write playlist " + playlist.id, ex);
            }
        }
    }

    /**
     * Builds a playlist's items from the parallel arrays of the bundled resources.
     */
    public static class Expander {

        public enum State {
            PENDING,
            RUNNING,
            FINISHED,
            CANCELLED
        }

        public String description;
        public String artwork;
        public String author;
        public String source;
        /**
         * Volatile so that cancel from another thread is seen by the loop in addTracks.
         */
        public volatile State state = State.PENDING;
        private final String id;
        private final String title;
        /**
         * Accumulates across addTracks calls; build copies it.
         */
        private final List<AudioItem> items = new ArrayList<>();

        public Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * The four arrays are parallel and indexed by files: a shorter titles, descriptions or
         * types array throws, and each type must be an AudioItem.Type name.
         */
        public Expander addTracks(String[] files,
                                  String[] titles,
                                  String[] descriptions,
                                  String[] types) {
            if (isCancelled())
                return this;
            // Repeated calls append further tracks after the earlier ones.
            state = State.RUNNING;
            // The cancel is checked per track, so a cancel leaves the tracks added so far.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Builder builder = new AudioItem.Builder();
                builder.uri = files[i];
                builder.title = titles[i];
                builder.description = descriptions[i];
                builder.type = AudioItem.Type.valueOf(types[i]);
                items.add(builder.build());
            }
            return this;
        }

        /** Returns null when cancelled. */
        public Playlist build() {
            if (isCancelled())
                return null;
            Playlist result = new Playlist();
            result.id = id;
            result.name = title;
            result.title = title;
            result.description = description;
            result.artwork = artwork;
            result.author = author;
            result.source = source;
            result.type = Type.AUTOMATIC;
            result.loadState = Builder.State.COMPLETE;
            // A copy, so later addTracks calls do not change an already built playlist.
            result.items = new ArrayList<>(items);
            // Stamped with the build time, since an expanded playlist has no stored timestamp.
            result.timestamp = System.currentTimeMillis();
            state = State.FINISHED;
            return result;
        }

        /**
         * Can be called from any thread; addTracks stops at its next track and build then returns
         * null.
         */
        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
