package com.melvalin.songs.lasthits;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One song of a playlist: a bundled asset, a remote audio file or a live stream.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        ASSET, STREAM, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * The constant named by a track-types array value ("asset", "stream", "live", any case), or
         * null for a missing or unknown name: the playlist builder then decides by the file's uri.
         */
        public static TrackType fromName(final String name) {
            // equalsIgnoreCase(null) is false, so a null name falls through to null.
            for (final TrackType trackType : values()) {
                if (trackType.name().equalsIgnoreCase(name)) {
                    return trackType;
                }
            }

            return null;
        }
    }

    /**
     * One shared instance: any change to its public fields reaches every caller of empty().
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public String uri, title, description, artist, album, year;
    public TrackType trackType;

    public AudioItem(final String uri, final String title, final String description, final TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Trims the uri and strips one trailing '/', so "http://a/b/ " and "http://a/b" match.
     */
    public static String normalizeUri(final String uri) {
        final String trimmed = uri.trim();

        return trimmed.endsWith("/") ? trimmed.substring(0, trimmed.length() - 1) : trimmed;
    }

    public static boolean areEqual(final AudioItem a, final AudioItem b) {
        return ObjectUtil.equal(a, b);
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * Played from a URL.
     */
    public boolean isStream() {
        return trackType == TrackType.STREAM || trackType == TrackType.LIVE;
    }

    /**
     * A remote file that can be downloaded (a live stream has no end, an asset is already here).
     */
    public boolean isCacheable() {
        return trackType == TrackType.STREAM;
    }

    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof AudioItem)) {
            return false;
        }

        final AudioItem item = (AudioItem) other;

        // artist, album and year are left out, so items that differ only in tags are equal.
        return ObjectUtil.equal(uri, item.uri) && ObjectUtil.equal(title, item.title)
            && ObjectUtil.equal(description, item.description) && trackType == item.trackType;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal items get equal hashes.
        int hash = uri != null ? uri.hashCode() : 0;
        hash = 31 * hash + (title != null ? title.hashCode() : 0);
        hash = 31 * hash + (description != null ? description.hashCode() : 0);

        return 31 * hash + (trackType != null ? trackType.hashCode() : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        // The read order in CREATOR must match this write order.
        parcel.writeString(uri);
        parcel.writeString(title);
        parcel.writeString(description);
        parcel.writeString(artist);
        parcel.writeString(album);
        parcel.writeString(year);
        // The track type is stored by name; a null type is written as null.
        parcel.writeString(trackType != null ? trackType.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {

        @Override
        public AudioItem createFromParcel(final Parcel parcel) {
            // The first three strings are uri, title and description, in the constructor's order.
            final AudioItem item = new AudioItem(parcel.readString(), parcel.readString(), parcel.readString(), null);
            item.artist = parcel.readString();
            item.album = parcel.readString();
            item.year = parcel.readString();
            final String trackType = parcel.readString();
            // valueOf throws IllegalArgumentException for a name that no constant has.
            item.trackType = trackType != null ? TrackType.valueOf(trackType) : null;

            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
