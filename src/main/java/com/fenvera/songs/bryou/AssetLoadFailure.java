/*
 * Runs when a bundled track's tags cannot be read. It ends the pending load on the activity,
 * clears the info view and fills the track info from the playlist item alone, leaving the tag
 * fields blank, then swaps dialog 3 for dialog 2.
 */
package com.fenvera.songs.bryou;

final class AssetLoadFailure implements Runnable {
	final Audio587999 activity;
	final AudioItem item;

	AssetLoadFailure(Audio587999 activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
      activity.removeDialog(3);
      activity.stopLoadingTrackInfo();
      activity.resetTrackInfoView();
      activity.trackInfoTitle = item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.resizeTrackInfoImageAndDescription();
      activity.showingTrackInfo = true;
      activity.showDialog(2);
    }
}
