/*
 * Drives RootView through a Robolectric-hosted LockScreen and checks what its start, monitor
 * events and lifecycle calls produce: the children built on start, the screen size LocaleUtil
 * records, badge counts on the caps, the theme-preview key held by the content provider, and the
 * frame loop across resume, pause and destroy. Each test builds its own LockScreen from the
 * default bundle and changes only the keys it tests. Private fields are read by reflection through
 * LockScreen.get.
 */
package com.evrotia.goscreenlock.theme.magician.getjar.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.evrotia.goscreenlock.theme.magician.getjar.LocaleUtil;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class RootViewTest {

    /**
     * Counts direct children of the content whose class is exactly the given type, so subclasses
     * of it are not counted.
     */
    private static int count(LockScreen screen, Class<?> type) {
        int count = 0;
        for (int i = 0; i < screen.content.getChildCount(); i++) {
            count += screen.content.getChildAt(i).getClass() == type ? 1 : 0;
        }
        return count;
    }


    /**
     * Builds the bundle onMonitor reads, a "type" string and an int "param": ("sms", 7) is
     * expected to set the SMS badge to 7.
     */
    private static Bundle event(String type, int param) {
        Bundle event = new Bundle();
        event.putString("type", type);
        event.putInt("param", param);
        return event;
    }

    /**
     * Reads the int in the first column of the provider's first row; the preview test expects 1
     * while the GUI is shown and 0 after two taps.
     */
    private static int themeKey(LockScreen screen) {
        Cursor cursor = screen.activity.getContentResolver().query(
                Uri.parse("content://com.evrotia.goscreenlock.theme.magician.getjar.ThemeProvider"), null, null, null, null);
        cursor.moveToFirst();
        int key = cursor.getInt(0);
        cursor.close();
        return key;
    }

    @Test
    public void startBuildsTheLockScreenWithTheBundlesSettings() {
        Bundle bundle = LockScreen.bundle();
        bundle.putBoolean("isdisplaydate", false);
        bundle.putBoolean("isquake", false);
        bundle.putInt("istime24", 1);
        LockScreen screen = new LockScreen(bundle);

        assertEquals(3, count(screen, CapView.class));
        for (CapView.UnlockType type : new CapView.UnlockType[] {CapView.UnlockType.TYPE_HOME,
                CapView.UnlockType.TYPE_PHONE, CapView.UnlockType.TYPE_SMS}) {
            assertNotNull(screen.cap(type));
        }
        assertEquals(3, count(screen, MagicianCapView.class));
        assertEquals(1, count(screen, SwingElephantView.class));
        assertEquals(1, count(screen, ClockView.class));
        assertEquals(1, count(screen, GameView.class));
        assertEquals(1, count(screen, CurtainView.class));
        assertTrue(screen.content.isShown());

        // With isdisplaydate off, the clock's first child is expected to be hidden.
        assertEquals(View.INVISIBLE, screen.find(ClockView.class).getChildAt(0).getVisibility());
        assertFalse(RootView.quakeEnabled);
        assertEquals(1, RootView.is24Hour);
    }

    @Test
    public void outsideFullScreenTheStatusBarIsTakenOffTheHeight() {
        // The first screen is full screen, so the recorded height is the whole 1280; the second,
        // not full screen, must be shorter by the status bar.
        new LockScreen(LockScreen.bundle());
        assertEquals(1280, LocaleUtil.screenHeight);
        Bundle bundle = LockScreen.bundle();
        bundle.putBoolean("isfullscreen", false);
        LockScreen screen = new LockScreen(bundle);
        int statusBar = LocaleUtil.statusBarHeight(screen.activity);
        assertTrue(statusBar > 0);
        assertEquals(1280 - statusBar, LocaleUtil.screenHeight);
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-xhdpi")
    public void aLandscapeScreenIsLaidOutAsPortrait() {
        new LockScreen(LockScreen.bundle());
        assertEquals(720, LocaleUtil.screenWidth);
        assertEquals(1280, LocaleUtil.screenHeight);
    }

    @Test
    public void callAndSmsEventsChangeTheBadges() {
        LockScreen screen = new LockScreen(LockScreen.bundle());
        screen.root.onMonitor(event("call", 2));
        screen.root.onMonitor(event("sms", 7));
        assertEquals(2, LockScreen.get(screen.cap(CapView.UnlockType.TYPE_PHONE), "phoneCount"));
        assertEquals(7, LockScreen.get(screen.cap(CapView.UnlockType.TYPE_SMS), "smsCount"));
        // A param of 0 clears the phone badge back to zero.
        screen.root.onMonitor(event("call", 0));
        assertEquals(0, LockScreen.get(screen.cap(CapView.UnlockType.TYPE_PHONE), "phoneCount"));
    }

    @Test
    public void themePreviewShowsTheGuiUntilItIsTappedTwice() {
        LockScreen screen = new LockScreen(LockScreen.bundle());
        screen.root.onMonitor(event("themepreview", 0));
        assertNull(screen.find(GuiView.class));
        assertEquals(0, themeKey(screen));

        screen.root.onMonitor(event("themepreview", 1));
        assertNotNull(screen.find(GuiView.class));
        assertEquals(1, themeKey(screen));

        // A new screen shows the GUI at once because the provider still holds 1; the first tap
        // leaves the key at 1, the second clears it and broadcasts an intent whose "launch" extra
        // is "themepreview".
        LockScreen next = new LockScreen(LockScreen.bundle());
        GuiView gui = next.find(GuiView.class);
        assertNotNull("shown from the start", gui);
        LockScreen.tap(gui, 5, 5);
        assertEquals(1, themeKey(next));
        LockScreen.tap(gui, 5, 5);
        assertEquals(0, themeKey(next));
        List<Intent> sent = shadowOf(next.activity.getApplication()).getBroadcastIntents();
        assertEquals("themepreview", sent.get(sent.size() - 1).getStringExtra("launch"));
    }

    @Test
    public void resumeRunsTheFramesPauseStopsThemAndDestroyReleases() throws InterruptedException {
        LockScreen screen = new LockScreen(LockScreen.bundle());
        ClockView clock = screen.find(ClockView.class);
        SwingElephantView swing = screen.find(SwingElephantView.class);
        screen.root.onResume();
        // Real sleeps are needed because frames come from RootView's own update thread, not from
        // the main looper that LockScreen.idle advances.
        Thread.sleep(400);
        assertTrue(screen.root.frame > 0);
        assertNotEquals(0, LockScreen.get(swing, "swingAngle"));
        LockScreen.idle(1000);
        assertEquals(4, clock.flipState);

        screen.root.onPause();
        // The first sleep lets a frame already under way finish before the count is taken; the
        // second shows no frame follows.
        Thread.sleep(100);
        int frame = screen.root.frame;
        Thread.sleep(200);
        assertEquals(frame, screen.root.frame);

        screen.root.onDestroy();
        assertEquals(0, screen.root.getChildCount());
        assertTrue(screen.content.destroyed);
        // The content must accept a late tick after destroy without throwing.
        screen.content.tick(5); // a frame from the update thread that was still running
    }
}
