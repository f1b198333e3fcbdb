/*
 * Builds and shows alert-style dialogs one at a time through a process-wide queue. Settings go
 * into a DialogParams object, from the Builder or from the setters. The layout is inflated lazily
 * on first access or show, then bound to params and wired to click and layout listeners. show()
 * either takes the single current slot or queues the dialog, and each dismissal or owner
 * destruction hands the slot to the next queued dialog. User listeners run with a static flag set,
 * so a dialog shown from inside a callback goes to the front of the queue instead of the back.
 */
package com.bridemex.radarbot.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renroren.util.LifecycleObserverWrapper;
import com.bridemex.radarbot.BuildFlags;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.skin.SkinTints;
import com.bridemex.radarbot.ui.ThemedDialog;

import java.util.LinkedList;

public class CustomDialog extends ThemedDialog {

    /**
     * Held only while the inCallback flag is flipped around a callback, so nested runs restore the
     * value in the order they set it.
     */
    private static final Object runLock = new Object();
    /**
     * Guards the queue decisions in show() and in the dismiss handler, so checking currentDialog
     * and enqueuing or advancing happen as one step.
     */
    private static final Object queueLock = new Object();
    /**
     * Dialogs waiting for the current one to go away; show() appends to the back, or to the front
     * while a callback is running, and showNextDialog takes from the front.
     */
    private static LinkedList<CustomDialog> pendingDialogs = new LinkedList<>();
    /**
     * The dialog that owns the on-screen slot; null means the next show() displays at once instead
     * of queueing.
     */
    private static CustomDialog currentDialog;
    /**
     * True while a user listener runs inside runAllowingDialogs; show() reads it to put dialogs
     * opened from a callback ahead of older queued ones.
     */
    private static boolean inCallback = false;


    /**
     * Collects settings into one DialogParams and hands that same object to the dialog it creates,
     * so each setter only records a value and returns the builder for chaining.
     */
    public static final class Builder {

        /**
         * Passed to the dialog by reference, not copied, so Builder calls made after create()
         * still change that dialog's params.
         */
        private final DialogParams params;

        public Builder(Context context) {
            this(context, 0);
        }

        /**
         * themeResId goes to DialogParams together with the context; the one-argument constructor
         * passes 0.
         */
        public Builder(Context context, int themeResId) {
            params = new DialogParams(context, themeResId);
        }

        /**
         * Read by updateButtonsLayout: 0 picks automatically, 1 forces a horizontal row, and any
         * other value forces a vertical stack; landscape ignores it.
         */
        public Builder setPortraitButtonsLayout(int portraitButtonsLayout) {
            params.portraitButtonsLayout = portraitButtonsLayout;
            return this;
        }

        public Builder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
            setButton(BUTTON_POSITIVE, text, listener);
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            setButton(BUTTON_POSITIVE, text, listener);
            return this;
        }

        public Builder setPositiveButtonColor(int color) {
            setButtonColor(BUTTON_POSITIVE, color);
            return this;
        }

        public Builder setPositiveButtonColorRes(int color) {
            setButtonColorRes(BUTTON_POSITIVE, color);
            return this;
        }

        public Builder setPositiveButtonIcon(int icon, int gravity) {
            setButtonIcon(BUTTON_POSITIVE, icon, gravity);
            return this;
        }

        public Builder setTitle(int titleResId) {
            params.titleResId = titleResId;
            params.title = null;
            return this;
        }

        public Builder setTitle(String title) {
            params.titleResId = 0;
            params.title = title;
            return this;
        }

        public Builder setView(View view) {
            params.viewResId = 0;
            params.view = view;
            return this;
        }

        /**
         * Goes through the queue, so the dialog may stay pending until the current one is
         * dismissed.
         */
        public CustomDialog show() {
            CustomDialog dialog = create();
            dialog.show();
            return dialog;
        }

        /**
         * Skips the queue and the currentDialog bookkeeping, showing the dialog directly on top of
         * any current one.
         */
        public CustomDialog showNow() {
            CustomDialog dialog = create();
            dialog.showNow();
            return dialog;
        }

        public CustomDialog create() {
            return new CustomDialog(this);
        }

