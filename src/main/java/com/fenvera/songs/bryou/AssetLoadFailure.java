package com.fenvera.songs.bryou;

final class AssetLoadFailure implements Runnable {
	final Audio587999 outer;
	final AudioItem item;

	AssetLoadFailure(Audio587999 activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
      outer.removeDialog(3);
      outer.stopLoadingTrackInfo();
      outer.resetTrackInfoView();
      outer.trackInfoTitle = item.title;
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.resizeTrackInfoImageAndDescription();
      outer.showingTrackInfo = true;
      outer.showDialog(2);
    }
}
