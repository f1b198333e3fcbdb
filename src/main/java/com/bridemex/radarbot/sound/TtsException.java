/*
 * Unchecked exception that carries only a message string.
 */
package com.bridemex.radarbot.sound;

public class TtsException extends RuntimeException
{
    public TtsException(String message) {
        super(message);
    }
}
