/*
 * Holds the settings a CustomDialog is built from, and apply copies them onto a CustomDialog.
 * Texts, icons, images and the content view can each be given either as an object or as a resource
 * id. apply calls the matching setter for each one that is set, the object first and then the id,
 * so when both are set the dialog gets both calls in that order. Buttons live in three fixed
 * slots, each mapped to a dialog button id by CustomDialog.getButtonId. The defaults are
 * cancelable, close button mode 1 and no portrait layout override.
 */
package com.bridemex.radarbot.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;

class DialogParams {
    final Context context;

    int theme;

    int titleResId;
    String title;

    int messageResId;
    String message;

    int footerResId;
    String footer;

    int iconResId;
    Drawable iconDrawable;

    int imageResId;
    Drawable imageDrawable;

    int viewResId;
    View view;
    boolean fullScreen;

    ButtonParams[] buttons;

    boolean cancelable;

    DialogInterface.OnDismissListener onDismissListener;
    DialogInterface.OnCancelListener cancelListener;

    int closeButtonMode;
    DialogInterface.OnClickListener closeButtonListener;

    int layoutResId;

    CharSequence[] items;
    DialogInterface.OnClickListener itemsClickListener;
    DialogInterface.OnShowListener showListener;

    boolean hideImageInLandscape;
    int portraitButtonsLayout;

    public DialogParams(Context context) {
        this(context, 0);
    }

    public DialogParams(Context context, int theme) {
        this.context = context;
        this.theme = theme;
        // Every slot is filled at construction, so apply can read each slot's fields without a
        // null check.
        buttons = new ButtonParams[3];
        for (int i= 0; i< buttons.length; i++) {
            buttons[i] = new ButtonParams();
        }
        cancelable = true;
        // Nonzero by default, so apply calls setCloseButtonMode unless this is set to 0.
        closeButtonMode = 1;
        // 0 makes apply skip setPortraitButtonsLayout, leaving the dialog's own layout.
        portraitButtonsLayout = 0;
        hideImageInLandscape = false;
    }

    /**
     * A slot with null text and a zero text id adds no button. A zero color or a missing icon
     * leaves that part as the dialog has it.
     */
    static class ButtonParams {
        CharSequence text;
        int textResId;
        DialogInterface.OnClickListener listener;
        int color;

        Drawable icon;
        int iconResId;
        int iconGravity;
    }

    void apply(CustomDialog dialog) {
        if (title != null) {
            dialog.setTitle(title);
        }
        if (titleResId != 0) {
            dialog.setTitle(titleResId);
        }

        if (message != null) {
            dialog.setMessage(message);
        }
        if (messageResId != 0) {
            dialog.setMessage(messageResId);
        }

        if (footer != null) {
            dialog.setFooter(footer);
        }
        if (footerResId != 0) {
            dialog.setFooter(footerResId);
        }

        if (iconDrawable != null) {
            dialog.setIcon(iconDrawable);
        }
        if (iconResId != 0) {
            dialog.setIcon(iconResId);
        }

        if (imageDrawable != null) {
            dialog.setImage(imageDrawable);
        }
        if (imageResId != 0) {
            dialog.setImage(imageResId);
        }

        // Unlike most settings this one is applied unconditionally, so false is pushed to the
        // dialog as well.
        dialog.setHideImageInLandscape(hideImageInLandscape);

        if (view != null) {
            dialog.setView(view);
        }
        if (viewResId != 0) {
            dialog.setView(viewResId);
        }

        for (int i= 0; i< buttons.length; i++) {
            ButtonParams button = buttons[i];
            // Slot index i becomes the dialog's button identifier here, so slot order decides
            // which button each entry fills.
            int which = CustomDialog.getButtonId(i);
            if (button.text != null) {
                dialog.setButton(which, button.text, button.listener);
            }
            if (button.textResId != 0) {
                dialog.setButton(which, button.textResId, button.listener);
            }
            if (button.color != 0) {
                dialog.setButtonColor(which, button.color);
            }

            if (button.icon != null) {
                dialog.setButtonIcon(which, button.icon, button.iconGravity);
            }
            if (button.iconResId != 0) {
                dialog.setButtonIcon(which, button.iconResId, button.iconGravity);
            }
        }

        if (items != null) {
            dialog.setItems(items, itemsClickListener);
        }

        // Listeners are set only when non-null, so any listener the dialog already has is kept
        // when none is given here.
        if (closeButtonListener != null) {
            dialog.setOnCloseButtonClickListener(closeButtonListener);
        }

        if (closeButtonMode != 0) {
            dialog.setCloseButtonMode(closeButtonMode);
        }

        if (portraitButtonsLayout != 0) {
            dialog.setPortraitButtonsLayout(portraitButtonsLayout);
        }

        if (showListener != null) {
            dialog.setOnShowListener(showListener);
        }
        // Always applied; the default of true comes from the constructor.
        dialog.setCancelable(cancelable);

        if (cancelListener != null) {
            dialog.setOnCancelListener(cancelListener);
        }

        if (onDismissListener != null) {
            dialog.setOnDismissListener(onDismissListener);
        }
    }

}
