/*
 * Launches the app in Robolectric from the manifest's launcher intent and checks that the first
 * screen lists one row per entry of the screens array. The row matching the optional screen
 * property is tapped, and the started activity must be that row's class. Only when the property is
 * set does the test also build that screen, with a live AudioService answering its bind, and print
 * every visible text in its view tree.
 */
package com.evnelia.moba.ml.yuassana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as its host does: resolves the manifest's launcher intent, opens that activity and
 * prints what it lists. With -Dscreen=NAME (a label or a class name) it then taps that screen,
 * opens it and prints the texts it shows. This is the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    @SuppressWarnings("unchecked")
    public void launcherListsEveryScreenAndOpensTheTappedOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Resolving the launcher intent instead of naming a class means the test follows whichever
        // activity the manifest marks as launcher.
        ResolveInfo launcherInfo = app.getPackageManager().resolveActivity(main, 0);
        Class<? extends Activity> launcherClass =
                (Class<? extends Activity>) Class.forName(launcherInfo.activityInfo.name);
        // setup() takes the activity through create, start and resume, so its list is filled
        // before it is read.
        Activity launcher = Robolectric.buildActivity(launcherClass, main).setup().get();

        ListView list = launcher.findViewById(android.R.id.list);
        // The array holds one fully qualified class name per list row, in row order, so its length
        // must equal the row count.
        String[] classNames = app.getResources().getStringArray(R.array.MainActivity_screens);
        assertEquals(classNames.length, list.getCount());
        System.out.println(launcher.getTitle() + " lists:");
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + list.getItemAtPosition(i));
        }
        assertEquals("Audio 285168", list.getItemAtPosition(0).toString());
        assertEquals("Page 688731", list.getItemAtPosition(list.getCount() - 1).toString());

        // Without -Dscreen the first class name is chosen, so a plain run taps the first row and
        // checks the started intent, but opens no screen.
        String wanted = System.getProperty("screen", classNames[0]);
        int position = -1;
        // A row matches by class-name suffix after a dot, by full class name or by its label;
        // later matches overwrite earlier ones, so the last matching row wins.
        for (int i = 0; i < classNames.length; i++) {
            if (classNames[i].endsWith("." + wanted) || classNames[i].equals(wanted)
                    || list.getItemAtPosition(i).toString().equals(wanted)) {
                position = i;
            }
        }
        assertTrue("no screen named " + wanted, position >= 0);
        // The click goes through the list's item-click listener with no view; the activity it
        // starts is recorded by the shadow, not launched.
        list.performItemClick(null, position, position);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(classNames[position], opened.getComponent().getClassName());

        if (System.getProperty("screen") != null) {
            // The host hands a bound screen the running AudioService.
            AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
            // Any bindService call for AudioService is answered with this service's binder, so the
            // screen connects to a running AudioService.
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, AudioService.class), audioService.onBind(new Intent()));
            // The screen is built from the recorded intent, so it receives the same extras the
            // launcher put there.
            Activity screen = Robolectric.buildActivity(
                    (Class<? extends Activity>) Class.forName(opened.getComponent().getClassName()), opened)
                    .setup().get();
            System.out.println(screen.getTitle() + " shows:");
            // Runs main-looper work queued while the screen was set up, such as the service
            // connection callback, before its texts are printed.
            shadowOf(Looper.getMainLooper()).idle();
            printTexts(screen.getWindow().getDecorView());
        }
    }

    /**
     * Walks the tree depth first; a view that is invisible or gone is skipped along with all its
     * children, and only non-empty TextView texts are printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
