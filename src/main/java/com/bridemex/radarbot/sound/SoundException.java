/*
 * Unchecked exception that only carries a detail message.
 */
package com.bridemex.radarbot.sound;

public class SoundException extends RuntimeException {
    public SoundException(String detailMessage) {
        super(detailMessage);
    }
}
