package com.fenvera.songs.bryou;

/**
 * Shows track info for the item once its page loads. Page html is kept only for statuses -3 and
 * -1.
 */
final class StreamLoadCallback implements UrlLoader.LoadCallback {
	final Audio587999 outer;
	final AudioItem item;
	
	StreamLoadCallback(Audio587999 activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}
	
	@Override
	public final void onPageLoaded(TrackInfo page) {
		this.outer.showTrackInfo(this.item, page);
	}
	
	@Override
	public final void onPageStatus(String html, int statusCode) {
		switch (statusCode) {
			case -3:
			case -1:
				// Keep the html of a page that came back with one of these status codes.
				outer.lastBadHtml = html;
				break;
		}
	}
}
