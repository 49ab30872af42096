/*
 * Plays the magician game through the LockScreen fixture: tapping the swinging card starts it, and
 * dragging the wand onto a MagicianCapView with or without the hat answers a round. The tests
 * check the score, lives, the quit and game-over board, the stored best score and the share flow.
 * MagicianCapView's canInteract and idle are static, so pick and nextRound poll them through
 * screen.until. SCREEN_OFF_TIMEOUT is read to see the game raise the timeout to at least a minute
 * and put the earlier value back on quit.
 */
package com.evrotia.goscreenlock.theme.magician.getjar.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evrotia.goscreenlock.theme.magician.getjar.R;
import com.evrotia.goscreenlock.theme.magician.getjar.ShareActivity;
import com.evrotia.goscreenlock.theme.magician.getjar.db.ScoreProvider;
import com.evrotia.goscreenlock.theme.magician.getjar.util.DisplayUtil;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own lock screen and views.
     */
    private final LockScreen screen = new LockScreen(LockScreen.bundle());
    private final GameView game = screen.find(GameView.class);
    private final GestureView board = screen.find(GestureView.class);
    private final SwingElephantView swing = screen.find(SwingElephantView.class);

    /**
     * -1 when the setting was never stored.
     */
    private int timeout() {
        return Settings.System.getInt(screen.activity.getContentResolver(),
                Settings.System.SCREEN_OFF_TIMEOUT, -1);
    }

    /** Taps the swinging card, then lets the caps and panels finish sliding. */
    private static void startGame(LockScreen screen) {
        Rect card = (Rect) LockScreen.get(screen.find(SwingElephantView.class), "playcardRect");
        LockScreen.tap(screen.root, card.centerX(), card.centerY());
        // 60 frames let the caps and panels finish sliding, as each test expects them settled.
        screen.frames(60);
    }

    /** Waits for the shuffle to end, then drops the wand on a cap with or without the hat. */
    private void pick(boolean hat) {
        assertTrue(screen.until(() -> !MagicianCapView.canInteract()));
        for (int i = 0; i < screen.content.getChildCount(); i++) {
            View child = screen.content.getChildAt(i);
            // "armed" marks the cap holding the hat, and the first cap whose flag matches the
            // request is picked.
            if (child instanceof MagicianCapView && (Boolean) LockScreen.get(child, "armed") == hat) {
                RectF cap = (RectF) LockScreen.get(child, "capBounds");
                Rect wand = screen.content.wandRect;
                // From the wand's center to the cap's center, the cap's y shifted by capTopOffset
                // into root coordinates.
                LockScreen.drag(screen.root, wand.centerX(), wand.centerY(), cap.centerX(),
                        WandLockView.capTopOffset + cap.centerY());
                return;
            }
        }
        // Reached only when no cap has the wanted flag.
        fail("no cap to pick");
    }

    private void nextRound() {
        // idle turns true once the round's lid has come down.
        assertTrue(screen.until(() -> MagicianCapView.idle));
    }

    /**
     * Child 0 of the board container is the title text, and the buttons sit at the indexes CANCEL
     * to SHARE, 1 to 4.
     */
    private View button(int index) {
        return board.container.getChildAt(index);
    }

    private void press(View button) {
        // (1, 1) in the button's own coordinates lands inside any button at least 2 pixels wide.
        LockScreen.tap(button, 1, 1);
    }

    private String title() {
        return ((TextView) board.container.getChildAt(0)).getText().toString();
    }

    private static final int CANCEL = 1, QUIT = 2, AGAIN = 3, SHARE = 4;

    @Test
    public void tapOnTheCardStartsTheGame() {
        startGame(screen);
        for (int i = 0; i < screen.content.getChildCount(); i++) {
            View child = screen.content.getChildAt(i);
            // The exact class match keeps CapView subclasses, such as the hat caps handled below,
            // out of this branch.
            if (child.getClass() == CapView.class) {
                assertTrue("home, phone and sms caps slid out", ((CapView) child).finished);
            } else if (child instanceof MagicianCapView) {
                MagicianCapView hat = (MagicianCapView) child;
                assertFalse(hat.slidingOut);
                assertEquals(new RectF(hat.cardRect), LockScreen.get(hat, "capBounds"));
            }
        }
        // The panel is expected 158 units down the design height, converted by
        // DisplayUtil.scaleHeight.
        assertEquals(DisplayUtil.scaleHeight(158), ((FrameLayout.LayoutParams) game.getLayoutParams()).topMargin);
        ClockView clock = screen.find(ClockView.class);
        // Moved up by its own height, so the clock sits just above the top edge.
        assertEquals(-clock.getHeight(), ((FrameLayout.LayoutParams) clock.getLayoutParams()).topMargin);
        assertEquals(true, LockScreen.get(screen.content, "drawing"));
        // The game keeps the screen on for at least a minute.
        assertTrue(timeout() >= 60000);
    }

    @Test
    public void theRightCapScoresAndAWrongOneCostsALife() {
        startGame(screen);
        pick(true);
        // One right pick scores 5, and the wrong pick that follows leaves it at 5.
        assertEquals(5, game.getProgress());
        assertEquals(true, LockScreen.get(swing, "niceShown"));
        // The right pick is counted in the "stats" preferences under "game_events", as
        // StatsReporter.report keeps it.
        assertTrue(screen.activity.getSharedPreferences("stats", 0).getInt("game_events", 0) > 0);
        nextRound();
        pick(false);
        assertEquals(5, game.getProgress());
        assertEquals(true, LockScreen.get(swing, "failShown"));
        // The first miss turns the last of the four life icons, index 3, into the miss picture.
        assertSame(LockScreen.get(game, "missBitmap"), game.lifeIcons[3].getBackground());
        nextRound();
        assertTrue(MagicianCapView.canInteract());
    }

    @Test
    public void theFourthMissShowsTheScoreAndAgainRestarts() {
        startGame(screen);
        pick(true);
        // After one right pick, the fourth miss ends the game with a score of 5.
        for (int miss = 1; miss <= 4; miss++) {
            if (miss > 1) {
                nextRound();
            }
            pick(false);
        }
        assertTrue(screen.until(() -> board.getVisibility() == View.VISIBLE));
        // The game-over board shows the score as its title.
        assertEquals("5", title());
        assertEquals(View.VISIBLE, button(AGAIN).getVisibility());
        assertEquals(View.VISIBLE, button(SHARE).getVisibility());
        assertEquals(View.VISIBLE, button(QUIT).getVisibility());

        // AGAIN hides the board, clears the score and gives back all 4 lives, each icon reset to
        // the life picture.
        press(button(AGAIN));
        assertEquals(View.GONE, board.getVisibility());
        assertEquals(0, game.getProgress());
        assertEquals(4, LockScreen.get(game, "lives"));
        for (View life : game.lifeIcons) {
            assertSame(LockScreen.get(game, "lifeBitmap"), life.getBackground());
        }
        assertTrue(MagicianCapView.canInteract());
    }

    @Test
    public void quitEndsTheGame() {
        // A known 30 s timeout, so the test can check that quitting restores it.
        Settings.System.putInt(screen.activity.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
        Rect card = (Rect) LockScreen.get(swing, "playcardRect");
        LockScreen.tap(screen.root, card.centerX(), card.centerY()); // a second tap while the card still swings
        startGame(screen);
        game.closeButton.performClick();
        press(button(QUIT));
        screen.frames(60);
        assertTrue("still waiting, the swing keeps within 6 degrees",
                Math.abs((Integer) LockScreen.get(swing, "swingAngle")) <= 6);
        assertEquals(View.GONE, board.getVisibility());
        for (int i = 0; i < screen.content.getChildCount(); i++) {
            View child = screen.content.getChildAt(i);
            if (child.getClass() == CapView.class) {
                CapView cap = (CapView) child;
                assertFalse(cap.finished);
                // Every home, phone and sms cap is back at its origin and no longer finished.
                assertEquals(cap.originRect, cap.cardRect);
            }
        }
        // The card is no longer settled, so it swings again.
        assertEquals(false, LockScreen.get(swing, "settled"));
        assertEquals(30000, timeout());
        assertEquals(false, LockScreen.get(screen.content, "drawing"));
    }

    @Test
    public void closeAsksToQuitAndCancelGoesOn() {
        startGame(screen);
        game.closeButton.performClick();
        assertEquals(View.VISIBLE, board.getVisibility());
        // The quit board: CANCEL shown, and AGAIN INVISIBLE rather than GONE.
        assertEquals("QUIT?", title());
        assertEquals(View.VISIBLE, button(CANCEL).getVisibility());
        assertEquals(View.INVISIBLE, button(AGAIN).getVisibility());

        press(button(CANCEL));
        assertEquals(View.GONE, board.getVisibility());
        // After CANCEL the board is gone, the game goes on and the timeout stays raised.
        assertTrue(screen.until(() -> !MagicianCapView.canInteract()));
        assertTrue(timeout() >= 60000);
    }

    private static int digit(View view) {
        // The resource id is taken from the bitmap behind the background drawable.
        return shadowOf(((BitmapDrawable) view.getBackground()).getBitmap()).getCreatedFromResId();
    }

    @Test
    public void theBestScoreIsKept() {
        startGame(screen);
        pick(true);
        game.closeButton.performClick();
        press(button(QUIT));
        // The best score of 5 must outlive this screen, so it is read back by a new one.
        screen.root.onDestroy();

        LockScreen next = new LockScreen(LockScreen.bundle());
        GameView panel = next.find(GameView.class);
        startGame(next);
        // A best of 5 shows as tens digit 0 and ones digit 5.
        assertEquals(R.drawable.best_5, digit(panel.bestOnes));
        assertEquals(R.drawable.best_0, digit(panel.bestTens));
        next.root.onDestroy();
        // After onDestroy the panel holds no background whose bitmap was recycled.
        assertNull("no recycled background left on the game panel", panel.getBackground());

        // ScoreProvider answers with one row and the "score" column.
        Cursor stored = next.activity.getContentResolver().query(ScoreProvider.CONTENT_URI, null, null, null, null);
        assertTrue(stored.moveToFirst());
        assertEquals(5, stored.getInt(stored.getColumnIndex("score")));
        stored.close();
    }

    @Test
    public void shareOffersTheGameOverPicture() {
        // The picture is written to external storage, so the storage is reported as mounted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        startGame(screen);
        screen.content.endGame(false, true); // the game-over board, as HideRunnable shows it
        press(button(SHARE));
        assertEquals(View.GONE, board.getVisibility());
        assertTrue("the panel slides away", game.gameOver);
        // The board's picture is saved as magician.jpg in external storage.
        File picture = new File(Environment.getExternalStorageDirectory(), "magician.jpg");
        assertTrue(picture.length() > 0);

        List<Intent> sent = shadowOf(screen.activity.getApplication()).getBroadcastIntents();
        // The last broadcast is the unlock request, carrying the share intent nested as a Bundle
        // "shareIntent" that holds the Parcelable "shareIntent".
        Intent unlock = sent.get(sent.size() - 1);
        assertEquals("com.evrotia.goscreenlock.unlock", unlock.getAction());
        assertEquals(screen.activity.getPackageName(), unlock.getStringExtra("theme"));
        Intent share = unlock.getBundleExtra("shareIntent").getParcelable("shareIntent");
        assertEquals(picture.getPath(), share.getStringExtra("filePath"));

        // Started with that intent, ShareActivity wraps an ACTION_SEND of the saved file in a
        // chooser and finishes.
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(picture), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(activity.isFinishing());
    }
}
