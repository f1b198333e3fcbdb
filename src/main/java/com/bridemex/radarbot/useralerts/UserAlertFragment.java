/*
 * Screen for composing and sending a user alert. In onCreate the seven alert types are laid out on
 * pages of buttons, and a ViewPager shows them in reverse order for right-to-left layouts. The
 * user picks a type, which is remembered in shared preferences. They can move the location through
 * PlaceUserMarkActivity, which triggers a new address lookup, and dictate text through
 * SpeechRecognizer partial results. Send runs submitAlert, which may first confirm through dialogs
 * and then passes a Bundle to AlertSender and closes the screen. Location, source location, type,
 * text and address lookup state are saved in onSaveInstanceState under the same keys that onCreate
 * reads back.
 */
package com.bridemex.radarbot.useralerts;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.renroren.util.Logger;
import com.bridemex.radarbot.AppUtils;
import com.bridemex.radarbot.BaseActivity;
import com.bridemex.radarbot.BuildFlags;
import com.bridemex.radarbot.GPSTracker;
import com.bridemex.radarbot.ProUpgradeAwareFragment;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.RadarApp;
import com.bridemex.radarbot.WebServiceClient;
import com.bridemex.radarbot.skin.SkinTints;
import com.bridemex.radarbot.ui.AlertTypeButton;
import com.bridemex.radarbot.ui.dialog.CustomDialog;
import com.viewpagerindicator.CirclePageIndicator;

