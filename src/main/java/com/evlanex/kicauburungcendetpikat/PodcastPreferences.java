/*
 * Reads the player type from the default shared preferences, where it is stored as the enum
 * constant's name.
 */
package com.evlanex.kicauburungcendetpikat;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Playback settings kept in the app's default shared preferences.
 */
public class PodcastPreferences {
    private static final String KEY_PLAYER_TYPE = "player_type";

    /**
     * The stored player type, {@link PlayerType#STREAM} when none has been stored.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A stored name that matches no constant makes valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
