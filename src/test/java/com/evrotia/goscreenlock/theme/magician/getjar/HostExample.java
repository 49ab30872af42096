/*
 * Drives a RootView the way a lock-screen host would, under Robolectric with native graphics. It
 * builds a full-screen Activity, listens for the unlock action, hands the theme a settings Bundle
 * and lets the main looper run. It then renders the laid-out view into a PNG, drags the home cap
 * upward and runs the looper again. The view's lifecycle calls come in onStart, onResume, then
 * onPause, onDestroy order, and run and touch carry all timing and input.
 */
package com.evrotia.goscreenlock.theme.magician.getjar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.evrotia.goscreenlock.theme.magician.getjar.view.RootView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Plays the lock-screen host, which is not part of this theme: puts a RootView in a full-screen
 * Activity, starts it with the settings a host gives, runs it, prints every unlock broadcast the
 * theme sends and saves the screen to target/lockscreen.png. Run it with
 * mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostExample {

    /**
     * Advances the paused main looper in 30 ms steps and also sleeps each step, so code reading
     * real elapsed time sees it pass too; 1500 ms is 50 steps.
     */
    private static void run(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
            Thread.sleep(30);
        }
    }

    /**
     * Down time and event time are both now with metaState 0, and dispatching from the root routes
     * the point through the whole view tree; MotionEvents are pooled, hence the recycle.
     */
    private static void touch(RootView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void run() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        // Set before setup creates the window, so the no-title full-screen theme is in place when
        // the content view is attached.
        controller.get().setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        Activity activity = controller.setup().get();
        // Prints the extras of each unlock request the theme sends, such as "theme" and "launch".
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("unlock broadcast: " + intent.getExtras());
            }
        }, new IntentFilter("com.evrotia.goscreenlock.unlock"));

        RootView root = new RootView(activity);
        activity.setContentView(root);
        // The settings a host passes: date on with the default format, vibration on, 12-hour time
        // (istime24 0), two calls and five messages, battery state 0 at level 80, background 0 and
        // full screen.
        Bundle bundle = new Bundle();
        bundle.putBoolean("isdisplaydate", true);
        bundle.putString("dateformat", "default");
        bundle.putBoolean("isquake", true);
        bundle.putInt("istime24", 0);
        bundle.putInt("call", 2);
        bundle.putInt("sms", 5);
        bundle.putInt("batterystate", 0);
        bundle.putInt("batterylevel", 80);
        bundle.putInt("lockbg", 0);
        bundle.putBoolean("isfullscreen", true);
        root.onStart(bundle);
        root.onResume();
        // Lets layout run so the root has a size; createBitmap below rejects a zero width or
        // height.
        run(1500);

        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // Relative to the working directory, which under Maven is the module root holding target.
        File png = new File("target/lockscreen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("lock screen saved to " + png.getAbsolutePath());

        // A finger pulls the home cap (the middle one) up and lets go: the theme asks to unlock.
        float x = root.getWidth() / 2f;
        // 1000/1280 of the height, the home cap's row in the 720x1280 design; on a 1280-pixel-tall
        // root the finger lands at y 1000 and is lifted to 872.
        float y = root.getHeight() * 1000 / 1280f;
        touch(root, MotionEvent.ACTION_DOWN, x, y);
        touch(root, MotionEvent.ACTION_MOVE, x, y - root.getHeight() / 10f);
        touch(root, MotionEvent.ACTION_UP, x, y - root.getHeight() / 10f);
        // Gives the release and the broadcast time to be handled, so the receiver prints the
        // request.
        run(1500);

        root.onPause();
        root.onDestroy();
    }
}
