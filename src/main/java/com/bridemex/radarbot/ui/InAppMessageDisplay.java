/*
 * Replaces Firebase's default in-app message display with dialogs built by CustomDialog.Builder on
 * the app's current activity. The current activity is tracked through the lifecycle callbacks this
 * class registers for itself: a started or resumed activity becomes the host, and a destroyed host
 * is cleared. displayMessage drops messages while no host is tracked and otherwise dispatches on
 * the message type. Modal and card messages first resolve their image through getImage, which may
 * answer at once or after a network request, and only then build and show the dialog. Button
 * clicks and dismissals are reported back through the Firebase callbacks passed with the message.
 */
package com.bridemex.radarbot.ui;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.util.Consumer;

import app.http.RequestBuilder;

import com.android.volley.RequestQueue;
import com.google.firebase.inappmessaging.FirebaseInAppMessagingDisplay;
import com.google.firebase.inappmessaging.FirebaseInAppMessagingDisplayCallbacks;
import com.google.firebase.inappmessaging.model.Action;
import com.google.firebase.inappmessaging.model.BannerMessage;
import com.google.firebase.inappmessaging.model.Button;
import com.google.firebase.inappmessaging.model.CardMessage;
import com.google.firebase.inappmessaging.model.ImageData;
import com.google.firebase.inappmessaging.model.ImageOnlyMessage;
import com.google.firebase.inappmessaging.model.InAppMessage;
import com.google.firebase.inappmessaging.model.MessageType;
import com.google.firebase.inappmessaging.model.ModalMessage;
import com.google.firebase.inappmessaging.model.Text;
import com.bridemex.radarbot.RadarApp;
import com.bridemex.radarbot.ui.dialog.CustomDialog;

import java.util.Objects;

public final class InAppMessageDisplay implements FirebaseInAppMessagingDisplay, Application.ActivityLifecycleCallbacks {
    /**
     * Host for every dialog, written only by the lifecycle callbacks and setActivity. It is read
     * again each time an image arrives, so a dialog opens on whatever activity is current at that
     * moment rather than the one current at dispatch.
     */
    private Activity currentActivity;

    /**
     * This registration feeds currentActivity through the activity callbacks. Without it,
     * displayMessage always returns early.
     */
    public InAppMessageDisplay(Application application) {
        // Sustituye la visualizacion por defecto de Firebase
        application.unregisterActivityLifecycleCallbacks(
                com.google.firebase.inappmessaging.display.FirebaseInAppMessagingDisplay.getInstance());
        application.registerActivityLifecycleCallbacks(this);
    }

