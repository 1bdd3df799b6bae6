/*
 * Runs the tag read off the main thread and hands the TrackDetails, or null, to a
 * TrackDetailsCallback on the main thread.
 */
package com.fenvera.songs.bryou;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a url track. The retriever fetches what it needs of the file itself; a file it
 * cannot read gives no details.
 */
final class TrackInfoLoader extends TrackInfoTask<String, TrackDetails> {
    private final TrackDetailsCallback callback;

    TrackInfoLoader(TrackDetailsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The headers form is the one that takes a network url; the plain one takes a path.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackDetails.read(retriever);
        } catch (RuntimeException e) {
            // setDataSource reports an unreadable or unreachable source with a RuntimeException,
            // and that case gives the same null as a file without tags.
            return null;
        } finally {
            // release runs after the return value is chosen, and its IOException is ignored so it
            // cannot replace that value.
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        callback.onTrackDetails(details);
    }
}
