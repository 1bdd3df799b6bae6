/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent copies the track
 * with copyAudio, which picks its source through openAudio, then registers the copy through
 * addToMediaStore, and only then sets the system default to the new entry. result starts as ERROR
 * and becomes RINGTONE_SET only after every step has returned, so any failure still sends exactly
 * one broadcast.
 */
package com.fenvera.songs.bryou;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes one track the default ringtone, notification sound or alarm sound. Audio587999.setAsSound
 * starts it once write-settings and storage access are granted. The track's audio is copied into
 * the public folder of its type on external storage, because the system plays sounds from
 * MediaStore entries, which must outlive this app's assets and cache. The activity hears the end
 * through LocalBroadcastManager: RINGTONE_SET, or ERROR when any step failed.
 */
public class SetRingtoneService extends IntentService {

    /**
     * AUDIO_ITEM, AUDIO_FOLDER and RINGTONE_TYPE are extra keys of the starting intent;
     * RINGTONE_SET and ERROR are actions of the result broadcast, so a receiver must register for
     * both to hear every outcome.
     */
    static final String AUDIO_ITEM = "com.fenvera.songs.bryou.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.fenvera.songs.bryou.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.fenvera.songs.bryou.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "com.fenvera.songs.bryou.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.fenvera.songs.bryou.SetRingtoneService.ERROR";

    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        // A missing type extra falls back to TYPE_RINGTONE, which also selects the Ringtones
        // folder.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String result = ERROR;
        try {
            // A null item, or a url with no last path segment, throws a RuntimeException in
            // copyAudio that the catch turns into ERROR.
            File file = copyAudio(item, intent.getStringExtra(AUDIO_FOLDER), type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, addToMediaStore(file, item, type));
            result = RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Could not set the sound", e);
        }
        Intent broadcast = new Intent(result);
        // An IntentFilter matches only if it lists every category of the intent, so a receiver's
        // filter must include CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The copy keeps the file name of the track's url in the folder of its type, for example
     * "a.mp3" in Notifications.
     */
    private File copyAudio(AudioItem item, String folder, int type) throws IOException {
        File directory = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
        // When the folder cannot be created, the FileOutputStream below throws
        // FileNotFoundException, an IOException, and the service reports ERROR.
        directory.mkdirs();
        File file = new File(directory, Uri.parse(item.url).getLastPathSegment());
        // An existing file of the same name is overwritten, and try-with-resources closes both
        // streams even when a read or write throws.
        try (InputStream in = openAudio(item, folder); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            // read may fill less than the buffer, so only count bytes are written; -1 marks the
            // end of the stream.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        return file;
    }

    /**
     * An asset is opened relative to the playlist's folder, as the activity opens it ("" or null
     * is the root of assets/). Other tracks come from the shared cache when it holds them, and
     * are downloaded otherwise.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String fileName = item.url;
            // Example: url a.mp3 with folder pack opens pack/a.mp3.
            if (folder != null && !"".equals(folder)) {
                fileName = folder + "/" + fileName;
            }
            return getAssets().open(fileName);
        }
        AudioCacheMap cacheMap = AudioCacheService.findCacheMap("audio_cache.dat");
        // A null map or an uncached url falls through to the network download below.
        if (cacheMap != null && cacheMap.isCached(item.url)) {
            return new FileInputStream(cacheMap.getPath(item.url));
        }
        // This download is not added to the shared cache; only the ringtone copy keeps the audio.
        return new URL(item.url).openStream();
    }

    /**
     * An older entry for the same file is removed first, because MediaStore keeps one entry per
     * path and would refuse the new one, for example when a track is set twice.
     */
    private Uri addToMediaStore(File file, AudioItem item, int type) throws IOException {
        String path = file.getAbsolutePath();
        // the copy is on external storage
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Example: a.mp3 gives extension mp3 and type audio/mpeg; an extension MimeTypeMap does
        // not know gives null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName())));
        // For each of the three known types exactly one flag is true, matching the folder
        // getDirectoryName chose.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        // insert returns the content uri of the new row, which onHandleIntent then stores as the
        // default.
        Uri uri = getContentResolver().insert(contentUri, values);
        if (uri == null) {
            // a null uri would clear the user's sound instead of setting it
            throw new IOException("MediaStore did not add " + path);
        }
        return uri;
    }

    private static String getDirectoryName(int type) {
        // TYPE_NOTIFICATION and TYPE_ALARM get their own folders; TYPE_RINGTONE and any other
        // value fall to Ringtones.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
