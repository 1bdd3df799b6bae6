/*
 * doInBackground fetches and parses the page off the main thread and leaves url and statusCode for
 * onPostExecute. onPostExecute reports any failure before it delivers a result, so onPageLoaded is
 * called exactly once for each task that is not cancelled.
 */
package com.fenvera.songs.bryou;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its SHOUTcast v1 server. The server answers /7.html with one
 * line of comma-separated fields: current listeners, stream status (1 when up), peak listeners,
 * max listeners, unique listeners, bitrate and the song title, which may itself hold commas. The
 * line is often wrapped in html tags.
 */
final class UrlLoader extends TrackInfoTask<String, TrackInfo> {

    /**
     * Told on the main thread. A page that cannot be read (-1) or is not a status page (-3) is
     * first reported to onPageStatus with the stream url, so the activity can skip that stream
     * next time; onPageLoaded then gets TrackInfo.empty(), and the dialog shows the track's own
     * info.
     */
    interface LoadCallback {
        void onPageLoaded(TrackInfo page);

        void onPageStatus(String url, int statusCode);
    }

    private final LoadCallback callback;
    /** Written in doInBackground; AsyncTask makes it visible to onPostExecute. */
    private String url;
    /**
     * Stays 0 on success; it is set to -1 when the page cannot be read and to -3 when the page
     * does not parse.
     */
    private int statusCode;

    UrlLoader(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        // Stored before the request, so onPageStatus gets the stream url even when reading fails.
        url = urls[0];
        String page;
        try {
            // The status page sits at the server's root whatever path the stream itself has.
            page = read(new URL(new URL(url), "/7.html"));
        } catch (IOException e) {
            // A malformed url is also an IOException, so it too is reported as -1.
            statusCode = -1;
            return null;
        }
        TrackInfo info = parse(page);
        if (info == null) {
            statusCode = -3;
        }
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (info == null) {
            // onPageStatus comes first, so the activity has recorded the url before showTrackInfo
            // runs.
            callback.onPageStatus(url, statusCode);
            info = TrackInfo.empty();
        }
        callback.onPageLoaded(info);
    }

    private static String read(URL pageUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) pageUrl.openConnection();
        // A SHOUTcast v1 server sends the status page only to browsers and the stream to others.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        // The page is decoded as UTF-8 whatever charset the server declares.
        try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[1024];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                page.append(buffer, 0, count);
            }
            return page.toString();
        } finally {
            // disconnect runs after the reader is closed, on success and on failure alike.
            connection.disconnect();
        }
    }

    /**
     * The page's fields with its tags left out, or null when it is not a status page: fewer than
     * seven fields or a number field that is not a number.
     */
    static TrackInfo parse(String page) {
        // Example: "<b>5,1,10,50,8,128,Band - Song, Live</b>" loses its tags and splits into 5, 1,
        // 10, 50, 8, 128 and "Band - Song, Live"; the limit of 7 keeps any later commas inside the
        // title.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        TrackInfo info = new TrackInfo(true);
        try {
            // Fields 0 to 5 follow the server's order, so status is the second field, not the
            // first.
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // Example: "5,1,x,50,8,128,Song" fails on the third field and gives null, which
            // doInBackground reports as -3.
            return null;
        }
        // The dialog shows the current listeners against the server's limit, its max listeners.
        info.streamListenerLimit = info.maxListeners;
        info.songTitle = fields[6];
        return info;
    }
}
