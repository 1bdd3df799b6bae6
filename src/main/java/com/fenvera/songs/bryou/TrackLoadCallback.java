package com.fenvera.songs.bryou;

final class TrackLoadCallback implements TrackDetailsCallback {
	final Audio587999 outer;
	final AudioItem item;
	
	TrackLoadCallback(Audio587999 activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackDetails(TrackDetails details) {
		outer.removeDialog(3);
        outer.stopLoadingTrackInfo();
        outer.trackInfoTitle = item.title;
        if (details != null) {
          outer.trackInfoArtist = details.artist;
          outer.trackInfoAlbum = details.album;
          outer.trackInfoYear = details.year;
        } else {
          outer.trackInfoArtist = "";
          outer.trackInfoAlbum = "";
          outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resizeTrackInfoImageAndDescription();
        outer.showingTrackInfo = true;
        outer.resetTrackInfoView();
        outer.showDialog(2);
	}
}
