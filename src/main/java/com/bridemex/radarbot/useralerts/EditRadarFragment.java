/*
 * Builds a form that either reports a problem with an existing radar (mode 0) or proposes a new
 * one (mode 1), and posts the result through WebServiceClient.sendUserRadarUpdate. The static
 * argument builders pack a mode, a problem index and a parcelable RadarState. onCreate unpacks
 * them, or the saved state, into originalRadar and a working copy, radar, which the spinners, map
 * picker and address lookup then edit in place. onCreateView wires three spinners whose adapters
 * share that working copy, applies the per-mode and per-problem visibility groups, and draws the
 * preview. The address lookup is deferred to onResume through needsSearchAddress, and a successful
 * send closes the host activity with RESULT_OK.
 */
package com.bridemex.radarbot.useralerts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renroren.util.Logger;
import com.renroren.util.ViewUtils;
import com.bridemex.radarbot.BuildFlags;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.ProUpgradeAwareFragment;
import com.bridemex.radarbot.WebServiceClient;
import com.bridemex.radarbot.firebaseNotification.AnalyticsEvents;
import com.bridemex.radarbot.alert.Alert;
import com.bridemex.radarbot.alert.AlertIcons;
import com.bridemex.radarbot.alert.RadarDatabase;
import com.bridemex.radarbot.alert.RadarEntry;
import com.bridemex.radarbot.ui.MicEditText;
import com.bridemex.radarbot.ui.ProgressDialog;
import com.bridemex.radarbot.ui.dialog.CustomDialog;

import lib.core.net.ApiError;
import utils.common.text.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Keeps the whole form state in fields rather than in views. onSaveInstanceState writes it back
 * under the same keys the argument builders use, and onCreate reads either source the same way.
 */
public class EditRadarFragment extends ProUpgradeAwareFragment {

    /**
     * Every bundle key carries this prefix plus the class's simple name, so the keys don't clash
     * with other extras in the same bundle.
     */
    private static final String KEY_PREFIX = "com.bridemex.radares_es_lite." + EditRadarFragment.class.getSimpleName() + ".";
    public static final String EXTRA_MODE = KEY_PREFIX + "MODE";
    public static final String EXTRA_PROBLEM = KEY_PREFIX + "PROBLEM";
    public static final String EXTRA_SOURCE_RADAR = KEY_PREFIX + "SOURCE_RADAR";
    public static final String EXTRA_MODIFIED_RADAR = KEY_PREFIX + "MODIFIED_RADAR";
    public static final String EXTRA_MESSAGE = KEY_PREFIX + "MESSAGE";

    /**
     * Pairs of (view id, string resource) that fillLabels reads two at a time. Each id must name a
     * TextView or a subclass, since the send button is set through the same cast.
     */
    private static final int[] REPORT_PROBLEM_ITEMS = new int[]{
            R.id.header, R.string.report_problem,
            R.id.type_label, R.string.indicate_right_type,
            R.id.speed_label, R.string.indicate_right_speed,
            R.id.location_label, R.string.indicate_right_location,
            R.id.sendButton, R.string.send_incidence
    };

    /**
     * Same pair layout as REPORT_PROBLEM_ITEMS, used for any mode other than 0.
     */
    private static final int[] NEW_RADAR_ITEMS = new int[]{
            R.id.header, R.string.new_radar,
            R.id.type_label, R.string.select_type_radar,
            R.id.speed_label, R.string.select_speed_radar,
            R.id.location_label, R.string.location_address,
            R.id.sendButton, R.string.add_radar
    };

