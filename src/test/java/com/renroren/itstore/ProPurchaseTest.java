/*
 * Tests the paid path of the pro upgrade under Robolectric, with the PaidStore shadow standing in
 * for ItStore so that every purchase succeeds. The shadow's static owned set is shared by all
 * tests, and setUp empties it together with CustomDialog's queue. Each test builds a real activity
 * or calls the purchase code directly. It then moves the clock with TestApp.advance so that work
 * posted to the main looper runs. Finally it checks AppUtils.isFreeVersion or the title of the
 * dialog on screen.
 */
package com.renroren.itstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.bridemex.radarbot.AppSettings;
import com.bridemex.radarbot.AppUtils;
import com.bridemex.radarbot.MainActivity;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.TestApp;
import com.bridemex.radarbot.ui.dialog.CustomDialog;
import com.bridemex.radarbot.alert.RadarDatabase;
import com.bridemex.radarbot.gopro.GoProActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/** The paid side of the pro upgrade (the store made paid by the test): the go-pro screen, the re-check, the register prompt. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = ProPurchaseTest.PaidStore.class)
public class ProPurchaseTest
{
    /** The store as a paid one answers: every purchase completes and is owned. */
    @Implements(ItStore.class)
    public static class PaidStore
    {
        /**
         * SKUs bought through the shadowed purchase; being static, it outlives each test unless
         * setUp clears it.
         */
        static final Set<String> owned = new HashSet<>();

        @Implementation
        protected static void purchase(Activity activity, String sku, ItStore.OnResultListener listener)
        {
            // The SKU is recorded at once, but the listener only hears OK later, when the main
            // looper runs, so a test must advance time before checking.
            owned.add(sku);
            // The store handed to the listener is whatever ItStore's static instance field holds
            // at purchase time, read by reflection.
            ItStore store = ReflectionHelpers.getStaticField(ItStore.class, "instance");
            if (listener != null)
                new Handler(Looper.getMainLooper()).post(() -> listener.onResult(store, ItStore.OK));
        }

        /**
         * An owned SKU is answered with the SKU string itself as the purchase object; anything
         * else gives null.
         */
        @Implementation
        protected Object getPurchase(String sku)
        {
            return owned.contains(sku) ? sku : null;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception
    {
        TestApp.setUp();
        // one dialog on screen at a time: the queue must not hold the dialogs of the tests before
        ReflectionHelpers.setStaticField(CustomDialog.class, "currentDialog", null);
        ((java.util.Collection<?>) ReflectionHelpers.getStaticField(CustomDialog.class, "pendingDialogs")).clear();
        // Without this, an upgrade bought in an earlier test would already count as owned here.
        PaidStore.owned.clear();
    }

    /** This class runs in a sandbox of its own (its shadow): its server must not hold the port for the others. */
    @After
    public void tearDown()
    {
        server.StubServer.stop();
    }

    /**
     * Gives null when no dialog was shown or the latest one is no longer showing; otherwise it
     * gives the text of its dialog_title view.
     */
    private static String dialogTitle()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString() : null;
    }

    @Test
    public void buyOnTheGoProScreenMakesProCongratulatesAndCloses()
    {
        GoProActivity activity = Robolectric.buildActivity(GoProActivity.class).setup().get();
        TestApp.advance(200);
        activity.findViewById(R.id.button_buy).performClick();
        // Lets the OK posted by the shadowed purchase reach the go-pro screen before the checks
        // below.
        TestApp.advance(500);

        assertFalse(AppUtils.isFreeVersion());
        assertEquals(context.getString(R.string.congratulation), dialogTitle());
        // Pressing the positive button of the congratulation dialog is what is expected to finish
        // the go-pro screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
        TestApp.advance(100);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenFindsAnUpgradeBoughtBefore()
    {
        // With a null activity and listener the shadow only records the SKU, so nothing in the app
        // hears of the purchase yet.
        ItStore.purchase(null, context.getString(R.string.sku_pro_upgrade), null);
        TestApp.advance(100);
        // Owning the SKU alone does not make the app pro; the go-pro screen's re-check on start
        // must find it first.
        assertTrue(AppUtils.isFreeVersion());

        Robolectric.buildActivity(GoProActivity.class).setup();
        TestApp.advance(200);
        assertFalse(AppUtils.isFreeVersion());
    }

    @Test
    public void upgradeWithoutAccountPromptsToRegister()
    {
        // Prepares the country, data folder and radar database that the main screen is built on in
        // this test.
        AppSettings.setMapCountry("ES");
        RadarDatabase.setCountry("ES");
        new File(AppUtils.dataDir).mkdirs();
        RadarDatabase.getInstance();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.advance(500);

        // With no account signed in, the purchase is expected to stop at the register prompt
        // rather than complete.
        AppUtils.buyProduct(main, context.getString(R.string.sku_pro_upgrade), "test", null);
        TestApp.advance(500);
        assertEquals(context.getString(R.string.popup_register_title), dialogTitle());
    }
}
