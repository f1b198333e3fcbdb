/*
 * Builds a phrase as display text and a list of raw sound clips at the same time. Each appended
 * word or string resource adds text, and adds a RawSound if a matching raw resource exists. The
 * lookup tries a voice-specific name when the voice setting is nonzero, then the plain word, with
 * "_" in front of words that start with a digit. Builders compare equal by their text alone.
 */
package com.bridemex.radarbot.sound;

import android.content.Context;

import com.bridemex.radarbot.AppSettings;
import com.bridemex.radarbot.R;

import java.util.ArrayList;
import java.util.Locale;

import utils.common.text.StringUtils;

public class SoundBuilder {
    public SoundBuilder(Context context, Locale locale) {
        this.context = context.getApplicationContext();
        this.sounds = new ArrayList<>();
    }

    /**
     * A word with no matching resource adds text but no sound, so there can be fewer sounds than
     * words.
     */
    private void addSound(String word) {
        int resId = findSoundId(word);
        if (resId != 0)
            this.sounds.add(new RawSound(this.context, resId));
    }

    /**
     * Words are space-separated, while appendPeriod adds no space: "go", "home" and a period give
     * "go home.".
     */
    private void appendWord(String word) {
        if (text.length() != 0)
            text.append(' ');

        text.append(word);
    }

    private int getRawResourceId(String name) {
        return context.getResources().getIdentifier(name, "raw", context.getPackageName());
    }

    private String getResourceEntryName(int resId) {
        return context.getResources().getResourceEntryName(resId);
    }

    /**
     * Example: with voice 2, the name comes from the format string with the word and 2. If that
     * finds nothing, "5" is looked up as "_5" and "radar" as "radar". Zero means no resource. word
     * must be non-empty.
     */
    private int findSoundId(String word) {
        int rbVoice = AppSettings.getInstance().voice;

        int resourceId = 0;
        if (rbVoice != 0) {
            String name = StringUtils.format(context.getString(R.string.voice_rb_format), word, rbVoice);
            resourceId = getRawResourceId(name);
        }

        if (resourceId == 0) {
            char first = word.charAt(0);
            resourceId = getRawResourceId((!Character.isDigit(first)) ? word : "_" + word);
        }

        return resourceId;
    }

    /**
     * Returns a new array on each call.
     */
    public Sound[] getSounds() {
        return this.sounds.toArray(new Sound[0]);
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof SoundBuilder)
            return ((SoundBuilder) other).getText().equals(getText());

        return false;
    }

    public String getText() {
        return text.toString();
    }

    public boolean hasSounds() {
        return !this.sounds.isEmpty();
    }

    public SoundBuilder appendPeriod() {
        text.append('.');
        return this;
    }

    /**
     * Text comes from the string, but the clip is looked up by the resource entry name, so every
     * translation maps to the same clip name.
     */
    public SoundBuilder appendResource(int resourceId) {
        appendWord(context.getString(resourceId));
        addSound(getResourceEntryName(resourceId));
        return this;
    }

    /**
     * The text itself is also the lookup name for the clip.
     */
    public SoundBuilder appendText(String text) {
        appendWord(text);
        addSound(text);
        return this;
    }

    @Override
    public String toString() {
        return getText();
    }

    private final Context context;
    private StringBuilder text = new StringBuilder();
    private ArrayList<Sound> sounds;
}
