/*
 * Unchecked exception that SoundPlayer builds for errors on a FileSound.
 */
package com.bridemex.radarbot.sound;

public class FileSoundException extends RuntimeException {
    public FileSoundException(String detailMessage) {
        super(detailMessage);
    }
}
