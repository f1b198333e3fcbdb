/*
 * Compound view that inflates a fixed layout and shows an icon tinted for an alert type, with a
 * check mark for selection. XML attributes set both the type and the selection at construction.
 * setAlertType gets the tint and icon from AppUtils, and setSelected only toggles the check mark.
 */
package com.bridemex.radarbot.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.bridemex.radarbot.AppUtils;
import com.bridemex.radarbot.R;

public class AlertTypeButton extends FrameLayout
{
    private int                 alertType;
    private boolean             selected;

    private TintedBackgroundView   iconFrame;
    private AppCompatImageView      iconImage;
    private View                    checkMark;

    public AlertTypeButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attrs)
    {
        LayoutInflater.from(context).inflate(R.layout.alert_type_button, this);
        iconFrame = findViewById(R.id.icon_frame);
        iconImage = findViewById(R.id.icon_image);
        checkMark = findViewById(R.id.check);

        // Reads attributes only after the child views are found, because the setters below write
        // to them.
        if (attrs != null) {
            TypedArray types = context.obtainStyledAttributes(attrs, R.styleable.AlertTypeButton);
            if (types != null) {
                setAlertType(types.getInt(R.styleable.AlertTypeButton_alertType, 0));
                setSelected(types.getBoolean(R.styleable.AlertTypeButton_alertTypeSelected, false));
                types.recycle();
            }
        }
    }

    public int getAlertType() {
        return alertType;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    public void setAlertType(int alertType)
    {
        this.alertType = alertType;

        int tint = AppUtils.getAlertTypeColor(getContext(), alertType);
        iconFrame.setBackgroundTint(tint);

        int icon = AppUtils.getAlertTypeIconResource(getContext(), alertType);
        // A zero resource id clears the image rather than keeping the previous type's icon.
        if (icon != 0) {
            iconImage.setImageResource(icon);
        } else {
            iconImage.setImageDrawable(null);
        }
    }

    /**
     * Does not call super, so View's own selected state is left unchanged; isSelected reports this
     * field instead.
     */
    @Override
    public void setSelected(boolean selected)
    {
        this.selected = selected;
        checkMark.setVisibility(selected ? View.VISIBLE : View.GONE);
    }
}
