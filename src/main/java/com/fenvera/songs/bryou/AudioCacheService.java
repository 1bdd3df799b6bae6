/*
 * Keeps one current in-memory audio cache map, runs downloads into it, and stores it to or
 * restores it from cache files through separate downloader, saver, loader and updater services,
 * passing their results on as local broadcasts. Requests arrive as onStartCommand actions or as
 * direct calls from clients bound through the binder. The helper services report back by local
 * broadcast to four inner receivers that onCreate registers. Those receivers update the shared
 * state: currentCacheMap and currentFileName, the loading, saving and queued names that stop
 * repeat loads and saves of one name, and pendingDownloads with activeDownloadCount, which keep
 * the service in the foreground while queued downloads run. A static registry maps file names to
 * maps, and lastActivityTime against lastSaveTime decides whether a conditional save is needed.
 */
package com.fenvera.songs.bryou;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * onBind hands out this instance through a ServiceBinder, so bound clients call the public final
 * methods below directly. Each of those acts on whichever map is current at the moment of the
 * call.
 */
public class AudioCacheService extends Service implements CacheCallback
{
    /**
     * Name of the cache file the current map belongs to. SAVE_CACHE and LOAD_CACHE fall back to it
     * when no name is given, and download stamps it on each downloader request so that results can
     * be matched back to this file.
     */
    String currentFileName = "";
    /**
     * Assigned in onCreate before any receiver is registered. Every broadcast this service sends
     * or receives goes through it, so the broadcasts stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Given to each map this service creates or adopts. A deletion the map performs comes back
     * here and becomes a DELETED broadcast on success or an ERROR broadcast with the formatted
     * message on failure.
     */
    private AudioCacheMap.CacheMapListener cacheMapListener = new AudioCacheMap.CacheMapListener()
    {
        @Override
        public final void onFileDeleted( String fileName, String filePath, boolean bSuccess )
        {
            if (bSuccess)
            {
                broadcastDeleted( fileName, filePath );
            }
            else
            {
                broadcastErrorMessage( fileName, getString( R.string.unable_to_delete_file, filePath ) );
            }
        }
    };
    /**
     * Declared after cacheMapListener, so the listener is already assigned when this initializer
     * runs. itemCallback is attached only in onCreate, and onDestroy sets this field to null,
     * which is why later code checks it for null.
     */
    AudioCacheMap currentCacheMap = new AudioCacheMap( cacheMapListener );

    /**
     * Each receiver is non-null only between its registration in onCreate and its removal in
     * onDestroy. The null checks in onCreate keep a receiver from being registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the load currently running, or empty. loadFile refuses a second request for the same
     * name, and loader results for any other name are ignored.
     */
    private String loadingFileName;
    /**
     * Name of the save in flight, or empty. It stops startSaving from repeating that save, keeps
     * releaseCache from dropping its map, and filters the saver's results.
     */
    private String savingFileName;
    /**
     * A file to load once the running save ends. Each of the saver's SAVED, CANCELLED and ERROR
     * results loads it and then clears it.
     */
    private String queuedFileName = "";
    /**
     * Keys of downloads started here or reported as DOWNLOADING that have not ended yet. The set
     * is set back to null when its last key is removed, so every reader checks for null.
     */
    private Set<String> pendingDownloads;
    /**
     * Wall-clock milliseconds, starting at zero. Only a SAVED result from the saver updates it,
     * copying savingStartTime.
     */
    private long lastSaveTime;
    /**
     * When the save in savingFileName started; a change after it is not known to be in that save.
     */
    private long savingStartTime;
    /**
     * Set on each item status change and on each load or merge that is applied.
     * hasChangedSinceSave compares it with lastSaveTime.
     */
    private long lastActivityTime;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    /**
     * Created on first use and then reused, so download start, progress updates and the foreground
     * notification all share one builder and one notification id.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of queued downloads that have not ended, never left below zero. When it falls to
     * zero, the cache is saved if it has changed and the service leaves the foreground.
     */
    private int activeDownloadCount;
    /**
     * Static, so it outlives any one service instance. registerCacheMap creates it on first use as
     * a ConcurrentHashMap, keyed by cache file name.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;
    /**
     * Optional listener. Status changes are forwarded to it only when it is non-null.
     */
    private CacheCallback.CacheListener callback;
    /**
     * Attached to each map that becomes current. Every status change stamps activity, goes out as
     * a STATUS_CHANGE broadcast and is passed on to callback.
     */
    private CacheCallback.CacheListener itemCallback = new CacheListener()
    {
        @Override
        public final void onStatusChanged( String key, CacheItem.ItemStatus status )
        {
            // Stamping the time here makes hasChangedSinceSave true, so the next conditional save,
            // for example when the last download ends, actually writes the file.
            lastActivityTime = System.currentTimeMillis();
            broadcastStatusChange( key, status );
            if (callback != null)
            {
                callback.onStatusChanged(key, status);
            }
        }
    };

