/*
 * Unchecked exception that SoundPlayer builds for errors on a RawSound.
 */
package com.bridemex.radarbot.sound;

public class RawSoundException extends RuntimeException {
    public RawSoundException(String detailMessage) {
        super(detailMessage);
    }
}