    /**
     * Mode 0 shows the preview and the problem picker and hides all three editors;
     * showLayoutForProblem then reopens the one that matches the chosen problem.
     */
    private static final VisibilityGroup PROBLEM_ONLY_VISIBILITY = new VisibilityGroup(
            R.id.layout_preview, View.VISIBLE,
            R.id.layout_problem, View.VISIBLE,
            R.id.layout_type, View.GONE,
            R.id.layout_speed, View.GONE,
            R.id.layout_location, View.GONE
    );
    /**
     * Mode 1 hides the preview and the problem picker and shows the type, speed and location
     * editors together.
     */
    private static final VisibilityGroup NEW_RADAR_VISIBILITY = new VisibilityGroup(
            R.id.layout_preview, View.GONE,
            R.id.layout_problem, View.GONE,
            R.id.layout_type, View.VISIBLE,
            R.id.layout_speed, View.VISIBLE,
            R.id.layout_location, View.VISIBLE
    );
    /**
     * Indexed by problemIndex - 1, which is the spinner position. Position 0 hides all editors, 1
     * shows speed, 2 shows type, 3 shows location and 4 shows none. The problem string array can
     * therefore hold at most five entries, or showLayoutForProblem indexes past the end.
     */
    private static final VisibilityGroup[] PROBLEM_VISIBILITY_STATES = new VisibilityGroup[]{
            new VisibilityGroup(R.id.layout_type, View.GONE, R.id.layout_speed, View.GONE, R.id.layout_location, View.GONE),
            new VisibilityGroup(R.id.layout_type, View.GONE, R.id.layout_speed, View.VISIBLE, R.id.layout_location, View.GONE),
            new VisibilityGroup(R.id.layout_type, View.VISIBLE, R.id.layout_speed, View.GONE, R.id.layout_location, View.GONE),
            new VisibilityGroup(R.id.layout_type, View.GONE, R.id.layout_speed, View.GONE, R.id.layout_location, View.VISIBLE),
            new VisibilityGroup(R.id.layout_type, View.GONE, R.id.layout_speed, View.GONE, R.id.layout_location, View.GONE),
    };
    /**
     * Radar type ids offered in the type spinner, in display order. Each is resolved through
     * RadarDatabase.getRadarByType, and the radar's own typeId is preselected only if it is among
     * them.
     */
    private static final int[] TYPE_IDS = new int[]{2, 1, 7, 8, 9, 10};

    private View rootView;
    private ImageView previewIcon;
    private TextView previewDescription;
    private MicEditText commentEdit;
    private Spinner problemSpinner;
    private Spinner typeSpinner;
    private Spinner speedSpinner;
    private TextView addressView;
    private Button sendButton;

    // 0: report a problem on an existing radar, 1: add a new radar
    private int mode;
    /**
     * The radar as it arrived in the arguments. It is never edited, so a problem change can
     * rebuild radar from it.
     */
    private RadarState originalRadar;
    /**
     * Working copy that every editor writes into and that is sent. RadarTypeItem labels read its
     * speed directly.
     */
    private RadarState radar;
    /**
     * Chosen problem, stored as spinner position + 1, so a value of 0 matches no spinner position.
     */
    private int problemIndex;
    /**
     * Comment text, refreshed from commentEdit only when sending or saving state, so between those
     * points it can lag behind the field.
     */
    private String comment;
    /**
     * True while an address lookup is owed. It is cleared only when the lookup's callback arrives,
     * so a recreation before that point repeats the lookup.
     */
    private boolean needsSearchAddress;

    public EditRadarFragment() {
    }

    /**
     * Starts in mode 0 with problem 1, which is the first spinner position plus one. If the
     * spinner reports its initial position 0, the listener sees no change and keeps the given
     * radar. radarId is taken from alert.alertId.
     */
    public static Bundle createIncidenceArgs(Alert alert) {
        Bundle results = new Bundle(2);
        results.putInt(EXTRA_MODE, 0);
        results.putInt(EXTRA_PROBLEM, 1);
        results.putParcelable(EXTRA_SOURCE_RADAR, new RadarState(alert));
        return results;
    }

    /**
     * Starts in mode 1 with problem 0, a value that no spinner position maps to. radarId stays 0
     * because this RadarState constructor doesn't set it. The comment prefills the comment field
     * through EXTRA_MESSAGE.
     */
    public static Bundle createNewRadarArgs(int typeId, int speed, double latitude, double longitude,
                                            String address, String comment) {
        Bundle results = new Bundle(2);
        results.putInt(EXTRA_MODE, 1);
        results.putInt(EXTRA_PROBLEM, 0);
        results.putParcelable(EXTRA_SOURCE_RADAR, new RadarState(typeId, speed, latitude, longitude, address));
        results.putString(EXTRA_MESSAGE, comment);
        return results;
    }

