package com.miletia.pianosound;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad service: no ad network is reachable here, so the ad layout stays
 * empty and hidden. It keeps the two calls the screen makes.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /** Shows no ad: the slot is hidden so that the list and the controls take the room. */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(android.view.View.GONE);
        }
    }

    /** Forgets ad state between visits; the stand-in keeps none. */
    public static void reset() {
    }
}
