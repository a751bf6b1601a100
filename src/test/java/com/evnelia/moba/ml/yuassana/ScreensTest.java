/*
 * Builds each launcher audio screen with Robolectric and runs it against one AudioService instance
 * living in the same test. The screens are read from screens.xml, keeping only those whose class
 * loads. Before each test, the service is created and registered as the binder that bindService
 * returns, and every asset clip is made to report a 3 s length. Screens start the service by
 * intent, and deliver() feeds those intents to that same instance, so the screen and the test
 * observe one player. After acting, each step idles the main looper so posted UI updates have run
 * before views are read.
 */
package com.evnelia.moba.ml.yuassana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Every audio screen of the launcher (R.array.MainActivity_screens) that is on the classpath,
 * opened as the launcher opens it: its list shows its tracks, and a tapped track plays through
 * AudioService.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() throws Exception {
        // Relative to the working directory, like the source scan in PlaylistManagersTest.
        String xml = new String(Files.readAllBytes(Paths.get("src/main/res/values/screens.xml")), StandardCharsets.UTF_8);
        // DOTALL lets "." run across the line breaks inside the array, and the lazy match stops at
        // its first closing tag.
        Matcher array = Pattern.compile("<string-array name=\"MainActivity_screens\">(.*?)</string-array>", Pattern.DOTALL).matcher(xml);
        // Fails the whole parameter lookup if the launcher array isn't in the file.
        assertTrue(array.find());
        List<Object[]> screens = new ArrayList<>();
        // Group 1 is the full class name and group 2 its last part, e.g.
        // "com.evnelia.moba.ml.yuassana.Audio324094" gives "Audio324094"; items not ending in
        // "Audio" plus digits are skipped.
        Matcher item = Pattern.compile("<item>([\\w.]+\\.(Audio\\d+))</item>").matcher(array.group(1));
        while (item.find()) {
            try {
                // Passing false only checks that the class exists, without running its static
                // initializers.
                Class.forName(item.group(1), false, ScreensTest.class.getClassLoader());
                screens.add(new Object[]{item.group(2)});
            } catch (ClassNotFoundException notJoinedYet) {
                // not compiled yet
            }
        }
        return screens;
    }

    private final String screenName;
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> serviceController;
    private ActivityController<? extends Activity> screenController;
    private AudioService service;
    private Activity screen;
    private String[] titles;

    public ScreensTest(String screenName) {
        this.screenName = screenName;
    }

    @Before
    public void openScreen() throws Exception {
        // Every asset clip plays for 3 s.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset clip");
        // Every file-descriptor data source becomes the one key "asset clip", so this single media
        // info (3000 ms long, no preparation delay) covers every asset track; the "0:03" checked
        // later comes from it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset clip"), new ShadowMediaPlayer.MediaInfo(3000, 0));
        serviceController = Robolectric.buildService(AudioService.class).create();
        service = serviceController.get();
        // Makes bindService for AudioService hand back this instance's binder, so the screen
        // controls the same service the test inspects.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent()));
        // The expected titles come from the screen's own array, e.g. "Audio324094_track_titles".
        titles = app.getResources().getStringArray(app.getResources().getIdentifier(screenName + "_track_titles", "array", app.getPackageName()));
        // setup runs create, start and resume; the idle after it lets the posted bind callback and
        // the first UI updates run.
        screenController = Robolectric.buildActivity(Class.forName("com.evnelia.moba.ml.yuassana." + screenName).asSubclass(Activity.class)).setup();
        screen = screenController.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void closeScreen() {
        // The screen is taken down before the service, through the full pause, stop and destroy
        // sequence.
        screenController.pause().stop().destroy();
        serviceController.destroy();
    }

    /** Hands the intents the screen started to AudioService, as the system would. */
    private void deliver() {
        Intent intent;
        // Drains every queued started-service intent; only AudioService ones are handed on, the
        // rest are dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName()))
                service.onStartCommand(intent, 0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private RecyclerView list() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // measure(0, 0) asks for an unspecified size; the layout at 1080 x 1920 then makes the row
        // views that getChildAt reaches.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Buttons act by starting AudioService, so each click is followed by a delivery.
        deliver();
    }

    private String playing() {
        return service.getCurrentItem().title;
    }

    /** Picks an entry of the track's context menu, as a long press on its row offers it. */
    private void contextAction(int group, int track) {
        // The screen must implement PlaylistAdapter.ContextMenuListener to fill the menu for a
        // track.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((PlaylistAdapter.ContextMenuListener) screen).onCreateItemContextMenu(menu, track);
        MenuItem chosen = null;
        // Keeps the last item of the group; the choice then goes to the screen as a long press
        // would send it.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                chosen = menu.getItem(i);
        assertTrue("no context menu group " + group, chosen != null);
        screen.onContextItemSelected(chosen);
    }

    @Test
    public void listsItsTracksAndPlaysTheTappedOne() {
        RecyclerView list = list();
        // Every title needs a laid-out row within 1920 px for the loop below to reach it.
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.list_row_title)).getText().toString());

        list.getChildAt(1).performClick();
        deliver();
        // The displayed track title is the failure message, to show what the screen had when
        // playback didn't start.
        assertEquals(text(R.id.track_title), AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(titles[1], service.getCurrentItem().title);
        assertTrue(text(R.id.track_title), text(R.id.track_title).startsWith(titles[1]));
        // The 3000 ms from the media info in openScreen shows as "0:03".
        assertEquals("0:03", text(R.id.time_total));
    }

    @Test
    public void controlsMenusAndTrackActionsWork() throws Exception {
        list().getChildAt(0).performClick();
        deliver();
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // next and prev move along the built order starting from track 0, so at least three tracks
        // are assumed by the later checks.
        click(R.id.next);
        assertEquals(titles[1], playing());
        click(R.id.prev);
        assertEquals(titles[0], playing());
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // Moves the seek bar as a user drag would (fromUser true) to 2000 ms; the service position
        // and the "0:02" label must follow.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, service.getPosition());
        assertEquals("0:02", text(R.id.time_current));

        // Shuffle and repeat from the menu: the service's list, the indicator and the saved choice.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // Mode 0 is Context.MODE_PRIVATE; the modes are stored as their enum names under
        // REPEAT_MODE and PLAYLIST_MODE.
        android.content.SharedPreferences modes = app.getSharedPreferences("com.evnelia.moba.ml.yuassana.AudioActivity", 0);
        assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));

        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text must name the playing track, titles[0] after prev.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(titles[0]));

        // Track info shows the clip's tags.
        DataSource clip = DataSource.toDataSource("asset clip");
        // Because of the transform in openScreen, tags registered for "asset clip" apply to every
        // asset track.
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Clip Artist");
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Clip Album");
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        // Group Menu.FIRST + 5 opens track info, here for track 2.
        contextAction(Menu.FIRST + 5, 2);
        TextView artist = null;
        // Sleeping lets work on other threads finish and idling runs what they posted, so this
        // waits up to 200 times 10 ms, about 2 s, for the dialog; if it never shows, artist stays
        // null and the check below throws.
        for (int i = 0; i < 200 && artist == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            Dialog info = ShadowDialog.getLatestDialog();
            artist = info != null && info.isShowing() ? info.findViewById(R.id.artist_text) : null;
        }
        assertEquals("Clip Artist", artist.getText().toString());
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(titles[2], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Clip Album", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2021", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        info.dismiss();

        // Ringtone, notification and alarm sound go to SetRingtoneService with the track.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            // Groups Menu.FIRST, +1 and +2 must give ringtone, notification and alarm, in the
            // order of types, each for track 1.
            contextAction(Menu.FIRST + i, 1);
            // deliver has already drained the queue, so the next started service is the one this
            // pick started.
            Intent set = shadowOf(app).getNextStartedService();
            assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
            assertEquals(types[i], set.getIntExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_TYPE", 0));
            AudioItem item = set.getParcelableExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_ITEM");
            assertEquals(titles[1], item.title);
            // The folder is the playlist key, e.g. "Audio324094/playlist_771580_688754_324094" for
            // Audio324094.
            assertEquals(screenName + "/playlist_771580_688754_" + screenName.substring(5),
                    set.getStringExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_FOLDER"));
        }

        // Stop from the menu also goes through AudioService, hence the delivery.
        shadowOf(screen).clickMenuItem(R.id.stop);
        deliver();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    /** A screen opened to play a track plays it once: a recreated screen leaves what plays now alone. */
    @Test
    public void autoPlayTrackPlaysOnlyWhenTheScreenFirstOpens() throws Exception {
        // The screen from openScreen is destroyed first, so only the auto-play screen talks to the
        // service.
        screenController.pause().stop().destroy();
        Class<? extends Activity> screenClass = screen.getClass();
        // The extra asks the screen to play track 1 when it opens.
        screenController = Robolectric.buildActivity(screenClass, new Intent(app, screenClass).putExtra("AutoPlayTrack", 1)).setup();
        screen = screenController.get();
        deliver();
        assertEquals(titles[1], playing());
        // Moving on to track 2 shows whether the recreated screen replays track 1 from its
        // still-present extra; it must not.
        click(R.id.next);
        screenController.recreate();
        screen = screenController.get();
        deliver();
        assertEquals(titles[2], playing());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }

    /** A stopped screen undoes a bind that hasn't connected yet, and stops blinking the paused time until it starts again. */
    @Test
    public void aStoppedScreenHoldsNoBindAndNoBlink() {
        list().getChildAt(0).performClick();
        deliver();
        click(R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        // While the screen runs, the paused time blinks; once the screen is stopped, three 600 ms
        // steps must leave its visibility unchanged.
        screenController.pause().stop();
        int shown = time.getVisibility();
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            assertEquals(shown, time.getVisibility());
        }
        screenController.start().resume();
        boolean blinks = false;
        // After start and resume, the blink must change the visibility at least once within 1800
        // ms.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            blinks |= time.getVisibility() != shown;
        }
        assertTrue(blinks);

        // Counted first, so only the early screen's unbind is measured.
        int unbound = shadowOf(app).getUnboundServiceConnections().size();
        // Built through create and start with no idle, so the bind this screen asks for hasn't
        // connected when it is stopped, and stopping must still undo it.
        ActivityController<? extends Activity> early = Robolectric.buildActivity(screen.getClass()).create().start();
        early.stop();
        assertEquals(unbound + 1, shadowOf(app).getUnboundServiceConnections().size());
        // Destroyed here because closeScreen only takes down screenController.
        early.destroy();
    }
}
