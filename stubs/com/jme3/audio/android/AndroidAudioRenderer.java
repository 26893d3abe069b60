package com.jme3.audio.android;

import com.jme3.audio.AudioData;
import com.jme3.audio.AudioParam;
import com.jme3.audio.AudioRenderer;
import com.jme3.audio.AudioSource;
import com.jme3.audio.Environment;
import com.jme3.audio.Filter;
import com.jme3.audio.Listener;
import com.jme3.audio.ListenerParam;

/**
 * Stand-in for jME's Android audio renderer (jme3-android, not served here) and the phone's sound
 * device, which the Android host lacks: the harness installs it so that sounds can be played, and
 * the activity pauses and resumes it. It plays nothing and only keeps whether it is paused.
 */
public class AndroidAudioRenderer implements AudioRenderer {

    private boolean paused;

    public boolean isPaused() {
        return paused;
    }

    public void pauseAll() {
        paused = true;
    }

    public void resumeAll() {
        paused = false;
    }

    public void setListener(Listener listener) {
    }

    public void setEnvironment(Environment env) {
    }

    public void playSourceInstance(AudioSource src) {
    }

    public void playSource(AudioSource src) {
    }

    public void pauseSource(AudioSource src) {
    }

    public void stopSource(AudioSource src) {
    }

    public void updateSourceParam(AudioSource src, AudioParam param) {
    }

    public void updateListenerParam(Listener listener, ListenerParam param) {
    }

    public float getSourcePlaybackTime(AudioSource src) {
        return 0;
    }

    public void deleteFilter(Filter filter) {
    }

    public void deleteAudioData(AudioData ad) {
    }

    public void initialize() {
    }

    public void update(float tpf) {
    }

    public void cleanup() {
    }
}
