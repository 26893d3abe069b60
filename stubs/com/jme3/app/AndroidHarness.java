package com.jme3.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.jme3.audio.android.AndroidAudioRenderer;
import com.jme3.system.AppSettings;
import com.jme3.system.JmeContext;
import com.jme3.system.android.AndroidConfigChooser.ConfigType;

import java.util.logging.Logger;

/**
 * Stand-in for jME's Android harness (jme3-android, not served here), the host's part of the game:
 * it creates the app from appClass and runs its loop on jME's own headless context, whose
 * NullRenderer stands in for the GL device that the Android host lacks, with a silent sound device.
 * It gives a GLSurfaceView as view, calls layoutDisplay() and asks before exit on back; the
 * activity answers the dialog's buttons.
 */
public abstract class AndroidHarness extends Activity implements DialogInterface.OnClickListener {

    protected static final Logger logger = Logger.getLogger(AndroidHarness.class.getName());

    protected String appClass;
    protected LegacyApplication app;
    protected ConfigType eglConfigType;
    protected String exitDialogTitle;
    protected String exitDialogMessage;
    protected int screenOrientation;
    protected boolean mouseEventsInvertX;
    protected boolean mouseEventsInvertY;
    protected boolean handleExitHook;
    protected boolean screenFullScreen;
    protected boolean isGLThreadPaused;
    protected GLSurfaceView view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(screenOrientation);
        try {
            app = (LegacyApplication) Class.forName(appClass).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + appClass, e);
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        AppSettings settings = new AppSettings(true);
        settings.setResolution(metrics.widthPixels, metrics.heightPixels);
        settings.setFrameRate(60);
        app.setSettings(settings);
        // update() hands this field to AudioContext every frame.
        app.audioRenderer = new AndroidAudioRenderer();
        app.start(JmeContext.Type.Headless);
        view = new GLSurfaceView(this);
        layoutDisplay();
    }

    public abstract void layoutDisplay();

    @Override
    public void onBackPressed() {
        if (handleExitHook) {
            new AlertDialog.Builder(this)
                    .setTitle(exitDialogTitle)
                    .setMessage(exitDialogMessage)
                    .setPositiveButton("Yes", this)
                    .setNegativeButton("No", this)
                    .show();
        } else {
            super.onBackPressed();
        }
    }
}
