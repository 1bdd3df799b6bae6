/*
 * Carries a track's artist, album and year to the track info dialog through TrackDetailsCallback.
 */
package com.fenvera.songs.bryou;

import android.media.MediaMetadataRetriever;

/**
 * The tags a track's file holds. A tag the file lacks is null.
 */
final class TrackDetails {
    String artist;
    String album;
    String year;

    /**
     * Reads the tags from a retriever that has its data source set; null when the file holds none
     * of them, so the dialog shows the track's own info only.
     */
    static TrackDetails read(MediaMetadataRetriever retriever) {
        TrackDetails details = new TrackDetails();
        // extractMetadata returns null for a key the file lacks, so each field holds either null
        // or the tag's text.
        details.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        details.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        details.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Example: a file with only an artist tag gives details whose album and year are null, and
        // a file with no tags gives null.
        if (details.artist == null && details.album == null && details.year == null) {
            return null;
        }
        return details;
    }
}
