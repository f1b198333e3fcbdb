/*
 * Drives the speed recorder screen: while recording, location broadcasts become speed samples,
 * running minimum, maximum and average speeds, and a point list drawn by the graph view. Start and
 * stop go through startRecording and stopRecording, which register or unregister the location
 * receiver and switch the buttons; stopping with samples offers to save. saveRecord and loadRecord
 * share one binary layout under RecordFile's records directory, and records holds the headers of
 * those files. Interstitial ads start loading when recording starts and are shown after the save
 * prompt closes.
 */
package com.bridemex.radarbot.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.InterstitialAd;
import com.renroren.util.Logger;
import com.bridemex.radarbot.AppSettings;
import com.bridemex.radarbot.AppUtils;
import com.bridemex.radarbot.BuildFlags;
import com.bridemex.radarbot.ProUpgradeAwareFragment;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.RemoteConfig;
import com.bridemex.radarbot.alert.RadarDatabase;
import com.bridemex.radarbot.firebaseNotification.AnalyticsEvents;
import com.bridemex.radarbot.ui.dialog.CustomDialog;
import lib.core.ui.Toaster;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class RecorderFragment extends ProUpgradeAwareFragment {

    /**
     * Speeds are kept as Location reports them and only converted for display; distance is the sum
     * of stored speed times seconds, and minSpeed of 0 means no minimum yet.
     */
    float currentSpeed, minSpeed, maxSpeed, averageSpeed, distance;
    Date startDate;
    String recordName;
    /**
     * Holds the first sample plus each later sample whose rounded speed differs from the last
     * stored one.
     */
    ArrayList<RecordPoint> points;
    // Cache de puntos para el gráfico
    ArrayList<RecordPoint> optimizedPoints;
    /**
     * Sorted by record date; the list dialog's recordIndex is used directly as an index into this
     * list.
     */
    ArrayList<RecordFile> records;

    TextView currentSpeedText, unitText, averageSpeedText, maxSpeedText, titleLabel;
    RecorderGraphView graphView;
    ImageButton recordButton, pauseButton;
    AppCompatButton loadButton, saveButton;

    boolean recording;
    boolean paused;

    final int MAX_GRAPH_POINTS = 300;

    /**
     * Set in onCreate and cleared in onDestroy only if it still points to this instance.
     */
    static RecorderFragment current = null;

    static {
        Math.toRadians(45.0);
    }

    ImageButton.OnClickListener recordClickListener = new ImageButton.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stopping calls stopRecording first, so the saved or discarded points are final; with
            // no points no prompt appears and no ad is shown.
            if (recording) {
                AnalyticsEvents.logEvent(getContext(), "vel_stop_record", 1);
                stopRecording();
                Toaster.makeText(getContext(), getString(R.string.record_stop_record_msg), Toast.LENGTH_SHORT).show();
                if (!points.isEmpty()) {
                    CustomDialog.Builder builder = new CustomDialog.Builder(getContext());
                    builder.setMessage(R.string.save_record_q);
                    // Yes leads to the save dialog, whose dismissal tries the ad; No and cancel
                    // try the ad directly, so the ad comes once on each path.
                    builder.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showSaveDialog();
                        }
                    });
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showAdIfLoaded();
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showAdIfLoaded();
                        }
                    });
                    builder.create().show();
                }
            } else {
                AnalyticsEvents.logEvent(getContext(), "vel_start_record", 1);
                startRecording();
                Toaster.makeText(getContext(), getString(R.string.record_start_record_msg), Toast.LENGTH_SHORT).show();
                // Starting only begins loading the ad; showAdIfLoaded displays it later, after the
                // next stop.
                showAd();
            }
        }
    };

    ImageButton.OnClickListener pauseClickListener = new ImageButton.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Pause is ignored when not recording; while paused the receiver drops incoming
            // samples.
            if (recording) {
                paused = !paused;
                Toaster.makeText(getContext(), getString(paused ? R.string.record_pause_record_msg : R.string.record_start_record_msg), Toast.LENGTH_SHORT).show();
            }
        }
    };

    View.OnClickListener loadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RecordListDialogFragment dialog = new RecordListDialogFragment();
            dialog.setListener(new RecordListDialogFragment.RecordActionListener() {
                @Override
                public boolean onRecordAction(RecordListDialogFragment sender, int recordIndex, int action) {
                    // For opening, true means the record loaded; for deleting, true means the list
                    // has become empty.
                    boolean result = false;
                    RecordFile file = records.get(recordIndex);
                    switch (action){
                        // Cargar
                        case RecordListDialogFragment.RecordActionListener.OPEN_RECORD: {
                            if (loadRecord(file.fileName)) {
                                updateGraph();
                                updateLabels();
                                // A loaded record already exists on disk, so saving is turned off.
                                saveButton.setEnabled(false);
                                Toaster.makeText(getContext(), R.string.record_loaded_ok_msg, Toast.LENGTH_SHORT).show();
                                result = true;
                            } else {
                                Toaster.makeText(getContext(), R.string.record_loaded_error_msg, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        }
                        // Borrar
                        case RecordListDialogFragment.RecordActionListener.DELETE_RECORD:{
                            String path = file.getFilePathOfRecord();
                            Logger.logVerbose("RECORDER",String.format("Deleted record: %s",path));
                            (new File(path)).delete();
                            // The entry is removed from the list whether or not the file delete
                            // succeeded.
                            records.remove(recordIndex);
                            loadButton.setEnabled(!records.isEmpty());
                            result = records.isEmpty();
                        }
                        break;
                    }
                    return result;
                }
            });
            dialog.show(getFragmentManager(), "");
        }
    };

    ImageButton.OnClickListener saveClickListener = new ImageButton.OnClickListener() {
        @Override
        public void onClick(View v) {
            showSaveDialog();
        }
    };

    /**
     * adLoading is true while a request is in flight; adShown becomes true once an ad has loaded
     * and false again after it is shown.
     */
    private InterstitialAd interstitialAd = null;
    private boolean adLoading = false;
    private boolean adShown = false;

    private void showAd() {
        // Only one request runs at a time, and none while a loaded ad is still waiting to be
        // shown.
        if (!adLoading && !adShown && AppUtils.shouldShowAds()) {
            adLoading = true;
            // The ad object and its unit id are set up once and reused for later requests.
            if (interstitialAd == null) {
                interstitialAd = new InterstitialAd(getContext());
                final String id = RemoteConfig.AdsConfig.isUseInterstitialGoogle() ? "" : "";
                interstitialAd.setAdUnitId(AppUtils.getAdUnitId(id));
                if (BuildFlags.DEBUG_BUILD) {
                    Logger.logVerbose("*???* int_record=", AppUtils.getAdUnitId(!RemoteConfig.AdsConfig.isUseInterstitialGoogle() ? "" : ""));
                }
            }
            interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adLoading = false;
                    adShown = true;
                    // The listener is detached once the ad has loaded, leaving adShown set until
                    // showAdIfLoaded consumes it.
                    interstitialAd.setAdListener(null);
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    adLoading = false;
                }
            });
            interstitialAd.loadAd(AppUtils.createAdRequestBuilder().build());
        }
    }

    /**
     * Reads the layout written by saveRecord. If an IOException occurs partway, the fields read
     * before the error keep their new values and points may hold a partial list; only the false
     * result reports the failure.
     */
    private boolean loadRecord(String fileName) {
        boolean result;
        File file = new File(RecordFile.getFilePath(fileName));
        try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
            input.read();      // version
            startDate = new Date(input.readLong());
            recordName = input.readUTF();
            minSpeed = input.readFloat();
            maxSpeed = input.readFloat();
            averageSpeed = input.readFloat();
            // A count of zero or less leaves points empty.
            int count = input.readInt();
            points.clear();
            for (int i = 0; i < count; i++) {
                points.add(new RecordPoint(input));
            }
            // Rebuilds the graph cache from the loaded points; the caller still has to push it to
            // the view through updateGraph.
            optimizePoints();
            result = true;
            Logger.logVerbose("RECORDER",String.format("Record loaded: %s",file.toString()));
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Rebuilds the list from the header of each .rec file in the records directory; when the
     * directory is missing, listFiles returns null and the list stays empty.
     */
    private void refreshRecords() {
        records.clear();
        File dir = new File(RecordFile.getRecordsDir());
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                String fileName = f.getName();
                if (fileName.endsWith(".rec")) {
                    records.add(new RecordFile(fileName));
                }
            }
            sortRecords();
        }
    }

    /**
     * Rebuilds optimizedPoints by even sampling when there are more than MAX_GRAPH_POINTS. With
     * 450 points the step is 1.5 and indices 0, 2, 3, 5, … are taken; since the step exceeds 1 the
     * last index, round(step·299), stays below the list size.
     */
    private void optimizePoints() {
        optimizedPoints.clear();
        if (points == null) return;

        if (points.size() > MAX_GRAPH_POINTS) {
            float step = points.size() / (float)MAX_GRAPH_POINTS;
            for (int i = 0;i < MAX_GRAPH_POINTS;i++) {
                int k = Math.round(step * i);
                optimizedPoints.add(points.get(k));
            }
            Logger.logVerbose("RECORDER",String.format("optimizeSteps: %d -> %d",points.size(), optimizedPoints.size()));
        }
        else {
            optimizedPoints.addAll(points);
        }
    }

    /**
     * The speed limit is set as a marker on the graph before the sampled points are handed over.
     */
    private void updateGraph() {
        optimizePoints();
        AppSettings settings = AppSettings.getInstance();
        graphView.setMarker(settings.getSpeedLimit());
        graphView.setItems(optimizedPoints);
    }

    /**
     * The new start date also becomes the file name when the recording is saved.
     */
    private void resetRecording() {
        // Reset del tiempo de inicio
        startDate = new Date();
        recordName = null;
        points.clear();
        optimizedPoints.clear();
        currentSpeed = averageSpeed = minSpeed = maxSpeed = distance = 0;
    }

    /**
     * Writes a version byte of 1, start time, name, min, max and average speed, point count, then
     * 28 bytes per point. The name "Trip" makes a 31-byte header (1+8+2+4+12+4), so 10 points give
     * a 311-byte file. A directory that cannot be created makes the file open fail, and the method
     * returns false.
     */
    private boolean saveRecord(String fileName) {
        // Asegurar que los dirs existen
        File recDir = new File(RecordFile.getRecordsDir());
        recDir.mkdirs();

        boolean result;
        File file = new File(RecordFile.getFilePath(fileName));
        try (DataOutputStream output = new DataOutputStream(new FileOutputStream(file))) {
            int version = 1;
            // write(int) stores only the low byte, so the version takes one byte.
            output.write(version);
            output.writeLong(startDate.getTime());
            // recordName has already been set by showSaveDialog's OK handler before this call.
            output.writeUTF(recordName);
            output.writeFloat(minSpeed);
            output.writeFloat(maxSpeed);
            output.writeFloat(averageSpeed);
            output.writeInt(points.size());
            for (RecordPoint record : points) {
                record.write(output);
            }
            result = true;
            Logger.logVerbose("RECORDER",String.format("Record saved: %s",file.toString()));
        } catch (IOException e) {
            e.printStackTrace();
            // No partial file is left behind.
            file.delete();
            result = false;
        }
        return result;
    }

    private void showAdIfLoaded() {
        if (adShown) {
            // Clearing adShown afterwards lets the next recording start load a new ad.
            interstitialAd.show();
            AnalyticsEvents.logAdWatched(getContext(), interstitialAd.getMediationAdapterClassName());
            adShown = false;
        }
    }

    private void showSaveDialog() {
        final EditText input = (EditText) LayoutInflater.from(getContext()).inflate(R.layout.edit_text,null);
        input.setRawInputType(InputType.TYPE_CLASS_TEXT);
        // Names are limited to 64 characters, then trimmed; a blank name falls back to the default
        // string.
        InputFilter filter = new InputFilter.LengthFilter(64);
        input.setFilters(new InputFilter[] { filter });
        input.setSingleLine();
        CustomDialog.Builder builder = new CustomDialog.Builder(getContext());
        builder.setTitle(R.string.enter_record_name);
        builder.setView(input);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                recordName = input.getText().toString().trim();
                if (recordName.isEmpty()) {
                    recordName = getString(R.string.nonamed_record);
                }
                // Nombre del archivo a partir de la fecha de inicio
                String fileName = RecordFile.fileNameFor(startDate);
                if (saveRecord(fileName)) {
                    updateGraph();
                    updateLabels();
                    // Agregar a la lista
                    records.add(new RecordFile(recordName, startDate));
                    sortRecords();
                    saveButton.setEnabled(false);
                    Toaster.makeText(getContext(), R.string.record_saved_ok_msg, Toast.LENGTH_SHORT).show();
                } else {
                    Toaster.makeText(getContext(), R.string.record_saved_error_msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        // The ad is tried whenever this dialog is dismissed, whether the name was confirmed or the
        // dialog was cancelled.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                showAdIfLoaded();
            }
        });
        builder.create().show();
    }

    /**
     * Ascending by date, so the oldest records come first, with unreadable records ahead of them.
     */
    private void sortRecords() {
        Collections.sort(records, new Comparator<RecordFile>() {
            @Override
            public int compare(RecordFile o1, RecordFile o2) {
                return o1.compareTo(o2);
            }
        });
    }

    private void startRecording() {
        // The guard keeps a second start from resetting the samples or registering the receiver
        // again.
        if (this.recording) return;

        recording = true;
        resetRecording();
        updateGraph();
        updateLabels();
        recordButton.setImageResource(R.drawable.stop_button);
        pauseButton.setEnabled(true);
        // Load and save stay off during recording so the live point list cannot be replaced or
        // saved mid-run.
        loadButton.setEnabled(false);
        saveButton.setEnabled(false);

        // Recibir las actualizaciones de ubicación
        LocalBroadcastManager.getInstance(this.getContext())
                .registerReceiver(locationReceiver, new IntentFilter("GPSLocationUpdateMessage"));
        // The same receiver takes both the foreground and background location actions; one
        // unregister call removes both.
        LocalBroadcastManager.getInstance(this.getContext())
                .registerReceiver(locationReceiver, new IntentFilter("GPSLocationBackgroundUpdateMessage"));
    }

    private void stopRecording() {
        if (!this.recording) return;

        recording = false;
        paused = false;
        LocalBroadcastManager.getInstance(this.getContext())
                .unregisterReceiver(locationReceiver);
        recordButton.setImageResource(R.drawable.rec_button);
        pauseButton.setEnabled(false);
        loadButton.setEnabled(!records.isEmpty());
        // Saving is offered only when this run produced at least one sample.
        saveButton.setEnabled(!points.isEmpty());
        updateGraph();
    }

    private void updateLabels() {
        RadarDatabase db = RadarDatabase.getInstance();
        titleLabel.setText(RecordFile.formatTitle(recordName, startDate));
        // The current speed is converted to the display unit and truncated to a whole number.
        currentSpeedText.setText("" + (int) db.convertSpeed(currentSpeed));
        averageSpeedText.setText(db.formatSpeed(averageSpeed));
        maxSpeedText.setText(db.formatSpeed(maxSpeed));
        unitText.setText(db.getSpeedUnit());
        // Si la alerta de velocidad está activada ponemos la velocidad actual en rojo si se pasó del límite
        AppSettings settings = AppSettings.getInstance();
        // The colour changes only when the fixed speed alert is on with a nonzero value; otherwise
        // the previous colour stays.
        if (settings.fixedSpeedAlert && settings.speedAlertValue != 0) {
            int color = db.convertSpeed(currentSpeed) > settings.getSpeedLimit() ? Color.RED : Color.WHITE;
            currentSpeedText.setTextColor(color);
            unitText.setTextColor(color);
        }
    }

    @Override
    public void onShown() {
        super.onShown();
        updateGraph();
        updateLabels();
    }

    BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        // Time of the last sample whose distance was added; the next distance step is measured
        // from it.
        long lastTime;
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!recording || paused) return;

            Location location = intent.getParcelableExtra("GPSLocationExtra");
            if (location == null) return;

            // Negative reported speeds are clamped to 0.
            float speed = location.getSpeed() > 0 ? location.getSpeed() : 0;
            Date time = new Date(location.getTime());
            RecordPoint point = new RecordPoint(speed, time, location);
            currentSpeed = point.speed;

            // Because 0 marks an unset minimum, zero speeds do not stick: samples 0, 5, 3 leave
            // minSpeed at 0, then 5, then 3.
            if (currentSpeed < minSpeed || minSpeed == 0) minSpeed = currentSpeed;
            if (currentSpeed > maxSpeed) maxSpeed = currentSpeed;

            RadarDatabase db = RadarDatabase.getInstance();
            Logger.logVerbose("RECORDER", db.formatSpeed(currentSpeed));

            if (points.isEmpty()){
                points.add(point);
                // El primer punto no se puede usar para el cálculo de la distancia
                lastTime = point.time.getTime();
                averageSpeed = point.speed;
            }
            else {
                RecordPoint last = points.get(points.size() - 1);
                // Elapsed time runs from the first stored point, while delta runs from the last
                // added step.
                double elapsed = (point.time.getTime() - points.get(0).time.getTime()) / 1000.0;
                double delta = (point.time.getTime() - lastTime) / 1000.0;
                double flatDistance = last.speed * delta;
                // Distancia recorrida desde el último punto guardado que aún no se ha sumado
                double pendingDistance = 0;

                // A sample is stored only when its rounded speed changes. Example: first point 10
                // at 0 s; 10.2 at 2 s rounds the same, so 10×2 = 20 m is pending and the average
                // is 20/2 = 10; 12 at 4 s is stored, adds 10×4 = 40 m and gives 40/4 = 10.
                if (Math.round(point.speed) != Math.round(last.speed)) {
                    distance += flatDistance;
                    lastTime = point.time.getTime();
                    points.add(point);
                } else {
                    pendingDistance = flatDistance;
                }
                averageSpeed = (float) ((distance + pendingDistance) / elapsed);
            }

            updateLabels();

            if (points.size() % 1 == 0)
            {
                updateGraph();
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The lists are created here, after onCreateView has bound the views and before
        // refreshRecords fills records and enables loading.
        super.onActivityCreated(savedInstanceState);

        recording = false;
        paused = false;
        points = new ArrayList<>();
        optimizedPoints = new ArrayList<>();
        records = new ArrayList<>();
        resetRecording();
        refreshRecords();
        loadButton.setEnabled(!records.isEmpty());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.recorder, container, false);
        currentSpeedText = root.findViewById(R.id.currentSpeedText);
        unitText = root.findViewById(R.id.unitVelocity);
        averageSpeedText = root.findViewById(R.id.averageSpeedText);
        maxSpeedText = root.findViewById(R.id.maxSpeedText);
        graphView = root.findViewById(R.id.graphView);
        titleLabel = root.findViewById(R.id.titleLabel);
        recordButton = root.findViewById(R.id.recordButton);
        pauseButton = root.findViewById(R.id.pauseButton);
        loadButton = root.findViewById(R.id.loadButton);
        saveButton = root.findViewById(R.id.saveButton);

        recordButton.setOnClickListener(recordClickListener);
        // Pause and save start disabled; startRecording and stopRecording enable them later.
        pauseButton.setEnabled(false);
        pauseButton.setOnClickListener(pauseClickListener);
        loadButton.setOnClickListener(loadClickListener);
        saveButton.setOnClickListener(saveClickListener);
        saveButton.setEnabled(false);

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here stops location updates from reaching this fragment after it is
        // destroyed, even if recording was never stopped.
        LocalBroadcastManager.getInstance(this.getContext()).unregisterReceiver(locationReceiver);
        if (current == this)
            current = null;
    }
}
