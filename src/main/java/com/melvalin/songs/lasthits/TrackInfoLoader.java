package com.melvalin.songs.lasthits;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The common type of the track info tasks: each reads in the background and hands its result
 * (ListenerStats or SongMetadata) to the receiver on the main thread. A cancelled task delivers
 * nothing, since AsyncTask then calls onCancelled() instead of onPostExecute().
 */
abstract class TrackInfoLoader<P> extends AsyncTask<P, Void, Object> {
    private final MetadataReceiver receiver;

    TrackInfoLoader(final MetadataReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    protected void onPostExecute(final Object result) {
        // Everything that is not ListenerStats goes to the SongMetadata overload. A null result
        // casts fine and arrives as null; any other type throws ClassCastException.
        if (result instanceof ListenerStats) {
            receiver.onMetadataReceived((ListenerStats) result);
        } else {
            receiver.onMetadataReceived((SongMetadata) result);
        }
    }

    /**
     * Reads the tags the dialog shows from a retriever whose data source is set, and releases it.
     */
    static SongMetadata readTags(final MediaMetadataRetriever retriever) {
        try {
            // extractMetadata returns null for a missing tag, which SongMetadata turns into "".
            return new SongMetadata(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } finally {
            // Released in finally, so the retriever is freed even when reading a tag throws.
            release(retriever);
        }
    }

    static void release(final MediaMetadataRetriever retriever) {
        try {
            // A failure here is dropped so it cannot replace the tags already read, or an
            // exception thrown while reading them.
            retriever.release();
        } catch (final IOException | RuntimeException exception) {
            // Nothing is left to do with a retriever that fails to close.
        }
    }
}