    @Override
    public IBinder onBind( Intent intent )
    {
        // A new binder is made for each bind, and each one wraps this same instance.
        return new ServiceBinder<>( this );
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance( this );
        // Initialized before any request arrives, because deleteCached and download both ask
        // NetworkChecker.isAvailable.
        NetworkChecker.init( this );
        notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
        // Notification channels exist only from Android O. On older versions NotificationCompat
        // ignores the channel id given in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
           // The id "audio_cache" must match the one getNotificationBuilder uses. Low importance
           // plus the settings below keep download notifications from making sound, lights,
           // vibration or a badge.
           NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString( R.string.audio_manager_notification_channel ), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // A missing map, or the shared AudioCacheMap.EMPTY placeholder, is replaced with a map of
        // this instance's own before itemCallback is attached.
        if ( currentCacheMap == null || currentCacheMap == AudioCacheMap.EMPTY )
        {
            currentCacheMap = new AudioCacheMap( cacheMapListener );
        }
        currentCacheMap.itemCallback = itemCallback;
        AudioCacheMap.setCacheDirectory( this );
        if ( downloaderReceiver == null )
        {
            // Listens for the five downloader results. The filter matches an intent carrying any
            // one of these actions.
            IntentFilter downloaderFilter = new IntentFilter( "com.fenvera.songs.bryou.FileDownloader.broadcast.DOWNLOADED" );
            downloaderFilter.addAction( "com.fenvera.songs.bryou.FileDownloader.broadcast.DOWNLOADING" );
            downloaderFilter.addAction( "com.fenvera.songs.bryou.FileDownloader.broadcast.PROGRESS" );
            downloaderFilter.addAction( "com.fenvera.songs.bryou.FileDownloader.broadcast.CANCELLED" );
            downloaderFilter.addAction( "com.fenvera.songs.bryou.FileDownloader.broadcast.ERROR" );
            downloaderFilter.addCategory( Intent.CATEGORY_DEFAULT );
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver( downloaderReceiver, downloaderFilter );
        }
        if ( saverReceiver == null )
        {
            IntentFilter saverFilter = new IntentFilter( "com.fenvera.songs.bryou.AudioCacheSaver.broadcast.SAVED" );
            saverFilter.addAction( "com.fenvera.songs.bryou.AudioCacheSaver.broadcast.CANCELLED" );
            saverFilter.addAction( "com.fenvera.songs.bryou.AudioCacheSaver.broadcast.ERROR" );
            saverFilter.addCategory( Intent.CATEGORY_DEFAULT );
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver( saverReceiver, saverFilter );
            // Reset to empty at registration, so the comparisons in startSaving, releaseCache and
            // the saver receiver start from a known value.
            savingFileName = "";
        }
        if ( loaderReceiver == null )
        {
            IntentFilter loaderFilter = new IntentFilter( "com.fenvera.songs.bryou.AudioCacheLoader.broadcast.LOADED" );
            loaderFilter.addAction( "com.fenvera.songs.bryou.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
            loaderFilter.addAction( "com.fenvera.songs.bryou.AudioCacheLoader.broadcast.CANCELLED" );
            loaderFilter.addAction( "com.fenvera.songs.bryou.AudioCacheLoader.broadcast.ERROR" );
            loaderFilter.addCategory( Intent.CATEGORY_DEFAULT );
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver( loaderReceiver, loaderFilter );
            loadingFileName = "";
        }
        // Listens for results from AudioCacheUpdater, which FileDownloaderReceiver starts for
        // downloads stamped with a file other than the current one.
        if ( updaterReceiver == null )
        {
            IntentFilter updaterFilter = new IntentFilter( "com.fenvera.songs.bryou.AudioCacheUpdater.broadcast.SAVED" );
            updaterFilter.addAction( "com.fenvera.songs.bryou.AudioCacheUpdater.broadcast.CANCELLED" );
            updaterFilter.addAction( "com.fenvera.songs.bryou.AudioCacheUpdater.broadcast.ERROR" );
            updaterFilter.addCategory( Intent.CATEGORY_DEFAULT );
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver( updaterReceiver, updaterFilter );
        }
    }

    @Override
    public void onDestroy()
    {
        // The receivers are unregistered first, so no helper result can reach this instance while
        // it is being torn down.
        if ( downloaderReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( downloaderReceiver );
            downloaderReceiver = null;
        }
        if ( saverReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( saverReceiver );
            saverReceiver = null;
            // Clearing this before saveCurrentCache below means that save starts even if a save of
            // the same name is already running. Its result is not received, because the saver
            // receiver is already gone.
            savingFileName = "";
        }
        if ( loaderReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( loaderReceiver );
            loaderReceiver = null;
            loadingFileName = "";
        }
        if ( updaterReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( updaterReceiver );
            updaterReceiver = null;
        }
        // Runs while currentCacheMap is still set. It starts a save only if something changed
        // since the last successful save, and startSaving registers the map so it can still be
        // found by name.
        saveCurrentCache();
        if ( currentCacheMap != null )
        {
            // The map stays reachable through the static registry after the service is gone, so
            // its callbacks into this instance are cut, and so are those of the maps that were
            // current before it.
            currentCacheMap.itemCallback = null;
            currentCacheMap.cacheMapListener = null;
        }
        if ( audioCacheMaps != null )
        {
            for ( AudioCacheMap audioCacheMap : audioCacheMaps.values() )
            {
                audioCacheMap.itemCallback = null;
                audioCacheMap.cacheMapListener = null;
            }
        }
        // After this, callbacks that are still pending, such as a deleteCached listener, find no
        // current map and skip updating it.
        currentCacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        // Frees nothing of this service's own. The maps stay in memory.
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId )
    {
        // The intent and its action must be non-null, since equals is called on the action without
        // a check.
        String aAction = intent.getAction();
        // Starting the service is the whole effect of this action; onCreate has already done the
        // setup.
        if ( aAction.equals( "com.fenvera.songs.bryou.AudioCache.action.START" ) )
        {
        }
        else if ( aAction.equals( "com.fenvera.songs.bryou.AudioCache.action.SAVE_CACHE" ) )
        {
            String aFilename = intent.getStringExtra( "com.fenvera.songs.bryou.extra.FILENAME" );
            // Falls back to the current file when the extra is missing or empty. For example,
            // SAVE_CACHE with no FILENAME while currentFileName is "a.cache" saves "a.cache". If
            // both are empty, startSaving ignores the request.
            if ((aFilename == null || aFilename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
            {
                aFilename = currentFileName;
            }
            // Without ONLY_IF_CHANGED the save is always requested. With it set, the save goes
            // ahead only if activity came after the last successful save started. In either case
            // startSaving skips a name that is already being saved.
            if (!intent.getBooleanExtra("com.fenvera.songs.bryou.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave())
            {
                saveCache( aFilename );
            }
        }
        else if ( aAction.equals( "com.fenvera.songs.bryou.AudioCache.action.LOAD_CACHE" ) )
        {
            String aFilename = intent.getStringExtra( "com.fenvera.songs.bryou.extra.FILENAME" );
            if ((aFilename == null || aFilename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
            {
                aFilename = currentFileName;
            }
            // currentFileName is not changed here. The loader receiver applies a LOADED result
            // only when its name equals currentFileName at that time.
            loadFile( aFilename );
        }
        else if ( aAction.equals( "com.fenvera.songs.bryou.AudioCache.action.SET_ITEM" ) )
        {
        }
        else if ( aAction.equals( "com.fenvera.songs.bryou.AudioCache.action.DOWNLOAD" ) )
        {
            // The key is the source URI. The flags default to false and the autoplay intent to
            // null when the extras are missing.
            String aKey = intent.getStringExtra( "com.fenvera.songs.bryou.extra.FROM_URI" );
            boolean bOverwrite = intent.getBooleanExtra( "com.fenvera.songs.bryou.extra.OVERWRITE", false);
            boolean bAutoplay = intent.getBooleanExtra( "com.fenvera.songs.bryou.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra( "com.fenvera.songs.bryou.extra.AUTOPLAY_INTENT" );
            download(aKey, bOverwrite, bAutoplay, pendingIntent);
        }
        else if ( aAction.equals( "com.fenvera.songs.bryou.AudioCache.action.DELETE" ) )
        {
            String aKey = intent.getStringExtra( "com.fenvera.songs.bryou.extra.FROM_URI" );
            // The boolean result is dropped. Outcomes reach listeners as DELETED or ERROR
            // broadcasts.
            deleteCached( aKey );
        }
        // If the process is killed, the system does not recreate the service to redeliver this
        // command.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved( intent );
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind on the next bind. onRebind is not
        // overridden, so nothing extra happens then.
        return true;
    }
    /**
     * Handles the results of AudioCacheUpdater. Only a key that is still pending changes the
     * download bookkeeping; a SAVED result for any key is passed on as DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive( Context context, Intent intent )
        {
            String aAction = intent.getAction();

            if ( "com.fenvera.songs.bryou.AudioCacheUpdater.broadcast.SAVED".equals( aAction ) )
            {
                String aKey = intent.getStringExtra( "com.fenvera.songs.bryou.extra.KEY" );
                if (aKey != null && aKey.length() > 0)
                {
                    String aTempPath = intent.getStringExtra( "com.fenvera.songs.bryou.extra.PATH" );
                    boolean bAutoplay = intent.getBooleanExtra( "com.fenvera.songs.bryou.extra.AUTOPLAY", false);
                    // Playback is triggered before the bookkeeping. A cancelled PendingIntent
                    // throws CanceledException, which is swallowed, so nothing plays and nothing
                    // else fails.
                    if (bAutoplay)
                    {
                        PendingIntent pendingIntent = intent.getParcelableExtra( "com.fenvera.songs.bryou.extra.AUTOPLAY_INTENT" );
                        if (pendingIntent != null)
                        {
                            try
                            {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored)
                            {

                            }
                        }

                    }
                    // Keys also enter pendingDownloads from DOWNLOADING broadcasts without raising
                    // the counter, so the counter is clamped at zero below.
                    if (isPendingDownload(aKey))
                    {

                        if ( pendingDownloads != null )
                        {
                            pendingDownloads.remove( aKey );
                            if ( pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded( aKey, aTempPath );
                        activeDownloadCount--;
                        // Example: two downloads are queued, so the count is 2. The first SAVED
                        // result drops it to 1 and the service stays in the foreground. The second
                        // drops it to 0, which saves the cache if it changed and calls
                        // stopForeground(true), removing the notification as well.
                        if ( activeDownloadCount <= 0 )
                        {
                            activeDownloadCount = 0;
                            saveCurrentCache();
                            stopForeground( true );
                        }
                    }
                    else
                    {
                        // A key that is not pending still gets its DOWNLOADED broadcast, but the
                        // counter and the foreground state are left alone.
                        broadcastDownloaded( aKey, aTempPath );
                    }
                }
            }
            else if ( "com.fenvera.songs.bryou.AudioCacheUpdater.broadcast.CANCELLED".equals( aAction ) )
            {
                String aKey = intent.getStringExtra( "com.fenvera.songs.bryou.extra.KEY" );
                if (aKey != null && aKey.length() > 0)
                {
                    if (isPendingDownload(aKey))
                    {
                        if ( pendingDownloads != null )
                        {
                            pendingDownloads.remove( aKey );
                            if ( pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if ( activeDownloadCount <= 0 )
                        {
                            activeDownloadCount = 0;
                            saveCurrentCache();
                            stopForeground( true );
                        }
                    }
                }
            }
            else if ( "com.fenvera.songs.bryou.AudioCacheUpdater.broadcast.ERROR".equals( aAction ) )
            {
                String aKey = intent.getStringExtra( "com.fenvera.songs.bryou.extra.KEY" );
                if (aKey != null && aKey.length() > 0)
                {
                    if (isPendingDownload(aKey))
                    {
                        if ( pendingDownloads != null )
                        {
                            pendingDownloads.remove( aKey );
                            if ( pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if ( activeDownloadCount <= 0 )
                        {
                            activeDownloadCount = 0;
                            saveCurrentCache();
                            stopForeground( true );
                        }
                    }
                }
            }
        }
    }
    /**
     * Handles the downloader's results. Each one is applied to the current map when it belongs
     * there, and a finished download stamped with another file is also handed to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive( Context context, Intent intent )
        {
            String aAction = intent.getAction();

            String aFilename = intent.getStringExtra("com.fenvera.songs.bryou.extra.AUDIO_CACHE_FILENAME");
            // True only when the result carries the same cache file name that was current when
            // download stamped the request and is still current now.
            boolean bIsCurrent = (aFilename != null && aFilename.equals(currentFileName));
            if ( "com.fenvera.songs.bryou.FileDownloader.broadcast.DOWNLOADING".equals( aAction ) )
            {
                String aKey = intent.getStringExtra( "com.fenvera.songs.bryou.extra.FROM_URI" );
                if (aKey != null && aKey.length() > 0)
                {
                    // A result is applied to the current map when it is stamped with the current
                    // file or when the current map's isLoaded reports the key.
                    boolean bIsLoadedFile = bIsCurrent || currentCacheMap.isLoaded( aKey );
                    if (bIsLoadedFile)
                    {
                        String aPath = intent.getStringExtra( "com.fenvera.songs.bryou.extra.TO_PATH" );
                        // Only the status and pendingDownloads change here, not
                        // activeDownloadCount. A key reported this way can later lower the counter
                        // without ever having raised it.
                        currentCacheMap.setStatus(aKey, CacheItem.ItemStatus.DOWNLOADING);
                        addPendingDownload(aKey);
                        broadcastDownloading(aKey, aPath);
                    }
                }
            }
            // This is a plain if rather than else-if. The actions differ, so no more than one
            // branch still runs.
            if ( "com.fenvera.songs.bryou.FileDownloader.broadcast.DOWNLOADED".equals( aAction ) )
            {
                String aKey = intent.getStringExtra( "com.fenvera.songs.bryou.extra.FROM_URI" );
                if (aKey != null && aKey.length() > 0)
                {
                    boolean bIsLoadedFile = bIsCurrent || currentCacheMap.isLoaded( aKey );
                    if (bIsLoadedFile)
                    {
                        String aPath = intent.getStringExtra( "com.fenvera.songs.bryou.extra.TO_PATH" );
                        // The map's downloaded flag and its status are both set before autoplay
                        // fires and before listeners hear about it.
                        currentCacheMap.setDownloaded(aKey, true);
                        currentCacheMap.setStatus( aKey, CacheItem.ItemStatus.DOWNLOADED);
                        boolean bAutoplay = intent.getBooleanExtra( "com.fenvera.songs.bryou.extra.AUTOPLAY", false);
                        if (bAutoplay)
                        {
                            PendingIntent pendingIntent = intent.getParcelableExtra( "com.fenvera.songs.bryou.extra.AUTOPLAY_INTENT" );
                            if (pendingIntent != null)
                            {
                                try
                                {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored)
                                {

                                }
                            }

                        }
                        // Computed before the key is removed below; after the removal
                        // isPendingDownload would always return false. A result stamped with the
                        // current file counts as active even when its key is not pending.
                        boolean bWasActive = (bIsCurrent || isPendingDownload(aKey));
                        if ( pendingDownloads != null )
                        {
                            pendingDownloads.remove( aKey );
                            if ( pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(aKey, aPath);
                        if (bWasActive)
                        {
                            activeDownloadCount--;
                            if ( activeDownloadCount <= 0 )
                            {
                                activeDownloadCount = 0;
                                saveCurrentCache();
                                stopForeground( true );
                            }
                        }
                    }
                    // This runs whether or not the branch above did. A key loaded in the current
                    // map but stamped with another file is therefore recorded in the current map
                    // and also handed to the updater.
                    if (!bIsCurrent)
                    {
                        // The download belongs to another cache file: let the updater record it there
                        String aPath = intent.getStringExtra( "com.fenvera.songs.bryou.extra.TO_PATH" );
                        // The request is forwarded only when the file name, key and path are all
                        // non-empty; otherwise the result is not recorded in that other file.
                        if (aFilename != null && ! aFilename.isEmpty() && aKey != null && ! aKey.isEmpty() && aPath != null && ! aPath.isEmpty())
                        {
                            Intent updaterIntent = new Intent("com.fenvera.songs.bryou.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                            {
                                // Every downloader extra, including AUTOPLAY and AUTOPLAY_INTENT,
                                // is copied onto the updater request. The three extras the updater
                                // is addressed by are then set explicitly.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.fenvera.songs.bryou.extra.AUDIO_CACHE_FILENAME", aFilename);
                            updaterIntent.putExtra("com.fenvera.songs.bryou.extra.KEY", aKey);
                            updaterIntent.putExtra("com.fenvera.songs.bryou.extra.PATH", aPath);
                            // ContextCompat calls startForegroundService on API 26 and above and
                            // startService below that.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ( "com.fenvera.songs.bryou.FileDownloader.broadcast.PROGRESS".equals( aAction ) )
            {
                String aKey = intent.getStringExtra( "com.fenvera.songs.bryou.extra.FROM_URI" );
                if (aKey != null && aKey.length() > 0)
                {
                    boolean bIsLoadedFile = bIsCurrent || currentCacheMap.isLoaded( aKey );
                    if (bIsLoadedFile)
                    {
                        // Both counts default to zero when the extra is missing.
                        long aCurrent = intent.getLongExtra( "com.fenvera.songs.bryou.extra.PROGRESS_BYTES", 0 );
                        long aTotal = intent.getLongExtra( "com.fenvera.songs.bryou.extra.TOTAL_BYTES", 0 );
                        String aPath = intent.getStringExtra( "com.fenvera.songs.bryou.extra.TO_PATH" );
                        //Convert path to file name only
                        if (aPath == null)
                        {
                            aPath = "";
                        }
                        else
                        {
                            // Keeps only the text after the last separator. For example,
                            // "/data/c/song.tmp" becomes "song.tmp". A backslash is looked for
                            // only when there is no forward slash, so "c\\song.tmp" also becomes
                            // "song.tmp".
                            int slashPos = aPath.lastIndexOf( '/' );
                            if ( slashPos < 0 )
                            {
                                slashPos = aPath.lastIndexOf( '\\' );
                            }
                            if ( slashPos >= 0 )
                            {
                                aPath = aPath.substring( slashPos + 1 );
                            }
                        }
                        // The shared builder is changed in place, so each update replaces the text
                        // and progress of the same notification.
                        Notification notification = getNotificationBuilder()
                                .setContentText( aPath )
                                .setProgress((int) aTotal, (int) aCurrent, false)
                                .build();
                        // Uses the same id that download passes to startForeground, so progress
                        // updates the foreground notification instead of adding a new one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ( "com.fenvera.songs.bryou.FileDownloader.broadcast.CANCELLED".equals( aAction ) )
            {
                String aKey = intent.getStringExtra( "com.fenvera.songs.bryou.extra.FROM_URI" );
                if (aKey != null && aKey.length() > 0)
                {
                    boolean bIsLoadedFile = bIsCurrent || currentCacheMap.isLoaded( aKey );
                    if (bIsLoadedFile)
                    {
                        // Listeners hear about a cancellation only through the status change. The
                        // pending and counter bookkeeping matches the DOWNLOADED case.
                        currentCacheMap.setStatus( aKey, CacheItem.ItemStatus.CANCELLED);
                        boolean bWasActive = (bIsCurrent || isPendingDownload(aKey));
                        if ( pendingDownloads != null )
                        {
                            pendingDownloads.remove( aKey );
                            if ( pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        if (bWasActive)
                        {
                            activeDownloadCount--;
                            if ( activeDownloadCount <= 0 )
                            {
                                activeDownloadCount = 0;
                                saveCurrentCache();
                                stopForeground( true );
                            }
                        }
                    }
                }
            }
            else if ( "com.fenvera.songs.bryou.FileDownloader.broadcast.ERROR".equals( aAction ) )
            {
                String aKey = intent.getStringExtra( "com.fenvera.songs.bryou.extra.FROM_URI" );
                if (aKey != null && aKey.length() > 0)
                {
                    boolean bIsLoadedFile = bIsCurrent || currentCacheMap.isLoaded( aKey );
                    if (bIsLoadedFile)
                    {
                        currentCacheMap.setStatus( aKey, CacheItem.ItemStatus.ERROR);
                        // The downloader's message is sent with the key as FILE. Without a
                        // message, the generic error with an empty FILE is sent instead.
                        String aErrorMessage = intent.getStringExtra( "com.fenvera.songs.bryou.extra.ERROR_MESSAGE" );
                        if (aErrorMessage != null && aErrorMessage.length() > 0)
                        {
                            broadcastErrorMessage( aKey, aErrorMessage );
                        }
                        else
                        {
                            broadcastError();
                        }
                        boolean bWasActive = (bIsCurrent || isPendingDownload(aKey));
                        if ( pendingDownloads != null )
                        {
                            pendingDownloads.remove( aKey );
                            if ( pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        if (bWasActive)
                        {
                            activeDownloadCount--;
                            if ( activeDownloadCount <= 0 )
                            {
                                activeDownloadCount = 0;
                                saveCurrentCache();
                                stopForeground( true );
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's results. A LOADED result either merges a side file into the current map
     * and deletes that file, or, for the current file, makes its map current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String aAction = intent.getAction();
            if ( "com.fenvera.songs.bryou.AudioCacheLoader.broadcast.LOADED".equals( aAction ) )
            {
                String aFilename = intent.getStringExtra( "com.fenvera.songs.bryou.extra.FILENAME" );
                if (aFilename != null && aFilename.length() > 0)
                {
                    // In merge mode the loaded file is not the one the service is working on. It
                    // is folded in and then removed.
                    boolean mergeAndDelete = intent.getBooleanExtra( "com.fenvera.songs.bryou.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete)
                    {
                        // Merge the loaded cache into the current one, then delete its file
                        boolean processed = false;
                        // Only a map already registered under the loaded name is merged. Without
                        // one, nothing here changes and no LOADED broadcast goes out.
                        if (aFilename != null && aFilename.length() > 0 && !aFilename.equals(currentFileName)) {
                            AudioCacheMap audioCacheMap = findCacheMap(aFilename);
                            if (audioCacheMap != null) {
                                audioCacheMap.cacheMapListener = cacheMapListener;
                                audioCacheMap.itemCallback = itemCallback;
                                // The loaded map takes in the current map's entries and then
                                // becomes the current map itself. It is registered under
                                // currentFileName, so the current file name now points at it, and
                                // its registration under the loaded name is removed below.
                                if (audioCacheMap != currentCacheMap && currentCacheMap != null) {
                                    audioCacheMap.mergeFrom(currentCacheMap);
                                }
                                currentCacheMap = audioCacheMap;
                                registerCacheMap(currentFileName, currentCacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs as a task whose result is
                                // ignored.
                                File file = getFileStreamPath(aFilename);
                                String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    });
                                    fileDeleteTask.execute(filePath);
                                }
                                // Marked as not found as soon as the delete is requested, whatever
                                // its outcome, so isNotFound reports true for this name
                                // afterwards.
                                markNotFound( AudioCacheService.this, aFilename );
                                processed = true;
                                if (aFilename != null && aFilename.length() > 0 && audioCacheMaps != null) {
                                    audioCacheMaps.remove(aFilename);
                                }
                            }
                        }
                        if (processed) {
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded( aFilename );
                        }
                    }
                    else if (aFilename.equals(currentFileName))
                    {
                        // loadingFileName still holds this name at this point. If setCurrentFile
                        // finds no registered map, its own loadFile call is therefore skipped
                        // rather than starting the same load again.
                        setCurrentFile(aFilename, true);
                        if (aFilename.equals(queuedFileName))
                        {
                            queuedFileName = "";
                        }
                        // Stamping activity here makes hasChangedSinceSave true, so the next
                        // conditional save writes the file that was just loaded.
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded( aFilename );
                        loadingFileName = "";
                    }
                }
            }
            else if ( "com.fenvera.songs.bryou.AudioCacheLoader.broadcast.CANCELLED".equals( aAction ) )
            {
                String aFilename = intent.getStringExtra( "com.fenvera.songs.bryou.extra.FILENAME" );
                // Only the load in flight is reported. A stray result for any other name is
                // ignored.
                if (aFilename != null && aFilename.equals(loadingFileName))
                {
                    broadcastCancelled( aFilename );
                    loadingFileName = "";
                }
            }
            else if ( "com.fenvera.songs.bryou.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( aAction ) )
            {
                String aFilename = intent.getStringExtra( "com.fenvera.songs.bryou.extra.FILENAME" );
                boolean mergeAndDelete = intent.getBooleanExtra( "com.fenvera.songs.bryou.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing side file is only marked, silently. loadingFileName and
                // the listeners are left untouched.
                if (mergeAndDelete)
                {
                    markNotFound( AudioCacheService.this, aFilename );
                }
                else if (aFilename != null && aFilename.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ( "com.fenvera.songs.bryou.AudioCacheLoader.broadcast.ERROR".equals( aAction ) )
            {
                String aFilename = intent.getStringExtra( "com.fenvera.songs.bryou.extra.FILENAME" );
                boolean mergeAndDelete = intent.getBooleanExtra( "com.fenvera.songs.bryou.extra.MERGE_AND_DELETE", false);
                // Errors in merge mode are silent. Otherwise only the load in flight is reported
                // and cleared.
                if (! mergeAndDelete && aFilename != null && aFilename.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles the saver's results for the save in flight. Each outcome clears savingFileName and
     * then starts any queued load; results for other names are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive( Context context, Intent intent )
        {
            String aAction = intent.getAction();

            if ( "com.fenvera.songs.bryou.AudioCacheSaver.broadcast.SAVED".equals( aAction ) )
            {
                String aFilename = intent.getStringExtra( "com.fenvera.songs.bryou.extra.FILENAME" );
                if (aFilename != null && aFilename.equals(savingFileName))
                {
                    // lastSaveTime moves only on success, to when the save started, so changes
                    // made while it ran still count. After a cancelled or failed save,
                    // hasChangedSinceSave still reports changes.
                    lastSaveTime = savingStartTime;
                    broadcastSaved( aFilename );
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        // loadFile returns early when that name is already loading, so the queue
                        // is cleared on the next line in either case.
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ( "com.fenvera.songs.bryou.AudioCacheSaver.broadcast.CANCELLED".equals( aAction ) )
            {
                String aFilename = intent.getStringExtra( "com.fenvera.songs.bryou.extra.FILENAME" );
                if (aFilename != null && aFilename.equals(savingFileName))
                {
                    broadcastCancelled( aFilename );
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ( "com.fenvera.songs.bryou.AudioCacheSaver.broadcast.ERROR".equals( aAction ) )
            {
                String aFilename = intent.getStringExtra( "com.fenvera.songs.bryou.extra.FILENAME" );
                if (aFilename != null && aFilename.equals(savingFileName))
                {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }
    /**
     * The status travels as its enum name string, and the key travels under the FILE extra.
     */
    private void broadcastStatusChange( String aKey, CacheItem.ItemStatus aStatus )
    {
        Intent intent = new Intent();
        intent.setAction( "com.fenvera.songs.bryou.AudioCache.broadcast.STATUS_CHANGE" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.fenvera.songs.bryou.extra.STATUS", aStatus.name() );
        intent.putExtra( "com.fenvera.songs.bryou.extra.FILE", aKey );
        localBroadcastManager.sendBroadcast( intent );
    }

    private void broadcastSaved( String aFilename )
    {
        Intent intent = new Intent();
        intent.setAction( "com.fenvera.songs.bryou.AudioCache.broadcast.SAVED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.fenvera.songs.bryou.extra.FILENAME", aFilename );
        localBroadcastManager.sendBroadcast( intent );
    }

    /**
     * Loader and saver cancellations both go out under this one action, carrying only the file
     * name.
     */
    final void broadcastCancelled( String aFilename )
    {
        Intent intent = new Intent();
        intent.setAction( "com.fenvera.songs.bryou.AudioCache.broadcast.CANCELLED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.fenvera.songs.bryou.extra.FILENAME", aFilename );
        localBroadcastManager.sendBroadcast( intent );
    }

    /**
     * Shares its action with broadcastErrorMessage but carries an empty FILE and no ERROR_MESSAGE,
     * so listeners must handle a missing message.
     */
    final void broadcastError( )
    {
        Intent intent = new Intent();
        intent.setAction( "com.fenvera.songs.bryou.AudioCache.broadcast.ERROR" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.fenvera.songs.bryou.extra.FILE", "" );
        localBroadcastManager.sendBroadcast( intent );
    }

    final void broadcastErrorMessage( String aFilename , String aErrorMessage )
    {
        Intent intent = new Intent();
        intent.setAction( "com.fenvera.songs.bryou.AudioCache.broadcast.ERROR" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.fenvera.songs.bryou.extra.ERROR_MESSAGE", aErrorMessage );
        intent.putExtra( "com.fenvera.songs.bryou.extra.FILE", aFilename );
        localBroadcastManager.sendBroadcast( intent );
    }

    /**
     * Returns null for a null or empty name, when the registry was never created, or when nothing
     * is registered under that name.
     */
    public static AudioCacheMap findCacheMap(String fileName)
    {
        if (fileName != null && fileName.length() > 0)
        {
            if (audioCacheMaps != null)
            {
                return audioCacheMaps.get(fileName);
            }
        }
        return null;
    }

    /**
     * A null map removes the entry, so registerCacheMap("a", null) forgets "a". Null or empty
     * names are ignored, and the registry is created on first use even when the call is a removal.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap audioCacheMap)
    {
        if (fileName != null && fileName.length() > 0)
        {
            if (audioCacheMaps == null)
            {
                audioCacheMaps = new ConcurrentHashMap<>();
            }
            if (audioCacheMaps != null)
            {
                if (audioCacheMap != null)
                {
                    audioCacheMaps.put(fileName, audioCacheMap);
                }
                else
                {
                    audioCacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * fileName must be non-null, since its length is read without a check. An empty name always
     * returns false. The flag is stored under "notfound_" plus the name in the "AudioCacheService"
     * preferences.
     */
    static boolean isNotFound( Context context, String fileName )
    {
        boolean bResult = false;
        if (fileName.length() > 0)
        {
            SharedPreferences preferences = context.getSharedPreferences( "AudioCacheService", MODE_PRIVATE );
            if (preferences != null)
            {
                bResult = preferences.getBoolean( "notfound_" + fileName, false );
            }
        }
        return bResult;
    }

    /**
     * Only ever sets the flag to true. apply() writes asynchronously, but the in-memory
     * preferences reflect the change at once.
     */
    private static void markNotFound( Context context, String fileName )
    {
        if (fileName != null && fileName.length() > 0)
        {
            SharedPreferences preferences = context.getSharedPreferences( "AudioCacheService", MODE_PRIVATE );
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * With no registered map, a fresh empty one becomes current and the file is loaded into it.
     * Otherwise the registered map is reused. When mergePrevious is set, entries of the previous
     * current map are merged into it.
     */
    final void setCurrentFile( String fileName, boolean mergePrevious )
    {
        AudioCacheMap audioCacheMap = findCacheMap(fileName);
        if (audioCacheMap == null)
        {
            // The new map is registered before loadFile runs, so the loaded entries can be matched
            // to it by name. mergePrevious has no effect on this branch.
            currentCacheMap = new AudioCacheMap( cacheMapListener );
            currentCacheMap.itemCallback = itemCallback;
            registerCacheMap(fileName, currentCacheMap);
            loadFile( fileName );
        }
        else
        {
            audioCacheMap.cacheMapListener = cacheMapListener;
            audioCacheMap.itemCallback = itemCallback;
            if (mergePrevious && currentCacheMap != null && audioCacheMap != currentCacheMap)
            {
                audioCacheMap.mergeFrom(currentCacheMap);
            }
            currentCacheMap = audioCacheMap;
        }
        // This is set after loadFile starts. That works because the loader's LOADED broadcast is
        // delivered later and is compared against this name.
        currentFileName = fileName;
    }
    /**
     * True when an item status changed or a cache file was loaded after the last successful save
     * started.
     * Both times start at zero, so with no activity this is false.
     */
    private boolean hasChangedSinceSave()
    {
        // Example: with activity at 1000 and a successful save that started at 1200, this returns
        // false. New activity at 1300 makes it true.
        return lastActivityTime > lastSaveTime;
    }

    /**
     * Lets go of the map registered for that file. While that file is being saved the map stays
     * registered, since the saver reads it from there.
     */
    final void releaseCache( String fileName )
    {
        // A null name is ignored. An empty name passes this check, and registerCacheMap then
        // ignores it.
        if (fileName != null && ! fileName.equals(savingFileName))
        {
            registerCacheMap(fileName, null);
        }
    }

    /**
     * A cache entry's file path, resolved against the cache folder.
     */
    final String getCachedFilePath( String fileName )
    {
        // A current map is required. For example, cache directory "/c" and name "a.mp3" give
        // "/c/a.mp3".
        return new File( currentCacheMap.getCacheDirectory(), fileName ).getPath();
    }

    /**
     * Saves the current map under the given name without checking for changes, unlike
     * saveCurrentCache. The name must be non-empty.
     */
    final void saveCache(String fileName)
    {
        startSaving( fileName, currentCacheMap );
    }

    /**
     * Used after the last download ends and on destroy. It skips the save when nothing happened
     * since the last successful save started.
     */
    private void saveCurrentCache()
    {
        if (hasChangedSinceSave())
        {
            startSaving(currentFileName, currentCacheMap);
        }
    }

    /**
     * Ignores an empty name, a null map, and a name that is already being saved. The map is
     * registered under the name before the saver starts, and the start time is stamped just before
     * the request is sent.
     */
    private void startSaving( String fileName, AudioCacheMap audioCacheMap )
    {
        if (fileName != null && fileName.length() > 0)
        {
            if (audioCacheMap != null)
            {
                if (! fileName.equals(savingFileName))
                {
                    Intent intent = new Intent( this, AudioCacheSaver.class );
                    registerCacheMap(fileName, audioCacheMap);
                    intent.putExtra( "com.fenvera.songs.bryou.extra.FILENAME", fileName );
                    savingFileName = fileName;
                    savingStartTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService( this, intent );
                }
            }
        }
    }

    /**
     * These item accessors act on the current map and do nothing, or return an empty item, false
     * or "", when there is none.
     */
    public final void setItemValue( String aKey, int value )
    {
        if (currentCacheMap != null)
        {
            currentCacheMap.setValue( aKey, value );
        }
    }

    public final void setItemStatus( String aKey, CacheItem.ItemStatus aStatus )
    {
        if (currentCacheMap != null)
        {
            currentCacheMap.setStatus( aKey, aStatus );
        }
    }

    public final CacheItem getItem( String aKey )
    {
        if (currentCacheMap != null)
        {
            return currentCacheMap.getItem( aKey );
        }
        return CacheItem.empty();
    }

    public final boolean isLoaded( String aKey )
    {
        boolean bResult = false;
        if (currentCacheMap != null)
        {
            bResult = currentCacheMap.isLoaded( aKey );
        }
        return bResult;
    }

    public final boolean isCached( String aKey )
    {
        boolean bResult = false;
        if (currentCacheMap != null)
        {
            bResult = currentCacheMap.isCached( aKey );
        }
        return bResult;
    }

    public final String getCachePath( String aKey )
    {
        String aPath = "";
        if (currentCacheMap != null)
        {
            aPath = currentCacheMap.getPath(aKey);
        }
        return aPath;
    }
    /**
     * Ignores empty names and a name that is already loading. The loader runs as an ordinary
     * started service, not a foreground one.
     */
    final void loadFile ( String fileName)
    {
        if (fileName != null && fileName.length() > 0)
        {
            if (! fileName.equals(loadingFileName))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.fenvera.songs.bryou.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(intent);
                if (fileName.equals(queuedFileName))
                {
                    queuedFileName = "";
                }
            }
        }
    }

    final void broadcastLoaded( String aFilename )
    {
        Intent intent = new Intent();
        intent.setAction( "com.fenvera.songs.bryou.AudioCache.broadcast.LOADED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.fenvera.songs.bryou.extra.FILENAME", aFilename );
        localBroadcastManager.sendBroadcast( intent );
    }

    /**
     * Returns true once the key is cached and a delete or reset has begun, even before the file is
     * gone. Nothing is done, and false is returned, while NetworkChecker reports no network.
     */
    public final boolean deleteCached( final String aKey )
    {
        boolean bResult = false;
        if (currentCacheMap != null)
        {
            if (aKey != null && aKey.length() > 0)
            {
                if (NetworkChecker.isAvailable())
                {
                    if (currentCacheMap.isCached(aKey))
                    {
                        bResult = true;
                        String aPath = currentCacheMap.getPath(aKey);
                        // A cached key with an empty path still returns true, but nothing changes
                        // and nothing is broadcast.
                        if (aPath != null && aPath.length() > 0)
                        {
                            final File aFile = new File(aPath);
                            // An existing file is deleted on a task, and the map is updated when
                            // the task reports back. A missing file only has its map entry reset
                            // at once, with no broadcast.
                            if (aFile.exists())
                            {
                                FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener()
                                {
                                    @Override
                                    public final void onResult(boolean success)
                                    {
                                        if (success)
                                        {
                                            // This runs when the delete task finishes, and updates
                                            // whichever map is current at that time; a service
                                            // destroyed meanwhile has none.
                                            if (currentCacheMap != null)
                                            {
                                                currentCacheMap.setDownloaded( aKey, false );
                                                currentCacheMap.setStatus( aKey, CacheItem.ItemStatus.READY );
                                            }
                                            // Sent whether or not a current map was left to
                                            // update.
                                            broadcastDeleted( aKey, aPath );
                                        }
                                        else
                                        {
                                            broadcastErrorMessage( aKey, getString( R.string.unable_to_delete_file, aPath ) );
                                        }
                                    }
                                });
                                fileDeleteTask.execute(aPath);
                            }
                            else
                            {
                                currentCacheMap.setDownloaded(aKey, false );
                                currentCacheMap.setStatus( aKey, CacheItem.ItemStatus.READY );
                            }
                        }
                    }
                }
            }
        }
        return bResult;
    }
    public final void setItemDownloaded(String aKey, boolean bDownloaded)
    {
        if (currentCacheMap != null)
        {
            currentCacheMap.setDownloaded(aKey, bDownloaded);
        }
    }
    /**
     * Queues a download with no overwrite and no autoplay, and returns whatever download returns.
     */
    public final boolean enqueueDownload( String aKey )
    {
        return download( aKey, false, false, null);
    }

    /**
     * Returns true when the key is already pending, was found in the cache, or was queued. Returns
     * false for an empty key, no current map, or no network.
     */
    public final boolean download( String aKey, boolean bOverwrite, boolean bAutoplay, PendingIntent autoplayIntent )
    {
        if (! isPendingDownload(aKey))
        {
            // The notification is built even on paths that never enter the foreground.
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            if (currentCacheMap != null)
            {
                if (aKey != null && aKey.length() > 0)
                {
                    boolean processed = false;
                    // With overwrite set, the cache check is skipped and a new download is queued
                    // even for a cached key.
                    if (!bOverwrite)
                    {
                        if (currentCacheMap.isCached(aKey))
                        {
                            String aPath = currentCacheMap.getPath(aKey);
                            final File aFile = new File(aPath);
                            if (aFile.exists())
                            {
                                processed = true;
                                currentCacheMap.setStatus(aKey, CacheItem.ItemStatus.READY);
                                broadcastAlreadyInCache(aKey, aPath);
                                // A cache hit still fires autoplay, straight away, since no
                                // download result will come to do it.
                                if (bAutoplay && autoplayIntent != null)
                                {
                                    try
                                    {
                                        autoplayIntent.send();
                                    } catch (PendingIntent.CanceledException ignored)
                                    {
                                    }
                                }
                            }
                        }
                    }
                    if (!processed && NetworkChecker.isAvailable())
                    {
                        processed = true;
                        currentCacheMap.setStatus(aKey, CacheItem.ItemStatus.QUEUED);
                        final File aDirectory = new File(currentCacheMap.getCacheDirectory());
                        // The cache directory is created on demand. The result of mkdirs is not
                        // checked.
                        if (!aDirectory.exists())
                        {
                            aDirectory.mkdirs();
                        }
                        String aTempFilePath = currentCacheMap.createTempPath(aKey);
                        // TO_PATH below is read from the map after the temp path is set, so it
                        // carries whatever path the map reports once that is done.
                        currentCacheMap.setTempPath(aKey, aTempFilePath);
                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.fenvera.songs.bryou.extra.FROM_URI", aKey);
                        intent.putExtra("com.fenvera.songs.bryou.extra.TO_PATH", currentCacheMap.getPath(aKey));
                        intent.putExtra("com.fenvera.songs.bryou.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.fenvera.songs.bryou.extra.AUTOPLAY", bAutoplay);
                        // Stamps the file that is current now. The downloader receiver compares
                        // this with currentFileName to tell whether the result belongs to the
                        // current map.
                        intent.putExtra("com.fenvera.songs.bryou.extra.AUDIO_CACHE_FILENAME", currentFileName);
                        intent.putExtra("com.fenvera.songs.bryou.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null)
                        {
                            intent.putExtra("com.fenvera.songs.bryou.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        intent.putExtra("com.fenvera.songs.bryou.extra.OVERWRITE", false);
                        ArrayList<String> list = new ArrayList<>();
                        list.add("text/html");
                        intent.putStringArrayListExtra("com.fenvera.songs.bryou.extra.UNACCEPTABLE_MIME_TYPES", list);
                        // Only a queued download raises the counter and enters the foreground.
                        // The receivers lower the counter again when a pending key finishes, is
                        // cancelled or fails.
                        ++activeDownloadCount;
                        // The service enters the foreground before the downloader is started,
                        // using the notification id that progress updates reuse.
                        startForeground(R.id.audio_download_notification, notification);
                        startService(intent);
                        addPendingDownload(aKey);
                    }
                    return processed;
                }
            }
        }
        else
        {
            return true;
        }
        return false;
    }

    private void addPendingDownload(String aKey)
    {
        // The set is created on demand. Being a set, it keeps a key only once however many times
        // it is added, so a repeated add does not match a second counter increment.
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add( aKey );
    }

    final boolean isPendingDownload( String aKey )
    {
        if (pendingDownloads != null)
        {
            // A null key, or a null set, counts as not pending.
            if (aKey != null && pendingDownloads.contains(aKey))
            {
                return true;
            }
        }
        return false;
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            // Uses the "audio_cache" channel created in onCreate. setOnlyAlertOnce keeps repeated
            // progress updates from alerting again, and setOngoing keeps the notification from
            // being swiped away.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * This and the following broadcasts carry the source key under FROM_URI and the local file
     * path under TO_PATH.
     */
    final void broadcastDeleted( String aKey, String aPath )
    {
        Intent intent = new Intent();
        intent.setAction( "com.fenvera.songs.bryou.AudioCache.broadcast.DELETED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.fenvera.songs.bryou.extra.FROM_URI", aKey );
        intent.putExtra( "com.fenvera.songs.bryou.extra.TO_PATH", aPath );
        localBroadcastManager.sendBroadcast( intent );
    }

    final void broadcastDownloaded( String aKey, String aPath )
    {
        Intent intent = new Intent();
        intent.setAction( "com.fenvera.songs.bryou.AudioCache.broadcast.DOWNLOADED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.fenvera.songs.bryou.extra.FROM_URI", aKey );
        intent.putExtra( "com.fenvera.songs.bryou.extra.TO_PATH", aPath );
        localBroadcastManager.sendBroadcast( intent );
    }

    /**
     * Sent when a download request is answered from the cache. The path is the one the map already
     * holds for the key.
     */
    private void broadcastAlreadyInCache( String aKey, String aPath )
    {
        Intent intent = new Intent();
        intent.setAction( "com.fenvera.songs.bryou.AudioCache.broadcast.ALREADY_IN_CACHE" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.fenvera.songs.bryou.extra.FROM_URI", aKey );
        intent.putExtra( "com.fenvera.songs.bryou.extra.TO_PATH", aPath );
        localBroadcastManager.sendBroadcast( intent );
    }

    private void broadcastDownloading( String aKey, String aPath)
    {
        Intent intent = new Intent();
        intent.setAction( "com.fenvera.songs.bryou.AudioCache.broadcast.DOWNLOADING" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.fenvera.songs.bryou.extra.FROM_URI", aKey );
        intent.putExtra( "com.fenvera.songs.bryou.extra.TO_PATH", aPath );
        localBroadcastManager.sendBroadcast( intent );
    }
}
