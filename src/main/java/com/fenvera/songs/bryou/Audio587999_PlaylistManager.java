/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * each picked by the intent's action. Every step records its progress through writeStatus, which
 * keeps it in a volatile field and in shared preferences, so the static helpers (readStatus,
 * isLoading and the rest) can check progress without a reference to the service. Results go out as
 * local broadcasts. Load sets the static currentPlaylist; expand and save then act on that value,
 * so a load or setCurrentPlaylist must come before them. A cancel request is handled in
 * onStartCommand on the main thread, which lets it flag a job already running on the worker
 * thread.
 */
package com.fenvera.songs.bryou;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This manages the playlists, loading, expanding and saving them.
 */
public class Audio587999_PlaylistManager extends IntentService {
	/**
	 * Every action string is this prefix plus a suffix, and getActionPrefix hands the prefix to
	 * other classes.
	 */
	private static final String ACTION_PREFIX = "com.fenvera.songs.bryou.Audio587999.PlaylistManager.";
	private static final String BROADCAST_ACTION_PREFIX = "com.fenvera.songs.bryou.Audio587999.PlaylistManager.broadcast.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Extra keys use their own prefix; a sender and onHandleIntent only need the same constant for
	 * each key.
	 */
	private static final String EXTRA_PREFIX = "com.fenvera.songs.bryou.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME"; // file the playlist is loaded from or saved to
	/**
	 * When absent, onHandleIntent falls back to one day; createLoadIntent always supplies its own
	 * value.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Holds status.name() at the moment of sending, in the not-loaded and error broadcasts.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	/**
	 * Sent only by broadcastError, for every failed or cancelled request.
	 */
	private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	
	/**
	 * Static, so it outlives a single service instance. The worker thread sets it after a load or
	 * expand, and other classes read or replace it through the static accessors.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The status is stored under PREF_STATUS_KEY as the enum constant's name, which readStatus
	 * turns back into the constant.
	 */
	public static final String PREFS_NAME = "com.fenvera.songs.bryou.Audio587999.PlaylistManager";
	public static final String PREF_STATUS_KEY = "STATUS";
	
	/**
	 * Volatile because onStartCommand sets these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the store for both loading and saving; onStartCommand and onDestroy mark it CANCELLED.
	 */
	private volatile Playlist.PlaylistStore playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * The name passed to super names the IntentService worker thread.
	 */
	public Audio587999_PlaylistManager() {
		super("Audio587999_PlaylistManager");
	}
	
