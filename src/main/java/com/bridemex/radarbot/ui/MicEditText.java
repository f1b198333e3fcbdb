/*
 * Pairs a text field with a microphone button so the field can be filled by speech recognition.
 * When idle, a tap asks for the record-audio permission and starts a recognizer session only once
 * that is granted; a tap while listening stops it. The recognizer lives from attach to detach. Its
 * listener writes the top hypothesis of each non-empty result into the field and ends the session
 * on end of speech or on error. The listening flag and the button status (0 ready, 1 starting and
 * disabled, 2 hearing speech) change together in startListening and stopListening, and audio focus
 * is held between the two.
 */
package com.bridemex.radarbot.ui;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;

import com.bridemex.radarbot.BaseActivity;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.skin.SkinTints;
import com.bridemex.radarbot.ui.dialog.CustomDialog;

import java.util.ArrayList;

public class MicEditText extends FrameLayout {
    /**
     * True from startListening until stopListening. Both methods check it first, so a repeated
     * call, such as end of speech followed by an error, does nothing.
     */
    private boolean listening;
    private AppCompatEditText editText;
    private AppCompatImageButton micButton;

    /**
     * Created in onAttachedToWindow only when recognition is available, and set back to null on
     * detach.
     */
    private SpeechRecognizer speechRecognizer;
    private Intent recognizerIntent;

    /**
     * Gives up the focus that getAudioFocus took; both pass a null listener, so the release
     * matches that request.
     */
    private void releaseAudioFocus() {
        AudioManager audioManager = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(null);
    }

    /**
     * Asks for short-lived focus on the music stream while the microphone is open. The exclusive
     * transient constant exists only from KitKat, so older devices fall back to plain transient
     * focus.
     */
    private void getAudioFocus() {
        AudioManager audioManager = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
        } else {
            audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
    }

