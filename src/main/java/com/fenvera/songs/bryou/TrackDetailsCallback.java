/*
 * TrackInfoLoader calls it from onPostExecute; TrackLoadCallback implements it.
 */
package com.fenvera.songs.bryou;

/**
 * Told on the main thread what a track's tags hold; details is null when they hold nothing.
 */
interface TrackDetailsCallback {
    void onTrackDetails(TrackDetails details);
}
