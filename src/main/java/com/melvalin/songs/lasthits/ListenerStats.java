package com.melvalin.songs.lasthits;

/**
 * The statistics of a live stream, as its server's 7.html page gives them.
 */
public class ListenerStats {
    /**
     * All zeros with an empty title. Callers compare by reference, so a parsed page of all zeros
     * is still not "empty".
     */
    private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 1 while the source is connected, 0 when the stream is down. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String streamTitle;

    /**
     * The arguments come in the order of the 7.html page.
     */
    ListenerStats(final int currentListeners, final int status, final int peakListeners, final int maxListeners,
                  final int uniqueListeners, final int bitrate, final String streamTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // Null becomes "", so getStreamTitle() never returns null.
        this.streamTitle = streamTitle != null ? streamTitle : "";
    }

    /**
     * The shared instance that stands for "no statistics"; callers compare against it by reference.
     */
    public static ListenerStats empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
