/*
 * Checks small shared rules in isolation, each through static helpers or a fresh object, without
 * launching a screen. Screen is a bare AndromoActivity whose parent class names a test can assign,
 * so ActivityHelper.isReachable can be driven with chosen names. The cache-gate test mutates
 * NetworkUtils' static context and the shadowed connectivity and storage state in sequence, so
 * each assertion depends on the calls before it.
 */
package com.evnelia.moba.ml.yuassana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The rules the screens rest on: time text, share text, request codes, parent reachability and
 * the cache gates.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedHelpersTest {

    /** A screen whose parent class names the test sets. */
    public static class Screen extends AndromoActivity {
        /**
         * Empty until a test assigns names.
         */
        String[] parents = new String[0];

        @Override
        public String[] getParentClassNamesArray() {
            return parents;
        }
    }

    @Test
    public void timeTextIsMinutesAndSecondsThenHours() {
        assertEquals("0:00", TimeFormatter.format(0));
        // Seconds are truncated, not rounded: 59999 ms is 59.999 s and shows as 0:59.
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:01", TimeFormatter.format(61000));
        assertEquals("59:59", TimeFormatter.format(3599000));
        // From one hour up the text gains an hours field: 3600000 ms is 1:00:00, and 36123000 ms
        // is 10 h 2 min 3 s.
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("10:02:03", TimeFormatter.format(36123000L));
    }

    @Test
    public void shareTextFallsBackToTheAppName() {
        Application app = RuntimeEnvironment.getApplication();
        // The share text formats the app name into the listening_to string.
        assertEquals("Listening to Yuassana",
                app.getString(R.string.listening_to, AppInfo.getAppName(app, AppInfo.getAccentColor(app))));
    }

    @Test
    public void requestCodesAreFresh() {
        // Two calls in a row must give different codes.
        assertNotEquals(IdGenerator.next(), IdGenerator.next());
    }

    @Test
    public void parentIsReachableOnlyWithMaterialThemeAndALoadableOtherClass() {
        AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
        Screen screen = new Screen();
        screen.parents = new String[] {"com.evnelia.moba.ml.yuassana.NoSuchScreen",
                MainActivity.class.getName()};
        // The first name cannot be loaded and the second can; that is enough under the material
        // theme but not under holo.
        assertTrue(helper.isReachable(screen, "material"));
        assertFalse(helper.isReachable(screen, "holo"));
        screen.parents = new String[] {Screen.class.getName(), "NoSuchScreen"};
        // Names that are only the screen's own class or unloadable leave no reachable parent.
        assertFalse(helper.isReachable(screen, "material"));
    }

    @Test
    public void cacheGatesFollowStorageAndNetwork() {
        Application app = RuntimeEnvironment.getApplication();
        // With no context, downloads are refused; with the application and its default active
        // network they are allowed, and they are refused once there is no active network.
        NetworkUtils.init(null);
        assertFalse(NetworkUtils.isDownloadAllowed());
        NetworkUtils.init(app);
        assertTrue(NetworkUtils.isDownloadAllowed());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        assertFalse(NetworkUtils.isDownloadAllowed());

        // Read-only mounted storage still allows caching, while removed storage does not.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertTrue(NetworkUtils.isCacheAllowed());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(NetworkUtils.isCacheAllowed());
        NetworkUtils.init(new ContextWrapper(app) {
            @Override
            public File getExternalCacheDir() {
                return null;
            }
        });
        // Storage is still removed here, yet a context whose external cache dir is null makes
        // caching allowed again.
        assertTrue(NetworkUtils.isCacheAllowed());
    }
}
