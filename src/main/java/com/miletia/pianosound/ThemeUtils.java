/*
 * Looks up values in a context's theme: resource ids through resolveAttribute, colours through
 * obtainStyledAttributes, and a dimmed colour from the theme's disabledAlpha. getStyledContext
 * wraps a context in another theme so the colour helpers read that theme.
 */
package com.miletia.pianosound;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The style or resource that the theme attribute points to, or 0 when the theme has none. */
    static int getThemeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // Passing true resolves references, so an attribute that points at another attribute
            // yields the final resource id.
            return value.resourceId;
        }
        return 0;
    }

    static Context getStyledContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    /** The colour of icons and text on the styled surface: the theme's primary text colour. */
    static int getPrimaryIconColor(Context styledContext) {
        return getThemeColor(styledContext, android.R.attr.textColorPrimary);
    }

    /** The primary icon colour dimmed to the theme's disabled alpha, for controls that are off. */
    static int getSecondaryIconColor(Context styledContext, int primaryColor) {
        TypedArray a = styledContext.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        // Without the attribute the alpha is halved; with 0.5 and an opaque primary colour, 0.5
        // times 255 rounds to 128.
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        return Color.argb(Math.round(alpha * Color.alpha(primaryColor)), Color.red(primaryColor),
                Color.green(primaryColor), Color.blue(primaryColor));
    }

    /** The colour of a theme attribute, whether it holds a colour or a colour state list. */
    static int getThemeColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        // Black when the theme lacks the attribute; a colour state list gives its default colour.
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }
}
