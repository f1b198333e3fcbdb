/*
 * Collects an email address, asks the web service to mail a confirmation link, and validates that
 * link when it comes back. Sending stores a random login id and the email in private "EMAIL_LOGIN"
 * preferences and stamps an expiry 15 minutes ahead. The screen then swaps from the entry group to
 * the check-your-mail group. A "confirmregister" deep link, arriving in onCreate or onNewIntent,
 * is compared with those stored values and with the expiry window. The outcome is broadcast
 * locally for EmailLogin and also set as the activity result before the activity finishes.
 */
package com.bridemex.radarbot.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.util.Consumer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renroren.ui.TextLink;
import com.renroren.util.Logger;
import com.bridemex.radarbot.BaseActivity;
import com.bridemex.radarbot.BuildFlags;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.WebServiceClient;
import com.bridemex.radarbot.deeplink.DeepLink;
import com.bridemex.radarbot.firebaseNotification.AnalyticsEvents;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import lib.core.net.ApiError;
import lib.core.ui.Toaster;

public class EmailLoginActivity extends BaseActivity
{
    private static final String TAG = EmailLoginActivity.class.getSimpleName();
    /**
     * Length of the window in which a confirmation link is accepted, counted from the latest send
     * or resend.
     */
    private static final long EXPIRY_MILLIS = TimeUnit.MINUTES.toMillis(15); // 15 minutes to login attempt expiration

    private View sendGroup;
    private EditText emailText;
    private AppCompatButton sendButton;
    private View checkGroup;
    private AppCompatTextView checkMessage;
    private AppCompatButton openMailAppButton;
    private TextLink resendLink;
    private SharedPreferences prefs;
    /**
     * Records which of the two groups is shown; it is saved across recreation so the check-mail
     * view survives rotation.
     */
    private boolean waitingMail;

    /**
     * A fresh id is made only here, on a first send. Resends reuse it, so the link in an earlier
     * mail still matches.
     */
    private void saveLoginState(String email)
    {
        UUID loginId = UUID.randomUUID();
        prefs.edit().putString("login_id", loginId.toString()).putString("login_email", email).apply();
    }

    private void onSendClick(View view)
    {
        sendConfirmation();
    }

    private void onOpenMailAppClick(View view)
    {
        openMailApp();
    }

    private void onResendClick(TextLink link)
    {
        resendMail();
    }

    /**
     * On success the resend link is hidden, and onSaveInstanceState carries that state across
     * recreation.
     */
    private void onResendResult(Boolean result)
    {
        if (result) {
            AnalyticsEvents.logEvent(this, "register_mail_resend", 3);
            resendLink.setVisibility(View.INVISIBLE);
        }
    }

    private void onCheckResult(Boolean result)
    {
        if (result) {
            AnalyticsEvents.logEvent(this, "register_mail_check", 3);
        }
    }

    /**
     * The raw Consumer receives true when the request succeeded; only a success switches the
     * screen to waiting mode.
     */
    private void onSendResult(Consumer callback, JSONObject json, ApiError error)
    {
        if (error == null)
        {
            showWaiting(true);
            Toaster.makeText(this, R.string.email_sent, Toast.LENGTH_LONG).show();
        }
        else
        {
            if (BuildFlags.DEBUG_BUILD && json != null)
                Logger.logVerbose(TAG, json.toString());
            Toaster.makeText(this, R.string.service_error, Toast.LENGTH_LONG).show();
        }

        if (callback != null) {
            callback.accept(error == null);
        }
    }

