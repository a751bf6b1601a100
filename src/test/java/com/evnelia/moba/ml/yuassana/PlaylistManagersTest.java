package com.evnelia.moba.ml.yuassana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Every playlist manager saves its screen's list on SAVE and hands it back on LOAD. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        List<Object[]> screens = new ArrayList<>();
        // The path is relative, so the tests must run from the module root; list() gives null if
        // the folder is missing. Sorting keeps the parameter order stable. For example,
        // "Audio324094_PlaylistManager.java" gives "Audio324094".
        String[] files = new File("src/main/java/com/evnelia/moba/ml/yuassana").list();
        Arrays.sort(files);
        for (String file : files) {
            if (file.endsWith("_PlaylistManager.java"))
                screens.add(new Object[] {file.substring(0, file.indexOf('_'))});
        }
        return screens;
    }

    private final String screen;

    public PlaylistManagersTest(String screen) {
        this.screen = screen;
    }

    /**
     * Finds a manager's methods by signature, not name: the first static method taking one
     * Playlist, or taking none and returning Playlist. Each manager needs exactly one of each,
     * since getDeclaredMethods has no fixed order.
     */
    private Method handOver(Class<?> manager, boolean setter) {
        for (Method m : manager.getDeclaredMethods()) {
            boolean isSetter = Arrays.equals(m.getParameterTypes(), new Class<?>[] {Playlist.class});
            boolean isGetter = m.getParameterCount() == 0 && m.getReturnType() == Playlist.class;
            if (Modifier.isStatic(m.getModifiers()) && (setter ? isSetter : isGetter)) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new AssertionError("no static playlist " + (setter ? "setter" : "getter"));
    }

    @Test
    public void savesThenLoadsTheScreenList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String prefix = "com.evnelia.moba.ml.yuassana." + screen + ".PlaylistManager.";
        List<String> received = PlaylistManagerTest.listen(app, prefix);
        Class<?> managerClass = Class.forName("com.evnelia.moba.ml.yuassana." + screen + "_PlaylistManager");
        IntentService manager = (IntentService) Robolectric.buildService(managerClass.asSubclass(IntentService.class))
                .create().get();
        // onHandleIntent is not public, so it is called by reflection, on the test thread.
        Method handle = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // substring(5) drops "Audio": "Audio324094" gives "324094".
        expander.key = screen + "/playlist_771580_688754_" + screen.substring(5);
        expander.id = "com.evnelia.moba.ml.yuassana." + screen;
        String array = screen + "_track_";
        android.content.res.Resources res = app.getResources();
        Playlist playlist = expander.withResources(app, res.getIdentifier(array + "files", "array", app.getPackageName()),
                res.getIdentifier(array + "titles", "array", app.getPackageName()),
                res.getIdentifier(array + "descriptions", "array", app.getPackageName()),
                res.getIdentifier(array + "types", "array", app.getPackageName())).build();
        // Index 1 checks that the current track survives SAVE and LOAD ("Track two" at the end).
        playlist.setCurrentIndex(1);
        handOver(managerClass, true).invoke(null, playlist);

        String file = screen + "_playlist.json";
        handle.invoke(manager, new Intent(prefix + "action.SAVE")
                .putExtra(PlaylistManagerTest.PREFIX + "FILENAME", file));
        // The cast passes one null argument; a bare null would be taken as the whole argument
        // array.
        handOver(managerClass, true).invoke(null, (Object) null);
        // 86400000 ms is one day, far more than the age of the file just written.
        handle.invoke(manager, new Intent(prefix + "action.LOAD")
                .putExtra(PlaylistManagerTest.PREFIX + "FILENAME", file)
                .putExtra(PlaylistManagerTest.PREFIX + "MAX_AGE_MILLISECS", 86400000L));
        // Idled once after both calls, so both broadcasts arrive together and in order.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[PLAYLIST_SAVED null, PLAYLIST_LOADED " + expander.id + "]", received.toString());
        Playlist loaded = (Playlist) handOver(managerClass, false).invoke(null);
        assertTrue(loaded.matches(playlist));
        assertEquals("Track two", loaded.getCurrentItem().title);
    }
}
