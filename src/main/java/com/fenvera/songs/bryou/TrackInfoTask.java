package com.fenvera.songs.bryou;

import android.os.AsyncTask;

/**
 * A track info lookup. The activity holds the running one as its pendingTask so that it can cancel
 * it; a cancelled lookup never calls back, because AsyncTask then skips onPostExecute.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
