package com.melvalin.songs.lasthits;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled song from its asset file descriptor, and closes the descriptor.
 */
class AssetMetadataTask extends TrackInfoLoader<AssetFileDescriptor> {

    AssetMetadataTask(final MetadataReceiver receiver) {
        super(receiver);
    }

    @Override
    protected Object doInBackground(final AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read; any others are ignored.
        final AssetFileDescriptor descriptor = descriptors[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // Offset and length pick the song's bytes out of the file the descriptor points into.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                descriptor.getLength());
        } catch (final RuntimeException exception) {
            // An unreadable song still opens the dialog, with empty tags.
            release(retriever);
            return new SongMetadata(null, null, null, null);
        } finally {
            // Runs on both paths, so the descriptor is closed whether or not the source could be
            // set.
            try {
                descriptor.close();
            } catch (final IOException exception) {
                // The tags are read already (or not at all); the descriptor is not used again.
            }
        }

        return readTags(retriever);
    }
}
