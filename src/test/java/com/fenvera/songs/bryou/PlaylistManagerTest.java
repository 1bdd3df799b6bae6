package com.fenvera.songs.bryou;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The playlist manager's intents on their own: errors, cancelling, the stored status and the
 * saved file's age check.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String ACTION = PlaylistTest.ACTION;
    private static final String EXTRA = "com.fenvera.songs.bryou.PlaylistManager.extra.";

    private Application app;
    private ServiceRunner runner;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Audio587999_PlaylistManager.setCurrentPlaylist(null);
        // LocalBroadcastManager's instance is static: drop the receivers of earlier tests' activities.
        org.robolectric.util.ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        runner = new ServiceRunner(app);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PlaylistTest.PREFIX + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(PlaylistTest.PREFIX.length()) + " "
                        + intent.getStringExtra(EXTRA + "STATUS"));
            }
        }, filter);
    }

    private Intent intent(String action, String filename) {
        Intent intent = new Intent(ACTION + action, null, app, Audio587999_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    private Intent expand() {
        Intent intent = intent("EXPAND", "Audio587999_playlist.json");
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio587999_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio587999_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio587999_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio587999_track_types);
        return intent;
    }

    private PlaylistStatus send(Intent intent) {
        app.startService(intent);
        runner.run();
        return Audio587999_PlaylistManager.readStatus(app);
    }

    @Test
    public void intentsWithoutTheirInputReportErrorsAndStoreTheStatus() {
        assertEquals(PlaylistStatus.ERROR_LOADING, send(intent("LOAD", "")));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, send(expand()));
        assertEquals(PlaylistStatus.ERROR_SAVING, send(intent("SAVE", "Audio587999_playlist.json")));
        assertEquals(Arrays.asList("ERROR ERROR_LOADING", "ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING"), broadcasts);
    }

    @Test
    public void cancelWhileLoadingOrExpandingEndsCancelled() throws Exception {
        PlaylistTest.save(app, PlaylistTest.webTracks(), System.currentTimeMillis());
        Playlist current = PlaylistTest.webTracks();
        Intent[] work = {intent("LOAD", "Audio587999_playlist.json"), expand()};
        PlaylistStatus[] expected = {PlaylistStatus.CANCELLED_LOADING, PlaylistStatus.CANCELLED_EXPANDING};
        for (int i = 0; i < work.length; i++) {
            Audio587999_PlaylistManager.setCurrentPlaylist(current);
            ServiceRunner services = new ServiceRunner(app); // a manager of its own
            Audio587999_PlaylistManager manager = services.get(Audio587999_PlaylistManager.class);
            // The worker's first status write takes this lock (getSharedPreferences), so the
            // cancel arrives while the intent is being handled.
            synchronized (Class.forName("android.app.ContextImpl")) {
                manager.onStartCommand(work[i], 0, 1);
                manager.onStartCommand(intent("CANCEL", null), 0, 2);
            }
            services.settle();
            assertEquals(expected[i], Audio587999_PlaylistManager.readStatus(app));
            assertTrue(current == Audio587999_PlaylistManager.getCurrentPlaylist());
        }
    }

    @Test
    public void statusQueriesReadTheStoredStatus() {
        assertEquals(PlaylistStatus.UNKNOWN, Audio587999_PlaylistManager.readStatus(app));
        PlaylistStatus[] statuses = {PlaylistStatus.LOADING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVING, PlaylistStatus.SAVED};
        // isLoading, isSavingOrExpanding, isExpanding for each
        boolean[][] expected = {{true, false, false}, {true, true, true}, {false, true, false}, {false, false, false}};
        for (int i = 0; i < statuses.length; i++) {
            app.getSharedPreferences(Audio587999_PlaylistManager.PREFS_NAME, 0).edit()
                    .putString(Audio587999_PlaylistManager.PREF_STATUS_KEY, statuses[i].name()).commit();
            assertEquals(statuses[i], Audio587999_PlaylistManager.readStatus(app));
            assertEquals(expected[i][0], Audio587999_PlaylistManager.isLoading(app));
            assertEquals(expected[i][1], Audio587999_PlaylistManager.isSavingOrExpanding(app));
            assertEquals(expected[i][2], Audio587999_PlaylistManager.isExpanding(app));
        }
    }

    @Test
    public void theAgeCheckTakesFilesUpToTheMaxAgeAndNoneFromTheFuture() throws Exception {
        long now = System.currentTimeMillis();
        long day = 86400000L;
        long[] written = {now - day + 60000L, now - day - 60000L, now + 60000L, now - 10 * day};
        PlaylistStatus[] expected = {PlaylistStatus.FRESH, PlaylistStatus.STALE, PlaylistStatus.STALE, PlaylistStatus.FRESH};
        for (int i = 0; i < written.length; i++) {
            PlaylistTest.save(app, PlaylistTest.webTracks(), written[i]);
            // The last file loads through createLoadIntent, whose explicit 0 means no age limit.
            Intent load = i < 3 ? intent("LOAD", "Audio587999_playlist.json")
                    : Audio587999_PlaylistManager.createLoadIntent(app, "Audio587999_playlist.json");
            assertEquals(expected[i], send(load));
        }
        assertEquals(Arrays.asList("PLAYLIST_LOADED null", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED STALE",
                "PLAYLIST_LOADED null"), broadcasts);
    }
}
