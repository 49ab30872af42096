package com.evrotia.goscreenlock.theme.magician.getjar.view;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** The lock-screen host's part in the tests: an Activity holding a started RootView. */
final class LockScreen {
    final Activity activity = Robolectric.setupActivity(Activity.class);
    final RootView root = new RootView(activity);
    final WandLockView content;
    int frame = 0;

    LockScreen(Bundle bundle) {
        // The caps share their game state in static fields: each test starts as a fresh process.
        for (String name : new String[] {"stepCount", "missCount", "moveIndex"}) {
            set(MagicianCapView.class, name, 0);
        }
        for (String name : new String[] {"gameOver", "idle", "moving", "awaitingTap"}) {
            set(MagicianCapView.class, name, false);
        }
        activity.setContentView(root);
        root.onStart(bundle);
        content = (WandLockView) root.getChildAt(0);
        idle(0);
    }

    /** The settings RootView reads, as a host gives them: full screen, 12-hour clock, quake on. */
    static Bundle bundle() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isdisplaydate", true);
        bundle.putString("dateformat", "default");
        bundle.putBoolean("isquake", true);
        bundle.putInt("istime24", 0);
        bundle.putInt("call", 0);
        bundle.putInt("sms", 0);
        bundle.putInt("batterystate", 0);
        bundle.putInt("batterylevel", 100);
        bundle.putInt("lockbg", 0);
        bundle.putBoolean("isfullscreen", true);
        return bundle;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Frames as RootView's loop gives them, 30 ms apart. */
    void frames(int count) {
        for (int i = 0; i < count; i++) {
            content.tick(++frame);
            idle(30);
        }
    }

    /**
     * Runs frames until the condition holds, for at most a minute of real time: the caps time
     * their two-second pauses by the wall clock.
     */
    boolean until(BooleanSupplier condition) {
        long end = System.nanoTime() + 60_000_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            frames(1);
        }
        return condition.getAsBoolean();
    }

    /** The home, phone or SMS cap. */
    CapView cap(CapView.UnlockType type) {
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child.getClass() == CapView.class && ((CapView) child).unlockType == type) {
                return (CapView) child;
            }
        }
        throw new AssertionError(type);
    }

    <T extends View> T find(Class<T> type) {
        return find(root, type);
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger down at one point, moved to another and lifted there. */
    static void drag(View view, float x0, float y0, float x1, float y1) {
        touch(view, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 5; i++) {
            touch(view, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5);
        }
        touch(view, MotionEvent.ACTION_UP, x1, y1);
    }

    static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A field the game keeps private, read as the screen shows it. */
    static Object get(Object owner, String name) {
        try {
            return field(owner, name).get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            field(owner, name).set(owner instanceof Class ? null : owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
                if (type == null) {
                    throw e;
                }
            }
        }
    }
}
