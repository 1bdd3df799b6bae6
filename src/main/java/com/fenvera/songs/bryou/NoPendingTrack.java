package com.fenvera.songs.bryou;

import android.widget.Toast;

final class NoPendingTrack implements Runnable {
	final Audio587999 outer;

	NoPendingTrack(Audio587999 activity) {
		this.outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
