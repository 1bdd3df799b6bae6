/*
 * Drives the playlist manager service one intent at a time. Each run checks the status the service
 * keeps in shared preferences and the broadcasts that PlaylistTest.record collects. Each send
 * starts the service, lets the ServiceRunner carry out the queued work, and only then reads the
 * stored status, so every assertion sees a finished outcome. The cancel test calls onStartCommand
 * directly on a fresh manager while its worker is stalled, so the cancel lands mid-task. The age
 * test stamps the saved file around a one-day boundary and records which loads are accepted.
 */
package com.fenvera.songs.bryou;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The playlist manager's intents on their own: errors, cancelling, the stored status and the
 * saved file's age check.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys use this prefix, which lacks the Audio587999 segment that PlaylistTest.PREFIX
     * gives actions and broadcasts; the recorder reads the STATUS extra under the same prefix.
     */
    private static final String EXTRA = "com.fenvera.songs.bryou.PlaylistManager.extra.";

    private Application app;
    private ServiceRunner runner;
    private List<String> broadcasts;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        runner = new ServiceRunner(app);
        broadcasts = PlaylistTest.record(app);
    }

    private Intent intent(String action) {
        // The explicit class routes startService to the manager, and every intent carries the
        // shared test file name; a caller wanting another name puts FILENAME again, which replaces
        // this value.
        Intent intent = new Intent(PlaylistTest.PREFIX + "action." + action, null, app, Audio587999_PlaylistManager.class);
        return intent.putExtra(EXTRA + "FILENAME", PlaylistTest.FILE);
    }

    private Intent expand() {
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio587999_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio587999_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio587999_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio587999_track_types);
    }

    private PlaylistStatus send(Intent intent) {
        app.startService(intent);
        // Runs the queued work first, so the status read next is the result of the finished
        // intent.
        runner.run();
        return Audio587999_PlaylistManager.readStatus(app);
    }

    @Test
    public void intentsWithoutTheirInputReportErrors() {
        assertEquals(PlaylistStatus.ERROR_LOADING, send(intent("LOAD").putExtra(EXTRA + "FILENAME", "")));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, send(expand()));
        assertEquals(PlaylistStatus.ERROR_SAVING, send(intent("SAVE")));
        // Each failure also sends exactly one ERROR broadcast carrying the same status, in the
        // order the intents were sent.
        assertEquals(asList("ERROR ERROR_LOADING", "ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING"), broadcasts);
    }

    @Test
    public void cancelWhileLoadingOrExpandingEndsCancelled() throws Exception {
        PlaylistTest.save(app, PlaylistTest.webTracks(), System.currentTimeMillis());
        Playlist current = PlaylistTest.webTracks();
        Intent[] work = {intent("LOAD"), expand()};
        for (int i = 0; i < work.length; i++) {
            ServiceRunner services = new ServiceRunner(app); // a manager of its own
            // A known playlist is set so the identity check below shows that a cancelled load or
            // expansion left it in place.
            Audio587999_PlaylistManager.setCurrentPlaylist(current);
            Audio587999_PlaylistManager manager = services.get(Audio587999_PlaylistManager.class);
            // The worker's first status write needs this lock (getSharedPreferences takes it), so
            // the cancel arrives while the intent is being handled.
            synchronized (Class.forName("android.app.ContextImpl")) {
                manager.onStartCommand(work[i], 0, 1);
                manager.onStartCommand(intent("CANCEL"), 0, 2);
            }
            // Once the lock is released the stalled worker goes on; settling lets it finish before
            // the status is read.
            services.settle();
            // Iteration 0 sent LOAD and must end CANCELLED_LOADING; iteration 1 sent EXPAND and
            // must end CANCELLED_EXPANDING.
            assertEquals(i == 0 ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.CANCELLED_EXPANDING,
                    Audio587999_PlaylistManager.readStatus(app));
            assertTrue(current == Audio587999_PlaylistManager.getCurrentPlaylist());
        }
    }

    @Test
    public void statusQueriesReadTheStoredStatus() {
        assertEquals(PlaylistStatus.UNKNOWN, Audio587999_PlaylistManager.readStatus(app));
        PlaylistStatus[] statuses = {PlaylistStatus.LOADING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVING, PlaylistStatus.SAVED};
        // isLoading, isSavingOrExpanding, isExpanding
        List<?> expected = asList(asList(true, false, false), asList(true, true, true), asList(false, true, false),
                asList(false, false, false));
        for (int i = 0; i < statuses.length; i++) {
            PlaylistTest.writeStatus(app, statuses[i]);
            assertEquals(statuses[i], Audio587999_PlaylistManager.readStatus(app));
            // Statuses are written straight to the preferences, so the queries answer from the
            // stored value alone; of these four, EXPANDING makes all three true and SAVED none.
            assertEquals(expected.get(i), asList(Audio587999_PlaylistManager.isLoading(app),
                    Audio587999_PlaylistManager.isSavingOrExpanding(app), Audio587999_PlaylistManager.isExpanding(app)));
        }
    }

    @Test
    public void theAgeCheckTakesFilesUpToTheMaxAgeAndNoneFromTheFuture() throws Exception {
        long now = System.currentTimeMillis();
        long day = 86400000L;
        // Stamps one minute inside a day, one minute past it, one minute in the future, and ten
        // days back.
        long[] written = {now - day + 60000L, now - day - 60000L, now + 60000L, now - 10 * day};
        for (int i = 0; i < written.length; i++) {
            PlaylistTest.save(app, PlaylistTest.webTracks(), written[i]);
            // The last loads through createLoadIntent, whose explicit 0 means no age limit.
            send(i < 3 ? intent("LOAD") : Audio587999_PlaylistManager.createLoadIntent(app, PlaylistTest.FILE));
        }
        // With no age extra, LOAD accepted the file a minute inside the day but refused both the
        // one a minute past it and the future one as STALE.
        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED"),
                broadcasts);
    }
}
