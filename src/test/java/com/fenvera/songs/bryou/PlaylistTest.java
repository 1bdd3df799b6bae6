package com.fenvera.songs.bryou;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playlist as the app shows and keeps it: the list built from the arrays or loaded from the
 * saved file, refresh, the modes, the rows and their context menu, and the rules of Playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    static final String KEY = "Audio587999/playlist_1027008_833090_587999";
    static final String PREFIX = "com.fenvera.songs.bryou.Audio587999.PlaylistManager.broadcast.";
    static final String ACTION = "com.fenvera.songs.bryou.Audio587999.PlaylistManager.action.";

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
            filter.addAction(PREFIX + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.fenvera.songs.bryou.PlaylistManager.extra.STATUS");
                broadcasts.add(intent.getAction().substring(PREFIX.length()) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    /**
     * A playlist of the given tracks (url, title, description, type word: four strings each).
     */
    static Playlist playlist(String key, String... fields) {
        int n = fields.length / 4;
        String[][] columns = new String[4][n];
        for (int i = 0; i < fields.length; i++) {
            columns[i % 4][i / 4] = fields[i];
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(key, "Saved");
        expander.setTracks(columns[0], columns[1], columns[2], columns[3]);
        return expander.build();
    }

    /**
     * Writes the activity's saved playlist file, stamped written as given.
     */
    static File save(Context context, Playlist playlist, long written) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new Playlist.PlaylistStore(playlist).write(new DataOutputStream(bytes));
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        json.put("written", written);
        File file = new File(context.getFilesDir(), "Audio587999_playlist.json");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    static Playlist webTracks() {
        return playlist(KEY, "http://127.0.0.1:8/one.mp3", "One", "First", "download",
                "morning_tone.wav", "Two", "", "asset",
                "http://127.0.0.1:8/live", "Three", "Live", "stream");
    }

    private ActivityController<Audio587999> start() {
        ActivityController<Audio587999> controller = Robolectric.buildActivity(Audio587999.class).setup();
        runner.run();
        return controller;
    }

    private static List<String> rows(Audio587999 activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            rows.add(StartApp.texts(recycler.getChildAt(i)));
        }
        return rows;
    }

    private static Menu menu(Audio587999 activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        return toolbar.getMenu();
    }

    private void writeStatus(PlaylistStatus status) {
        app.getSharedPreferences(Audio587999_PlaylistManager.PREFS_NAME, 0).edit()
                .putString(Audio587999_PlaylistManager.PREF_STATUS_KEY, status.name()).commit();
    }

    private SharedPreferences modes() {
        return app.getSharedPreferences("com.fenvera.songs.bryou.AudioActivity", Context.MODE_PRIVATE);
    }

    @Test
    public void freshInstallListsTheArraysTracks() {
        Audio587999 activity = start().get();
        assertEquals(Arrays.asList("Morning Tone | A bright tone to start the day", "Evening Tone",
                "Night Tone | A low tone to end the day"), rows(activity));
        assertNull(menu(activity).findItem(R.id.refresh));
        assertNotNull(menu(activity).findItem(R.id.share));
    }

    @Test
    public void savedPlaylistIsLoadedWithThePreferredModesAndWrittenBack() throws Exception {
        modes().edit().putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
        File file = save(app, webTracks(), System.currentTimeMillis() - 3600000L);
        Audio587999 activity = start().get();
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(Arrays.asList("One | First", "Two", "Three | Live"), rows(activity));
        Playlist loaded = Audio587999_PlaylistManager.getCurrentPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(loaded, runner.get(AudioService.class).getPlaylist());
        assertTrue(new JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                .getLong("written") > System.currentTimeMillis() - 60000L);
    }

    @Test
    public void staleOrMissingFileIsRebuiltFromTheArraysAndSaved() throws Exception {
        save(app, webTracks(), System.currentTimeMillis() - 25 * 3600000L);
        ActivityController<Audio587999> first = start();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals("Morning Tone | A bright tone to start the day", rows(first.get()).get(0));
        first.pause().stop().destroy();
        runner.run();

        broadcasts.clear();
        File file = save(app, webTracks(), System.currentTimeMillis());
        Robolectric.buildActivity(Audio587999.class).setup();
        assertTrue(file.delete());
        runner.run();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(PlaylistStatus.SAVED, Audio587999_PlaylistManager.readStatus(app));
    }

    @Test
    public void refreshSpinsUntilExpandedAndStopAndRestartKeepTheFile() throws Exception {
        save(app, webTracks(), System.currentTimeMillis());
        ActivityController<Audio587999> controller = start();
        Audio587999 activity = controller.get();
        MenuItem refresh = menu(activity).findItem(R.id.refresh);
        broadcasts.clear();
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        runner.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals("Morning Tone | A bright tone to start the day", rows(activity).get(0));

        controller.pause().stop();
        assertEquals(ACTION + "SAVE", shadowOf(app).getNextStartedService().getAction());
        runner.run();
        controller.restart();
        assertEquals(ACTION + "LOAD", shadowOf(app).getNextStartedService().getAction());
        runner.run();
        writeStatus(PlaylistStatus.EXPANDING);
        controller.pause().stop();
        assertNull(shadowOf(app).peekNextStartedService());
        writeStatus(PlaylistStatus.EXPANDED);
        controller.restart();
        assertEquals(ACTION + "EXPAND", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenusSetTheModes() {
        Audio587999 activity = start().get();
        Playlist playlist = ((TrackAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        List<Integer> order = new ArrayList<>(playlist.shuffleOrder);
        java.util.Collections.sort(order);
        assertEquals(Arrays.asList(0, 1, 2), order);
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);

        android.widget.ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < 3; i++) {
            repeat.performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], playlist.repeatMode);
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
        }

        Menu menu = menu(activity);
        activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        activity.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
    }

    @Test
    public void prevAndNextMoveTheCurrentRowWhileTheServicePlaysAnotherPlaylist() {
        runner.get(AudioService.class).setPlaylist(playlist("other", "x.wav", "X", "", "asset"));
        Audio587999 activity = start().get();
        activity.findViewById(R.id.next).performClick();
        activity.findViewById(R.id.next).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Evening Tone | Current", rows(activity).get(1));
        activity.findViewById(R.id.prev).performClick();
        activity.findViewById(R.id.prev).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Morning Tone | A bright tone to start the day | Current", rows(activity).get(0));
        assertEquals("Evening Tone", rows(activity).get(1));
    }

    /**
     * Opens a row's context menu by a long press and returns its entries as "group title".
     */
    private static List<String> contextMenu(RecyclerView recycler, int row, List<MenuItem> items) {
        assertTrue(recycler.getChildAt(row).performLongClick());
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        List<String> entries = new ArrayList<>();
        items.clear();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) dialog.getListView().getAdapter().getItem(i);
            items.add(item);
            entries.add(item.getGroupId() + " " + item.getTitle());
        }
        dialog.dismiss();
        return entries;
    }

    @Test
    public void rowsPlayOnTapAndOfferTheEntriesThatApply() throws Exception {
        save(app, webTracks(), System.currentTimeMillis());
        Audio587999 activity = start().get();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        List<MenuItem> items = new ArrayList<>();
        List<String> own = Arrays.asList("6 Track info", "1 Set as ringtone", "2 Set as notification sound",
                "3 Set as alarm sound", "4 Share");
        List<String> download = new ArrayList<>(own);
        download.addAll(Arrays.asList("11 Play and download", "12 Download", "13 Cancel download", "14 Play", "19 Delete from cache"));
        assertEquals(download, contextMenu(recycler, 0, items));
        List<String> stream = new ArrayList<>(own);
        stream.add("14 Play");
        assertEquals(stream, contextMenu(recycler, 2, items));

        recycler.getChildAt(1).performClick();
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals("com.fenvera.songs.bryou.audio.action.PLAY", play.getAction());
        assertEquals(1, play.getIntExtra("com.fenvera.songs.bryou.extra.TRACK_INDEX", -1));
        Playlist playlist = ((TrackAdapter) recycler.getAdapter()).playlist;
        playlist.playbackState = AudioService.PlaybackState.Paused;
        recycler.getAdapter().notifyDataSetChanged();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Two | Paused", rows(activity).get(1));
        List<String> paused = new ArrayList<>(own);
        paused.addAll(Arrays.asList("15 Resume", "17 Stop", "18 Reset to start"));
        assertEquals(paused, contextMenu(recycler, 1, items));
        activity.onContextItemSelected(items.get(5));
        assertEquals(1, shadowOf(app).getNextStartedService().getIntExtra("com.fenvera.songs.bryou.extra.TRACK_INDEX", -1));
    }

    @Test
    public void scrollPositionIsSavedOnPauseAndRestoredWithTheList() throws Exception {
        String[] fields = new String[30 * 4];
        for (int i = 0; i < 30; i++) {
            System.arraycopy(new String[]{"http://127.0.0.1:8/" + i + ".mp3", "Track " + i, "", "download"}, 0, fields, i * 4, 4);
        }
        Playlist saved = playlist(KEY, fields);
        saved.setCurrentIndex(3);
        save(app, saved, System.currentTimeMillis());
        ActivityController<Audio587999> controller = start();
        RecyclerView recycler = controller.get().findViewById(R.id.recycler);
        LinearLayoutManager layout = (LinearLayoutManager) recycler.getLayoutManager();
        layout.scrollToPositionWithOffset(20, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        controller.pause().stop();
        SharedPreferences state = controller.get().getPreferences(Context.MODE_PRIVATE);
        assertEquals(20, state.getInt("listIndex", -1));
        assertEquals(3, state.getInt("currentTrack", -1));
        assertEquals("Stopped", state.getString("playerState", null));
        runner.run();
        layout.scrollToPosition(0);
        controller.restart().resume();
        runner.run();
        assertTrue(layout.findFirstVisibleItemPosition() <= 20 && layout.findLastVisibleItemPosition() >= 20);
    }

    @Test
    public void matchesComparesKeys() {
        Playlist playlist = playlist("a", "x.wav", "X", "", "asset");
        assertTrue(playlist.matches(playlist("a", "y.wav", "Y", "", "asset")));
        assertFalse(playlist.matches(playlist("b", "x.wav", "X", "", "asset")));
        assertFalse(playlist.matches(null));
    }

    @Test
    public void advancingFollowsTheRepeatMode() {
        Playlist p = playlist("a", "0.wav", "0", "", "asset", "1.wav", "1", "", "asset", "2.wav", "2", "", "asset");
        assertEquals(0, p.play(Playlist.Advance.TRACK_END));
        assertEquals(1, p.play(Playlist.Advance.TRACK_END));
        assertEquals(2, p.play(Playlist.Advance.TRACK_END));
        assertEquals(-1, p.play(Playlist.Advance.TRACK_END));
        assertEquals(2, p.getCurrentIndex());
        assertEquals(0, p.play(Playlist.Advance.MANUAL));
        assertEquals(0, p.playPrevious());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(0, p.play(Playlist.Advance.TRACK_END));
        assertEquals(1, p.play(Playlist.Advance.MANUAL));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        assertEquals(0, p.play(Playlist.Advance.TRACK_END));
        assertEquals(2, p.playPrevious());
    }

    @Test
    public void shufflingFollowsTheShuffleOrder() {
        Playlist p = playlist("a", "0.wav", "0", "", "asset", "1.wav", "1", "", "asset", "2.wav", "2", "", "asset");
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        assertEquals(2, p.play(Playlist.Advance.TRACK_END));
        assertEquals(0, p.play(Playlist.Advance.TRACK_END));
        assertEquals(1, p.play(Playlist.Advance.TRACK_END));
        assertEquals(-1, p.play(Playlist.Advance.TRACK_END));
        assertEquals(0, p.playPrevious());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        assertEquals(1, p.playPrevious());
        p.shuffleOrder = new ArrayList<>();
        p.play(Playlist.Advance.MANUAL);
        assertEquals(3, p.shuffleOrder.size());
    }

    @Test
    public void aSavedPlaylistLoadsAsTheSamePlaylist() throws Exception {
        Playlist p = webTracks();
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.shuffle();
        p.setCurrentIndex(2);
        p.folder = "music";
        p.ownerName = Audio587999.class.getName();
        p.tracks.get(0).artist = "Band";
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("copy.json", 0))) {
            new Playlist.PlaylistStore(p).write(out);
        }
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(app, "copy.json");
        Playlist copy = new Playlist(store, app);
        assertEquals(Playlist.PlaylistStore.StoreState.LOADED, store.state);
        assertEquals(Arrays.asList(p.key, p.playlistId, p.name, p.folder, p.ownerName, p.shuffleMode, p.repeatMode,
                        p.source, p.tracks, p.shuffleOrder, 2),
                Arrays.asList(copy.key, copy.playlistId, copy.name, copy.folder, copy.ownerName, copy.shuffleMode,
                        copy.repeatMode, copy.source, copy.tracks, copy.shuffleOrder, copy.getCurrentIndex()));
        assertTrue(copy.getItem(0).isDownloadable() && copy.getItem(1).isAsset() && copy.getItem(2).streamInfo.isLive());
    }
}
