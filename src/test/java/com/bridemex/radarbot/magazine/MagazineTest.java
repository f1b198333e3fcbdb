/*
 * Robolectric tests of the magazine screens against the stub server, which tearDown starts again
 * after each test. openIndex builds MagazineIndexActivity and waits for the issue list. openIssue
 * taps the row with a given title and builds MagazineBrowserActivity from the intent that tap
 * started, because Robolectric only records the start and does not launch the next activity.
 * Errors are read back through dialogMessage from the latest custom dialog. setUp empties the
 * dialog queue and MagazineRepository's issue map.
 */
package com.bridemex.radarbot.magazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;


import com.bridemex.radarbot.AppSettings;
import com.bridemex.radarbot.AppUtils;
import com.bridemex.radarbot.MainActivity;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.RemoteConfig;
import com.bridemex.radarbot.SettingsFragment;
import com.bridemex.radarbot.TestApp;
import com.bridemex.radarbot.ui.dialog.CustomDialog;
import com.bridemex.radarbot.alert.RadarDatabase;
import com.bridemex.radarbot.user.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The magazine: the list of issues from the server, the reader and its sharing, and the settings entry. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MagazineTest
{
    /**
     * Application context used for the expected strings.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception
    {
        TestApp.setUp();
        // one dialog on screen at a time: the queue must not hold the dialogs of the tests before
        ReflectionHelpers.setStaticField(CustomDialog.class, "currentDialog", null);
        ((java.util.Collection<?>) ReflectionHelpers.getStaticField(CustomDialog.class, "pendingDialogs")).clear();
        // Drops the issues kept by an earlier test so the index asks the server again.
        MagazineRepository.Companion.setMagazineMap(null);
    }

    @After
    public void tearDown() throws Exception
    {
        // Tests that stop the server to force errors rely on this to bring it back for the next
        // test.
        server.StubServer.start();
    }

    private static MagazineIndexActivity openIndex()
    {
        MagazineIndexActivity index = Robolectric.buildActivity(MagazineIndexActivity.class).setup().get();
        // 1000 ms gives the stub server's answer time to fill the list.
        TestApp.advance(1000);
        return index;
    }

    /** Taps the row of the index that shows the given title; returns the reader it opens. */
    private static MagazineBrowserActivity openIssue(MagazineIndexActivity index, String title)
    {
        ListView list = index.findViewById(R.id.list);
        // Only rows already laid out are searched, so the title must be on screen; if no row
        // matches, an AssertionError names it.
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString().equals(title))
            {
                // The tap only records a started intent; the reader is built from it here.
                list.performItemClick(list.getChildAt(i), i, i);
                Intent intent = shadowOf(index).getNextStartedActivity();
                MagazineBrowserActivity reader = Robolectric.buildActivity(MagazineBrowserActivity.class, intent).setup().get();
                TestApp.advance(200);
                return reader;
            }
        throw new AssertionError("no row " + title);
    }

    private static String dialogMessage()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown or the latest one is closed.
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString() : null;
    }

    @Test
    public void indexListsTheServerIssuesInNumberOrder()
    {
        ListView list = openIndex().findViewById(R.id.list);
        // The stub server returns three issues; the loop checks that each number is larger than
        // the one before, starting from 0.
        assertEquals(3, list.getAdapter().getCount());
        int last = 0;
        for (int i = 0; i < 3; i++)
        {
            Magazine issue = (Magazine) list.getAdapter().getItem(i);
            assertTrue(issue.getNumber() > last);
            last = issue.getNumber();
        }
        // Rows follow the adapter, so the lowest-numbered issue, Before the trip, comes first.
        assertEquals("Before the trip", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void readerLoadsTheIssuePageAndOpensLinksOutside()
    {
        MagazineBrowserActivity reader = openIssue(openIndex(), "Speed limits explained");
        WebView page = reader.findViewById(R.id.webView);
        // The reader page is the issue id on the endpoint's magazine.php, plus the device's
        // language code and app=1.
        assertEquals(RemoteConfig.EndpointConfig.getWsRadarbotCloudfrontEndpoint() + "/magazine/magazine.php?rb_magazine_id=rbm-2024-05&lang="
                + context.getString(R.string.language_code) + "&app=1", shadowOf(page).getLastLoadedUrl());
        // Opened from the index, the reader shows share at once, unlike the case opened by id.
        assertEquals(View.VISIBLE, reader.findViewById(R.id.button_share).getVisibility());

        // Calls the WebView client directly, as if the page followed a link to another site.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://example.org/story");
        Intent outside = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        // The link leaves the app as an ACTION_VIEW intent for the same address.
        assertEquals(Uri.parse("https://example.org/story"), outside.getData());
    }

    @Test
    public void shareSendsTheImageSummaryAndLink()
    {
        MagazineBrowserActivity reader = openIssue(openIndex(), "Speed limits explained");
        reader.findViewById(R.id.button_share).performClick();
        // 2000 ms lets the share image download before the chooser starts.
        TestApp.advance(2000);

        Intent chooser = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent that carries the issue's details.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Speed limits explained", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith("How limits change"));
        // The text ends with the issue link, without the language and app parameters the reader
        // uses, followed by a newline.
        assertTrue(text.endsWith("/magazine/magazine.php?rb_magazine_id=rbm-2024-05\n"));
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is shared as a file Uri, and that file must not be empty.
        assertTrue(new File(image.getPath()).length() > 0);
    }

    @Test
    public void readerOpenedByIdShowsShareOnceTheServerNamesTheIssue()
    {
        android.app.Activity from = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // open starts the reader with only an issue id.
        MagazineBrowserActivity.open(from, "rbm-2024-06");
        Intent intent = shadowOf(from).getNextStartedActivity();
        MagazineBrowserActivity reader = Robolectric.buildActivity(MagazineBrowserActivity.class, intent).setup().get();
        // Until the server names the issue, share is kept invisible rather than gone.
        assertEquals(View.INVISIBLE, reader.findViewById(R.id.button_share).getVisibility());
        TestApp.advance(1000);
        // After 1000 ms the server has answered and share is shown.
        assertEquals(View.VISIBLE, reader.findViewById(R.id.button_share).getVisibility());
    }

    @Test
    public void serverDownShowsTheErrorAndOkClosesTheIndex()
    {
        server.StubServer.stop();
        // Built here instead of with openIndex so the wait can be 3000 ms for the failed request.
        MagazineIndexActivity index = Robolectric.buildActivity(MagazineIndexActivity.class).setup().get();
        TestApp.advance(3000);
        assertEquals(context.getString(R.string.service_error), dialogMessage());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Pressing OK on the error finishes the index activity.
        dialog.findViewById(R.id.dialog_positive_button).performClick();
        assertTrue(index.isFinishing());
    }

    @Test
    public void shareWithoutTheImageShowsTheError() throws Exception
    {
        MagazineBrowserActivity reader = openIssue(openIndex(), "Driving in the heat");
        // The server is stopped only after the reader is open, so only the image request made for
        // share fails.
        server.StubServer.stop();
        reader.findViewById(R.id.button_share).performClick();
        TestApp.advance(3000);
        assertEquals(context.getString(R.string.service_error), dialogMessage());
    }

    @Test
    public void settingsEntryAsksToSignInFirst()
    {
        // Country, database and data directory are set as the start screen would leave them,
        // before MainActivity reads them.
        AppSettings.setMapCountry("ES");
        RadarDatabase.setCountry("ES");
        new File(AppUtils.dataDir).mkdirs();
        RadarDatabase.getInstance();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.advance(500);
        com.google.android.material.tabs.TabLayout tabs = main.findViewById(R.id.tab_layout);
        // Settings is the last tab.
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        TestApp.advance(500);
        SettingsFragment settings = TestApp.settings(main.getSupportFragmentManager());

        // Called directly, as a tap on the magazine entry would call it.
        settings.onPreferenceTreeClick(settings.findPreference("key_magazine"));
        TestApp.advance(200);
        // With no user signed in, the entry asks to register first.
        assertEquals(context.getString(R.string.msg_register_magazine_text), dialogMessage());
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView signIn = dialog.findViewById(R.id.dialog_positive_button);
        assertEquals(context.getString(R.string.magazine_not_registered_button), signIn.getText().toString());
        signIn.performClick();
        // LoginActivity is started for a result, not with a plain start.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
