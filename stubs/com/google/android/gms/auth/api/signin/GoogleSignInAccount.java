// Stand-in for Google sign-in (play-services-auth): GoogleSignInAccount, the signed-in account.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String email;
    private final String displayName;

    GoogleSignInAccount(String email, String displayName) {
        this.email = email;
        this.displayName = displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Cut from the display name here; the real account stores it separately.
     */
    public String getGivenName() {
        return displayName.split(" ", 2)[0];
    }

    public String getFamilyName() {
        String[] parts = displayName.split(" ", 2);
        return parts.length > 1 ? parts[1] : "";
    }
}
