/*
 * Checks the unlock caps through real touch sequences on the LockScreen test fixture. A pull
 * shorter than a third of the card height snaps back and sends nothing, while a longer one sends
 * one unlock broadcast. The phone and sms caps carry their counts from the bundle and send their
 * own launch targets. Vibration follows the "isquake" setting on each crossing of the one-third
 * threshold. Sent broadcasts are read back from the application's shadow and kept only when their
 * action is the unlock action.
 */
package com.evrotia.goscreenlock.theme.magician.getjar.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class CapViewTest {


    /** A finger on the cap, moved up by the given distance and lifted; then the frames run. */
    private static void pull(LockScreen screen, CapView cap, int distance) {
        // Touches are given in root coordinates, so the cap's center is shifted down by
        // capTopOffset, where the caps sit within the root.
        int x = cap.cardRect.centerX();
        int y = WandLockView.capTopOffset + cap.cardRect.centerY();
        LockScreen.drag(screen.root, x, y, x, y - distance);
        // 40 frames let the release animation, snap-back or slide-out, finish before anything is
        // asserted.
        screen.frames(40);
    }

    /**
     * Keeps the order in which they were sent, which the phone-then-sms test relies on.
     */
    private static List<Intent> unlocks(LockScreen screen) {
        List<Intent> unlocks = new ArrayList<>();
        for (Intent sent : shadowOf(screen.activity.getApplication()).getBroadcastIntents()) {
            if ("com.evrotia.goscreenlock.unlock".equals(sent.getAction())) {
                unlocks.add(sent);
            }
        }
        return unlocks;
    }

    @Test
    public void theHomeCapUnlocksOncePulledPastAThird() {
        LockScreen screen = new LockScreen(LockScreen.bundle());
        CapView home = screen.cap(CapView.UnlockType.TYPE_HOME);
        // No idle tip bob may start and lift the handle while the snap-back is checked.
        home.random = new Random(0) {
            @Override
            public int nextInt(int bound) {
                return 0;
            }
        };

        // A quarter stays under the third: for a 300-pixel card the pull is 75 px against a 100 px
        // threshold, so nothing is sent and the handle returns to baseTop.
        pull(screen, home, home.cardRect.height() / 4);
        assertTrue(unlocks(screen).isEmpty());
        assertEquals("snapped back", home.baseTop, home.handleRect.top);

        // Half the card, 150 px for the same card, passes the threshold and sends exactly one
        // request, naming this package under "theme".
        pull(screen, home, home.cardRect.height() / 2);
        List<Intent> unlocks = unlocks(screen);
        assertEquals(1, unlocks.size());
        assertEquals(screen.activity.getPackageName(), unlocks.get(0).getStringExtra("theme"));
    }

    @Test
    public void thePhoneAndSmsCapsOpenTheirAppsAndCarryTheCounts() {
        Bundle bundle = LockScreen.bundle();
        bundle.putInt("call", 3);
        bundle.putInt("sms", 4);
        LockScreen screen = new LockScreen(bundle);
        CapView phone = screen.cap(CapView.UnlockType.TYPE_PHONE);
        CapView sms = screen.cap(CapView.UnlockType.TYPE_SMS);
        // The "call" and "sms" bundle values reach the caps' count fields.
        assertEquals(3, LockScreen.get(phone, "phoneCount"));
        assertEquals(4, LockScreen.get(sms, "smsCount"));

        pull(screen, phone, phone.cardRect.height() / 2);
        pull(screen, sms, sms.cardRect.height() / 2);
        List<Intent> unlocks = unlocks(screen);
        // One request per cap, phone first, each with its own "launch" target.
        assertEquals(2, unlocks.size());
        assertEquals("phone", unlocks.get(0).getStringExtra("launch"));
        assertEquals("sms", unlocks.get(1).getStringExtra("launch"));
        assertEquals(screen.activity.getPackageName(), unlocks.get(1).getStringExtra("theme"));
    }

    @Test
    public void quakeVibratesOncePerCrossingOfTheThreshold() {
        // With quake false every vibration assertion expects none, so the same gesture checks both
        // settings.
        for (boolean quake : new boolean[] {false, true}) {
            Bundle bundle = LockScreen.bundle();
            bundle.putBoolean("isquake", quake);
            LockScreen screen = new LockScreen(bundle);
            ShadowVibrator shadow = shadowOf(screen.activity.getSystemService(Vibrator.class));
            CapView sms = screen.cap(CapView.UnlockType.TYPE_SMS);
            int x = sms.cardRect.centerX();
            int y = WandLockView.capTopOffset + sms.cardRect.centerY();
            int third = sms.cardRect.height() / 3;

            LockScreen.touch(screen.root, MotionEvent.ACTION_DOWN, x, y);
            // Five pixels past the third crosses the threshold during the move itself, before any
            // release.
            LockScreen.touch(screen.root, MotionEvent.ACTION_MOVE, x, y - third - 5);
            assertEquals(quake, shadow.isVibrating());
            // Lets a short vibration from the first crossing stop, so the next check sees only a
            // newly started one.
            LockScreen.idle(100);
            LockScreen.touch(screen.root, MotionEvent.ACTION_MOVE, x, y - third - 20);
            assertFalse("no new vibration while still past the threshold", shadow.isVibrating());
            // Dropping back below the threshold re-arms it, so crossing it again must vibrate
            // again.
            LockScreen.touch(screen.root, MotionEvent.ACTION_MOVE, x, y - 5);
            LockScreen.touch(screen.root, MotionEvent.ACTION_MOVE, x, y - third - 5);
            assertEquals(quake, shadow.isVibrating());
            LockScreen.touch(screen.root, MotionEvent.ACTION_UP, x, y - third - 5);
        }
    }
}
