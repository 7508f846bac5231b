package com.melvalin.songs.lasthits;

/**
 * Receives the tags read from a song.
 */
interface TrackInfoCallback {

    /**
     * A null result means no tags could be read.
     */
    void onResult(SongMetadata songMetadata);
}
