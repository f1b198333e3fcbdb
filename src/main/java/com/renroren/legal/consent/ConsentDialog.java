/*
 * Builds and runs an AlertDialog that asks for ad consent, using one of three button layouts
 * picked by the low four bits of the options' dialog type, plus buy buttons when bit 0x10 is set.
 * The constructor inflates and wires everything, so show only has to display it. Button handlers
 * either switch between four stacked pages or record a status and dismiss. The single dismiss
 * listener then writes that status into ConsentManager's shared ConsentInformation and passes it,
 * with the ad-free flag, to the callback.
 */
package com.renroren.legal.consent;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.gridlayout.widget.GridLayout;

import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.renroren.legal.R;
import com.renroren.legal.util.AnalyticsLogger;
import com.renroren.legal.util.ConsentViewHelper;
import com.renroren.legal.util.DialogUtils;

import java.util.List;

public class ConsentDialog {
    private final ConsentOptions config;
    private final Context context;
    private final ConsentCallback callback;
    private AlertDialog dialog;
    private GridLayout providersLayout;

    /**
     * Indexed by page number: 0 main, 1 privacy, 2 full-mode non-personalized, 3 split-mode
     * no-thanks; the showPage calls depend on this order.
     */
    private View[] pageViews;

    /**
     * Reported on dismiss; it starts as the stored status, so a cancel without any button press
     * reports the previous answer unchanged.
     */
    private ConsentStatus status;
    /**
     * Set to true only by the two buy handlers, through dismissUnknown; reset to false each time
     * the dialog is built.
     */
    private boolean prefersAdFree;

