/*
 * Shows a license text as styled HTML in a themed dialog that cannot be cancelled and has accept
 * and decline buttons, and stores the user's choice through EulaPrefs. The builder collects the
 * context, the text, a completion runnable and a cancel action. The private constructor copies
 * these and builds the whole dialog at once, so show() only logs an event and displays it. Accept
 * stores acceptance and dismisses the dialog. Decline revokes acceptance, then either dismisses
 * the dialog or ends the app. The dismiss listener then decides whether the completion runnable
 * runs.
 */
package com.renroren.legal.eula;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.renroren.legal.R;
import com.renroren.legal.util.AnalyticsLogger;
import com.renroren.legal.util.ConsentViewHelper;
import com.renroren.legal.util.DialogUtils;

/**
 * End-User License Agreement dialog.
 *
 */
public class EulaDialog {

    /**
     * Action to be done when the EULA dialog is cancelled or the decline button is pressed.
     */
    public enum EulaCancelAction {
        /**
         * Exits the application when the EULA dialog is cancelled or declined.
         */
        ExitApp,

        /**
         * Dismisses the EULA dialog when it is cancelled or declined.
         */
        Dismiss
    }

    /**
     * Builder for {@link EulaDialog}.
     */
    public static class EulaDialogBuilder {
        private String text;
        private Runnable onComplete;
        /**
         * ExitApp is the default, so unless setCancelAction is called, pressing decline finishes
         * the activities and exits the process.
         */
        private EulaCancelAction cancelAction = EulaCancelAction.ExitApp;

        /**
         * Used for preferences, analytics and theme lookup. When the cancel action is ExitApp it
         * is also cast to Activity on decline, so it must be an Activity in that case.
         */
        private final Context context;

        /**
         * Creates a new builder instance.
         *
         * @param context Context
         */
        public EulaDialogBuilder(Context context) {
            this.context = context;
        }

        /**
         * Builds the EULA dialog.
         *
         * @return EULA dialog.
         */
        public EulaDialog build() {
            // The constructor inflates the views, loads the HTML and creates the AlertDialog here,
            // so any theme or text problem shows up at build time, not in show().
            return new EulaDialog(this);
        }

        /**
         * Sets the action to performed when the dialog is canceled.
         *
         * @param value Cancel action.
         * @return This builder.
         */
        public EulaDialogBuilder setCancelAction(EulaCancelAction value) {
            cancelAction = value;
            return this;
        }

        /**
         * Sets the runnable to execute when the dialog is closed.
         *
         * @param value Action to performed when the dialog is closed.
         * @return This builder.
         */
        public EulaDialogBuilder setOnComplete(Runnable value) {
            onComplete = value;
            return this;
        }

        /**
         * Sets the text to be shown on the dialog.
         *
         * @param value Text with the EULA content.
         * @return This builder.
         */
        public EulaDialogBuilder setText(String value) {
            text = value;
            return this;
        }
    }

    private final Context context;
    private final String text;
    private final Runnable onComplete;
    private final EulaCancelAction cancelAction;
    /**
     * Assigned by buildDialog during construction, so accept, decline and show always find it set.
     */
    private AlertDialog dialog;
    private WebView webView;

    /**
     * Acceptance is stored before dismiss() so that onDialogDismiss reads isAccepted() as true and
     * runs onComplete.
     */
    private void accept() {
        AnalyticsLogger.logEvent(context, "accept_EULA");
        EulaPrefs.getInstance(context).accept();
        dialog.dismiss();
    }

    /**
     * The same resolved theme is used for inflating the layout, styling the HTML colours and
     * creating the AlertDialog, so all three match.
     */
    private void buildDialog() {
        int themeId = resolveThemeId();
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, themeId);
        View dialogView = LayoutInflater.from(contextThemeWrapper).inflate(R.layout.dialog_eula, null);
        ConsentViewHelper.getInstance(context).applyTo(dialogView);

        webView = dialogView.findViewById(R.id.it_eula_webview);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // With the asset folder as base URL, relative paths inside the text, such as image or
        // stylesheet references, resolve against the app's assets.
        webView.loadDataWithBaseURL("file:///android_asset/", buildHtml(text, contextThemeWrapper.getTheme()), "text/html", "utf-8", null);
        dialogView.findViewById(R.id.itlegal_eula_accept).setOnClickListener(v -> onAcceptClick(v));
        dialogView.findViewById(R.id.itlegal_eula_decline).setOnClickListener(v -> onDeclineClick(v));

        AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper, themeId);
        builder.setView(dialogView);
        builder.setOnDismissListener(di -> onDialogDismiss(di));
        // Back and outside touches do not close the dialog, so it ends only through the accept or
        // decline buttons.
        builder.setCancelable(false);
        dialog = builder.create();
    }

    /**
     * Acceptance is revoked first, so on the Dismiss path onDialogDismiss sees it as not accepted
     * and runs onComplete only because the action is not ExitApp.
     */
    private void decline() {
        EulaPrefs.getInstance(context).revoke();
        if (cancelAction == EulaCancelAction.Dismiss) {
            AnalyticsLogger.logEvent(context, "dismiss_EULA");
            dialog.dismiss();
        } else {
            AnalyticsLogger.logEvent(context, "decline_EULA");
            // Finishes every activity in this task and then ends the process. The dismiss listener
            // never runs onComplete on this path.
            ActivityCompat.finishAffinity((Activity) context);
            System.exit(0);
        }
    }

    /**
     * A host theme can override the dialog style through the eulaDialogTheme attribute. If the
     * attribute is not set, the library's default style is used.
     */
    private int resolveThemeId() {
        TypedValue typedValue = new TypedValue();
        if (context.getTheme().resolveAttribute(R.attr.eulaDialogTheme, typedValue, true)) {
            return typedValue.resourceId;
        }
        return R.style.ITLegal_Eula_Dialog;
    }

    /**
     * Resolving with resolveRefs true follows references, so typedValue.data holds the final
     * colour int. If the attribute is absent, defValue is returned unchanged.
     */
    private static int resolveColor(Resources.Theme theme, @AttrRes int attr, @ColorInt int defValue) {
        TypedValue typedValue = new TypedValue();
        if (theme.resolveAttribute(attr, typedValue, true)) {
            return typedValue.data;
        }
        return defValue;
    }

    private void onAcceptClick(View v) {
        accept();
    }

    private void onDeclineClick(View v) {
        decline();
    }

    private void onDialogDismiss(DialogInterface dialog) {
        // Accepted: onComplete runs. Declined with Dismiss: it runs. Declined with ExitApp: it
        // does not, because the process is exiting.
        if (EulaPrefs.getInstance(context).isAccepted() || cancelAction != EulaCancelAction.ExitApp) {
            if (onComplete != null) {
                onComplete.run();
            }
        }
    }

    private String buildHtml(String html, Resources.Theme theme) {
        Resources resources = context.getResources();
        final int defTextColor = resources.getColor(R.color.consent_dialog_text_color);
        final int defLinkColor = resources.getColor(R.color.consent_dialog_link_color);

        // Theme attributes take precedence over the library's colour resources, so a host theme
        // can restyle the text and link colours.
        final int textColor = resolveColor(theme, R.attr.consentDialogTextColor, defTextColor);
        final int linkColor = resolveColor(theme, R.attr.consentDialogLinkColor, defLinkColor);

        String template = "<html><head><meta http-equiv='Content-type' content='text/html;charset=UTF-8'>" +
                "<style type='text/css'>" +
                "body { -webkit-user-select:none; -webkit-text-size-adjust:none; margin:0; color:#%06X; font-family:'Arial'; }" +
                "a { color:#%06X }" +
                "</style></head><body>%s</body></html>";
        // The mask drops the alpha byte, because CSS hex colours here take six digits. For
        // example, 0xFF336699 becomes 0x336699 and prints as "#336699", and %06X pads 0xFF to
        // "0000FF". The text is inserted as raw HTML, and a null text prints as "null".
        return String.format(template, textColor & 0x00FFFFFF, linkColor & 0x00FFFFFF, html);
    }

    /**
     * Shows the dialog.
     */
    public void show() {
        // Any exception while showing, such as showImmersive failing to find an Activity behind
        // the context, is swallowed, and the dialog simply does not appear. The show event is
        // logged before that point.
        try {
            AnalyticsLogger.logEvent(context, "show_EULA");
            DialogUtils.showImmersive(dialog);
        } catch (Exception ignored) {
        }
    }

    private EulaDialog(EulaDialogBuilder builder) {
        context = builder.context;
        text = builder.text;
        onComplete = builder.onComplete;
        cancelAction = builder.cancelAction;

        buildDialog();
    }
}