import lib.core.net.ApiError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UserAlertFragment extends ProUpgradeAwareFragment
{
    /**
     * Order in which alert types fill the button pages, left to right; it is also the order of
     * pages, since createAlertPages fills each page before starting the next.
     */
    private static final int ALERT_TYPE_ORDER[] = {
        0,
        1,
        6,
        2,
        3,
        5,
        7,
    };

    /**
     * Request codes that onActivityResult uses to tell apart results from the location picker and
     * from EditRadarActivity.
     */
    private static final int REQUEST_CODE_EDIT_LOCATION = 1000;
    private static final int REQUEST_CODE_EDIT_RADAR = 1001;

    private ViewPager viewPager;
    private AppCompatTextView alertNameView;
    private AppCompatTextView addressView;
    private AppCompatEditText editText;
    private AppCompatImageButton micButton;
    private SpeechRecognizer speechRecognizer;

    private Location location;
    private int alertType;
    private String text;

    // Two holders, one is location not updated source for alert location
    // another is location updated from map for edition edit
    private Location sourceLocation;
    /**
     * True until an address lookup completes; onResume reads it to decide whether to look up the
     * address again.
     */
    private boolean needsSearchAddress;
    private String address;
    private List<AlertButtonsPage> pages = new ArrayList<>();
    /**
     * Read once when the fragment is constructed; toPagerIndex uses it to mirror page positions.
     */
    private final boolean reversed = RadarApp.getInstance().isRtl();

    /**
     * Creates the arguments bundle for the provided location
     * @param location the target location of the alert
     * @return a bundle with arguments for this fragment
     */
    public static Bundle createArguments(Location location)
    {
        // Only "location" is set; onCreate falls back to the last chosen type and to defaults for
        // every other key.
        Bundle args = new Bundle(1);
        args.putParcelable("location", location);
        return args;
    }

    /**
     * Creates the fragment with the provided location
     * @param arguments a bundle with a 'location' key mapped to a Location object
     * @return the newly created fragment
     */
    public static UserAlertFragment newInstance(Bundle arguments)
    {
        UserAlertFragment fragment = new UserAlertFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over the original arguments, so a recreated fragment resumes
        // with the edited location and type rather than the initial ones.
        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
        if (args == null) args = Bundle.EMPTY;

        // Restore the location. ALWAYS set when created
        location = args.getParcelable("location");

        // Restore the alert being edited a type set or the last alert type selected
        alertType = args.getInt("alert_type", loadLastAlertType());

        // Restore the edited text explicitly set or nothing
        text = args.getString("alert_text");

        // Keep a location for not editing
        sourceLocation = args.getParcelable("sourceLocation");
        // The first time through, sourceLocation is a copy of the initial location; later edits
        // change only location, so sourceLocation keeps the original fix.
        if (sourceLocation == null)
            sourceLocation = new Location(location);

        // Check if it needs to search address on resume (not AFTER editing location)
        needsSearchAddress = args.getBoolean("needsSearchAddress", true);

        // Restore address if needed (already serched)
        address = args.getString("address");

        // Create the pages of buttons
        createAlertPages();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.notify_alert, parent, false);
        viewPager = view.findViewById(R.id.view_pager);
        // The adapter reads the pages field, so createAlertPages in onCreate must have run before
        // this point.
        viewPager.setAdapter(pagerAdapter);

        CirclePageIndicator indicator = view.findViewById(R.id.page_indicator);
        indicator.setViewPager(viewPager);

        // Name of current alert type
        alertNameView = view.findViewById(R.id.alert_name);

        // Address on which alert will be made
        addressView = view.findViewById(R.id.text_address);

        // Edit text with current alert description
        editText = view.findViewById(R.id.editText);
        editText.setSingleLine();

        // Edit location button, change the location on which to make the alert
        AppCompatButton button = view.findViewById(R.id.button_map);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The picker starts at the current location, which may already have been edited,
                // not at sourceLocation.
                Intent intent = new Intent(getContext(), PlaceUserMarkActivity.class);
                intent.putExtra(PlaceUserMarkActivity.EXTRA_LATITUDE, location.getLatitude());
                intent.putExtra(PlaceUserMarkActivity.EXTRA_LONGITUDE, location.getLongitude());
                startActivityForResult(intent, REQUEST_CODE_EDIT_LOCATION);
            }
        });

        // Button to capture alert description as voice
        micButton = view.findViewById(R.id.micButton);
        micButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The same button both starts and stops dictation; starting goes through the
                // microphone permission request first.
                if (!listening)
                    requestMicPermission();
                else
                    stopListening();
            }
        });

        // Send button
        AppCompatButton sendButton = view.findViewById(R.id.sendButton);
        sendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Editable editable = editText.getText();
                // The trimmed text is stored in the text field, which submitAlert, sendAlert and
                // openEditRadar all read afterwards.
                text = editable != null ? editable.toString().trim(): "";

                // Ask for confirmation when the user does not seem to be in a car
                GPSTracker gps = GPSTracker.instance;
                // When no GPSTracker instance exists, the check is skipped and the alert is
                // submitted without asking.
                if (gps != null && !gps.isInCar())
                {
                    CustomDialog.Builder b = new CustomDialog.Builder(getContext());
                    b.setTitle(R.string.warning);
                    b.setMessage(R.string.not_in_car_warning);
                    b.setPositiveButton(R.string.send_alert_cofirm, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            submitAlert();
                        }
                    });
                    b.setNegativeButton(R.string.cancel, null);
                    CustomDialog dlg = b.create();
                    AppUtils.showDialog(dlg);
                    return;
                }

                submitAlert();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Select alert type showing initial alert type pages
        selectAlertType(alertType);

        // Restore a previously searched address
        if (!needsSearchAddress)
            showAddress(address);

        // Setup speech to text
        if (SpeechRecognizer.isRecognitionAvailable(getContext()))
        {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
            speechRecognizer.setRecognitionListener(recognitionListener);
            // Partial results are turned on because only onPartialResults writes to the edit text;
            // onResults is empty.
            recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 10000)
                .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 10000)
                .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 10000);
        }
        else
        {
            // With no recognizer available, speechRecognizer stays null, and hiding the mic keeps
            // startListening from being reached.
            micButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CODE_EDIT_LOCATION)
        {
            if (resultCode == Activity.RESULT_OK && data != null)
            {
                // The current coordinates serve as defaults, so a result without the extras leaves
                // the position unchanged.
                double destLat = data.getDoubleExtra(PlaceUserMarkActivity.EXTRA_LATITUDE, location.getLatitude());
                double destLon = data.getDoubleExtra(PlaceUserMarkActivity.EXTRA_LONGITUDE, location.getLongitude());

                // Copying sourceLocation first carries over its other fields, such as time and
                // accuracy, and then only the coordinates are replaced.
                location.set(sourceLocation);
                location.setLatitude(destLat);
                location.setLongitude(destLon);

                // Check if distance between current location and edited location is too much
                // to assume it is a location of original location
                if (location.distanceTo(sourceLocation) > 10)
                {
                    // Moves of more than 10 m (distanceTo returns meters) replace the copy with a
                    // bare Location. It holds only latitude and longitude, so the fields of the
                    // original fix no longer go with the alert.
                    location = new Location("");
                    location.setLatitude(destLat);
                    location.setLongitude(destLon);
                }

                // This lookup sets needsSearchAddress to false when it completes, so a later
                // onResume does not repeat it.
                searchAddress();
            }
        }
        else if (requestCode == REQUEST_CODE_EDIT_RADAR)
        {
            // If alert was sended in edit mode
            if (resultCode == Activity.RESULT_OK)
            {
                // EditRadarActivity finished with OK, which is taken as the alert having been
                // handled there, so this screen closes too.
                goBack();
            }
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save values required to restore ui and state
        outState.putParcelable("location", location);
        outState.putInt("alert_type", alertType);
        // This reads the live edit text rather than the text field, which is only updated when
        // Send is tapped.
        outState.putString("alert_text", editText.getText().toString());
        outState.putParcelable("sourceLocation", sourceLocation);
        outState.putBoolean("needsSearchAddress", needsSearchAddress);
        outState.putString("address", address);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Search the address on resume if needed
        if (needsSearchAddress)
        {
            // Also runs on the first resume, because needsSearchAddress defaults to true.
            searchAddress();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Leaving the screen ends any dictation and gives back audio focus; stopListening does
        // nothing when not listening.
        stopListening();
    }

    @Override
    public void onDestroy()
    {
        // The recognizer is null when speech recognition was unavailable; destroy errors are
        // ignored so super.onDestroy still runs.
        if (speechRecognizer != null)
        {
            try
            {
                speechRecognizer.destroy();
            }
            catch (Exception ignored) {}
            speechRecognizer = null;
        }
        super.onDestroy();
    }

    private void selectAlertType(int type)
    {
        alertType = type;
        // Every selection is saved, including the first one in onViewCreated, so the next fragment
        // opens on this type.
        saveLastAlertType(type);
        int foundPageIndex = -1;

        for (int p = 0; p < pages.size(); p++)
        {
            AlertButtonsPage page = pages.get(p);

            for (int b = 0; b < page.getBoundCount(); b++)
            {
                AlertTypeButton button = page.getButton(b);
                // Only bound buttons are visited; exactly the button whose type matches ends up
                // selected.
                button.setSelected(type == button.getAlertType());

                if (button.isSelected())
                    foundPageIndex = p;
            }
        }

        // If no bound button has the type, the pager stays where it is, but the name is still
        // shown.
        if (foundPageIndex != -1)
        {
            // Set proper page taking reversing into account
            viewPager.setCurrentItem(toPagerIndex(foundPageIndex));
        }

        String[] names = getContext().getResources().getStringArray(R.array.alert_name);
        // The alert_name array is indexed directly by the type value, so every type in
        // ALERT_TYPE_ORDER must be a valid index into it.
        alertNameView.setText(names[alertType]);
    }

    private void goBack()
    {
        Activity activity = getActivity();
        if (activity != null) activity.onBackPressed();
    }

    private void submitAlert()
    {
        switch (alertType)
        {
            // Type 7 cannot be sent without text; an empty or whitespace-only entry (trimmed in
            // the Send handler) shows a warning and nothing is sent.
            case 7:
                if (!TextUtils.isEmpty(text))
                {
                    sendAlert();
                }
                else
                {
                    CustomDialog.Builder b = new CustomDialog.Builder(getContext());
                    b.setTitle(R.string.warning);
                    b.setMessage(R.string.error_no_commentario_nuevo_radar);
                    b.setPositiveButton(R.string.ok, null);
                    b.show();
                }
                break;

            case 0:
                // Type 0 is not sent at once; it goes through a timed dialog that either sends it
                // or opens EditRadarActivity.
                showAutoCloseSendDialog();
                break;

            default:
                sendAlert();
                break;
        }
    }

    private void showAddress(String address)
    {
        this.address = address;

        // A null address, meaning the lookup failed or returned none, shows the no_address_found
        // string.
        if (address != null)
            addressView.setText(address);
        else
            addressView.setText(R.string.no_address_found);
    }

    private void searchAddress()
    {
        if (BuildFlags.DEBUG_BUILD) Logger.logVerbose("ADDRESS", "Searching address...");

        WebServiceClient.getAddress(location.getLatitude(), location.getLongitude(), new WebServiceClient.ResponseCallback()
        {
            @Override
            public void onCompletion(JSONObject response, ApiError error)
            {
                String address = null;

                // On error the address stays null, so the view falls back to no_address_found.
                if (error == null)
                    address = response.optString("address", null);

                if (BuildFlags.DEBUG_BUILD) Logger.logVerbose("ADDRESS", "Address found: " + address);
                showAddress(address);
                // This is set even when the lookup failed, so a failed lookup is not retried on
                // resume.
                needsSearchAddress = false;
            }
        });
    }

    private void sendAlert()
    {
        Bundle args = new Bundle();
        args.putParcelable("location", location);
        args.putInt("alert_type", alertType);
        args.putString("text", text);
        AlertSender.sendAlertFromBundle(getContext(), args);
        // The screen closes right after the request starts; the result toast comes later from
        // AlertSender's callback, which uses the context captured here.
        goBack();
    }

    private void openEditRadar(AnimatorSet set, DialogInterface dialog, int which)
    {
        // Cancelling the animation removes its listeners in onAnimationCancel, so its end does not
        // cancel the dialog and send the alert as well.
        set.cancel();

        int typeId = 2;
        int speed = 0;
        double lat = this.location.getLatitude();
        double lon = this.location.getLongitude();

        // The radar type and speed passed here are fixed values, while position, address and text
        // come from this screen.
        Intent intent = EditRadarActivity.createIntentWithExtras(getContext(), typeId, speed, lat, lon, address, text);
        startActivityForResult(intent, REQUEST_CODE_EDIT_RADAR);
    }

    private void showAutoCloseSendDialog()
    {
        // The bar shows the countdown before the dialog sends the alert on its own.
        ProgressBar progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.app_progress_bar));

        // The dialog counts down over 5000 ms; when the animation ends the dialog is cancelled,
        // and that sends the alert.
        final AnimatorSet set = new AnimatorSet().setDuration(5000);

        CustomDialog.Builder b = new CustomDialog.Builder(getContext());
        b.setTitle(R.string.dialog_send_radar_fix_title);
        b.setMessage(R.string.dialog_send_radar_fix_text);
        b.setView(progressBar);
        // Pressing this button instead opens EditRadarActivity with the alert data; its OK result
        // closes this screen through onActivityResult.
        b.setPositiveButton(R.string.dialog_send_radar_fix_ok_autoclose_bt, (dialog, which) -> openEditRadar(set, dialog, which));
        b.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                set.cancel();
                // Any cancel, whether from the timeout or from the user dismissing the dialog,
                // sends the alert, but only while the fragment is resumed, so a dialog cancelled
                // after the user left sends nothing.
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
                {
                    sendAlert();
                }
            }
        });
        b.setOnShowListener(d -> set.start());

        CustomDialog dialog = b.create();

        set.setInterpolator(new LinearInterpolator());
        // Linear over 5 s from the current progress to the bar's maximum, so the bar fills at a
        // steady rate.
        set.play(ObjectAnimator.ofInt(progressBar, "progress", new int[]{progressBar.getMax()}));
        set.start();

        set.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                // A cancel runs onAnimationCancel first, which removes all listeners, then
                // onAnimationEnd. This check therefore lets only a natural end cancel the dialog.
                List<Animator.AnimatorListener> listeners = set.getListeners();
                if (listeners != null && !listeners.isEmpty())
                {
                    set.removeAllListeners();
                    try
                    {
                        // Errors here are swallowed, for example when the dialog is no longer
                        // attached to a window.
                        dialog.cancel();
                    }
                    catch (Exception ignored) {}
                }
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
                // Clearing the listeners here is what the onAnimationEnd check relies on.
                set.removeAllListeners();
            }
        });

        dialog.show();
    }

    /**
     * Maps a page index to a pager index, reversed if the app layout is reversed
     * @param index a page index, normal distribution of pages
     * @return the corresponding index, reversed if needed
     */
    private int toPagerIndex(int index)
    {
        // With 3 pages in RTL, page 0 maps to position 2 and page 2 to position 0; the mapping is
        // its own inverse.
        return reversed ? pages.size() - 1 - index: index;
    }

    /**
     * Saves the last selected alert type
     * @param type the last selected alert type
     */
    private void saveLastAlertType(int type)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        prefs.edit().putInt("last_selected_alert_type", type).apply();
    }

    private int loadLastAlertType()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // With nothing saved, type 0 is the default.
        return prefs.getInt("last_selected_alert_type", 0);
    }

    private void createAlertPages()
    {
        AlertButtonsPage lastPage = null;
        for (int i = 0; i < ALERT_TYPE_ORDER.length; i++)
        {
            int alertType = ALERT_TYPE_ORDER[i];

            // A new page starts when the current one has bound all of its buttons. For example,
            // with 4 buttons per layout, the 7 types fill one page of 4 and a second page of 3.
            if (lastPage == null || lastPage.getBoundCount() == lastPage.getButtonCount())
            {
                lastPage = new AlertButtonsPage(getContext());
                lastPage.setListener(buttonListener);
                pages.add(lastPage);
            }

            lastPage.bindAlertType(alertType);
        }
    }

    /**
     * Handles the result of the RECORD_AUDIO request: grant starts dictation, denial does nothing,
     * and the "always denied" code leads to a dialog.
     */
    private BaseActivity.PermissionCallback REQUEST_MIC_PERMISSION_CALLBACK = new BaseActivity.PermissionCallback()
    {
        @Override
        public void onResult(int resultCode)
        {
            CustomDialog.Builder builder = null;
            switch (resultCode)
            {
                case PackageManager.PERMISSION_GRANTED:
                    startListening();
                    break;

                case PackageManager.PERMISSION_DENIED:
                    break;

                case -2: // had been always denied
                    builder = new CustomDialog.Builder(BaseActivity.getActivity());
                    builder.setMessage(R.string.permission_always_denied_warning);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Opening the settings is posted to the main looper rather than run
                            // inside the click callback.
                            new Handler(Looper.getMainLooper()).post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Request the corresponding android system settings screen
                                    Activity activity = BaseActivity.getActivity();
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
                                    activity.startActivity(intent);
                                }
                            });
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, null);
                    break;
            }

            // Title and non-cancelable mode are applied here, so they cover any dialog built in
            // the switch; only the -2 case builds one.
            if (builder != null)
            {
                builder.setTitle(getContext().getString(R.string.permision_warning));
                builder.setCancelable(false);
                CustomDialog dlg = builder.create();
                dlg.show();
            }
        }
    };

    private void requestMicPermission()
    {
        BaseActivity.getActivity().requestPermission(Manifest.permission.RECORD_AUDIO, REQUEST_MIC_PERMISSION_CALLBACK);
    }

    /**
     * Built only when recognition is available, in onViewCreated; startListening passes it to the
     * recognizer.
     */
    private Intent recognizerIntent;
    /**
     * Guards startListening and stopListening so repeated calls, such as from onEndOfSpeech and
     * then onPause, run only once.
     */
    private boolean listening;

    private void startListening()
    {
        if (listening) return;

        // Focus is taken before the recognizer starts and given back in stopListening after it
        // stops, so other audio pauses while dictation runs.
        requestAudioFocus();

        // The mic is disabled until onReadyForSpeech enables it in red, so taps before the
        // recognizer is ready are ignored.
        updateMicButton(1);

        listening = true;
        speechRecognizer.startListening(recognizerIntent);
    }

    private void stopListening()
    {
        if (!listening) return;

        speechRecognizer.stopListening();
        updateMicButton(0);

        listening = false;
        abandonAudioFocus();
    }

    private void requestAudioFocus()
    {
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // On KitKat and later exclusive transient focus is requested; older versions get plain
        // transient focus.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
        else
            am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    private void abandonAudioFocus()
    {
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(null);
    }

    /**
     * The state values are 0 for stopped, 1 for starting and 2 for ready; any other value leaves
     * the button unchanged.
     */
    private void updateMicButton(int state)
    {
        final int bcolor = getContext().getResources().getColor(R.color.button_blue);
        final int rcolor = getContext().getResources().getColor(R.color.button_red);

        switch (state)
        {
            case 0: // listening stopped, restore an enabled mic
                micButton.setEnabled(true);
                SkinTints.tintView(micButton, bcolor);
                break;

            case 1: // listening started, disable the mic
                micButton.setEnabled(false);
                SkinTints.tintView(micButton, bcolor);
                break;

            case 2: // ready for speech
                micButton.setEnabled(true);
                SkinTints.tintView(micButton, rcolor);
                break;
        }
    }

    private final RecognitionListener recognitionListener = new RecognitionListener()
    {
        @Override
        public void onReadyForSpeech(Bundle params)
        {
            updateMicButton(2);
        }

        @Override
        public void onBeginningOfSpeech()
        {
        }

        @Override
        public void onRmsChanged(float rmsdB)
        {
        }

        @Override
        public void onBufferReceived(byte[] buffer)
        {
        }

        @Override
        public void onEndOfSpeech()
        {
            // Speech ending or any error returns the mic to its idle state and releases audio
            // focus.
            stopListening();
        }

        @Override
        public void onError(int error)
        {
            stopListening();
        }

        @Override
        public void onResults(Bundle results)
        {
        }

        @Override
        public void onPartialResults(Bundle partialResults)
        {
            // Only the first, most likely match is used, and it replaces the whole edit text each
            // time, so the final text is the last partial result.
            ArrayList<String> matches = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (matches != null && matches.size() > 0)
            {
                editText.setText(matches.get(0));
            }
        }

        @Override
        public void onEvent(int eventType, Bundle params)
        {
        }
    };

    private AlertButtonsPage.OnAlertTypeListener buttonListener = new AlertButtonsPage.OnAlertTypeListener()
    {
        @Override
        public void onAlertTypeSelected(AlertTypeButton button)
        {
            // Picking a button reruns the full selection, which updates every page, the pager
            // position and the name label.
            selectAlertType(button.getAlertType());
        }
    };

    private final PagerAdapter pagerAdapter = new PagerAdapter()
    {
        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // Pager positions are mapped back through toPagerIndex, matching instantiateItem, so
            // the view removed is the one that was added for that position.
            container.removeView(pages.get(toPagerIndex(position)).getView());
        }

        @Override
        public int getCount()
        {
            return pages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            AlertButtonsPage item = pages.get(toPagerIndex(position));
            container.addView(item.getView());
            return item;
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // Each page's single root view is its identity, so a view belongs to an item only when
            // it is that page's view.
            return object instanceof AlertButtonsPage && view == ((AlertButtonsPage) object).getView();
        }
    };

    /**
     * One pager page whose buttons are taken from the layout and then bound to alert types in
     * order; unbound buttons stay invisible but still take up space.
     */
    private static class AlertButtonsPage
    {
        public interface OnAlertTypeListener
        {
            void onAlertTypeSelected(AlertTypeButton button);
        }

        private final View view;
        private final List<AlertTypeButton> buttons = new ArrayList<>();
        /**
         * Number of buttons given a type so far; only buttons below this index are valid for
         * getButton callers.
         */
        private int boundCount;

        public AlertTypeButton bindAlertType(int alertType)
        {
            if (boundCount < buttons.size())
            {
                AlertTypeButton button = buttons.get(boundCount);
                button.setAlertType(alertType);
                button.setVisibility(View.VISIBLE);
                boundCount++;
                return button;
            }

            // Null means the page is full; createAlertPages starts a new page before that can
            // happen.
            return null;
        }

        private final View.OnClickListener clickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AlertTypeButton button = (AlertTypeButton) v;
                if (listener != null)
                    listener.onAlertTypeSelected(button);
            }
        };

        public AlertTypeButton getButton(int index)
        {
            return buttons.get(index);
        }

        private OnAlertTypeListener listener;

        public void setListener(OnAlertTypeListener listener)
        {
            this.listener = listener;
        }

        public int getButtonCount()
        {
            return buttons.size();
        }

        public int getBoundCount()
        {
            return boundCount;
        }

        public View getView()
        {
            return this.view;
        }

        private AlertButtonsPage(Context context)
        {
            this.view = LayoutInflater.from(context).inflate(R.layout.alert_buttons_page, null);

            Resources resources = context.getResources();
            String packageName = context.getPackageName();

            // Collect the layout buttons named button0, button1, ... until one is missing
            for (int i = 0; ; i++)
            {
                String resId = "button" + i;
                int id = resources.getIdentifier(resId, "id", packageName);
                // getIdentifier returns 0 for a missing name, so a layout with button0 to button3
                // yields four buttons and stops at button4.
                if (id == 0)
                    break;

                AlertTypeButton button = view.findViewById(id);
                button.setOnClickListener(clickListener);
                // Invisible rather than gone, so the grid layout keeps its spacing on a partly
                // filled last page.
                button.setVisibility(View.INVISIBLE);
                buttons.add(button);
            }
        }
    }
}
