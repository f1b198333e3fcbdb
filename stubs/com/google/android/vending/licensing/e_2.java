// Stand-in for the project's validation hook of its modified Play licensing library (LVL); the name is the one
// the code uses, the real one can't be told. The checker hands the licensing service's answer to l(), which a
// subclass may override and which ends in i() (the library's own validation) or j() (the hook's verdict).
// Nothing is licensed here: both end in dontAllow(Policy.NOT_LICENSED), whatever they are given.
package com.google.android.vending.licensing;

import java.security.PublicKey;

public class e_2 {
    LicenseCheckerCallback callback;

    protected void l(PublicKey publicKey, int responseCode, String signedData, String signature) {
        i(responseCode, signedData, signature);
    }

    protected final void i(int responseCode, String signedData, String signature) {
        callback.dontAllow(Policy.NOT_LICENSED);
    }

    protected final void j(boolean allowed, int responseCode, String signedData, String signature) {
        callback.dontAllow(Policy.NOT_LICENSED);
    }
}