    /**
     * The bundle should come from one of the two builders. onCreate needs EXTRA_SOURCE_RADAR to be
     * present, because it builds the working copy from it.
     */
    public static EditRadarFragment newInstance(Bundle args) {
        EditRadarFragment results = new EditRadarFragment();
        results.setArguments(args);
        return results;
    }

    /**
     * Declared as an inner, not static, class so that its label and icon read the fragment's
     * current radar.speed. The type adapter must be refreshed with notifyDataSetChanged whenever
     * that speed changes or radar is replaced.
     */
    private class RadarTypeItem extends OptionAdapter.OptionItem<RadarEntry> {

        public RadarTypeItem(RadarEntry value) {
            super(value);
        }

        @Override
        public CharSequence getLabel() {
            return value.getName(radar.speed);
        }

        @Override
        public Drawable getIcon() {
            // The icon is built with the working speed, not a speed stored on the entry, which
            // matches what updatePreview draws for the selected type.
            Map<String, Object> params = AlertIcons.buildRadarParams(value, null);
            params.put("speed", radar.speed);
            return AlertIcons.getDrawableByName('i', params);
        }
    }

    private class SpeedItem extends OptionAdapter.OptionItem<Integer> {

        public SpeedItem(Integer value) {
            super(value);
        }

        @Override
        public CharSequence getLabel() {
            // Zero shows as "--"; any other value is shown with the database's speed unit, so 50
            // becomes "50 " followed by the unit.
            return value != 0 ? StringUtils.format("%d %s", value, RadarDatabase.getInstance().getSpeedUnit()) : "--";
        }
    }

    /**
     * Spinner adapter that wraps each value in an OptionItem, so the label and icon can vary by
     * kind while getItem hands listeners the raw value.
     */
    private static class OptionAdapter extends BaseAdapter {

        public static class OptionItem<T> {
            final T value;

            public OptionItem(T value) {
                this.value = value;
            }

            /**
             * Existing items are kept as they are, so subclasses such as RadarTypeItem keep their
             * overrides; anything else gets the plain label.
             */
            static OptionItem wrap(Object what) {
                return what instanceof OptionItem ? (OptionItem) what : new OptionItem(what);
            }

            public CharSequence getLabel() {
                return String.valueOf(value);
            }

            public Drawable getIcon() {
                return null;
            }

            /**
             * Compares by wrapped value and unwraps the other side first, so a plain wrapper built
             * from a value matches a RadarTypeItem or SpeedItem that holds an equal value. Items
             * must not wrap null, since value.equals is called on it.
             */
            @Override
            public boolean equals(Object obj) {
                if (obj instanceof OptionItem) {
                    obj = ((OptionItem) obj).value;
                }
                return value.equals(obj);
            }
        }

        private List<OptionItem> items = new ArrayList<>();

        public OptionAdapter() {
        }

        public OptionAdapter(Object[] items) {
            this();
            replaceAll(items);
        }

        public void add(Object item) {
            items.add(OptionItem.wrap(item));
        }

        /**
         * Returns -1 when the item is absent. ArrayList.indexOf calls the new wrapper's equals on
         * each stored item, so the lookup works by value; positionOf(50), for example, finds a
         * SpeedItem holding 50.
         */
        public int positionOf(Object item) {
            return items.indexOf(OptionItem.wrap(item));
        }

        /**
         * Clears the list first, so calling it again replaces the items instead of appending them.
         * It doesn't call notifyDataSetChanged.
         */
        public void replaceAll(Object[] array) {
            items.clear();
            for (Object item : array) {
                add(item);
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Returns the unwrapped value, which is why the type and speed listeners cast it to
         * RadarEntry and Integer.
         */
        @Override
        public Object getItem(int position) {
            return items.get(position).value;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Serves both the closed spinner and, through BaseAdapter's default getDropDownView, its
         * dropdown rows.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Only a fresh row is inflated. Its icon and text views are cached as tags keyed by
            // their own ids, so recycled rows skip findViewById.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.spinner_dropdown_item, parent, false);
                convertView.setTag(R.id.icon, convertView.findViewById(R.id.icon));
                convertView.setTag(R.id.text, convertView.findViewById(R.id.text));
            }

            OptionItem item = items.get(position);
            // A subclass can override isEnabled, as the problem adapter does, to grey out a row's
            // icon and text.
            boolean enabled = this.isEnabled(position);

            ImageView iconView = (ImageView) convertView.getTag(R.id.icon);
            if (iconView != null) {
                Drawable icon = item.getIcon();
                iconView.setImageDrawable(icon);
                // Rows without an icon, such as plain string options, collapse the image slot.
                iconView.setVisibility(icon != null ? View.VISIBLE : View.GONE);
                iconView.setEnabled(enabled);
            }

            TextView itemView = (TextView) convertView.getTag(R.id.text);
            if (itemView != null) {
                itemView.setText(item.getLabel());
                itemView.setEnabled(enabled);
            }

            return convertView;
        }
    }

