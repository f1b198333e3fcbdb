/*
 * Holds an access token with its type, and at construction turns the server's lifetime in seconds
 * into an absolute expiry time.
 */
package app.http.oauth;

import java.util.Date;

public class OAuthToken {
    public final String tokenType;
    public final String accessToken;

    public final long issuedAt;
    public final long expiresAt;

    OAuthToken(String accessToken, String tokenType, long expiresIn) {
        this.accessToken = accessToken;
        this.tokenType = tokenType;

        this.issuedAt = System.currentTimeMillis();
        // Seconds are scaled to milliseconds, so expires_in 3600 gives an expiresAt 3,600,000 ms
        // after issuedAt, and 0 makes the token invalid at once.
        this.expiresAt = issuedAt + expiresIn * 1000;
    }

    public boolean isValid() {
        long now = System.currentTimeMillis();
        return now >= this.issuedAt && now < expiresAt;
    }

    @Override
    public String toString() {
        return "OAuthToken{" +
                "accessToken='" + accessToken + '\'' +
                ", tokenType='" + tokenType + '\'' +
                ", validUntil=" + new Date(expiresAt) +
                '}';
    }
}