    /**
     * The partners link switches to the privacy page (index 1) inside the dialog instead of
     * leaving it.
     */
    private View.OnClickListener showPrivacyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AnalyticsLogger.logEvent(context, "show_privacy");
            showPage(1, true);
        }
    };
    /**
     * Shared by every provider link; the URL comes from the view tag set while the provider list
     * is filled.
     */
    private View.OnClickListener partnerClickListener = v -> onPartnerLinkClick(v);
    private View.OnClickListener privacyUrlListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AnalyticsLogger.logEvent(context, "show_privacy_url");
            openUrl(config.privacyUrl);
        }
    };

    /**
     * Resolves the consentDialogTheme attribute from the caller's theme, following references to a
     * style resource id; if the theme does not define it, the library's ConsentDialog style is
     * used.
     */
    public static int resolveDialogTheme(Context context) {
        TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(R.attr.consentDialogTheme, tv, true)) {
            return tv.resourceId;
        }
        return R.style.ConsentDialog;
    }

    /**
     * Instances come only from ConsentDialogBuilder. A missing callback is replaced by the no-op
     * base class, so onDialogDismiss can call it without a null check.
     */
    private ConsentDialog(ConsentDialogBuilder builder) {
        this.config = builder.config;
        this.context = config.context;
        this.callback = builder.callback != null ? builder.callback : new ConsentCallback();

        // The whole dialog is built here, before show is ever called.
        createDialog();
    }

    private void createDialog() {
        ConsentInformation consentInfo = ConsentManager.getInstance(context).getConsentInformation();
        status = consentInfo.getConsentStatus();
        prefersAdFree = false;

        // The same theme is used for inflating the layout and for the AlertDialog, so both match.
        int theme = resolveDialogTheme(context);
        ContextThemeWrapper themeContext = new ContextThemeWrapper(context, theme);

        View layout = LayoutInflater.from(themeContext).inflate(R.layout.dialog_consent, null);

        pageViews = new View[] {
                layout.findViewById(R.id.consent_page_main),
                layout.findViewById(R.id.consent_page_privacy),
                layout.findViewById(R.id.consent_page_full_np),
                layout.findViewById(R.id.consent_page_split_no_thanks)
        };

        // Starts on the main page with the other three hidden.
        showPage(0, false);

        // Example: dialogType 0x12 gives mode 2 (split) with buy buttons; 0x03 gives exclusive
        // mode without them. A mode outside 1 to 3 hides all three button groups.
        int dialogMode = config.dialogType & 0x0F;
        boolean supportInAppPurchases = (config.dialogType & 0x10) != 0;

        // full mode
        layout.findViewById(R.id.consent_buttons_full).setVisibility(dialogMode == 1 ? View.VISIBLE : View.GONE);
        layout.findViewById(R.id.consent_button_full_personalized).setOnClickListener(onClickView -> onFullPersonalizedClick(onClickView));
        layout.findViewById(R.id.consent_button_full_non_personalized).setOnClickListener(onClickView -> onFullNonPersonalizedClick(onClickView));
        View buy = layout.findViewById(R.id.consent_button_full_buy);
        buy.setOnClickListener(onClickView -> onFullBuyClick(onClickView));
        buy.setVisibility(supportInAppPurchases ? View.VISIBLE : View.GONE);

        TextView np_info = layout.findViewById(R.id.consent_split_np_info);
        // The info text on the no-thanks page switches to its _noiap variant when purchases are
        // off.
        np_info.setText(supportInAppPurchases ? R.string.consent_split_np_info : R.string.consent_split_np_info_noiap);

        // split mode
        layout.findViewById(R.id.consent_buttons_split).setVisibility(dialogMode == 2 ? View.VISIBLE : View.GONE);
        layout.findViewById(R.id.consent_button_split_yes).setOnClickListener(onClickView -> onSplitYesClick(onClickView));
        layout.findViewById(R.id.consent_button_split_no).setOnClickListener(onClickView -> onSplitNoClick(onClickView));
        View noThanksBuy = layout.findViewById(R.id.consent_button_split_buy);
        noThanksBuy.setOnClickListener(onClickView -> onSplitNoThanksProClick(onClickView));
        noThanksBuy.setVisibility(supportInAppPurchases ? View.VISIBLE : View.GONE);
        layout.findViewById(R.id.consent_button_split_non_personalized).setOnClickListener(onClickView -> onSplitNoThanksNonPersonalizedClick(onClickView));
        layout.findViewById(R.id.consent_button_split_personalized).setOnClickListener(onClickView -> onSplitNoThanksPersonalizedClick(onClickView));

        // exclusive mode
        layout.findViewById(R.id.consent_buttons_exclusive).setVisibility(dialogMode == 3 ? View.VISIBLE : View.GONE);
        layout.findViewById(R.id.consent_button_exclusive_accept).setOnClickListener(onClickView -> onExclusiveAcceptClick(onClickView));

        // hidden
        layout.findViewById(R.id.consent_button_privacy_back).setOnClickListener(onClickView -> onPrivacyBackClick(onClickView));
        // These buttons sit on the secondary pages, which stay hidden until showPage selects them.
        layout.findViewById(R.id.consent_full_np_button_back).setOnClickListener(onClickView -> onFullBackClick(onClickView));
        layout.findViewById(R.id.consent_full_np_button_agree).setOnClickListener(onClickView -> onFullAgreeClick(onClickView));

        // links
        layout.findViewById(R.id.consent_link_partners).setOnClickListener(showPrivacyListener);
        layout.findViewById(R.id.consent_app_privacy_link1).setOnClickListener(privacyUrlListener);

        // providers layout
        providersLayout = layout.findViewById(R.id.consent_layout_providers);

        // populate ad providers
        List<AdProvider> providers = consentInfo.getAdProviders();
        // Each provider becomes one link whose tag holds its privacy policy URL. A provider whose
        // get throws is skipped, but it still uses up its index i.
        for (int i = 0; i < providers.size(); i++) {
            AdProvider partner;
            try {
                partner = providers.get(i);
            } catch (Exception e2) {
                continue;
            }

            // attachToRoot is false, so the view is given parent-style layout params but is added
            // explicitly below.
            TextView linkView = (TextView) LayoutInflater.from(themeContext).inflate(R.layout.partner_link, providersLayout, false);
            linkView.setText(partner.getName());
            linkView.setTag(partner.getPrivacyPolicyUrlString());
            linkView.setOnClickListener(partnerClickListener);

            providersLayout.addView(linkView);

            // Two columns by index: i=0 goes to column 0 row 0, i=1 to column 1 row 0, i=2 to
            // column 0 row 1, i=3 to column 1 row 1.
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(linkView.getLayoutParams());
            params.columnSpec = GridLayout.spec(i % 2, 1f); // 2 columns
            params.rowSpec = GridLayout.spec(i / 2, 1f); // variable rows
            linkView.setLayoutParams(params);
        }

        ConsentViewHelper.getInstance(context).applyTo(layout);

        AlertDialog.Builder builder = new AlertDialog.Builder(themeContext, theme);
        builder.setView(layout);
        // The listener runs for button dismissals and for cancels alike, so every way out reports
        // a result. Per the cancelable rule below, a user whose status is UNKNOWN cannot back out
        // and has to press a button.
        builder.setOnDismissListener(dialog -> onDialogDismiss(dialog));

        // cancelable if already answered
        builder.setCancelable(consentInfo.getConsentStatus() != ConsentStatus.UNKNOWN);

        dialog = builder.create();
    }


    //region Show page

    private void showPage(int page, boolean withAnimation) {
        // Makes only the view at index page visible and hides the rest.
        for (int i = 0; i < pageViews.length; i++) {
            pageViews[i].setVisibility(page == i ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Leaves the privacy page, passing null as the event name.
     */
    private void onPrivacyBackClick(View view) {
        backToMain(null);
    }


    private void onPartnerLinkClick(View v) {
        openUrl((String) v.getTag());
    }

    /**
     * Nothing opens when no installed app can view the URL.
     */
    private void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    //endregion


    //region Button clicks

    private void onFullPersonalizedClick(View v) {
        dismissPersonalized("full_mode_ap");
    }

    /**
     * In full mode the non-personalized choice is not final; page 2 asks for confirmation, where
     * agree records it and back returns to the main page.
     */
    private void onFullNonPersonalizedClick(View v) {
        AnalyticsLogger.logEvent(context,"full_mode_anp");
        AnalyticsLogger.logEvent(context, "show_full_mode_np");
        showPage(2, true);
    }

    /**
     * Buying keeps the status UNKNOWN and flags ad-free; see dismissUnknown.
     */
    private void onFullBuyClick(View v) {
        dismissUnknown("full_mode_pro");
    }

    private void onFullAgreeClick(View view) {
        dismissNonPersonalized("full_mode_np_accept");
    }

    private void onFullBackClick(View view) {
        backToMain("full_mode_np_back");
    }

    private void onSplitYesClick(View v) {
        dismissPersonalized("split_mode_accept_ap");
    }

    private void onSplitNoThanksProClick(View v) {
        dismissUnknown("split_mode_no_thanks_pro");
    }

    private void onSplitNoThanksNonPersonalizedClick(View v) {
        dismissNonPersonalized("split_mode_no_thanks_anp");
    }

    private void onSplitNoThanksPersonalizedClick(View v) {
        dismissPersonalized("split_mode_no_thanks_ap");
    }

    /**
     * A split-mode refusal opens page 3, which offers buy, non-personalized and personalized.
     */
    private void onSplitNoClick(View v) {
        AnalyticsLogger.logEvent(context, "split_mode_no_thanks");
        AnalyticsLogger.logEvent(context,"show_split_mode_no_thanks");
        showPage(3, true);
    }

    private void onExclusiveAcceptClick(View v) {
        dismissPersonalized("exclusive_mode_accept_ap");
    }

    //endregion


    //region Dismiss

    private void onDialogDismiss(DialogInterface dialog) {
        // Writes the chosen status into ConsentInformation before notifying, so the callback and
        // ConsentManager read the same value.
        ConsentInformation consentInfo = ConsentManager.getInstance(context).getConsentInformation();
        consentInfo.setConsentStatus(status);

        callback.onConsentResult(status, prefersAdFree);
    }

    /**
     * Each dismiss helper logs, sets the status, then dismisses; the status must be set first
     * because the dismiss listener reads it.
     */
    private void dismissPersonalized(String event) {
        AnalyticsLogger.logEvent(context, event);
        status = ConsentStatus.PERSONALIZED;
        dialog.dismiss();
    }

    private void dismissNonPersonalized(String event) {
        AnalyticsLogger.logEvent(context, event);
        status = ConsentStatus.NON_PERSONALIZED;
        dialog.dismiss();
    }

    /**
     * Leaves the status UNKNOWN, so ConsentManager's requestConsent does not treat consent as
     * collected, while still reporting the ad-free preference.
     */
    private void dismissUnknown(String event){
        AnalyticsLogger.logEvent(context, event);
        status = ConsentStatus.UNKNOWN;
        prefersAdFree = true;
        dialog.dismiss();
    }

    private void backToMain(String event) {
        AnalyticsLogger.logEvent(context, event);
        showPage(0, true);
    }

    //endregion

    public void show() {
        // The events are logged only after showImmersive returns; if it throws, the exception is
        // caught here and no event is logged.
        try {
            DialogUtils.showImmersive(dialog);
            AnalyticsLogger.logEvent(context, "start_itm_eu_consent");
            switch (config.dialogType & 0x0F) {
                case 1:
                    AnalyticsLogger.logEvent(context,"show_consent_full_mode");
                    break;
                case 2:
                    AnalyticsLogger.logEvent(context,"show_consent_split_mode");
                    break;
                case 3:
                    AnalyticsLogger.logEvent(context,"show_consent_exclusive_mode");
                    break;
            }
        }catch (Exception e){

        }
    }

    /**
     * Collects the options and an optional callback. build creates the fully prepared dialog but
     * does not show it.
     */
    public static class ConsentDialogBuilder {
        private ConsentOptions config;
        private ConsentCallback callback;

        public ConsentDialogBuilder(ConsentOptions config) {
            this.config = config;
        }

        public ConsentDialogBuilder setCallback(ConsentCallback callback) {
            this.callback = callback;
            return this;
        }

        public ConsentDialog build() {
            return new ConsentDialog(this);
        }
    }

}
