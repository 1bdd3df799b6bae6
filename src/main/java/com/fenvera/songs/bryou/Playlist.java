/*
 * Keeps the tracks, a shuffle permutation and the current index, and answers next and previous
 * moves for the player. play and playPrevious both walk the list returned by playOrder, which is
 * either 0..n-1 or shuffleOrder, and find the current track by its position in that list.
 * PlaylistExpander turns parallel string arrays into a fresh Playlist through build. PlaylistStore
 * turns a Playlist into JSON and back, and the store constructor copies the loaded result. The
 * Random is static and shared by all playlists.
 */
package com.fenvera.songs.bryou;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks one activity shows and AudioService plays, with the playback order and modes. The
 * activity builds it from its resource arrays through a PlaylistExpander; the playlist manager
 * saves it to, and loads it from, "<activity>_playlist.json" through a PlaylistStore.
 */
public class Playlist {

    enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    enum Source {AUTOMATIC}

    /**
     * MANUAL is a user's next; TRACK_END is the player going on after a track ended, the only
     * advance that may repeat one track or stop at the end.
     */
    enum Advance {MANUAL, TRACK_END}

    /**
     * Null until initialize or the first shuffle creates it.
     */
    private static Random random;

    /** Identifies the playlist: two instances with one key are the same playlist (matches). */
    String key;
    String playlistId;
    String name;
    /** Folder under assets/ that asset tracks are opened from; "" for assets/ itself. */
    String folder = "";
    String ownerName;
    String sourceFile;
    String sourceDescription;
    String sourceTitle;
    String sourceType;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    Source source = Source.AUTOMATIC;
    /**
     * A track's position here is its index; shuffleOrder and currentIndex both refer to these
     * positions.
     */
    List<AudioItem> tracks = new ArrayList<>();
    /** A permutation of the track indexes, followed instead of 0..n-1 while shuffling. */
    List<Integer> shuffleOrder = new ArrayList<>();
    /**
     * Neither saved by PlaylistStore nor copied by the store constructor, so a loaded playlist
     * starts Stopped.
     */
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current track; setCurrentIndex maps out-of-range values to it.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * The playlist a store has loaded. The context is the manager that asked for it; nothing is
     * taken from it.
     */
    Playlist(PlaylistStore store, Context context) {
        // Copies every field except playbackState. The lists are new ArrayLists, so changes to
        // this playlist's lists do not reach the store's, but the AudioItem objects are shared.
        Playlist other = store.playlist;
        key = other.key;
        playlistId = other.playlistId;
        name = other.name;
        folder = other.folder;
        ownerName = other.ownerName;
        sourceFile = other.sourceFile;
        sourceDescription = other.sourceDescription;
        sourceTitle = other.sourceTitle;
        sourceType = other.sourceType;
        shuffleMode = other.shuffleMode;
        repeatMode = other.repeatMode;
        source = other.source;
        tracks = new ArrayList<>(other.tracks);
        shuffleOrder = new ArrayList<>(other.shuffleOrder);
        currentIndex = other.currentIndex;
    }

