/*
 * Reads the chosen player type from the app's default shared preferences under PREFS_PLAYER_TYPE.
 */
package com.bririlia.songandlrics.wahyudev;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {

    static final String PREFS_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** The stored player type, STREAM when none is stored. */
    static PlayerType getPlayerType(Context context) {
        // valueOf needs the stored string to be the exact name of a PlayerType constant; any other
        // stored string throws IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREFS_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
