/*
 * Each intent runs on the IntentService worker thread. onHandleIntent reads the item, folder and
 * type extras, and install copies the stream chosen by open into a new media store entry. The
 * returned uri becomes the default sound of that type. Exactly one broadcast follows each intent,
 * its action being PREFIX plus the outcome.
 */
package com.evnelia.moba.ml.yuassana;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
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
 * Installs a track as the default ringtone, notification or alarm sound (RINGTONE_TYPE 1, 2 or 4):
 * copies it to the public folder of that kind, adds it to the media store and sets it; then
 * broadcasts RINGTONE_SET, or ERROR on failure.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Shared start of every extra key and broadcast action; the success action is this prefix
     * followed by RINGTONE_SET.
     */
    private static final String PREFIX = "com.evnelia.moba.ml.yuassana.SetRingtoneService.";

    public SetRingtoneService() {

        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Starts as the error action, so any caught exception leaves it in place, and the
        // broadcast after the try goes out on both outcomes.
        String result = PREFIX + "ERROR";
        try {
            // A missing item makes install throw a NullPointerException, which the catch turns
            // into the ERROR broadcast.
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            Uri uri = install(item, folder == null ? "" : folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = PREFIX + "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            Log.w("SetRingtoneService", "Unable to set the sound", e);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    /**
     * Copies the item's sound to the public folder of type and returns its media store entry. From
     * Android 10 the media store writes the file; before, the file is written and then listed.
     */
    private Uri install(AudioItem item, String folder, int type) throws IOException {

        // Any type other than alarm or notification is stored under the ringtones folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The playlist folder is part of the name: the tracks of different screens share file names.
        String name = Uri.parse(item.uri).getLastPathSegment();
        // For folder "a/b" and uri ".../song.mp3" the name is "a_b_song.mp3"; replacing slashes
        // keeps the folder from adding directory levels.
        name = folder.isEmpty() ? name : folder.replace('/', '_') + "_" + name;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && !item.title.isEmpty() ? item.title : name);
        // The MIME type comes from the name's extension, "mp3" giving "audio/mpeg"; an unknown
        // extension leaves the column unset.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        if (mimeType != null)
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // These flags decide which system sound list shows the entry; IS_MUSIC false keeps it out
        // of music listings.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        try (InputStream in = open(item, folder)) {
            Uri uri;
            OutputStream out;
            // From Android 10 the row is inserted first with a relative path and the media store
            // supplies the stream; a null uri means no stream and fails before any copying.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = uri != null ? getContentResolver().openOutputStream(uri) : null;
            } else {
                // Before Android 10 the file is written to an absolute path recorded in the DATA
                // column, and the row is inserted only after the stream opens.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new IOException("Cannot create " + dir);
                File file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                out = new FileOutputStream(file);
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            if (out == null)
                throw new IOException("Media store refused " + name);
            try (OutputStream copy = out) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop; with an 8 KB
                // buffer it never returns 0.
                for (int n; (n = in.read(buffer)) > 0; )
                    copy.write(buffer, 0, n);
            }
            // Checked after the copy, so on the older path the file stream is closed by the try
            // before the exception.
            if (uri == null)
                throw new IOException("Media store refused " + name);
            return uri;
        }
    }

    /**
     * Takes the first source that applies: a bundled asset under folder (folder "a" and uri
     * "x.mp3" open "a/x.mp3"), a cached copy when getCachedPath is not empty, a download from a
     * remote uri, else the local file at the uri's path.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {

        if (item.isAsset())
            return getAssets().open(folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        String cachedPath = AudioService.getCachedPath(item);
        if (!cachedPath.isEmpty())
            return new FileInputStream(cachedPath);
        if (item.isRemote())
            return new URL(item.uri).openStream();
        return new FileInputStream(Uri.parse(item.uri).getPath());
    }
}
