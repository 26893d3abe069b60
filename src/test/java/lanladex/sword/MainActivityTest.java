/*
 * Checks MainActivity's Android side while the game loop runs: the touch view over the game, how
 * touch events reach Main's static pointer fields, the high score kept in preferences, when the
 * interstitial ad shows and reloads, the exit dialog on back, and how pause, resume and destroy
 * reach the audio, the jME context and the process. Each test starts from a freshly launched
 * activity; RunningGame resets Main's static high score, ad flag and pointer count first, since
 * statics outlive one activity. In the InterstitialAd used here, loadAd sets loaded, and show()
 * clears it and calls the listener's onAdClosed.
 */
package lanladex.sword;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.MotionEvent;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.jme3.audio.android.AndroidAudioRenderer;
import com.jme3.math.Vector2f;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

public class MainActivityTest extends RunningGame {

    @Test
    public void startRunsTheGameUnderATransparentTouchViewAndRequestsAnAd() throws Exception {
        assertEquals("lanladex.sword", activity.getPackageName());
        assertTrue(activity.getApplicationInfo().targetSdkVersion <= 34);
        assertNull(activity.getActionBar());
        // Child 1 of the frame layout is drawn above child 0, so the touch view gets touches
        // first; with a null background it draws nothing over the game.
        assertSame(activity.touchView, activity.frameLayout.getChildAt(1));
        assertNull(activity.touchView.getBackground());
        // The ad is requested while the activity is set up, so it is already loaded before any
        // game over.
        assertTrue(activity.mInterstitialAd.isLoaded());
        // Shows that the loop keeps running: time must grow past the value read on the jME thread.
        int time = onGame(() -> main.time);
        waitFor(() -> main.time > time);
    }

    @Test
    public void anUpActionMarksOnlyTheLiftingPointerUp() {
        // Builds a two-finger event: pointer 0 at (10, 20) and pointer 1 at (110, 120).
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 10 + 100 * i;
            coords[i].y = 20 + 100 * i;
        }
        // The pointer index 1 sits in the bits above ACTION_POINTER_INDEX_SHIFT, so the second
        // finger lifts while the first stays down.
        int action = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        activity.touchView.dispatchTouchEvent(
                MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 0.5f, 2, 0, 0, 0, 0));
        // Both pointers are still counted; only pointerDown[1] clears, pointerIndex names the
        // lifted finger, and pointerMask holds the action without its index bits.
        assertEquals(2, Main.pointerCount);
        assertArrayEquals(new boolean[] {true, false}, Main.pointerDown);
        assertEquals(1, Main.pointerIndex);
        assertEquals(MotionEvent.ACTION_POINTER_UP, Main.pointerMask);
        assertEquals(new Vector2f(110, 120), Main.pointerPosition[1]);
        assertFalse(Main.pointerUpdating);
    }

    @Test
    public void theHighScoreIsStoredOnPauseAndReadBackOnResume() {
        // Pause writes the static high score under "highScore"; zeroing it before resume shows
        // that resume reads it back from the preferences.
        Main.highScore = 7;
        controller.pause();
        assertEquals(7, activity.getPreferences(Context.MODE_PRIVATE).getInt("highScore", 0));
        Main.highScore = 0;
        controller.resume();
        assertEquals(7, Main.highScore);
    }

    @Test
    public void everyThirdGameOverTheNextTouchShowsTheAdAndAnotherIsRequested() throws Exception {
        startGame();
        // Only the third death raises displayAd once the game-over delay has passed; each tap then
        // starts the next game, and the last one shows the ad.
        for (int i = 1; i <= 3; i++) {
            killPlayer();
            waitFor(() -> main.gameOverTimer >= main.gameOverDelay);
            assertEquals(i == 3, Main.displayAd);
            tap(10, 10);
        }
        // show() clears loaded, so a loaded ad here means another one was requested after the
        // shown one closed.
        assertFalse(Main.displayAd);
        assertTrue(activity.mInterstitialAd.isLoaded());
    }

    @Test
    public void theAdShowsOnlyWhenRaisedAndLoaded() throws Exception {
        // A new InterstitialAd starts unloaded, so the raised flag cannot show it and stays true.
        InterstitialAd ad = new InterstitialAd(activity);
        activity.mInterstitialAd = ad;
        Main.displayAd = true;
        tap(10, 10);
        assertTrue(Main.displayAd);

        // Loaded but not raised: the tap leaves the ad untouched.
        ad.loadAd(new AdRequest.Builder().build());
        Main.displayAd = false;
        tap(10, 10);
        assertTrue(ad.isLoaded());

        // Raised and loaded: the tap shows the ad and lowers the flag; this ad has no listener, so
        // nothing reloads it.
        Main.displayAd = true;
        tap(10, 10);
        assertFalse(ad.isLoaded());
        assertFalse(Main.displayAd);
    }

    /**
     * Back opens the dialog only while handleExitHook is on; the title and message must match the
     * activity's text.
     */
    AlertDialog pressBack() {
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("EXIT GAME", shadowOf(dialog).getTitle().toString());
        assertEquals("Are you sure you want to exit?", shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void backAsksBeforeExitAndOnlyTheNegativeButtonKeepsTheUserInTheGame() {
        // The button's work runs through the main looper, so it is idled before the started intent
        // is read; No starts nothing.
        pressBack().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        pressBack().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Yes sends the user home with an ACTION_MAIN intent in CATEGORY_HOME.
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void pauseAndResumeReachTheAudioAndDestroyStopsTheGameAndProcess() throws Exception {
        // The harness sets an AndroidAudioRenderer as the app's renderer, so the cast holds; it
        // only records whether it is paused.
        AndroidAudioRenderer audio = (AndroidAudioRenderer) main.getAudioRenderer();
        controller.pause();
        assertTrue(audio.isPaused());
        controller.resume();
        assertFalse(audio.isPaused());

        // The jME context ends on its own thread, so isCreated is polled for up to five seconds;
        // the destroyed activity must also have killed its own process.
        controller.pause().stop().destroy();
        long end = System.currentTimeMillis() + 5000;
        while (main.getContext().isCreated() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertFalse(main.getContext().isCreated());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
