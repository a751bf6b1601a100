/*
 * Robolectric tests that drive SetRingtoneService only through its intent extras and observe it
 * through local broadcasts and the content resolver. run() registers a receiver for the success
 * and error actions, runs the service's work on the test thread, and drains the main looper so
 * queued broadcasts arrive. It then unregisters the receiver. The results list gathers action
 * suffixes in arrival order across every run in one test. Checks are made against the stored
 * default sound URI, the bytes written to a registered media entry and that entry's columns.
 */
package com.evnelia.moba.ml.yuassana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService installs a screen's asset clip as each of the three default sounds. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Every action and extra key starts with this prefix, and the receiver strips it, so results
     * hold bare names such as "RINGTONE_SET" or "ERROR".
     */
    private static final String PREFIX = "com.evnelia.moba.ml.yuassana.SetRingtoneService.";
    private static final String FOLDER = "Audio318248/playlist_771580_688754_318248";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();

    private void run(AudioItem item, int type) {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // IntentFilter matching requires each category an intent carries to be in the filter, so
        // broadcasts tagged with the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent.getAction().substring(PREFIX.length()));
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", FOLDER)
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // handleIntent runs the service's work synchronously here, so the copy and the settings
        // write are done before the looper is idled.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // LocalBroadcastManager delivers through a main-looper handler, so without idling here
        // results would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        // Left registered, a receiver from an earlier run would record each later broadcast again,
        // giving duplicate entries.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundFromAnAssetClip() {
        AudioItem clip = new AudioItem("track1.mp3", "Track one", "", AudioItem.SourceType.ASSET);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {"is_ringtone", "is_notification", "is_alarm"};
        // Each pass inserts a new media row, so the entries are numbered 1, 2 and 3 in order, with
        // ringtone first.
        for (int i = 0; i < types.length; i++) {
            // Proves the default for this type starts unset, so the later equality can only come
            // from this pass.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, types[i]));
            // The media store hands out entry i + 1; the copy written to it is kept here.
            Uri entry = Uri.parse("content://media/external/audio/media/" + (i + 1));
            ByteArrayOutputStream copy = new ByteArrayOutputStream();
            // The shadow resolver hands this stream to whoever opens an output stream on the
            // entry, so copy receives whatever the service writes.
            shadowOf(context.getContentResolver()).registerOutputStream(entry, copy);
            run(clip, types[i]);
            // Removing the head leaves results empty for the next pass, so each pass checks only
            // its own broadcast.
            assertEquals("RINGTONE_SET", results.remove(0));
            assertEquals(entry, RingtoneManager.getActualDefaultRingtoneUri(context, types[i]));
            assertEquals(993, copy.size());
            try (Cursor row = context.getContentResolver().query(entry, null, null, null, null)) {
                row.moveToFirst();
                assertEquals("Track one", row.getString(row.getColumnIndexOrThrow("title")));
                for (String flag : flags)
                    assertEquals(flag, flag.equals(flags[i]) ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(flag)));
            }
        }
    }

    @Test
    public void missingClipBroadcastsAnErrorAndSetsNothing() {
        run(new AudioItem("none.mp3", "None", "", AudioItem.SourceType.ASSET), RingtoneManager.TYPE_ALARM);
        // The list printed whole proves exactly one broadcast, the error, and no success.
        assertEquals("[ERROR]", results.toString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