    private void openMailApp()
    {
        try
        {
            // Asks for a main activity in the email app category, and NEW_TASK opens it outside
            // this task.
            Intent mailIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_EMAIL).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Intent.createChooser(mailIntent, getString(R.string.bt_open_mail_app)));
            AnalyticsEvents.logEvent(this, "register_mail_open_app", 3);
        }
        catch (Exception e) {
            // App not found!
        }
    }

    private void resendMail()
    {
        sendRequest(result -> onResendResult(result));
    }

    private void sendConfirmation()
    {
        hideKeyboard();

        // Must run before sendRequest, which reads the id and email back from preferences rather
        // than from the text field.
        saveLoginState(emailText.getText().toString());
        sendRequest(result -> onCheckResult(result));
    }

    private void sendRequest(Consumer<Boolean> callback)
    {
        // Both values come from preferences, so a resend after recreation still targets the
        // address first entered.
        String loginId = prefs.getString("login_id", null);
        String email = prefs.getString("login_email", null);
        // Every send, resend included, moves the expiry to now plus 15 minutes. For example, a
        // resend at minute 10 gives until minute 25.
        long expiration = System.currentTimeMillis() + EXPIRY_MILLIS;

        prefs.edit().putLong("login_id_expiration_time", expiration).apply();
        WebServiceClient.confirmRegistration(email, loginId, (result, error) -> onSendResult(callback, result, error));
    }

    private void showWaiting(boolean value)
    {
        waitingMail = value;

        // INVISIBLE rather than GONE keeps the space of both groups reserved, so the layout does
        // not shift when switching.
        boolean write = !value;
        sendGroup.setVisibility(write ? View.VISIBLE : View.INVISIBLE);
        sendGroup.requestLayout();

        checkGroup.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
        checkGroup.requestLayout();

        // Back in entry mode, the button state is recomputed from the current text.
        if (write) {
            updateSendEnabled();
        }

        if (value) {
            hideKeyboard();
            String email = prefs.getString("login_email", "");
            checkMessage.setText(getString(R.string.check_mail_text, email));
        }
    }

    private void updateSendEnabled()
    {
        String emailStr = emailText.getText().toString();
        // The send button is enabled only while the whole text matches the platform email pattern.
        boolean emailValid = Patterns.EMAIL_ADDRESS.matcher(emailStr).matches();
        sendButton.setEnabled(emailValid);
    }

    private void handleConfirmIntent(Intent intent)
    {
        if (intent == null) return;

        DeepLink dlink = new DeepLink(intent);
        if (BuildFlags.DEBUG_BUILD)
            Logger.logVerbose(TAG, dlink.toString());

        // Other deep links are ignored, and the activity stays open.
        if (!dlink.matchesPath("confirmregister")) return;

        long now = System.currentTimeMillis();
        String mail = dlink.getString("e");
        String loginId = dlink.getString("i");
        String signature = dlink.getStringOrDefault("s", null); // optional

        String expectedId = prefs.getString("login_id", null);
        String expectedMail = prefs.getString("login_email", null);
        // This is 0 when nothing was sent, which makes the window check fail.
        long expectedExpiration = prefs.getLong("login_id_expiration_time", 0);

        // The link's e and i parameters must equal the stored email and id. With nothing stored,
        // the comparisons fail and the result is code 3.
        boolean valid = mail.equals(expectedMail) && loginId.equals(expectedId) && isSignatureMissing(expectedId, signature);
        // A link is accepted only from send time up to expiry. If sent at T, expiry is T+15 min: a
        // link opened at T+10 min passes, while one at T+16 min, or any time before T, gives code
        // 2.
        boolean notExpired = (now < expectedExpiration) && (now >= (expectedExpiration - EXPIRY_MILLIS));

        if (!valid)
        {
            AnalyticsEvents.logEvent(this, "register_confirmation_fail", 3);
            finishWithResult(3, new Intent());
        }
        else if (notExpired)
        {
            // Clearing the stored state makes the same link fail as invalid if it is opened again.
            prefs.edit().remove("login_id").remove("login_email").remove("login_id_expiration_time").apply();

            AnalyticsEvents.logEvent(this, "register_confirmation_ok", 3);
            finishWithResult(Activity.RESULT_OK, new Intent().putExtra("email", expectedMail));
        }
        else {
            AnalyticsEvents.logEvent(this, "register_confirmation_fail", 3);
            finishWithResult(2, new Intent());
        }
    }

    private void finishWithResult(int resultCode, Intent result)
    {
        // The action must match the filter EmailLogin registers; the same intent also becomes the
        // activity result.
        result.setAction("EmailLoginMessage");
        result.putExtra("resultCode", resultCode);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);

        setResult(resultCode, result);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_login);

        sendGroup = findViewById(R.id.send_group);
        emailText = findViewById(R.id.email_text);
        sendButton = findViewById(R.id.send_button);
        checkGroup = findViewById(R.id.check_group);
        checkMessage = findViewById(R.id.check_message);
        openMailAppButton = findViewById(R.id.open_mail_app_button);
        resendLink = findViewById(R.id.check_resend);

        emailText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void afterTextChanged(Editable s) { updateSendEnabled(); }
        });

        sendButton.setOnClickListener(view -> onSendClick(view));
        openMailAppButton.setOnClickListener(view -> onOpenMailAppClick(view));
        resendLink.setLinkAction(link -> onResendClick(link));

        prefs = getSharedPreferences("EMAIL_LOGIN", Context.MODE_PRIVATE);
        if (savedInstanceState != null) {
            waitingMail = savedInstanceState.getBoolean("waitingMail");
            boolean resendLinkVisible = savedInstanceState.getBoolean("resendLinkVisible");
            resendLink.setVisibility(resendLinkVisible ? View.VISIBLE : View.INVISIBLE);
        }
        // Runs on every creation so the visible group matches waitingMail, which is false on a
        // fresh start.
        showWaiting(waitingMail);

        // Only a fresh launch checks the intent, since recreation reuses the launch intent the
        // first creation already processed; later links arrive through onNewIntent.
        if (savedInstanceState == null) {
            handleConfirmIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        handleConfirmIntent(intent);
    }

    private boolean isSignatureMissing(String loginUuid, String signature)
    {
        return signature == null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("waitingMail", waitingMail);
        // Stores whether the resend link was still visible so onCreate can restore it.
        outState.putBoolean("resendLinkVisible", resendLink.getVisibility() == View.VISIBLE);
    }
}
