/*
 * Base for the app's screens. onCreate first asks the subclass to set its content, then fetches
 * the action bar. When isToolbarEnabled is true it shows the up button only if isParentReachable
 * says so; otherwise it hides the bar. ParentChecker decides reachability by asking the package
 * manager whether any parent class the screen names is a declared activity of this app. The other
 * hooks either do nothing or are abstract, for each screen to fill in.
 */
package com.miletia.pianosound;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: it sets the screen's content and its action bar (title, and the up
 * button when a parent screen is reachable), and declares the hooks a screen fills in.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent screen to go up to: one of the classes that the screen
     * names as its parents, other than itself, must be an activity of this app.
     */
    static class ParentChecker {
        /**
         * themeName is never read, so the answer rests only on the parent names the screen gives.
         * Example: a screen whose parents are its own class name and an empty string gets false,
         * because both entries are skipped.
         */
        boolean isReachable(Activity activity, String themeName) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            if (parents == null) {
                return false;
            }
            for (String parent : parents) {
                // A screen naming itself as its parent would send up back to the same screen, so
                // that entry is skipped along with null and empty names.
                if (parent != null && parent.length() > 0
                        && !parent.equals(activity.getClass().getName())) {
                    try {
                        // getActivityInfo throws NameNotFoundException for a class that is not a
                        // declared activity of this package. The first class that is declared ends
                        // the search with true.
                        ActivityInfo info = activity.getPackageManager().getActivityInfo(
                                new android.content.ComponentName(activity, parent), 0);
                        if (info != null) {
                            return true;
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        // Not an activity of this app: look at the next one.
                    }
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content is set first, so the action bar fetched next is whatever the screen's
        // setContentView left in place.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // A theme with no action bar gives null, and then neither the up button nor hiding is
        // applied.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * When there is no action bar, this falls back to the activity's own title, so the title is
     * set either way.
     */
    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    /**
     * The screen's own options menu is already inflated into the menu; the base adds no items of
     * its own, so the menu is shown whatever addCommonItems says.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Called when an ad that was held back may be loaded; the base loads none. */
    public void onDelayedAdLoad() {
    }

    /** Called with the toolbar's colour and its icon colour once they are known; -1 when not. */
    protected void onToolbarSwatchReady(int color, int primaryColor) {
    }

    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();
}
