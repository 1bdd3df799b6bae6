/*
 * Tests the offline audio cache end to end: the row menu's download, play-and-download, cancel,
 * delete and reset entries, the AudioCacheService intents, and AudioCacheMap's merge and
 * serialisation. Each test starts an HttpServer on a free local port and saves a four-track
 * playlist that points at it. A local broadcast receiver turns every cache broadcast into a short
 * string in events, so a test can assert the exact order of status changes. ServiceRunner delivers
 * the started service intents when run() is called, and two latches let a test hold the "slow"
 * download halfway.
 */
package com.fenvera.songs.bryou;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static com.fenvera.songs.bryou.CacheItem.ItemStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The offline cache as the app drives it: the row menu's download entries and the cache service's
 * intents, against a local server on 127.0.0.1 that serves audio, a web page and a slow download.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Common prefix of every extra key the cache service puts on its intents and broadcasts.
     */
    private static final String X = "com.fenvera.songs.bryou.extra.";
    private static final byte[] AUDIO = new byte[20000];
    static {
        // A fixed seed makes the payload the same on every run, so a downloaded file can be
        // compared with it byte for byte.
        new java.util.Random(7).nextBytes(AUDIO);
    }
    /**
     * halfSent opens once the server has sent the first half of a /slow body; release lets that
     * body finish.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    /** The cache service's broadcasts, urls shortened to their file name, repeats dropped. */
    private final List<String> events = new ArrayList<>();
    private Application app;
    private ServiceRunner runner;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        network(ConnectivityManager.TYPE_WIFI);
        runner = new ServiceRunner(app);
        // Port 0 lets the system choose a free port, which base then reads back from the bound
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .html get a small page with a text/html type; every other path gets
            // AUDIO as audio/mpeg.
            boolean page = path.endsWith(".html");
            byte[] body = page ? "<html>Moved</html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                int half = 0;
                // For /slow paths the first 10000 bytes are flushed, halfSent is signalled, and
                // the handler blocks until release opens; half then marks where the remaining
                // write starts.
                if (path.startsWith("/slow")) {
                    half = body.length / 2;
                    out.write(body, 0, half);
                    out.flush();
                    halfSent.countDown();
                    release.await();
                }
                out.write(body, half, body.length - half);
            } catch (InterruptedException e) {
                // The handler may throw only IOException, so an interrupt while blocked is wrapped
                // in one.
                throw new IOException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // All four entries have the "download" type; their order fixes the row positions used
        // below: one 0, two 1, page 2, slow 3.
        PlaylistTest.save(app, PlaylistTest.playlist(PlaylistTest.KEY, base + "one.mp3", "One", "", "download",
                base + "two.mp3", "Two", "", "download", base + "page.html", "Page", "", "download",
                base + "slow.mp3", "Slow", "", "download"), System.currentTimeMillis());
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction("com.fenvera.songs.bryou.AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                // STATUS_CHANGE becomes "file STATUS"; any other action becomes "ACTION name",
                // taking the name from FILENAME, then FROM_URI, then FILE, with ": message"
                // appended when an error message is present.
                String event = action.equals("STATUS_CHANGE") ? name(intent.getStringExtra(X + "FILE")) + " " + intent.getStringExtra(X + "STATUS")
                        : action + " " + name(intent.hasExtra(X + "FILENAME") ? intent.getStringExtra(X + "FILENAME")
                        : intent.hasExtra(X + "FROM_URI") ? intent.getStringExtra(X + "FROM_URI") : intent.getStringExtra(X + "FILE"))
                        + (intent.hasExtra(X + "ERROR_MESSAGE") ? ": " + intent.getStringExtra(X + "ERROR_MESSAGE") : "");
                // Only consecutive duplicates are dropped, so a status repeated later still shows
                // up again.
                if (events.isEmpty() || !events.get(events.size() - 1).equals(event)) {
                    events.add(event);
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Opening release first lets a /slow handler still waiting on it return before the server
        // stops.
        release.countDown();
        server.stop(0);
    }

    private String name(String url) {
        // Values outside the server, such as "audio_cache.dat", are returned as they are.
        return url.startsWith(base) ? url.substring(base.length()) : url;
    }

    /** A connected network of the given type (mobile is metered); -1 for none. */
    private void network(int type) {
        // A null network info means no active connection; otherwise the network is CONNECTED and
        // available.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private ActivityController<Audio587999> launch() {
        ActivityController<Audio587999> controller = Robolectric.buildActivity(Audio587999.class).setup();
        // Delivers the service intents the activity started during setup, so the cache service is
        // loaded before a test goes on.
        runner.run();
        return controller;
    }

    /** Picks the entry of the given group from the row's context menu, as a long press offers it. */
    private static void select(Audio587999 activity, int group, int position) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Idling the main looper lets the RecyclerView lay its rows out again, so the view holder
        // lookup below finds the row.
        shadowOf(Looper.getMainLooper()).idle(); // lays the rows out again after a change
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        recycler.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // The first item of the wanted group is selected; a group the row's menu lacks fails
            // the test.
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                return;
            }
        }
        fail("no group " + group);
    }

    private AudioCacheService cache() {
        return runner.get(AudioCacheService.class);
    }

    private Intent download(String url) {
        return new Intent("com.fenvera.songs.bryou.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", url);
    }

    private File file(String name) {
        return new File(app.getFilesDir(), name);
    }

    private AudioCacheMap readCacheFile(String name) throws IOException {
        // The map is built with a null argument here, as the tests only read and write entries.
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new FileInputStream(file(name)))) {
            map.read(in);
        }
        return map;
    }

    private void writeCacheFile(String name, AudioCacheMap map) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file(name)))) {
            map.write(out);
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, idling the main looper each round so
        // posted callbacks run; the final assertion reports a condition that never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void downloadFromTheMenuOrByIntentStoresTheFileAndSavesTheCache() throws Exception {
        Audio587999 activity = launch().get();
        events.clear();
        // Group 12 is the row menu's download entry; position 0 is one.mp3.
        select(activity, 12, 0);
        runner.run();
        // One download moves through QUEUED and DOWNLOADING to DOWNLOADED, then the cache file is
        // saved.
        assertEquals(Arrays.asList("one.mp3 QUEUED", "one.mp3 DOWNLOADING", "one.mp3 DOWNLOADED", "DOWNLOADED one.mp3",
                "SAVED audio_cache.dat"), events);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache().getCachePath(base + "one.mp3")).toPath()));
        // The download notification is gone once the download ends.
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification));
        select(activity, 12, 0); // already there: no download, so the foreground is not entered
        runner.run();
        assertEquals("ALREADY_IN_CACHE one.mp3", events.get(events.size() - 1));
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification));

        // Changes count as unsaved only when they are later than the last save.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The download intent goes straight to the service, without the menu.
        app.startService(download(base + "two.mp3"));
        runner.run();
        assertTrue(cache().isCached(base + "two.mp3"));
        assertTrue(new File(cache().getCachePath(base + "two.mp3")).exists());
        // Reading the file back shows the save included two.mp3, which means the change counted as
        // later than the earlier save.
        assertTrue(readCacheFile("audio_cache.dat").isCached(base + "two.mp3"));
    }

    @Test
    public void playAndDownloadPlaysTheLocalFileAlsoWhenItIsAlreadyCached() {
        Audio587999 activity = launch().get();
        // two.mp3 is downloaded first, so the group 11 entry, play and download, can be checked on
        // a track that is still absent (row 0) and on one that is already cached (row 1).
        select(activity, 12, 1);
        select(activity, 11, 0);
        runner.run();
        AudioService player = runner.get(AudioService.class);
        assertEquals(base + "one.mp3", player.getCurrentItem().url);
        assertTrue(cache().isCached(base + "one.mp3"));
        // Not streaming means the player opened the downloaded file rather than the url.
        assertFalse(player.isStreaming());
        select(activity, 11, 1);
        runner.run();
        assertEquals(base + "two.mp3", player.getCurrentItem().url);
        assertFalse(player.isStreaming());
    }

    /** The slow track is cancelled while downloading, the next one while queued behind it. */
    @Test
    public void cancelWhileDownloadingOrQueuedLeavesNoFile() throws Exception {
        Audio587999 activity = launch().get();
        select(activity, 12, 3);
        select(activity, 12, 1);
        // Handed over one by one, so the cancels arrive while the slow download runs.
        FileDownloader downloader = runner.get(FileDownloader.class);
        // Start ids 1 and 2 match the two downloads queued above; delivering them here without
        // running the runner keeps the test thread free while the slow body is blocked.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // The server has now sent half of slow.mp3, so that download is in progress.
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Waits for the downloader to report progress above zero in its notification.
        waitFor(() -> shadowOf(notifications).getNotification(R.id.audio_download_notification)
                .extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        assertEquals("slow.mp3", progress.extras.getString(Notification.EXTRA_TEXT));
        // The progress maximum is the Content-Length of the response, 20000 bytes.
        assertEquals(AUDIO.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(DOWNLOADING, cache().getItem(base + "slow.mp3").status);

        // Group 13 is the cancel entry: slow.mp3 is downloading and two.mp3 is still queued behind
        // it.
        select(activity, 13, 3);
        select(activity, 13, 1);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 4);
        // The slow body is released only after both cancels have been handed over.
        release.countDown();
        runner.run();
        assertEquals(CANCELLED, cache().getItem(base + "slow.mp3").status);
        assertEquals(CANCELLED, cache().getItem(base + "two.mp3").status);
        // The cache directory ends up empty, so nothing is left from the half-written download.
        assertEquals(0, new File(cache().currentCacheMap.getCacheDirectory()).list().length);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void deleteFromCacheRemovesTheFileAndAGoneFileIsOnlyReset() throws Exception {
        Audio587999 activity = launch().get();
        select(activity, 12, 0);
        select(activity, 12, 1);
        runner.run();
        File one = new File(cache().getCachePath(base + "one.mp3"));
        // two.mp3's file is removed behind the cache's back while its entry still says cached.
        assertTrue(new File(cache().getCachePath(base + "two.mp3")).delete());
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(1).performClick();
        runner.run();
        // Clicking row 1 plays two.mp3, and with its file gone the player streams from the url.
        assertTrue("a gone file streams from its url", runner.get(AudioService.class).isStreaming());
        events.clear();
        // Group 19 is the delete entry, used on both rows.
        select(activity, 19, 0);
        select(activity, 19, 1);
        runner.run();
        assertFalse(one.exists());
        for (String url : new String[]{base + "one.mp3", base + "two.mp3"}) {
            assertFalse(cache().isCached(url));
            assertEquals(READY, cache().getItem(url).status);
        }
        assertTrue(events.contains("DELETED one.mp3"));
        // A delete whose file is already gone sends no DELETED event; the entry is only reset to
        // READY.
        assertFalse(events.contains("DELETED two.mp3"));
        // A delete that ends after the service was destroyed still removes the file.
        select(activity, 12, 0);
        runner.run();
        select(activity, 19, 0);
        // onDestroy runs before runner.run delivers the queued delete.
        cache().onDestroy();
        runner.run();
        assertFalse(one.exists());
    }

    @Test
    public void resetSetsTheStoredProgressToZero() {
        Audio587999 activity = launch().get();
        select(activity, 14, 0);
        runner.run();
        // Stored progress values are set directly on the service.
        cache().setItemValue(base + "one.mp3", 5000);
        cache().setItemValue(base + "two.mp3", 5000);
        // Group 18 is the reset entry; the values are checked without running the runner, so the
        // reset takes effect during the menu selection.
        select(activity, 18, 0);
        select(activity, 18, 1);
        assertEquals(0, cache().getItem(base + "one.mp3").value);
        assertEquals(0, cache().getItem(base + "two.mp3").value);
    }

    @Test
    public void connectionSavesTheHeldFileAndMergesTheActivityFileOnce() throws Exception {
        AudioCacheMap old = new AudioCacheMap(null);
        old.setStatus("old", DOWNLOADED);
        // A cache file written under the activity's name holds an entry "old" that the held map
        // lacks.
        writeCacheFile("Audio587999_cache.dat", old);
        cache().setCurrentFile("other.dat", false);
        cache().setItemStatus("held", READY);
        ActivityController<Audio587999> controller = launch();
        // Launching switches the service to audio_cache.dat and first saves the held entries to
        // other.dat.
        assertEquals("audio_cache.dat", cache().currentFileName);
        assertTrue(readCacheFile("other.dat").isLoaded("held"));
        assertTrue(cache().isLoaded("old"));
        // The merged activity file is deleted afterwards.
        assertFalse(file("Audio587999_cache.dat").exists());

        writeCacheFile("Audio587999_cache.dat", old);
        // The activity file is written again; after a restart it stays, because the merge runs
        // only once.
        controller.stop().restart();
        runner.run();
        assertTrue(file("Audio587999_cache.dat").exists());
    }

    /**
     * The activity is restarted so its sync task runs on connection with the playlist present:
     * first on a metered network, then on Wi-Fi.
     */
    @Test
    public void syncOnConnectionFixesEntriesAndRedrawsTheList() throws Exception {
        ActivityController<Audio587999> controller = launch();
        // one.mp3 is marked downloaded though no file exists, two.mp3 is QUEUED and page.html says
        // PLAYING.
        cache().setItemDownloaded(base + "one.mp3", true);
        cache().setItemStatus(base + "two.mp3", QUEUED);
        cache().setItemStatus(base + "page.html", PLAYING);
        int[] redraws = {0};
        ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter()
                .registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onChanged() {
                        redraws[0]++;
                    }
                });
        network(ConnectivityManager.TYPE_MOBILE);
        controller.stop().restart();
        runner.run();
        // On the metered network the sync clears the download flag whose file is missing and turns
        // PLAYING into STOPPED, while the queued download stays QUEUED.
        assertFalse(cache().isCached(base + "one.mp3"));
        assertEquals(STOPPED, cache().getItem(base + "page.html").status);
        assertEquals(QUEUED, cache().getItem(base + "two.mp3").status);
        // Counts the redraws up to the end of the restart that made fixes.
        int fixingRestart = redraws[0];

        network(ConnectivityManager.TYPE_WIFI);
        controller.stop().restart();
        runner.run();
        // On Wi-Fi the queued two.mp3 is downloaded.
        assertEquals(DOWNLOADED, cache().getItem(base + "two.mp3").status);
        // If the fixing restart redraws 2 times, the Wi-Fi restart may add only 1, for a total of
        // 3, and 2 == 3 - 2 + 1.
        assertEquals("only the restart with fixes redraws once more", fixingRestart, redraws[0] - fixingRestart + 1);
    }

    @Test
    public void refusalsAndADownloadForAnotherCacheFile() throws Exception {
        cache().setCurrentFile("other.dat", false);
        // A download that ends while other.dat is current is saved to that file.
        cache().onStartCommand(download(base + "two.mp3"), 0, 1);
        Audio587999 activity = launch().get();
        assertTrue(readCacheFile("other.dat").isCached(base + "two.mp3"));
        // After launch the service holds audio_cache.dat, so the entry from other.dat is not
        // loaded there.
        assertFalse(cache().isLoaded(base + "two.mp3"));
        assertTrue(events.contains("DOWNLOADED two.mp3"));

        // Position 2 is page.html, which the server sends as text/html.
        select(activity, 12, 2);
        runner.run();
        assertEquals(ERROR, cache().getItem(base + "page.html").status);
        assertTrue(events.contains("ERROR page.html: The server sent text/html, not audio"));
        // A refused download leaves no file behind.
        assertFalse(new File(cache().getCachePath(base + "page.html")).exists());

        network(-1);
        select(activity, 12, 0);
        // Without a network the download is refused at once: the status stays NONE and no service
        // is started.
        assertEquals(NONE, cache().getItem(base + "one.mp3").status);
        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void saveAndLoadIntents() throws Exception {
        launch();
        Intent save = new Intent("com.fenvera.songs.bryou.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(X + "ONLY_IF_CHANGED", true);
        app.startService(save);
        runner.run();
        // Nothing has changed since launch, so no cache file is written.
        assertFalse(file("audio_cache.dat").exists());
        cache().setItemStatus("changed", READY);
        app.startService(save);
        runner.run();
        assertTrue(readCacheFile("audio_cache.dat").isLoaded("changed"));
        // A change made after a running save wrote the map is saved by the next save.
        cache().saveCache("audio_cache.dat");
        // The short sleep keeps the saver's run apart in time from the later change.
        Thread.sleep(5);
        // saveCache started AudioCacheSaver; its intent is handled directly here, before the
        // "during" change.
        runner.get(AudioCacheSaver.class).onHandleIntent(shadowOf(app).getNextStartedService());
        cache().setItemStatus("during", READY);
        app.startService(save);
        runner.run();
        assertTrue(readCacheFile("audio_cache.dat").isLoaded("during"));

        AudioCacheMap disk = new AudioCacheMap(null);
        disk.setStatus("loaded", DOWNLOADED);
        writeCacheFile("audio_cache.dat", disk);
        app.startService(new Intent("com.fenvera.songs.bryou.AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class));
        runner.run();
        // LOAD_CACHE merges the file into the held map: "loaded" comes from disk and "changed"
        // stays from memory.
        assertTrue(cache().isLoaded("loaded"));
        assertTrue(cache().isLoaded("changed"));
        assertTrue(events.contains("LOADED audio_cache.dat"));
    }

    /** This map's entries stay, except where only the other map's entry holds a download. */
    @Test
    public void mergeAddsMissingEntriesAndPrefersDownloads() {
        AudioCacheMap map = new AudioCacheMap(null);
        AudioCacheMap other = new AudioCacheMap(null);
        map.setStatus("a", READY);
        other.setStatus("a", ERROR);
        map.setStatus("b", QUEUED);
        other.setDownloaded("b", true);
        other.setStatus("c", PAUSED);
        map.mergeFrom(other);
        // "a" keeps this map's READY over the other map's ERROR.
        assertEquals(READY, map.getStatus("a"));
        // "b" is QUEUED here but downloaded in the other map, so the download wins.
        assertTrue(map.isCached("b"));
        // "c" exists only in the other map and is added with its status.
        assertEquals(PAUSED, map.getStatus("c"));
    }

    @Test
    public void savedMapReadsBackEqual() throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setStatus("a", PAUSED);
        map.setValue("a", 42);
        map.setDownloaded("b", true);
        map.setTempPath("b", "/somewhere/b.mp3");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        map.write(new DataOutputStream(bytes));
        AudioCacheMap read = new AudioCacheMap(null);
        read.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        for (String key : new String[]{"a", "b"}) {
            CacheItem item = map.getItem(key);
            CacheItem copy = read.getItem(key);
            // Status, pinned flag, file path and value must all survive a write followed by a
            // read.
            assertEquals(Arrays.asList(item.status, item.pinned, item.filePath, item.value),
                    Arrays.asList(copy.status, copy.pinned, copy.filePath, copy.value));
        }
        // Keys never written stay absent after reading.
        assertFalse(read.isLoaded("c"));
    }
}
