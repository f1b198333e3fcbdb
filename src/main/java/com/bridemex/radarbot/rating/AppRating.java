/*
 * Decides when to show the app rating prompt and keeps its state in private SharedPreferences: a
 * launch counter, the time the prompt was last shown, and why it was dismissed. initialize must
 * run before getInstance, and onAppLaunched should run on each launch to count runs.
 * maybeShowRating or showRatingIfNeeded then show a dialog once at least three runs are counted,
 * no button has been chosen and three whole days have passed since the stored time. Choosing rate
 * or the neutral button stores a reason that stops later prompts.
 */
package com.bridemex.radarbot.rating;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.widget.EditText;

import com.renroren.util.Action;
import com.renroren.util.Logger;
import com.bridemex.radarbot.AppUtils;
import com.bridemex.radarbot.BuildFlags;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.ui.dialog.CustomDialog;

import java.util.concurrent.TimeUnit;

public class AppRating {

    private static final String TAG = AppRating.class.getSimpleName();

    private static AppRating instance;

    private SharedPreferences prefs;

    private AppRating(Context context) {
        context.getApplicationContext();
        // The values persist across launches, so only clearing app data resets the counter and the
        // dismiss reason.
        prefs = context.getSharedPreferences("com.renroren.AppRating", Context.MODE_PRIVATE);
    }

    private int getRunCount() {
        return prefs.getInt("run_count", 0);
    }

    private void incrementRunCount() {
        int runCount = getRunCount() + 1;
        prefs.edit().putInt("run_count", runCount).apply();
        if (BuildFlags.DEBUG_BUILD) {
            Logger.logVerbose(TAG, "runCount = " +  runCount);
        }
    }

    /**
     * Later calls are ignored, so the preferences opened with the first context stay in use.
     */
    public static  void initialize(Context context) {
        if (instance == null) {
            instance = new AppRating(context);
            if (BuildFlags.DEBUG_BUILD) {
                Logger.logVerbose(TAG, "Initialized");
            }
        }
    }

    private void showRatingDialog(Context context, Context dlgContext) {

        CustomDialog.Builder builder = new CustomDialog.Builder(dlgContext);
        builder.setImage(R.drawable.ilustracion_valoranos);
        builder.setTitle(R.string.rating_title);

        // Only the positive and neutral buttons store a reason; if the dialog is closed another
        // way it can show again once three more days pass.
        builder.setPositiveButton(R.string.rating_positive_button, (dialog, which) -> onRateClicked(context, dialog, which));
        builder.setPositiveButtonIcon(R.drawable.emoji_smile, 2);
        builder.setNeutralButton(R.string.rating_neutral_button, (dialog, which) -> onNeutralClicked(context, dialog, which));
        builder.setNeutralButtonIcon(R.drawable.emoji_sad, 2);

        builder.setPortraitButtonsLayout(2);
        builder.show();
   }

    private void onRateClicked(Context context, DialogInterface dialog, int which) {
        // Reason 1 means rated and 2 means neutral, and any nonzero value blocks the prompt in
        // isTimeToRate.
        saveDismissReason(1);
        AppUtils.rateApp(context);
    }

    private void onNeutralClicked(Context context, DialogInterface dialog, int which) {
        saveDismissReason(2);
        showFeedbackDialog(context);
    }

    public static AppRating getInstance() {
        if (instance == null) {
            throw new IllegalStateException("AppRating.initialize() not called.");
        }
        return instance;
    }

    private void saveLastOpenTime() {
        prefs.edit().putLong("last_time_open", System.currentTimeMillis()).apply();
    }

    /**
     * The first read stores the current time, so the three-day wait starts from the first check
     * rather than from install.
     */
    private long getLastOpenTime() {

        // Si nunca se guardo, guardamos la hora actual
        if (!prefs.contains("last_time_open")) {
            saveLastOpenTime();
        }

        return prefs.getLong("last_time_open", 0);
    }

    private void saveDismissReason(int reason) {
        prefs.edit().putInt("dont_show_reason", reason).apply();
    }

