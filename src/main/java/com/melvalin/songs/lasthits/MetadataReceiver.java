package com.melvalin.songs.lasthits;

/**
 * Receives the result of a track info task: listener statistics for a live stream, tags for a song.
 */
interface MetadataReceiver {

    void onMetadataReceived(ListenerStats listenerStats);

    void onMetadataReceived(SongMetadata songMetadata);
}
