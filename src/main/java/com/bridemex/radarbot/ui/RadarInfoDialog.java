/*
 * Shows a panel for one map alert with its name, address and a reliability header, and lets the
 * user confirm it, report a problem or share it. onViewCreated fills the views and paints
 * reliability from the alert's cached priority. For type 1 alerts it also requests a fresh score,
 * and the callback repaints the same views. Confirm and problem votes go through sendListener,
 * which restores clicks, records the alert id in a static set and greys out the two vote buttons.
 * Because that set is static, a panel reopened later in the same process for an alert already
 * voted on starts with both vote buttons disabled.
 */
package com.bridemex.radarbot.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.renroren.util.ColorUtils;
import com.renroren.util.Logger;
import com.bridemex.radarbot.AppUtils;
import com.bridemex.radarbot.BaseActivity;
import com.bridemex.radarbot.InflatedPanel;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.WebServiceClient;
import com.bridemex.radarbot.alert.Alert;
import com.bridemex.radarbot.alert.AlertIcons;
import com.bridemex.radarbot.map.MapItem;
import com.bridemex.radarbot.skin.SkinTints;
import com.bridemex.radarbot.ui.dialog.CustomDialog;
import com.bridemex.radarbot.useralerts.EditRadarActivity;

import lib.core.net.ApiError;
import lib.core.ui.Toaster;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class RadarInfoDialog extends InflatedPanel {
    /**
     * The alert shown. onReliabilityLoaded and loadReliability write its priority field, and
     * updateReliability reads it.
     */
    final Alert radar;

    private View header;
    private TextView reliabilityText;
    private ReliabilityBarView reliabilityBar;

    protected Button confirmButton;
    protected Button problemButton;
    protected Button shareButton;

    // persistente entre lanzamientos de la actividad
    private final static HashSet<Integer> sentRadarIds = new HashSet<>();

    /**
     * Shared callback for the confirm and problem requests. Clicks are restored on both paths, so
     * the user can retry after a failure. On success the id is recorded before the delayed
     * disable, and the reliability reload runs only while a context still exists.
     */
    private final WebServiceClient.ResponseCallback sendListener = new WebServiceClient.ResponseCallback() {
        @Override
        public void onCompletion(JSONObject json, ApiError error) {
            setButtonsClickable(true);
            if (error == null) {
                sentRadarIds.add(radar.alertId);
                disableButtonsLater();
                if (getContext() != null) {
                    Toaster.makeText(getContext(), R.string.score_sent, Toast.LENGTH_LONG).show();
                    loadReliability();
                }
            } else {
                showSendError();
            }
        }
    };

    public RadarInfoDialog(MapItem mapItem) {
        super(mapItem);
        radar = (Alert)mapItem.getItem();
    }

    private void updateReliability() {
        if (getContext() == null) return;
        // Priority 0 is shown as level 1, so the label index and bar level are never 0. For
        // example, priority 0 reads reliabilities[1] and priority 3 reads reliabilities[3]. The
        // array must have more entries than the highest priority.
        int reliabilityLevel = radar.priority == 0? 1 : radar.priority;
        int color = AppUtils.getReliabilityColor(reliabilityLevel);
        // The header background is the level colour adjusted by a factor of 0.75, while the text
        // below keeps the full colour.
        int bgColor = ColorUtils.adjustBrightness(color, 0.75f);
        SkinTints.tintView(header, bgColor);

        String reliabilities[] = getContext().getResources().getStringArray(R.array.reliability);
        String label = reliabilities[reliabilityLevel];

        reliabilityText.setText(getContext().getString(R.string.reliability_fmt, label));
        reliabilityText.setTextColor(AppUtils.getReliabilityColor(reliabilityLevel));
        reliabilityBar.setLevel(reliabilityLevel, true);
    }

    private void fitButtonLines(Button button) {
        String label = button.getText().toString();
        // A label with a space or a newline may wrap to two lines, and a single word stays on one.
        // For example, "Not exists" gets 2 lines and "Share" gets 1.
        boolean twoLines = label.indexOf(' ') != -1 || label.indexOf('\n') != -1;
        button.setMaxLines(twoLines? 2 : 1);
    }

    /**
     * Only the two vote buttons are disabled and tinted grey; the share button stays usable.
     */
    private void disableButtons() {
        confirmButton.setEnabled(false);
        SkinTints.tintView(confirmButton, Color.LTGRAY);
        problemButton.setEnabled(false);
        SkinTints.tintView(problemButton, Color.LTGRAY);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.radar_info, container, false);
    }

    @Override
    protected void onViewCreated(View view) {
        header = view.findViewById(R.id.header);
        
        TextView textName = view.findViewById(R.id.text_name);
        textName.setText(radar.getDescription());

        TextView textAddress = view.findViewById(R.id.text_address);
        textAddress.setText(radar.address);
        reliabilityText = view.findViewById(R.id.text_reliability);
        reliabilityBar = view.findViewById(R.id.reliability_bar);

        // The cached priority is painted first so that a level shows at once. loadReliability may
        // then repaint it when the server answers.
        updateReliability();
        loadReliability();
       
        confirmButton = view.findViewById(R.id.button_confirm);
        confirmButton.setOnClickListener(this::onConfirmClicked);
            
        problemButton = view.findViewById(R.id.button_problem);
        problemButton.setOnClickListener(this::onProblemClicked);
            
        shareButton = view.findViewById(R.id.button_share);
        shareButton.setOnClickListener(this::onShareClicked);

        // "No existe" sólo para los tipos 1 y 11
        problemButton.setText(radar.radarType == 1 || radar.radarType == 11?
            R.string.not_exists :
            R.string.report_problem);

        // atajos en dos líneas dentro del button
        fitButtonLines(confirmButton);
        fitButtonLines(problemButton);
        fitButtonLines(shareButton);

        if (sentRadarIds.contains(radar.alertId)) {
            // deshabilitar voto/problema si ya voto/reporto con esta alerta
            disableButtonsLater();
        }
    }

    /**
     * Only clickability is toggled, not the enabled state, so the buttons keep their look while a
     * request is in flight. sendConfirmation and reportProblem pass false, and sendListener passes
     * true.
     */
    protected void setButtonsClickable(boolean enabled) {
        confirmButton.setClickable(enabled);
        problemButton.setClickable(enabled);
    }

    /**
     * Does nothing when the panel has no context. Otherwise it shows a one-button error dialog
     * whose button has no action of its own.
     */
    protected void showSendError() {
        if (getContext() == null) return;
        CustomDialog.Builder builder = new CustomDialog.Builder(getContext());
        builder.setCloseButtonMode(1);
        builder.setTitle(R.string.error);
        builder.setMessage(R.string.service_error);
        builder.setPositiveButton(R.string.ok, null);
        builder.show();
    }

    /**
     * The disable is posted through getHandler() rather than run directly, so it happens on a
     * later pass of that handler's loop.
     */
    protected void disableButtonsLater() {
        getHandler().post(this::disableButtons);
    }

    /**
     * Returns null when no bitmap exists for the alert. Otherwise it returns the file from saving
     * a PNG named after the description.
     */
    protected File createShareImage() {
        Bitmap img = AlertIcons.getAlertBitmap('a', radar);
        File file = null;
        if (img != null) {
            file = AppUtils.saveBitmap(getContext(), img, radar.getDescription() + ".png", Bitmap.CompressFormat.PNG);
        }
        return file;
    }

    protected void sendConfirmation() {
        setButtonsClickable(false);
        WebServiceClient.confirmRadarReport(radar, true, sendListener);
    }

    protected void reportProblem() {
        // Only type 1 sends a negative vote, through the shared listener and with clicks locked.
        // Every other type, type 11 included, opens the editor for this alert without locking
        // clicks.
        if (radar.radarType == 1) {
            setButtonsClickable(false);
            WebServiceClient.confirmRadarReport(radar, false, sendListener);
        } else {
            BaseActivity activity = BaseActivity.getActivity();
            activity.startActivity(EditRadarActivity.createIntentFromRadar(getContext(), radar));
        }
    }

    /**
     * Builds a message from the share text, the description and, when present, the address. It
     * fills it with a share URL built from the alert id, then passes the subject, text and
     * optional image to AppUtils.shareContent.
     */
    protected void shareRadar() {
        Context context = getContext();

        StringBuilder sb = new StringBuilder();
        sb.append(context.getString(R.string.share_radar_message));
        sb.append('\n');
        // the text is the format pattern below, so a percent sign of the radar's own is doubled
        sb.append(radar.getDescription().replace("%", "%%"));
        if (!TextUtils.isEmpty(radar.address)) {
            sb.append(": ");
            sb.append(radar.address.replace("%", "%%"));
        }
        sb.append('\n');
        sb.append("");

        Map<String, Object> query = new LinkedHashMap<>();
        query.put("", String.valueOf(radar.alertId));

        String shareUrl = AppUtils.buildShareUrl("seeradar", query);
        // String.format treats the assembled text as a pattern, which is why percent signs were
        // doubled above. shareUrl fills whatever placeholder the pattern holds.
        String text = String.format(sb.toString(), shareUrl);
        File image = createShareImage();

        AppUtils.shareContent(context, context.getString(R.string.mail_subj), text, image);
    }

    private void onConfirmClicked(View v) {
        sendConfirmation();
    }

    private void onProblemClicked(View view) {
        reportProblem();
    }

    private void onShareClicked(View view) {
        shareRadar();
    }

    /**
     * On error nothing changes. A missing reliability key reads as 0.0 before it is converted to a
     * level. Any exception while parsing or painting resets priority to 0, which updateReliability
     * later shows as level 1.
     */
    private void onReliabilityLoaded(JSONObject json, ApiError error) {
        if (error == null) {
            try {
                Logger.logVerbose("Reliability", json.toString());
                float score = (float)json.optDouble("reliability", 0.0);
                radar.priority = AppUtils.toReliabilityLevel(score);
                updateReliability();
            } catch (Exception e) {
                radar.priority = 0;
            }
        }
    }

    private void loadReliability() {
        // Only type 1 alerts fetch a score. A stored priority of 0 is raised to 1 before the
        // request, so it is at least 1 while the answer is pending.
        if (radar.radarType != 1) return;
        if (radar.priority == 0) radar.priority = 1;
        WebServiceClient.getMobileRadarReliability(radar, this::onReliabilityLoaded);
    }
}
