package com.jme3.audio.android;

import com.jme3.audio.AudioRenderer;

/**
 * Stand-in for jME's Android audio renderer type (jme3-android, not served here). pauseAll and
 * resumeAll, which the activity calls on pause and resume, come from AudioRenderer.
 */
public interface AndroidAudioRenderer extends AudioRenderer {
}
