/*
 * Stand-in for the Nokia sound API's Sound, which no registry serves:
 * there is no audio, so a sound is over as soon as it is played.
 */
package com.nokia.mid.sound;

public class Sound {
    // getState() answers 0 while a sound plays, 1 once it has stopped
    public static final int SOUND_STOPPED = 1;

    public Sound(byte[] data, int type) {
    }

    public void init(byte[] data, int type) {
    }

    public void play(int loops) {
    }

    public void stop() {
    }

    public int getState() {
        return SOUND_STOPPED;
    }
}
