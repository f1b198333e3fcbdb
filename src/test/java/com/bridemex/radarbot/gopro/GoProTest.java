/*
 * Robolectric tests of the go-pro screens, driven by remote config values written straight into
 * the Firebase Remote Config instance. remote puts a key into that instance's value map and clears
 * both caches in front of it, so the next read of GoProConfig or of the dialog style sees the new
 * value. open builds GoProActivity through its full start-up and then advances 200 ms. screen then
 * picks up the fragment placed in the content view, whose class depends on gopro_style. The
 * purchase is followed only as far as the app staying free, and the end-of-trip prompt is checked
 * through the finishtrip_alert preference and AppUtils.isEndTravelAlertShowing.
 */
package com.bridemex.radarbot.gopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.bridemex.radarbot.AppSettings;
import com.bridemex.radarbot.AppUtils;
import com.bridemex.radarbot.MainActivity;
import com.bridemex.radarbot.RadarMapFragment;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.RemoteConfig;
import com.bridemex.radarbot.TestApp;
import com.bridemex.radarbot.ui.dialog.CustomDialog;
import com.bridemex.radarbot.gopro.dialogs.GoProDialogFactory;
import com.bridemex.radarbot.gopro.dialogs.GoProIconsDialog;
import com.bridemex.radarbot.gopro.dialogs.GoProListDialog;
import com.bridemex.radarbot.gopro.dialogs.GoProRobotDialog;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The go-pro screens chosen by remote config, their features, the purchase (unpaid here) and the prompts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class GoProTest
{
    /**
     * The colour keys appended to each gopro_config JSON after its style.
     */
    private static final String COLOURS = "\"gopro_background_color\":\"#123456\",\"gopro_frame_list_background_color\":\"#F2F2F2\","
            + "\"gopro_button_back_color\":\"#D32F2F\",\"gopro_button_shadow_color\":\"#8E2020\",\"gopro_button_text_color\":\"#FFFFFF\"";

    @Before
    public void setUp() throws Exception
    {
        TestApp.setUp();
        // one dialog on screen at a time: the queue must not hold the dialogs of the tests before
        ReflectionHelpers.setStaticField(CustomDialog.class, "currentDialog", null);
        ((java.util.Collection<?>) ReflectionHelpers.getStaticField(CustomDialog.class, "pendingDialogs")).clear();
        // The parsed go-pro config is cached statically, so without this a config from an earlier
        // test would be reused.
        ReflectionHelpers.setStaticField(RemoteConfig.GoProConfig.class, "cachedConfig", null);
    }

    /** A remote-config value as the server would give it. */
    static void remote(String key, String value)
    {
        // Writes into the remote config's in-memory map instead of fetching, so the value is
        // visible at once.
        Map<String, String> values = ReflectionHelpers.getField(FirebaseRemoteConfig.getInstance(), "values");
        values.put(key, value);
        // RemoteConfig keeps its own cache of values it has read; clearing it and cachedConfig
        // sends the next read back to the map.
        ReflectionHelpers.<Map<String, Object>>getField(RemoteConfig.getInstance(), "cache").clear();
        ReflectionHelpers.setStaticField(RemoteConfig.GoProConfig.class, "cachedConfig", null);
    }

    static GoProActivity open()
    {
        // setup runs create, start and resume, so the fragment is attached before the test looks
        // for it.
        GoProActivity activity = Robolectric.buildActivity(GoProActivity.class).setup().get();
        TestApp.advance(200);
        return activity;
    }

    static GoProBaseFragment screen(GoProActivity activity)
    {
        // The go-pro fragment is added in place of the activity's content view.
        return (GoProBaseFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void eachRemoteStyleShowsItsScreenWithFeaturesAndBuyButton()
    {
        // Pairs of a gopro_style value and the fragment it must open; the unknown gopro_other
        // falls back to the static screen.
        Object[][] styles = {{"gopro_robot", GoProRobotFragment.class}, {"gopro_legacy", GoProLegacyFragment.class},
                {"gopro_paginated", GoProPaginatedFragment.class}, {"gopro_compare", GoProCompareFragment.class},
                {"gopro_static", GoProStaticFragment.class}, {"gopro_other", GoProStaticFragment.class}};
        for (Object[] style : styles)
        {
            remote("gopro_config", "{\"gopro_style\":\"" + style[0] + "\"," + COLOURS + "}");
            GoProActivity activity = open();
            GoProBaseFragment screen = screen(activity);
            // The style is the assertion message, so a failure names the style that broke.
            assertEquals((String) style[0], style[1], screen.getClass());
            View buy = activity.findViewById(R.id.button_buy);
            assertTrue((String) style[0], buy.isShown());
            assertNotNull(activity.findViewById(R.id.price_description_text));
            ListView list = activity.findViewById(R.id.list);
            ViewPager pager = activity.findViewById(R.id.view_pager);
            // Only some screens have a list or a pager, so each check runs just when that view
            // exists.
            if (list != null) assertTrue((String) style[0], list.getAdapter().getCount() > 0);
            // The pager holds one page per feature that loadFeatures(2, true) returns for this
            // screen.
            if (pager != null) assertEquals(screen.loadFeatures(2, true).size(), pager.getAdapter().getCount());
        }
        // an empty or broken config opens the default screen
        remote("gopro_config", "");
        // The empty value cannot be parsed, and the static screen is chosen just as for an unknown
        // style.
        assertEquals(GoProStaticFragment.class, screen(open()).getClass());
        // the themed screens take the config's colours
        remote("gopro_config", "{\"gopro_style\":\"gopro_robot\"," + COLOURS + "}");
        View root = screen(open()).getView();
        // The robot screen's root background is the config's gopro_background_color.
        assertEquals(Color.parseColor("#123456"), ((ColorDrawable) root.getBackground()).getColor());
    }

    @Test
    public void featuresFollowTheRemoteOrderAndProOnlyDropsFreeOnes()
    {
        GoProBaseFragment screen = screen(open());
        List<String> all = keys(screen.loadFeatures(1, false));
        assertEquals(Arrays.asList(screen.getResources().getStringArray(R.array.gopro_feature_ids)), all);
        // Passing true leaves out the features free users already have, such as radar_warnings.
        assertFalse(keys(screen.loadFeatures(1, true)).contains("radar_warnings"));

        // The new order is read on the next loadFeatures call, since remote dropped the cached
        // config.
        remote("gopro_config", "{\"gopro_style\":\"gopro_static\",\"gopro_features_order\":[\"night_themes\",\"nothing\",\"no_ads\"]," + COLOURS + "}");
        // The unknown id nothing is skipped, and the rest keep the remote order.
        assertEquals(Arrays.asList("night_themes", "no_ads"), keys(screen.loadFeatures(1, false)));
    }

    private static List<String> keys(List<GoProFeature> features)
    {
        List<String> keys = new ArrayList<>();
        for (GoProFeature feature : features) keys.add(feature.key);
        return keys;
    }

    @Test
    public void buyLeavesTheAppFreeAndTheScreenOpen()
    {
        GoProActivity activity = open();
        // The buy button starts the purchase; the test waits 500 ms for it to settle.
        activity.findViewById(R.id.button_buy).performClick();
        TestApp.advance(500);

        // No purchase completes here, so the app stays free, the screen stays open and no dialog
        // is left showing.
        assertTrue(AppUtils.isFreeVersion());
        assertFalse(activity.isFinishing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog == null || !dialog.isShowing());
    }

    @Test
    public void promptDialogFollowsTheRemoteStyleAndSeeMoreOpensTheScreen()
    {
        GoProActivity activity = open();
        // The factory reads gopro_dialog_style on each call, so one activity can check all three
        // results.
        remote("gopro_dialog_style", "gopro_dialog_icons");
        assertEquals(GoProIconsDialog.class, GoProDialogFactory.createDialog(activity, null).getClass());
        remote("gopro_dialog_style", "other");
        // An unknown style gives the robot dialog.
        assertEquals(GoProRobotDialog.class, GoProDialogFactory.createDialog(activity, null).getClass());
        remote("gopro_dialog_style", "gopro_dialog_list");
        Dialog dialog = GoProDialogFactory.createDialog(activity, null);
        assertEquals(GoProListDialog.class, dialog.getClass());

        // the end-of-trip prompt: see more opens the go-pro screen and ends the prompt
        AppUtils.setPreference("finishtrip_alert", true);
        // With finishtrip_alert set, this prompt counts as the end-of-trip one, and the asserts
        // below check that leaving it clears that state.
        dialog.show();
        TestApp.advance(100);
        // as wide as the other dialogs: most of the 360 px screen
        assertTrue(dialog.getWindow().getDecorView().getWidth() > 300);
        dialog.findViewById(R.id.see_more_link).performClick();
        assertFalse(dialog.isShowing());
        // The started intent is read from the activity the dialog was created with.
        assertEquals(GoProActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(AppUtils.isEndTravelAlertShowing());
    }

    @Test
    public void promptBuyStaysFreeAndCancelEndsTheTripAlert()
    {
        GoProActivity activity = open();
        remote("gopro_dialog_style", "gopro_dialog_list");
        AppUtils.setPreference("finishtrip_alert", true);
        Dialog dialog = GoProDialogFactory.createDialog(activity, null);
        dialog.show();
        // Buy closes the prompt but, with no purchase completed, leaves the app free.
        dialog.findViewById(R.id.button_buy).performClick();
        TestApp.advance(300);
        assertFalse(dialog.isShowing());
        assertTrue(AppUtils.isFreeVersion());

        // The flag is set again before the second prompt so that close can be seen to clear it.
        AppUtils.setPreference("finishtrip_alert", true);
        dialog = GoProDialogFactory.createDialog(activity, null);
        dialog.show();
        // close_button is the cancel path of the prompt.
        dialog.findViewById(R.id.close_button).performClick();
        TestApp.advance(100);
        assertFalse(dialog.isShowing());
        assertFalse(AppUtils.isEndTravelAlertShowing());
    }

    @Test
    public void endOfTripPromptOpensFromTheMap()
    {
        // Gives the map a country before MainActivity is built.
        AppSettings.setMapCountry("ES");
        org.robolectric.android.controller.ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TestApp.advance(500);
        // A static request on the map fragment; the prompt appears within the next 100 ms.
        RadarMapFragment.requestFinishTripAlert();
        TestApp.advance(100);

        assertTrue(RadarMapFragment.isDialogShowing());
        // The map's end-of-trip prompt is the list-style go-pro dialog.
        assertEquals(GoProListDialog.class, ShadowDialog.getLatestDialog().getClass());
        assertTrue(AppUtils.isEndTravelAlertShowing());
        // The activity is taken down explicitly because the test holds its controller.
        main.pause().stop().destroy();
    }
}
