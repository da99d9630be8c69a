/*
 * A test creates one AppHost and calls start to launch the app's launcher activity and wait for
 * its rows. It then drives the screen through list, openContextMenu and chooseFromContextMenu,
 * reads it back through text, shown and describe, and ends with close. The constructor runs before
 * start, since it sets the MediaPlayer shadow's media info and gives ServiceHost the service
 * intents to serve. The ManagedDialogs shadow makes dialog ids behave as they do on a device.
 */
package com.miletia.pianosound;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Android's part for the whole app under Robolectric: it starts the manifest's launcher activity,
 * runs the services the app starts and binds (through ServiceHost), and, as the media framework,
 * tells the MediaPlayer that every source it plays lasts TRACK_MS.
 */
final class AppHost {
    static final int TRACK_MS = 3000;

    /**
     * Android's managed dialogs, in place of ShadowActivity's, which removeDialog does not dismiss
     * and a recreated activity does not restore. robolectric.properties sets it for every test.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // Shadow.directlyOn runs Activity's own method, bypassing the shadow, so the activity
            // itself creates, shows and tracks the dialog.
            return Shadow.directlyOn(realActivity, Activity.class, "showDialog", from(int.class, id),
                    from(Bundle.class, args));
        }

        @Implementation
        protected void removeDialog(int id) {
            Shadow.directlyOn(realActivity, Activity.class, "removeDialog", from(int.class, id));
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceHost services = new ServiceHost();
    /**
     * Set by start, which must run before any method that reads the screen.
     */
    ActivityController<? extends Activity> controller;

    AppHost() {
        // Every source gets a duration of TRACK_MS and no preparation delay, so a track prepares
        // at once and reports 3000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        // The audio service's intent carries its START action, while the cache service's intent
        // has none.
        services.bindable(new Intent("com.miletia.pianosound.audio.action.START", null, app, AudioService.class));
        services.bindable(new Intent(app, AudioCacheService.class));
    }

    /** Starts the launcher activity, as a tap on the app's icon does, and waits for its track list. */
    Audio453463 start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            // Loads the launcher's class by name from the launch intent; a missing class becomes
            // an AssertionError.
            Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName())
                    .asSubclass(Activity.class);
            controller = Robolectric.buildActivity(type, launch).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        services.await("the track list", () -> list().getChildCount() > 0);
        // The cast holds only while the launcher activity is Audio453463.
        return (Audio453463) controller.get();
    }

    /** A track as a playlist holds it, described as "About " and its title. */
    static AudioItem item(String uri, String title, AudioItem.Type type) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        builder.title = title;
        // For the title Etude, the row's description reads About Etude.
        builder.description = "About " + title;
        builder.type = type;
        return builder.build();
    }

    /** Leaves the screen and ends the app, so that nothing of it outlives the test. */
    void close() {
        // Ends the activity in lifecycle order before ServiceHost ends the services.
        controller.pause().stop().destroy();
        services.destroyAll();
        // audio_cache.dat is the cache name SetRingtoneService asks for, so the next test does not
        // start with this test's cache.
        AudioCacheService.putCache("audio_cache.dat", null);
    }

    /** Long-presses the row, which opens its context menu. */
    AlertDialog openContextMenu(int row) {
        list().getChildAt(row).performLongClick();
        // Robolectric records the context menu as the latest dialog, so the cast relies on no
        // other dialog opening after it.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    void chooseFromContextMenu(int row, int titleId) {
        AlertDialog menu = openContextMenu(row);
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Compares each item's title with the string resource and clicks the first match; no
            // match fails the test.
            if (((MenuItem) items.getItem(i)).getTitle().toString().equals(app.getString(titleId))) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no " + app.getString(titleId) + " in the context menu");
    }

    RecyclerView list() {
        return (RecyclerView) controller.get().findViewById(R.id.recycler);
    }

    String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return controller.get().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** What the screen shows: the toolbar title, each track row, and the controls. */
    String describe() {
        StringBuilder screen = new StringBuilder();
        screen.append("Toolbar: ").append(((AppCompatActivity) controller.get()).getSupportActionBar().getTitle());
        RecyclerView list = list();
        // Counts only the rows the RecyclerView has laid out, so tracks scrolled off the screen
        // are not listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A line reads, for example, Row 1 (current): Etude - About Etude; the mark follows
            // the activated state that PlaylistAdapter sets.
            screen.append("\nRow ").append(i + 1).append(row.isActivated() ? " (current): " : ": ")
                    .append(((TextView) row.findViewById(R.id.row_title)).getText()).append(" - ")
                    .append(((TextView) row.findViewById(R.id.row_description)).getText());
        }
        screen.append("\nTrack: ").append(text(R.id.track_title))
                .append("\nTime: ").append(text(R.id.time_current)).append(" / ").append(text(R.id.time_total))
                .append("\nButtons: ").append(shown(R.id.play) ? "play" : "pause");
        return screen.toString();
    }
}
