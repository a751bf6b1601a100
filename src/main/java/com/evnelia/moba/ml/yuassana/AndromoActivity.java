package com.evnelia.moba.ml.yuassana;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen: sets the screen's layout, sets up the action bar (title and Up) and
 * leads Up back to the first class of the screen's parent class names (the launcher).
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether the parent of an activity is reachable with a given theme.
     */
    public static class ActivityHelper {

        /**
         * The parent is only reachable with the "material" theme, and only when the activity has
         * a parent class to go to.
         */
        public boolean isReachable(AndromoActivity activity, String theme) {
            return "material".equals(theme) && activity.findParentClass() != null;
        }
    }

    /**
     * The first class of getParentClassNamesArray() that loads and is not this activity's class,
     * or null.
     */
    private Class<?> findParentClass() {
        for (String className : getParentClassNamesArray()) {
            try {
                Class<?> parent = Class.forName(className);
                if (parent != getClass()) {
                    return parent;
                }
            } catch (ClassNotFoundException e) {
                // Not a class of this app: try the next one.
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkUtils.init(getApplicationContext());
        setContentView();
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            if (isToolbarEnabled()) {
                bar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                bar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's views exist now; the toolbar color stands in for a color taken from a
        // toolbar background bitmap.
        if (isToolbarEnabled()) {
            int swatch = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
            onToolbarSwatchReady(swatch != 0 ? swatch : -1, -1);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Class<?> parent = findParentClass();
            if (!isDetailActivity() && parent != null) {
                startActivity(new Intent(this, parent)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Let the subclass set its layout; called from onCreate.
     */
    protected void setContentView() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean usingOverflow) {
        return super.onCreateOptionsMenu(menu);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Whether to use the standard call to get the toolbar color and set up the window for custom
     * colors.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    /**
     * The parent class names, for recursive traversal of parent activities for the activity
     * backstack.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * Called once the screen's views exist with the toolbar color (-1 for none) and the title
     * color (-1 takes it from the theme).
     */
    protected void onToolbarSwatchReady(int swatch, int titleColor) {
    }

    /**
     * Load delayed ads.
     */
    public void onDelayedAdLoad() {
    }
}
