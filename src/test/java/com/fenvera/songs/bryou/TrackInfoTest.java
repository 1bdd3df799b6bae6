/*
 * Exercises the track-info dialog from end to end under Robolectric. setUp starts a local server
 * that logs request paths and answers with `page`, maps asset descriptors to "asset@offset" keys
 * so that tag() metadata matches what the app's retriever reads, and holds AsyncTasks in `lookups`
 * instead of running them. A test starts the activity, opens the dialog with trackInfo(), and
 * infoShown() drains the held lookups and the loopers before reading the dialog's text. The last
 * test calls UrlLoader.parse directly on status pages.
 */
package com.fenvera.songs.bryou;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Track info from the rows' context menu: the three lookups, their failures, cancelling and
 * turning the device. A server on 127.0.0.1 stands in for the stream server; the retriever's
 * shadow holds the tags, an asset's keyed by its offset in the packed assets.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Robolectric's Activity shadow keeps its own dialogs: it prepares one only when it creates it
     * and does not save or restore it with the activity. These give back Android's own managed
     * dialogs, which prepare each showDialog and come back after the activity is made again.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * Robolectric fills this with the activity the shadow belongs to.
         */
        @RealObject
        private Activity activity;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // The reflector call marked @Direct reaches Activity's real showDialog rather than
            // this shadow, so Android's managed-dialog code runs.
            return reflector(Dialogs.class, activity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Dialogs.class, activity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface Dialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /** The paths the stream server was asked for. */
    private final List<String> asked = new CopyOnWriteArrayList<>();
    /** Lookups held back until infoShown(), so tests can act while one runs. */
    private final List<Runnable> lookups = new ArrayList<>();
    /** What the server answers; null answers 404. */
    private volatile String page;
    private HttpServer server;
    private String base;
    private ServiceRunner runner;
    private ActivityController<Audio587999> controller;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            byte[] body = page != null ? page.getBytes(StandardCharsets.UTF_8) : new byte[0];
            // A length of -1 sends the 404 with no body; writing the empty array then adds
            // nothing.
            exchange.sendResponseHeaders(page != null ? 200 : 404, page != null ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // No trailing slash here, so track URLs add their own "/".
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        runner = new ServiceRunner(app);
        // Replaces the executor ServiceRunner's constructor set just before, so AsyncTasks run
        // only inside infoShown(), on the test thread.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        // Descriptor-backed sources become "asset@" plus their offset, the same key asset()
        // builds.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Starts the app; with tracks (url, title, description, type word each) on that saved
     * playlist, else on the shipped one.
     */
    private Audio587999 start(String... tracks) throws IOException {
        if (tracks.length > 0) {
            // The flat strings are transposed into four columns: with eight strings, tracks[5]
            // goes to column 1, the titles, at row 1.
            String[][] columns = new String[4][tracks.length / 4];
            for (int i = 0; i < tracks.length; i++) {
                columns[i % 4][i / 4] = tracks[i];
            }
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio587999/playlist_1027008_833090_587999", "Saved");
            expander.setTracks(columns[0], columns[1], columns[2], columns[3]);
            // Mode 0 is private mode, which replaces any file written before.
            try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio587999_playlist.json", 0))) {
                new Playlist.PlaylistStore(expander.build()).write(out);
            }
        }
        controller = Robolectric.buildActivity(Audio587999.class).setup();
        // Delivers the launch's service starts before the test picks a row.
        runner.run();
        return controller.get();
    }

    private static void tag(String source, String artist, String album, String year) {
        // The key is the same source string the app reads, a URL or an asset key; a null value
        // leaves that field out of the dialog, as the missing year shows.
        DataSource data = DataSource.toDataSource(source);
        ShadowMediaMetadataRetriever.addMetadata(data, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(data, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(data, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    private String asset(String name) throws IOException {
        try (AssetFileDescriptor file = app.getAssets().openFd(name)) {
            // The asset's start offset in the packed assets gives the same key the transform makes
            // for the app's descriptor.
            return "asset@" + file.getStartOffset();
        }
    }

    /**
     * Long-presses the row and picks Track info, the context menu's first entry, as a user does.
     */
    private void trackInfo(int row) {
        RecyclerView recycler = controller.get().findViewById(R.id.recycler);
        recycler.getChildAt(row).performLongClick();
        // Entry 0 is Track info; its lookup is queued in `lookups` rather than run.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    }

    /**
     * Lets the lookups finish, then gives the visible texts of the open info dialog, null when
     * none is open.
     */
    private String infoShown() {
        do {
            // Settling first lets service and looper work queue any lookup.
            runner.settle();
            while (!lookups.isEmpty()) {
                // Held lookups run here in order, and their results post to the main looper.
                lookups.remove(0).run();
            }
        } while (!shadowOf(getMainLooper()).isIdle());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The progress dialog has no scrollview, so while only it shows, or after it is cancelled,
        // the answer is null.
        boolean open = dialog.isShowing() && dialog.findViewById(R.id.scrollview) != null;
        return open ? StartApp.texts(dialog.findViewById(R.id.scrollview)) : null;
    }

    @Test
    public void assetTrackShowsItsTagsAndDescription() throws IOException {
        // Tags go in before start, so they are in place when the lookup runs.
        tag(asset("morning_tone.wav"), "Ann Lark", "Dawn", null);
        start();
        trackInfo(0);
        // Fields without a tag leave their label out: no Year appears here.
        assertEquals("Morning Tone | Artist | Ann Lark | Album | Dawn | Description | A bright tone to start the day", infoShown());
    }

    @Test
    public void urlTrackShowsItsTagsOrOnlyItsOwnInfo() throws IOException {
        tag(base + "/one.mp3", "Bo", null, "1999");
        // The second track has no tags, so only its title and description show.
        start(base + "/one.mp3", "One", "", "download", base + "/two.mp3", "Two", "Plain", "download");
        trackInfo(0);
        assertEquals("One | Artist | Bo | Year | 1999", infoShown());
        trackInfo(1);
        assertEquals("Two | Description | Plain", infoShown());
    }

    @Test
    public void liveStreamShowsTheServersPageAndSkipsAServerThatFailed() throws IOException {
        // Traced by the assertion below: 12 current, 1 status, 30 peak, 100 max, 20 unique, 128
        // bitrate, then the song title with its commas.
        page = "<html><body>12,1,30,100,20,128,Song, with commas</body></html>";
        start(base + "/live", "Radio", "On air", "stream");
        trackInfo(0);
        assertEquals("Radio\n\nSong, with commas | Stream | Stream is online\nListeners: 12 of 100\n"
                + "Peak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps | Description | On air", infoShown());
        // From here the server answers 404.
        page = null;
        trackInfo(0);
        assertEquals("Radio | Description | On air", infoShown());
        trackInfo(0);
        assertEquals("Radio | Description | On air", infoShown());
        // Only two requests: after the 404, the third lookup does not ask that server again.
        assertEquals(Arrays.asList("/7.html", "/7.html"), asked);
    }

    @Test
    public void missingAssetShowsItsOwnInfoAndNoPendingTrackAToast() throws IOException {
        Audio587999 activity = start("missing.wav", "Gone", "Lost file", "asset");
        trackInfo(0);
        assertEquals("Gone | Description | Lost file", infoShown());
        // As a restore that had no lookup left would show it.
        activity.showDialog(3);
        // Idling shows the dialog, which with no lookup result toasts and closes.
        shadowOf(getMainLooper()).idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void cancellingTheProgressDialogDropsTheLookup() throws IOException {
        start();
        trackInfo(0);
        // The progress dialog is cancelled while its lookup is still held.
        ShadowDialog.getLatestDialog().cancel();
        // The held lookup still runs inside infoShown, but no info dialog opens.
        assertNull(infoShown());
    }

    @Test
    public void turningTheDeviceKeepsTheLookupAndTheDialog() throws IOException {
        // Sixty lines make the scrollview tall enough to scroll by 200 pixels.
        String album = "Side A\n".repeat(60);
        tag(asset("morning_tone.wav"), "Ann Lark", album, null);
        // A saved playlist is read again after the turn, so the new lookup starts without it.
        start("morning_tone.wav", "Morning", "Dawn chorus", "asset");
        trackInfo(0);
        // The activity is remade while the lookup is held; its result must reach the new activity.
        controller.recreate();
        String text = infoShown();
        assertEquals("Morning | Artist | Ann Lark | Album | " + album + " | Description | Dawn chorus", text);
        // This scroll position, set before the second turn, must be back after it.
        ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).scrollTo(0, 200);
        controller.recreate();
        assertEquals(text, infoShown());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // After recreate the dialog belongs to the new activity, not the old one.
        assertSame(controller.get(), dialog.getOwnerActivity());
        assertEquals(200, dialog.findViewById(R.id.scrollview).getScrollY());
    }

    @Test
    public void statusPageParsing() {
        // HTML tags in any case are stripped, spaces around numbers are allowed as in "0 ", and
        // after six numbers the rest is the song title, commas included.
        TrackInfo info = UrlLoader.parse("<HTML><body>3, 0 ,9,50,7,64,A, B,, C\n</body></HTML>");
        // The max listener count also fills streamListenerLimit, so 50 appears twice.
        assertEquals(Arrays.asList(3, 0, 9, 50, 50, 7, 64), Arrays.asList(info.currentListeners, info.status,
                info.peakListeners, info.maxListeners, info.streamListenerLimit, info.uniqueListeners, info.bitrate));
        assertEquals("A, B,, C", info.getSongTitle());
        // A sixth comma with nothing after it gives an empty title.
        assertEquals("", UrlLoader.parse("1,1,2,3,4,5,").getSongTitle());
        // Without the sixth comma there is no title field, and the page is rejected.
        assertNull(UrlLoader.parse("1,1,2,3,4,5"));
        // A non-number in a numeric field rejects the page.
        assertNull(UrlLoader.parse("1,1,x,3,4,5,Song"));
        assertNull(UrlLoader.parse("<html><body>Not found</body></html>"));
    }
}
