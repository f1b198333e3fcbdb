/*
 * Abstract audio source for a SoundPlayer: subclasses supply setDataSource, while prepare,
 * prepareAsync and start default to the player's listener-notifying methods and can be overridden.
 */
package com.bridemex.radarbot.sound;

import java.io.IOException;

public abstract class Sound {
    abstract void setDataSource(SoundPlayer mediaPlayer) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;

    public void prepare(SoundPlayer mediaPlayer) throws IOException, IllegalStateException {
        mediaPlayer.prepareWithListeners();
    }

    protected void prepareAsync(SoundPlayer mediaPlayer) throws IllegalStateException {
        mediaPlayer.prepareAsyncWithListeners();
    }

    public void start(SoundPlayer mediaPlayer) throws IllegalStateException {
        mediaPlayer.startWithListeners();
    }
}
