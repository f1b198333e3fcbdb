/*
 * Shows the details of one map alert in a panel and lets the user rate it, delete it if it is
 * their own, or share it. The constructor takes the Alert out of the MapItem, and onViewCreated
 * fills in the texts and counts and uses RadarDatabase.isMyAlert plus the static set of rated ids
 * to decide whether the delete button shows and whether rating is turned off. Rating disables the
 * buttons and calls WebServiceClient.confirmAlert with true or false; one shared callback turns
 * them back on and records the id on success. Deleting passes through a confirmation dialog, then
 * removeAlert, then a reload of the user's alerts through GPSTracker.instance.
 */
package com.bridemex.radarbot.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.renroren.util.Logger;
import com.bridemex.radarbot.AppUtils;
import com.bridemex.radarbot.GPSTracker;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.WebServiceClient;
import com.bridemex.radarbot.alert.Alert;
import com.bridemex.radarbot.alert.RadarDatabase;
import com.bridemex.radarbot.map.MapItem;
import com.bridemex.radarbot.ui.dialog.CustomDialog;

import lib.core.net.ApiError;
import lib.core.ui.Toaster;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;

public class AlertInfoPanel extends RadarInfoDialog {

    /**
     * Static, so it is shared by every panel instance: once a rating succeeds, any later panel for
     * the same alert id starts with rating turned off. Ids are only added, and only after the
     * server reports no error.
     */
    private static final HashSet<Integer> sentAlertIds = new HashSet<>();

    private final Alert alert;

    /**
     * Used by both sendConfirmation (true) and reportProblem (false), so both outcomes get the same
     * success and error handling.
     */
    private final WebServiceClient.ResponseCallback scoreListener = new WebServiceClient.ResponseCallback() {
        @Override
        public void onCompletion(JSONObject response, ApiError err) {
            // Buttons come back before the error check, so a failed send leaves them usable for
            // another try; on success disableButtonsLater turns them off again.
            setButtonsClickable(true);
            if (err == null) {
                sentAlertIds.add(alert.id);
                disableButtonsLater();

                // The response arrives asynchronously, so the panel may have lost its context by
                // then; in that case the toast is skipped but the id is still recorded.
                Context context = getContext();
                if (context != null) {
                    Toaster.makeText(getContext(), R.string.score_sent, Toast.LENGTH_LONG)
                            .show();
                }

            } else {
                showSendError();
            }
        }
    };

    public AlertInfoPanel(MapItem item) {
        super(item);
        // The cast requires the MapItem to wrap an Alert; any other item type throws
        // ClassCastException here.
        alert = (Alert) item.getItem();
    }

    private void onAlertDeleted(JSONObject response, ApiError err) {
        // Matches the rating callback: buttons turned off in confirmDelete are turned back on
        // whether removal succeeded or failed.
        setButtonsClickable(true);
        if (err == null) {
            if (getContext() != null) {
                Toaster.makeText(getContext(), R.string.alert_deleted_ok, Toast.LENGTH_LONG)
                        .show();
            }
            // Runs only after the server accepted the removal, so the user's alert list is
            // refreshed without the deleted entry.
            GPSTracker.instance
                    .loadUserAlerts();
        } else {
            showSendError();
        }
    }

    private void confirmDelete(DialogInterface dialog, int which) {
        // Blocks further taps while the remove request is pending.
        setButtonsClickable(false);
        WebServiceClient.removeAlert(alert.id,
                (response, err) -> onAlertDeleted(response, err));
    }

    private void showDeleteConfirm() {
        CustomDialog.Builder builder = new CustomDialog.Builder(getContext());
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.delete_alert_q);
        // Only the positive button starts removal; the negative button gets no listener.
        builder.setPositiveButton(R.string.ok, (dialog, which) -> confirmDelete(dialog, which));
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    private void onDeleteClicked(View v) {
        showDeleteConfirm();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup viewGroup) {
        return inflater.inflate(R.layout.alert_info, viewGroup, false);
    }

    @Override
    protected void onViewCreated(View view) {
        super.onViewCreated(view);
        ((TextView) view.findViewById(R.id.text_distance)).setText(AppUtils.formatDistance(alert));
        ((TextView) view.findViewById(R.id.text_time)).setText(AppUtils.formatTime(alert));

        TextView textDescription = view.findViewById(R.id.text_description);
        textDescription.setText(alert.message);
        // TextUtils.isEmpty is true for both null and "", so an alert without a message shows no
        // empty description row.
        textDescription.setVisibility(TextUtils.isEmpty(alert.message) ? View.GONE : View.VISIBLE);

        boolean isUserAlert = RadarDatabase.getInstance()
                .isMyAlert(alert);
        view.findViewById(R.id.icon_user).setVisibility(
                isUserAlert ? View.VISIBLE : View.GONE);

        View buttonDelete = view.findViewById(R.id.button_action);
        // Only the user's own alerts can be deleted, so the button is hidden for every other
        // alert.
        buttonDelete.setVisibility(isUserAlert ? View.VISIBLE : View.GONE);
        buttonDelete.setOnClickListener(v -> onDeleteClicked(v));

        ((TextView) view.findViewById(R.id.text_ok_count)).setText(String.valueOf(alert.okCount));
        ((TextView) view.findViewById(R.id.text_ko_count)).setText(String.valueOf(alert.koCount));

        // Own alerts and alerts already rated cannot be rated again
        if (isUserAlert || sentAlertIds.contains(alert.id)) {
            disableButtonsLater();
        }
    }

    @Override
    protected void sendConfirmation() {
        Logger.logVerbose("ALERT", "confirm!!!");
        // Both buttons stay off until scoreListener runs.
        setButtonsClickable(false);
        WebServiceClient.confirmAlert(alert.id, true, scoreListener);
    }

    @Override
    protected void reportProblem() {
        setButtonsClickable(false);
        // Same request as a confirmation but with false, so it is counted as a problem report
        // instead.
        WebServiceClient.confirmAlert(alert.id, false, scoreListener);
    }

    @Override
    protected void shareRadar() {
        Context context = getContext();
        // For an alert with message "fixed" and address "Main St" the text becomes the header, a
        // line break, the description followed by ": fixed", a line break, "Main St", a line
        // break, a blank line and a final %s.
        StringBuilder sb = new StringBuilder(context.getString(R.string.share_alert_message));
        sb.append('\n');
        // the text is the format pattern of shareText, so a percent sign of the alert's own is doubled
        sb.append(alert.getDescription().replace("%", "%%"));

        if (!TextUtils.isEmpty(alert.message)) {
            sb.append(": ");
            sb.append(alert.message.replace("%", "%%"));
        }
        sb.append('\n');
        if (!TextUtils.isEmpty(alert.address)) {
            sb.append(alert.address.replace("%", "%%"));
            sb.append('\n');
        }
        // This %s is the only unescaped placeholder the code adds to the pattern.
        sb.append("\n%s");
        Map<String, String> params = new HashMap<String, String>();
        // Extra parameters handed to shareText, keyed by "id_alert" with the alert's numeric id as
        // a string.
        params.put("id_alert", String.valueOf(alert.id));

        AppUtils.shareText(getContext(), sb.toString(), createShareImage(), params);
    }
}