    /**
     * Parcelable snapshot of one radar; originalRadar and radar are two separate instances of it.
     */
    private static class RadarState implements Parcelable {
        public int radarId;
        public int typeId;
        public int speed;
        public double latitude;
        public double longitude;
        public String address;

        public static final Creator<RadarState> CREATOR = new Creator<RadarState>() {
            @Override
            public RadarState createFromParcel(Parcel in) {
                return new RadarState(in);
            }

            @Override
            public RadarState[] newArray(int size) {
                return new RadarState[size];
            }
        };

        /**
         * Leaves radarId at 0.
         */
        public RadarState(int typeId, int speed, double latitude, double longitude, String address) {
            this.typeId = typeId;
            this.speed = speed;
            this.latitude = latitude;
            this.longitude = longitude;
            this.address = address;
        }

        /**
         * Copies field by field, so editing the copy's fields leaves the source unchanged.
         */
        public RadarState(RadarState src) {
            radarId = src.radarId;
            typeId = src.typeId;
            speed = src.speed;
            latitude = src.latitude;
            longitude = src.longitude;
            address = src.address;
        }

        public RadarState(Alert src) {
            radarId = src.alertId;
            typeId = src.radarType;
            speed = src.speed;
            latitude = src.latitude;
            longitude = src.longitude;
            address = src.address;
        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them, so a new field has to
         * be added at the same place in both methods.
         */
        protected RadarState(Parcel in) {
            radarId = in.readInt();
            typeId = in.readInt();
            speed = in.readInt();
            latitude = in.readDouble();
            longitude = in.readDouble();
            address = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(radarId);
            dest.writeInt(typeId);
            dest.writeInt(speed);
            dest.writeDouble(latitude);
            dest.writeDouble(longitude);
            dest.writeString(address);
        }
    }

    /**
     * Flat list of (view id, visibility) pairs applied in order, so a later pair for the same id
     * wins.
     */
    private static class VisibilityGroup {
        private final int[] pairs;

        public VisibilityGroup(int... pairs) {
            this.pairs = pairs;
        }

        /**
         * Ids that aren't found under root are skipped instead of failing.
         */
        private static void setVisibility(View root, int id, int visibility) {
            View v = root.findViewById(id);
            if (v != null) {
                v.setVisibility(visibility);
            }
        }

        public void apply(View root) {
            for (int i = 0; i < pairs.length; i += 2) {
                setVisibility(root, pairs[i], pairs[i + 1]);
            }
        }
    }

    /**
     * Asks the server for an address at the working coordinates; the result or the failure arrives
     * in the callback.
     */
    private void searchAddress() {
        if (BuildFlags.DEBUG_BUILD) {
            Logger.logVerbose("ADDRESS", "Searching address...");
        }

        // On an error, or when the reply has no address key, address stays null. showAddress then
        // shows the no-address text and stores null in radar.address.
        WebServiceClient.getAddress(radar.latitude, radar.longitude, (json, error) -> {
            String address = null;
            if (error == null) {
                address = json.optString("address", null);
            }
            if (BuildFlags.DEBUG_BUILD) {
                Logger.logVerbose("ADDRESS", "Address found: " + address);
            }
            showAddress(address);
            needsSearchAddress = false;
        });
    }

