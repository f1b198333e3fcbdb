/*
 * Floating overlay that shows the nearest alert and, while an alert is active, an alert panel,
 * followed by a timed panel where the user confirms or rejects it. On attach it binds its views,
 * builds the two panels and registers for local broadcasts. Location messages refresh the
 * nearest-alert line, while alert messages drive AlertPanel.updateAlert and closeAlert. Closing an
 * alert that came within the confirm distance opens ConfirmPanel, whose 5 s countdown hides it
 * again unless a rating is sent first. The default view and the two panels are switched against
 * one another. The collapsed flag, toggled by the close button, shifts the window sideways and
 * stops alert panel changes.
 */
package com.bridemex.radarbot.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bridemex.radarbot.AppSettings;
import com.bridemex.radarbot.AppUtils;
import com.bridemex.radarbot.GPSTracker;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.WebServiceClient;
import com.bridemex.radarbot.alert.Alert;
import com.bridemex.radarbot.alert.AlertIcons;
import com.bridemex.radarbot.alert.RadarDatabase;
import com.bridemex.radarbot.firebaseNotification.AnalyticsEvents;
import com.bridemex.radarbot.skin.SkinTints;
import com.bridemex.radarbot.useralerts.NotifyAlertActivity;

import lib.core.net.ApiError;
import utils.common.text.StringUtils;

import org.json.JSONObject;

public class RadarOverlay extends ConstraintLayout {
    private View defaultView;
    private View groupWindow;
    private View nearestLayout;
    private View noNearestLayout;
    private AppCompatImageView nearestImage;
    private AppCompatTextView nearestText;
    private AppCompatTextView distanceText;
    private View newAlertButton;
    private AppCompatImageButton closeButton;
    private AlertPanel alertPanel;
    private ConfirmPanel confirmPanel;
    /**
     * Toggled by the close button. While it is true, updateAlert and closeAlert leave the panels
     * as they are.
     */
    private boolean collapsed;

    /**
     * Thin wrapper over one child view; the panel counts as shown exactly when that view is
     * VISIBLE.
     */
    private class OverlayPanel {
        protected final View panelView;

        public boolean isPanelVisible() {
            return panelView.getVisibility() == VISIBLE;
        }

        public void setPanelVisibility(int visibility) {
            panelView.setVisibility(visibility);
        }

        private OverlayPanel(View panelView) {
            this.panelView = panelView;
        }
    }

    /**
     * Shows the current alert's speed, distance, icon and reliability, fed by updateAlert from
     * alert broadcasts.
     */
    private class AlertPanel extends OverlayPanel {
        private final TextView velocityText;
        private final TextView unitsText;
        private final ImageView imageView;
        private final TextView reliabilityLabel;
        private final ReliabilityBarView reliabilityBar;
        private final ProgressBar distanceProgress;
        private final TextView distanceText;

        /**
         * A field initializer, so it calls the overlay's findViewById and searches the whole
         * overlay rather than the panel view passed to the constructor.
         */
        private final View frame = findViewById(R.id.frame_radar);
        /**
         * Alert that came within AppUtils.confirmDistance while the panel was shown. It is handed
         * to the confirm panel when this panel closes, and cleared on each fresh open.
         */
        private Alert pendingAlert;
        /**
         * Time of the last tap on the panel. updateAlert ignores broadcasts for 10000 ms after it
         * and then resets it to 0.
         */
        private long lastUpdate;

        private void closeAlert() {
            // Does nothing while collapsed or when the panel is already hidden, so a close
            // broadcast without an open alert changes nothing.
            if (!collapsed && isPanelVisible()) {
                defaultView.setVisibility(VISIBLE);
                setPanelVisibility(GONE);
                if (pendingAlert != null) {
                    // confirmPanel.show hides the default view just shown, so the confirm panel
                    // takes its place.
                    confirmPanel.show(pendingAlert);
                }
            }
        }

    private void onAlertClick(View v) {
            // A tap closes the panel and, by stamping the time, keeps the next 10 s of updates
            // from reopening it.
            lastUpdate = System.currentTimeMillis();
            closeAlert();
        }

        private void openAlert() {
            // The reset runs only on the change from hidden to visible, so repeated updates on a
            // shown panel keep their pending alert and animated bar.
            if(!isPanelVisible()) {
                defaultView.setVisibility(GONE);
                // a running countdown would bring the default view back over this panel
                confirmPanel.cancelAnimation();
                confirmPanel.setPanelVisibility(GONE);
                // Sets the bar to 0 without animation, so setLevel in updateAlert animates it up
                // from empty.
                reliabilityBar.setReliabilityLevel(0);
                pendingAlert = null;
                setPanelVisibility(VISIBLE);
            }
        }

