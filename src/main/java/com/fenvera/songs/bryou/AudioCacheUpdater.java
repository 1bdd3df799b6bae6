/*
 * Works from files and the registry rather than from any player state. It finds the target file's
 * map or reads it from disk, records KEY as downloaded at PATH, and writes the file back. It then
 * broadcasts SAVED with PATH and the autoplay extras, or ERROR. KEY travels with either result, so
 * a receiver can match the result to its download.
 */
package com.fenvera.songs.bryou;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download made for a cache file that is not AudioCacheService's current one (SET_DOWNLOADED:
 * KEY downloaded at PATH in AUDIO_CACHE_FILENAME). Started with startForegroundService, like the
 * saver.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super( "AudioCacheUpdater" );
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        startForeground( R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification( this ) );
        return super.onStartCommand( intent, flags, startId );
    }

    /**
     * The file's registered map is updated when there is one, else the file as it is on disk (none
     * yet counts as empty); either way the file is written. SAVED passes AUTOPLAY and
     * AUTOPLAY_INTENT back, so the service can start the play the download was made for.
     */
    @Override
    protected void onHandleIntent( Intent intent )
    {
        String aFilename = intent.getStringExtra( "com.fenvera.songs.bryou.extra.AUDIO_CACHE_FILENAME" );
        String aKey = intent.getStringExtra( "com.fenvera.songs.bryou.extra.KEY" );
        String aPath = intent.getStringExtra( "com.fenvera.songs.bryou.extra.PATH" );
        // Starts as ERROR and is switched to SAVED only after the write below completes, so any
        // early exit reports ERROR.
        Intent broadcast = new Intent( "com.fenvera.songs.bryou.AudioCacheUpdater.broadcast.ERROR" );
        try
        {
            AudioCacheMap audioCacheMap = AudioCacheService.findCacheMap( aFilename );
            if (audioCacheMap == null)
            {
                audioCacheMap = new AudioCacheMap( null );
                // A file that does not exist yet leaves the new map empty; any other read failure
                // ends in ERROR.
                try (DataInputStream in = new DataInputStream( new BufferedInputStream( openFileInput( aFilename ) ) ))
                {
                    audioCacheMap.read( in );
                }
                catch (FileNotFoundException ignored)
                {
                }
            }
            // setTempPath goes first, so a different file the entry had is handed off for deletion
            // before the entry is marked downloaded. A registered map keeps these changes, and
            // tells its itemCallback, even if the write below fails.
            audioCacheMap.setTempPath( aKey, aPath );
            audioCacheMap.setDownloaded( aKey, true );
            audioCacheMap.setStatus( aKey, CacheItem.ItemStatus.DOWNLOADED );
            try (DataOutputStream out = new DataOutputStream( new BufferedOutputStream( openFileOutput( aFilename, MODE_PRIVATE ) ) ))
            {
                audioCacheMap.write( out );
            }
            broadcast.setAction( "com.fenvera.songs.bryou.AudioCacheUpdater.broadcast.SAVED" );
            broadcast.putExtra( "com.fenvera.songs.bryou.extra.PATH", aPath );
            broadcast.putExtra( "com.fenvera.songs.bryou.extra.AUTOPLAY", intent.getBooleanExtra( "com.fenvera.songs.bryou.extra.AUTOPLAY", false ) );
            PendingIntent autoplayIntent = intent.getParcelableExtra( "com.fenvera.songs.bryou.extra.AUTOPLAY_INTENT" );
            broadcast.putExtra( "com.fenvera.songs.bryou.extra.AUTOPLAY_INTENT", autoplayIntent );
        }
        catch (IOException | IllegalArgumentException ignored)
        {
        }
        broadcast.addCategory( Intent.CATEGORY_DEFAULT );
        broadcast.putExtra( "com.fenvera.songs.bryou.extra.KEY", aKey );
        LocalBroadcastManager.getInstance( this ).sendBroadcast( broadcast );
    }
}
