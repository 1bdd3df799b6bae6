/*
 * Keeps, per track url, a cache entry made of a status, a pinned flag, a file name and a value,
 * with every entry's file in one folder. Setters go through obtain, which makes an entry on first
 * use, and report real changes to itemCallback while still holding the map's lock. write and read
 * give the entries a binary form for the saver and the loader, and mergeFrom folds a loaded map
 * into a live one. createTempPath picks a free file name for an entry, and setTempPath records it,
 * deleting any file it replaces.
 */
package com.fenvera.songs.bryou;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by track url. The service changes it on the main
 * thread while the loader, the saver and the CacheSyncTask read or fill it on others, so every
 * member is synchronized.
 */
public class AudioCacheMap
{
    interface CacheMapListener
    {
        /**
         * fileName is the entry's key, filePath the file that was to be deleted.
         */
        void onFileDeleted( String fileName, String filePath, boolean bSuccess );
    }

    /**
     * Marks "no map" where null would need checks; AudioCacheService.onCreate replaces it.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap( null );

    /**
     * The folder of every map's cached files. The service sets it in onCreate, before any of its
     * maps is asked for a path.
     */
    private static String cacheDirectory = "";

    /**
     * Called on whichever thread made the change, inside this map's lock, so it must not wait on
     * another thread that locks this map.
     */
    public CacheCallback.CacheListener itemCallback;
    /**
     * Told the outcome of the deletions that setTempPath starts; while null, nobody is told.
     */
    public CacheMapListener cacheMapListener;
    /**
     * Entries hold only a file name, and the folder is cacheDirectory. A null key is never stored.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    AudioCacheMap( CacheMapListener cacheMapListener )
    {
        this.cacheMapListener = cacheMapListener;
    }

    /**
     * The app's own folder on external storage needs no storage permission.
     */
    static void setCacheDirectory( Context context )
    {
        cacheDirectory = new File( context.getExternalFilesDir( null ), "audio_cache" ).getPath();
    }

    final String getCacheDirectory()
    {
        return cacheDirectory;
    }

    /**
     * The key's entry, made on first use. A track without a url gets a throwaway one, so it is
     * never stored.
     */
    private CacheItem obtain( String aKey )
    {
        CacheItem item = items.get( aKey );
        if (item == null)
        {
            item = new CacheItem();
            if (aKey != null)
            {
                items.put( aKey, item );
            }
        }
        return item;
    }

    private void changed( String aKey, CacheItem item )
    {
        if (itemCallback != null)
        {
            itemCallback.onStatusChanged( aKey, item.status );
        }
    }

    final synchronized void setStatus( String aKey, CacheItem.ItemStatus aStatus )
    {
        CacheItem item = obtain( aKey );
        // Only a real change is reported, so setting the same status twice notifies once.
        if (item.status != aStatus)
        {
            item.status = aStatus;
            changed( aKey, item );
        }
    }

    final synchronized CacheItem.ItemStatus getStatus( String aKey )
    {
        return getItem( aKey ).status;
    }

    /**
     * Only the pinned flag changes; callers set the status that goes with it.
     */
    final synchronized void setDownloaded( String aKey, boolean bDownloaded )
    {
        CacheItem item = obtain( aKey );
        if (item.pinned != bDownloaded)
        {
            item.pinned = bDownloaded;
            changed( aKey, item );
        }
    }

    final synchronized void setValue( String aKey, int value )
    {
        CacheItem item = obtain( aKey );
        if (item.value != value)
        {
            item.value = value;
            changed( aKey, item );
        }
    }

    /**
     * The live entry, or CacheItem.empty() for a key without one.
     */
    final synchronized CacheItem getItem( String aKey )
    {
        CacheItem item = items.get( aKey );
        // The live entry is returned, so a caller that changes it goes past both the lock and
        // itemCallback.
        return item != null ? item : CacheItem.empty();
    }

    final synchronized boolean isLoaded( String aKey )
    {
        return items.containsKey( aKey );
    }

    /**
     * The entry holds a whole download; whether its file is still there is for the caller to check.
     */
    final synchronized boolean isCached( String aKey )
    {
        return getItem( aKey ).pinned;
    }

    /**
     * The full path of the entry's file, or "" before a download was started for it.
     */
    final synchronized String getPath( String aKey )
    {
        String fileName = getItem( aKey ).filePath;
        // Example: with cacheDirectory "/x/audio_cache" and a stored name "a.mp3", this gives
        // "/x/audio_cache/a.mp3".
        return fileName.length() > 0 ? new File( cacheDirectory, fileName ).getPath() : "";
    }

