/*
 * Shows one playlist as a scrollable track list with play, pause, seek, shuffle and repeat
 * controls, while playback itself runs in a bound audio service and downloads in a bound cache
 * service. onCreate builds the playlist from resource arrays or asks the playlist manager service
 * to load it, and the manager answers through local broadcasts handled by PlaylistManagerReceiver.
 * onStart binds both services and registers the receivers, and onStop saves the playlist, cancels
 * the cache sync, unbinds and unregisters. Once connected, the activity hands its playlist to the
 * audio service and starts CacheSyncTask to reconcile download statuses. Taps and menu choices
 * become intents to the services. Shuffle and repeat modes are kept in shared preferences so every
 * read of the mode sees the last choice.
 */
package com.fenvera.songs.bryou;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the control buttons and its own track click and
 * context-menu listener; refreshPlaylistView passes it to TrackAdapter in those roles.
 */
public class Audio587999 extends AndromoActivity implements View.OnClickListener, TrackAdapter.ItemClickListener, TrackAdapter.ContextMenuListener {

    private static boolean firstLaunch = true;
    /**
     * Static, so one helper serves every instance; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

    /**
     * Both colors are replaced by applyThemeColors during onCreate, before any icon is tinted with
     * them.
     */
    private int accentColor = -536870913;
    private int dimColor = -536870913;
    /**
     * Only set when onToolbarSwatchReady receives a value other than -1, and then also painted
     * behind the music controls.
     */
    private int toolbarColor;

    /**
     * Stays -1 until onCreate finds this class in the activity class array; the share fallbacks
     * pass it to ActivityTitles.getTitle.
     */
    int activityIndex = -1;

