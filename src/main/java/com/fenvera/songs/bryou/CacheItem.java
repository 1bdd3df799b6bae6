/*
 * Holds one track's cache entry as plain package fields that the cache map reads and writes
 * directly; a fresh item has status NONE, no pin, an empty filePath and value 0.
 */
package com.fenvera.songs.bryou;

/**
 * One track's entry in an AudioCacheMap. pinned is set while the file at filePath holds the whole
 * download; status follows the download and playback of the track.
 */
public class CacheItem
{
    public enum ItemStatus
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * Created once when the class loads, so every lookup miss gets this same instance, and a
     * change to it would show in every miss.
     */
    private static final CacheItem EMPTY = new CacheItem();

    boolean pinned;
    ItemStatus status = ItemStatus.NONE;
    /**
     * The file's name within the map's cache folder, empty until a download is started.
     */
    String filePath = "";
    /**
     * The stored progress of the track; Reset sets it back to 0.
     */
    int value;

    /**
     * Stands for a track the cache has no entry for; it is shared, so it must not be changed.
     */
    static CacheItem empty()
    {
        return EMPTY;
    }
}
