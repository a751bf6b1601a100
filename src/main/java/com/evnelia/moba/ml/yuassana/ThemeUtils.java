package com.evnelia.moba.ml.yuassana;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colors and sizes taken from the current theme and screen.
 */
public final class ThemeUtils {

    /** Alpha share of secondary text against primary text. */
    private static final float SECONDARY_ALPHA = 0.7f;

    private ThemeUtils() {
    }

    /**
     * The resource id that attr points at in the context's theme, or 0.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true argument follows references; resourceId is 0 when attr holds a literal value.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The primary text color of the theme themeResId applied over the context, or 0.
     */
    public static int resolveTheme(Context context, int themeResId) {
        Context themed = new ContextThemeWrapper(context, themeResId);
        // The TypedArray must be recycled; finally does it even when getColor throws.
        TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        try {
            // 0 when the theme has no textColorPrimary, which callers take as "no theme color".
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * The active tint: the theme color, or white when there is none.
     */
    public static int getTextColor(int themeColor) {
        return themeColor != 0 ? themeColor : Color.WHITE;
    }

    /**
     * The inactive tint: the theme color at secondary-text opacity, or fallback when there is none.
     */
    public static int getSecondaryColor(int themeColor, int fallback) {
        if (themeColor == 0) {
            return fallback;
        }
        int alpha = Math.round(Color.alpha(themeColor) * SECONDARY_ALPHA);
        // Keeps RGB and scales alpha: 0xFF336699 gives round(255 * 0.7) = 179 = 0xB3, so
        // 0xB3336699.
        return (themeColor & 0x00ffffff) | (alpha << 24);
    }

    /**
     * The color value of attr in the context's theme, or 0.
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A literal color is stored in data; anything else is resolved through its resource id, or
        // 0 when there is none.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : 0;
    }

    /**
     * Whether the screen is wide enough for more columns.
     */
    public static boolean isWideLayout(Context context) {
        // screenWidthDp follows the current orientation, so a phone turned sideways can count as
        // wide.
        return context.getResources().getConfiguration().screenWidthDp >= 600;
    }

    /**
     * The width in px that the minimum column count shares: the smaller screen dimension.
     */
    public static int getStandardWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The smaller dimension gives the same width in portrait and landscape.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
