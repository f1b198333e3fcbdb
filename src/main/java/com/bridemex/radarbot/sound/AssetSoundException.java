/*
 * Unchecked exception that SoundPlayer builds for errors on an AssetSound.
 */
package com.bridemex.radarbot.sound;

public class AssetSoundException extends RuntimeException {
    public AssetSoundException(String detailMessage) {
        super(detailMessage);
    }
}
