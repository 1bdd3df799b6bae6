/*
 * Exercises the playlist end to end under Robolectric: the Audio587999 activity, the playlist
 * manager and the audio service run together through a ServiceRunner. The last tests call
 * Playlist's advance rules and its store directly. The static helpers build playlists, write the
 * saved file or the stored status, and record the manager's broadcasts; PlaylistManagerTest reuses
 * them. A typical test seeds state first (a saved file, mode preferences or a status), starts the
 * activity, and runs the service work it queued. It then compares visible row text, the recorded
 * broadcasts or the next started service intent.
 */
package com.fenvera.songs.bryou;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.fenvera.songs.bryou.Playlist.RepeatMode.*;
import static com.fenvera.songs.bryou.Playlist.ShuffleMode.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playlist as the app shows and keeps it: the list from the arrays or the saved file, refresh,
 * the modes, the rows and their context menu, the list position; and the rules of Playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Key given to webTracks and the 30-track list; the store keeps it, and matches compares
     * playlists by it.
     */
    static final String KEY = "Audio587999/playlist_1027008_833090_587999";
    /**
     * Manager actions are PREFIX plus action. and a name; broadcasts are PREFIX plus broadcast.
     * and a name.
     */
    static final String PREFIX = "com.fenvera.songs.bryou.Audio587999.PlaylistManager.";
    static final String FILE = "Audio587999_playlist.json";

    private Application app;
    private ServiceRunner runner;
    private List<String> broadcasts;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        runner = new ServiceRunner(app);
        broadcasts = record(app);
    }

    /**
     * Records the manager's broadcasts as "ACTION STATUS".
     */
    static List<String> record(Application app) {
        List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // Only these five broadcasts are recorded; any other the manager sends goes unseen.
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        // A filter matches an intent only if it lists every category the intent carries, so
        // broadcasts sent with CATEGORY_DEFAULT would be missed without this.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.fenvera.songs.bryou.PlaylistManager.extra.STATUS");
                // Adding 10 skips broadcast. after the prefix, so an ERROR broadcast with STATUS
                // ERROR_SAVING is recorded as ERROR ERROR_SAVING, and one without a status as its
                // bare name, such as PLAYLIST_SAVED.
                broadcasts.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
        return broadcasts;
    }

    /**
     * A playlist of the given tracks, four strings each: url, title, description, type word.
     */
    static Playlist playlist(String key, String... fields) {
        // Field i goes to column i % 4 and row i / 4; with the twelve fields of webTracks, field
        // 5, the second title, lands in columns[1][1]. The count must be a multiple of four, since
        // a leftover field indexes past the last row and throws.
        String[][] columns = new String[4][fields.length / 4];
        for (int i = 0; i < fields.length; i++) {
            columns[i % 4][i / 4] = fields[i];
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(key, "Saved");
        expander.setTracks(columns[0], columns[1], columns[2], columns[3]);
        return expander.build();
    }

    static Playlist webTracks() {
        // One track of each type: a download, an asset with an empty description, and a live
        // stream; the asset's row reads only Two.
        return playlist(KEY, "http://127.0.0.1:8/one.mp3", "One", "First", "download",
                "morning_tone.wav", "Two", "", "asset", "http://127.0.0.1:8/live", "Three", "Live", "stream");
    }

    /**
     * Writes the activity's saved playlist file, stamped as written at the given time.
     */
    static File save(Context context, Playlist playlist, long written) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The store's output is parsed as one JSON object, and its written field is set or
        // replaced; the store's timestamp comes from that field, as the round-trip test shows with
        // 5.
        new Playlist.PlaylistStore(playlist).write(new DataOutputStream(bytes));
        File file = new File(context.getFilesDir(), FILE);
        Files.write(file.toPath(), new JSONObject(bytes.toString("UTF-8")).put("written", written).toString().getBytes("UTF-8"));
        return file;
    }

    static void writeStatus(Context context, PlaylistStatus status) {
        // commit writes synchronously, so a status read right after sees this value.
        context.getSharedPreferences(Audio587999_PlaylistManager.PREFS_NAME, 0).edit()
                .putString(Audio587999_PlaylistManager.PREF_STATUS_KEY, status.name()).commit();
    }

    private ActivityController<Audio587999> start() {
        ActivityController<Audio587999> controller = Robolectric.buildActivity(Audio587999.class).setup();
        // Running the runner carries out the service starts the activity queued while starting up.
        runner.run();
        return controller;
    }

    private static List<String> rows(Audio587999 activity) {
        // Idling the main looper lets the recycler lay out pending changes before its children are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        // Only laid-out children are read, so this gives the visible rows, each as its texts
        // joined by a bar, for example Evening Tone | Current.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            rows.add(StartApp.texts(recycler.getChildAt(i)));
        }
        return rows;
    }

    private static Menu menu(Audio587999 activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private SharedPreferences modes() {
        return app.getSharedPreferences("com.fenvera.songs.bryou.AudioActivity", 0);
    }

    private String nextStart() {
        // Robolectric removes each started-service intent it returns, so successive calls see
        // successive starts, and null comes once none are left.
        Intent intent = shadowOf(app).getNextStartedService();
        return intent == null ? null : intent.getAction().replace(PREFIX + "action.", "");
    }

    @Test
    public void freshInstallListsTheArraysTracksAndItsFirstStopSavesThemForTheNextStart() {
        ActivityController<Audio587999> first = start();
        List<String> shipped = asList("Morning Tone | A bright tone to start the day", "Evening Tone",
                "Night Tone | A low tone to end the day");
        assertEquals(shipped, rows(first.get()));
        // A fresh install offers no refresh item; the next start, which loads the saved file,
        // does.
        assertNull(menu(first.get()).findItem(R.id.refresh));
        first.pause().stop().destroy();
        runner.run();
        assertTrue(new File(app.getFilesDir(), FILE).exists());

        broadcasts.clear();
        ActivityController<Audio587999> second = start();
        Audio587999 next = second.get();
        assertEquals("PLAYLIST_LOADED", broadcasts.get(0));
        assertEquals(shipped, rows(next));
        assertTrue(menu(next).findItem(R.id.refresh) != null);

        // The file is read again on the way back, while the service has moved on a track.
        ((RecyclerView) next.findViewById(R.id.recycler)).getChildAt(0).performClick();
        runner.run();
        second.pause().stop();
        runner.run();
        // Idling past one track length lets the service move from track 0 to track 1 while the
        // activity is stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ServiceRunner.TRACK_MS + 500));
        second.restart();
        runner.run();
        // The restart reloads the file but leaves the service at the track it reached, index 1.
        assertEquals(1, runner.get(AudioService.class).getPlaylist().getCurrentIndex());
    }

    @Test
    public void savedPlaylistIsLoadedWithThePreferredModesAndWrittenBack() throws Exception {
        modes().edit().putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
        // An hour old, well inside a day, so the file loads and is not rebuilt.
        save(app, webTracks(), System.currentTimeMillis() - 3600000L);
        Audio587999 activity = start().get();
        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts); // then written back
        assertEquals(asList("One | First", "Two", "Three | Live"), rows(activity));
        Playlist loaded = Audio587999_PlaylistManager.getCurrentPlaylist();
        assertEquals(asList(SHUFFLE, ALL_TRACKS), asList(loaded.shuffleMode, loaded.repeatMode));
        // The service holds the very instance the manager loaded.
        assertTrue(loaded == runner.get(AudioService.class).getPlaylist());
    }

    @Test
    public void staleOrMissingFileIsRebuiltFromTheArraysAndSaved() throws Exception {
        // Twenty-five hours old, past a day, so the load is refused as STALE and the arrays are
        // expanded and saved instead.
        save(app, webTracks(), System.currentTimeMillis() - 25 * 3600000L);
        ActivityController<Audio587999> first = start();
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals("Morning Tone | A bright tone to start the day", rows(first.get()).get(0));
        first.pause().stop().destroy();
        runner.run();

        broadcasts.clear();
        File file = save(app, webTracks(), System.currentTimeMillis());
        Robolectric.buildActivity(Audio587999.class).setup();
        // The file is deleted after the activity starts but before the queued work runs, so the
        // manager reports NOT_FOUND; the file is looked up only when the work runs.
        assertTrue(file.delete());
        runner.run();
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
    }

    @Test
    public void refreshSpinsUntilExpandedAndStopAndRestartKeepTheFile() throws Exception {
        save(app, webTracks(), System.currentTimeMillis());
        ActivityController<Audio587999> controller = start();
        Audio587999 activity = controller.get();
        MenuItem refresh = menu(activity).findItem(R.id.refresh);
        broadcasts.clear();
        activity.onOptionsItemSelected(refresh);
        // The action view stays expanded while the expansion is pending and collapses once the
        // runner finishes it.
        assertTrue(refresh.isActionViewExpanded());
        runner.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals("Morning Tone | A bright tone to start the day", rows(activity).get(0));

        controller.pause().stop();
        // Stopping starts a SAVE.
        assertEquals("SAVE", nextStart());
        runner.run();
        controller.restart();
        assertEquals("LOAD", nextStart()); // after SAVED
        runner.run();
        writeStatus(app, PlaylistStatus.EXPANDING);
        controller.pause().stop();
        // With EXPANDING stored, stopping starts no service at all.
        assertNull(nextStart());
        writeStatus(app, PlaylistStatus.EXPANDED);
        controller.restart();
        // With EXPANDED stored, the restart starts EXPAND rather than LOAD.
        assertEquals("EXPAND", nextStart());
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenusSetTheModes() {
        Audio587999 activity = start().get();
        Playlist playlist = ((TrackAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(SHUFFLE, playlist.shuffleMode);
        // Turning shuffle on builds an order holding every index of the three tracks.
        assertTrue(playlist.shuffleOrder.containsAll(asList(0, 1, 2)));
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        // Each tap steps the repeat mode from off to one track, then to all tracks, then back to
        // off, and the icon follows.
        repeat.performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        repeat.performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(ALL_TRACKS, playlist.repeatMode);
        repeat.performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        Menu menu = menu(activity);
        activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
        activity.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        // Preparing the menu checks the items that match the modes the two selections set.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked() && menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(asList("ONE_TRACK", SHUFFLE), asList(modes().getString("REPEAT_MODE", null), playlist.shuffleMode));
    }

    @Test
    public void prevAndNextMoveTheCurrentRowWhileTheServiceHasAnotherPlaylist() {
        runner.get(AudioService.class).setPlaylist(playlist("other", "x.wav", "X", "", "asset"));
        Audio587999 activity = start().get();
        // From no current track, the first next lands on row 0 and the second on row 1, even
        // though the service holds the other playlist.
        activity.findViewById(R.id.next).performClick();
        activity.findViewById(R.id.next).performClick();
        assertEquals("Evening Tone | Current", rows(activity).get(1));
        activity.findViewById(R.id.prev).performClick();
        // Previous from row 1 goes to row 0, and a second previous stays at row 0.
        activity.findViewById(R.id.prev).performClick();
        assertEquals(asList("Morning Tone | A bright tone to start the day | Current", "Evening Tone"), rows(activity).subList(0, 2));
    }

    /**
     * Opens a row's context menu with a long press; gives its entries as "group title".
     */
    private static List<String> contextMenu(RecyclerView recycler, int row, List<MenuItem> items) {
        assertTrue(recycler.getChildAt(row).performLongClick());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> entries = new ArrayList<>();
        // items is refilled in place so the caller can pick an entry by its full position, with
        // the activity's five entries counted.
        items.clear();
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            items.add((MenuItem) dialog.getListView().getItemAtPosition(i));
            entries.add(items.get(i).getGroupId() + " " + items.get(i).getTitle());
        }
        dialog.dismiss();
        return entries.subList(5, entries.size()); // after the activity's own 6, 1, 2, 3, 4
    }

    @Test
    public void rowsPlayOnTapAndOfferTheEntriesThatApply() throws Exception {
        save(app, webTracks(), System.currentTimeMillis());
        Audio587999 activity = start().get();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        List<MenuItem> items = new ArrayList<>();
        // The download track offers all six track entries; the group ids tell them apart.
        assertEquals(asList("11 Play and download", "12 Download", "13 Cancel download", "14 Play", "18 Reset to start",
                "19 Delete from cache"),
                contextMenu(recycler, 0, items));
        assertEquals("Track info", items.get(0).getTitle()); // the activity's entries come first
        assertEquals(asList("14 Play"), contextMenu(recycler, 2, items)); // a live stream

        recycler.getChildAt(1).performClick();
        // Taking this PLAY intent off the queue lets the last check see only the intent the
        // context-menu choice sends.
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(asList("com.fenvera.songs.bryou.audio.action.PLAY", 1),
                asList(play.getAction(), play.getIntExtra("com.fenvera.songs.bryou.extra.TRACK_INDEX", -1)));
        ((TrackAdapter) recycler.getAdapter()).playlist.playbackState = AudioService.PlaybackState.Paused;
        recycler.getAdapter().notifyDataSetChanged();
        assertEquals("Two | Paused", rows(activity).get(1));
        assertEquals(asList("15 Resume", "17 Stop", "18 Reset to start"), contextMenu(recycler, 1, items));
        // items.get(5) is the first track entry, 15 Resume, which restarts track 1.
        activity.onContextItemSelected(items.get(5));
        assertEquals(1, shadowOf(app).getNextStartedService().getIntExtra("com.fenvera.songs.bryou.extra.TRACK_INDEX", -1));
    }

    @Test
    public void listPositionIsSavedOnPauseAndRestoredWithTheList() throws Exception {
        List<String> fields = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            fields.addAll(asList("http://127.0.0.1:8/" + i + ".mp3", "Track " + i, "", "download"));
        }
        Playlist saved = playlist(KEY, fields.toArray(new String[0]));
        // The saved current track, 3, differs from the scroll position, 20, so the two stored
        // values can't be mistaken for each other.
        saved.setCurrentIndex(3);
        save(app, saved, System.currentTimeMillis());
        ActivityController<Audio587999> controller = start();
        LinearLayoutManager layout = (LinearLayoutManager) ((RecyclerView) controller.get().findViewById(R.id.recycler)).getLayoutManager();
        layout.scrollToPositionWithOffset(20, 0);
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop();
        SharedPreferences state = controller.get().getPreferences(0);
        assertEquals(asList(20, 3, "Stopped"), asList(state.getInt("listIndex", -1), state.getInt("currentTrack", -1),
                state.getString("playerState", null)));
        runner.run();
        // Scrolling back to 0 first means position 20 can be visible again only through the
        // restored listIndex.
        layout.scrollToPosition(0);
        controller.restart().resume();
        runner.run();
        assertTrue(layout.findFirstVisibleItemPosition() <= 20 && layout.findLastVisibleItemPosition() >= 20);
    }

    /**
     * Each letter one move: E a track's end, M a manual next, P previous.
     */
    private static List<Integer> moves(Playlist p, String moves) {
        List<Integer> indexes = new ArrayList<>();
        for (char move : moves.toCharArray()) {
            // Each move records the index that play or playPrevious returns.
            indexes.add(move == 'P' ? p.playPrevious() : p.play(move == 'M' ? Playlist.Advance.MANUAL : Playlist.Advance.TRACK_END));
        }
        return indexes;
    }

    @Test
    public void advancingFollowsTheOrderAndTheRepeatMode() {
        Playlist p = playlist("a", "0.wav", "0", "", "asset", "1.wav", "1", "", "asset", "2.wav", "2", "", "asset");
        // With repeat off, three track ends walk 0, 1, 2 and a fourth gives -1; a manual next from
        // -1 starts at 0, and previous from 0 stays at 0.
        assertEquals(asList(0, 1, 2, -1, 0, 0), moves(p, "EEEEMP"));
        p.repeatMode = ONE_TRACK;
        // With one-track repeat, a track end replays 0 while a manual next still moves to 1.
        assertEquals(asList(0, 1), moves(p, "EM"));
        p.repeatMode = ALL_TRACKS;
        p.setCurrentIndex(2);
        // With all-track repeat, an end from 2 wraps to 0 and previous from 0 wraps back to 2.
        assertEquals(asList(0, 2), moves(p, "EP"));

        p.shuffleMode = SHUFFLE;
        p.shuffleOrder = new ArrayList<>(asList(2, 0, 1));
        p.repeatMode = OFF;
        p.setCurrentIndex(-1);
        // With order 2, 0, 1 and repeat off, track ends follow the order and run out to -1, and
        // previous from -1 returns 0.
        assertEquals(asList(2, 0, 1, -1, 0), moves(p, "EEEEP"));
        p.repeatMode = ALL_TRACKS;
        // Index 0 sits at order position 1: previous gives 2, previous again wraps to the order's
        // last entry, 1, and a track end wraps to its first entry, 2.
        assertEquals(asList(2, 1, 2), moves(p, "PPE"));
        p.shuffleOrder = new ArrayList<>(); // no longer fits the tracks: made anew
        moves(p, "M");
        assertTrue(p.shuffleOrder.containsAll(asList(0, 1, 2)));
    }

    @Test
    public void aSavedPlaylistLoadsAsOneThatMatches() throws Exception {
        Playlist p = webTracks();
        p.shuffleMode = SHUFFLE;
        p.repeatMode = ONE_TRACK;
        // Shuffling before saving gives the store a shuffle order to carry.
        p.shuffle();
        p.setCurrentIndex(2);
        p.folder = "music";
        p.ownerName = Audio587999.class.getName();
        p.tracks.get(0).artist = "Band";
        save(app, p, 5L);
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(app, FILE);
        Playlist copy = new Playlist(store, app);
        assertEquals(asList(Playlist.PlaylistStore.StoreState.LOADED, 5L), asList(store.state, store.timestamp));
        // Every field, the tracks, the shuffle order and current index 2 survive the write and the
        // load.
        assertEquals(asList(p.key, p.playlistId, p.name, p.folder, p.ownerName, p.shuffleMode, p.repeatMode, p.source,
                        p.tracks, p.shuffleOrder, 2),
                asList(copy.key, copy.playlistId, copy.name, copy.folder, copy.ownerName, copy.shuffleMode,
                        copy.repeatMode, copy.source, copy.tracks, copy.shuffleOrder, copy.getCurrentIndex()));
        assertTrue(copy.getItem(0).isDownloadable() && copy.getItem(1).isAsset() && copy.getItem(2).streamInfo.isLive());
        assertTrue(copy.matches(p)); // by key
        // A playlist under another key does not match, and neither does null.
        assertFalse(copy.matches(playlist("b", "x.wav", "X", "", "asset")) || copy.matches(null));
    }
}