        private void updateAlert(int velocity, int distance) {
            // Example: a tap at time T sets lastUpdate to T, so an update at T+4000 returns here
            // and one at T+10000 goes on. With lastUpdate at 0, the difference is the whole
            // current time, so the check passes.
            if (System.currentTimeMillis() - lastUpdate < 10000L) return;
            // Reset before the collapsed and null checks, so the hold-off ends with the first
            // update past 10 s even if that update shows nothing.
            lastUpdate = 0;

            if (collapsed) return;

            GPSTracker gpsTracker = GPSTracker.instance;
            if (gpsTracker == null) return;
            Alert alert = gpsTracker.currentAlert;
            if (alert == null) return;

            openAlert();

            // Remembered for the confirm panel once the reported distance is within the confirm
            // range; it stays set until the next open.
            if (distance <= AppUtils.confirmDistance) {
                pendingAlert = alert;
            }

            RadarDatabase radarDefinition = RadarDatabase.getInstance();

            distanceText.setText(StringUtils.format("%d %s", distance, radarDefinition.getSubunitDistanceUnit()));

            // The broadcast's default of -1 for a missing speed shows as "-".
            String velocityValue = velocity < 0 ? "-" : String.valueOf(velocity);
            velocityText.setText(velocityValue);
            unitsText.setText(radarDefinition.getSpeedUnit());

            imageView.setImageBitmap(AlertIcons.getAlertBitmap('a', alert));

            // getAlertDistance() sets the progress range, and the bar fills as the alert gets closer.
            // With a max of 500 and a distance of 200, progress is 300. A negative or out-of-range
            // distance gives 0.
            int maxDistance = alert.getAlertDistance();
            distanceProgress.setMax(maxDistance);
            if (distance < 0 || distance > maxDistance) {
                distanceProgress.setProgress(0);
            } else {
                distanceProgress.setProgress(maxDistance - distance);
            }

            // The frame takes the over-speed colour only when the alert has a limit (speed not 0)
            // and the current speed exceeds it. With a limit of 80, a speed of 95 gives the over
            // colour and a speed of 80 does not.
            int colorResId = alert.speed!=0 && velocity>alert.speed ? R.color.radar_speed_over : R.color.radar_speed_ok;
            int color = getContext().getResources().getColor(colorResId);
            SkinTints.tintView(frame, color);

            // A priority of 0 is shown as level 1. The value serves both as an index into the
            // reliability names array and as the bar level.
            int reliability = (alert.priority==0) ? 1 : alert.priority;
            String label = getContext().getResources().getStringArray(R.array.reliability)[reliability];
            reliabilityLabel.setText(getContext().getString(R.string.reliability_fmt, label));
            reliabilityLabel.setTextColor(AppUtils.getReliabilityColor(reliability));
            reliabilityBar.setLevel(reliability, true);
        }

        private AlertPanel(View panel) {
            super(panel);

            velocityText = panel.findViewById(R.id.tv_alert_vel);
            unitsText = panel.findViewById(R.id.tv_units_vel);
            imageView = panel.findViewById(R.id.iv_image);
            reliabilityLabel = panel.findViewById(R.id.reliabilityLabel);
            reliabilityBar = panel.findViewById(R.id.reliabilityBarView);
            distanceProgress = panel.findViewById(R.id.pb_distance);
            distanceText = panel.findViewById(R.id.tv_alert_distance);
            panel.setOnClickListener(this::onAlertClick);
        }
    }

