package com.melvalin.songs.lasthits;

/**
 * How the audio player gets its sound. Only streaming through android.media.MediaPlayer exists.
 */
public enum PlayerType {
    STREAM
}
