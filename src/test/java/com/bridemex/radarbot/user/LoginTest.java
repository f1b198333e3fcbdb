/*
 * Exercises the login screen under Robolectric through each way of signing in: the e-mail link,
 * Google, Facebook, declining, and logging out from the settings. setUp resets the static dialog
 * queue, the cached UserAccount and the last Google account, then builds a fresh LoginActivity, so
 * every test starts logged out with no dialog left over. tap, runForResult, sendMail, lastMailLink
 * and openLink chain the steps: tick the terms, tap a button, capture the screen started for
 * result, run it and feed its result back. tearDown clears the sign-in properties that tests set
 * and starts the server again, because some tests stop it.
 */
package com.bridemex.radarbot.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.Preference;

import com.bridemex.radarbot.AppSettings;
import com.bridemex.radarbot.AppUtils;
import com.bridemex.radarbot.MainActivity;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.SettingsFragment;
import com.bridemex.radarbot.TestApp;
import com.bridemex.radarbot.ui.dialog.CustomDialog;
import com.bridemex.radarbot.alert.RadarDatabase;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The login screen with its e-mail link, Google and Facebook, the stored account, and logout from the settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class LoginTest
{
    /**
     * Application context, used to resolve string resources, open shared preferences and look up
     * the stored UserAccount.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<LoginActivity> controller;
    private LoginActivity login;

    @Before
    public void setUp() throws Exception
    {
        // Common app setup runs before the per-test resets below.
        TestApp.setUp();
        // one dialog on screen at a time: the queue must not hold the dialogs of the tests before
        ReflectionHelpers.setStaticField(CustomDialog.class, "currentDialog", null);
        ((java.util.Collection<?>) ReflectionHelpers.getStaticField(CustomDialog.class, "pendingDialogs")).clear();
        // Clears the cached account singleton so that a login in one test does not carry into the
        // next.
        ReflectionHelpers.setStaticField(UserAccount.class, "instance", null);
        // Likewise forgets the last Google account held in a static field of GoogleSignIn.
        ReflectionHelpers.setStaticField(GoogleSignIn.class, "lastAccount", null);
        // setup() takes the activity through create, start and resume, so its views are ready for
        // clicks.
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        login = controller.get();
    }

    @After
    public void tearDown() throws Exception
    {
        // Only the Google and Facebook tests set these properties; clearing them keeps later tests
        // from seeing their values.
        System.clearProperty("stub.signin.email");
        System.clearProperty("stub.signin.name");
        // Brings the server back after tests that stop it, so that the next test's requests reach
        // it.
        server.StubServer.start();
    }

    /** Ticks the terms and taps a login button; returns the screen the app opened for its result. */
    private Intent tap(int button)
    {
        ((CheckBox) login.findViewById(R.id.check_eula)).setChecked(true);
        // The terms box is ticked first because an unticked tap shows a warning dialog and starts
        // nothing, as termsMustBeTickedAndNoThanksIsOnlyOnRequest checks.
        login.findViewById(button).performClick();
        // Null when the tap started no screen for result, and then tap returns null.
        ShadowActivity.IntentForResult next = shadowOf(login).getNextStartedActivityForResult();
        return next != null ? next.intent : null;
    }

    /** Runs the screen that the login opened and hands its result back, as the system does. */
    private void runForResult(Intent intent, Class<? extends Activity> type)
    {
        // Fails early if the login opened a different screen than the test expects.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Built from the very intent the login sent, so the screen sets its result as it would on
        // a device.
        Activity screen = Robolectric.buildActivity(type, intent).setup().get();
        TestApp.advance(200);
        // Passing back the original intent delivers the result against the request the login made.
        shadowOf(login).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Gives the login time to handle the result, store the account and show its dialog.
        TestApp.advance(500);
    }

    /**
     * Returns null when there is no dialog or the latest one is already dismissed;
     * cancelledSignInLeavesTheUserLoggedOut relies on this to prove that no dialog appeared.
     */
    private static String dialogTitle()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString() : null;
    }

    /**
     * Opens the e-mail screen from the mail button, types the address, sends it and waits 1000 ms
     * for the server's reply.
     */
    private EmailLoginActivity sendMail(String address)
    {
        EmailLoginActivity mail = Robolectric.buildActivity(EmailLoginActivity.class, tap(R.id.button_mail_login)).setup().get();
        ((EditText) mail.findViewById(R.id.email_text)).setText(address);
        mail.findViewById(R.id.send_button).performClick();
        TestApp.advance(1000);
        return mail;
    }

    /** The link of the last mail that the server kept. */
    private static String lastMailLink() throws Exception
    {
        // The server keeps every mail it was asked to send and returns them as a JSON array.
        try (InputStream in = new URL("http://127.0.0.1:8765/kept/mails").openStream())
        {
            JSONArray mails = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // The last element is the newest mail, so a test that sends twice gets its latest
            // link; an empty array makes getJSONObject(-1) throw.
            return mails.getJSONObject(mails.length() - 1).getString("link");
        }
    }

    /** The tapped link reaches the login screen (singleTop) and the e-mail handler checks it. */
    private void openLink(String link)
    {
        // newIntent delivers the link to the existing login screen, the singleTop route, instead
        // of starting a new one.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        // The login hands the link on to the e-mail screen for result; the assertion checks that
        // the URI arrives unchanged.
        Intent check = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(Uri.parse(link), check.getData());
        // Running the e-mail screen with that intent performs the check, and the 300 ms advance
        // lets it finish.
        Robolectric.buildActivity(EmailLoginActivity.class, check).setup();
        TestApp.advance(300);
    }

    @Test
    public void emailLinkLogsIn() throws Exception
    {
        // After a send, the check group shows and names the address, and a toast confirms the
        // mail.
        EmailLoginActivity mail = sendMail("ana@example.org");
        assertEquals(View.VISIBLE, mail.findViewById(R.id.check_group).getVisibility());
        assertTrue(((TextView) mail.findViewById(R.id.check_message)).getText().toString().contains("ana@example.org"));
        assertEquals(context.getString(R.string.email_sent), ShadowToast.getTextOfLatestToast());

        openLink(lastMailLink());

        UserAccount account = UserAccount.getInstance(context);
        assertEquals("ana@example.org", account.getEmail());
        // "e" is the account type stored for an e-mail login, beside "g" and "f" in the Google and
        // Facebook tests.
        assertEquals("e", account.getString("account_type"));
        assertEquals(context.getString(R.string.register_confirm_title), dialogTitle());
        // Confirming the registration dialog finishes the login with RESULT_OK.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
        TestApp.advance(100);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void foreignOrExpiredLinkEndsInItsErrorAndNoAccount() throws Exception
    {
        sendMail("ana@example.org");
        String link = lastMailLink();

        // The regex swaps only the first i value, up to the next &: "...&i=abc&x=1" becomes
        // "...&i=someone-else&x=1", which must give the invalid-link error.
        openLink(link.replaceFirst("&i=[^&]+", "&i=someone-else"));
        assertEquals(context.getString(R.string.register_err_link_invalid_title), dialogTitle());

        // An expiration one millisecond in the past makes the untouched link count as expired.
        context.getSharedPreferences("EMAIL_LOGIN", Context.MODE_PRIVATE).edit()
                .putLong("login_id_expiration_time", System.currentTimeMillis() - 1).apply();
        openLink(link);
        assertEquals(context.getString(R.string.register_err_linkcaducado_title), dialogTitle());
        // Neither rejected link may leave an account behind.
        assertNull(UserAccount.getInstance(context));
    }

    @Test
    public void malformedAddressCannotBeSentAndServerFailureSaysSo()
    {
        EmailLoginActivity mail = Robolectric.buildActivity(EmailLoginActivity.class, tap(R.id.button_mail_login)).setup().get();
        ((EditText) mail.findViewById(R.id.email_text)).setText("ana@example");
        // An address without a dot after the @ keeps the send button disabled, while the full
        // address enables it.
        assertFalse(mail.findViewById(R.id.send_button).isEnabled());

        // With the server stopped, the send must fail and show service_error; 3000 ms lets the
        // failure arrive.
        server.StubServer.stop();
        ((EditText) mail.findViewById(R.id.email_text)).setText("ana@example.org");
        assertTrue(mail.findViewById(R.id.send_button).isEnabled());
        mail.findViewById(R.id.send_button).performClick();
        TestApp.advance(3000);
        assertEquals(context.getString(R.string.service_error), ShadowToast.getTextOfLatestToast());
        // The send group stays visible so the user can try again.
        assertEquals(View.VISIBLE, mail.findViewById(R.id.send_group).getVisibility());
    }

    @Test
    public void googleSignInStoresTheAccount()
    {
        // The address set here is the one the stored Google account is expected to carry.
        System.setProperty("stub.signin.email", "ana@example.org");
        runForResult(tap(R.id.button_google_login), com.google.android.gms.auth.api.signin.internal.SignInHubActivity.class);

        UserAccount account = UserAccount.getInstance(context);
        assertEquals("g", account.getString("account_type"));
        assertEquals("ana@example.org", account.getEmail());
        assertEquals(context.getString(R.string.register_confirm_title), dialogTitle());
    }

    @Test
    public void facebookSignInWithoutMiddleNameStoresTheAccount()
    {
        System.setProperty("stub.signin.email", "luis@example.org");
        System.setProperty("stub.signin.name", "Luis Gil");
        // The name has no middle part; the last_name check asserts that the missing part is not
        // joined in as the text "null".
        runForResult(tap(R.id.button_fb_login), com.facebook.FacebookActivity.class);

        UserAccount account = UserAccount.getInstance(context);
        assertEquals("f", account.getString("account_type"));
        assertEquals("luis@example.org", account.getEmail());
        assertFalse(account.getString("last_name").contains("null"));
        assertEquals(context.getString(R.string.register_confirm_title), dialogTitle());
    }

    @Test
    public void cancelledSignInLeavesTheUserLoggedOut()
    {
        // Without the e-mail property, the sign-in result leaves no account and no dialog, and the
        // login screen stays open.
        runForResult(tap(R.id.button_google_login), com.google.android.gms.auth.api.signin.internal.SignInHubActivity.class);
        assertNull(UserAccount.getInstance(context));
        assertNull(dialogTitle());
        assertFalse(login.isFinishing());
    }

    @Test
    public void termsMustBeTickedAndNoThanksIsOnlyOnRequest()
    {
        // Tapped without ticking the terms: only a warning appears, nothing starts, and
        // loginMessageShowed is saved.
        login.findViewById(R.id.button_google_login).performClick();
        assertEquals(context.getString(R.string.warning), dialogTitle());
        assertNull(shadowOf(login).getNextStartedActivityForResult());
        assertTrue(AppSettings.getPreferences().getBoolean("loginMessageShowed", false));
        // The "no thanks" button is hidden unless the caller asks for it with the extra below.
        assertEquals(View.GONE, login.findViewById(R.id.button_no_thanks).getVisibility());

        // With this extra set to true the button shows, and tapping it closes the screen.
        Intent asked = new Intent(context, LoginActivity.class).putExtra("LoginActivity.EXTRA_ENABLE_NO_THANKS_BUTTON", true);
        LoginActivity prompt = Robolectric.buildActivity(LoginActivity.class, asked).setup().get();
        prompt.findViewById(R.id.button_no_thanks).performClick();
        assertTrue(prompt.isFinishing());
    }

    @Test
    public void settingsOpenLoginAndLogoutClearsTheAccount()
    {
        // The country, data directory and radar database are prepared before the main screen is
        // built.
        AppSettings.setMapCountry("ES");
        RadarDatabase.setCountry("ES");
        new File(AppUtils.dataDir).mkdirs();
        RadarDatabase.getInstance();
        // A saved e-mail account makes the settings offer logout instead of login.
        UserAccount account = new UserAccount();
        account.put("account_type", "e");
        account.put("email", "ana@example.org");
        account.save(context);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.advance(500);
        com.google.android.material.tabs.TabLayout tabs = main.findViewById(R.id.tab_layout);
        // The last tab holds the settings fragment.
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        TestApp.advance(500);
        SettingsFragment settings = TestApp.settings(main.getSupportFragmentManager());

        assertFalse(settings.findPreference("key_login").isVisible());
        Preference logout = settings.findPreference("key_logout");
        assertTrue(logout.isVisible());
        // onPreferenceTreeClick is called directly, as a tap on the preference would.
        settings.onPreferenceTreeClick(logout);
        TestApp.advance(200);
        assertNull(UserAccount.getInstance(context));
        // The account file, spelled "current_acount", must be gone after logout.
        assertFalse(new File(context.getFilesDir(), "current_acount").exists());
        assertEquals(context.getString(R.string.dialog_logout_title), dialogTitle());
        Preference loginEntry = settings.findPreference("key_login");
        assertTrue(loginEntry.isVisible());
        // After logout the login entry is visible again, and tapping it starts LoginActivity for
        // result.
        settings.onPreferenceTreeClick(loginEntry);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
