/*
 * Hosts the game class lanladex.sword.Main in an Android activity and puts a touch view over the
 * render view, so that raw multi-touch events are copied into Main's static pointer fields. The
 * same touch handler shows an interstitial ad when Main.displayAd is set and an ad has loaded, and
 * another ad is requested each time one closes. onResume loads Main.highScore from the activity's
 * private preferences and onPause writes it back, so onResume must run first to create sharedPref.
 * onDestroy stops the app and then kills the process.
 */
package lanladex.sword;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Process;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.jme3.app.AndroidHarness;
import com.jme3.audio.AudioRenderer;
import com.jme3.audio.android.AndroidAudioRenderer;
import com.jme3.math.Vector2f;
import com.jme3.system.android.AndroidConfigChooser;

import java.util.logging.Level;

public class MainActivity extends AndroidHarness {

    private static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";
    private static final String MOTO_ID = "YOUR_TEST_DEVICE_ID_1";
    private static final String SAMSUNG_ID = "YOUR_TEST_DEVICE_ID_2";

    SharedPreferences sharedPref;

    public FrameLayout frameLayout;
    public View touchView;
    InterstitialAd mInterstitialAd;

    /**
     * These harness fields are read by AndroidHarness when it starts the app; handleExitHook lets
     * the harness show the exit dialog whose answer arrives in onClick.
     */
    public MainActivity() {
        appClass = "lanladex.sword.Main";
        eglConfigType = AndroidConfigChooser.ConfigType.BEST;
        exitDialogTitle = "EXIT GAME";
        exitDialogMessage = "Are you sure you want to exit?";
        screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        mouseEventsInvertX = false;
        mouseEventsInvertY = false;
        handleExitHook = true;
    }

    @Override
    public void layoutDisplay() {
        // touchView is added after the render view and brought to the front, so it takes touches
        // ahead of the GL view.
        touchView = new View(this);
        frameLayout = new FrameLayout(this);
        frameLayout.addView(view);
        frameLayout.addView(touchView);
        touchView.bringToFront();
        // initAd runs before any touch can arrive, because the listener below dereferences
        // mInterstitialAd.
        initAd();
        setContentView(frameLayout);

        touchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // The arrays are rebuilt on every event and sized to the current pointer count, so
                // two fingers give arrays of length 2, all marked down at first.
                Main.pointerUpdating = true;
                Main.pointerCount = event.getPointerCount();
                Main.pointerPosition = new Vector2f[event.getPointerCount()];
                Main.pointerDown = new boolean[event.getPointerCount()];
                for (int i = 0; i < Main.pointerCount; i++) {

                    MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
                    event.getPointerCoords(i, coords);
                    Main.pointerDown[i] = true;
                    Main.pointerPosition[i] = new Vector2f(coords.x, coords.y);
                }

                // On an up action the lifting pointer is still counted, so it stays in the arrays
                // but is marked not down at its action index; if the second of two fingers lifts,
                // pointerIndex is 1 and pointerDown becomes {true, false}.
                Main.pointerMask = event.getActionMasked();
                Main.pointerIndex = event.getActionIndex();
                if (Main.pointerMask == MotionEvent.ACTION_UP ||
                        Main.pointerMask == MotionEvent.ACTION_POINTER_UP ||
                        Main.pointerMask == MotionEvent.ACTION_POINTER_2_UP ||
                        Main.pointerMask == MotionEvent.ACTION_POINTER_3_UP) {
                    Main.pointerDown[Main.pointerIndex] = false;
                }

                // Both flags are cleared only after every pointer field has been written.
                Main.pointerUpdated = false;
                Main.pointerUpdating = false;
                // displayAd is cleared only once an ad is actually shown, so the request carries
                // over to later touches until an ad has loaded.
                if(Main.displayAd && mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                    Main.displayAd = false;
                }
                return true;
            }
        });
    }

    public void initAd() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(AD_UNIT_ID);
        requestNewInterstitial();
        // Reloading on close keeps an ad loading for the next displayAd request.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });
    }

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(MOTO_ID)
                .addTestDevice(SAMSUNG_ID).build();
        mInterstitialAd.loadAd(adRequest);
    }

    @Override
    public void onClick(final DialogInterface dialog, final int id) {
        // Any button but the negative one opens the home screen instead of finishing the activity,
        // so the game keeps running in the background.
        if (id != DialogInterface.BUTTON_NEGATIVE) {
            // Go to the home screen
            final Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(homeIntent);
            setIntent(homeIntent);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {

        // sharedPref is assigned here and later used by onPause; with no saved score, highScore
        // starts at 0.
        sharedPref = this.getPreferences(Context.MODE_PRIVATE);
        Main.highScore = sharedPref.getInt("highScore", 0);
        super.onResume();
        screenFullScreen = true;

        if (view != null) {
            view.onResume();
        }

        if (app != null) {
            AudioRenderer result = app.getAudioRenderer();

            if (result != null && result instanceof AndroidAudioRenderer) {
                result.resumeAll();
            }
        }

        isGLThreadPaused = false;
        logger.info("onResume");
    }

    @Override
    protected void onPause() {
        // Save our own state now
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("highScore", Main.highScore);
        // commit writes synchronously, so the score is stored before the app is paused.
        editor.commit();
        super.onPause();

        if (view != null) {
            view.onPause();
        }

        if (app != null) {
            AudioRenderer result = app.getAudioRenderer();
            if (result != null) {
                logger.log(Level.INFO, "pause: {0}",
                          result.getClass().getSimpleName());
                if (result instanceof AndroidAudioRenderer) {
                    result.pauseAll();
                }
            }
        }

        // onDestroy reads this flag and passes its negation to app.stop.
        isGLThreadPaused = true;
        logger.info("onPause");
    }

    @Override
    protected void onDestroy() {
        if (app != null) {
            app.stop(!isGLThreadPaused);
        }

        logger.info("onDestroy");
        super.onDestroy();
        System.runFinalization();
        // Ending the process after super.onDestroy means Main's static fields start fresh on the
        // next launch.
        Process.killProcess(Process.myPid());
    }
}