    public MicEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Child views are inflated and bound here, while the recognizer waits for
        // onAttachedToWindow.
        initViews(context, attrs);
    }

    /**
     * Partial results and the final result write to the field.
     */
    private RecognitionListener getRecognitionListener() {
        // A new listener is built for each recognizer created on attach.
        return new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle bundle) {
                // The recognizer is now capturing, so the button, disabled since startListening,
                // turns red and is enabled again so a tap can stop the session.
                setRecordStatus( 2);
            }

            @Override
            public void onBeginningOfSpeech() {
            }

            @Override
            public void onRmsChanged(float v) {
            }

            @Override
            public void onBufferReceived(byte[] bytes) {
            }

            @Override
            public void onEndOfSpeech() {
                // Ends the session and resets the button; stopListening returns at once if the
                // session has already stopped.
                stopListening();
            }

            @Override
            public void onError(int i) {
                stopListening();
            }

            @Override
            public void onResults(Bundle bundle) {
                // The final hypothesis replaces the last partial one in the same way.
                onPartialResults(bundle);
            }

            @Override
            public void onPartialResults(Bundle bundle) {
                // Hypotheses come best first, so only index 0 is used. setText replaces the whole
                // field rather than appending, so each newer partial overwrites the one before. A
                // null or empty list leaves the text as it is.
                ArrayList result_arr = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

                if ((result_arr != null) && (result_arr.size() > 0)) {
                    editText.setText((String)result_arr.get(0));
                }
            }

            @Override
            public void onEvent(int i, Bundle bundle) {
            }
        };
    }

    // *********************************************************************************************
    private void requestRecordPermission() {
        // Recording starts only from this callback, and only for status 0; the numeric codes are
        // read as named in the case labels.
        BaseActivity.getActivity().requestPermission(Manifest.permission.RECORD_AUDIO, new BaseActivity.PermissionCallback() {
            @Override
            public void onResult(int permissionStatus) {
                CustomDialog.Builder builder = null;
                switch (permissionStatus) {
                    case 0: // Granted
                        startListening();
                        break;

                    case -1: // Denied
                        break;

                    // For the permanent-denial code, the dialog's OK opens the app's details
                    // screen in system settings, where the permission can be granted by hand.
                    // Cancel only closes the dialog.
                    case -2: // Always denied
                        builder = new CustomDialog.Builder(BaseActivity.getActivity());
                        builder.setMessage(R.string.permission_always_denied_warning);

                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The settings screen is opened from a posted task, so it runs
                                // after the click handler has returned.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
                                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
                                        BaseActivity.getActivity().startActivity(intent);
                                    }
                                });
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, null);
                        break;
                }

                // Only the -2 branch creates a builder, so granted, denied and any other code show
                // no dialog.
                if (builder != null) {
                    builder.setTitle(getContext().getString(R.string.permision_warning));
                    // Not cancelable, so the dialog closes only through its two buttons.
                    builder.setCancelable(false);
                    builder.create().show();
                }
            }
        });
    }

    private void initViews(Context context, AttributeSet attrs) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflates with this view as parent, so the layout's views become children of the frame
        // and the lookups below find them.
        inflater.inflate(R.layout.mic_edit_text, this);

        editText = findViewById(R.id.editText);
        micButton = findViewById(R.id.micButton);

        micButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                // When idle, listening starts only after the permission callback reports a grant.
                if (!listening) {
                    requestRecordPermission();

                } else {
                    stopListening();
                }
            }
        });
    }

    // *********************************************************************************************
    /** Start listening for speech
     */
    private void startListening() {
        // Guards against a second session on top of a running one.
        if (listening) return;

        // Focus is taken before recording starts. Status 1 disables the button so it cannot be
        // tapped again until onReadyForSpeech enables it.
        getAudioFocus();
        setRecordStatus(1);
        listening = true;
        speechRecognizer.startListening(recognizerIntent);
    }


    /** Stop listening for speech
     */
    private void stopListening() {
        if (!listening) return;

        // Reverses startListening: the recognizer is told to stop, the button returns to blue and
        // enabled, then focus is released.
        speechRecognizer.stopListening();
        setRecordStatus(0);
        listening = false;
        releaseAudioFocus();
    }


    /** Set record button status
     */
    private void setRecordStatus(int status) {
        // Both colours are read on every call. A status other than 0, 1 or 2 changes nothing.
        final int BLUE_COLOR = getContext().getResources().getColor(R.color.button_blue);
        final int RED_COLOR = getContext().getResources().getColor(R.color.button_red);

        switch (status) {
            case 0: // Ready to use
                micButton.setEnabled(true);
                SkinTints.tintView(micButton, BLUE_COLOR);
                break;

            case 1: // Processing
                micButton.setEnabled(false);
                SkinTints.tintView(micButton, BLUE_COLOR);
                break;

            // RED AND ENABLED
            case 2: // Speech has started
                micButton.setEnabled(true);
                SkinTints.tintView(micButton, RED_COLOR);
                break;
        }
    }


    public AppCompatEditText getEditText() {
        return editText;
    }


    public String getText() {
        Editable editable = editText.getText();
        // Null when the field has no Editable; otherwise the current text, which may be empty.
        return editable != null ? editable.toString() : null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The layout editor preview gets no recognizer.
        if (isInEditMode()) return;

        if (SpeechRecognizer.isRecognitionAvailable(getContext())) {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
            speechRecognizer.setRecognitionListener(getRecognitionListener());

            // Partial results stay on, so the text fills while speaking. The three silence and
            // length extras are 10000 ms, which is 10 s.
            recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                .putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 10000)
                .putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 10000)
                .putExtra("android.speech.extras.SPEECH_INPUT_MINIMUM_LENGTH_MILLIS", 10000);

        } else {
            // Without a recognition service the button is hidden, so startListening is never
            // reached from it.
            micButton.setVisibility(GONE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (isInEditMode()) return;

        // Destroyed on every detach and created again on the next attach; a session still
        // listening is stopped first, so the button is reset and audio focus released.
        stopListening();
        if (speechRecognizer != null) {
            speechRecognizer.destroy();
            speechRecognizer = null;
        }
    }

    public void setText(int messageId) {
        // Takes a string resource id, not a number to display.
        editText.setText(messageId);
    }

    public void setText(CharSequence message) {
        editText.setText(message);
    }
}
