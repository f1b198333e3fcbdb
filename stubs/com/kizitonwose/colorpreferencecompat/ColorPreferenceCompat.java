// Stand-in for the colour-preference library's AndroidX preference: keeps an int colour, shows it as a swatch and
// picks it with ColorDialog. The choices come from android:entries (an array of colours, "#RRGGBB" strings or colour
// values), the grid width from android:numColumns.
package com.kizitonwose.colorpreferencecompat;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.kizitonwose.colorpreference.ColorDialog;
import com.kizitonwose.colorpreference.ColorShape;

public class ColorPreferenceCompat extends Preference implements ColorDialog.OnColorSelectedListener {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private int value;
    private int[] colorChoices = new int[0];
    private int numColumns = 4;

    public ColorPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The library reads the choices and the grid width from its own app:colorChoices and
        // app:numColumns attributes; this stub reads android:entries and android:numColumns
        // instead, and has no colorShape, viewSize or showDialog setting.
        int choices = attrs.getAttributeResourceValue(ANDROID_NS, "entries", 0);
        numColumns = attrs.getAttributeIntValue(ANDROID_NS, "numColumns", numColumns);
        if (choices != 0) {
            TypedArray ta = context.getResources().obtainTypedArray(choices);
            colorChoices = new int[ta.length()];
            for (int i = 0; i < colorChoices.length; i++) {
                TypedValue v = ta.peekValue(i);
                colorChoices[i] = v.type == TypedValue.TYPE_STRING ? Color.parseColor(v.string.toString()) : ta.getColor(i, 0);
            }
            ta.recycle();
        }
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
        persistInt(value);
        notifyChanged();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        value = getPersistedInt(defaultValue == null ? 0 : (Integer) defaultValue);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        ViewGroup frame = (ViewGroup) holder.findViewById(android.R.id.widget_frame);
        if (frame != null) {
            float density = getContext().getResources().getDisplayMetrics().density;
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(value);
            circle.setStroke((int) density, Color.LTGRAY);
            View swatch = new View(getContext());
            swatch.setBackground(circle);
            frame.removeAllViews();
            frame.addView(swatch, new ViewGroup.LayoutParams((int) (32 * density), (int) (32 * density)));
            frame.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onClick() {
        Context ctx = getContext();
        while (ctx instanceof ContextWrapper && !(ctx instanceof Activity))
            ctx = ((ContextWrapper) ctx).getBaseContext();
        if (!(ctx instanceof Activity)) return;
        // The shape is always a circle here, while the library takes it from app:colorShape.
        ColorDialog dialog = ColorDialog.newInstance(numColumns, ColorShape.CIRCLE, colorChoices, value);
        dialog.setOnColorSelectedListener(this);
        dialog.show(((Activity) ctx).getFragmentManager(), getKey());
    }

    @Override
    public void onColorSelected(int newColor, String tag) {
        if (callChangeListener(newColor)) setValue(newColor);
    }
}
