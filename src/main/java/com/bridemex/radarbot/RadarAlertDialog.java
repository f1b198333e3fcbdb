/*
 * Dialog that shows one nearby radar alert: its description, address or message, distance, current
 * speed and units, and icon. It also shows a progress bar that fills as the radar gets closer, a
 * frame tinted by whether the speed is over the radar's limit, and a reliability label and bar.
 * onCreate sets up the views once, and bindRadar is called with fresh values, showing the dialog
 * if needed and refreshing every view. Tapping the content or outside cancels it, and show() then
 * declines to reappear for ten seconds.
 */
package com.bridemex.radarbot;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridemex.radarbot.alert.Alert;
import com.bridemex.radarbot.alert.AlertIcons;
import com.bridemex.radarbot.alert.RadarDatabase;
import com.bridemex.radarbot.skin.SkinTints;
import com.bridemex.radarbot.ui.ReliabilityBarView;
import com.bridemex.radarbot.ui.ThemedDialog;

import utils.common.text.StringUtils;

/**
 * Show an alert dialog when there is a Radar near enough to user alert.
 */
public class RadarAlertDialog extends ThemedDialog implements View.OnClickListener {
    /**
     * Time in milliseconds of the last user cancel, or -1 when none is pending; set by the cancel
     * listener, read and reset by show().
     */
    private long lastCancelTime = -1;
    private ImageView imageView;
    private TextView descriptionView;
    private TextView addressView;
    private TextView distanceView;
    private TextView speedView;
    private TextView reliabilityLabelView;
    private ReliabilityBarView reliabilityBarView;
    private TextView speedUnitsView;
    private View radarFrameView;
    private ProgressBar progressBar;

    public RadarAlertDialog(Context context) {
        super(context);
    }

    public void dismissIfShowing() {
        if(this.isShowing()) {
            try {
                dismiss();
            }
            catch (Exception e) {
            }
        }
    }

    @Override
    public void show() {
        long now = System.currentTimeMillis();
        // Don't show again until 10 seconds after the user cancelled it
        if(lastCancelTime == -1 || now - lastCancelTime >= 10000) {
            lastCancelTime = -1;
            super.show();
        }
    }

    public void initViews() {
        // Called from onCreate after requestWindowFeature, which must come before the content is
        // set.
        setContentView(R.layout.alert_dialog);
        // Any tap on the content area cancels, which starts the ten-second quiet period through
        // the cancel listener below.
        findViewById(android.R.id.content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });

        descriptionView = findViewById(R.id.tv_alert_desc);
        addressView = findViewById(R.id.tv_alert_address);
        distanceView = findViewById(R.id.tv_alert_distance);
        radarFrameView = findViewById(R.id.frame_radar);
        speedView = findViewById(R.id.tv_alert_vel);
        speedUnitsView = findViewById(R.id.tv_units_vel);
        imageView = findViewById(R.id.iv_image);
        progressBar = findViewById(R.id.pb_distance);
        reliabilityLabelView = findViewById(R.id.reliabilityLabel);
        reliabilityBarView = findViewById(R.id.reliabilityBarView);

        setCancelable(true);
        setCanceledOnTouchOutside(true);
        // Only a cancel (tap, outside touch or back) records the time; dismissIfShowing dismisses
        // without it, so a dismissed dialog may show again at once.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                lastCancelTime = System.currentTimeMillis();
            }
        });
    }

    public void bindRadar(Alert radar, int speed, int distance) {

        if(!isShowing()) {
            try {
                show();
                // The views exist only after onCreate, which the first show() triggers; the bar
                // restarts from level 0 each time the dialog appears.
                reliabilityBarView.setReliabilityLevel(0);
            }
            catch (Exception e) {
                // The dialog could not be shown
                AppUtils.radarDialog = null;
                return;
            }
        }

        RadarDatabase ra = RadarDatabase.getInstance();

        // Informacion general
        descriptionView.setText(radar.getDescription());
        // Radar type 11 shows its message in place of the address and hides the line when the
        // message is empty; other types always show the address.
        if (radar.radarType != 11) {
            addressView.setVisibility(View.VISIBLE);
            addressView.setText(radar.address);
        }
        else {
            if (TextUtils.isEmpty(radar.message)) {
                addressView.setVisibility(View.GONE);
            }
            else {
                addressView.setVisibility(View.VISIBLE);
                addressView.setText(radar.message);
            }
        }

        // Distancia al radar (en unidad mas pequena)
        String subunit = ra.getSubunitDistanceUnit();
        // Example: a distance of 250 gives "250 " followed by the subunit string.
        String txt = StringUtils.format("%d %s", distance, subunit);
        distanceView.setText(txt);

        // Speed
        if (speed < 0) {
            // A negative speed is shown as a dash instead of a number.
            speedView.setText("-");
        }
        else {
            speedView.setText(String.valueOf(speed));
        }

        // Unidades
        speedUnitsView.setText(ra.getSpeedUnit());

        // Poner la imagen correcta
        final char TYPE = 'a';
        Bitmap bitmap = AlertIcons.getAlertBitmap(TYPE, radar);
        imageView.setImageBitmap(bitmap);


        // Progressbar
        int totalDistance = radar.getAlertDistance();
        progressBar.setMax(totalDistance);
        // Progress counts the distance already covered: with an alert distance of 500 and a
        // distance of 200 the bar shows 300 of 500, and a negative distance or one over 500 shows
        // an empty bar.
        if (distance < 0 || distance > totalDistance) {
            progressBar.setProgress(0);
        }
        else {
            progressBar.setProgress(totalDistance - distance);
        }

        /*
         * El color del vel puede depender de si se pasa de velocidad o no
         */
        int colorId;

        int radarSpeed = radar.speed;
        int carSpeed = speed;
        // A radar speed of 0 never counts as over. With a limit of 80, a speed of 95 picks
        // radar_speed_over, and exactly 80 stays radar_speed_ok.
        if (radarSpeed != 0 && carSpeed > radarSpeed) {
            colorId = R.color.radar_speed_over;
        }
        else {
            colorId = R.color.radar_speed_ok;
        }

        // Tint the radar frame
        int color = getContext().getResources().getColor(colorId);
        SkinTints.tintView(radarFrameView, color);

        // Update reliability
        int reliability = radar.priority;
        // Priority 0 is shown as level 1. The value indexes the reliability string array, so it
        // must lie within that array.
        if(reliability == 0) reliability = 1;
        String[] titles = getContext().getResources().getStringArray(R.array.reliability);
        String title = titles[reliability];
        reliabilityLabelView.setText(getContext().getString(R.string.reliability_fmt, title));
        reliabilityLabelView.setTextColor(AppUtils.getReliabilityColor(reliability));
        reliabilityBarView.setLevel(reliability,true);
    }

    /**
     * The dialog is also a click listener that cancels; it is not registered on any view here.
     */
    @Override
    public void onClick(View view) {
        this.cancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initViews();
    }
}