        /**
         * Needs a public constructor on dialogClass that takes a Builder; if reflection fails, the
         * stack trace is printed and null is returned.
         */
        public <T extends CustomDialog> T createAs(Class<T> dialogClass) {
            T dialog = null;
            try {
                dialog = dialogClass.getConstructor(Builder.class).newInstance(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return dialog;
        }

        /**
         * Stored as fullScreen, which the layout change listener checks before rebuilding the view
         * after the orientation changes.
         */
        public Builder setAutoRotate(boolean value) {
            params.fullScreen = value;
            return this;
        }

        public Builder setButton(int which, int textId, DialogInterface.OnClickListener listener) {
            // which must be one of the DialogInterface BUTTON_* constants; any other value gives
            // an index outside the three-slot array and throws.
            int id = getButtonIndex(which);
            params.buttons[id].textResId = textId;
            params.buttons[id].text = null;
            params.buttons[id].listener = listener;
            return this;
        }

        public Builder setButton(int which, CharSequence text, DialogInterface.OnClickListener listener) {
            int id = getButtonIndex(which);
            params.buttons[id].textResId = 0;
            params.buttons[id].text = text;
            params.buttons[id].listener = listener;
            return this;
        }

        public Builder setButtonColor(int which, int color) {
            int id = getButtonIndex(which);
            params.buttons[id].color = color;
            return this;
        }

        /**
         * Unlike the dialog's own setButtonColorRes, this version does not catch
         * Resources.NotFoundException, so an unknown id throws from the builder call.
         */
        public Builder setButtonColorRes(int which, int color) {
            int id = getButtonIndex(which);
            // Both color setters store a resolved color value here.
            params.buttons[id].color = params.context.getResources().getColor(color);
            return this;
        }

        /**
         * gravity is used as an index into a left, top, right, bottom array, so it must be 0 to 3.
         */
        public Builder setButtonIcon(int which, int iconRes, int gravity) {
            int id = getButtonIndex(which);
            params.buttons[id].iconResId = iconRes;
            params.buttons[id].icon = null;
            params.buttons[id].iconGravity = gravity;
            return this;
        }

        public Builder setCancelable(boolean flag) {
            params.cancelable = flag;
            return this;
        }

        /**
         * Read by updateCloseButton: 0 shows the close button only when cancelable with no visible
         * negative button, 2 always shows it, and any other value hides it.
         */
        public Builder setCloseButtonMode(int mode) {
            params.closeButtonMode = mode;
            return this;
        }

        public Builder setFooter(int footerResId) {
            params.footerResId = footerResId;
            params.footer = null;
            return this;
        }

        /**
         * Only takes effect when updateImage next runs, which happens during view creation and on
         * each layout change.
         */
        public Builder setHideImageInLandscape(boolean flag) {
            params.hideImageInLandscape = flag;
            return this;
        }

        public Builder setIcon(int iconResId) {
            params.iconResId = iconResId;
            params.iconDrawable = null;
            return this;
        }

        public Builder setImage(int imageResId) {
            params.imageResId = imageResId;
            params.imageDrawable = null;
            return this;
        }

        public Builder setImage(Drawable image) {
            params.imageResId = 0;
            params.imageDrawable = image;
            return this;
        }

        public Builder setMessage(int messageId) {
            params.messageResId = messageId;
            params.message = null;
            return this;
        }

        public Builder setMessage(String message) {
            params.messageResId = 0;
            params.message = message;
            return this;
        }

        public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
            setButton(BUTTON_NEGATIVE, text, listener);
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            setButton(BUTTON_NEGATIVE, text, listener);
            return this;
        }

        public Builder setNeutralButton(int text, DialogInterface.OnClickListener listener) {
            setButton(BUTTON_NEUTRAL, text, listener);
            return this;
        }

        public Builder setNeutralButtonColorRes(int color) {
            setButtonColorRes(BUTTON_NEUTRAL, color);
            return this;
        }

        public Builder setNeutralButtonIcon(int icon, int gravity) {
            setButtonIcon(BUTTON_NEUTRAL, icon, gravity);
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
            params.cancelListener = onCancelListener;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
            params.onDismissListener = onDismissListener;
            return this;
        }

        public Builder setOnShowListener(DialogInterface.OnShowListener onShowListener) {
            params.showListener = onShowListener;
            return this;
        }

    }

    /**
     * Builds the four arguments for setCompoundDrawablesWithIntrinsicBounds with the icon in one
     * slot; gravity 2 puts iconRes in the right slot, e.g. {0, 0, iconRes, 0}.
     */
    private static int[] getCompoundDrawableResArray(int iconRes, int gravity) {
        int[] compoundIcon = { 0, 0, 0, 0 };
        compoundIcon[gravity] = iconRes;
        return compoundIcon;
    }

    private static Drawable[] getCompoundDrawableArray(Drawable icon, int gravity) {
        Drawable[] compoundIcon = { null, null, null, null };
        compoundIcon[gravity] = icon;
        return compoundIcon;
    }


    /**
     * Index 0 positive, 1 negative, 2 neutral, matching getButtonIndex; a slot stays null when the
     * layout lacks that button.
     */
    private Button[] buttons = new Button[3];
    private View closeButton;
    private TextView titleView;
    private TextView messageView;
    private TextView footerView;
    private ImageView iconView;
    private ImageView imageView;
    private FrameLayout contentFrame;
    private LinearLayout imageLayout;
    private LinearLayout buttonsLayout;
    private View contentView;
    /**
     * Configuration orientation recorded at view creation and at each layout change; isLandscape
     * and the rebuild check compare against it.
     */
    private int orientation;