    /**
     * Remembers which sound action (1 ringtone, 2 notification, 3 alarm) and which track wait for
     * a permission answer, across dialogs and system screens; -1 in either means nothing is
     * pending, and every outcome resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created once by showToast and reused, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Same bound/binding pair as for the audio service, for the cache service connection.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private CacheCallback.CacheListener cacheListener;
    /**
     * Held so onStop can cancel a reconciliation that is still running.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * These flags decide which context menu entries are offered and are checked again when an
     * entry is chosen; shareActionEnabled controls the toolbar share item instead.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Toggled on each blink so the elapsed-time label alternates between shown and hidden.
     */
    private boolean progressBlinkVisible = false;

    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1; it is played once, by
     * whichever of the service connection or refreshPlaylistView gets to it first, and then reset
     * to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Text of the track info dialog, saved to and restored from the instance state so the dialog
     * reappears with the same content after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched while progress dialog 3 shows; pendingTask is the
     * loader doing it, so cancelling the dialog can stop it.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask pendingTask;
    /**
     * A live-stream url equal to this is not fetched again by onPrepareDialog, which shows empty
     * info for it directly; it is carried through the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Receives the audio service once bound and brings it and the screen into line with this
     * activity's playlist.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The binder carries a reference to the service, read back here.
            audioService = (AudioService) serviceBinder.service.get();
            serviceBound = true;
            // Controls are redrawn now, since until this point they showed the no-track state.
            refreshPlaybackControls();
            // need to check state and blink progress if paused
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startProgressBlink();
                }
            }
            // Without a loaded playlist there is nothing to hand over; the playlist broadcasts do
            // it later.
            if (playlist != null && audioService != null) {
                Playlist serviceCurrentPlaylist = audioService.getPlaylist();
                boolean isEmpty;
                // A null or empty service playlist means nothing is queued, so this playlist is
                // given to the service without starting playback.
                if (serviceCurrentPlaylist == null || serviceCurrentPlaylist.size() == 0) {
                    isEmpty = true;
                } else {
                    isEmpty = false;
                }
                if (isEmpty) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // see if service has this playlist
                    if (playlist.matches(serviceCurrentPlaylist)) {
                        playlist = serviceCurrentPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        TrackAdapter trackAdapter = (TrackAdapter) recyclerView.getAdapter();
                        if (trackAdapter != null) {
                            trackAdapter.setPlaylist(serviceCurrentPlaylist);
                        }
                    }
                }
                // An explicit track from the launching intent wins over autoPlayOnConnect; both
                // are cleared so the play happens only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnConnect = false;
                } else if (autoPlayOnConnect) {
                    playTrack(0);
                    autoPlayOnConnect = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is reset; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service, points it at the shared cache file, merges this activity's own
     * file into it and starts a status sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheServiceBound = true;

            // switch the service over to the shared cache file
            String cacheFileName = "audio_cache.dat";
            if (cacheFileName.length() > 0) {
                // If the service has a map loaded for another file, that file is saved and
                // released before switching; a map with no file name is switched with true as the
                // second argument; with no map loaded the file is simply set.
                if (cacheService.currentCacheMap != null) {
                    if (!cacheFileName.equals(cacheService.currentFileName)) {
                        if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0) {
                            cacheService.setCurrentFile(cacheFileName, true);
                        } else {
                            cacheService.saveCache(cacheService.currentFileName);
                            cacheService.releaseCache(cacheService.currentFileName);
                            cacheService.setCurrentFile(cacheFileName, false);
                        }
                    }
                } else {
                    cacheService.setCurrentFile(cacheFileName, false);
                }
            }

            // merge this activity's own cache file into the shared one
            String activityCacheFileName = "Audio587999_cache.dat";
            if (activityCacheFileName.length() > 0 && !AudioCacheService.isNotFound(cacheService, activityCacheFileName)
                    && !activityCacheFileName.equals(cacheService.currentFileName)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.fenvera.songs.bryou.extra.FILENAME", activityCacheFileName);
                intent.putExtra("com.fenvera.songs.bryou.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }

            // The sync needs both the playlist and the cache service, so it starts only once both
            // exist.
            if (playlist != null) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.owner = Audio587999.this;
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Dropped with the connection so no listener refers to a lost service.
            cacheListener = null;
        }
    };

    /**
     * Each run flips the elapsed-time label between visible and invisible; startProgressBlink
     * schedules the first run and stopProgressBlink removes it and leaves the label visible.
     */
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(progressBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                progressBlinkVisible = !progressBlinkVisible;
            }
        }
    });

    /**
     * Copies the service position to the seek bar and elapsed label, then posts itself again after
     * one second only while the service is playing, so pausing or stopping ends the polling.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int position;

            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getPosition();
                    // A position of -1 has no time to show, so the label reads 0:00 while -1 still
                    // goes to the seek bar.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private MenuItem refreshMenuItem;

    /**
     * A spinner requested before the refresh menu item existed; onCreateOptionsMenu starts it once
     * the item is there. It is saved as "StartProgressWhenActionReady".
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is loaded from a file
     * rather than built from resources.
     */
    private boolean needRefresh;

    /**
     * True while the track info dialog is open; its buttons clear it, and it is saved so the
     * dialog returns after recreation.
     */
    boolean showingTrackInfo;

    private Playlist playlist;

    /**
     * Result of Playlist.exists; onRestart reloads or re-expands only when it is true.
     */
    private boolean playlistExpandable;

    private View trackInfoView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * onCreate sets it false; when true, the first track is played once the service connects or
     * the list is refreshed.
     */
    private boolean autoPlayOnConnect;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Mirrors the text put in the track title label, so it can be saved and compared with the
     * no-track string.
     */
    private String statusText;

    /**
     * Reconciles cache entries for every track of the owner's playlist off the main thread and
     * reports through its Boolean result whether any status changed, in which case the list is
     * redrawn. owner must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio587999 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            AudioItem item;
            AudioItem serviceItem;
            CacheItem cacheItem;
            CacheItem.ItemStatus itemStatus;
            boolean hasExternalStorage;
            boolean canAutoDownload;
            String uri;
            boolean isChanged = false;
            boolean isCurrent;

            // Without a playlist or cache service nothing is checked and false is returned.
            if (owner.playlist != null && owner.cacheService != null) {

                String state = Environment.getExternalStorageState();
                // A read-only mount still counts, since this only needs to read files.
                hasExternalStorage = (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));

                canAutoDownload = NetworkChecker.canAutoDownload();

                if (owner.audioService != null) {
                    // serviceItem is only meaningful when the service plays this playlist; every
                    // later use requires isCurrent as well.
                    isCurrent = owner.playlist.matches(owner.audioService.getPlaylist());
                    serviceItem = (isCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty());

                    int nItems = owner.playlist.size();
                    // The loop stops early once onStop cancels the task.
                    for (int i = 0; i < nItems && !isCancelled(); i++) {
                        item = owner.playlist.getItem(i);
                        if (item != null) {
                            uri = item.url;

                            boolean isServiceItem = false;
                            if (serviceItem != null) {
                                // Urls are compared after normalizing and ignoring case, so two
                                // spellings of one address match; a null url on either side never
                                // matches.
                                if (item.url != null && serviceItem.url != null) {
                                    String itemUri = AudioItem.normalizeUrl(item.url);
                                    String serviceUri = AudioItem.normalizeUrl(serviceItem.url);
                                    isServiceItem = itemUri.equalsIgnoreCase(serviceUri);
                                }
                            }

                            // Tracks the cache has no entry for are left alone.
                            if (owner.cacheService.isLoaded(uri)) {
                                cacheItem = owner.cacheService.getItem(uri);
                                // A pinned entry whose file is gone, or whose storage is not
                                // mounted, is marked not downloaded.
                                if (cacheItem.pinned) {
                                    if (!(hasExternalStorage && owner.cachedFileExists(cacheItem.filePath))) {
                                        owner.cacheService.setItemDownloaded(uri, false);
                                        isChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED) {
                                    if (hasExternalStorage && owner.cachedFileExists(cacheItem.filePath)) {
                                        owner.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.ItemStatus.NONE);
                                    }
                                    isChanged = true;
                                }

                                itemStatus = cacheItem.status;

                                // Queued downloads are started when the network allows automatic
                                // downloads, skipping live streams and items that cannot be
                                // downloaded.
                                if (canAutoDownload
                                        && itemStatus == CacheItem.ItemStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.streamInfo.isLive()) {
                                        owner.cacheService.enqueueDownload(item.url);
                                    }
                                } else if ((itemStatus == CacheItem.ItemStatus.PLAYING
                                        || itemStatus == CacheItem.ItemStatus.STREAMING)
                                        && !(isCurrent && isServiceItem)) {
                                    // a track that is not the service's current one can't be playing
                                    owner.cacheService.setItemStatus(uri, CacheItem.ItemStatus.STOPPED);
                                    isChanged = true;
                                }
                            }

                            // Now make sure current item is correctly set
                            if (isCurrent && isServiceItem) {
                                if (owner.audioService.isPlaying()) {
                                    owner.cacheService.setItemStatus(uri, (owner.audioService.isStreaming() ? CacheItem.ItemStatus.STREAMING : CacheItem.ItemStatus.PLAYING));
                                    isChanged = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.ItemStatus.PAUSED);
                                    isChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service only the file checks run, since no track can be
                    // playing.
                    int nItems = owner.playlist.size();
                    for (int i = 0; i < nItems && !isCancelled(); i++) {
                        item = owner.playlist.getItem(i);
                        if (item != null) {
                            uri = item.url;

                            if (owner.cacheService.isLoaded(uri)) {
                                cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(hasExternalStorage && owner.cachedFileExists(cacheItem.filePath))) {
                                        owner.cacheService.setItemDownloaded(uri, false);
                                        isChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED) {
                                    if (hasExternalStorage && owner.cachedFileExists(cacheItem.filePath)) {
                                        owner.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.ItemStatus.NONE);
                                    }
                                    isChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            // Autoboxed to Boolean for onPostExecute.
            return isChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean isChanged = (Boolean) result;
            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!isCancelled() && isChanged && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Builds the share text for one track. For example, title "Song", artist "Band", no album,
     * year "1999" and url "a.mp3" give "Song (Band, 1999) a.mp3" inside R.string.listening_to.
     * Without a title only the url is used. A null item, or one with neither title nor url,
     * yields an empty string, so callers can fall back to the activity's title.
     */
    private String getNowPlayingText(AudioItem item) {
        String fullText = "";

        boolean hasTitle;
        boolean hasMetadata;
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;

        String title;
        String url;
        String artist;
        String album;
        String year;

        if (item != null) {
            title = item.title;
            hasTitle = title != null && title.length() > 0;
            if (hasTitle) {
                artist = item.artist;
                album = item.album;
                year = item.year;
                hasArtist = (artist != null && artist.length() > 0);
                hasAlbum = (album != null && album.length() > 0);
                hasYear = (year != null && year.length() > 0);
                hasMetadata = (hasArtist || hasAlbum || hasYear);
                fullText = title;
                // Metadata is joined with commas inside parentheses, skipping blanks: album "Hits"
                // and year "1999" with no artist give "Song (Hits, 1999)".
                if (hasMetadata) {
                    fullText += " (";
                    if (hasArtist) {
                        fullText += artist;
                        if (hasAlbum) {
                            fullText += ", " + album;
                        }
                        if (hasYear) {
                            fullText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        fullText += album;
                        if (hasYear) {
                            fullText += ", " + year;
                        }
                    } else if (hasYear) {
                        fullText += year;
                    }
                    fullText += ")";
                }
                // The url follows after a space even when no metadata was added, as in "Song
                // a.mp3".
                if (item.hasUrl()) {
                    if (fullText.length() > 0) {
                        fullText += " ";
                    }
                    fullText += item.url;
                }
            } else {
                url = item.url;
                if (url != null && url.length() > 0) {
                    fullText = item.url;
                }
            }
        }

        return fullText.length() > 0 ? getString(R.string.listening_to, fullText) : "";
    }

    /**
     * Fills the track info fields from an item and optional stream info; artist, album and year
     * are cleared each time, so onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, TrackInfo info) {
        String shoutcastText;
        // Info that is null or is the very instance TrackInfo.empty() returns gives only the item
        // title and no stream section.
        if (info != null && info != TrackInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A stream song title goes below the item title after a blank line: "Radio", then an
            // empty line, then "Now Song".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // Online or offline depending on whether status is nonzero, then current listeners
            // with the stream limit, peak, maximum and bitrate, one per line.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.streamListenerLimit)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a lookup finishes; the work is posted to the main handler so dialog calls run on
     * the UI thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        // The pending task is cleared first, so cancelling the progress dialog afterwards finds
        // nothing to cancel.
        stopLoadingTrackInfo();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed and the info dialog shown; showDialog(2)
                    // makes onPrepareDialog fill the view from the fields set just before.
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Clears the lookup in flight.
     */
    void stopLoadingTrackInfo() {
        pendingTask = null;
        pendingTrackItem = null;
    }

    void resetTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /**
     * Lays the open info dialog's view out again for its new text.
     */
    void resizeTrackInfoImageAndDescription() {
        if (trackInfoView != null) {
            trackInfoView.requestLayout();
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path the service
     * resolves for it exists.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Hands a freshly loaded playlist to the audio service while keeping the service on the track
     * it is playing. The current index is found in the new list by equal item first, then by url
     * ignoring case: a service playing url X at index 3, with X at index 5 of the new list, leaves
     * the new list at index 5.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.initialize();
                Playlist current = playlist;
                boolean isSame = true;
                // The same instance counts as unchanged. Otherwise every field, including tracks,
                // shuffleOrder and the current index, must be equal for isSame to stay true.
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        if (!EqualityUtils.equal(servicePlaylist.key, current.key)
                                || !EqualityUtils.equal(servicePlaylist.playlistId, current.playlistId)
                                || !EqualityUtils.equal(servicePlaylist.name, current.name)
                                || !EqualityUtils.equal(servicePlaylist.folder, current.folder)
                                || !EqualityUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !EqualityUtils.equal(servicePlaylist.source, current.source)
                                || !EqualityUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !EqualityUtils.equal(servicePlaylist.ownerName, current.ownerName)
                                || !EqualityUtils.equal(servicePlaylist.tracks, current.tracks)
                                || !EqualityUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)
                                || servicePlaylist.getCurrentIndex() != current.getCurrentIndex()) {
                            isSame = false;
                        }
                    } else {
                        isSame = false;
                    }
                }
                // A playlist the service does not recognise as this one is not handed over at all.
                if (!isSame) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only when its item is still the item the
                    // service reports as current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            // look for the same item first, then for a track with the same url
                            if (newPlaylist.tracks != null) {
                                int size = newPlaylist.tracks.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.tracks.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String url = currentItem.url;
                                if (newPlaylist.tracks != null && url != null) {
                                    int size = newPlaylist.tracks.size();
                                    for (int i = 0; i < size; i++) {
                                        if (url.equalsIgnoreCase(newPlaylist.tracks.get(i).url)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // No match leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The list gets the service's playback state so its rows show it.
                newPlaylist.playbackState = audioService.getState();
            }
            // With no service playlist at all, the new one is handed over without any index
            // matching.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The seek bar is looked up again if onStop dropped it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * The first toggle comes one interval later; the running flag keeps a second call from
     * scheduling a second chain.
     */
    private void startProgressBlink() {
        if (progressBlinker != null) {
            if (!progressBlinker.running) {
                progressBlinker.handler.postDelayed(progressBlinker.runnable, progressBlinker.interval);
                progressBlinker.running = true;
            }
        }
    }

    /**
     * Both icons follow the modes stored in preferences, not the playlist's fields.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the track position and its group id the action, which
     * onContextItemSelected decodes. The info entry needs a non-null item, and the ringtone entry
     * a device that can place calls.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The activity title string reported for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio587999_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * This activity does not handle the custom window color.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same class-name array onCreate searches to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" style.
        return parentHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestSettingsPermission. If the
     * setting is now granted, the remembered sound action continues to the storage permission
     * step; otherwise the pending action is forgotten.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestWritePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the music control buttons; everything except shuffle and repeat goes through the
     * service, and nothing happens without a bound service.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {
            Intent intent = null;

            switch (v.getId()) {
                // Play first hands the playlist to the service, then asks it to start at the
                // list's current index, or 0 without a playlist.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.fenvera.songs.bryou.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.fenvera.songs.bryou.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // If the service holds this playlist it moves to the previous track itself;
                // otherwise only the local current index moves and the list is redrawn, with no
                // playback started.
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.playPrevious();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Same as previous: the service advances when it holds this playlist, otherwise
                // the playlist advances manually on its own.
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.play(Playlist.Advance.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Toggles between sequential and shuffle and shows a toast naming the new state.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Runs the context menu action chosen for a track; the item id is the track position and the
     * group id the action. Most groups return true even when nothing could be done, so the base
     * class never sees them.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        int position;
        AudioItem item;
        Intent intent = null;

        position = menuItem.getItemId();
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(menuItem);
        }

        int menuGroup = menuItem.getGroupId();
        switch (menuGroup) {
            // Setting a sound first needs the write-settings permission, then storage permission;
            // without the first, the user is sent to the system screen and the chain resumes in
            // onActivityResult.
            case 1: // Set as ringtone

                if (!ringtoneEnabled) {
                    return true;
                }

                if (canWriteSettings()) {
                    requestWritePermission(1, position);
                } else {
                    requestSettingsPermission(1, position);
                }
                return true;

            case 2: // Set as notification sound

                if (!notificationSoundEnabled) {
                    return true;
                }

                if (canWriteSettings()) {
                    requestWritePermission(2, position);
                } else {
                    requestSettingsPermission(2, position);
                }
                return true;

            case 3: // Set as alarm sound

                if (!alarmSoundEnabled) {
                    return true;
                }

                if (canWriteSettings()) {
                    requestWritePermission(3, position);
                } else {
                    requestSettingsPermission(3, position);
                }
                return true;

            case 4: // Share

                if (!shareEnabled) {
                    return true;
                }

                // The share text comes from getNowPlayingText, falling back to "listening to" the
                // activity title when the item has neither title nor url.
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if (item != null) {
                        String track = getNowPlayingText(item);
                        if (track.length() == 0) {
                            track = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, track);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                return true;

            // Only remembers the track and opens progress dialog 3; onPrepareDialog starts the
            // actual lookup.
            case 6: // Track info

                if (playlist != null) {
                    item = playlist.getItem(position);
                    if (item != null) {
                        pendingTrackItem = item;
                        showDialog(3);
                    }
                }
                return true;

            // Downloads the track and has the cache service start playback when it finishes,
            // through a PendingIntent that plays this position of this playlist. A second
            // PendingIntent lets the service reload the playlist from its file. Each gets its own
            // request code from IdGenerator so the two are never merged into one.
            case 11: // Play and download
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.streamInfo.isLive()) {
                        int autoPlayId = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String audioItemTitle = item.title;
                        Intent serviceIntent;
                        Intent loadServiceIntent;
                        PendingIntent loadIntent;
                        PendingIntent autoPlayIntent;

                        serviceIntent = new Intent("com.fenvera.songs.bryou.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.fenvera.songs.bryou.extra.TRACK_INDEX", position);
                        serviceIntent.putExtra("com.fenvera.songs.bryou.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            serviceIntent.putExtra("com.fenvera.songs.bryou.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                        }
                        serviceIntent.putExtra("com.fenvera.songs.bryou.extra.PLAYLIST_MANAGER_PREFIX", Audio587999_PlaylistManager.getActionPrefix());
                        if (audioItemTitle != null && !audioItemTitle.isEmpty()) {
                            serviceIntent.putExtra("com.fenvera.songs.bryou.extra.TITLE", audioItemTitle);
                        }
                        loadServiceIntent = Audio587999_PlaylistManager.createLoadIntent(this, "Audio587999_playlist.json");

                        loadIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadServiceIntent, 0);
                        serviceIntent.putExtra("com.fenvera.songs.bryou.extra.PLAYLIST_LOAD_INTENT", loadIntent);

                        autoPlayIntent = PendingIntent.getService(this, autoPlayId, serviceIntent, 0);

                        // A bound cache service is called directly; otherwise the same download
                        // with autoplay is sent to it as a DOWNLOAD intent.
                        if (autoPlayIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(item.url, false, true, autoPlayIntent);
                            } else {
                                intent = new Intent("com.fenvera.songs.bryou.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvera.songs.bryou.extra.FROM_URI", item.url);
                                intent.putExtra("com.fenvera.songs.bryou.extra.AUTOPLAY", true);
                                intent.putExtra("com.fenvera.songs.bryou.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getEventName();
                        getActivityTitleForAnalytics();

                        return true;
                    }
                }
                return true;

            // Queues the download without autoplay, directly or through a DOWNLOAD intent when the
            // cache service is not bound.
            case 12: // Download
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.streamInfo.isLive()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(item.url);
                            return true;
                        } else {
                            intent = new Intent("com.fenvera.songs.bryou.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvera.songs.bryou.extra.FROM_URI", item.url);
                            intent.putExtra("com.fenvera.songs.bryou.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                }
                return true;

            // Only a download that is queued or in progress can be cancelled; the request goes to
            // FileDownloader with the url, the current time and the current cache file name.
            case 13: // Cancel download
                if (playlist != null) {
                    if (cacheService != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            String url = item.url;
                            if (cacheService.currentCacheMap != null && url != null && url.length() > 0) {
                                CacheItem.ItemStatus itemStatus = cacheService.currentCacheMap.getStatus(url);
                                if (itemStatus == CacheItem.ItemStatus.QUEUED || itemStatus == CacheItem.ItemStatus.DOWNLOADING) {
                                    Intent cancelIntent = new Intent("com.fenvera.songs.bryou.FileDownloader.action.CANCEL",
                                            null, cacheService.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.fenvera.songs.bryou.extra.FROM_URI", url);
                                    cancelIntent.putExtra("com.fenvera.songs.bryou.extra.TIMESTAMP", System.currentTimeMillis());
                                    cancelIntent.putExtra("com.fenvera.songs.bryou.extra.AUDIO_CACHE_FILENAME", cacheService.currentFileName);
                                    cacheService.startService(cancelIntent);
                                    return true;
                                }
                            }
                        }
                    }
                }
                return true;

            case 14: // Play
                playTrack(position);
                break;

            case 15: // Resume
                playTrack(position);
                break;

            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current track.
            case 16: // Pause

                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isAt(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case 17: // Stop

                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isAt(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            // Rewinds a track: the current track is sought to 0 in the service as well; any track
            // with a bound cache service has its cache value set to 0. The list is redrawn only
            // when something changed.
            case 18: // Reset

                boolean isChanged = false;

                if (audioService != null) {
                    if (playlist != null) {
                        boolean isCurrent = playlist.matches(audioService.getPlaylist());
                        if (isCurrent) {
                            isCurrent = playlist.isAt(position);
                        }
                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemValue(playlist.getTrackUrl(position), 0);
                            }
                            isChanged = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemValue(playlist.getTrackUrl(position), 0);
                                isChanged = true;
                            }
                        }
                        if (isChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                return true;

            // Removes the downloaded copy, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19: // Delete from cache
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(item.url);
                        } else {
                            intent = new Intent("com.fenvera.songs.bryou.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvera.songs.bryou.extra.FROM_URI", item.url);
                            startService(intent);
                        }
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Reached only by Play and Resume, which break out of the switch instead of returning.
        getEventName();
        getActivityTitleForAnalytics();

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio587999_activity_title);

        ViewStub stub;
        // The music controls layout replaces the stub; NO_ID keeps the inflated layout's own id,
        // so later lookups by R.id.music_controls still find it.
        stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields because updatePlayButtons toggles their visibility.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the list's size, so layout can skip remeasuring the view.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Each array entry is prefixed with the package name and a dot and compared with this
        // class's full name; the first match gives the index.
        if (activityIndex == -1) {
            String thisActivity, packageName;
            String[] classArray;
            classArray = getResources().getStringArray(R.array.activity_000_classes);
            thisActivity = getClass().getName();
            packageName = getPackageName() + ".";

            for (int i = 0; i < classArray.length; i++) {
                String className = packageName + classArray[i];
                if (thisActivity.equals(className)) {
                    activityIndex = i;
                    break;
                }
            }
        }

        long maxAgePlaylist;
        boolean trackInfoPending;

        // A dialog that was showing, or a lookup that was still pending, both count as track info
        // pending after recreation.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is put back into the label at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayOnConnect = false;

        // If the manager is already loading, nothing new is started and its broadcast supplies the
        // playlist. Otherwise, when Playlist.exists reports false, the playlist is built
        // synchronously from the resource arrays. When it reports true, a load starts with a 24
        // hour limit.
        if (!Audio587999_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.exists(this);
            if (!playlistExpandable) {
                // The playlist is built from four parallel resource arrays, one entry per track in
                // each.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio587999/playlist_1027008_833090_587999";
                expander.state = Playlist.PlaylistExpander.ExpanderState.RESOURCES;
                Resources resources = getResources();
                expander.setTracks(resources.getStringArray(R.array.Audio587999_track_files),
                        resources.getStringArray(R.array.Audio587999_track_titles),
                        resources.getStringArray(R.array.Audio587999_track_descriptions),
                        resources.getStringArray(R.array.Audio587999_track_types)
                );
                expander.source = Playlist.Source.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            } else {
                needRefresh = true;
                // The age limit drops to 0 when a track info dialog was showing or pending before
                // recreation.
                maxAgePlaylist = (!showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAgePlaylist);
            }
        } else {
            // When the manager is already busy, a fresh start decides the refresh item from
            // Playlist.exists, while a restored start keeps the saved flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.exists(this);
                needRefresh = playlistExpandable;
            }
            // An expansion in progress shows the refresh spinner.
            if (Audio587999_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout;
        contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showAd(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the accent from the toolbar theme.
        applyThemeColors(-1);

    }

    /**
     * Dialog 2 shows track info in a view kept in trackInfoView for onPrepareDialog; dialog 3 is
     * an indeterminate progress dialog shown while the info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progressDialog;

        switch (id) {
            case 2:
                LayoutInflater inflater;

                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog either way clears the flag, so it is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops and forgets the lookup, and removes the dialog so the
                        // next showDialog(3) builds a fresh one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem shareMenuItem;

        // Share sits in the toolbar when enabled and is removed otherwise.
        if (shareActionEnabled) {
            shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for playlists loaded from a file; a spinner requested
        // before it existed starts now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout;
        contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showAd(this, contentAdLayout);
    }

    @Override
    protected void onDestroy() {
        // The lookup is cancelled so its callback cannot touch a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int menuItemId = item.getItemId();

        switch (menuItemId) {

            // The list scroll and playback state are saved before the playlist is rebuilt.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:

                String title = "";
                String track = "";

                // With a track in the service, the text is "listening to" its title plus its url,
                // skipping the title when it is the no-track placeholder. Otherwise the playlist's
                // current item is used, and the activity title as the last resort.
                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        track = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (track.length() > 0) {
                            track += " ";
                        }
                        track += currentItem.url;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        track = getNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (track.length() == 0) {
                    track = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, track);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Shuffle choices leave handled false, so the base class also receives the item.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and playback state are stored each time the activity leaves the
        // foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. Case 2 fills the info sections and hides empty ones with their
     * heading and divider; case 3 starts the lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView textView;
        View groupHeading;
        View groupLine;

        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:

                if (showingTrackInfo && trackInfoView != null) {

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the no-title string instead.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    groupHeading = trackInfoView.findViewById(R.id.artist_heading);
                    groupLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (groupHeading != null) groupHeading.setVisibility(View.VISIBLE);
                        if (groupLine != null) groupLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (groupHeading != null) groupHeading.setVisibility(View.GONE);
                        if (groupLine != null) groupLine.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    groupHeading = trackInfoView.findViewById(R.id.album_heading);
                    groupLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (groupHeading != null) groupHeading.setVisibility(View.VISIBLE);
                        if (groupLine != null) groupLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (groupHeading != null) groupHeading.setVisibility(View.GONE);
                        if (groupLine != null) groupLine.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    groupHeading = trackInfoView.findViewById(R.id.year_heading);
                    groupLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (groupHeading != null) groupHeading.setVisibility(View.VISIBLE);
                        if (groupLine != null) groupLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (groupHeading != null) groupHeading.setVisibility(View.GONE);
                        if (groupLine != null) groupLine.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    groupHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    groupLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (groupHeading != null) groupHeading.setVisibility(View.VISIBLE);
                        if (groupLine != null) groupLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (groupHeading != null) groupHeading.setVisibility(View.GONE);
                        if (groupLine != null) groupLine.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    groupHeading = trackInfoView.findViewById(R.id.description_heading);
                    groupLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (groupHeading != null) groupHeading.setVisibility(View.VISIBLE);
                        if (groupLine != null) groupLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved scroll is applied in a posted runnable, after the new text
                            // has been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (groupHeading != null) groupHeading.setVisibility(View.GONE);
                        if (groupLine != null) groupLine.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:

                AudioItem item = pendingTrackItem;
                if (item != null) {
                    boolean isNewHtml;

                    // Live streams are fetched from their url with UrlLoader, unless the url
                    // matches lastBadHtml, in which case empty info is shown right away.
                    if (item.streamInfo.isLive()) {
                        isNewHtml = isNewHtml(item.url);
                        if (isNewHtml) {
                            pendingTrackItem = item;
                            StreamLoadCallback callback = new StreamLoadCallback(this, item);
                            UrlLoader urlLoader = new UrlLoader(callback);
                            pendingTask = urlLoader;
                            urlLoader.execute(item.url);
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackLoadCallback callback = new TrackLoadCallback(this, item);
                        // Asset tracks are read from a file descriptor of the packaged file; other
                        // tracks are read from their url.
                        if (item.isAsset()) {
                            AssetInfoLoader assetLoader = new AssetInfoLoader(callback);
                            pendingTask = assetLoader;
                            try {
                                // Asset tracks are opened relative to the playlist folder. For
                                // example, folder "music" and url "a.mp3" give "music/a.mp3". A
                                // restored activity may not have its playlist back yet: no folder.
                                String fileName = item.url;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                assetLoader.execute(getAssets().openFd(fileName));
                            } catch (IOException e) {
                                // An asset that cannot be opened ends the lookup and posts
                                // AssetLoadFailure for the item.
                                e.printStackTrace();
                                stopLoadingTrackInfo();
                                if (handler != null) {
                                    handler.post(new AssetLoadFailure(this, item));
                                }
                            }
                        } else {
                            TrackInfoLoader trackLoader = new TrackInfoLoader(callback);
                            pendingTask = trackLoader;
                            trackLoader.execute(item.url);
                        }
                    }
                } else {
                    // Without a pending track, NoPendingTrack is posted instead of starting a
                    // lookup.
                    if (handler != null) {
                        handler.post(new NoPendingTrack(this));
                    }
                }
        }
    }

    /**
     * Checks the submenu items that match the shuffle and repeat modes stored in preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int selectedItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem selectedItem = subMenu.findItem(selectedItemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int selectedItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        selectedItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem selectedItem = subMenu.findItem(selectedItemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 match the three sound types, and the granted action applies to the
     * remembered track. The pending values are reset afterwards whatever the answer.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        switch (requestCode) {
            case 1:
                if (results.length > 0
                        && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (results.length > 0
                        && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (results.length > 0
                        && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only a playlist kept in a file is refreshed: an EXPANDED status expands it again and a SAVED
     * status loads it with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio587999_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with a retained instance; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live view only while the dialog is open; otherwise the last
        // stored value is not saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the two services and registers the three receivers, each only when not already done,
     * so repeated onStart calls never bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to Audio
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // PLAYER_TYPE 0 is sent with the START action.
            Intent intent = new Intent("com.fenvera.songs.bryou.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvera.songs.bryou.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            bindService(new Intent("com.fenvera.songs.bryou.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver listens through the local broadcast manager only and is unregistered in
        // onStop.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.fenvera.songs.bryou.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.fenvera.songs.bryou.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.fenvera.songs.bryou.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.fenvera.songs.bryou.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.fenvera.songs.bryou.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.fenvera.songs.bryou.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.fenvera.songs.bryou.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.fenvera.songs.bryou.Audio587999.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.fenvera.songs.bryou.Audio587999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.fenvera.songs.bryou.Audio587999.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.fenvera.songs.bryou.Audio587999.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.fenvera.songs.bryou.Audio587999.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }

        // The controls show the no-track state until the service connection arrives and redraws
        // them.
        refreshPlaybackControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on every stop, unless the manager is busy saving or expanding it.
        if (playlist != null && !Audio587999_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // The sync uses both services, which are unbound next, so it is cancelled first.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A binding whose connection has not arrived yet, or was lost, is let go too.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();

    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // -1 means no toolbar swatch; the theme colors are still applied with the text color.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * statusText mirrors the label so the title can be saved and compared with the no-track
     * string.
     */
    void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    void setTimeCurrent(String currentText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentText);
        }
    }

    void setTimeTotal(String totalText) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(totalText);
        }
    }

    /**
     * False for a null url or one equal to lastBadHtml.
     */
    private boolean isNewHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Only the three RingtoneManager types have names; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String soundTypeName = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);

        }
        return soundTypeName;
    }

    /**
     * Asks SetRingtoneService to install a track as ringtone, notification or alarm sound. Storage
     * must be mounted writable, live streams are refused, and a ringtone needs a device that can
     * place calls; each refusal shows a toast.
     */
    private void setAsSound(int position, int ringtoneType) {
        String message;

        String externalState = Environment.getExternalStorageState();
        boolean isExternalStoragePresent = (Environment.MEDIA_MOUNTED.equals(externalState));

        if (isExternalStoragePresent) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.streamInfo.isLive()) {
                        String typeName = getSoundTypeName(ringtoneType);
                        message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        boolean isPhoneCapable = isPhoneCapable();
                        if (!isPhoneCapable && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.fenvera.songs.bryou.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.fenvera.songs.bryou.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.fenvera.songs.bryou.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(ringtoneType);
            message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Remembers the action and track, then asks for storage permission, first through a rationale
     * dialog when the system wants one. The request code equals the action code, so
     * onRequestPermissionsResult maps it back. With permission already held the action runs at
     * once and the pending values are cleared.
     */
    private void requestWritePermission(int requestCode, int position) {
        boolean rationaleIsShown;

        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            rationaleIsShown = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (rationaleIsShown) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is read when the button is pressed,
                                        // so a later request would replace this one.
                                        ActivityCompat.requestPermissions(Audio587999.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Before Android M there is no runtime write-settings permission, so it is treated as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Explains why system settings must be writable, then opens the write-settings screen for this
     * package with request code 50, which onActivityResult handles. Declining or cancelling
     * forgets the pending action.
     */
    private void requestSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(Uri.parse("package:com.fenvera.songs.bryou"));
                                startActivityForResult(permissionIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * True when there is no telephony manager; otherwise only a phone type other than NONE counts.
     */
    private boolean isPhoneCapable() {
        boolean isDialable = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            isDialable = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return isDialable;
    }

    /**
     * Empty or null messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog permissionDialog;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener);
        // add a cancel button that uses the same listener
        dialogBuilder.setNegativeButton(android.R.string.cancel, clickListener);
        dialogBuilder.setOnCancelListener(cancelListener);
        permissionDialog = dialogBuilder.create();
        permissionDialog.show();
    }

    /**
     * If the refresh item does not exist yet, progressRunning records the request for
     * onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * Plays a track through the service after making it the local current track. The item is taken
     * from the adapter's playlist, so nothing is sent when the adapter or the item is missing or
     * no service is bound. trackTitleView is dropped so the next refresh sets the title again.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(position) : null) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvera.songs.bryou.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            // When the service is not yet bound, the play intent is also used to bind; the
            // controls are then refreshed when the connection arrives, not here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackControls();
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it to
     * the playlist file; the result comes back as a PLAYLIST_EXPANDED broadcast, which stops the
     * spinner started here. The manager's current playlist is first set to an empty one with this
     * key and the stored modes.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenvera.songs.bryou.Audio587999.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio587999_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio587999/playlist_1027008_833090_587999";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();
        Audio587999_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fenvera.songs.bryou.PlaylistManager.extra.FILES_RES_ID", R.array.Audio587999_track_files);
        intent.putExtra("com.fenvera.songs.bryou.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio587999_track_titles);
        intent.putExtra("com.fenvera.songs.bryou.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio587999_track_descriptions);
        intent.putExtra("com.fenvera.songs.bryou.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio587999_track_types);
        intent.putExtra("com.fenvera.songs.bryou.PlaylistManager.extra.FILENAME", "Audio587999_playlist.json");
        intent.putExtra("com.fenvera.songs.bryou.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * The intent carries only the file name; the playlist itself goes to the manager through its
     * static setter.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.fenvera.songs.bryou.Audio587999.PlaylistManager.action.SAVE", null, this,
                Audio587999_PlaylistManager.class);
        intent.putExtra("com.fenvera.songs.bryou.PlaylistManager.extra.FILENAME", "Audio587999_playlist.json");
        Audio587999_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Binds the current playlist to the list, restores the scroll saved by savePlaybackState and
     * handles any pending auto-play. A requested track is played only when the service is ready,
     * or paused on another playlist; it is then cleared even if not played.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            TrackAdapter adapter = new TrackAdapter(this, this, this, playlist);
            recyclerView.setAdapter(adapter);
        } else {
            TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // These are the activity's own preferences, separate from the shared ones used for the
        // modes.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int scrollPosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack < 0) {
                if (!autoPlayOnConnect) {
                    return;
                }
                boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isReady() || (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(0);
                }
            } else {
                boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isReady() || (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            autoPlayOnConnect = false;
        }
    }

    /**
     * Preferences shared by name, so shuffle and repeat choices are not tied to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenvera.songs.bryou.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local playlist, the icon and preferences; commit writes
     * synchronously so the next getRepeatMode reads the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads the stored mode, OFF when none is stored. A stored name that is not an enum constant
     * makes valueOf throw. The fallbacks run only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String enumText = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(enumText);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Sets the mode on the local and the service playlist. When shuffling, the service copies the
     * local shuffle order if it has no tracks or the same number of tracks as that order, so both
     * play in one order; otherwise it shuffles on its own. With 10 entries and 10 service tracks
     * the order is copied; with 12 service tracks it is reshuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isSameShuffleOrder = false;
                if (playlist != null) {
                    if (playlist.shuffleOrder != null && (servicePlaylist.tracks == null || servicePlaylist.tracks.size() == 0 || playlist.shuffleOrder.size() == servicePlaylist.tracks.size())) {
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        isSameShuffleOrder = true;
                    }
                }
                if (!isSameShuffleOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String enumText = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(enumText);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, and the playlist's state
     * and current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }

        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which leads to
     * expandPlaylist; the age limit goes along with the file name.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.fenvera.songs.bryou.Audio587999.PlaylistManager.action.LOAD", null, this, Audio587999_PlaylistManager.class);
        intent.putExtra("com.fenvera.songs.bryou.PlaylistManager.extra.FILENAME", "Audio587999_playlist.json");
        intent.putExtra("com.fenvera.songs.bryou.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * The accent comes from the toolbar theme's primary color when color is -1, and from color
     * otherwise; the dim color is derived from the accent for the shuffle and repeat indicators.
     */
    private void applyThemeColors(int color) {

        if (color == -1) {
            int resource = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (resource != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeOf(this, resource));
            }
        } else {
            accentColor = color;
        }

        dimColor = accentColor;
        int resource = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (resource != 0) {
            dimColor = ThemeUtils.adjustColor(ThemeUtils.getThemeOf(this, resource),
                    accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }


    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True when the service holds this playlist, whether or not it is actually playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Shuffle on keeps the current drawable and only uses the accent color; sequential resets the
     * drawable and dims it.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = dimColor;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = dimColor;
                    break;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One-track repeat gets its own drawable; the two active modes use the accent color and OFF
     * the dim color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = dimColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = dimColor;
                    break;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Needs the label to exist; the label is left visible so a stop never leaves it hidden
     * mid-blink.
     */
    private void stopProgressBlink() {
        if (progressBlinker != null && timeCurrentView != null) {
            progressBlinker.handler.removeCallbacks(progressBlinker.runnable);
            progressBlinker.running = false;
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pause replaces play only when the service reports playing and holds this playlist.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean isPlayingThisPlaylist = false;
        if (isPlaying) {
            isPlayingThisPlaylist = isPlayingThisPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up the seek bar again and redraws every control from the service. When the service is
     * missing or holds another playlist, everything is reset to the no-track state. Otherwise the
     * bar spans the track duration, the labels show position and duration, and polling starts if
     * playing.
     */
    private void refreshPlaybackControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopProgressBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the label only when no label is cached or the
                    // label shows nothing or the no-track string.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    String text;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setTimeCurrent(text);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        text = TimeFormatter.format(duration);
                    } else {
                        text = "0:00";
                    }
                    setTimeTotal(text);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only on this playlist; the elapsed label follows the
                // drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Reacts to playback broadcasts only while the service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.fenvera.songs.bryou.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.fenvera.songs.bryou.extra.STATE");
                // An unknown or missing state name makes valueOf throw.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateText);
                switch (playbackState) {

                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopProgressBlink();
                        // After a stop a real title is blanked, while the no-track string stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        startProgressBlink();
                        break;

                    case Playing:
                        refreshPlaybackControls();
                        updatePlayButtons(true);
                        stopProgressBlink();
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayButtons(true);
                        stopProgressBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                }
                // Every state change redraws the list so the rows show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvera.songs.bryou.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.fenvera.songs.bryou.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }
            } else if ("com.fenvera.songs.bryou.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.fenvera.songs.bryou.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track string; a real text is blanked when the service
                // is stopped and a real title is already shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.fenvera.songs.bryou.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.fenvera.songs.bryou.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces ours with the
     * stored modes applied, a missing one is expanded, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PlaylistStatus status;

            boolean isThisPlaylist;

            if ("com.fenvera.songs.bryou.Audio587999.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before the playlist is replaced: a bound service with no playlist, or
                // with this one, also receives the new list.
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    isThisPlaylist = false;
                } else {
                    isThisPlaylist = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist current = Audio587999_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // The loaded playlist is saved back to its file at once.
                    savePlaylistFile();

                    if (isThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackControls();

                    // A service paused on this playlist resumes the blinking elapsed time.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startProgressBlink();
                    }
                }

            } else if ("com.fenvera.songs.bryou.Audio587999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.fenvera.songs.bryou.Audio587999.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    isThisPlaylist = false;
                } else {
                    isThisPlaylist = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist current = Audio587999_PlaylistManager.getCurrentPlaylist();

                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    // No save here, since expandPlaylist asked the manager to save after
                    // expanding.
                    if (isThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshSpinner();
            } else if ("com.fenvera.songs.bryou.Audio587999.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.fenvera.songs.bryou.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    status = PlaylistStatus.valueOf(statusValue);
                    // Only an expansion error has a visible effect, ending the spinner that
                    // expandPlaylist started.
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }
}
