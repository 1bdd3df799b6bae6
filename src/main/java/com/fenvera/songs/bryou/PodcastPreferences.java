/*
 * Holds no state and reads no settings; the player type is fixed and the context goes unused.
 */
package com.fenvera.songs.bryou;

import android.content.Context;

final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The stream player is the only player this app has.
     */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
