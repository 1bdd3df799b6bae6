/*
 * Connects a UrlLoader to Audio587999: a loaded page is shown as the item's track info through
 * showTrackInfo, and a failing page's url is stored on the activity.
 */
package com.fenvera.songs.bryou;

/**
 * Shows track info for the item once its page loads. The stream's url is kept only for statuses -3
 * and -1.
 */
final class StreamLoadCallback implements UrlLoader.LoadCallback {
	final Audio587999 activity;
	final AudioItem item;
	
	StreamLoadCallback(Audio587999 activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}
	
	@Override
	public final void onPageLoaded(TrackInfo page) {
		this.activity.showTrackInfo(this.item, page);
	}
	
	@Override
	public final void onPageStatus(String url, int statusCode) {
		// Every other status code leaves lastBadHtml unchanged.
		switch (statusCode) {
			case -3:
			case -1:
				// Keep the url of a stream whose page came back with one of these status codes.
				activity.lastBadHtml = url;
				break;
		}
	}
}
