/*
 * An AsyncTask started with execute(paths); the background loop deletes the files and the result
 * comes back through FileDeleteListener.
 */
package com.fenvera.songs.bryou;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and tells the listener, on the main thread, whether
 * every one is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    interface FileDeleteListener
    {
        void onResult( boolean success );
    }

    private final FileDeleteListener listener;

    FileDeleteTask( FileDeleteListener listener )
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground( String... paths )
    {
        // Starts true, so an empty path list reports success.
        boolean success = true;
        for (String path : paths)
        {
            File file = new File( path );
            // A failed delete still counts when the file is absent, so a path that never existed
            // succeeds; one failure makes the whole result false, but the loop still tries the
            // remaining paths.
            success &= file.delete() || !file.exists();
        }
        return success;
    }

    @Override
    protected void onPostExecute( Boolean success )
    {
        listener.onResult( success );
    }
}