    private final Context context;
    private final DialogParams params;
    /**
     * Registered in show() only when the context is a LifecycleOwner; its callback unregisters
     * itself and, if this dialog still holds the current slot, moves the queue on.
     */
    private final LifecycleObserverWrapper lifecycleObserver = new LifecycleObserverWrapper(new LifecycleObserverWrapper.LifecycleCallbacks() {
        @Override
        public void onDestroy2() {
            if(context instanceof LifecycleOwner) {
                ((LifecycleOwner)context).getLifecycle().removeObserver(lifecycleObserver);
            }

            if (CustomDialog.this == currentDialog) {
                showNextDialog();
            }
        }
    });


    //============================================================================
    private CustomDialog(DialogParams params) {
        // The same context is kept in a field because the dismiss handler and the queue code need
        // it after the view is gone.
        super(params.context, params.theme);
        context = params.context;
        this.params = params;
        init();
    }

    private void init() {
        // Calls the super setters on purpose: this class overrides them to store into params, so
        // the internal handlers installed here are the only listeners the base dialog sees, and
        // they forward to the user's listeners.
        super.setOnShowListener(showListener);
        super.setOnCancelListener(cancelListener);
        super.setOnDismissListener(dismissListener);
    }

    /**
     * Reads all views from the contentView field rather than the view argument, and each lookup
     * may return null when the chosen layout lacks that id, so every later use checks for null.
     */
    protected void viewCreated(View view) {
        // Find views
        closeButton = contentView.findViewById(R.id.dialog_close_button);

        titleView = contentView.findViewById(R.id.dialog_title);
        ScrollView scrollView = contentView.findViewById(R.id.dialog_message_scroll_view);
        messageView = contentView.findViewById(R.id.dialog_message);
        footerView = contentView.findViewById(R.id.dialog_footer);

        iconView = contentView.findViewById(R.id.dialog_icon);
        imageView = contentView.findViewById(R.id.dialog_image);

        contentFrame = contentView.findViewById(R.id.dialog_frame_content);

        imageLayout = contentView.findViewById(R.id.dialog_layout_image);
        buttonsLayout = contentView.findViewById(R.id.dialog_layout_buttons);

        // Order must match getButtonIndex, e.g. BUTTON_NEGATIVE (-2) maps to -(-2)-1 = 1, the
        // negative button slot.
        buttons[0] = contentView.findViewById(R.id.dialog_positive_button);
        buttons[1] = contentView.findViewById(R.id.dialog_negative_button);
        buttons[2] = contentView.findViewById(R.id.dialog_neutral_button);

        // Listener
        if (closeButton != null) closeButton.setOnClickListener((View v) -> {
            onCloseButtonClick(v);
        });

        if (buttons[0] != null) {
            buttons[0].setOnClickListener((View v) -> {
                onPositiveButtonClick(v);
            });
        }

        if (buttons[1] != null) {
            buttons[1].setOnClickListener((View v) -> {
                onNegativeButtonClick(v);
            });
        }

        if (buttons[2] != null) {
            buttons[2].setOnClickListener((View v) -> {
                onNeutralButtonClick(v);
            });
        }

        // Set values
        Configuration configuration = params.context.getResources().getConfiguration();
        // Captured before params.apply and the visibility passes, because updateImage and
        // updateButtonsLayout decide on landscape from this field.
        orientation = configuration.orientation;

        // params.apply runs before setContentView and before the hide passes, so visibility is
        // decided from what the views hold after apply.
        params.apply(this);
        setContentView(contentView);

        // Hides views left without text or a drawable, so an unset title, message, footer or icon
        // takes no space.
        hideIfEmpty(titleView);
        hideIfEmpty(messageView);
        hideIfEmpty(footerView);
        hideIfEmpty(iconView);
        updateImage();
        for (Button button : buttons) {
            hideIfEmpty(button);
        }

        // Runs after the buttons' visibility is settled, since both the close button rule and the
        // automatic button orientation count visible buttons.
        updateButtons();

        // Refresh image and buttons layout whenever the layout changes
        contentView.addOnLayoutChangeListener((View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) -> {
            onLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
        });
    }

    private void dispatchClick(DialogInterface.OnClickListener listener, int id) {
        listener.onClick(this, id);
    }

    /**
     * Returns null for a button the layout does not contain, or before the view has been created.
     */
    public Button getButton(int whichButton) {
        return buttons[getButtonIndex(whichButton)];
    }

    /**
     * Inflates the layout on first call, so callers can reach the content view before show().
     */
    public View getContentView() {
        checkViewCreated();
        return contentView;
    }

