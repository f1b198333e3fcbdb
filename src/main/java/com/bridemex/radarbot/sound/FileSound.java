/*
 * Points a SoundPlayer at a file by its absolute path; toString names the file in SoundPlayer
 * error messages.
 */
package com.bridemex.radarbot.sound;

import java.io.File;
import java.io.IOException;

public class FileSound extends Sound {
    private final File file;

    public FileSound(File file) {
        this.file = file;
    }

    @Override
    public void setDataSource(SoundPlayer mediaPlayer) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        mediaPlayer.setDataSource(file.getAbsolutePath());
    }

    @Override
    public String toString() {
        return "FileSound: "+file;
    }
}
