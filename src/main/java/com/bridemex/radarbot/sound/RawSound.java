/*
 * Points a SoundPlayer at a raw resource through its asset file descriptor, passing the start
 * offset and length so only that resource is read. The descriptor is closed once setDataSource
 * returns. toString gives the full resource name, which SoundPlayer puts into its error messages.
 */
package com.bridemex.radarbot.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import java.io.IOException;

public class RawSound extends Sound {
    public RawSound(Context context, int resourceId) {
        this.context = context;
        this.resourceId = resourceId;
    }

    @Override
    public void setDataSource(SoundPlayer mediaPlayer) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        try (AssetFileDescriptor afd = this.context.getResources().openRawResourceFd(this.resourceId)) {
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
    }

    @Override
    public String toString() {
        return "RawSound: "+this.context.getResources().getResourceName(this.resourceId);
    }

    private final Context context;
    private final int resourceId;
}