    private final void displayModalMessage(final ModalMessage modal,
                                           final FirebaseInAppMessagingDisplayCallbacks callback) {
        // The dialog is built inside the image consumer, so nothing shows until getImage answers:
        // after the HTTP callback when only a URL is known, otherwise synchronously.
        getImage(modal.getImageData(),
                new Consumer<Drawable>() {
                    @Override
                    public final void accept(Drawable drawable) {
                        CustomDialog.Builder dialog = new CustomDialog.Builder(InAppMessageDisplay.this.getActivity());
                        Text title = modal.getTitle();
                        dialog.setTitle(title.getText());
                        Text body = modal.getBody();
                        dialog.setMessage(body != null ? body.getText() : null);
                        dialog.setImage(drawable);
                        Action action = modal.getAction();
                        // Each missing level of action, button and text collapses to null. A modal
                        // without an action still gets a positive button, with a null label.
                        Button button = action != null ? action.getButton() : null;
                        Text buttonText = button != null ? button.getText() : null;
                        dialog.setPositiveButton(buttonText != null ? buttonText.getText() : null, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                Action clickedAction = modal.getAction();
                                // The click is reported only with a non-null action;
                                // requireNonNull throws NullPointerException when the modal has
                                // none.
                                Objects.requireNonNull(clickedAction);
                                callback.messageClicked(clickedAction);
                            }
                        });
                        Action colorAction = modal.getAction();
                        Button colorButton = colorAction != null ? colorAction.getButton() : null;
                        String buttonColor = colorButton != null ? colorButton.getButtonHexColor() : null;
                        // The colour string must be one Color.parseColor accepts, such as #RRGGBB
                        // or #AARRGGBB, otherwise it throws IllegalArgumentException.
                        if (buttonColor != null)
                            dialog.setPositiveButtonColor(Color.parseColor(buttonColor));
                        dialog.setCancelable(true);
                        // Only cancellation, which setCancelable(true) allows, is reported as a
                        // dismissal here; closing the dialog by other means fires no dismiss
                        // callback from this code.
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                callback.messageDismissed(FirebaseInAppMessagingDisplayCallbacks.InAppMessagingDismissType.CLICK);
                            }
                        });
                        dialog.show();
                    }
                });
    }

    private final void displayBannerMessage(BannerMessage banner,
                                            FirebaseInAppMessagingDisplayCallbacks callback) {
    }

    private final void displayCardMessage(final CardMessage card,
                                          final FirebaseInAppMessagingDisplayCallbacks callback) {
        // Cards use only their portrait image; a null ImageData makes getImage hand back null, and
        // the dialog shows without an image.
        getImage(card.getPortraitImageData(),
                new Consumer<Drawable>() {
                    @Override
                    public final void accept(Drawable drawable) {
                        CustomDialog.Builder dialog = new CustomDialog.Builder(InAppMessageDisplay.this.getActivity());
                        Text title = card.getTitle();
                        dialog.setTitle(title.getText());
                        Text body = card.getBody();
                        dialog.setMessage(body != null ? body.getText() : null);
                        dialog.setImage(drawable);
                        Action primaryAction = card.getPrimaryAction();
                        // Unlike the modal path, the primary action and its button are required
                        // here: requireNonNull throws when the button is missing, before any
                        // dialog is shown.
                        Button button = primaryAction.getButton();
                        Objects.requireNonNull(button);
                        Text buttonText = button.getText();
                        dialog.setPositiveButton(buttonText.getText(), new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                callback.messageClicked(card.getPrimaryAction());
                            }
                        });
                        // A dismiss listener rather than a cancel listener, so any way the dialog
                        // closes reports a dismissal, not just a cancel.
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public final void onDismiss(DialogInterface dialogInterface) {
                                callback.messageDismissed(FirebaseInAppMessagingDisplayCallbacks.InAppMessagingDismissType.CLICK);
                            }
                        });
                        dialog.show();
                    }
                });
    }

    private final void displayImageOnlyMessage(ImageOnlyMessage imageOnly,
                                               FirebaseInAppMessagingDisplayCallbacks callback) {
    }

    /**
     * Resolves an ImageData to a Drawable and hands it to the consumer. It calls the consumer at
     * once with a wrapped bitmap when one is already loaded, or at once with null when imageData
     * is null. When only a URL is known, it calls the consumer from the send callback.
     */
    private final void getImage(ImageData imageData,
                                final Consumer<Drawable> consumer) {
        if (imageData != null) {
            if (imageData.getBitmapData() != null) {
                // Resources come from the tracked activity when there is one, so the bitmap
                // drawable takes that screen's density; with no activity, null is passed.
                BitmapDrawable localDrawable = new BitmapDrawable(
                        currentActivity != null ? currentActivity.getResources(): null,
                        imageData.getBitmapData()
                        );
                consumer.accept(localDrawable);
                // Returning here keeps the null fallback at the end from calling the consumer a
                // second time.
                return;
            }

            // The request goes through the shared Volley queue obtained from RadarApp.
            final RadarApp app = RadarApp.getInstance();

            RequestQueue queue = app.getRequestQueue();
            RequestBuilder http = new RequestBuilder(queue);
            http.setUrl(imageData.getImageUrl());
            http.send(new Consumer<RequestBuilder>() {
                @Override
                public final void accept(RequestBuilder http) {
                    Drawable drawable = null;
                    // The body is decoded only when getStatusCode() returns 0. Any other status
                    // leaves drawable null, so the dialog still opens, without an image.
                    if (http.getStatusCode() == 0) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(http.getResponseBody(), 0, http.getResponseBody().length);
                        Activity activity = getActivity();
                        // The activity is read again at response time, since it may have changed
                        // while the request was in flight.
                        Resources resources = activity != null ? activity.getResources() : null;
                        drawable = new BitmapDrawable(resources, bitmap);
                    }
                    consumer.accept(drawable);
                }
            });
            return;

        }
        consumer.accept(null);
    }

    @Override
    public void displayMessage(InAppMessage inAppMessage, FirebaseInAppMessagingDisplayCallbacks firebaseInAppMessagingDisplayCallbacks) {
        // With no host activity, the message is dropped and no Firebase callback is invoked.
        if (currentActivity == null) return;

        MessageType type = inAppMessage.getMessageType();
        // A null type is ignored. Each case casts to the concrete message class, relying on the
        // message's class matching its reported type.
        if (type != null) {
            switch (type) {
                case CARD:
                    displayCardMessage((CardMessage) inAppMessage, firebaseInAppMessagingDisplayCallbacks);
                    break;
                case BANNER:
                    displayBannerMessage((BannerMessage) inAppMessage, firebaseInAppMessagingDisplayCallbacks);
                    break;
                case IMAGE_ONLY:
                    displayImageOnlyMessage((ImageOnlyMessage) inAppMessage, firebaseInAppMessagingDisplayCallbacks);
                    break;
                case MODAL:
                    displayModalMessage((ModalMessage) inAppMessage, firebaseInAppMessagingDisplayCallbacks);
                    break;
            }
        }
    }

    public final Activity getActivity() {
        return this.currentActivity;
    }

    @Override
    public void onActivityCreated(Activity activity,
                                  Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Identity check: destroying some other activity, such as one left in the back stack,
        // keeps the current host.
        if (activity == currentActivity) currentActivity = null;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity,
                                            Bundle bundle) {
    }

    /**
     * The most recently started or resumed activity becomes the host for dialogs, until it is
     * destroyed.
     */
    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    /**
     * Overrides the tracked host directly; the next started or resumed activity replaces it again.
     */
    public final void setActivity(Activity activity) {
        this.currentActivity = activity;
    }
}
