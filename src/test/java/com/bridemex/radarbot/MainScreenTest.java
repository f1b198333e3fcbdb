/*
 * Runs MainActivity under StartupTest.FreshApp and checks the main screen's five tabs, tab
 * selection, the exit dialog that Back opens, Back inside a tab's own pages, and a start that no
 * app handles. setUp leaves the state the splash would leave: an ES map country with its database
 * loaded and the tutorial marked as seen. It then builds the activity and advances 500 ms. The
 * helpers find a tab's fragment by class, select it through its tab view, and open the exit dialog
 * with Back.
 */
package com.bridemex.radarbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bridemex.radarbot.alert.RadarDatabase;
import com.bridemex.radarbot.recorder.RecorderFragment;
import com.bridemex.radarbot.ui.dialog.CustomDialog;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The main screen behind the licence check: its tabs, switching them, and Back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", application = StartupTest.FreshApp.class)
public class MainScreenTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception
    {
        TestApp.setUp();
        // as the splash leaves it: a country and its database; the tutorial was seen
        AppSettings.setMapCountry("ES");
        // Loads the database before the activity is built, so the screen starts with its radars
        // available.
        RadarDatabase.getInstance();
        // Stores 3 as the viewed tutorial version. apply writes to the in-memory preferences
        // before the activity reads them.
        app.getSharedPreferences("TUTORIAL", 0).edit().putInt("viewedTutorialVersion", 3).apply();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work the activity posted while being built, so the tabs and pages are in place.
        TestApp.advance(500);
    }

    private <T extends Fragment> T tab(Class<T> type)
    {
        // Returns the first fragment of that class held by the activity's fragment manager, and
        // fails the test when there is none.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return type.cast(f);
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    private void select(Fragment tab)
    {
        // The tab index is the page position the adapter reports for the fragment. Clicking the
        // tab's own view goes through the same path as a user's tap, and the 500 ms advance lets
        // the page switch settle.
        activity.tabLayout.getTabAt(activity.viewPager.getAdapter().getItemPosition(tab)).view.performClick();
        TestApp.advance(500);
    }

    private CustomDialog exitDialog()
    {
        activity.onBackPressed();
        TestApp.advance(200);
        // Back on the main screen opens the exit dialog, which is the latest dialog once 200 ms
        // have run.
        return (CustomDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void mainScreenShowsItsFiveTabsWithIcons()
    {
        assertEquals(5, activity.tabLayout.getTabCount());
        for (int i = 0; i < 5; i++)
            assertNotNull(activity.tabLayout.getTabAt(i).getIcon());
        assertEquals(activity.getString(R.string.tab_radars_name), activity.tabLayout.getTabAt(0).getContentDescription());
        assertEquals(0, activity.viewPager.getAdapter().getItemPosition(tab(RadarMapFragment.class)));
        // The page order is radars, user alerts, recorder, cameras, settings.
        assertEquals(1, activity.viewPager.getAdapter().getItemPosition(tab(UserAlertsActivity.class)));
        assertEquals(2, activity.viewPager.getAdapter().getItemPosition(tab(RecorderFragment.class)));
        assertEquals(3, activity.viewPager.getAdapter().getItemPosition(tab(CamerasActivity.class)));
        assertEquals(4, activity.viewPager.getAdapter().getItemPosition(tab(HomeNavigationFragment.class)));
    }

    @Test
    public void tappingATabShowsItsScreen()
    {
        select(tab(RecorderFragment.class));
        assertEquals(2, activity.viewPager.getCurrentItem());
        select(tab(HomeNavigationFragment.class));
        assertEquals(4, activity.viewPager.getCurrentItem());
        // Selecting the settings tab records an analytics event named show_settings.
        assertTrue(FirebaseAnalytics.getInstance(app).events.stream().anyMatch(e -> "show_settings".equals(e.first)));
        select(tab(RadarMapFragment.class));
        assertEquals(0, activity.viewPager.getCurrentItem());
    }

    @Test
    public void backOnTheMainScreenOffersToKeepWarningInTheBackground()
    {
        CustomDialog dialog = exitDialog();
        assertEquals(activity.getString(R.string.text_exit_gps), ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        // a button whose text is set to none is hidden
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, 0, null);
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_negative_button).getVisibility());
        // The positive button moves the task to the back and does not finish the activity, so
        // warnings can go on in the background.
        dialog.findViewById(R.id.dialog_positive_button).performClick();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void stopInTheExitDialogStopsTheRadarAndCloses()
    {
        // The negative button stops GPSTracker and finishes the activity.
        exitDialog().findViewById(R.id.dialog_negative_button).performClick();
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(GPSTracker.class.getName(), stopped.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backInsideATabGoesBackAPageBeforeAskingToExitAndReselectingGoesToItsFirstPage()
    {
        HomeNavigationFragment settings = tab(HomeNavigationFragment.class);
        select(settings);
        // The last dialog before Back. If Back had opened the exit dialog, the latest dialog would
        // differ from this one.
        Dialog before = ShadowDialog.getLatestDialog();
        // Two pages are pushed inside the settings tab. After one Back, the tab's back stack holds
        // 2 entries.
        settings.showChildFragment(new Fragment());
        settings.showChildFragment(new Fragment());
        TestApp.advance(500);
        activity.onBackPressed();
        TestApp.advance(500);
        assertEquals(2, settings.getChildFragmentManager().getBackStackEntryCount());
        assertEquals("no exit dialog", before, ShadowDialog.getLatestDialog());
        // The page that Back uncovers is marked visible to the user.
        assertTrue(settings.getCurrentFragment().getUserVisibleHint());

        // Selecting the tab that is already selected returns it to its first page,
        // SettingsFragment, which is again marked visible.
        select(settings);
        assertTrue(settings.getCurrentFragment() instanceof SettingsFragment);
        assertTrue(settings.getCurrentFragment().getUserVisibleHint());
    }

    @Test
    public void aStartThatNoAppTakesLeavesTheScreenTouchable()
    {
        // With activity checking on, a start that no activity resolves throws
        // ActivityNotFoundException.
        shadowOf(app).checkActivities(true);
        assertThrows(ActivityNotFoundException.class, () -> activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("nosuchapp://x"))));
        // After the failed start, the window does not carry FLAG_NOT_TOUCHABLE, so the screen
        // still takes touches.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }
}
