/*
 * Fetches a bundled track's tags off the caller's path. doInBackground reads them, and
 * onPostExecute hands the result to the callback, null when the file could not be read.
 */
package com.fenvera.songs.bryou;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track from the descriptor the activity opened, and closes it. A file
 * the retriever cannot read gives no details.
 */
final class AssetInfoLoader extends TrackInfoTask<AssetFileDescriptor, TrackDetails> {
    private final TrackDetailsCallback callback;

    AssetInfoLoader(TrackDetailsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is used, one track per run.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick the track's bytes out of the packed asset file, which can
            // hold more than this one asset.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return TrackDetails.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever is released and the descriptor closed on every path, a failed read
            // included, so the task owns the descriptor from the moment it runs.
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
            try {
                file.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        callback.onTrackDetails(details);
    }
}
