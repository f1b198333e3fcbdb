package com.renroren.legal.consent;

import android.content.Context;

/**
 * Settings for one consent request. Defaults to split mode without buy buttons.
 */
public class ConsentOptions {

    protected Context context;
    protected String privacyUrl;
    protected int dialogType;
    protected String publisherId;

    protected Runnable onDismiss;

    public ConsentOptions(Context context) {
        this.context = context;
        // 2 is split mode with the 0x10 purchase bit clear.
        this.dialogType = 2;
    }

    /**
     * Both paths of ConsentManager end here; a null onDismiss is skipped.
     */
    public void runOnDismiss(){
        if(onDismiss != null){
            onDismiss.run();
        }
    }

    public ConsentOptions setOnDismiss(Runnable onDismiss) {
        this.onDismiss = onDismiss;
        return this;
    }

    /**
     * @param dialogType First 4 bits are used for mode:
     *                  1: full mode
     *                  2: split mode - default
     *                  3: exclusive mode
     *
     *                  Next 5th bit is used for iap option: Add Buy button and modify No thanks infos
     * @return these options
     */
    public ConsentOptions setDialogType(int dialogType) {
        this.dialogType = dialogType;
        return this;
    }

    public ConsentOptions setPrivacyUrl(String privacyUrl) {
        this.privacyUrl = privacyUrl;
        return this;
    }

    public ConsentOptions setPublisherId(String publisherId) {
        this.publisherId = publisherId;
        return this;
    }
}