    /**
     * Opens the marker picker at the working coordinates. Request code 1000 is matched in
     * onActivityResult.
     */
    private void openMap(View v) {
        Intent it = new Intent(getContext(), PlaceUserMarkActivity.class);
        it.putExtra(PlaceUserMarkActivity.EXTRA_LATITUDE, radar.latitude);
        it.putExtra(PlaceUserMarkActivity.EXTRA_LONGITUDE, radar.longitude);

        startActivityForResult(it, 1000);
    }

    private void onSendClicked(View v) {
        sendReport();
    }

    /**
     * Runs from the network callback and dismisses the progress dialog before the outcome is
     * shown.
     */
    private void onSendResult(ProgressDialog progress, JSONObject result, ApiError error) {
        progress.dismiss();
        AlertSender.showSendResult(getContext(), R.string.send_request_msg, result, error);
        if (error == null) {
            // The analytics key depends on mode: mode 1 logs new_radar_send and any other mode
            // logs modify_radar_send.
            String key = mode == 1 ? "new_radar_send" : "modify_radar_send";
            AnalyticsEvents.logAnalyticsEvent(getContext(), key);
            Activity parent = getActivity();
            // The host activity can be gone by the time the reply arrives, and in that case
            // nothing is closed.
            if (parent != null) {
                parent.setResult(Activity.RESULT_OK);
                parent.onBackPressed();
            }
        } else {
            sendButton.setClickable(true);    // In case of an error, we allow to try again.
        }
    }

    /**
     * Needs a non-empty comment; otherwise it shows a mode-specific message and sends nothing.
     */
    private void sendReport() {
        comment = commentEdit.getText();
        if (TextUtils.isEmpty(comment)) {
            CustomDialog.Builder builder = new CustomDialog.Builder(getContext());
            builder.setMessage(mode == 1 ? R.string.error_no_commentario_nuevo_radar : R.string.error_no_commentario_incidencia);
            builder.setPositiveButton(R.string.ok, null);
            builder.show();
        } else {
            // Disabled before the request so a second tap can't send twice. onSendResult
            // re-enables it only on error.
            sendButton.setClickable(false);
            RadarEntry entry = RadarDatabase.getInstance().getRadarByType(radar.typeId);
            ProgressDialog progress = new ProgressDialog(getContext());
            progress.setMessage(R.string.wait);
            progress.setIndeterminate(true);
            progress.show();

            // Speed is sent as 0 when the current type has no limit, even if the speed spinner
            // still holds a value. problemIndex is sent unchanged, for example 2 after picking
            // spinner position 1.
            WebServiceClient.sendUserRadarUpdate(problemIndex,
                    radar.radarId,
                    entry.typeName,
                    entry.hasLimit ? radar.speed : 0,
                    radar.latitude,
                    radar.longitude,
                    radar.address,
                    comment,
                    (json, error) -> onSendResult(progress, json, error));
        }
    }

    /**
     * Stores the address into the working radar as well as showing it, so it is sent and saved. An
     * empty or null address shows the fallback text.
     */
    private void showAddress(String address) {
        radar.address = address;
        if (!TextUtils.isEmpty(radar.address)) {
            addressView.setText(radar.address);
        } else {
            addressView.setText(R.string.no_address_found);
        }
    }

    /**
     * Leaves the selection unchanged when the item is not in the adapter, for example a speed
     * outside DISTANCE_WARNING_SPEEDS.
     */
    private void selectItem(Spinner spinner, Object item) {
        int position = ((OptionAdapter) spinner.getAdapter()).positionOf(item);
        if (position != -1) {
            spinner.setSelection(position);
            Logger.logVerbose("EDIT", "setSelected " + item + " (" + position + ")");
        }
    }

