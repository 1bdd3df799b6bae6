/*
 * Tests playback as a user drives it: rows, buttons, menus and intents reach AudioService, and the
 * tests check the broadcasts and the widgets that result. setUp records every STATE_CHANGED and
 * ERROR broadcast in order. After each action the helpers call runner.run so service intents are
 * delivered before assertions. ServiceRunner's player gives every track ServiceRunner.TRACK_MS and
 * advances with the main looper's clock, so playFor moves playback by advancing that clock.
 */
package com.fenvera.songs.bryou;

import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback as a user drives it: the activity and AudioService joined by ServiceRunner, whose
 * stand-in MediaPlayer gives every track ServiceRunner.TRACK_MS and moves with the main looper's
 * clock.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Titles in row order; job9 also builds its saved playlist from them.
     */
    private static final String[] TITLES = {"Morning Tone", "Evening Tone", "Night Tone"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> states = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private ServiceRunner runner;
    private ActivityController<Audio587999> controller;
    private Audio587999 activity;

    @Before
    public void setUp() {
        runner = new ServiceRunner(app);
        IntentFilter filter = new IntentFilter("com.fenvera.songs.bryou.broadcast.STATE_CHANGED");
        filter.addAction("com.fenvera.songs.bryou.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast carrying STATE is a state change; anything else is an error and its
                // message is kept.
                String state = intent.getStringExtra("com.fenvera.songs.bryou.extra.STATE");
                if (state != null) {
                    states.add(state);
                } else {
                    errors.add(intent.getStringExtra("com.fenvera.songs.bryou.extra.ERROR_MESSAGE"));
                }
            }
        }, filter);
    }

    private void launch(Intent intent) {
        // A null intent launches the activity as from the launcher.
        controller = Robolectric.buildActivity(Audio587999.class, intent).setup();
        activity = controller.get();
        runner.run();
    }

    private AudioService service() {
        return runner.get(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        runner.run();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        runner.run();
    }

    private View row(int position) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tapRow(int position) {
        row(position).performClick();
        runner.run();
    }

    /**
     * Long-presses the row and picks the entry with that text from the context menu it opens.
     */
    private void contextMenu(int position, int entry) {
        // The long press must be handled and open an AlertDialog whose list holds the row's
        // entries.
        assertTrue(row(position).performLongClick());
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String wanted = app.getString(entry);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Entries are matched by their text, not by position, so reordering the menu does not
            // break the test.
            if (wanted.equals(list.getAdapter().getItem(i).toString())) {
                shadowOf(list).performItemClick(i);
                runner.run();
                return;
            }
        }
        throw new AssertionError("no entry " + wanted);
    }

    private void playFor(long millis) {
        // Advancing the looper's clock also advances the player's position by the same amount.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        runner.run();
    }

    /**
     * The stand-in player's clock also moves a few milliseconds while the looper settles.
     */
    private static void assertNear(int expected, int actual) {
        // Passes for values from expected up to expected + 199.
        assertTrue(actual + " is not near " + expected, actual >= expected && actual < expected + 200);
    }

    private int current() {
        return service().getPlaylist().getCurrentIndex();
    }

    @Test
    public void job1TappingARowPlaysItWithTitleTimesAndAMovingSeekBar() {
        launch(null);
        tapRow(1);

        // A tap gives exactly two state changes, Preparing and then Playing.
        assertEquals(List.of("Preparing", "Playing"), states);
        assertEquals(TITLES[1], text(R.id.track_title));
        // TRACK_MS shows as 0:10, so every track lasts 10000 ms.
        assertEquals("0:10", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertTrue(!shown(R.id.play));
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaylist().playbackState);
        assertEquals(1, current());

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(ServiceRunner.TRACK_MS, seekBar.getMax());
        playFor(1000);
        assertNear(1000, seekBar.getProgress());
        assertEquals("0:01", text(R.id.time_current));
        playFor(1000);
        assertNear(2000, seekBar.getProgress());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void job2PauseBlinksAndPlayResumesWhereItPausedThenStopClears() {
        launch(null);
        click(R.id.play);
        assertEquals(TITLES[0], text(R.id.track_title));
        playFor(3000);

        click(R.id.pause);
        int pausedAt = service().getPosition();
        assertNear(3000, pausedAt);
        assertEquals(AudioService.PlaybackState.Paused, service().getState());
        assertTrue(shown(R.id.play));
        playFor(500);
        // While paused, the current time blinks: hidden after 500 ms and shown again 500 ms later.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        playFor(500);
        assertTrue(shown(R.id.time_current));

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertNear(pausedAt, service().getPosition());
        assertTrue(shown(R.id.pause));

        menu(R.id.stop);
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"), states);
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
        // A stopped service reports position -1.
        assertEquals(-1, service().getPosition());
    }

    @Test
    public void job3PrevAndNextPlayTheNeighboursAndTheSeekBarSeeks() {
        launch(null);
        tapRow(1);
        // From track 1, next plays 2; two prevs then go back down to 0.
        click(R.id.next);
        assertEquals(2, current());
        assertEquals(TITLES[2], text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(0, current());
        assertEquals(TITLES[0], text(R.id.track_title));
        assertTrue(service().isPlaying());

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // fromUser true makes this act as a drag to 6000 ms, which seeks the player.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
        runner.run();
        assertNear(6000, service().getPosition());
        assertEquals("0:06", text(R.id.time_current));
    }

    /**
     * The playlist's rules at a track's end, each repeat mode set through the options menu, and
     * the shuffle order.
     */
    @Test
    public void job4AtATracksEndTheServiceGoesOnByTheRepeatMode() {
        launch(null);
        tapRow(1);
        // With repeat off, track 1 ends into track 2, and the end of the last track stops and
        // clears the title.
        playFor(ServiceRunner.TRACK_MS);
        assertEquals(2, current());
        assertTrue(service().isPlaying());
        playFor(ServiceRunner.TRACK_MS);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertEquals("", text(R.id.track_title));

        menu(R.id.repeat_mode_all);
        tapRow(2);
        // Repeat all wraps from the last track, 2, back to 0.
        playFor(ServiceRunner.TRACK_MS);
        assertEquals(0, current());
        assertEquals(TITLES[0], text(R.id.track_title));

        menu(R.id.repeat_mode_single);
        // Repeat single replays track 0, so 1000 ms past its end the position is about 1000.
        playFor(ServiceRunner.TRACK_MS + 1000);
        assertEquals(0, current());
        assertNear(1000, service().getPosition());

        menu(R.id.repeat_mode_off);
        click(R.id.indicator_shuffle);
        // After shuffle is turned on, the order is read from the service so the test can follow
        // it.
        List<Integer> order = service().getPlaylist().shuffleOrder;
        tapRow(order.get(0));
        playFor(ServiceRunner.TRACK_MS);
        // The track after the end is the next entry in shuffleOrder, not the next row.
        assertEquals((int) order.get(1), current());
        assertTrue(service().isPlaying());
    }

    @Test
    public void job5TheLaunchingIntentsAutoPlayTrackPlaysOnceConnected() {
        // AutoPlayTrack 2 plays the third track once the activity has connected to the service.
        launch(new Intent(app, Audio587999.class).putExtra("AutoPlayTrack", 2));
        assertTrue(service().isPlaying());
        assertEquals(2, current());
        assertEquals(TITLES[2], text(R.id.track_title));
    }

    @Test
    public void job6TheRowMenuPlaysPausesResumesResetsAndStopsThatRow() {
        launch(null);
        contextMenu(1, R.string.track_menu_play);
        assertEquals(1, current());
        assertTrue(service().isPlaying());
        playFor(4000);

        contextMenu(1, R.string.track_menu_pause);
        assertTrue(service().isPaused());
        int pausedAt = service().getPosition();
        contextMenu(1, R.string.track_menu_resume);
        assertTrue(service().isPlaying());
        assertNear(pausedAt, service().getPosition());

        contextMenu(1, R.string.track_menu_reset);
        assertNear(0, service().getPosition());
        assertEquals("0:00", text(R.id.time_current));

        contextMenu(1, R.string.track_menu_stop);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaylist().playbackState);
    }

    @Test
    public void job7ComingBackShowsTheServicesStateAndSharesItsPlaylist() {
        launch(null);
        tapRow(2);
        playFor(5000);
        click(R.id.pause);
        Playlist playing = service().getPlaylist();
        // The service outlives the destroyed activity and keeps its playlist and paused position.
        controller.pause().stop().destroy();

        launch(null);
        assertEquals(TITLES[2], text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_current));
        assertEquals("0:10", text(R.id.time_total));
        assertTrue(shown(R.id.play));
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // The new activity's adapter uses the service's own Playlist instance, not a copy.
        assertSame(playing, ((TrackAdapter) recycler.getAdapter()).playlist);
        playFor(500);
        // Still paused, so the time starts blinking again.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void job8ATrackThatCannotBeOpenedReportsAnErrorAndStops() {
        launch(null);
        // The url is changed to a file the player cannot open.
        service().getPlaylist().getItem(1).url = "missing.wav";
        tapRow(1);

        // No Preparing or Playing is broadcast; the service goes straight to Stopped.
        assertEquals(List.of("Stopped"), states);
        assertEquals(List.of("Unable to play Evening Tone"), errors);
        assertEquals("Unable to play Evening Tone", text(R.id.track_title));
        assertTrue(shown(R.id.play));
        assertTrue(!service().hasTrack());
    }

    /**
     * The PendingIntent of "play and download" may find a service that lost its playlist: the
     * manager loads the saved playlist file first.
     */
    @Test
    public void job9APlayIntentForAnUnheldPlaylistLoadsItThenPlaysTheTrack() throws Exception {
        String[] files = app.getResources().getStringArray(R.array.Audio587999_track_files);
        String[] types = app.getResources().getStringArray(R.array.Audio587999_track_types);
        // TITLES is passed twice, together with the track files and types from the resources.
        Playlist saved = new Playlist.PlaylistExpander("saved-list", "Saved").expand(files, TITLES, TITLES, types).build();
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio587999_playlist.json", 0))) {
            new Playlist.PlaylistStore(saved).write(out);
        }
        // The load intent names the playlist file written above.
        Intent load = Audio587999_PlaylistManager.createLoadIntent(app, "Audio587999_playlist.json");
        Intent play = new Intent("com.fenvera.songs.bryou.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.fenvera.songs.bryou.extra.TRACK_INDEX", 1)
                .putExtra("com.fenvera.songs.bryou.extra.PLAYLIST_ID", "saved-list")
                .putExtra("com.fenvera.songs.bryou.extra.PLAYLIST_MANAGER_PREFIX", Audio587999_PlaylistManager.getActionPrefix())
                .putExtra("com.fenvera.songs.bryou.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        // The service starts with no playlist at all.
        assertNull(service().getPlaylist());

        app.startService(play);
        runner.run();
        assertEquals("saved-list", service().getPlaylist().playlistId);
        assertEquals(1, current());
        assertTrue(service().isPlaying());
        assertEquals(TITLES[1], service().getTrackTitle());
    }

    @Test
    public void job10GoToCurrentTrackShowsItsToast() {
        launch(null);
        menu(R.id.goto_current_track);
        // With nothing playing, the menu entry only shows the no_current_track toast.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
