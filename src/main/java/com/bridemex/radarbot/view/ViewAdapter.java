/*
 * Skin target for a plain View: a skin colour value goes to SkinTints.tintViewTree for the wrapped
 * view.
 */
package com.bridemex.radarbot.view;

import android.view.View;

import com.bridemex.radarbot.skin.SkinTargetBase;
import com.bridemex.radarbot.skin.SkinTints;

public class ViewAdapter extends SkinTargetBase<View> {

    public ViewAdapter(View view) {
        super(view);
    }

    @Override
    protected void applySkinColor(int value, View view) {
        SkinTints.tintViewTree(view, value);
    }
}
