package com.bridemex.radarbot.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Sound read from a file in the app's assets, opened by assetPath through the AssetManager.
 */
public class AssetSound extends Sound {
    private final Context assetContext;
    private final String assetPath;

    public AssetSound(Context context, String assetPath) {
        this.assetContext = context;
        this.assetPath = assetPath;
    }

    @Override
    public void setDataSource(SoundPlayer mediaPlayer) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        // The descriptor can point into the packed APK, so the player also needs the start offset
        // and length to read only this asset. It is closed once setDataSource has returned.
        try (AssetFileDescriptor afd = assetContext.getAssets().openFd(assetPath)) {
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
    }

    @Override
    public String toString() {
        return "AssetSound: "+assetPath;
    }
}