    /**
     * Asks whether the last alert was right, for 5 s shown by a progress bar. A rating or the end
     * of the bar hides the panel and restores the default view.
     */
    private class ConfirmPanel extends OverlayPanel {
        private final TimeInterpolator interpolator = new LinearInterpolator();
        private final AnimatorListenerAdapter animatorListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                animator.removeAllListeners();
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Removes itself before onAnimationDone, whose cancelAnimation also tries to
                // remove it. Any exception from closing the panel is swallowed.
                ConfirmPanel.this.animator.removeListener(this);
                try {
                    onAnimationDone();
                } catch (Exception ignored) {
                }
            }
        };

        private final ProgressBar progressBar;
        private Alert alert;
        private AnimatorSet animator;

        /**
         * Shared by the end of the countdown and by both rating buttons; it stops the countdown
         * first.
         */
        private void onAnimationDone() {
            cancelAnimation();
            defaultView.setVisibility(VISIBLE);
            setPanelVisibility(GONE);
        }

        private void onConfirmClick(View v) {
            sendRating(true);
        }

        private void onWrongClick(View v) {
            sendRating(false);
        }

        /**
         * Only on success with a radarType 1 alert is a fresh user-alert request made. Errors and
         * other types do nothing.
         */
        private void onAlertResponse(JSONObject data, ApiError error) {
            if (error == null) {
                if (alert.radarType == 1) {
                    GPSTracker gpsTracker = GPSTracker.instance;
                    if (gpsTracker != null) {
                        gpsTracker.requestUserAlerts();
                    }
                }
            }
        }

        private void sendRating(boolean positive) {
            // The panel is closed before the request is sent; the replies below act only on
            // GPSTracker.
            onAnimationDone();
            AnalyticsEvents.logEvent(getContext(), "rate_Alert", 3);

            // Type 11 alerts are rated through confirmAlert with the alert id. Every other type
            // goes through confirmRadarReport with the whole alert.
            if (alert.radarType != 11) {
                WebServiceClient.confirmRadarReport(alert, positive, (data, error) -> onAlertResponse(data, error));

            } else {
                WebServiceClient.confirmAlert(alert.id, positive, (data, error) -> {
                    if ((error == null) && (!positive)) {
                        // Volver a solicitar alertas al servido si el usuario ha respondido 'no'
                        GPSTracker gpsTracker = GPSTracker.instance;
                        if (gpsTracker != null) gpsTracker.resetUserAlertsFlag();
                    }
                });
            }
        }

        private void showConfirm() {
            // Switches views only when the panel is hidden, so a second show just restarts the
            // countdown.
            if (panelView.getVisibility() != VISIBLE) {
                defaultView.setVisibility(GONE);
                alertPanel.setPanelVisibility(GONE);
                setPanelVisibility(VISIBLE);
            }
        }

        private void startProgress() {
            // Any previous countdown is stopped first so its end callback cannot close this new
            // one.
            cancelAnimation();
            progressBar.setProgress(0);
            // Linear 5000 ms run from 0 up to the bar's max; with a max of 100, the bar gains 20
            // each second.
            animator = new AnimatorSet().setDuration(5000);
            animator.setInterpolator(interpolator);
            animator.play(ObjectAnimator.ofInt(progressBar, "progress",progressBar.getMax()));
            animator.start();
            animator.addListener(animatorListener);
        }

        private void cancelAnimation() {
            if (animator != null) {
                // The listener is removed before cancel because cancelling also ends the
                // animation. Otherwise that end would run onAnimationDone and hide the panel.
                animator.removeListener(animatorListener);
                animator.cancel();
                animator = null;
            }
        }

        public void show(Alert alert) {
            this.alert = alert;
            showConfirm();
            startProgress();
        }

        private ConfirmPanel(View panel) {
            super(panel);
            // Looked up from the overlay root rather than from the panel view passed in.
            progressBar = findViewById(R.id.progressView);
            findViewById(R.id.confirmButton).setOnClickListener(this::onConfirmClick);
            findViewById(R.id.wrongButton).setOnClickListener(this::onWrongClick);
        }
    }

    /**
     * Each location broadcast refreshes the nearest-alert line.
     */
    private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
           updateNearest();
        }
    };

    public RadarOverlay(Context context, AttributeSet attrs) {
        // Views are bound in onAttachedToWindow, not here, so the fields stay null until attach.
        super(context, attrs);
    }

    private void onNewAlertClick(View v) {
        GPSTracker gpsTracker = GPSTracker.instance;
        if (gpsTracker != null) {
            // Nothing happens without a tracker or a known last location, since the report form is
            // created for that location.
            Location location = gpsTracker.getLastLocation();
            if (location != null) {
                Intent intent = NotifyAlertActivity.createIntent(getContext(), location);
                // FLAG_ACTIVITY_NEW_TASK lets an activity start from a context that is not an
                // activity. The other flags keep the form out of recents and in its own document
                // task.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                getContext().startActivity(intent);
            }
        }
    }

    private void updateNearest() {
        GPSTracker gpsTracker = GPSTracker.instance;
        if (gpsTracker == null) return;

        RadarDatabase radarDatabase = RadarDatabase.getInstance();
        Location location = gpsTracker.getLastLocation();
        Alert alert = gpsTracker.currentAlert;
        double distance = gpsTracker.distanceToRadar;

        // The nearest line needs both a last location and a current alert; otherwise the "no
        // nearest" layout shows.
        boolean hasNearest = location != null && alert != null;
        noNearestLayout.setVisibility(hasNearest ? GONE : VISIBLE);
        nearestLayout.setVisibility(hasNearest ? VISIBLE : GONE);

        if (hasNearest) {
            nearestImage.setImageDrawable(AlertIcons.getDrawableForAlert('i', alert));
            nearestText.setText(alert.getRadarType().getName(0));
            String distanceFmt = radarDatabase.formatDistance(distance);
            distanceText.setText(distanceFmt);
        }

        // INVISIBLE rather than GONE keeps the button's space in the layout when reporting is off.
        newAlertButton.setVisibility(!gpsTracker.isAlertReportEnabled() ? INVISIBLE : VISIBLE);
    }

    private final View.OnClickListener newAlertClickListener =  v -> onNewAlertClick(v);

    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each tap flips the state. The steps below undo each other on alternate taps, so two
            // taps bring the window back.
            collapsed = !collapsed;

            int visibility = collapsed ? View.GONE : View.VISIBLE;
            // Expects the WindowManager.LayoutParams that a view added through WindowManager
            // carries; the same object is sent back below.
            WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams)getLayoutParams();
            groupWindow.setVisibility(visibility);
            groupWindow.requestLayout();

            // Collapsing turns the close button 45 degrees over 100 ms, and expanding turns it
            // back to 0.
            float angle = collapsed ? 45f : 0;
            AnimatorSet animatorSet = new AnimatorSet().setDuration(100);
            animatorSet.setInterpolator(new LinearInterpolator());
            animatorSet.play(ObjectAnimator.ofFloat(closeButton, "rotation", angle));
            animatorSet.start();

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            if (collapsed) {
                // Shifts by 130 dp in pixels. At density 2.0, the window moves 260 px right on
                // collapse and 260 px left on expand.
                layoutParams.x += (metrics.density * 130);
            } else {
                layoutParams.x -= (metrics.density * 130);
            }

            WindowManager windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
            // The new position takes effect only once the params are passed back to the
            // WindowManager.
            windowManager.updateViewLayout(RadarOverlay.this, layoutParams);
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isInEditMode()) return;

        // Views are bound and both panels are rebuilt on each attach, so a pending alert does not
        // carry over from an earlier attachment.
        defaultView = findViewById(R.id.view_default);
        groupWindow = findViewById(R.id.group_window);
        nearestLayout = findViewById(R.id.layout_nearest);
        noNearestLayout = findViewById(R.id.layout_no_nearest);
        nearestImage = findViewById(R.id.image_nearest);
        nearestText = findViewById(R.id.text_nearest);
        distanceText = findViewById(R.id.text_distance);
        newAlertButton = findViewById(R.id.button_new_alert);
        newAlertButton.setOnClickListener(newAlertClickListener);
        closeButton = findViewById(R.id.button_close);
        closeButton.setOnClickListener(closeClickListener);
        alertPanel = new AlertPanel(findViewById(R.id.view_alert));
        confirmPanel = new ConfirmPanel(findViewById(R.id.view_confirm));

        // Fills the nearest line at once instead of waiting for the first location broadcast.
        updateNearest();

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getContext());
        // Each receiver is registered once per action. A single unregisterReceiver call in
        // onDetachedFromWindow removes both of its filters.
        broadcastManager.registerReceiver(locationReceiver, new IntentFilter("GPSLocationUpdateMessage"));
        broadcastManager.registerReceiver(locationReceiver, new IntentFilter("GPSLocationBackgroundUpdateMessage"));
        broadcastManager.registerReceiver(alertReceiver, new IntentFilter("GPSUpdateAlertMessage"));
        broadcastManager.registerReceiver(alertReceiver, new IntentFilter("GPSCloseAlertMessage"));
    }

    private final BroadcastReceiver alertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With the full-size widget setting on, alert broadcasts are ignored and the panels
            // stay as they are.
            if (AppSettings.getInstance().fullSizeWidget) return;

            String action = intent.getAction();
            switch (action) {
                case "GPSUpdateAlertMessage":
                    // Missing extras read as -1. updateAlert shows a -1 speed as "-" and treats a
                    // -1 distance as outside the progress range.
                    int velocity = intent.getIntExtra("speed", -1);
                    int distance = intent.getIntExtra("distance", -1);
                    alertPanel.updateAlert(velocity, distance);
                    break;
                case "GPSCloseAlertMessage":
                    alertPanel.closeAlert();
                    break;
            }
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (isInEditMode()) return;

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getContext());
        // Mirrors the registrations made on attach, so a detached overlay stops reacting to
        // broadcasts.
        broadcastManager.unregisterReceiver(locationReceiver);
        broadcastManager.unregisterReceiver(alertReceiver);
    }
}