    /**
     * Problem options come from a string array, and position p corresponds to problemIndex p + 1.
     */
    private void setupProblemSpinner() {
        OptionAdapter adapter = new OptionAdapter(getResources().getStringArray(R.array.problem_radar)) {
            @Override
            public boolean isEnabled(int position) {
                // Position 1, the speed problem, is drawn disabled when the original radar's type
                // has no limit.
                if (position == 1) {
                    RadarEntry radar = RadarDatabase.getInstance().getRadarByType(originalRadar.typeId);
                    return radar.hasLimit;
                } else {
                    return true;
                }
            }
        };
        problemSpinner.setAdapter(adapter);
        problemSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Acting only on a real change keeps the working radar intact when the spinner
                // reports the current problem again, as it can on first layout.
                int newProblemIndex = position + 1;
                if (newProblemIndex != problemIndex) {
                    // always restore original radar state
                    radar = new RadarState(originalRadar);
                    // Moves the spinners back to the restored type and speed. The type adapter is
                    // refreshed because its labels depend on radar.speed.
                    selectItem(typeSpinner, RadarDatabase.getInstance().getRadarByType(radar.typeId));
                    ((OptionAdapter) typeSpinner.getAdapter()).notifyDataSetChanged();
                    selectItem(speedSpinner, radar.speed);

                    // Set before showLayoutForProblem, because that method reads it.
                    problemIndex = newProblemIndex;
                    showLayoutForProblem();
                    updatePreview(radar);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Offers every DISTANCE_WARNING_SPEEDS value. The listener is registered before the adapter is
     * attached.
     */
    private void setupSpeedSpinner() {
        OptionAdapter adapter = new OptionAdapter();
        for (int s = 0; s < RadarDatabase.DISTANCE_WARNING_SPEEDS.length; s++) {
            int speed = RadarDatabase.DISTANCE_WARNING_SPEEDS[s];
            adapter.add(new SpeedItem(speed));
        }
        speedSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // getItem returns the Integer that SpeedItem wraps.
                int speed = (Integer) parent.getAdapter().getItem(position);
                radar.speed = speed;
                ((OptionAdapter) typeSpinner.getAdapter()).notifyDataSetChanged();  // force re-evaluation of the typeSpinner labels since radar speed changed
                updatePreview(radar);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        speedSpinner.setAdapter(adapter);
        // Preselects the working speed, but only if it is present in the list.
        selectItem(speedSpinner, radar.speed);
    }

    /**
     * Any mode other than 0 takes the new-radar labels.
     */
    private void fillLabels() {
        int[] items = mode == 0 ? REPORT_PROBLEM_ITEMS : NEW_RADAR_ITEMS;
        for (int i = 0; i < items.length; i += 2) {
            TextView text = rootView.findViewById(items[i]);
            text.setText(items[i + 1]);
        }
    }

    private void setupTypeSpinner() {
        OptionAdapter adapter = new OptionAdapter();
        for (int typeId : TYPE_IDS) {
            RadarEntry entry = RadarDatabase.getInstance().getRadarByType(typeId);
            adapter.add(new RadarTypeItem(entry));
        }
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only typeId changes. The speed is kept even if the new type has no limit, and
                // updatePreview disables the speed editor in that case.
                RadarEntry entry = (RadarEntry) parent.getAdapter().getItem(position);
                radar.typeId = entry.typeId;
                updatePreview(radar);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        typeSpinner.setAdapter(adapter);
        selectItem(typeSpinner, RadarDatabase.getInstance().getRadarByType(radar.typeId));
    }

    /**
     * Takes the state as a parameter, but every call in this class passes the field radar.
     */
    private void updatePreview(RadarState radar) {
        RadarEntry entry = RadarDatabase.getInstance().getRadarByType(radar.typeId);

        Map<String, Object> params = AlertIcons.buildRadarParams(entry, null);
        params.put("speed", radar.speed);

        Drawable d = AlertIcons.getDrawableByName('i', params);
        previewIcon.setImageDrawable(d);
        previewDescription.setText(entry.getName(radar.speed));

        // The speed editor is enabled only for types with a limit, which matches the zero speed
        // sent for the other types.
        ViewUtils.setEnabledRecursive(rootView.findViewById(R.id.layout_speed), entry.hasLimit);

        // Shows the stored address without storing it, unlike showAddress.
        addressView.setText(radar.address != null ? radar.address : getString(R.string.no_address_found));
    }

    /**
     * Needs problemIndex to be at least 1, since 0 would index -1.
     */
    private void showLayoutForProblem() {
        VisibilityGroup group = PROBLEM_VISIBILITY_STATES[problemIndex - 1];
        group.apply(rootView);
    }

    /**
     * Handles only the map picker's request code and passes any other code to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1000:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // Missing extras keep the current coordinates, but a fresh address lookup
                    // still runs: onResume, which follows, starts it, and it stays due until it
                    // answers, so a recreation runs it again.
                    radar.latitude = data.getDoubleExtra(PlaceUserMarkActivity.EXTRA_LATITUDE, radar.latitude);
                    radar.longitude = data.getDoubleExtra(PlaceUserMarkActivity.EXTRA_LONGITUDE, radar.longitude);
                    needsSearchAddress = true;
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Saved state takes precedence over the arguments and uses the same keys, so one read path
     * serves both a first start and a recreation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
        if (args == null) {
            args = Bundle.EMPTY;
        }

        mode = args.getInt(EXTRA_MODE);
        // A missing problem defaults to 0.
        problemIndex = args.getInt(EXTRA_PROBLEM, 0);
        originalRadar = args.getParcelable(EXTRA_SOURCE_RADAR);
        // Present only in saved state; on a first start the working copy is a fresh copy of the
        // original.
        radar = args.getParcelable(EXTRA_MODIFIED_RADAR);
        if (radar == null) {
            radar = new RadarState(originalRadar);
        }
        comment = args.getString(EXTRA_MESSAGE);
        // A saved flag wins. Otherwise a lookup is due when the radar has no address, for example
        // a new radar created with an empty address.
        needsSearchAddress = args.getBoolean("needsSearchAddress", TextUtils.isEmpty(radar.address));
    }

    /**
     * Views must be found before the spinner setup runs, because the setup methods use the spinner
     * fields and updatePreview uses addressView and previewIcon.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.edit_radar, container, false);

        previewIcon = rootView.findViewById(R.id.preview_icon);
        previewDescription = rootView.findViewById(R.id.preview_description);
        commentEdit = rootView.findViewById(R.id.mic_edit_text);

        problemSpinner = rootView.findViewById(R.id.spinner_problem);
        typeSpinner = rootView.findViewById(R.id.spinner_type);
        speedSpinner = rootView.findViewById(R.id.spinner_speed);
        addressView = rootView.findViewById(R.id.text_address);
        commentEdit.setText(comment);
        commentEdit.getEditText().setHint(R.string.hint_comment_radar);
        commentEdit.getEditText().setSingleLine();

        rootView.findViewById(R.id.button_map).setOnClickListener(v -> {
            openMap(v);
        });
        sendButton = rootView.findViewById(R.id.sendButton);
        sendButton.setOnClickListener(v -> {
            onSendClicked(v);
        });

        // Type and speed setup preselect from radar, which the problem spinner's listener can
        // later reset to the original.
        setupProblemSpinner();
        setupTypeSpinner();
        setupSpeedSpinner();

        // Mode 0 applies the base group and then the problem-specific group, so the problem
        // group's choice of editor overrides the base hiding.
        switch (mode) {
            case 0:
                PROBLEM_ONLY_VISIBILITY.apply(rootView);
                showLayoutForProblem();
                break;
            case 1:
                NEW_RADAR_VISIBILITY.apply(rootView);
                break;
        }

        fillLabels();
        updatePreview(radar);
        return rootView;
    }

    /**
     * Starts the lookup owed from onCreate or onActivityResult. While it is pending, the address
     * text stays as updatePreview left it.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (needsSearchAddress) {
            searchAddress();
        }
    }

    /**
     * Saves the original and working radars separately, so edits survive recreation while a
     * problem change can still reset to the original.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_MODE, mode);
        outState.putInt(EXTRA_PROBLEM, problemIndex);
        outState.putParcelable(EXTRA_SOURCE_RADAR, originalRadar);
        outState.putParcelable(EXTRA_MODIFIED_RADAR, radar);
        // Reads the comment from the field now, because it isn't tracked while typing.
        comment = commentEdit.getText();
        outState.putString(EXTRA_MESSAGE, comment);
        // Uses a literal key, unlike the other entries, and onCreate reads the same literal.
        outState.putBoolean("needsSearchAddress", needsSearchAddress);
    }

    /**
     * When no lookup is pending, the stored address is shown at once; otherwise the lookup started
     * in onResume fills it in.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!needsSearchAddress) {
            showAddress(radar.address);
        }
    }
}