    private int getDismissReason() {
        return prefs.getInt("dont_show_reason", 0);
    }

    private boolean isTimeToRate() {
        // No mostramos mas si ya se eligio una opcion
        int reason = getDismissReason();
        if (reason != 0) {
            if (BuildFlags.DEBUG_BUILD) {
                Logger.logVerbose(TAG, "dont_show_reason = " + reason);
            }
            return false;
        }

        //
        // Para que no sea muy seguido mostrar al menos 3 dias despues de la última vez que lo abrimos
        //
        long diff = System.currentTimeMillis() - getLastOpenTime();
        long xDays = 3; // Mostrar cada cuantos días como mínimo después de la primera vez
        // Integer division drops partial days: 71 hours gives 2 and returns false, while 72 hours
        // gives 3 and returns true. A clock moved back gives a negative value, which is never at
        // least 3.
        long diffDays = diff / (TimeUnit.DAYS.toMillis(1));
        if (BuildFlags.DEBUG_BUILD) {
            Logger.logVerbose(TAG, "days = " + diffDays);
        }
        return diffDays >= xDays;
    }

    private boolean hasEnoughRuns() {
        // The count includes the current launch, so the third call to onAppLaunched is enough.
        return getRunCount() >= 3; // No mostrar antes de las n corridas
    }

    public void onAppLaunched() {
        if (BuildFlags.DEBUG_BUILD) {
            Logger.logVerbose(TAG, "App launched");
        }

        // Contamos las ejecuciones
        incrementRunCount();
    }

    /**
     * With overridePolicy true the dialog shows whatever the run count, time or dismiss reason.
     */
    public boolean maybeShowRating(Context context, boolean overridePolicy) {
        return showRatingIfNeeded(context, overridePolicy, context2 -> {
            showRatingDialog(context, context2);
        });
    }

    /**
     * show receives the same context. Saving the time after showing restarts the three-day wait,
     * and this happens whether or not the policy was overridden.
     */
    public boolean showRatingIfNeeded(Context context, boolean overridePolicy, Action<Context> show) {

        // Verificamos si es el momento
        if (overridePolicy || shouldShowRating()) {

            show.perform(context);

            // Guardamos la hora actual para verificar más adelante.
            saveLastOpenTime();
            return true;
        }

        return false;
    }


    public boolean shouldShowRating() {
        // Because && short-circuits, isTimeToRate is not reached with fewer than three runs, so
        // the first open time is only stored once enough runs are counted.
        return hasEnoughRuns() && isTimeToRate();
    }

    public void showFeedbackDialog(Context context) {

        EditText edit = (EditText) LayoutInflater.from(context).inflate(R.layout.edit_text, null);
        // Input is capped at 100 characters and shown in up to 4 lines.
        edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(100)});
        edit.setMaxLines(4);
        edit.setHint(R.string.feedback_hint);

        CustomDialog.Builder builder = new CustomDialog.Builder(context);
        builder.setImage(R.drawable.i_no_te_gusta_radarbot);
        builder.setHideImageInLandscape(true);
        builder.setTitle(R.string.feedback_title);
        builder.setMessage(R.string.feedback_message);
        builder.setView(edit);
        builder.setPositiveButton(R.string.feedback_send, (dialog, which) -> {
            // Destino
            String toEmail = context.getString(R.string.support_email);
            String subject = context.getString(R.string.feedback_subject) + " [ref. suggestion]";
            String text = edit.getText().toString();
            // ACTION_SENDTO with a mailto: URI limits the choice to email apps, and the extras
            // fill in the recipient, subject and the typed text.
            Intent intent = new Intent(Intent.ACTION_SENDTO).setData(Uri.parse("mailto:"))
                    .putExtra(Intent.EXTRA_EMAIL, new String[] { toEmail })
                    .putExtra(Intent.EXTRA_SUBJECT, subject)
                    .putExtra(Intent.EXTRA_TEXT, text);
            context.startActivity(intent);
        });
        builder.show();

    }


}
