/*
 * Checks ClockView through its child views. It covers which time_ drawable each digit shows after
 * a minute tick, the AM/PM mark and its hiding in 24-hour mode, and the English and Chinese date
 * rows. It also covers the alarm row driven by the NEXT_ALARM_FORMATTED setting. Expected values
 * come from a Calendar read at the moment of the tick. The 12-hour case pins the default time zone
 * so that the hour falls in the noon hour.
 */
package com.evrotia.goscreenlock.theme.magician.getjar.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ClockViewTest {

    /**
     * 0 selects the 12-hour clock and 1 the 24-hour clock, on top of the fixture's default bundle.
     */
    private static LockScreen start(int time24) {
        Bundle bundle = LockScreen.bundle();
        bundle.putInt("istime24", time24);
        return new LockScreen(bundle);
    }

    /** The name of the drawable a clock part shows. */
    private static String shown(LockScreen screen, String part) {
        // Turns the resource id the background was created from back into its entry name, such as
        // "time_7".
        View view = (View) LockScreen.get(screen.find(ClockView.class), part);
        return screen.activity.getResources().getResourceEntryName(
                shadowOf(view.getBackground()).getCreatedFromResId());
    }

    private static String text(LockScreen screen, String part) {
        return ((TextView) LockScreen.get(screen.find(ClockView.class), part)).getText().toString();
    }

    /** Sends the minute tick and reads the time it shows, again if the minute turned meanwhile. */
    private static Calendar tick(LockScreen screen) {
        // Retries when the minute turned between reading the calendar and handling the tick, which
        // would otherwise leave the expected minute one behind the display; idle(0) runs the
        // message TimeReceiver posts.
        while (true) {
            Calendar now = Calendar.getInstance();
            screen.activity.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
            LockScreen.idle(0);
            if (now.get(Calendar.MINUTE) == Calendar.getInstance().get(Calendar.MINUTE)) {
                return now;
            }
        }
    }

    /**
     * For 9:05 the four parts are expected to show time_0, time_9, time_0 and time_5.
     */
    private static void assertDigits(LockScreen screen, int hour, int minute) {
        assertEquals("time_" + hour / 10, shown(screen, "hourTens"));
        assertEquals("time_" + hour % 10, shown(screen, "hourUnits"));
        assertEquals("time_" + minute / 10, shown(screen, "minuteTens"));
        assertEquals("time_" + minute % 10, shown(screen, "minuteUnits"));
    }

    @Test
    public void twelveHourClockShowsAmPmAndTheEnglishDateAndFollowsTheMinuteTick() {
        // A time zone where it is now the hour after noon, which the 12-hour clock shows as 12.
        TimeZone zone = TimeZone.getDefault();
        // Hours since the epoch modulo 24 give the UTC hour h, and an offset of 12 - h hours makes
        // the local hour 12; at 15:40 UTC the offset is -3 hours, giving 12:40, for which
        // Calendar.HOUR reads 0.
        TimeZone.setDefault(new SimpleTimeZone(
                (int) (12 - System.currentTimeMillis() / 3600000 % 24) * 3600000, "noon"));
        try {
            twelveHourClock();
        } finally {
            // Restored even when an assertion fails, so later tests in the same JVM keep the usual
            // zone.
            TimeZone.setDefault(zone);
        }
    }

    private static void twelveHourClock() {
        LockScreen screen = start(0);
        ((View) LockScreen.get(screen.find(ClockView.class), "minuteUnits")).setBackground(null);
        Calendar now = tick(screen);
        int hour = now.get(Calendar.HOUR);
        // Calendar.HOUR is 0 for both noon and midnight, and the clock shows those as 12.
        assertDigits(screen, hour == 0 ? 12 : hour, now.get(Calendar.MINUTE));
        assertEquals(now.get(Calendar.AM_PM) == Calendar.AM ? "time_am" : "time_pm", shown(screen, "amPm"));
        // Indexed by Calendar.MONTH, which counts from 0; the row is year, two spaces, month, two
        // spaces, day and a comma.
        String[] months = {"Jan.", "Feb.", "Mar.", "Apr.", "May.", "Jun.", "Jul.", "Aug.", "Sept.",
                "Oct.", "Nov.", "Dec."};
        assertEquals(now.get(Calendar.YEAR) + "  " + months[now.get(Calendar.MONTH)] + "  "
                + now.get(Calendar.DAY_OF_MONTH) + ",", text(screen, "dateText"));
        // DAY_OF_WEEK counts from 1 for Sunday, hence the minus 1.
        String[] days = {"Sun", "Mon", "Tues", "Wed", "Thur", "Fri", "Sat"};
        assertEquals(days[now.get(Calendar.DAY_OF_WEEK) - 1], text(screen, "weekdayText"));
    }

    @Test
    public void twentyFourHourClockHidesAmPm() {
        LockScreen screen = start(1);
        Calendar now = tick(screen);
        assertDigits(screen, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        assertEquals(View.GONE, ((View) LockScreen.get(screen.find(ClockView.class), "amPm")).getVisibility());
    }

    @Test
    @Config(qualifiers = "+zh")
    public void aChineseDeviceShowsTheChineseDate() {
        LockScreen screen = start(0);
        Calendar now = tick(screen);
        // Under the "+zh" qualifier the month is numeric and 1-based, followed by a fixed
        // character.
        assertEquals(now.get(Calendar.YEAR) + "  " + (now.get(Calendar.MONTH) + 1) + "\u6708  "
                + now.get(Calendar.DAY_OF_MONTH) + ",", text(screen, "dateText"));
        assertTrue(text(screen, "weekdayText").startsWith("\u661f\u671f"));
    }

    @Test
    public void theAlarmRowShowsTheNextAlarmAndHidesWithoutOne() {
        // A resume-pause cycle reads the alarm setting; with none stored the row is INVISIBLE,
        // keeping its space rather than GONE.
        LockScreen none = start(0);
        none.root.onResume();
        none.root.onPause();
        assertEquals(View.INVISIBLE, ((View) LockScreen.get(none.find(ClockView.class), "alarmText")).getVisibility());

        // Stored as epoch milliseconds, a digits-only value that LocaleUtil.isNumeric accepts; the
        // row is expected to show it as short weekday and 24-hour time in the default locale and
        // zone.
        long alarm = 1796000000000L;
        Settings.System.putString(none.activity.getContentResolver(),
                Settings.System.NEXT_ALARM_FORMATTED, String.valueOf(alarm));
        // A new lock screen, so the setting now stored is read from the start.
        LockScreen screen = start(0);
        screen.root.onResume();
        screen.root.onPause();
        View row = (View) LockScreen.get(screen.find(ClockView.class), "alarmText");
        assertEquals(View.VISIBLE, row.getVisibility());
        assertEquals(new SimpleDateFormat("EE HH:mm").format(new Date(alarm)), text(screen, "alarmText"));
    }
}
