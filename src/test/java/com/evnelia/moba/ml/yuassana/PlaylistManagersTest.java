/*
 * Runs the same save, load, failed-load and cancel checks against every playlist manager class
 * found in the source tree, one run per screen. Each manager is a separate class known only by its
 * screen name, so it is reached by reflection. @Before builds the service, registers the broadcast
 * listener from PlaylistManagerTest and makes onHandleIntent callable. Two finders then locate the
 * static playlist setter and getter and the static status reader by their signatures. Intents go
 * to onHandleIntent directly on the test thread, and the main looper is idled afterwards so all
 * queued broadcasts reach the list in order.
 */
package com.evnelia.moba.ml.yuassana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Every playlist manager saves its screen's list on SAVE and hands it back on LOAD, and reports a failed LOAD and a cancelled EXPAND. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * Names each run after its screen, so a failure shows which manager it came from.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        List<Object[]> screens = new ArrayList<>();
        // The path is relative to the working directory, so the suite must run from the directory
        // that holds src.
        String[] files = new File("src/main/java/com/evnelia/moba/ml/yuassana").list();
        // File.list gives no fixed order; sorting keeps the runs in the same order each time.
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

    private final Application app = RuntimeEnvironment.getApplication();
    private String prefix;
    private List<String> received;
    private Class<?> managerClass;
    private IntentService manager;
    private Method handle;

    @Before
    public void createManager() throws Exception {
        // For Audio324094 this equals MANAGER in PlaylistManagerTest.
        prefix = "com.evnelia.moba.ml.yuassana." + screen + ".PlaylistManager.";
        // A new receiver is registered for each test, so this list sees only broadcasts sent
        // during that test.
        received = PlaylistManagerTest.listen(app, prefix);
        managerClass = Class.forName("com.evnelia.moba.ml.yuassana." + screen + "_PlaylistManager");
        manager = (IntentService) Robolectric.buildService(managerClass.asSubclass(IntentService.class)).create().get();
        // getDeclaredMethod finds only methods the manager class declares itself, so each manager
        // must override onHandleIntent; setAccessible lets the protected method be called.
        handle = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
    }

    /**
     * Returns the first static method that takes exactly one Playlist (setter) or takes nothing
     * and returns a Playlist (getter). getDeclaredMethods has no fixed order, so this relies on
     * one method fitting each shape, and finding none fails the test.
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

    /**
     * Finds the static method that takes a ContextWrapper and returns a PlaylistStatus, and calls
     * it with the application, which is a ContextWrapper.
     */
    private PlaylistStatus storedStatus() throws Exception {
        for (Method m : managerClass.getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == PlaylistStatus.class
                    && Arrays.equals(m.getParameterTypes(), new Class<?>[] {ContextWrapper.class})) {
                m.setAccessible(true);
                return (PlaylistStatus) m.invoke(null, app);
            }
        }
        throw new AssertionError("no static status reader");
    }

    @Test
    public void savesThenLoadsTheScreenList() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // substring(5) drops "Audio", so "Audio324094" gives the key
        // "Audio324094/playlist_771580_688754_324094".
        expander.key = screen + "/playlist_771580_688754_" + screen.substring(5);
        expander.id = "com.evnelia.moba.ml.yuassana." + screen;
        String array = screen + "_track_";
        android.content.res.Resources res = app.getResources();
        // The arrays are looked up by name, e.g. "Audio324094_track_files", since each screen has
        // its own; getIdentifier gives 0 for a name it can't find.
        Playlist playlist = expander.withResources(app, res.getIdentifier(array + "files", "array", app.getPackageName()),
                res.getIdentifier(array + "titles", "array", app.getPackageName()),
                res.getIdentifier(array + "descriptions", "array", app.getPackageName()),
                res.getIdentifier(array + "types", "array", app.getPackageName())).build();
        // A current index of 1 lets the test see that the saved position comes back along with the
        // items: the loaded list must stand on "Track two".
        playlist.setCurrentIndex(1);
        handOver(managerClass, true).invoke(null, playlist);

        String file = screen + "_playlist.json";
        handle.invoke(manager, new Intent(prefix + "action.SAVE")
                .putExtra(PlaylistManagerTest.PREFIX + "FILENAME", file));
        // The cast makes null the one argument; a bare null would be taken as the whole argument
        // array, and the setter would get no argument at all. Clearing the list shows that the
        // later getter returns what the load read.
        handOver(managerClass, true).invoke(null, (Object) null);
        handle.invoke(manager, new Intent(prefix + "action.LOAD")
                .putExtra(PlaylistManagerTest.PREFIX + "FILENAME", file)
                .putExtra(PlaylistManagerTest.PREFIX + "MAX_AGE_MILLISECS", 86400000L));
        // Both calls above only queue broadcasts; this single idle delivers them together, which
        // is why one string holds both.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[PLAYLIST_SAVED null, PLAYLIST_LOADED " + expander.id + "]", received.toString());
        Playlist loaded = (Playlist) handOver(managerClass, false).invoke(null);
        assertTrue(loaded.matches(playlist));
        assertEquals("Track two", loaded.getCurrentItem().title);
    }

    /** A file that can't be read ends as a load error, and an expand after a cancel ends cancelled. */
    @Test
    public void aBrokenFileEndsAsALoadErrorAndAnExpandAfterACancelAsCancelled() throws Exception {
        String file = screen + "_playlist.json";
        // openFileOutput writes to the app's private files, where the LOAD below looks for the
        // same file name.
        try (FileOutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE)) {
            out.write("not json".getBytes(StandardCharsets.UTF_8));
        }
        handle.invoke(manager, new Intent(prefix + "action.LOAD")
                .putExtra(PlaylistManagerTest.PREFIX + "FILENAME", file)
                .putExtra(PlaylistManagerTest.PREFIX + "MAX_AGE_MILLISECS", 0L));
        shadowOf(Looper.getMainLooper()).idle();
        // Text that isn't JSON ends as ERROR_LOADING, not NOT_FOUND, and the stored status records
        // the same.
        assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING]", received.toString());
        assertEquals(PlaylistStatus.ERROR_LOADING, storedStatus());

        // Cleared so the cancel check sees only broadcasts sent from here on.
        received.clear();
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        seed.key = screen + "/playlist_771580_688754_" + screen.substring(5);
        seed.id = "com.evnelia.moba.ml.yuassana." + screen;
        // As in the single-manager test, a seeded playlist with key and id is in place before the
        // cancel and the expand.
        handOver(managerClass, true).invoke(null, seed.build());
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        String array = screen + "_track_";
        android.content.res.Resources res = app.getResources();
        handle.invoke(manager, new Intent(prefix + "action.EXPAND")
                .putExtra(PlaylistManagerTest.PREFIX + "FILES_RES_ID", res.getIdentifier(array + "files", "array", app.getPackageName()))
                .putExtra(PlaylistManagerTest.PREFIX + "TITLES_RES_ID", res.getIdentifier(array + "titles", "array", app.getPackageName()))
                .putExtra(PlaylistManagerTest.PREFIX + "DESCRIPTIONS_RES_ID", res.getIdentifier(array + "descriptions", "array", app.getPackageName()))
                .putExtra(PlaylistManagerTest.PREFIX + "TRACK_TYPES_RES_ID", res.getIdentifier(array + "types", "array", app.getPackageName()))
                .putExtra(PlaylistManagerTest.PREFIX + "FILENAME", file));
        shadowOf(Looper.getMainLooper()).idle();
        // Unlike PlaylistManagerTest, the whole list is compared, so a cancelled expand must send
        // this one broadcast and nothing else; no SAVE_AFTER_EXPANDING is put on this intent.
        assertEquals("[ERROR CANCELLED_EXPANDING]", received.toString());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, storedStatus());
    }
}
