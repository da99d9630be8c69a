/*
 * Subclasses implement doInBackground with their own Params; whatever it returns is passed
 * unchanged to the callback on completion.
 */
package com.miletia.pianosound;

import android.os.AsyncTask;

/**
 * The common type of the track info lookups: looks up a TrackMetadata in the background and hands
 * it to its Callback on the main thread. A cancelled lookup does not call back.
 */
public abstract class InfoLoadTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {
    private final Callback<TrackMetadata> callback;

    protected InfoLoadTask(Callback<TrackMetadata> callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackMetadata trackMetadata) {
        // AsyncTask does not call onPostExecute for a cancelled task, so a cancelled lookup gets
        // no call.
        callback.onFinished(trackMetadata);
    }
}
