/*
 * Login screen that offers email, Google and Facebook sign-in and reacts to the outcome. Each
 * option is a LoginHandler kept in a list and wired to its button, and the activity is the
 * listener of every handler. Incoming intents and activity results are offered to the handlers in
 * list order until one returns true. A click starts a login only once the terms are accepted,
 * either earlier or through the checkbox here. A successful login saves the account and shows a
 * confirmation dialog; closing the dialog finishes with RESULT_OK.
 */
package com.bridemex.radarbot.user;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.renroren.legal.eula.EulaPrefs;
import com.renroren.ui.TextLink;
import com.renroren.util.Logger;
import com.bridemex.radarbot.AppSettings;
import com.bridemex.radarbot.AppUtils;
import com.bridemex.radarbot.BaseActivity;
import com.bridemex.radarbot.BuildFlags;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.RemoteConfig;
import com.bridemex.radarbot.firebaseNotification.AnalyticsEvents;
import com.bridemex.radarbot.ui.dialog.CustomDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends BaseActivity implements LoginListener
{
    private static final String TAG = LoginActivity.class.getSimpleName();
    /**
     * Holds the only strong references to the handlers. Click listeners hold handlers weakly and
     * handlers hold this activity weakly, so this list keeps them alive until onDestroy.
     */
    private final List<LoginHandler> handlers = new ArrayList<>();
    private boolean showNoThanks;
    private CheckBox eulaCheck;

    private void onNoThanksClick(View view)
    {
        finish();
    }

    private void showRegisterReasons(TextLink link)
    {
        final CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle(R.string.why_register);
        builder.setImage(R.drawable.ilustracion_registro_super);
        builder.setHideImageInLandscape(true);
        builder.setMessage(R.string.reasons_register);
        builder.setPositiveButton(R.string.ok, null);
        builder.showNow();
    }

    private void onRegisterConfirmed(DialogInterface dialog)
    {
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * If the view is missing, the option simply has no button; the handler still listens and still
     * receives intents and results.
     */
    private void addLoginOption(LoginHandler loginHandler, int resource, String analytics)
    {
        View optionView = findViewById(resource);
        if (optionView != null) {
            WeakReference<LoginHandler> weakHandler = new WeakReference<>(loginHandler);
            optionView.setOnClickListener(v -> onLoginOptionClick(weakHandler, analytics, v));
        }
        loginHandler.setListener(this);
        handlers.add(loginHandler);
    }

    private void dispatchIntent(Intent intent)
    {
        for (LoginHandler handler : handlers) {
            // The first handler that claims the intent ends the loop, so list order decides
            // precedence.
            if (handler.handleIntent(intent)) break;
        }
    }

    private void onLoginOptionClick(WeakReference<LoginHandler> handlerRef, String analytics, View v)
    {
        boolean eulaAccepted = EulaPrefs.getInstance(this).isAccepted();

        // Terms accepted earlier skip the check. Otherwise the checkbox on this screen must be
        // ticked; if it is not, a warning is shown and no login starts.
        if (!eulaAccepted && !eulaCheck.isChecked())
        {
            final CustomDialog.Builder builder = new CustomDialog.Builder(this);
            builder.setTitle(R.string.warning);
            builder.setMessage(R.string.accept_privacy_msg);
            builder.setPositiveButton(R.string.ok, null);
            builder.show();
        }
        else
        {
            // The weak reference is empty only if the handler was collected, in which case the
            // click does nothing.
            LoginHandler handler = handlerRef.get();
            if (handler != null)
            {
                if (analytics != null) {
                    AnalyticsEvents.logEvent(LoginActivity.this, analytics, 3);
                }
                handler.startLogin();
            }
        }
    }

    // LoginListener interface

    @Override
    public void onLogin(UserAccount account)
    {
        if (BuildFlags.DEBUG_BUILD) Logger.logVerbose(TAG, "onLogin: " + account);

        // The account is stored before the confirmation dialog appears; the result code is set
        // only when the dialog is dismissed.
        account.save(this);
        AppUtils.onUserLogin(account);

        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle(R.string.register_confirm_title);
        builder.setMessage(R.string.register_confirm_text);
        builder.setPositiveButton(R.string.ok, null);
        // Dismissing the dialog in any way sets RESULT_OK and finishes.
        builder.setOnDismissListener(di -> onRegisterConfirmed(di));
        builder.showNow();
    }

    @Override
    public void onLoginError(int errorCode, String errorTitle, String errorMessage)
    {
        if (BuildFlags.DEBUG_BUILD) Logger.logVerbose(TAG, "onError: " + errorCode + "/" + errorTitle);
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle(errorTitle);
        builder.setMessage(errorMessage);
        builder.setPositiveButton(R.string.ok, null);
        builder.showNow();
    }

    @Override
    public void onCancel()
    {
        if (BuildFlags.DEBUG_BUILD) Logger.logVerbose(TAG, "onCancel");
        // Cancel no hace nada de momento!
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (BuildFlags.DEBUG_BUILD) Logger.logVerbose("LOGIN", "onActivityResult: " + this);

        // Uses the same first-claim rule as dispatchIntent. Google and Facebook claim their own
        // request codes, while EmailLogin keeps the default false and gets its result by
        // broadcast.
        for (LoginHandler handler : handlers) {
            if (handler.handleActivityResult(requestCode, resultCode, data)) break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        AppsFlyerLib.getInstance().sendPushNotificationData(this); // FOR PUSH SUPPORT

        Intent intent = getIntent();
        // The no-thanks button appears only when the caller sets this extra to true.
        showNoThanks = intent.getBooleanExtra("LoginActivity.EXTRA_ENABLE_NO_THANKS_BUTTON", false);

        // The order of these calls is the order in which handlers are asked about intents and
        // activity results.
        addLoginOption(new EmailLogin(this), R.id.button_mail_login, "register_mail");
        addLoginOption(new GoogleLogin(this), R.id.button_google_login, "register_button_google");

        findViewById(R.id.button_huawei_login).setVisibility(View.GONE);
        addLoginOption(new FacebookLogin(this), R.id.button_fb_login, "register_button_facebook");

        View noThanksButton = findViewById(R.id.button_no_thanks);
        noThanksButton.setVisibility(showNoThanks ? View.VISIBLE : View.GONE);
        noThanksButton.setOnClickListener(v -> onNoThanksClick(v));

        eulaCheck = findViewById(R.id.check_eula);
        TextView eulaLink = findViewById(R.id.link_eula);
        // The terms text is HTML with the privacy URL from remote config; LinkMovementMethod makes
        // the anchor clickable.
        String text = String.format("%s <a href=\"%s\">%s</a>", getString(R.string.read_terms_and_policy_1), RemoteConfig.EulaConfig.getPrivacyUrl(), getString(R.string.read_terms_and_policy_2));
        eulaLink.setText(Html.fromHtml(text));
        eulaLink.setMovementMethod(LinkMovementMethod.getInstance());

        View eulaGroup = findViewById(R.id.group_eula);
        // The checkbox group is hidden once the terms were accepted, matching the check in
        // onLoginOptionClick.
        eulaGroup.setVisibility(EulaPrefs.getInstance(this).isAccepted() ? View.GONE : View.VISIBLE);

        TextLink whyLink = findViewById(R.id.why_register);
        whyLink.setLinkAction(link -> showRegisterReasons(link));

        AppSettings.getPreferences().edit()
                .putBoolean("loginMessageShowed", true)
                .apply();

        // Runs after all handlers are registered, so a deep link that launched this screen can
        // reach EmailLogin.
        dispatchIntent(getIntent());
    }

    @Override
    protected void onDestroy()
    {
        // Drops the handlers so this activity no longer keeps them alive.
        handlers.clear();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        dispatchIntent(intent);
    }
}
