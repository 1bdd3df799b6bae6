/*
 * Drives the app's long-press menu on playlist rows under Robolectric and checks what setting a
 * ringtone, notification or alarm sound leaves behind: a row in the in-memory MediaStore provider,
 * a copied file in the public sound folder, and the default sound URI in settings. setUp wires
 * that provider, a local HTTP server that serves the download bytes, and a local broadcast
 * receiver that records the service's outcome names. Each test starts the activity, picks menu
 * entries with pick(), answers dialogs with answer() or answerStorage(), and lets ServiceRunner
 * deliver the service starts before it asserts. The share tests read the last ACTION_SEND intent
 * instead.
 */
package com.fenvera.songs.bryou;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Ringtone, notification and alarm sounds through the row's context menu, the permission steps
 * and SetRingtoneService, and sharing from a row or the options menu.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The one runtime permission the storage requests must name; answerStorage asserts that each
     * request holds exactly this one.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Every path of the local server returns these bytes, so a downloaded sound can be compared
     * byte for byte with what was served.
     */
    private static final byte[] SERVED = "served audio".getBytes(StandardCharsets.UTF_8);

    private Application app;
    private ServiceRunner runner;
    /**
     * Set by start(); pick, answer, answerStorage and shared all read it, so they must follow a
     * start() call.
     */
    private Audio587999 activity;
    private HttpServer server;
    private String base;
    /**
     * Created per test instance, so every test begins with no rows; setUp registers this same
     * object under both authorities.
     */
    private final MediaStoreStandIn media = new MediaStoreStandIn();
    /**
     * Suffixes of the received outcome actions in order of arrival, such as "RINGTONE_SET" or
     * "ERROR".
     */
    private final List<String> broadcasts = new ArrayList<>();

    /**
     * MediaStore's stand-in: it keeps the rows added and answers their MIME type, which
     * RingtoneManager checks (under the user-qualified authority "0@media") before taking a sound.
     */
    static class MediaStoreStandIn extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Rows are only appended: delete and update below change nothing, so the list only
            // grows within a test.
            rows.add(values);
            // The new row's id is its 1-based position: the first insert gets id 1, the second id
            // 2.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Reverses the numbering of insert: id 1 reads rows[0]. An id that was never inserted
            // throws rather than answering null.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        runner = new ServiceRunner(app);
        // Mounted storage lets the set-sound steps go ahead; refusalsToastWhyAndSetNothing
        // switches it to read-only to see the refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // write-settings then follows the permission, as for an app that was never granted it
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        // Both registrations hand out the same instance, so rows inserted through either authority
        // are seen by getType and by assertSound.
        ShadowContentResolver.registerProviderInternal("media", media);
        ShadowContentResolver.registerProviderInternal("0@media", media);
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The declared length equals the body, so a client reading to the end gets exactly
            // SERVED.
            exchange.sendResponseHeaders(200, SERVED.length);
            exchange.getResponseBody().write(SERVED);
            // Closing the exchange ends the response; the same handler answers any path under "/".
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Only the two outcome actions are recorded; other local broadcasts do not match this
        // filter.
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // An intent matches only if every category it carries is in the filter, so this lets
        // outcome broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Actions are the service's class name, one separator character, then the outcome,
                // so cutting the name length plus one leaves for example "RINGTONE_SET".
                broadcasts.add(intent.getAction().substring(SetRingtoneService.class.getName().length() + 1));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        server.stop(0);
    }

    private void grant(String... permissions) {
        // Grants hold for the rest of the test; refusalsToastWhyAndSetNothing shows
        // denyPermissions taking one back.
        shadowOf(app).grantPermissions(permissions);
    }

    /**
     * A playlist of the given tracks (url, title, description, type word: four each).
     */
    private static Playlist tracks(String... fields) {
        // Fields come in groups of four, so twelve strings make three tracks, all saved under
        // PlaylistTest.KEY.
        return PlaylistTest.playlist(PlaylistTest.KEY, fields);
    }

    /**
     * Starts the app on the playlist, saved as the activity's playlist file, or on the shipped one.
     */
    private void start(Playlist playlist) throws Exception {
        if (playlist != null) {
            PlaylistTest.save(app, playlist, System.currentTimeMillis());
        }
        // setup() takes the activity through create, start and resume, so its views and recycler
        // rows exist when this returns.
        activity = Robolectric.buildActivity(Audio587999.class).setup().get();
        // Delivers the service starts the launch recorded, so work the activity set off has
        // finished before the test acts on it.
        runner.run();
    }

    /**
     * Gives the tracks, in order, an artist, album and year each: "artist,album,year", "" for none.
     */
    private static Playlist details(Playlist playlist, String... details) {
        for (int i = 0; i < details.length; i++) {
            // The limit -1 keeps trailing empty fields: "Band,Album," splits into three parts with
            // an empty year, so parts[2] exists for any detail with two commas.
            String[] parts = details[i].split(",", -1);
            // Details apply by index from the first track; tracks past the last detail keep
            // theirs.
            AudioItem item = playlist.getItem(i);
            item.artist = parts[0];
            item.album = parts[1];
            item.year = parts[2];
        }
        return playlist;
    }

    /**
     * Long-presses the row and picks the context menu's entry with that title, as a user does;
     * false when the menu does not offer it.
     */
    private boolean pick(int position, int title) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // The position is a child index of the recycler, so only rows that are laid out can be
        // picked.
        recycler.getChildAt(position).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = menu.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Entries are matched by their displayed text, so the title passed must be the same
            // string resource that labels the menu item.
            if (activity.getString(title).equals(list.getItemAtPosition(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                // Idling the main looper runs what the click posted, such as a dialog the chosen
                // entry opens.
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
        }
        return false;
    }

    /**
     * Answers the permission dialog now showing, after checking its message: OK, or cancel.
     */
    private void answer(int message, boolean ok) {
        // Permission dialogs are support-library AlertDialogs, unlike the framework one that
        // pick() reads, hence the different cast.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Checking the message first makes sure the dialog answered is the expected one, such as
        // the storage explanation rather than the write-settings prompt.
        assertEquals(activity.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        if (ok) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            // Cancelling is the refusal here;
            // storageRequestContinuesWithTheSameTrackOnlyWhenGranted expects no system request
            // after it.
            dialog.cancel();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Answers the system's storage request the app made last, as the system's dialog would.
     */
    private void answerStorage(int requestCode, int result) {
        // Taking the next request consumes it, so each is answered once; the tests expect code 1
        // after the ringtone entry, 2 after the notification entry and 3 after the alarm entry.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[]{STORAGE}, names);
        // The result carries the names and a one-element result array, as the system's permission
        // screen returns them; the real grant state is set separately with grant(), so the app's
        // own permission check agrees with the answer.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        // Runs the service start that a granted answer leads to, so the sound is in place when the
        // test asserts.
        runner.run();
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = app.getAssets().open(name)) {
            // The expected bytes for an asset track come from the same assets the app copies from.
            return in.readAllBytes();
        }
    }

    /**
     * The type's default sound is a new MediaStore row of that kind whose file, in the type's
     * public folder, holds the audio. Types: 1 ringtone, 2 notification, 4 alarm.
     */
    private void assertSound(int type, byte[] audio) throws Exception {
        // The default is read back from settings, which the app can write only with write-settings
        // granted.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // With the id removed, the URI must be the external audio table itself.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentUris.removeId(uri));
        // The id maps back to a row as in getType: id 3 is rows[2].
        ContentValues row = media.rows.get((int) ContentUris.parseId(uri) - 1);
        // The type indexes a key array with null at 0 and 3, so TYPE_ALARM (4) reads IS_ALARM;
        // that flag must be true on the row.
        assertTrue(row.getAsBoolean(new String[]{null, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, null, MediaStore.Audio.AudioColumns.IS_ALARM}[type]));
        File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        // The same indexing picks the folder: TYPE_NOTIFICATION (2) expects the file directly in
        // the public DIRECTORY_NOTIFICATIONS folder.
        assertEquals(Environment.getExternalStoragePublicDirectory(new String[]{null, Environment.DIRECTORY_RINGTONES,
                Environment.DIRECTORY_NOTIFICATIONS, null, Environment.DIRECTORY_ALARMS}[type]), file.getParentFile());
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
    }

    private void assertNothingSet() {
        // Both checks are needed: ServiceRunner removes the starts it delivers, so an empty queue
        // alone does not show that no service ran; the empty provider shows nothing was inserted.
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(media.rows.isEmpty());
    }

    /**
     * The text of the share intent the app sent last.
     */
    private String shared() {
        // Each call consumes one started activity, so calling shared() once per share reads the
        // intents in turn.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String listeningTo(String text) {
        // Expected texts go through the app's own listening_to format, so they follow whatever
        // that resource says.
        return activity.getString(R.string.listening_to, text);
    }

    @Test
    public void eachEntryMakesTheTracksCopyTheDefaultSoundOfItsType() throws Exception {
        // With both permissions granted up front, every pick goes straight to the service without
        // dialogs.
        grant(Manifest.permission.WRITE_SETTINGS, STORAGE);
        start(tracks("morning_tone.wav", "Morning Tone", "", "asset", base + "two.wav", "Two", "",
                "download", base + "three.wav", "Three", "", "download"));
        // The cache map exists only once start() has run the cache service.
        AudioCacheMap cache = AudioCacheService.findCacheMap("audio_cache.dat");
        // Marking the third track downloaded with a file already written makes the app copy the
        // cached file instead of fetching SERVED.
        String cached = cache.createTempPath(base + "three.wav");
        new File(cached).getParentFile().mkdirs();
        Files.write(new File(cached).toPath(), "cached audio".getBytes(StandardCharsets.UTF_8));
        cache.setTempPath(base + "three.wav", cached);
        cache.setDownloaded(base + "three.wav", true);

        int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        // Row i gets entry i: row 0 a ringtone from its asset, row 1 a notification sound by
        // download, row 2 an alarm from the cache.
        for (int i = 0; i < 3; i++) {
            pick(i, entries[i]);
            runner.run();
        }
        // a step that fails reports it and leaves the sound as it was
        server.stop(0);
        // With the server down, row 1's download fails, so the alarm stays the cached audio set
        // just before.
        pick(1, R.string.audio_context_menu_alarm_sound);
        runner.run();

        // Four outcomes in the order of the picks: three successes, then the error.
        assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET, ERROR]", broadcasts.toString());
        assertSound(RingtoneManager.TYPE_RINGTONE, asset("morning_tone.wav"));
        assertSound(RingtoneManager.TYPE_NOTIFICATION, SERVED);
        assertSound(RingtoneManager.TYPE_ALARM, "cached audio".getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void storageRequestContinuesWithTheSameTrackOnlyWhenGranted() throws Exception {
        grant(Manifest.permission.WRITE_SETTINGS);
        // With rationale on, the app shows its own explanation before asking the system.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        start(null);

        pick(2, R.string.audio_context_menu_alarm_sound);
        answer(R.string.file_save_permission_request, false);
        // Cancelling the explanation leads to no system request at all.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        pick(2, R.string.audio_context_menu_alarm_sound);
        answer(R.string.file_save_permission_request, true);
        // The alarm entry's request is denied, so nothing is started or inserted.
        answerStorage(3, PackageManager.PERMISSION_DENIED);
        assertNothingSet();

        // Without rationale the notification entry asks the system at once, with no explanation
        // dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        pick(1, R.string.audio_context_menu_notification_sound);
        // Granted before answering, so the app's check after the result passes as well.
        grant(STORAGE);
        answerStorage(2, PackageManager.PERMISSION_GRANTED);
        // Row 1 of the shipped playlist yields the evening_tone.wav asset.
        assertSound(RingtoneManager.TYPE_NOTIFICATION, asset("evening_tone.wav"));
    }

    @Test
    public void writeSettingsScreenComesFirstAndContinuesOnlyWhenGranted() throws Exception {
        grant(STORAGE);
        start(null);
        // The same steps run twice: first the settings screen returns without the grant, then with
        // it.
        for (boolean granted : new boolean[]{false, true}) {
            pick(0, R.string.audio_context_menu_ringtone);
            answer(R.string.write_settings_permission_request, true);
            ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());
            // The settings screen is opened for this app by a package: URI.
            assertEquals("package:com.fenvera.songs.bryou", screen.intent.getDataString());
            assertEquals(50, screen.requestCode);
            if (granted) {
                grant(Manifest.permission.WRITE_SETTINGS);
            }
            // The screen returns RESULT_OK in both rounds; only the permission state tells them
            // apart, so the first round must set nothing.
            shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, null);
            runner.run();
            if (!granted) {
                assertNothingSet();
            }
        }
        // Only the second round reached the service, setting the ringtone from row 0's asset.
        assertSound(RingtoneManager.TYPE_RINGTONE, asset("morning_tone.wav"));
    }

    @Test
    public void refusalsToastWhyAndSetNothing() throws Exception {
        grant(Manifest.permission.WRITE_SETTINGS, STORAGE);
        start(tracks("morning_tone.wav", "Morning Tone", "", "asset", base + "live", "Live", "", "stream"));

        // Read-only storage is refused with a toast before any permission step.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        pick(0, R.string.audio_context_menu_notification_sound);
        assertEquals("No writable storage to set the notification sound", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Row 1 has the stream type, which is refused for any sound type.
        pick(1, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());

        // The entry is not offered without a phone; a request made before is refused at its end.
        shadowOf(app).denyPermissions(STORAGE);
        // Storage is denied, so the ringtone entry opens a system request with code 1 that stays
        // open.
        pick(0, R.string.audio_context_menu_ringtone);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The phone type changes while that request is still open.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        grant(STORAGE);
        // The granted answer then ends in the wifi toast instead of a ringtone.
        answerStorage(1, PackageManager.PERMISSION_GRANTED);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // With no phone the menu no longer lists the ringtone entry, so pick returns false.
        assertFalse(pick(0, R.string.audio_context_menu_ringtone));
        assertNothingSet();
    }

    @Test
    public void shareOnARowSendsTitleWithTheDetailsThereAreAndWebUrl() throws Exception {
        // One detail string per track: an empty artist, album or year drops only that part from
        // the parentheses.
        start(details(tracks(base + "a", "A", "", "download", "morning_tone.wav", "Asset", "", "asset",
                base + "b", "B", "", "download", base + "c", "C", "", "download", base + "d", "", "", "download"),
                "Band,Album,1999", ",Album,1999", "Band,,1999", "Band,Album,", "Band,Album,1999"));
        List<String> texts = new ArrayList<>();
        // Each of the five rows is shared in turn, and each share's text is read before the next.
        for (int i = 0; i < 5; i++) {
            pick(i, R.string.audio_context_menu_share);
            texts.add(shared());
        }
        // an asset's file name is no web address; without a title only the url is left
        assertEquals(Arrays.asList(listeningTo("A (Band, Album, 1999) " + base + "a"),
                listeningTo("Asset (Album, 1999)"), listeningTo("B (Band, 1999) " + base + "b"),
                listeningTo("C (Band, Album) " + base + "c"), listeningTo(base + "d")), texts);
    }

    @Test
    public void shareItemSendsWhatPlaysElseTheCurrentTrackElseTheTitle() throws Exception {
        // Only the artist is given, so the details read "(Band)".
        start(details(tracks(base + "one.mp3", "One", "", "download"), "Band,,"));
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Before anything plays or is current, share falls back to the activity title.
        menu.performIdentifierAction(R.id.share, 0);
        assertEquals(listeningTo(activity.getString(R.string.Audio587999_activity_title)), shared());

        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0).performClick();
        // Delivers the start the row click recorded, so the track is playing when share is
        // pressed.
        runner.run();
        menu.performIdentifierAction(R.id.share, 0);
        // While playing, the URL follows the formatted text instead of sitting inside it, and no
        // details appear.
        assertEquals(listeningTo("One") + " " + base + "one.mp3", shared());

        // After stop the track stays current, so share sends its title, details and URL inside
        // listening_to.
        menu.performIdentifierAction(R.id.stop, 0);
        runner.run();
        menu.performIdentifierAction(R.id.share, 0);
        assertEquals(listeningTo("One (Band) " + base + "one.mp3"), shared());
    }
}
