/*
 * Plays one playlist at a time through a single MediaPlayer, which is rebuilt for every track.
 * Start intents arrive in onStartCommand. PLAY goes through play, which may first load the named
 * playlist by sending a PendingIntent and waiting for a PLAYLIST_LOADED broadcast. Every track
 * change goes through startTrack, which opens the asset, cached file or url and prepares it
 * asynchronously; onPrepared, onCompletion and onError then move playback on. Each state change
 * passes through setState, which mirrors it onto the playlist and broadcasts STATE_CHANGED, while
 * bound activities read the state and current track through the getters.
 */
package com.fenvera.songs.bryou;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Activities bind to it and drive it with the
 * PLAY, PAUSE, STOP, PREV and NEXT actions; it answers with local broadcasts. The playlist's
 * playbackState and current index always follow the player, so the list rows show them.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from startTrack until onPrepared, and stop always ends in Stopped.
     */
    enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * The action strings stay private; bound activities get them from the get...Action methods to
     * build their intents.
     */
    private static final String ACTION_PLAY = "com.fenvera.songs.bryou.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.fenvera.songs.bryou.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.fenvera.songs.bryou.audio.action.STOP";
    private static final String ACTION_PREV = "com.fenvera.songs.bryou.audio.action.PREV";
    private static final String ACTION_NEXT = "com.fenvera.songs.bryou.audio.action.NEXT";
    private static final String EXTRA_PREFIX = "com.fenvera.songs.bryou.extra.";
    private static final String BROADCAST_PREFIX = "com.fenvera.songs.bryou.broadcast.";

    /**
     * Playlists the playlist manager has loaded, by playlistId, so a PLAY intent that names one
     * can play it without an activity. The manager registers from its worker thread.
     */
    private static final Map<String, Playlist> playlists = Collections.synchronizedMap(new HashMap<String, Playlist>());

    /**
     * The track a PLAY intent without a valid TRACK_INDEX starts from when the playlist has no
     * current track either.
     */
    public int startIndex;

    /**
     * Read on the activity's CacheSyncTask thread as well, hence volatile.
     */
    private volatile PlaybackState state = PlaybackState.Stopped;
    /**
     * The playlist being played; this service writes its playbackState and current index.
     */
    private volatile Playlist playlist;
    /**
     * The track being prepared, played or paused, and null once stopped.
     */
    private volatile AudioItem currentItem;
    /**
     * True while the current track's source is its network address.
     */
    private volatile boolean streaming;
    /**
     * Set by bound activities through setAutoPlay, and read only in setPlaylist.
     */
    private boolean autoPlay;
    /**
     * Null while no track is open; a new one is made for each track.
     */
    private MediaPlayer player;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Waits for the manager's PLAYLIST_LOADED of the playlist a PLAY intent named, then plays the
     * track that intent asked for.
     */
    private BroadcastReceiver loadReceiver;
    /**
     * The latest request still waiting for its playlist to load; a second request made before the
     * broadcast arrives replaces it.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    static void registerPlaylist(Playlist playlist) {
        playlists.put(playlist.playlistId, playlist);
    }

    static void unloadPlaylist(Playlist playlist) {
        playlists.remove(playlist.playlistId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder over this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated like an unknown action and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // A pause is only carried out while playing; a PAUSE sent while Preparing is dropped.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                // playPrevious and play return the index to start, or -1, which makes startTrack
                // stop.
                startTrack(playlist.playPrevious());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                startTrack(playlist.play(Playlist.Advance.MANUAL));
            }
        }
        // The system does not recreate the service on its own after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (loadReceiver != null) {
            localBroadcastManager.unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Plays TRACK_INDEX, else the playlist's current track, else startIndex. A PLAYLIST_ID that
     * is neither the playlist held nor a registered one is loaded first. The track already
     * loaded resumes where it paused instead of starting over.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        // Example: with playlist "A" held and PLAYLIST_ID "B", a registered "B" is switched to at
        // once. An unregistered one is loaded and played later, so this call returns early.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
            Playlist registered = playlists.get(playlistId);
            if (registered == null) {
                loadPlaylist(intent, playlistId, index);
                return;
            }
            setPlaylist(registered);
        }
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Example: with TRACK_INDEX missing (-1) and a valid current index 4, track 4 plays.
            // With no valid current index it falls to startIndex, and startTrack stops if that is
            // invalid too.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : startIndex;
        }
        playlist.setCurrentIndex(index);
        // The same track while not stopped: a paused track resumes, and a playing or preparing one
        // is left alone rather than restarted.
        if (state != PlaybackState.Stopped && AudioItem.isSame(playlist.getItem(index), currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
        } else {
            startTrack(index);
        }
    }

    /**
     * Sends the PLAYLIST_LOAD_INTENT the PLAY intent carries and plays its track once the manager
     * named by PLAYLIST_MANAGER_PREFIX reports that playlist loaded (the manager registers it
     * here before it broadcasts).
     */
    private void loadPlaylist(Intent intent, String playlistId, int index) {
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
        String managerPrefix = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX");
        if (loadIntent == null || managerPrefix == null) {
            return;
        }
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        // A receiver that is already waiting is kept and only the pending id and index are
        // replaced, so the last request wins.
        if (loadReceiver == null) {
            loadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent loaded) {
                    String id = loaded.getStringExtra("com.fenvera.songs.bryou.PlaylistManager.extra.PLAYLIST_ID");
                    Playlist registered = playlists.get(pendingPlaylistId);
                    // Broadcasts for other playlists are ignored, and the receiver stays
                    // registered until its own playlist arrives.
                    if (pendingPlaylistId.equals(id) && registered != null) {
                        localBroadcastManager.unregisterReceiver(loadReceiver);
                        loadReceiver = null;
                        setPlaylist(registered);
                        // This path skips play's index fallback, so a missing or invalid
                        // TRACK_INDEX stops instead of playing.
                        startTrack(pendingTrackIndex);
                    }
                }
            };
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            localBroadcastManager.registerReceiver(loadReceiver, filter);
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent can never deliver the load, so the waiting receiver is
            // dropped along with the request it held.
            localBroadcastManager.unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
    }

    /**
     * Makes index the playlist's current track, opens it and prepares it; onPrepared starts it.
     * An index of -1 (the list has ended) stops. A track that cannot be opened stops with an
     * ERROR broadcast.
     */
    private void startTrack(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            stop();
            return;
        }
        // The previous player is released first, so only one MediaPlayer exists at a time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // Set before preparing, so TRACK_CHANGED receivers and getTrackTitle already see the new
        // track.
        currentItem = item;
        streaming = false;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Opened relative to the playlist folder, as the activity's track info does.
                String fileName = item.url;
                String folder = playlist.folder;
                if (folder != null && !"".equals(folder)) {
                    fileName = folder + "/" + fileName;
                }
                AssetFileDescriptor fd = getAssets().openFd(fileName);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The caller owns the descriptor and may close it once setDataSource has returned.
                fd.close();
            } else {
                // A downloaded copy in the shared cache plays instead of the network address, while
                // its file is still there.
                AudioCacheMap cacheMap = item.isDownloadable() ? AudioCacheService.findCacheMap("audio_cache.dat") : null;
                // Three things must all hold: the entry is marked cached, it has a recorded path,
                // and the file is still on disk. Otherwise the url is streamed.
                if (cacheMap != null && cacheMap.isCached(item.url) && new File(cacheMap.getPath(item.url)).exists()) {
                    player.setDataSource(cacheMap.getPath(item.url));
                } else {
                    streaming = true;
                    player.setDataSource(item.url);
                }
            }
            // The state and both broadcasts go out before prepareAsync, so listeners know the new
            // track while it prepares; an exception from any of these calls still reaches fail.
            setState(PlaybackState.Preparing);
            broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
            broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                    .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getTrackTitle()));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(item);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Playback begins as soon as preparation ends, since a PAUSE sent during Preparing was
        // dropped.
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /**
     * At a track's end the playlist picks the next one by its repeat and shuffle modes; -1 stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // With no playlist, -1 makes startTrack stop.
        startTrack(playlist != null ? playlist.play(Playlist.Advance.TRACK_END) : -1);
    }

    /**
     * Returns true so the player does not also report a completion.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail(currentItem);
        return true;
    }

    /**
     * Stopped goes out before ERROR: the activity blanks its title on Stopped, and the error
     * message is to stay shown.
     */
    private void fail(AudioItem item) {
        // item was taken before stop clears currentItem, so the message still names the failed
        // track.
        stop();
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR")
                .putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.audio_error_unable_to_play, item.title)));
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        streaming = false;
        setState(PlaybackState.Stopped);
        // stopSelf ends only the started state; the service lives on while activities are bound to
        // it.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        // The service's field and the playlist's are both set before the broadcast, so a receiver
        // that calls getState sees the new state.
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", newState.name()));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries the default category, so a receiver's filter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.sendBroadcast(intent);
    }

    PlaybackState getState() {
        return state;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * A playlist that replaces another leaves the old one Stopped, so its rows no longer show the
     * player. With autoPlay on, the new playlist starts at startIndex when nothing plays.
     */
    void setPlaylist(Playlist newPlaylist) {
        // Example: switching from "A" to "B" while playing sets A to Stopped and gives B the
        // service's current state, Playing.
        if (playlist != null && playlist != newPlaylist) {
            playlist.playbackState = PlaybackState.Stopped;
        }
        playlist = newPlaylist;
        if (newPlaylist != null) {
            newPlaylist.playbackState = state;
            if (autoPlay && state == PlaybackState.Stopped) {
                startTrack(startIndex);
            }
        }
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPrevAction() {
        return ACTION_PREV;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Milliseconds into the track, -1 while none is playing or paused.
     */
    int getPosition() {
        // player is non-null in Playing and Paused, because it is only released on the way to
        // Stopped or to a new track's Preparing.
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getCurrentPosition() : -1;
    }

    /**
     * The track's length in milliseconds, -1 while it is not known.
     */
    int getDuration() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getDuration() : -1;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * Nothing is playing, preparing or paused, so a new track may start without interrupting one.
     */
    boolean isReady() {
        return state == PlaybackState.Stopped;
    }

    /**
     * The current track plays from the network rather than from an asset or the download cache.
     */
    boolean isStreaming() {
        return streaming;
    }

    boolean hasTrack() {
        return currentItem != null;
    }

    String getTrackTitle() {
        AudioItem item = currentItem;
        return item != null && item.title != null && item.title.length() > 0 ? item.title : getString(R.string.no_track);
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Moves within the playing or paused track and reports the new position.
     */
    void seekTo(int position) {
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            player.seekTo(position);
            // The broadcast carries the requested position rather than one read back from the
            // player.
            broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED")
                    .putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
        }
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Without a playlist the mode is dropped, and getRepeatMode then reports OFF.
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        // These defaults apply while no playlist is held.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