	public static String getActionPrefix() { // so other classes can listen for the action broadcast
		return ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Sending this with startService queues a load; its 0 max age overrides the one-day default
	 * read in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio587999_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 means no age limit
        return intent;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN; // return value
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PREF_STATUS_KEY)) {
				String statusName = settings.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	/**
	 * EXPANDING counts as loading here, so a caller waits until an expansion after a load is done
	 * as well.
	 */
	static boolean isLoading(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING 
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Sets the playlist that later expand and save requests act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio587999_PlaylistManager.currentPlaylist = playlist;
	}
	
	@Override public void onCreate() {
		super.onCreate();
		// Obtained here, before any intent reaches onHandleIntent, so every branch can send
		// broadcasts.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Each branch writes its working status first, so the static checks see progress right away.
	 */
	@Override protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			writeStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			// A null or empty name fails at once with ERROR_LOADING, and loadPlaylist is not
			// called.
			if (filename == null || "".equals(filename)) {
				writeStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation wins over any result: the service flag, the store or an expander kept
			// from an earlier expand request in this instance all count.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) 
					      || (playlistExpander != null && playlistExpander.isCancelled())) {
				writeStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist == null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(broadcastIntent);
			} else {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before sending, so a receiver that calls getCurrentPlaylist gets the new
					// playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			writeStatus(PlaylistStatus.EXPANDING);
			// Snapshot, so a setCurrentPlaylist call during expansion does not change which
			// playlist is expanded.
			Playlist playlistToExpand = currentPlaylist;
			if (playlistToExpand == null) {
				writeStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlistToExpand.playlistId; // of the playlist to expand
			Playlist playlist = null;
			// A missing extra gives 0, which getStringArray rejects with
			// Resources.NotFoundException, so a caller must supply all four ids.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty name turns saving off. A null name keeps the flag, and savePlaylist then
			// reports ERROR_SAVING.
			boolean saveAfter = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.playlistId);
				return;
			} else if (playlistToExpand != null) {
				Resources res = getResources();
				if (res != null) {
					// Kept in a field, so a cancel or onDestroy can stop it while expand runs.
					playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.playlistId,playlistToExpand.name); 
					if (playlistExpander != null) {
						String[] pathsToTracks = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descsResId);
						String[] trackTypesStrings = res.getStringArray(trackTypesResId);
						
						// Carry the source playlist's details over to the expanded playlist.
						playlistExpander.sourceFile = playlistToExpand.sourceFile;
						playlistExpander.sourceDescription = playlistToExpand.sourceDescription;
						playlistExpander.sourceTitle = playlistToExpand.sourceTitle;
						playlistExpander.sourceType = playlistToExpand.sourceType;
						
						playlist = playlistExpander.expand(pathsToTracks, titles, descriptions, trackTypesStrings).build();
					}
				}
			}
			// Checked again because a cancel can arrive while expand is running.
			if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
				writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlist != null) {
				writeStatus(PlaylistStatus.EXPANDED);
				// The old playlist goes to AudioService.unloadPlaylist before currentPlaylist is
				// replaced.
				AudioService.unloadPlaylist(playlistToExpand); // unload old
				if (playlist != null) { 
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
				// Saving runs inside this same job, so the status moves EXPANDED, then SAVING,
				// then SAVED or ERROR_SAVING.
				if (saveAfter) {
					savePlaylist(playlist, filename);
				}
				
			} else {
				writeStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			writeStatus(PlaylistStatus.SAVING);
			// If no playlist is current, savePlaylist stores ERROR_SAVING and broadcasts an error.
			Playlist playlistToSave = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlistToSave, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand
		}
	}

	/**
	 * Loads the playlist from the given file and hands it to the AudioService.
	 * Returns null if the file is missing, could not be read, is older than
	 * maxAgeMillis or loading was cancelled.
	 * @param filename
	 * @param maxAgeMillis - zero or less means no age limit
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistStore();
		if (playlistLoader != null) {
			try {
				// Taken before loading and compared with the stored timestamp. With a one-day
				// limit of 86,400,000 ms and a file saved two days ago, msSince is about
				// 172,800,000, so the method returns null and the status is STALE.
				long timestamp = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// Returns without writing a status, so the caller sees the status still set to
				// LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.state == Playlist.PlaylistStore.StoreState.FAILED) {
					return null;
				}
				long msSince = timestamp - playlistLoader.timestamp;
				if (maxAgeMillis > 0 && (msSince < 0 || msSince > maxAgeMillis)) // msSince is negative if the clock was set back.
				{
					writeStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = new Playlist(playlistLoader, this);
				writeStatus(PlaylistStatus.FRESH);
				AudioService.registerPlaylist(playlist);
			} catch (FileNotFoundException e) {
				writeStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException ioe) {
				ioe.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {

		// Bad input writes ERROR_SAVING and sends an error broadcast, without opening any file.
		if (playlist == null || filename == null || "".equals(filename)) {
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		writeStatus(PlaylistStatus.SAVING);
		// Stored in the shared field, so a cancel or onDestroy can see the save in progress.
		playlistLoader = new Playlist.PlaylistStore(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.state = Playlist.PlaylistStore.StoreState.SAVING;
				DataOutputStream out = null;
				try {
					// openFileOutput with MODE_PRIVATE writes to the app's private files and
					// replaces any existing file of that name.
					out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
					playlistLoader.write(out);
					playlistLoader.state = Playlist.PlaylistStore.StoreState.WRITTEN;
				} catch(IOException ioe) {
					playlistLoader.state = Playlist.PlaylistStore.StoreState.FAILED;
					throw ioe;
				} finally {
					if (out != null) {
						// close sits in a finally, so it still runs if flush throws; an exception
						// from either goes to the outer catch.
						try {
							out.flush();
						} finally {
							out.close();
						}
					}
				}
				// Reached only when writing, flushing and closing all succeeded.
				writeStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect during a
	 * running job. super still queues the cancel intent, and onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) 
					playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * The filename and playlist id are added only when present, so a receiver must allow for
	 * either one missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The field is set first for broadcasts. commit writes the preferences synchronously, so
	 * readStatus sees the new value once this returns.
	 */
	private void writeStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}
	
	@Override public void onDestroy() {
		// While the status is SAVING, the store is left alone so the file write can finish. An
		// expander that is PENDING or RUNNING is cancelled in every case.
		if (status != PlaylistStatus.SAVING) { // if we are currently saving the file then don't stop it!
			if (playlistLoader != null && (playlistLoader.state == Playlist.PlaylistStore.StoreState.LOADING || playlistLoader.state == Playlist.PlaylistStore.StoreState.SAVING)) {
				playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
}
