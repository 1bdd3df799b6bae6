/*
 * When TrackInfoLoader finishes, fills the activity's track info fields for a url track and opens
 * dialog 2.
 */
package com.fenvera.songs.bryou;

final class TrackLoadCallback implements TrackDetailsCallback {
	final Audio587999 activity;
	final AudioItem item;
	
	TrackLoadCallback(Audio587999 activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackDetails(TrackDetails details) {
		// Dialog 3 and the loading state are cleared first, and dialog 2 opens only after every
		// field is set, so it reads the new values.
		activity.removeDialog(3);
        activity.stopLoadingTrackInfo();
        activity.trackInfoTitle = item.title;
        if (details != null) {
          activity.trackInfoArtist = details.artist;
          activity.trackInfoAlbum = details.album;
          activity.trackInfoYear = details.year;
        } else {
          // No tags give empty strings, not nulls, for all three fields.
          activity.trackInfoArtist = "";
          activity.trackInfoAlbum = "";
          activity.trackInfoYear = "";
        }
        // Always cleared, so an earlier stream's status does not carry over to this track.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resizeTrackInfoImageAndDescription();
        activity.showingTrackInfo = true;
        activity.resetTrackInfoView();
        activity.showDialog(2);
	}
}
