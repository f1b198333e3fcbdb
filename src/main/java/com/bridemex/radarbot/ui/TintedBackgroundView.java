package com.bridemex.radarbot.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.bridemex.radarbot.R;
import com.bridemex.radarbot.skin.SkinTints;

/**
 * Esta vista se usa para tiñir su fondo en base a un color de tinte.
 */
public class TintedBackgroundView extends View {

    private int tint;

    public TintedBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTint(context, attrs);
    }

    /**
     * The default is white. The tint layer is only tinted when attribute index 0 is set.
     */
    private void initTint(Context context, AttributeSet attrs) {
        tint = Color.WHITE;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TintedBackgroundView);
            if (a != null) {
                if (a.hasValue(R.styleable.TintedBackgroundView_backgroundTintColor))
                    setBackgroundTint(a.getColor(R.styleable.TintedBackgroundView_backgroundTintColor, Color.WHITE));
                a.recycle();
            }
        }
    }

    /**
     * Tints the background layer whose id is tint_layer.
     */
    public void setBackgroundTint(int tint) {
        this.tint = tint;
        // Views inflated from one drawable resource share its state: mutate so each keeps its own tint.
        if (getBackground() != null)
            getBackground().mutate();
        SkinTints.tintViewLayer(this, tint, R.id.tint_layer);
    }
}
