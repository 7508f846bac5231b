package com.melvalin.songs.lasthits;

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

/**
 * An ordered list of songs with a current track, a play order (sequential or shuffled) and a
 * repeat mode. Built from the track arrays by PlaylistBuilder / PlaylistExpander and saved to and
 * read from a JSON file by PlaylistLoader.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum PlaylistSource { AUTOMATIC }

    public String id, name, folder, category, format, activityClassName;
    public PlaylistSource source;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public long lastUpdated;
    public PlaylistBuilder.ExpandState expansion;
    public ArrayList<AudioItem> items;
    /**
     * A permutation of the item indices: the play order while shuffleMode is SHUFFLE.
     */
    public ArrayList<Integer> shuffleOrder;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * -1 for an empty list. setCurrentIndex() accepts any value; getItem() then returns null for
     * an invalid one.
     */
    private int currentIndex;

    private Playlist() {
    }

    /**
     * A playlist holding everything the loader read. The context is not needed: the loader has read
     * the whole file already.
     */
    public Playlist(final PlaylistLoader loader, final Context context) {
        // Shares the loader's lists rather than copying them: items and shuffleOrder are the same
        // objects as in the loaded playlist.
        final Playlist read = loader.playlist;
        id = read.id;
        name = read.name;
        folder = read.folder;
        category = read.category;
        format = read.format;
        activityClassName = read.activityClassName;
        source = read.source;
        shuffleMode = read.shuffleMode;
        repeatMode = read.repeatMode;
        lastUpdated = read.lastUpdated;
        expansion = read.expansion;
        items = read.items;
        shuffleOrder = read.shuffleOrder;
        currentIndex = read.currentIndex;
    }

    /**
     * Playlists can be expanded (rebuilt and saved by the playlist manager) while the device is
     * online.
     */
    public static boolean isExpandable(final Context context) {
        // The connectivity check does not use the given context.
        return ConnectivityChecker.isConnected();
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * The item at index, or null when index is not valid.
     */
    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(final int index) {
        final AudioItem item = getItem(index);

        return item != null ? item.uri : null;
    }

    public boolean isCurrent(final int index) {
        // An invalid index is never current, even when currentIndex holds the same value (for
        // example -1).
        return isValidIndex(index) && index == currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(final int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the next track in play order. A track completed under ONE_TRACK is played again
     * (index kept). Past the last track ALL_TRACKS wraps to the first; otherwise the index is kept
     * and false is returned.
     */
    public boolean next(final AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }

        // Repeat-one applies only to a completed track; a MANUAL skip still moves on.
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.COMPLETED) {
            return true;
        }

        // Walks play order, not item order. With shuffleOrder [2,0,1] and currentIndex 0: position
        // 1 + 1 = 2, which gives item 1.
        int position = playPosition(currentIndex) + 1;

        // Under OFF or ONE_TRACK the last track stays current and false is returned.
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }

            position = 0;
        }

        currentIndex = indexAt(position);

        return true;
    }

    /**
     * Moves one track back in play order. At the first track ALL_TRACKS wraps to the last;
     * otherwise the index is kept and false is returned.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }

        // With shuffleOrder [2,0,1], item 2 is at position 0. Position -1 wraps to position 2
        // (item 1), but only under ALL_TRACKS.
        int position = playPosition(currentIndex) - 1;

        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }

            position = items.size() - 1;
        }

        currentIndex = indexAt(position);

        return true;
    }

    /**
     * Makes a new random play order of all the items.
     */
    public void shuffle() {
        // Every index appears exactly once, which playPosition() and indexAt() depend on. Call
        // this again whenever items change.
        shuffleOrder = new ArrayList<>(items.size());

        for (int index = 0; index < items.size(); ++index) {
            shuffleOrder.add(index);
        }

        Collections.shuffle(shuffleOrder);
    }

    /**
     * The same list (same id), whatever its contents or current track.
     */
    public boolean isSame(final Playlist other) {
        // Two playlists with null ids count as the same.
        return other != null && ObjectUtil.equal(id, other.id);
    }

    // Position of an item index in play order, and the item index at a play-order position.
    private int playPosition(final int index) {
        // Gives -1 when index is not in shuffleOrder (for example currentIndex -1), so next() then
        // starts at position 0.
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.indexOf(index) : index;
    }

    private int indexAt(final int position) {
        // While SHUFFLE is on, shuffleOrder must be as long as items, or get() throws.
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(position) : position;
    }

    /**
     * Builds a playlist from the four track arrays (files, titles, descriptions, track types).
     */
    public static class PlaylistBuilder {

        public enum ExpandState { PENDING, RUNNING, DONE, FAILED, CANCELLED, LOCAL }

        public String id, name, folder, category, format, activityClassName;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ExpandState expandState = ExpandState.PENDING;
        private final ArrayList<AudioItem> items = new ArrayList<>();
        /**
         * Set only through PlaylistExpander.cancel(), from another thread.
         */
        private volatile boolean cancelled;

        /**
         * The context is not needed: the tracks are handed in as arrays.
         */
        public PlaylistBuilder(final Context context) {
        }

        public PlaylistBuilder setTracks(final String[] files, final String[] titles, final String[] descriptions,
                                         final String[] types) {
            addTracks(files, titles, descriptions, types);

            return this;
        }

        /**
         * Adds one item per file: the file is the uri, the type comes from its name in the types
         * array ("asset", "stream", "live"); an unknown type is STREAM for a uri with a scheme
         * ("http://...") and ASSET otherwise. Stops before the next entry once cancelled and then
         * returns false.
         */
        private boolean addTracks(final String[] files, final String[] titles, final String[] descriptions,
                                  final String[] types) {
            // titles, descriptions and types must each be at least files.length long.
            for (int index = 0; index < files.length; ++index) {
                if (cancelled) {
                    return false;
                }

                AudioItem.TrackType trackType = AudioItem.TrackType.fromName(types[index]);

                if (trackType == null) {
                    trackType = files[index].contains("://") ? AudioItem.TrackType.STREAM : AudioItem.TrackType.ASSET;
                }

                items.add(new AudioItem(files[index], titles[index], descriptions[index], trackType));
            }

            return true;
        }

        /**
         * The playlist, updated now, on its first track, with a fresh shuffle order.
         */
        public Playlist build() {
            final Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.folder = folder;
            playlist.category = category;
            playlist.format = format;
            playlist.activityClassName = activityClassName;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.expansion = expandState;
            playlist.lastUpdated = System.currentTimeMillis();
            // Copied, so later additions to the builder's list do not reach the playlist.
            playlist.items = new ArrayList<>(items);
            // -1 marks no current track; isCurrent() then gives false and getCurrentItem() null.
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            // Always shuffled, even in SEQUENTIAL mode, so switching to SHUFFLE later finds a
            // valid order.
            playlist.shuffle();

            return playlist;
        }
    }

    /**
     * A builder that fills a playlist template (id, name) on the playlist manager's worker thread
     * and can be cancelled from another thread.
     */
    public static class PlaylistExpander extends PlaylistBuilder {

        public volatile ExpandState state = ExpandState.PENDING;

        public PlaylistExpander(final String id, final String name) {
            super(null);
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions,
                                       final String[] types) {
            // RUNNING is visible to other threads while the tracks are being added.
            state = ExpandState.RUNNING;
            // A cancel keeps the tracks added so far and ends in CANCELLED.
            state = super.addTracks(files, titles, descriptions, types) ? ExpandState.DONE : ExpandState.CANCELLED;
            // build() copies expandState into the playlist's expansion.
            expandState = state;

            return this;
        }

        public void cancel() {
            // addTracks() reads this before each entry, so tracks already added stay.
            super.cancelled = true;
        }

        public boolean isCancelled() {
            return super.cancelled;
        }
    }

    /**
     * Reads a playlist from, and writes it to, a JSON file in the app's files directory.
     */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        /**
         * When the playlist read was last updated.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * state is public and volatile: another thread cancels by setting it to CANCELLED.
         */
        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException, a broken one IOException
         * (state FAILED). A cancel during the read leaves state CANCELLED.
         */
        public void read(final Context context, final String fileName) throws IOException {
            state = LoadState.RUNNING;

            try {
                final InputStream in = context.openFileInput(fileName);
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

                try {
                    final byte[] buffer = new byte[8192];

                    // The whole file is read into memory before parsing.
                    for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }

                // Decoded as UTF-8, the same encoding write() uses.
                playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
                timestamp = playlist.lastUpdated;

                // Keeps a CANCELLED state set during the read. The playlist then holds only the
                // items read before the cancel.
                if (!isCancelled()) {
                    state = LoadState.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException("Broken playlist file " + fileName, e);
            } catch (IOException e) {
                // Includes FileNotFoundException for a missing file.
                state = LoadState.FAILED;
                throw e;
            }
        }

        public void write(final DataOutputStream out) throws IOException {
            try {
                // out is neither flushed nor closed here.
                out.write(toJson(playlist).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        private static JSONObject toJson(final Playlist playlist) throws JSONException {
            final JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("folder", playlist.folder);
            json.put("category", playlist.category);
            json.put("format", playlist.format);
            json.put("activityClassName", playlist.activityClassName);
            json.put("source", nameOf(playlist.source));
            json.put("shuffleMode", nameOf(playlist.shuffleMode));
            json.put("repeatMode", nameOf(playlist.repeatMode));
            json.put("expansion", nameOf(playlist.expansion));
            json.put("lastUpdated", playlist.lastUpdated);
            json.put("currentIndex", playlist.currentIndex);
            json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
            final JSONArray items = new JSONArray();

            for (final AudioItem item : playlist.items) {
                final JSONObject itemJson = new JSONObject();
                itemJson.put("uri", item.uri);
                itemJson.put("title", item.title);
                itemJson.put("description", item.description);
                itemJson.put("artist", item.artist);
                itemJson.put("album", item.album);
                itemJson.put("year", item.year);
                itemJson.put("trackType", nameOf(item.trackType));
                items.put(itemJson);
            }

            json.put("items", items);

            return json;
        }

        private Playlist fromJson(final JSONObject json) throws JSONException {
            final Playlist read = new Playlist();
            read.id = json.optString("id", null);
            read.name = json.optString("name", null);
            read.folder = json.optString("folder", null);
            read.category = json.optString("category", null);
            read.format = json.optString("format", null);
            read.activityClassName = json.optString("activityClassName", null);
            read.source = enumOf(PlaylistSource.class, json, "source");
            read.shuffleMode = enumOf(ShuffleMode.class, json, "shuffleMode");
            read.repeatMode = enumOf(RepeatMode.class, json, "repeatMode");
            read.expansion = enumOf(PlaylistBuilder.ExpandState.class, json, "expansion");
            // lastUpdated, currentIndex, shuffleOrder and items are required. A missing one throws
            // JSONException, so read() reports FAILED.
            read.lastUpdated = json.getLong("lastUpdated");
            // Not checked against items; getItem() returns null for an index out of range.
            read.currentIndex = json.getInt("currentIndex");
            final JSONArray order = json.getJSONArray("shuffleOrder");
            read.shuffleOrder = new ArrayList<>(order.length());

            for (int index = 0; index < order.length(); ++index) {
                read.shuffleOrder.add(order.getInt(index));
            }

            final JSONArray items = json.getJSONArray("items");
            read.items = new ArrayList<>(items.length());

            // Cancel is checked before each item, so a cancelled read returns the items parsed so
            // far.
            for (int index = 0; index < items.length() && !isCancelled(); ++index) {
                final JSONObject itemJson = items.getJSONObject(index);
                final AudioItem item = new AudioItem(itemJson.optString("uri", null),
                    itemJson.optString("title", null), itemJson.optString("description", null),
                    enumOf(AudioItem.TrackType.class, itemJson, "trackType"));
                item.artist = itemJson.optString("artist", null);
                item.album = itemJson.optString("album", null);
                item.year = itemJson.optString("year", null);
                read.items.add(item);
            }

            return read;
        }

        // A null enum is left out of the JSON (put() with null removes the key), and read back as
        // null.
        private static String nameOf(final Enum<?> value) {
            return value != null ? value.name() : null;
        }

        private static <E extends Enum<E>> E enumOf(final Class<E> type, final JSONObject json, final String key) {
            final String value = json.optString(key, null);

            // An unknown name throws IllegalArgumentException, which read() reports as a broken
            // file.
            return value != null ? Enum.valueOf(type, value) : null;
        }
    }
}
