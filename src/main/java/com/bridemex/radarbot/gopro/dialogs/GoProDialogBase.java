/*
 * Base class for the go-pro dialogs: it builds the dialog from the view a subclass returns and
 * wires the close, buy, see-more and cancel behavior. onCreate runs initViews. initViews inflates
 * the content through createContentView, calls the onContentViewReady hook, then attaches
 * listeners to views it finds by id. A layout listener compares the current orientation with the
 * one stored at the last build, and when they differ it rebuilds the whole content. Cancelling,
 * through the close button or a tap on the content root, logs the action and may show the
 * interstitial ad, but only while the end-travel alert is showing.
 */
package com.bridemex.radarbot.gopro.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.google.android.gms.ads.InterstitialAd;
import com.renroren.util.Logger;
import com.bridemex.radarbot.AppUtils;
import com.bridemex.radarbot.BaseActivity;
import com.bridemex.radarbot.BuildFlags;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.firebaseNotification.AnalyticsEvents;
import com.bridemex.radarbot.gopro.GoProActivity;

public abstract class GoProDialogBase extends Dialog {

    /**
     * May be null; the cancel listener checks for null before using it.
     */
    private final InterstitialAd interstitialAd;

    private View contentView;
    /**
     * Orientation recorded at the last build, compared by layoutListener to decide whether to
     * rebuild.
     */
    private int orientation;

    public GoProDialogBase(Context context, InterstitialAd interstitialAd) {
        super(context, R.style.AppTheme_Dialog_GoPro);
        this.interstitialAd = interstitialAd;
    }

    /**
     * Called on every build, including after rotation, so it must return a new view each time;
     * initViews uses close_button and price_description_text without a null check, so the layout
     * needs both.
     */
    protected abstract View createContentView();
    /**
     * Runs after setContentView and before the shared listeners are attached, so a subclass can
     * look up views in the new content here.
     */
    protected void onContentViewReady() {

    }

    private View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // cancel() rather than dismiss() so that cancelListener runs and the ad may be shown.
            cancel();
        }
    };

    private View.OnClickListener buyListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // dismiss() does not fire the OnCancelListener, so buying never shows the
            // interstitial.
            dismiss();
            AppUtils.logEndTravelAlertAction("gopro", true);
            AppUtils.buyProduct(BaseActivity.getActivity(), getContext().getString(R.string.sku_pro_upgrade), "end_travel_alert", null);
        }
    };

    private View.OnClickListener seeMoreListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AppUtils.logEndTravelAlertAction("info", true);
            dismiss();
            getContext().startActivity(new Intent(getContext(), GoProActivity.class));
        }
    };

    private DialogInterface.OnCancelListener cancelListener = new OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
            if (AppUtils.isEndTravelAlertShowing()) {
                AppUtils.logEndTravelAlertAction("cancel", true);
                if(interstitialAd != null && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                    AnalyticsEvents.logAdWatched(getContext(),interstitialAd.getMediationAdapterClassName());
                }
            }
        }
    };

    private View.OnLayoutChangeListener layoutListener =  new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            int nextOrientation = getContext().getResources().getConfiguration().orientation;
            if (nextOrientation != orientation) {
                // Posted so the rebuild runs after the current layout pass instead of replacing
                // the content view from inside its own layout callback.
                v.post(new Runnable() {
                    @Override
                    public void run() {
                        initViews();
                    }
                });
            }
        }
    };

    private void initViews() {

        if (BuildFlags.DEBUG_BUILD) Logger.logVerbose("GoProDialogBase", "init()");
        // Stored before building, so the new view's first layout sees the same orientation and
        // does not trigger another rebuild.
        orientation = getContext().getResources().getConfiguration().orientation;

        if (contentView != null) {
            // Detaches the listener from the view being replaced, so the old view cannot trigger a
            // rebuild.
            contentView.removeOnLayoutChangeListener(layoutListener);
        }

        contentView = createContentView();
        setContentView(contentView);

        onContentViewReady();

        findViewById(R.id.close_button).setOnClickListener(closeListener);

        // Seccion compra
        AppCompatButton buy = findViewById(R.id.button_buy);
        if (buy != null) { // Puede no existir
            buy.setOnClickListener(buyListener);
        }

        TextView priceTxt = findViewById(R.id.price_description_text);
        priceTxt.setText(AppUtils.getPriceDescription());

        // Seccion enlace
        TextView seeMore = findViewById(R.id.see_more_link);
        if (seeMore != null) { // puede no existir
            seeMore.setOnClickListener(seeMoreListener);
            seeMore.setPaintFlags(seeMore.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }

        // A tap anywhere on the content root that is not taken by a child cancels the dialog, as
        // the close button does.
        contentView.setOnClickListener(closeListener);
        contentView.addOnLayoutChangeListener(layoutListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        // Set after the first build; the listener stays in place across rebuilds because it
        // belongs to the dialog, not the view.
        setOnCancelListener(cancelListener);
    }
}
