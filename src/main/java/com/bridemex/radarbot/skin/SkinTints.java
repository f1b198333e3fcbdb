/*
 * Static helpers that tint views and drawables with one color, using MULTIPLY mode. A layer id
 * selects one sub-drawable of a LayerDrawable background; R.id.skin_layer is the layer the skin
 * helpers use. tintGroup and tintViewTree walk a view hierarchy and tint only skin layers and
 * ImageButtons.
 */
package com.bridemex.radarbot.skin;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.graphics.drawable.TintAwareDrawable;
import androidx.core.view.TintableBackgroundView;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;

import com.bridemex.radarbot.R;

import java.util.HashMap;

public class SkinTints {

    private static final HashMap<Integer[], ColorStateList> tintListCache = new HashMap<>();

    /**
     * One empty state set matches every state, so the list gives the same color whatever state the
     * view is in.
     */
    private static final int[][] tintStates = { new int[0] };
    public static ColorStateList tintList(int color) {
        return new ColorStateList(tintStates, new int[] {color} );
    }

    public static void tintView(View v, int color) {
        // Layer 0 means no layer lookup, so the whole background is tinted.
        tintViewLayer(v, color, 0);
    }

    public static void tintViewLayer(View v, int color, int layer) {
        if (v == null) {
            return;
        }

        if (v instanceof TintableBackgroundView) {
            // Views that support background tint get a tint list in the default tint mode; other
            // views have their background drawable tinted in MULTIPLY mode.
            ViewCompat.setBackgroundTintList(v, tintList(color));
        } else {
            tintDrawable(v.getBackground(), color, layer);
        }
    }

    public static void tintImage(ImageView v, int color) {

        // MULTIPLY keeps the image's shading and darkens it toward the color.
        ImageViewCompat.setImageTintMode(v, PorterDuff.Mode.MULTIPLY);
        ImageViewCompat.setImageTintList(v, tintList(color));
    }

    public static void tintSkinLayer(Drawable d, int color) {
        tintDrawable(d, color, R.id.skin_layer);
    }

    public static void tintDrawable(Drawable d, int color, int layerId) {
        // If the layer id is missing from the LayerDrawable, the whole drawable is tinted instead;
        // a layer id of 0 always tints the whole drawable.
        if (layerId!=0 && (d instanceof LayerDrawable)) {
            LayerDrawable layers = (LayerDrawable)d;
            Drawable layered_skined = layers.findDrawableByLayerId(layerId);
            if (layered_skined != null) {
                d = layered_skined;
            }
        }

        // Covers a view with no background.
        if (d == null) {
            return;
        }

        // On API 21 and up a TintAwareDrawable is tinted as is; every other drawable goes through
        // DrawableCompat.wrap first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && (d instanceof TintAwareDrawable)) {
            // no necesita
        } else {
            // The tint is applied to the drawable that wrap returns.
            d = DrawableCompat.wrap(d);
        }

        DrawableCompat.setTintMode(d, PorterDuff.Mode.MULTIPLY);
        DrawableCompat.setTint(d, color);
    }

    public static void tintImageButton(ImageButton imageButton, int srcColor) {
        SkinTints.tintSkinLayer(imageButton.getBackground(), srcColor);
        // The image is tinted with a color filter and only the skin layer of the background is
        // tinted, so other layers keep their colors.
        imageButton.setColorFilter(srcColor, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * The skin layer of each group background is tinted, ImageButtons are tinted, and other leaf
     * views are left as they are; children are visited from last to first.
     */
    public static void tintGroup(ViewGroup group, int srcColor) {
        Drawable bkg = group.getBackground();
        if (bkg instanceof LayerDrawable) {
            LayerDrawable bkg_layers = (LayerDrawable)bkg;
            Drawable skin_bkg = bkg_layers.findDrawableByLayerId(R.id.skin_layer);
            if (skin_bkg != null) {
                skin_bkg.setColorFilter(srcColor, PorterDuff.Mode.MULTIPLY);
            }
        }
        for (int i = group.getChildCount()-1; i>=0; i--) {
            View v = group.getChildAt(i);
            if (v instanceof ViewGroup) {
                SkinTints.tintGroup((ViewGroup)v, srcColor);
            } else if(v instanceof ImageButton) {
                SkinTints.tintImageButton((ImageButton)v, srcColor);
            }
        }
    }

    /**
     * Same walk as tintGroup but starts from any view, so the root may itself be an ImageButton;
     * for an ImageButton its skin layer gets both a color filter here and a tint in
     * tintImageButton.
     */
    public static void tintViewTree(View view, int srcColor) {
        Drawable bkg = view.getBackground();
        if (bkg instanceof LayerDrawable) {
            LayerDrawable bkg_layers = (LayerDrawable)bkg;
            Drawable skin_bkg = bkg_layers.findDrawableByLayerId(R.id.skin_layer);
            if (skin_bkg != null) {
                skin_bkg.setColorFilter(srcColor, PorterDuff.Mode.MULTIPLY);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)view;
            for (int i = group.getChildCount()-1; i>=0; i--) {
                tintViewTree(group.getChildAt(i), srcColor);
            }
        } else if(view instanceof ImageButton) {
            tintImageButton((ImageButton)view, srcColor);
        }
    }
}