    private void hideIfEmpty(TextView view) {
        if (view != null) {
            view.setVisibility(TextUtils.isEmpty(view.getText()) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * A button counts as empty only when it has no text and none of its four compound drawables
     * are set; an icon-only button stays visible.
     */
    private void hideIfEmpty(Button view) {
        if (view == null) return;

        boolean isEmpty = TextUtils.isEmpty(view.getText());
        if (isEmpty) {
            for (Drawable drawable : view.getCompoundDrawables()) {
                if (drawable != null) {
                    isEmpty = false;
                    break;
                }
            }
        }
        view.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    private void hideIfEmpty(ImageView view) {
        if (view != null) {
            view.setVisibility(view.getDrawable() == null ? View.GONE : View.VISIBLE);
        }
    }





    //============================================================================
    private boolean isLandscape() {
        return orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private boolean isVisible(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns at once once a view exists, so show(), showNow() and getContentView() can all call
     * it freely; recreateView clears the field first to force a fresh inflation.
     */
    private void checkViewCreated() {
        if (contentView != null) return;

        // When params.layoutResId is 0, the default alert layout is used.
        // It only takes effect when the view is inflated, which happens lazily on first access or
        // show.
        int res = (params.layoutResId != 0) ? params.layoutResId : R.layout.dialog_alert;
        contentView = LayoutInflater.from(getContext()).inflate(res, null);
        // This listener is kept in a field so recreateView can detach it from the old view before
        // inflating a new one.
        contentView.addOnLayoutChangeListener(layoutChangeListener);

        viewCreated(contentView);
    }

    /**
     * Same mapping as getButtonIndex: BUTTON_POSITIVE (-1) gives 0.
     */
    static int getButtonId(int which) {
        return -which-1;
    }

    static int getButtonIndex(int whichButton) {
        return -whichButton - 1;
    }

    /**
     * Runs the listener inside runAllowingDialogs, so a dialog shown from a button click is queued
     * at the front and appears right after this dialog closes.
     */
    private void notifyOnClick(final OnClickListener listener, final int which) {
        if (listener != null) {
            runAllowingDialogs(() -> {
                dispatchClick(listener, which);
            });
        }
    }

    /**
     * True from the moment a dialog takes the current slot in show() until the queue moves on,
     * regardless of whether it is visible yet.
     */
    public static boolean isShowingDialog() {
        return currentDialog != null;
    }

    private final View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {

        private void recreate() {
            recreateView();
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Rebuilds only when auto-rotate is on and the live orientation differs from the
            // recorded one; the rebuild is posted so it runs after the current layout pass instead
            // of inside it.
            if (params.fullScreen && getContext().getResources().getConfiguration().orientation != orientation) {
                v.post(this::recreate);
            }
        }
    };

    /**
     * Updates the recorded orientation immediately but posts the refresh, so image and button
     * layout changes are not made in the middle of a layout pass.
     */
    private void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        Configuration configuration = params.context.getResources().getConfiguration();
        orientation = configuration.orientation;
        v.post(this::refreshLayouts);
    }

    /**
     * Dropping contentView makes checkViewCreated inflate the layout again, and viewCreated then
     * calls setContentView with the new view.
     */
    private void recreateView() {
        if (contentView != null) {
            contentView.removeOnLayoutChangeListener(layoutChangeListener);
            contentView = null;
        }
        checkViewCreated();
    }

    private void refreshLayouts() {
        updateImage();
        updateButtonsLayout();
    }

    //============================================================================
    // Reaction to clicks
    private void onCloseButtonClick(View view) {
        // Reports which as 0, then cancels, so the cancel listener and then the dismiss listener
        // also fire.
        notifyOnClick(params.closeButtonListener, 0);
        cancel();
    }

    private void onPositiveButtonClick(View view) {
        // The click listener runs before dismiss(), so a dialog it shows is already queued when
        // the dismiss handler moves the queue on.
        notifyOnClick(params.buttons[0].listener, BUTTON_POSITIVE);
        dismiss();
    }

    private void onNegativeButtonClick(View view) {
        // Uses cancel() rather than dismiss(), so a negative click also reaches the cancel
        // listener.
        notifyOnClick(params.buttons[1].listener, BUTTON_NEGATIVE);
        cancel();
    }

    private void onNeutralButtonClick(View view) {
        notifyOnClick(params.buttons[2].listener, BUTTON_NEUTRAL);
        dismiss();
    }





    //============================================================================
    // Reaction to events
    private final OnShowListener showListener = new OnShowListener() {

        private void dispatchShow(DialogInterface dialog) {
            params.showListener.onShow(dialog);
        }

        @Override
        public void onShow(final DialogInterface dialog) {
            // Reads the user listener from params at event time, so setting it after the dialog is
            // shown still takes effect.
            if (params.showListener != null) {
                runAllowingDialogs(() -> {
                    dispatchShow(dialog);
                });
            }
        }
    };

    private final OnCancelListener cancelListener = new OnCancelListener() {

        private void dispatchCancel(DialogInterface dialog) {
            params.cancelListener.onCancel(dialog);
        }

        @Override
        public void onCancel(final DialogInterface dialog) {
            if (params.cancelListener != null) {
                runAllowingDialogs(() -> {
                    dispatchCancel(dialog);
                });
            }
        }
    };

    private final OnDismissListener dismissListener = new OnDismissListener() {

        private void dispatchDismiss(DialogInterface dialog) {
            if (params.onDismissListener != null) {
                params.onDismissListener.onDismiss(dialog);
            }
        }

        @Override
        public void onDismiss(final DialogInterface dialog) {
            // Unregisters first so the lifecycle callback cannot move the queue a second time for
            // a dialog that is already dismissed.
            if (context instanceof LifecycleOwner) {
                ((LifecycleOwner)context).getLifecycle().removeObserver(lifecycleObserver);
            }

            // The user's dismiss listener runs with inCallback set, so a dialog shown there is put
            // at the front of the queue; if A is current with B queued and A's listener shows C, C
            // appears before B.
            runAllowingDialogs(() -> {
                dispatchDismiss(dialog);
            });
            // Only the dialog holding the slot moves the queue; dismissing one shown with
            // showNow() outside the queue leaves it alone.
            synchronized (queueLock) {
                if (CustomDialog.this == currentDialog) {
                    showNextDialog();
                }
            }
        }
    };

    /**
     * Called only by the current dialog's dismiss or destroy handling; it either shows the next
     * queued dialog or announces that the queue is empty.
     */
    private static void showNextDialog() {
        // Keep application context to notify queue is empty
        Context context = null;
        if (currentDialog != null) {
            context = currentDialog.context.getApplicationContext();
        }

        // poll() returns null on an empty list, which both clears the slot and selects the
        // broadcast branch.
        currentDialog = pendingDialogs.poll();
        if (currentDialog != null) {
            // Uses showNow() rather than show(), so the next dialog is not queued again and its
            // lifecycle observer is not registered.
            currentDialog.showNow();
        }
        else if (context != null) {
            // Sent through the application context with the action "DialogQueueEmptyMessage", only
            // when a dialog was current and nothing was waiting.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("DialogQueueEmptyMessage"));
        }
    }

    private void updateButtons() {
        updateCloseButton();
        updateButtonsLayout();
    }

    /**
     * Local HORIZONTAL and VERTICAL hold the same values as LinearLayout.HORIZONTAL and
     * LinearLayout.VERTICAL, so the result goes straight to setOrientation.
     */
    private void updateButtonsLayout() {
        if (buttonsLayout == null) return;

        final int HORIZONTAL = 0;
        final int VERTICAL = 1;
        int orientation;

        if (isLandscape()) {
            // Always horizontal in landscape
            orientation = HORIZONTAL;
        }
        else {
            if (params.portraitButtonsLayout == 0) {
                // Automatic: vertical when three buttons are visible
                int numButtons = 0;
                for (Button button : buttons) if (isVisible(button)) numButtons++;

                // E.g. positive and negative visible with neutral hidden gives 2, so the row stays
                // horizontal; all three visible stacks them vertically.
                orientation = (numButtons >= 3) ? VERTICAL : HORIZONTAL;
            }
            else {
                // Use params value
                orientation = (params.portraitButtonsLayout == 1) ? HORIZONTAL : VERTICAL;
            }
        }
        buttonsLayout.setOrientation(orientation);
    }

    private void updateCloseButton() {

        if (closeButton != null) {
            boolean visible = false;

            // Any mode other than 0 or 2 leaves visible false, so the close button is hidden.
            if (params.closeButtonMode == 0) {
                // Automatic: shown when cancelable and no negative button is visible
                visible = params.cancelable && !isVisible(getButton(BUTTON_NEGATIVE));
            }
            else if (params.closeButtonMode == 2) {
                // Forced visible even when the dialog is not cancelable.
                visible = true;
            }

            closeButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void updateImage() {
        if (imageView != null) {
            // The image is hidden when it has no drawable, or when hideImageInLandscape is set and
            // the recorded orientation is landscape.
            boolean hideImage = imageView.getDrawable() == null;
            if (params.hideImageInLandscape && isLandscape()) {
                hideImage = true;
            }
            imageView.setVisibility(hideImage ? View.GONE : View.VISIBLE);

            if (imageLayout != null) {
                // Places the image beside the content in landscape and above it in portrait.
                imageLayout.setOrientation(isLandscape() ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)imageView.getLayoutParams();
                // Sets the same LayoutParams object again, which makes the image view request a
                // new layout after the orientation switch.
                imageView.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Clears all queue state when the current dialog's context is not a LifecycleOwner or is
     * destroyed, so a dialog left behind by a dead owner cannot block new ones forever.
     */
    private static void checkQueuedDialogs() {
        if (currentDialog == null) return;
        Context context = currentDialog.context;
        // The queue is kept only while the context is a lifecycle owner that is not destroyed
        boolean remove = !(context instanceof LifecycleOwner) || (((LifecycleOwner) context).getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED);
        // With a context that is not a LifecycleOwner this is always true, so every later show()
        // clears the queue and displays at once.
        if (remove) {
            currentDialog = null;
            inCallback = false;
            pendingDialogs.clear();
        }
    }

    /**
     * Marks the duration of a user callback by setting inCallback; a null action does nothing.
     */
    private void runAllowingDialogs(Runnable action) {
        if (action != null) {
            synchronized (runLock) {
                boolean previous = inCallback;
                inCallback = true;
                action.run();
                // Restores the earlier value rather than false, so a callback nested inside
                // another keeps the outer one's flag set.
                inCallback = previous;
            }
        }
    }


    //============================================================================
    // Public API

    public CustomDialog(Context context, int resId) {
        // resId is passed to DialogParams as its second argument, the same slot the Builder uses
        // for a theme.
        this(new DialogParams(context, resId));
    }

    public CustomDialog(Context context) {
        this(new DialogParams(context));
    }

    /**
     * Shares builder.params, so this constructor has to stay public for createAs to find it by
     * reflection.
     */
    public CustomDialog(Builder builder) {
        this(builder.params);
    }

    /**
     * These overrides only store the listener in params; the internal handlers set in init() are
     * what the base dialog calls, and they look up these stored listeners when each event fires.
     */
    @Override
    public void setOnShowListener(OnShowListener listener) {
        params.showListener = listener;
    }

    @Override
    public void setOnCancelListener(OnCancelListener listener) {
        params.cancelListener = listener;
    }

    @Override
    public void setOnDismissListener(OnDismissListener listener) {
        params.onDismissListener = listener;
    }

    public void setAutoRotate(boolean value) {
        params.fullScreen = value;
    }

    /**
     * Stores the value in params, and when the view exists also updates the button now; before
     * inflation only params changes.
     */
    public void setButton(int whichButton, CharSequence text, DialogInterface.OnClickListener listener) {
        int id = getButtonIndex(whichButton);
        params.buttons[id].textResId = 0;
        params.buttons[id].text = text;
        params.buttons[id].listener = listener;

        if (buttons[id] != null) {
            buttons[id].setText(text);
            hideIfEmpty(buttons[id]);
            // Refreshes the close button and button orientation because both depend on which
            // buttons are visible.
            updateButtons();
        }
    }

    public void setButton(int whichButton, int text, DialogInterface.OnClickListener listener) {
        int id = getButtonIndex(whichButton);
        params.buttons[id].textResId = text;
        params.buttons[id].text = null;
        params.buttons[id].listener = listener;

        if (buttons[id] != null) {
            // Resource id 0 clears the text, so the button hides unless it has an icon.
            if (text != 0) buttons[id].setText(text);
            else buttons[id].setText(null);
            hideIfEmpty(buttons[id]);
            updateButtons();
        }
    }

    public void setButtonColor(int whichButton, int color) {
        int id = getButtonIndex(whichButton);
        params.buttons[id].color = color;

        if (buttons[id] != null) {
            SkinTints.tintView(buttons[id], color);
        }
    }

    /**
     * An unknown color id leaves both the stored color and the button tint unchanged.
     */
    public void setButtonColorRes(int whichButton, int color) {
        int id = getButtonIndex(whichButton);
        try {
            params.buttons[id].color = params.context.getResources().getColor(color);
            if (buttons[id] != null) {
                SkinTints.tintView(buttons[id], params.buttons[id].color);
            }
        } catch (Resources.NotFoundException e) {
            // Color not found. Keep previous
        }

    }

    public void setButtonIcon(int whichButton, Drawable icon, int gravity) {
        int id = getButtonIndex(whichButton);
        params.buttons[id].iconResId = 0;
        params.buttons[id].icon = icon;
        params.buttons[id].iconGravity = gravity;
        if (buttons[id] != null) {
            // Replaces all four compound drawables, so an icon set earlier at another gravity is
            // removed.
            Drawable[] compoundIcon = getCompoundDrawableArray(icon, gravity);
            buttons[id].setCompoundDrawablesWithIntrinsicBounds(compoundIcon[0], compoundIcon[1], compoundIcon[2], compoundIcon[3]);
        }
    }

    public void setButtonIcon(int whichButton, int iconRes, int gravity) {
        int id = getButtonIndex(whichButton);
        params.buttons[id].iconResId = iconRes;
        params.buttons[id].icon = null;
        params.buttons[id].iconGravity = gravity;
        if (buttons[id] != null) {
            int[] compoundIcon = getCompoundDrawableResArray(iconRes, gravity);
            buttons[id].setCompoundDrawablesWithIntrinsicBounds(compoundIcon[0], compoundIcon[1], compoundIcon[2], compoundIcon[3]);
        }
    }

    /**
     * Applied right away when the view exists; updateCloseButton does nothing while closeButton is
     * null.
     */
    public void setCloseButtonMode(int closeButtonMode) {
        params.closeButtonMode = closeButtonMode;
        updateCloseButton();
    }

    public void setFooter(String footer) {
        params.footerResId = 0;
        params.footer = footer;
        if (footerView != null) {
            footerView.setText(footer);
            hideIfEmpty(footerView);
        }
    }

    public void setFooter(int footerResId) {
        params.footerResId = footerResId;
        params.footer = null;
        if (footerView != null) {
            if (footerResId != 0) footerView.setText(footerResId);
            else footerView.setText(null);
            hideIfEmpty(footerView);
        }
    }

    /**
     * Does not refresh the image now; the change is seen on the next layout change or setImage
     * call.
     */
    public void setHideImageInLandscape(boolean hideInLandscape) {
        params.hideImageInLandscape = hideInLandscape;
    }

    public void setIcon(Drawable icon) {
        params.iconResId = 0;
        params.iconDrawable = icon;
        if (iconView != null) {
            iconView.setImageDrawable(icon);
            hideIfEmpty(iconView);
        }
    }

    public void setIcon(int icon) {
        params.iconResId = icon;
        params.iconDrawable = null;
        if (iconView != null) {
            if (icon != 0) iconView.setImageResource(icon);
            else iconView.setImageDrawable(null);

            hideIfEmpty(iconView);
        }
    }

    public void setImage(Drawable image) {
        params.imageResId = 0;
        params.imageDrawable = image;
        if (imageView != null) {
            imageView.setImageDrawable(image);
            updateImage();
        }
    }

    public void setImage(int image) {
        params.imageResId = image;
        params.imageDrawable = null;
        if (imageView != null) {
            if (image != 0) imageView.setImageResource(image);
            else imageView.setImageDrawable(null);

            updateImage();
        }
    }

    /**
     * Maps up to three items onto buttons in the order neutral, negative, positive, and reports
     * the item index instead of the button constant; e.g. two items fill neutral and negative, and
     * a negative click calls listener with 1. More than three items throws, and null does nothing.
     */
    public void setItems(CharSequence[] items, OnClickListener listener) {
        if (items == null) {
            return;
        }
        if (items.length > 3) {
            throw new IllegalArgumentException("Too many items");
        }

        if (items.length >= 1) {
            // Each wrapper fixes its own index and ignores the which value supplied by the button.
            setNeutralButton(items[0], (dialog, which) -> {
                if (listener != null) {
                    listener.onClick(dialog, 0);
                }
            });
        }
        if (items.length >= 2) {
            setNegativeButton(items[1], (dialog, which) -> {
                if (listener != null) {
                    listener.onClick(dialog, 1);
                }
            });
        }
        if (items.length >= 3) {
            setPositiveButton(items[2], (dialog, which) -> {
                if (listener != null) {
                    listener.onClick(dialog, 2);
                }
            });
        }
    }

    /**
     * Used only when the layout is inflated, so it must be set before the view is first created or
     * rebuilt.
     */
    public void setLayout(int layoutResId) {
        params.layoutResId = layoutResId;
    }

    public void setMessage(String message) {
        params.messageResId = 0;
        params.message = message;
        if (messageView != null) {
            messageView.setText(message);
            hideIfEmpty(messageView);
        }
    }

    public void setMessage(int message) {
        params.messageResId = message;
        params.message = null;
        if (messageView != null) {
            if (message != 0) messageView.setText(message);
            else messageView.setText(null);

            hideIfEmpty(messageView);
        }
    }

    public void setNegativeButton(CharSequence text, OnClickListener listener) {
        setButton(BUTTON_NEGATIVE, text, listener);
    }

    public void setNegativeButton(int text, OnClickListener listener) {
        setButton(BUTTON_NEGATIVE, text, listener);
    }

    public void setNegativeButtonColor(int color) {
        setButtonColor(BUTTON_NEGATIVE, color);
    }

    public void setNegativeButtonColorRes(int color) {
        setButtonColorRes(BUTTON_NEGATIVE, color);
    }

    public void setNegativeButtonIcon(Drawable icon, int gravity) {
        setButtonIcon(BUTTON_NEGATIVE, icon, gravity);
    }
    public void setNegativeButtonIcon(int iconRes, int gravity) {
        setButtonIcon(BUTTON_NEGATIVE, iconRes, gravity);
    }


    public void setNeutralButton(CharSequence text, OnClickListener listener) {
        setButton(BUTTON_NEUTRAL, text, listener);
    }

    public void setNeutralButton(int text, OnClickListener listener) {
        setButton(BUTTON_NEUTRAL, text, listener);
    }

    public void setNeutralButtonColor(int color) {
        setButtonColor(BUTTON_NEUTRAL, color);
    }

    public void setNeutralButtonColorRes(int color) {
        setButtonColorRes(BUTTON_NEUTRAL, color);
    }

    public void setNeutralButtonIcon(Drawable icon, int gravity) {
        setButtonIcon(BUTTON_NEUTRAL, icon, gravity);
    }
    public void setNeutralButtonIcon(int iconRes, int gravity) {
        setButtonIcon(BUTTON_NEUTRAL, iconRes, gravity);
    }

    public void setOnCloseButtonClickListener(OnClickListener listener) {
        params.closeButtonListener = listener;
    }

    public void setPortraitButtonsLayout(int mode) {
        params.portraitButtonsLayout = mode;
        updateButtonsLayout();
    }

    public void setPositiveButton(CharSequence text, OnClickListener listener) {
        setButton(BUTTON_POSITIVE, text, listener);
    }

    public void setPositiveButton(int text, OnClickListener listener) {
        setButton(BUTTON_POSITIVE, text, listener);
    }

    public void setPositiveButtonColor(int color) {
        setButtonColor(BUTTON_POSITIVE, color);
    }

    public void setPositiveButtonColorRes(int color) {
        setButtonColorRes(BUTTON_POSITIVE, color);
    }

    public void setPositiveButtonIcon(Drawable icon, int gravity) {
        setButtonIcon(BUTTON_POSITIVE, icon, gravity);
    }
    public void setPositiveButtonIcon(int iconRes, int gravity) {
        setButtonIcon(BUTTON_POSITIVE, iconRes, gravity);
    }

    public void setTitle(String title) {
        params.titleResId = 0;
        params.title = title;
        if (titleView != null) {
            titleView.setText(title);
            hideIfEmpty(titleView);
        }
    }

    @Override
    public void setTitle(int title) {
        params.titleResId = title;
        params.title = null;
        if (titleView != null) {
            if (title != 0) titleView.setText(title);
            else titleView.setText(null);

            hideIfEmpty(titleView);
        }
    }

    /**
     * Replaces whatever the content frame held; without a frame only params is updated.
     */
    public void setView(View contentView) {
        params.viewResId = 0;
        params.view = contentView;
        if (contentFrame != null) {
            contentFrame.removeAllViews();
            contentFrame.addView(contentView);
        }
    }

    public void setView(int contentViewId) {
        params.viewResId = contentViewId;
        params.view = null;
        if (contentFrame != null) {
            contentFrame.removeAllViews();
            // Inflates straight into contentFrame, attaching the new views as its children.
            LayoutInflater.from(params.context).inflate(contentViewId, contentFrame);
        }
    }

    /**
     * Holds queueLock for the whole decision, so two dialogs cannot both take the empty current
     * slot.
     */
    @Override
    public void show() {
        synchronized (queueLock) {

            // Clears a stale slot left by a destroyed owner before deciding whether to queue.
            checkQueuedDialogs();

            if (currentDialog != null && currentDialog != this) {
                // During a callback the dialog jumps ahead of older queued ones, so follow-up
                // dialogs opened from a listener come next.
                if (CustomDialog.inCallback) {
                    CustomDialog.pendingDialogs.addFirst(this);
                }
                else {
                    CustomDialog.pendingDialogs.addLast(this);
                }
            }
            else {
                // A dialog calling show() while already current takes this branch and is shown
                // again instead of queued.
                CustomDialog.currentDialog = this;
                if(context instanceof LifecycleOwner) {
                    ((LifecycleOwner)context).getLifecycle().addObserver(lifecycleObserver);
                }
                showNow();
            }
        }
    }

    /**
     * Makes sure the view exists, then shows through the base dialog without touching the queue.
     */
    public void showNow() {
        try {
            checkViewCreated();
            super.show();
        } catch (Exception e) {
            // Any failure from inflation or from showing clears the current slot, whichever dialog
            // holds it, so a later show() is not blocked; queued dialogs stay in the queue and the
            // stack trace is printed only in debug builds.
            CustomDialog.currentDialog = null;
            if (BuildFlags.DEBUG_BUILD) {
                e.printStackTrace();
            }
        }

    }
}
