/*
 * Checks the two web page screens, each built through setup with an optional navigation-page
 * extra. loadedUrl reads the shadow WebView's last loaded URL. follow calls the page's
 * WebViewClient directly, as the WebView would for a clicked link. Link handling is observed
 * through started intents, shown toasts and the return value of that client. The last test checks
 * Up from each page goes to the launcher named in the activity_000_classes array.
 */
package com.evnelia.moba.ml.yuassana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The two web pages: their start page, their link routing and Up back to the launcher. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    /**
     * Extra key a page reads to choose which page to load instead of its start page.
     */
    private static final String NAVIGATION_PAGE = "com.evnelia.moba.ml.yuassana.NAVIGATION_PAGE";
    /**
     * Prefix of URLs served from assets; stripping it leaves the asset path.
     */
    private static final String ASSETS = "file:///android_asset/";

    /**
     * Generic array creation needs a raw array, hence the suppression.
     */
    @SuppressWarnings("unchecked")
    private static final Class<? extends AndromoActivity>[] PAGES =
            new Class[] { Custompage606755.class, Custompage688731.class };

    private static AndromoActivity open(Class<? extends AndromoActivity> page, String navigationPage) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), page);
        // With no extra the page loads its configured start page.
        if (navigationPage != null) {
            intent.putExtra(NAVIGATION_PAGE, navigationPage);
        }
        // setup drives the page through resume, so its WebView has loaded a URL.
        return Robolectric.buildActivity(page, intent).setup().get();
    }

    private static String loadedUrl(Activity page) {
        return shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl();
    }

    /** Follows a link as the WebView does; true when the page handles it instead of loading it. */
    private static boolean follow(Activity page, String url) {
        WebView view = page.findViewById(R.id.webView1);
        // True means the page handled the link itself, by starting something or showing a toast;
        // false lets the WebView load it.
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    private static int startPage(Class<?> page) {
        // Maps each page to the string resource holding its start URL.
        return page == Custompage606755.class ? R.string.Custompage606755_webview_content
                : R.string.Custompage688731_webview_content;
    }

    @Test
    public void eachPageLoadsItsStartPageOrTheNavigationPage() throws Exception {
        for (Class<? extends AndromoActivity> page : PAGES) {
            AndromoActivity activity = open(page, null);
            String start = activity.getString(startPage(page));
            assertEquals(start, loadedUrl(activity));
            // Opening and closing the asset proves the URL names a bundled file, since open throws
            // when it is missing.
            activity.getAssets().open(start.substring(ASSETS.length())).close();

            String second = ASSETS + page.getSimpleName() + "/page2.html";
            assertEquals(second, loadedUrl(open(page, "/page2.html")));
            activity.getAssets().open(second.substring(ASSETS.length())).close();
        }
        // Custompage688731 keeps the navigation page inside its asset folder.
        AndromoActivity outside = open(Custompage688731.class, "/../page2.html");
        // A path that climbs out of the folder falls back to the start page.
        assertEquals(outside.getString(R.string.Custompage688731_webview_content), loadedUrl(outside));
    }

    @Test
    public void linksOpenTheirAppOrScreenAndAssetLinksStayInTheWebView() {
        for (Class<? extends AndromoActivity> page : PAGES) {
            AndromoActivity activity = open(page, null);
            ShadowActivity shadow = shadowOf(activity);
            // mailto and market links open with VIEW, tel with DIAL, and each keeps its URL as the
            // intent data unchanged.
            String[][] links = {
                    { "mailto:someone@example.com", Intent.ACTION_VIEW },
                    { "tel:5550100", Intent.ACTION_DIAL },
                    { "market://details?id=com.evnelia.moba.ml.yuassana", Intent.ACTION_VIEW },
            };
            for (String[] link : links) {
                assertTrue(link[0], follow(activity, link[0]));
                // getNextStartedActivity removes the intent it returns, so each check sees only
                // the intent its own link started.
                Intent started = shadow.getNextStartedActivity();
                assertEquals(link[1], started.getAction());
                assertEquals(link[0], started.getDataString());
            }

            // Each page links to the other; the andromo host names a screen class in the same
            // package and the path becomes its navigation-page extra.
            String other = page == Custompage606755.class ? "Custompage688731" : "Custompage606755";
            assertTrue(follow(activity, "andromo://" + other + "/page2.html"));
            Intent screen = shadow.getNextStartedActivity();
            assertEquals(page.getPackage().getName() + "." + other, screen.getComponent().getClassName());
            assertEquals("/page2.html", screen.getStringExtra(NAVIGATION_PAGE));

            // An asset link inside the page's own folder is left to the WebView, and nothing
            // starts.
            assertFalse(follow(activity, ASSETS + page.getSimpleName() + "/page2.html"));
            assertNull(shadow.getNextStartedActivity());
        }
    }

    @Test
    public void linkWithNoAppToOpenItShowsTheMatchingToast() {
        // Makes startActivity throw when no activity resolves the intent, so each link below
        // reaches its no-app branch.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Object[][] links = {
                { "mailto:someone@example.com", R.string.no_email_clients_configured },
                { "tel:5550100", R.string.dialer_not_available },
                { "geo:0,0?q=Main+Street", R.string.no_app_found_to_open_map_location },
                { "market://details?id=com.evnelia.moba.ml.yuassana", R.string.no_app_found_to_open_market_link },
        };
        for (Class<? extends AndromoActivity> page : PAGES) {
            AndromoActivity activity = open(page, null);
            for (Object[] link : links) {
                assertTrue(follow(activity, (String) link[0]));
                // Each scheme has its own message; geo links get the map message.
                assertEquals(activity.getString((Integer) link[1]), ShadowToast.getTextOfLatestToast());
            }
            // An unknown andromo screen is handled with the failed_to_open_url toast, which
            // carries the full URL.
            assertTrue(follow(activity, "andromo://NoSuchScreen"));
            assertEquals(activity.getString(R.string.failed_to_open_url, "andromo://NoSuchScreen"),
                    ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void upFromAPageReturnsToTheLauncher() {
        // The first entry of this array names the launcher class.
        String launcher = RuntimeEnvironment.getApplication().getResources()
                .getStringArray(R.array.activity_000_classes)[0];
        for (Class<? extends AndromoActivity> page : PAGES) {
            AndromoActivity activity = open(page, null);
            ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
            // The page shows the Up affordance in its action bar.
            assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

            // Selecting home is handled, returning true, starting the launcher with CLEAR_TOP and
            // finishing the page.
            assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
            Intent up = shadowOf(activity).getNextStartedActivity();
            // Ties the array entry to MainActivity, so the intent check below names the real
            // launcher.
            assertEquals(MainActivity.class.getName(), launcher);
            assertEquals(launcher, up.getComponent().getClassName());
            assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            assertTrue(activity.isFinishing());
        }
    }
}
