/*
 * Downloads one file per queued intent on the IntentService worker thread and announces each stage
 * as a local broadcast. onStartCommand runs on the main thread and records cancels in cancelTimes.
 * onHandleIntent polls that map through isCancelled before a request starts and between read
 * blocks. Each broadcast is built by newBroadcast, which copies all of the request's extras, and
 * is sent by send. The stages are DOWNLOADING, PROGRESS, and then one of DOWNLOADED, CANCELLED or
 * ERROR.
 */
package com.fenvera.songs.bryou;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches FROM_URI over HTTP to TO_PATH, one request at a time, and reports each step to
 * AudioCacheService. Every broadcast carries the request's extras, so FROM_URI, TO_PATH,
 * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT reach the service as they were asked for.
 */
public class FileDownloader extends IntentService
{
    /**
     * Action of a cancel intent; it needs FROM_URI and may carry TIMESTAMP.
     */
    private static final String ACTION_CANCEL = "com.fenvera.songs.bryou.FileDownloader.action.CANCEL";
    /**
     * Progress is reported at most this often, so the notification is not flooded.
     */
    private static final long PROGRESS_INTERVAL = 500;

    /**
     * Uri to the TIMESTAMP of its latest CANCEL. Written on the main thread, where a CANCEL arrives
     * while the worker is busy, and read by the worker.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader()
    {
        super( "FileDownloader" );
    }

    /**
     * A CANCEL must not wait behind the downloads it cancels, so it is recorded here. It still goes
     * on to the queue, where onHandleIntent skips it, so the service stops only when the queue is
     * done.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        if (intent != null && ACTION_CANCEL.equals( intent.getAction() ))
        {
            // A cancel without TIMESTAMP takes the current time, so it stops every request of that
            // uri stamped up to now; a later cancel of the same uri replaces the earlier time.
            cancelTimes.put( intent.getStringExtra( "com.fenvera.songs.bryou.extra.FROM_URI" ),
                    intent.getLongExtra( "com.fenvera.songs.bryou.extra.TIMESTAMP", System.currentTimeMillis() ) );
        }
        return super.onStartCommand( intent, flags, startId );
    }

    /**
     * A CANCEL stops the downloads of its uri requested up to its TIMESTAMP: the running one at its
     * next block, and queued ones before they start.
     */
    private boolean isCancelled( Intent request )
    {
        Long cancelTime = cancelTimes.get( request.getStringExtra( "com.fenvera.songs.bryou.extra.FROM_URI" ) );
        // A request without TIMESTAMP counts as 0, so any recorded cancel of its uri stops it.
        // Example: a request stamped 1000 with a cancel stamped 1500 gives 1500 >= 1000, so it is
        // cancelled; a request stamped 2000 is not.
        return cancelTime != null && cancelTime >= request.getLongExtra( "com.fenvera.songs.bryou.extra.TIMESTAMP", 0 );
    }

