package com.jme3.system.android;

/**
 * Stand-in for jME's Android EGL config chooser (jme3-android, not served here): only the config
 * type that the game names. There is no GL device under Robolectric, so nothing chooses a config.
 */
public class AndroidConfigChooser {

    public enum ConfigType {
        BEST
    }
}
