/*
 * Describes one radar type loaded from the units file: its id, name, whether it carries a speed
 * limit, its warning distance, the speeds seen for it and optional image settings. Entries compare
 * and hash by typeId alone, and display names come from string resources.
 */
package com.bridemex.radarbot.alert;

import android.content.Context;

import com.bridemex.radarbot.R;
import com.bridemex.radarbot.RadarApp;

import java.util.ArrayList;

import utils.common.text.StringUtils;

public class RadarEntry {
    public int typeId;
    public String typeName;
    public boolean hasLimit;
    public int distanceWarning;
    /**
     * Distinct speeds found in the database for this type, kept sorted by readRadarStream.
     */
    public ArrayList<Integer> distances = new ArrayList<Integer>();
    ImageInfo imageInfo;
    /**
     * 0 means not yet looked up or not found, so a missing resource is looked up again on every
     * call.
     */
    private int cachedNameResId = 0;

    @Override
    public boolean equals(Object other) {
        if (other instanceof RadarEntry) {
            RadarEntry entry = (RadarEntry) other;
            return typeId == entry.typeId;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return typeId;
    }

    /**
     * Looks up radar_name_<id>_0, e.g. radar_name_5_0 for type 5, and falls back to the radar_name
     * array.
     */
    private String resolveName() {
        final Context ctx = RadarApp.getAppContext();
        if( cachedNameResId == 0 ) {
            final String name = StringUtils.format("radar_name_%d_0", typeId);
            cachedNameResId = RadarApp.getInstance().getResourceId(name, "string");
        }
        if( cachedNameResId != 0) {
            return ctx.getString(cachedNameResId);
        } else {
            return getDefaultName();
        }
    }

    /**
     * Indexes the radar_name array by typeId, so an id past the array's end throws.
     */
    public String getDefaultName() {
        final Context ctx = RadarApp.getAppContext();
        return ctx.getResources().getStringArray(R.array.radar_name)[typeId];
    }

    /**
     * Speed 0 prefers the per-type resource and falls back to the array.
     */
    public String getName( int speed) {
        return speed == 0 ? resolveName() : getDefaultName();
    }

    /**
     * Optional display settings from image_info; each missing key stays null.
     */
    public static class ImageInfo {
        String name;
        String layout;
        String customLayout;
        String background;
        String foreground;
        String icon;
        String noSpeedText;
    }
}
