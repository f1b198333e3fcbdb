package com.renroren.legal.privacy;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.ads.consent.ConsentStatus;
import com.renroren.legal.R;
import com.renroren.legal.consent.ConsentDialog;
import com.renroren.legal.consent.ConsentManager;
import com.renroren.legal.util.AnalyticsLogger;
import com.renroren.legal.util.ConsentViewHelper;
import com.renroren.legal.util.DialogUtils;

/**
 * Privacy policy dialog.
 *
 */
public class PrivacyDialog {
    private AlertDialog dialog;
    private Context context;

    private TextView descriptionView;

    private Button acceptButton;

    private CheckBox customAdsCheck;

    private ViewGroup configContainer;

    /**
     * The listeners are field initializers, so they already exist when the constructor calls
     * buildDialog.
     */
    private View.OnClickListener acceptListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dismissing here also runs the onDismiss runnable through the dismiss listener.
            PrivacyPrefs.getInstance(context).setAccepted(true);
            dialog.dismiss();
        }
    };

    private View.OnClickListener linkListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The link is read at click time. If no app handles ACTION_VIEW for it, nothing opens.
            intent.setData(Uri.parse(link));
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
            }
        }
    };

    private String text;
    private String link;
    private Runnable onDismiss;
    private boolean hideConsentConfig;

    /**
     * Builds the privacy policy dialog
     */
    public static class PrivacyDialogBuilder {
        private final Context context;
        private String text;
        private String link;
        private Runnable onDismiss;
        private boolean hideConsentConfig;

        /**
         * Creates the privacy dialog builder.
         *
         * @param context Context
         */
        public PrivacyDialogBuilder(Context context) {
            this.context = context;
        }

        /**
         * Builds a new Privacy Dialog using the configured settings.
         *
         * @return new Privacy Dialog
         */
        public PrivacyDialog build() {
            return new PrivacyDialog(this);
        }

        /**
         * Sets the runnable to be executed when the dialog is dismissed.
         *
         * @param onDismiss runnable to be executed when the dialog is dismissed
         * @return this privacy dialog builder
         */
        public PrivacyDialogBuilder setOnDismiss(Runnable onDismiss) {
            this.onDismiss = onDismiss;
            return this;
        }

        /**
         * Sets whether to show or not the consent configuration options in the dialog.
         *
         * @param value whether to hide the consent configuration options
         * @return this privacy dialog builder
         */
        public PrivacyDialogBuilder setHideConsentConfig(boolean value) {
            hideConsentConfig = value;
            return this;
        }

        /**
         * Sets the link to the full privacy policy.
         *
         * @param link link to the privacy policy
         * @return this privacy dialog builder
         */
        public PrivacyDialogBuilder setLink(String link) {
            this.link = link;
            return this;
        }
    }

    private void buildDialog() {
        // Once the policy is accepted, the accept button is hidden and the dialog becomes
        // cancelable. Before that, only the accept button closes it.
        boolean alreadyAccepted = PrivacyPrefs.getInstance(context).isAccepted();
        int themeId = ConsentDialog.resolveDialogTheme(context);
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, themeId);

        View contentView = LayoutInflater.from(contextThemeWrapper).inflate(R.layout.dialog_privacy, null);

        descriptionView = contentView.findViewById(R.id.privacy_description);

        TextView textLink = contentView.findViewById(R.id.privacy_link);
        textLink.setOnClickListener(linkListener);
        // Without a link (setLink not called) there is nothing to open.
        textLink.setVisibility(link != null ? View.VISIBLE : View.GONE);

        acceptButton = contentView.findViewById(R.id.privacy_button_accept);
        acceptButton.setOnClickListener(acceptListener);


        customAdsCheck = contentView.findViewById(R.id.privacy_check_custom_ads);

        descriptionView.setText(text);
        acceptButton.setVisibility(alreadyAccepted ? View.GONE : View.VISIBLE);

        // The consent settings are shown only if the caller did not hide them and a consent status
        // other than UNKNOWN is known.
        boolean showConsentSubscreen = !hideConsentConfig && ConsentManager.getInstance(context).getConsentStatus() != ConsentStatus.UNKNOWN;
        configContainer = contentView.findViewById(R.id.consent_privacy_config);
        configContainer.setVisibility(showConsentSubscreen ? View.VISIBLE : View.GONE);

        // The initial state is set before the listener is attached, so showing the dialog neither
        // saves nor logs a consent change.
        customAdsCheck.setChecked(ConsentManager.getInstance(context).getConsentStatus() == ConsentStatus.PERSONALIZED);
        customAdsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is saved and logged at once, independent of the accept button.
                ConsentManager.getInstance(context).saveConsentStatus(isChecked ? ConsentStatus.PERSONALIZED : ConsentStatus.NON_PERSONALIZED);
                AnalyticsLogger.logEvent(context, (isChecked ? "privacy_set_consent_ap" : "privacy_set_consent_anp"));
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper, themeId);
        builder.setTitle(R.string.consent_privacy_dialog_title);
        builder.setView(contentView);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (onDismiss != null) {
                    onDismiss.run();
                }
            }
        });
        // Cancelable only after a previous acceptance.
        builder.setCancelable(alreadyAccepted);
        dialog = builder.create();
    }

    /**
     * Shows the dialog.
     */
    public void show() {
        // Exceptions from showing are swallowed, for example when the context is not an Activity;
        // the dialog then simply does not appear.
        try {
            DialogUtils.showImmersive(dialog);
        } catch (Exception ignored) {
        }
    }

    private PrivacyDialog(PrivacyDialogBuilder builder) {
        this.context = builder.context;
        this.text = builder.text;
        // Falls back to the default privacy text when the builder provides none.
        if (this.text == null) {
            this.text = ConsentViewHelper.getInstance(context).getString(R.string.consent_privacy_text);
        }
        this.link = builder.link;
        this.hideConsentConfig = builder.hideConsentConfig;
        this.onDismiss = builder.onDismiss;
        buildDialog();
    }
}
