/*
 * Two-tab list of alerts read from RadarDatabase: tab 0 shows getSecondaryPois and tab 1 shows
 * getMyAlerts. A pull to refresh asks the running GPSTracker to load, and the
 * "GPSUserAlertsUpdatedMessage" local broadcast, received only while resumed, records whether the
 * load succeeded and refills the list. An empty list shows a single message row whose text depends
 * on the tab and the last load result. onCreate sizes the arrays that onViewCreated fills, and
 * onViewCreated creates the adapter that updateAlerts needs before onResume calls it.
 */
package com.bridemex.radarbot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.renroren.util.ColorUtils;
import com.bridemex.radarbot.alert.Alert;
import com.bridemex.radarbot.alert.RadarDatabase;
import com.bridemex.radarbot.skin.SkinTints;
import com.bridemex.radarbot.ui.TintedBackgroundView;

import lib.core.net.ApiError;

import java.util.List;

public class UserAlertsFragment extends ProUpgradeAwareFragment implements
        AdapterView.OnItemClickListener {
    private ListView listView;
    private SwipeRefreshLayout swipeLayout;
    private AlertsAdapter adapter;

    /**
     * Index 0 is the first tab and 1 the second, matching alertLists indexes and the button tags.
     */
    private Button tabButtons[];
    /**
     * Refilled on every updateAlerts call; only the entry at selectedTab is shown.
     */
    private List<Alert> alertLists[];
    /**
     * When false, the empty-list row shows the error text instead of a tab message.
     */
    private boolean lastLoadOk;
    /**
     * Saved under "selectedTab" and restored in onViewCreated.
     */
    private int selectedTab;

    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // The spinner stays on until alertsUpdatedReceiver gets the "GPSUserAlertsUpdatedMessage"
            // broadcast, or stops at once while the location service is not running.
            GPSTracker tracker = GPSTracker.instance;
            if (tracker != null)
                tracker.loadUserAlerts();
            else
                swipeLayout.setRefreshing(false);
        }
    };

    // Error code 4 is treated the same as having no error
    private boolean isNoError(ApiError error){
        return error == null || (error.code == 4);
    }

    private BroadcastReceiver alertsUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "error" extra gives null, which counts as success.
            ApiError error = intent.getParcelableExtra("error");
            lastLoadOk = isNoError(error);
            updateAlerts();
            // Stops the spinner for any update broadcast, whether or not this fragment started the
            // refresh.
            swipeLayout.setRefreshing(false);
        }
    };

    /**
     * When the list is empty, the adapter reports one row of type 0 showing emptyMessage, and
     * getItem returns null for it; otherwise it reports one type 1 row per alert. For example, 0
     * alerts gives a count of 1 and 3 alerts gives a count of 3.
     */
    private class AlertsAdapter extends BaseAdapter {
        private List<Alert> alerts;
        private String emptyMessage;

        public AlertsAdapter() {
            alerts = java.util.Collections.emptyList();
            emptyMessage = getString(R.string.no_alerts_message);
        }

        public void setEmptyMessage(String message){
            this.emptyMessage = message;
        }

        public void setAlerts(List<Alert> data) {
            // Null is treated as an empty list, which makes the placeholder row appear.
            alerts = data != null ? data : java.util.Collections
                    .<Alert> emptyList();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return alerts.isEmpty() ? 1 : alerts.size();
        }

        @Override
        public Object getItem(int position) {
            return alerts.isEmpty() ? null : alerts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // The type depends only on whether the list is empty, since either every row is an
            // alert or the single row is the placeholder.
            return alerts.isEmpty() ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (getItemViewType(position) == 0) {
                // A recycled view is reused only when it is of the class this row needs.
                if (convertView == null
                        || !(convertView instanceof EmptyAlertCellView)) {
                    convertView = new EmptyAlertCellView(getContext());
                }
                ((EmptyAlertCellView)convertView).setMessage(emptyMessage);
            } else {
                if (convertView == null
                        || !(convertView instanceof AlertCellView)) {
                    convertView = new AlertCellView(getContext());
                }
                ((AlertCellView) convertView).bind(alerts.get(position));
            }
            return convertView;
        }
    }

    /**
     * Inflates user_alert_cell into itself and keeps its child views; bind overwrites every field
     * so a recycled cell fully shows the new alert.
     */
    private class AlertCellView extends FrameLayout {
        private ImageView frameTop; 
        private TextView distanceLabel;
        private TextView timeLabel;
        private TextView typeLabel;
        private ImageView userIcon;
        private TintedBackgroundView iconBackground;
        private ImageView alertIcon;
        private TextView addressLabel;
        private TextView textLabel;

        public AlertCellView(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.user_alert_cell, this, true);
            frameTop = findViewById(R.id.frame_top);
            distanceLabel = findViewById(R.id.alertDistanceLabel);
            timeLabel = findViewById(R.id.alertTimeLabel);
            typeLabel = findViewById(R.id.typeTextLabel);
            userIcon = findViewById(R.id.userIcon);
            iconBackground = findViewById(R.id.alertIconBackground);
            alertIcon = findViewById(R.id.alertIconView);
            addressLabel = findViewById(R.id.alertAddressLabel);
            textLabel = findViewById(R.id.alertTextLabel);
        }

        public void bind(Alert alert){
            // Frame top
            int color = AppUtils.getReliabilityColor(alert.priority);
            // The frame top uses the reliability color for the alert's priority, with brightness
            // scaled by 0.75.
            int darken = ColorUtils.adjustBrightness(color, 0.75f);
            SkinTints.tintView(frameTop, darken);
            // Icon
            iconBackground.setBackgroundTint(AppUtils.getAlertTypeColor(getContext(), alert.alertType));
            alertIcon.setImageResource(AppUtils.getAlertTypeIconResource(getContext(), alert.alertType));
            // Type
            typeLabel.setText(alert.getDescription());
            // User icon
            boolean showUserIcon = RadarDatabase.getInstance().isMyAlert(alert);
            // The user icon shows only for alerts the database reports as the user's own.
            userIcon.setVisibility(showUserIcon ? View.VISIBLE : View.GONE);
            // Address
            addressLabel.setText(alert.address);
            // Time
            timeLabel.setText(AppUtils.formatTime(alert));
            // Text
            textLabel.setText(alert.message);
            // The text line is hidden when the message is null or empty.
            textLabel.setVisibility(TextUtils.isEmpty(alert.message) ? View.GONE : View.VISIBLE);
            // Distance
            distanceLabel.setText(AppUtils.formatDistance(alert));
        }
    }

    private class EmptyAlertCellView extends FrameLayout {
        private TextView messageText;

        public EmptyAlertCellView(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.no_user_alerts_cell, this, true);
            messageText = findViewById(R.id.text);
        }

        public void setMessage(CharSequence message){
            messageText.setText(message);
        }
    }

    /**
     * A failed last load overrides the empty text for both tabs; otherwise each tab has its own,
     * so lastLoadOk true with selectedTab 1 shows no_published_alerts_mesage.
     */
    private void updateAlerts() {
        alertLists[0] = RadarDatabase.getInstance().getSecondaryPois();
        alertLists[1] = RadarDatabase.getInstance().getMyAlerts();
        String message;
        if(lastLoadOk == false){
            message = getString(R.string.error_getting_alerts);
        } else {
            message = selectedTab == 0 ? this.getString(R.string.no_alerts_message) :
                    getString(R.string.no_published_alerts_mesage);
        };
        adapter.setEmptyMessage(message);
        adapter.setAlerts(alertLists[selectedTab]);
    }

    /**
     * The selected tab is tinted with the user_alert_tab color and the others black.
     */
    private void styleTab(Button button, boolean selected){
        int tintColor = Color.BLACK;
        if(selected){
            tintColor = getResources().getColor(R.color.user_alert_tab);
        }
        SkinTints.tintView(button, tintColor);
    }

    /**
     * Restyles every tab, then refreshes the list for the new index.
     */
    private void selectTab(int index){
        selectedTab = index;
        for (int i = 0; i < tabButtons.length; ++i){
            Button button = this.tabButtons[i];
            styleTab(button, i == index);
        }
        updateAlerts();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both arrays hold two slots, one per tab, and are sized here before onViewCreated and
        // updateAlerts use them.
        tabButtons = new Button[2];
        alertLists = new List[2];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.user_alerts, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selectedTab", selectedTab);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Returns null for the placeholder row, so taps on it do nothing.
        Alert alert = (Alert)adapter.getItem(position);
        if (alert != null) {
            RadarMapFragment.selectRadar(alert);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver is registered only while resumed, matching the registration in onResume.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(alertsUpdatedReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(alertsUpdatedReceiver, new IntentFilter("GPSUserAlertsUpdatedMessage"));
        // Refreshing here shows changes that arrived while the receiver was unregistered.
        this.updateAlerts();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Tabs
        if (savedInstanceState == null) {
            // Bundle.EMPTY lets the getInt below fall back to tab 0 without a null check.
            savedInstanceState = Bundle.EMPTY;
        }
        selectedTab = savedInstanceState.getInt("selectedTab", 0);
        tabButtons[0] = view.findViewById(R.id.tabButtonAll);
        tabButtons[1] = view.findViewById(R.id.tabButtonMyAlerts);
        for (int i = 0; i < tabButtons.length; ++i){
            Button button = this.tabButtons[i];
            // The tag stores the tab index that the click listener reads back.
            button.setTag(i);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = (Integer)v.getTag();
                    selectTab(index);
                }
            });
        }
        // Swipe layout
        swipeLayout = view.findViewById(R.id.swipeLayout);
        swipeLayout.setOnRefreshListener(refreshListener);
        // list
        this.listView = view.findViewById(R.id.list);
        this.adapter = new AlertsAdapter();
        this.listView.setAdapter(adapter);
        this.listView.setOnItemClickListener(this);
        // Initial state
        GPSTracker tracker = GPSTracker.instance;
        // Without a running tracker there is no error, so the first display shows the empty-list
        // text rather than the error text.
        ApiError error = tracker != null ? tracker.getLastError() : null;
        lastLoadOk = isNoError(error);
        // Styles the tabs and fills the list; the adapter must already be set.
        selectTab(selectedTab);
    }
}
