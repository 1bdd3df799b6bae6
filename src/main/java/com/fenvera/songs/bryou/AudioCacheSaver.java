/*
 * Saves one cache map in the background. onStartCommand puts the service in the foreground with
 * the saving notification and queues the intent. onHandleIntent then writes the map registered
 * under FILENAME and broadcasts SAVED or ERROR together with that file name.
 */
package com.fenvera.songs.bryou;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's files folder. AudioCacheService
 * starts it with startForegroundService, so it enters the foreground before its work is queued.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super( "AudioCacheSaver" );
    }

    /**
     * Shown while a cache file is written, by this service and by AudioCacheUpdater, on the channel
     * AudioCacheService creates.
     */
    static Notification savingNotification( Context context )
    {
        // Posted on channel "audio_cache". setOnlyAlertOnce keeps repeated posts of the same
        // notification from alerting again.
        return new NotificationCompat.Builder( context, "audio_cache" )
                .setContentTitle( context.getString( R.string.audio_cache_saving ) )
                .setSmallIcon( android.R.drawable.ic_menu_save )
                .setOnlyAlertOnce( true )
                .build();
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        // Runs before super queues the work, so the notification is up as soon as the start is
        // handled, as a service started with startForegroundService must do promptly.
        startForeground( R.id.audio_cache_saver_notification, savingNotification( this ) );
        return super.onStartCommand( intent, flags, startId );
    }

    /**
     * No registered map, or a failed write, is an ERROR.
     */
    @Override
    protected void onHandleIntent( Intent intent )
    {
        String aFilename = intent.getStringExtra( "com.fenvera.songs.bryou.extra.FILENAME" );
        String aResult = "ERROR";
        AudioCacheMap audioCacheMap = AudioCacheService.findCacheMap( aFilename );
        if (audioCacheMap != null)
        {
            // MODE_PRIVATE replaces the file's old contents, so the file holds only the last map
            // written.
            try (DataOutputStream out = new DataOutputStream( new BufferedOutputStream( openFileOutput( aFilename, MODE_PRIVATE ) ) ))
            {
                audioCacheMap.write( out );
                // Set as soon as write returns.
                aResult = "SAVED";
            }
            catch (IOException ignored)
            {
            }
        }
        Intent broadcast = new Intent( "com.fenvera.songs.bryou.AudioCacheSaver.broadcast." + aResult );
        broadcast.addCategory( Intent.CATEGORY_DEFAULT );
        broadcast.putExtra( "com.fenvera.songs.bryou.extra.FILENAME", aFilename );
        LocalBroadcastManager.getInstance( this ).sendBroadcast( broadcast );
    }
}
