package lanladex.sword;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.jme3.app.AndroidHarness;
import com.jme3.math.Vector3f;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Launches MainActivity under Robolectric, whose harness runs Main's loop on jME's own thread.
 * Main's fields are read and changed on that thread only.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RunningGame {

    ActivityController<MainActivity> controller;
    MainActivity activity;
    Main main;

    @Before
    public void launch() throws Exception {
        Main.highScore = 0;
        Main.displayAd = false;
        Main.pointerCount = 0;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Field app = AndroidHarness.class.getDeclaredField("app");
        app.setAccessible(true);
        main = (Main) app.get(activity);
        waitFor(() -> main.time > 0);
    }

    @After
    public void close() {
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** Runs the task on the jME thread and hands back its result, or what it threw. */
    @SuppressWarnings("unchecked")
    <T> T onGame(Callable<T> task) throws Exception {
        assertTrue("the game stopped", main.getContext().isCreated());
        Object[] outcome = main.enqueue(() -> {
            try {
                return new Object[] {task.call(), null};
            } catch (Exception | AssertionError e) {
                return new Object[] {null, e};
            }
        }).get(5, TimeUnit.SECONDS);
        if (outcome[1] instanceof AssertionError) {
            throw (AssertionError) outcome[1];
        } else if (outcome[1] != null) {
            throw (Exception) outcome[1];
        }
        return (T) outcome[0];
    }

    void onGame(Runnable task) throws Exception {
        onGame(() -> {
            task.run();
            return null;
        });
    }

    /** Lets the frames run until the condition holds on the jME thread. */
    void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            if (onGame(condition)) {
                return;
            }
            Thread.sleep(5);
        }
        fail("waited in vain");
    }

    /** Waits until the frame running now, and the one after it, have ended. */
    void frames() throws Exception {
        for (int i = 0; i < 2; i++) {
            int time = onGame(() -> main.time);
            waitFor(() -> main.time != time);
        }
    }

    /** A finger put down and lifted on the touch view, held for a frame. */
    void tap(float x, float y) throws Exception {
        long now = SystemClock.uptimeMillis();
        activity.touchView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        frames();
        activity.touchView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        frames();
    }

    /** Taps where the button is drawn: the screen y of jME runs up, the touch's runs down. */
    void tapButton(int button) throws Exception {
        Vector3f screen = onGame(() -> main.getCamera().getScreenCoordinates(main.buttonGeo[button].getWorldTranslation()));
        tap(screen.x, main.getCamera().getHeight() - screen.y);
    }

    /** The tutorial's touch, once its 120 frames have passed, with spikes held off; waits until the player lands. */
    void startGame() throws Exception {
        waitFor(() -> main.time > 121);
        tap(10, 10);
        onGame(() -> main.spikeChanceBase = 0);
        assertTrue(onGame(() -> !main.gamePaused && main.unitSpawned[0]));
        waitFor(() -> main.unitVelocity[0].y == 0);
    }

    /** Puts the player at the left wall, walking into it, so the next frame cycles the level. */
    void touchLeftWall() throws Exception {
        onGame(() -> {
            main.unitPosition[0].x = main.leftBound + main.unitSize[0];
            main.unitDirection[0].x = -1;
            main.unitVelocity[0].x = -main.unitWalkVelocity[0];
        });
    }

    /** Spikes a left wall block and puts the player beside it. */
    void killPlayer() throws Exception {
        onGame(() -> {
            for (int i = 0; i < main.maxBlocks; i++) {
                if (main.blockType[i] == 1) {
                    main.blockSpiked[i] = true;
                    main.unitPosition[0].set(main.leftBound + 1, main.blockPosition[i].y, main.unitDepth);
                    return;
                }
            }
        });
        waitFor(() -> !main.unitSpawned[0]);
    }

    int effects(int type) throws Exception {
        return onGame(() -> {
            int count = 0;
            for (int i = 0; i < main.maxEffects; i++) {
                if (main.effectSpawned[i] && main.effectType[i] == type) {
                    count++;
                }
            }
            return count;
        });
    }
}
