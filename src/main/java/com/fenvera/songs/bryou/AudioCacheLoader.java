/*
 * Runs on the IntentService's worker thread, one intent at a time. It parses the named cache file
 * into a fresh map, then folds that map into AudioCacheService's shared registry or registers it
 * there. The outcome goes out as the last segment of the broadcast action: LOADED, FILE_NOT_FOUND
 * or ERROR.
 */
package com.fenvera.songs.bryou;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file (FILENAME) from the app's files folder into the map registered under that
 * name, and tells AudioCacheService how it went, passing back the MERGE_AND_DELETE it was given.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super( "AudioCacheLoader" );
    }

    /**
     * A map already registered under the name keeps its own entries and gains the file's (see
     * mergeFrom); otherwise the file's map is registered, where the service's merge looks for it.
     */
    @Override
    protected void onHandleIntent( Intent intent )
    {
        String aFilename = intent.getStringExtra( "com.fenvera.songs.bryou.extra.FILENAME" );
        // LOADED stands unless one of the catches below replaces it.
        String aResult = "LOADED";
        AudioCacheMap loaded = new AudioCacheMap( null );
        try (DataInputStream in = new DataInputStream( new BufferedInputStream( openFileInput( aFilename ) ) ))
        {
            // If parsing fails part-way, the exception skips the registry steps below, so a
            // half-read map is never registered or merged.
            loaded.read( in );
            AudioCacheMap registered = AudioCacheService.findCacheMap( aFilename );
            if (registered != null)
            {
                registered.mergeFrom( loaded );
            }
            else
            {
                AudioCacheService.registerCacheMap( aFilename, loaded );
            }
        }
        catch (FileNotFoundException e)
        {
            // A file that does not exist yet gets its own result, apart from a broken one.
            aResult = "FILE_NOT_FOUND";
        }
        catch (IOException | IllegalArgumentException e)
        {
            // IllegalArgumentException comes from read meeting an unknown status name.
            aResult = "ERROR";
        }
        Intent broadcast = new Intent( "com.fenvera.songs.bryou.AudioCacheLoader.broadcast." + aResult );
        broadcast.addCategory( Intent.CATEGORY_DEFAULT );
        broadcast.putExtra( "com.fenvera.songs.bryou.extra.FILENAME", aFilename );
        // MERGE_AND_DELETE is not acted on here; it is only echoed back, as false when the request
        // lacked it.
        broadcast.putExtra( "com.fenvera.songs.bryou.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra( "com.fenvera.songs.bryou.extra.MERGE_AND_DELETE", false ) );
        LocalBroadcastManager.getInstance( this ).sendBroadcast( broadcast );
    }
}
