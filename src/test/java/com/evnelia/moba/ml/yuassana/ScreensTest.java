package com.evnelia.moba.ml.yuassana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Every audio screen of the launcher (R.array.MainActivity_screens) that is on the classpath,
 * opened as the launcher opens it: its list shows its tracks, and a tapped track plays through
 * AudioService.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = ScreensTest.ShadowClipDescriptor.class)
public class ScreensTest {

    /**
     * Robolectric on Java 17 cannot close a real file descriptor unless java.io is opened to it
     * (--add-opens java.base/java.io=ALL-UNNAMED); the clips' descriptors stay open in the test.
     */
    @Implements(AssetFileDescriptor.class)
    public static class ShadowClipDescriptor {
        @Implementation
        protected void close() {
        }
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() throws Exception {
        String xml = new String(Files.readAllBytes(Paths.get("src/main/res/values/screens.xml")), StandardCharsets.UTF_8);
        Matcher array = Pattern.compile("<string-array name=\"MainActivity_screens\">(.*?)</string-array>", Pattern.DOTALL).matcher(xml);
        assertTrue(array.find());
        List<Object[]> screens = new ArrayList<>();
        Matcher item = Pattern.compile("<item>([\\w.]+\\.(Audio\\d+))</item>").matcher(array.group(1));
        while (item.find()) {
            try {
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
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset clip"), new ShadowMediaPlayer.MediaInfo(3000, 0));
        serviceController = Robolectric.buildService(AudioService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent()));
        titles = app.getResources().getStringArray(app.getResources().getIdentifier(screenName + "_track_titles", "array", app.getPackageName()));
        screenController = Robolectric.buildActivity(Class.forName("com.evnelia.moba.ml.yuassana." + screenName).asSubclass(Activity.class)).setup();
        screen = screenController.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void closeScreen() {
        screenController.pause().stop().destroy();
        serviceController.destroy();
    }

    /** Hands the intents the screen started to AudioService, as the system would. */
    private void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName()))
                service.onStartCommand(intent, 0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void listsItsTracksAndPlaysTheTappedOne() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.list_row_title)).getText().toString());

        list.getChildAt(1).performClick();
        deliver();
        assertEquals(text(R.id.track_title), AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(titles[1], service.getCurrentItem().title);
        assertTrue(text(R.id.track_title), text(R.id.track_title).startsWith(titles[1]));
        assertEquals("0:03", text(R.id.time_total));
    }
}
