/*
 * Gives a starting screen its player type, which is always STREAM whatever the context.
 */
package com.miletia.pianosound;

import android.content.Context;

/**
 * The player settings a screen reads when it starts.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The app has one kind of player. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
