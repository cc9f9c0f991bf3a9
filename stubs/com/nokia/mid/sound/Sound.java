package com.nokia.mid.sound;

/**
 * Stand-in for the phone maker's speaker API, which no registry serves. It keeps the player's state
 * in the device's codes (playing 0, stopped 1) and plays nothing. A real phone supplies its own;
 * this one is only for the emulator.
 */
public class Sound {
    public static final int SOUND_PLAYING = 0;
    private static final int SOUND_STOPPED = 1;
    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
        this.init(data, type);
    }

    public void init(byte[] data, int type) {
        this.state = SOUND_STOPPED;
    }

    /**
     * Only sets state; Nokia's class plays the sound.
     */
    public void play(int loop) {
        this.state = SOUND_PLAYING;
    }

    public void stop() {
        this.state = SOUND_STOPPED;
    }

    public void release() {
        this.state = SOUND_STOPPED;
    }

    public int getState() {
        return this.state;
    }
}
