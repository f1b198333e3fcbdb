/*
 * Shows a short poll asking whether an alert is real, with a progress bar that fills over five
 * seconds and then closes the dialog. showFor stores the alert, shows the dialog and starts the
 * countdown. The confirm and wrong buttons dismiss the dialog and send the vote, and the request
 * they send depends on the alert type. dismiss cancels the countdown before closing, so the end
 * listener cannot dismiss again. A tap on the content area cancels the dialog without voting.
 */
package com.bridemex.radarbot.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ProgressBar;

import com.bridemex.radarbot.GPSTracker;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.WebServiceClient;
import com.bridemex.radarbot.alert.Alert;
import com.bridemex.radarbot.firebaseNotification.AnalyticsEvents;

import lib.core.net.ApiError;

import org.json.JSONObject;

public class RadarPollDialog extends ThemedDialog {

    private ProgressBar progressBar;

    /**
     * Set by showFor before show(). sendVote and onRadarConfirmed read it, so a vote always refers
     * to the alert last passed to showFor.
     */
    private Alert radar;
    private AnimatorSet animatorSet;

    public RadarPollDialog(Context context) {
        super(context);
    }

    /**
     * After a successful vote on a type 1 alert, asks the running tracker, if there is one, to
     * request user alerts again. Errors are ignored.
     */
    private void onRadarConfirmed(JSONObject jsonObject, ApiError error) {
        if (error == null) {
            if (radar.radarType == 1) {
                GPSTracker gpsTracker = GPSTracker.instance;
                if (gpsTracker != null) gpsTracker.requestUserAlerts();
            }
        }
    }

    private void sendVote(boolean confirm) {
        // Dismissing first stops the countdown, so the timeout cannot fire while the vote is being
        // sent.
        dismiss();
        AnalyticsEvents.logEvent(getContext(), "rate_Alert", 3);
        if (radar.radarType != 11) {
            WebServiceClient.confirmRadarReport(radar, confirm, this::onRadarConfirmed);
        } else {
            // el tipo 11 se confirma por su id
            WebServiceClient.confirmAlert(radar.id, confirm, (response, error) -> {
                if(error == null) {
                    if (!confirm) {
                        GPSTracker gpsTracker = GPSTracker.instance;
                        if (gpsTracker != null) gpsTracker.resetUserAlertsFlag();
                    }
                }
            });
        }
    }

    private static final TimeInterpolator LINEAR_INTERPOLATOR = new LinearInterpolator();

    /**
     * Any running countdown is cancelled first, so repeated calls leave a single animator. The bar
     * runs from 0 to its max over 5000 ms at a constant rate; with a max of 100 it gains 20 units
     * per second.
     */
    private void startCountdown() {
        cancelCountdown();

        progressBar.setProgress(0);
        animatorSet = new AnimatorSet().setDuration(5000);
        animatorSet.setInterpolator(LINEAR_INTERPOLATOR);

        animatorSet.play(ObjectAnimator.ofInt(progressBar, "progress", progressBar.getMax()));

        animatorSet.start();

        animatorSet.addListener(animatorListener);
    }

    /**
     * The listener is removed before cancel, so neither its cancel nor its end callback runs. The
     * reference is then cleared.
     */
    private void cancelCountdown() {
        if (animatorSet != null) {
            animatorSet.removeListener(animatorListener);
            animatorSet.cancel();
            animatorSet = null;
        }
    }

    private final AnimatorListenerAdapter animatorListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationCancel(Animator animation) {
            animatorSet.removeAllListeners();
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // On a natural end the listener removes itself and closes the dialog. Any exception
            // from dismiss is swallowed.
            animatorSet.removeListener(this);
            try {
                dismiss();
            } catch (Exception ignored) {}
        }
    };

    /**
     * Dismisses only while showing, so calling it on a hidden dialog has no effect.
     */
    public void dismissIfShowing() {
        if (isShowing()) dismiss();
    }

    @Override
    public void dismiss() {
        cancelCountdown();
        super.dismiss();
    }

    public void showFor(Alert alert) {
        // Ignored while the dialog is already showing, so a second alert never replaces the one on
        // screen.
        if (isShowing()) return;
        radar = alert;
        show();
        startCountdown();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.radar_poll_dialog);

        findViewById(android.R.id.content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cancel() ends in dismiss(), which is overridden here, so the countdown stops on
                // this path too.
                RadarPollDialog.this.cancel(); // dismiss() sin confirmar
            }
        });

        progressBar = findViewById(R.id.progressView);

        Button button = findViewById(R.id.confirmButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendVote(true);
            }
        });

        button = findViewById(R.id.wrongButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendVote(false);
            }
        });

    }
}