    /**
     * Makes the random source that shuffle uses; the activity calls it before it compares
     * playlists.
     */
    static synchronized void initialize() {
        // The check runs under the class lock, so concurrent first calls still create only one
        // Random.
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * Whether the given activity has a saved playlist file, "<simple class name>_playlist.json" in
     * its files folder.
     */
    static boolean exists(Context context) {
        // The file name comes from the context's own class, so the activity itself must be passed;
        // its application context would give a different name.
        return new File(context.getFilesDir(), context.getClass().getSimpleName() + "_playlist.json").exists();
    }

    int size() {
        return tracks.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    /** The track at index, or null for an index outside the list. */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    String getTrackUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list leaves no current track (-1). */
    void setCurrentIndex(int index) {
        // For example, with 3 tracks, 5 or -2 gives -1, while 2 stays 2.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isAt(int index) {
        // isAt(-1) is always false, even while no track is current.
        return currentIndex != -1 && currentIndex == index;
    }

    boolean matches(Playlist other) {
        // Only the keys are compared, and null equals null; tracks and modes are ignored.
        return other != null && EqualityUtils.equal(key, other.key);
    }

    /**
     * Makes a new shuffle order over all tracks.
     */
    void shuffle() {
        // Ensures random exists even when the activity did not call initialize first.
        initialize();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < tracks.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    /**
     * The order play and playPrevious step through. A shuffle order that no longer fits the
     * tracks (the activity may switch a loaded or freshly expanded playlist to SHUFFLE from its
     * preferences) is made anew.
     */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // For example, 4 tracks with a saved 3-entry order get a new 4-entry order.
            if (shuffleOrder == null || shuffleOrder.size() != tracks.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // The sequential order is rebuilt on each call rather than stored.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < tracks.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track and returns its index. With no current track it takes the first in
     * order. A track's end repeats the track for ONE_TRACK; past the last track ALL_TRACKS and a
     * manual next go round to the first, while a track's end with repeat OFF returns -1 and
     * leaves the index where it is.
     */
    int play(Advance advance) {
        // An empty list returns -1 and leaves currentIndex untouched.
        if (tracks.isEmpty()) {
            return -1;
        }
        // ONE_TRACK repeats only on TRACK_END; a MANUAL next under ONE_TRACK moves on as below.
        if (advance == Advance.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return currentIndex;
        }
        List<Integer> order = playOrder();
        // This is the position in the order, not the index: with shuffleOrder [2, 0, 1] and
        // current track 0, place is 1, so the next track is 1.
        int place = order.indexOf(currentIndex);
        // -1 covers no current track, or a current track missing from the order; both take the
        // order's first entry.
        if (place == -1) {
            currentIndex = order.get(0);
        } else if (place + 1 < order.size()) {
            currentIndex = order.get(place + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS || advance == Advance.MANUAL) {
            currentIndex = order.get(0);
        } else {
            return -1;
        }
        return currentIndex;
    }

    /**
     * Moves to the previous track in the same order and returns its index. At the first track
     * ALL_TRACKS goes round to the last; otherwise the index stays. With no current track it
     * takes the first in order.
     */
    int playPrevious() {
        if (tracks.isEmpty()) {
            return -1;
        }
        List<Integer> order = playOrder();
        // The position lookup is the same as in play; here the advance kind does not exist, and
        // only ALL_TRACKS among the repeat modes matters.
        int place = order.indexOf(currentIndex);
        if (place == -1) {
            currentIndex = order.get(0);
        } else if (place > 0) {
            currentIndex = order.get(place - 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(order.size() - 1);
        }
        return currentIndex;
    }

    /**
     * Builds a playlist from the four parallel track arrays (file or url, title, description,
     * type word). The activity fills it straight from its resources (state RESOURCES); the
     * manager runs expand on its worker thread, where cancel stops it between tracks.
     */
    static class PlaylistExpander {
        enum ExpanderState {RESOURCES, PENDING, RUNNING, EXPANDED}

        String key;
        /**
         * Volatile, because expand writes it on the worker while other threads read it.
         */
        volatile ExpanderState state = ExpanderState.PENDING;
        Source source = Source.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerName;
        String sourceFile;
        String sourceDescription;
        String sourceTitle;
        String sourceType;
        private String playlistId;
        private String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile, so a cancel from another thread is seen by the setTracks loop at its next
         * track.
         */
        private volatile boolean cancelled;

        /**
         * The playlist is named after the activity's title.
         */
        PlaylistExpander(Context context) {
            // A context that is not an Activity, or an activity with a null title, leaves name
            // null.
            if (context instanceof Activity) {
                CharSequence title = ((Activity) context).getTitle();
                name = title != null ? title.toString() : null;
            }
        }

        /**
         * Rebuilds the playlist with this id (also its key) and title.
         */
        PlaylistExpander(String id, String title) {
            key = id;
            playlistId = id;
            name = title;
        }

        /**
         * One track per entry of files; an empty description counts as none.
         */
        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Clears first, so a second call replaces the tracks rather than adding to them.
            tracks.clear();
            // The other three arrays must be at least as long as files, and descriptions must hold
            // no null, because each entry is read by index and descriptions[i].length() is called.
            for (int i = 0; i < files.length && !cancelled; i++) {
                String description = descriptions[i].length() > 0 ? descriptions[i] : null;
                tracks.add(new AudioItem(files[i], titles[i], description, types[i]));
            }
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // EXPANDED is set even when a cancel cut the track list short; the caller tells the
            // two cases apart with isCancelled.
            state = ExpanderState.RUNNING;
            setTracks(files, titles, descriptions, types);
            state = ExpanderState.EXPANDED;
            return this;
        }

        /**
         * The playlist takes the key as its key and, unless one was given, as its id. A shuffling
         * playlist starts with its own shuffle order.
         */
        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.key = key;
            // The (id, title) constructor gives key and id the same value; the Context constructor
            // leaves playlistId null, so the key, if one was set, becomes the id.
            playlist.playlistId = playlistId != null ? playlistId : key;
            playlist.name = name;
            playlist.ownerName = ownerName;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.sourceFile = sourceFile;
            playlist.sourceDescription = sourceDescription;
            playlist.sourceTitle = sourceTitle;
            playlist.sourceType = sourceType;
            // Copied, so a later setTracks on this expander does not change the built playlist.
            playlist.tracks = new ArrayList<>(tracks);
            // A built playlist keeps currentIndex -1 and folder "".
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        boolean isCancelled() {
            return cancelled;
        }

        void cancel() {
            cancelled = true;
        }
    }

    /**
     * Reads and writes a playlist as one JSON object. The manager sets state to CANCELLED from the
     * main thread to stop a load.
     */
    static class PlaylistStore {
        enum StoreState {LOADING, LOADED, SAVING, WRITTEN, FAILED, CANCELLED}

        /**
         * Volatile, since the worker writes it while the main thread may set CANCELLED; null until
         * a load starts.
         */
        volatile StoreState state;
        /** When the file was written, in System.currentTimeMillis() terms; the manager's age check. */
        long timestamp;
        /**
         * Set by the constructor for saving, or by a finished parse; a cancelled or failed load
         * leaves it as it was.
         */
        private Playlist playlist;

        PlaylistStore() {
        }

        PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        /**
         * Reads the named file from the context's files folder. A missing file throws
         * FileNotFoundException; an unreadable one IOException with state FAILED.
         */
        void load(Context context, String filename) throws IOException {
            state = StoreState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int n;
                // When a cancel is seen, the block just read is dropped and reading stops.
                while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, n);
                }
            }
            // A cancel leaves playlist and timestamp unchanged and state CANCELLED, and throws no
            // exception.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                Playlist loaded = new Playlist();
                // Null fields were left out when written, because put with a null value removes
                // the key; optString's fallback brings them back as null.
                loaded.key = json.optString("key", null);
                loaded.playlistId = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.folder = json.optString("folder", "");
                loaded.ownerName = json.optString("owner", null);
                loaded.sourceFile = json.optString("sourceFile", null);
                loaded.sourceDescription = json.optString("sourceDescription", null);
                loaded.sourceTitle = json.optString("sourceTitle", null);
                loaded.sourceType = json.optString("sourceType", null);
                // These keys, and each track's url and type, are required. A missing key throws
                // JSONException and an unknown enum name throws IllegalArgumentException; both
                // become FAILED below.
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.source = Source.valueOf(json.getString("source"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("url"), track.optString("title", null),
                            track.optString("description", null), track.getString("type"));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    loaded.tracks.add(item);
                }
                JSONArray order = json.getJSONArray("shuffleOrder");
                for (int i = 0; i < order.length(); i++) {
                    loaded.shuffleOrder.add(order.getInt(i));
                }
                // A saved index outside the loaded tracks becomes -1.
                loaded.setCurrentIndex(json.getInt("currentIndex"));
                timestamp = json.getLong("written");
                // Assigned only after everything has parsed, so a failed parse leaves the previous
                // playlist in place.
                playlist = loaded;
            } catch (JSONException | IllegalArgumentException e) {
                state = StoreState.FAILED;
                throw new IOException("Bad playlist file " + filename, e);
            }
            // A cancel during parsing keeps state CANCELLED instead of LOADED, although playlist
            // has already been replaced.
            if (!isCancelled()) {
                state = StoreState.LOADED;
            }
        }

        /**
         * Writes the playlist as UTF-8 JSON, stamped with the current time.
         */
        void write(DataOutputStream out) throws IOException {
            // The stamp is set before serialising, so timestamp changes even if the write then
            // fails.
            timestamp = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject();
                json.put("key", playlist.key);
                json.put("id", playlist.playlistId);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                json.put("owner", playlist.ownerName);
                json.put("sourceFile", playlist.sourceFile);
                json.put("sourceDescription", playlist.sourceDescription);
                json.put("sourceTitle", playlist.sourceTitle);
                json.put("sourceType", playlist.sourceType);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("source", playlist.source.name());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    JSONObject track = new JSONObject();
                    track.put("url", item.url);
                    track.put("type", item.getType());
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                // Saved as it is even when SEQUENTIAL, so a later switch to SHUFFLE reuses it
                // while its size still matches.
                json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                json.put("currentIndex", playlist.currentIndex);
                json.put("written", timestamp);
                // Indented by 2 spaces; the stream is not closed here, because the caller owns it.
                out.write(json.toString(2).getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException("Playlist not writable", e);
            }
        }
    }
}
