// Stand-in for the Facebook SDK's login screen. No Facebook service exists here: it logs in at once with the
// account of the stub setting stub.signin.email (system property; the name is stub.signin.name, else the
// e-mail's user part), or ends cancelled when that setting is not set.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FacebookActivity extends Activity {
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_NAME = "name";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String email = System.getProperty("stub.signin.email", "");
        if (email.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            String name = System.getProperty("stub.signin.name", email.split("@")[0]);
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_EMAIL, email).putExtra(EXTRA_NAME, name));
        }
        finish();
    }
}
