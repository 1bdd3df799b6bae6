/*
 * UrlLoader.parse fills the counters of a live instance, and empty() gives one shared instance
 * that is not live.
 */
package com.fenvera.songs.bryou;

/**
 * What a stream server's status page tells of a live stream, and whether a track is one. Only the
 * instance returned by empty() counts as no info.
 */
public class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo(false);

    /**
     * Fixed at construction; the counters stay 0 unless a parser sets them.
     */
    private final boolean live;

    int status;
    int currentListeners;
    int streamListenerLimit;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    /**
     * Starts as "" so getSongTitle gives an empty title rather than null when no page has set one.
     */
    String songTitle = "";

    TrackInfo(boolean live) {
        this.live = live;
    }

    static TrackInfo empty() {
        return EMPTY;
    }

    boolean isLive() {
        return live;
    }

    String getSongTitle() {
        return songTitle;
    }
}
