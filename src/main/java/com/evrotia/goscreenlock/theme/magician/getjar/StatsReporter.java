package com.evrotia.goscreenlock.theme.magician.getjar;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Vibrator;

/**
 * Asks the lock-screen host to unlock and open a target, counts game events and gives the unlock
 * vibration.
 */
public final class StatsReporter {

    /**
     * Sends the unlock broadcast the home cap sends, with the target ("phone", "sms",
     * "themepreview") under "launch" for the host to open once unlocked.
     */
    public static void launch(Context context, String target) {
        Intent intent = new Intent("com.evrotia.goscreenlock.unlock");
        intent.putExtra("theme", context.getPackageName());
        intent.putExtra("launch", target);
        context.sendBroadcast(intent);
    }

    /**
     * Counts one game event for the theme's statistics. No statistics server exists, so the count
     * is kept in the theme's own preferences under "game_events".
     */
    public static void report(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("stats", 0);
        preferences.edit().putInt("game_events", preferences.getInt("game_events", 0) + 1).commit();
    }

    public static void vibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(50);
        }
    }
}
