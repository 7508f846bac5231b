package com.melvalin.songs.lasthits;

/**
 * Holds the callback of a live stream statistics request.
 */
final class TrackDataFetcher {

    /**
     * One is made per request; either onError or onLoaded reports the outcome.
     */
    interface TrackLoadCallback {

        /**
         * The statistics of the stream at uri could not be had; code tells why.
         */
        void onError(String uri, int code);

        void onLoaded(ListenerStats listenerStats);
    }
}
