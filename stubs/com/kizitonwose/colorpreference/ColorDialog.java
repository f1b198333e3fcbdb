// Stand-in for the colour-preference library's colour dialog:
// a grid of colour swatches; a tap reports the colour to the listener and closes the dialog.
package com.kizitonwose.colorpreference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.GridLayout;

public class ColorDialog extends DialogFragment {

    public interface OnColorSelectedListener {
        void onColorSelected(int newColor, String tag);
    }

    private OnColorSelectedListener listener;

    public static ColorDialog newInstance(int numColumns, ColorShape shape, int[] colors, int selectedColor) {
        ColorDialog dialog = new ColorDialog();
        Bundle args = new Bundle();
        args.putInt("numColumns", numColumns);
        args.putString("shape", shape.name());
        args.putIntArray("colors", colors);
        args.putInt("selected", selectedColor);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    /** A swatch of the colour; the selected one gets a dark ring. */
    static GradientDrawable swatch(int color, ColorShape shape, boolean selected, float density) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(shape == ColorShape.CIRCLE ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
        d.setColor(color);
        d.setStroke((int) (density * (selected ? 4 : 1)), selected ? Color.DKGRAY : Color.LTGRAY);
        return d;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        ColorShape shape = ColorShape.valueOf(args.getString("shape"));
        int selected = args.getInt("selected");
        float density = getActivity().getResources().getDisplayMetrics().density;
        int size = (int) (48 * density), margin = (int) (8 * density);

        GridLayout grid = new GridLayout(getActivity());
        grid.setColumnCount(Math.max(1, args.getInt("numColumns")));
        grid.setPadding(margin, margin, margin, margin);
        for (final int color : args.getIntArray("colors")) {
            View view = new View(getActivity());
            view.setBackground(swatch(color, shape, color == selected, density));
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = size;
            lp.height = size;
            lp.setMargins(margin, margin, margin, margin);
            view.setLayoutParams(lp);
            view.setOnClickListener(v -> {
                OnColorSelectedListener l = listener != null ? listener
                        : getActivity() instanceof OnColorSelectedListener ? (OnColorSelectedListener) getActivity() : null;
                if (l != null) l.onColorSelected(color, getTag());
                dismiss();
            });
            grid.addView(view);
        }
        return new AlertDialog.Builder(getActivity()).setView(grid).create();
    }
}