    /**
     * A path in the cache folder named after the url's last segment, with a number in front when
     * a file or another entry already has that name.
     */
    final synchronized String createTempPath( String aKey )
    {
        String name = aKey.substring( aKey.lastIndexOf( '/' ) + 1 ).replaceAll( "[^A-Za-z0-9._-]", "_" );
        if (name.length() == 0)
        {
            name = "track";
        }
        String candidate = name;
        // If "a_b.mp3" is taken, the candidates run "2_a_b.mp3", "3_a_b.mp3" and so on until one
        // is free both on disk and among the entries. Nothing is recorded until setTempPath is
        // called.
        for (int i = 2; new File( cacheDirectory, candidate ).exists() || isNameTaken( aKey, candidate ); i++)
        {
            candidate = i + "_" + name;
        }
        return new File( cacheDirectory, candidate ).getPath();
    }

    private boolean isNameTaken( String aKey, String name )
    {
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            // The key's own entry is skipped, so a second download of the same url may reuse its
            // own name.
            if (!entry.getKey().equals( aKey ) && entry.getValue().filePath.equals( name ))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The entry's file becomes the one at aPath; a file it had before is deleted, as nothing else
     * would refer to it.
     */
    final synchronized void setTempPath( final String aKey, String aPath )
    {
        CacheItem item = obtain( aKey );
        String name = new File( aPath ).getName();
        if (item.filePath.length() > 0 && !item.filePath.equals( name ))
        {
            // Read before filePath changes below, so this is still the old file's path.
            final String oldPath = getPath( aKey );
            if (new File( oldPath ).exists())
            {
                // The delete is handed to FileDeleteTask, and its result reaches cacheMapListener,
                // if one is set, through this callback.
                new FileDeleteTask( new FileDeleteTask.FileDeleteListener()
                {
                    @Override
                    public void onResult( boolean success )
                    {
                        if (cacheMapListener != null)
                        {
                            cacheMapListener.onFileDeleted( aKey, oldPath, success );
                        }
                    }
                } ).execute( oldPath );
            }
        }
        // aPath is expected to lie in cacheDirectory, since getPath rebuilds the full path from
        // the name alone.
        item.filePath = name;
    }

    /**
     * Takes the other map's entries for keys this map lacks, and those that hold a download where
     * this map's entry does not; this map's other entries stay.
     */
    final void mergeFrom( AudioCacheMap other )
    {
        Map<String, CacheItem> otherItems;
        // The other map is copied under its own lock, and that lock is released before this one is
        // taken. The two locks are therefore never held together, and two maps merging into each
        // other cannot deadlock.
        synchronized (other)
        {
            otherItems = new HashMap<>( other.items );
        }
        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet())
            {
                CacheItem item = items.get( entry.getKey() );
                // Example: if this map has {a: not pinned} and the other has {a: pinned, b}, both
                // a and b are taken. The entry objects are then shared with the other map rather
                // than copied, and itemCallback is not told.
                if (item == null || (!item.pinned && entry.getValue().pinned))
                {
                    items.put( entry.getKey(), entry.getValue() );
                }
            }
        }
    }

    /**
     * The format of the cache file: the entry count, then per entry its key, status name, pinned
     * flag, file name and value.
     */
    final synchronized void write( DataOutputStream out ) throws IOException
    {
        // The count goes first so read knows how many records follow. A string too long for
        // writeUTF fails the whole write with an IOException.
        out.writeInt( items.size() );
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            out.writeUTF( entry.getKey() );
            out.writeUTF( item.status.name() );
            out.writeBoolean( item.pinned );
            out.writeUTF( item.filePath );
            out.writeInt( item.value );
        }
    }

    /**
     * Adds the entries written by write; an unknown status name throws IllegalArgumentException.
     */
    final synchronized void read( DataInputStream in ) throws IOException
    {
        // Entries are added to what the map already holds. A key already present is overwritten, a
        // failure part-way keeps the records read so far, and a count of 0 or less reads nothing.
        for (int n = in.readInt(); n > 0; n--)
        {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.status = CacheItem.ItemStatus.valueOf( in.readUTF() );
            item.pinned = in.readBoolean();
            item.filePath = in.readUTF();
            item.value = in.readInt();
            items.put( key, item );
        }
    }
}
