/*
 * Holds four song tags. The constructor turns each null into an empty string, so the fields and
 * getters never return null.
 */
package com.melvalin.songs.lasthits;

/**
 * The tags of a song. A missing tag is an empty string.
 */
public class SongMetadata {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    /**
     * For example, a song with only a title gives artist, album and year as "".
     */
    SongMetadata(final String title, final String artist, final String album, final String year) {
        this.title = title != null ? title : "";
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }
}
