/*
 * Static helpers that read the accent colour from the current theme and the app's name from a
 * string resource; the class can't be instantiated.
 */
package com.miletia.pianosound;

import android.content.Context;

/**
 * The app-wide values that screens fall back to.
 */
final class AppDefaults {

    private AppDefaults() {
    }

    static int getAccentColor(Context context) {
        return ThemeUtils.getThemeColor(context, R.attr.colorAccent);
    }

    /** The app's name, as shared text uses it; the accent colour does not change plain text. */
    static String getAppName(Context context, int accentColor) {
        return context.getString(R.string.app_name);
    }
}
