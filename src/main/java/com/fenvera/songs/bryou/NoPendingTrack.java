/*
 * Closes the activity's dialog with id 3 and shows a long toast; it touches views, so it must run
 * on the main thread.
 */
package com.fenvera.songs.bryou;

import android.widget.Toast;

final class NoPendingTrack implements Runnable {
	final Audio587999 activity;

	NoPendingTrack(Audio587999 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