    /**
     * An answer other than 200, or of a type in UNACCEPTABLE_MIME_TYPES (a web page where audio was
     * asked for), is an ERROR before any file is made; a cancelled or failed transfer deletes what
     * it wrote.
     */
    @Override
    protected void onHandleIntent( Intent intent )
    {
        if (ACTION_CANCEL.equals( intent.getAction() ))
        {
            return;
        }
        // A request whose cancel arrived while it waited is reported CANCELLED without opening a
        // connection.
        if (isCancelled( intent ))
        {
            broadcast( "CANCELLED", intent );
            return;
        }
        broadcast( "DOWNLOADING", intent );
        File file = new File( intent.getStringExtra( "com.fenvera.songs.bryou.extra.TO_PATH" ) );
        HttpURLConnection connection = null;
        String errorMessage;
        try
        {
            connection = (HttpURLConnection) new URL( intent.getStringExtra( "com.fenvera.songs.bryou.extra.FROM_URI" ) ).openConnection();
            // The header is set before getResponseCode, because that call connects.
            connection.setRequestProperty( "Accept", intent.getStringExtra( "com.fenvera.songs.bryou.extra.ACCEPT_HEADER" ) );
            int responseCode = connection.getResponseCode();
            String contentType = connection.getContentType();
            // Parameters after ';' are dropped and the case is lowered, so 'Text/HTML;
            // charset=utf-8' gives 'text/html'; a missing type gives an empty string.
            String mimeType = (contentType == null ? "" : contentType.split( ";" )[0].trim().toLowerCase());
            ArrayList<String> unacceptable = intent.getStringArrayListExtra( "com.fenvera.songs.bryou.extra.UNACCEPTABLE_MIME_TYPES" );
            if (responseCode != HttpURLConnection.HTTP_OK)
            {
                errorMessage = getString( R.string.download_failed, responseCode + " " + connection.getResponseMessage() );
            }
            else if (unacceptable != null && unacceptable.contains( mimeType ))
            {
                errorMessage = getString( R.string.download_not_audio, mimeType );
            }
            else
            {
                // getContentLength gives -1 when the length is unknown; then count never equals
                // total, and only the time rule sends progress.
                long total = connection.getContentLength();
                long count = 0;
                // Starting at 0 makes the first block always send a report.
                long nextProgress = 0;
                boolean cancelled = false;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream( file ))
                {
                    byte[] buffer = new byte[8192];
                    int n;
                    // The cancel check runs before every read, so a cancel stops the transfer at
                    // the next block; cancelled keeps the last check's result for use after the
                    // loop.
                    while (!(cancelled = isCancelled( intent )) && (n = in.read( buffer )) != -1)
                    {
                        out.write( buffer, 0, n );
                        count += n;
                        long now = System.currentTimeMillis();
                        // When the length is known, the last block is always reported even inside
                        // the interval, so the final count always reaches the receiver.
                        if (now >= nextProgress || count == total)
                        {
                            nextProgress = now + PROGRESS_INTERVAL;
                            Intent progress = newBroadcast( "PROGRESS", intent );
                            progress.putExtra( "com.fenvera.songs.bryou.extra.PROGRESS_BYTES", count );
                            progress.putExtra( "com.fenvera.songs.bryou.extra.TOTAL_BYTES", total );
                            send( progress );
                        }
                    }
                }
                // try-with-resources has already closed both streams here, so the partial file can
                // be deleted.
                if (cancelled)
                {
                    file.delete();
                    broadcast( "CANCELLED", intent );
                }
                else
                {
                    broadcast( "DOWNLOADED", intent );
                }
                // Skips the error broadcast below; the finally block still disconnects.
                return;
            }
        }
        catch (IOException e)
        {
            // Removes whatever TO_PATH holds, including a partial download.
            file.delete();
            errorMessage = getString( R.string.download_failed, e.getMessage() );
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
        // Reached only after a non-200 answer, an unacceptable type or an IOException, each of
        // which set errorMessage.
        Intent error = newBroadcast( "ERROR", intent );
        error.putExtra( "com.fenvera.songs.bryou.extra.ERROR_MESSAGE", errorMessage );
        send( error );
    }

    private Intent newBroadcast( String what, Intent request )
    {
        // For example, "PROGRESS" gives the action ending in broadcast.PROGRESS. Receivers'
        // filters must list CATEGORY_DEFAULT, because every category of an intent must appear in a
        // filter for it to match.
        Intent broadcast = new Intent( "com.fenvera.songs.bryou.FileDownloader.broadcast." + what );
        broadcast.addCategory( Intent.CATEGORY_DEFAULT );
        broadcast.putExtras( request );
        return broadcast;
    }

    private void broadcast( String what, Intent request )
    {
        send( newBroadcast( what, request ) );
    }

    private void send( Intent broadcast )
    {
        LocalBroadcastManager.getInstance( this ).sendBroadcast( broadcast );
    }
}
