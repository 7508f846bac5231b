package com.melvalin.songs.lasthits;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a song from a file path or an http(s) URL.
 */
class FileMetadataTask extends TrackInfoLoader<String> {

    FileMetadataTask(final MetadataReceiver receiver) {
        super(receiver);
    }

    @Override
    protected Object doInBackground(final String... pathsOrUrls) {
        // Only the first argument is read; any others are ignored.
        final String pathOrUrl = pathsOrUrls[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // A remote song is read over the network; setDataSource(String) takes local paths only.
            if (pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://")) {
                retriever.setDataSource(pathOrUrl, new HashMap<String, String>());
            } else {
                retriever.setDataSource(pathOrUrl);
            }
        } catch (final RuntimeException exception) {
            // An unreadable song still opens the dialog, with empty tags.
            release(retriever);
            return new SongMetadata(null, null, null, null);
        }

        // The opened retriever is handed on. Only the failure path above releases it here.
        return readTags(retriever);
    }
}
