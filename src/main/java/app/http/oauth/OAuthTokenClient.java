/*
 * Fetches a client-credentials access token with a request signed in the OAuth 1.0 style using
 * HMAC-SHA256. Callers set the token URL, client id, secret and queue, then call requestToken.
 * requestToken stores a fresh nonce and timestamp in fields that both buildParams and the
 * Authorization header read, so the signed string and the sent header carry the same values. The
 * signature covers the method, the URL and the sorted parameter string, and the POST goes out
 * through RequestBuilder. The callback gets an OAuthToken on success or null on any failure.
 */
package app.http.oauth;

import android.util.Base64;

import androidx.core.util.Consumer;

import app.http.RequestBuilder;

import com.android.volley.RequestQueue;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class OAuthTokenClient {
    private long timestamp;
    private String nonce;
    private String tokenUrl;
    private String clientId;
    private String clientSecret;
    private RequestQueue queue;

    private String buildBaseString(String signedParams) {
        // The base string is the method, the encoded URL and the encoded parameter string joined
        // by '&'. The parameter string is encoded a second time here because it already contains
        // encoded values.
        return String.format("POST&%s&%s", OAuthTokenClient.percentEncode(tokenUrl),
                OAuthTokenClient.percentEncode(signedParams));
    }

    private String hmacSha256(String data, String key) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(keySpec);

            byte[] digest = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            // Returns the digest as Base64 on one line. Any failure yields null, and percentEncode
            // then throws on that null inside requestToken's try, so the callback receives null.
            return Base64.encodeToString(digest, Base64.NO_WRAP).trim();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private String buildParams() {
        // Parameters are listed in ascending key order, as the signature base string needs.
        // grant_type is included because it is also sent in the form body.
        return String.format("grant_type=client_credentials&oauth_consumer_key=%s" +
                        "&oauth_nonce=%s" +
                        "&oauth_signature_method=%s" +
                        "&oauth_timestamp=%s&oauth_version=%s",

                OAuthTokenClient.percentEncode(clientId),
                OAuthTokenClient.percentEncode(nonce),
                OAuthTokenClient.percentEncode("HMAC-SHA256"),
                OAuthTokenClient.percentEncode(String.valueOf(timestamp)),
                OAuthTokenClient.percentEncode("1.0")
        );
    }

    // The signing key is the encoded client secret followed by '&' (no token secret).
    private String buildSigningKey() {
        return percentEncode(clientSecret) + '&';
    }

    // Hex timestamp, a dash, then 8 random bytes in hex.
    public static String generateNonce() {
        StringBuilder builder = new StringBuilder();
        builder.append(String.format("%X", System.currentTimeMillis()));
        builder.append('-');

        SecureRandom random = new SecureRandom();
        int index = 0;

        do {
            // nextInt(256) yields 0 to 255, so each pass adds exactly two hex digits, and eight
            // passes give 16 characters after the dash.
            builder.append(String.format("%02X", random.nextInt(256)));
            ++index;
        } while (index < 8);

        return builder.toString();
    }

    private static String percentEncode(String data) {
        try {
            // URLEncoder applies form encoding, and Java always supports UTF-8, so the catch
            // branch is not expected to run.
            return URLEncoder.encode(data, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return null;
        }
    }

    public void requestToken(Consumer<OAuthToken> callback) {
        String signature;

        String
                signedParams,
                baseString,
                authHeaderValue;

        nonce = generateNonce();
        // Both values are stored before the params are built because buildParams and the header
        // below read these fields. The timestamp is in whole seconds.
        timestamp = System.currentTimeMillis() / 1000;

        signedParams = buildParams();
        baseString = buildBaseString(signedParams);
        signature = hmacSha256(baseString, buildSigningKey());

        try {
            authHeaderValue = String.format("OAuth oauth_consumer_key=\"%s\"," +
                            "oauth_signature_method=\"%s\",oauth_timestamp=\"%s\"," +
                            "oauth_nonce=\"%s\",oauth_version=\"%s\",oauth_signature=\"%s\"",
                    percentEncode(clientId),
                    percentEncode("HMAC-SHA256"),
                    percentEncode(String.valueOf(timestamp)),
                    percentEncode(nonce),
                    percentEncode("1.0"),
                    percentEncode(signature)
            );

            new RequestBuilder(queue)
                    .setMethod(RequestBuilder.HttpMethod.POST)
                    .setUrl(tokenUrl)
                    .addHeader("Content-Type", "application/x-www-form-urlencoded")
                    .addHeader("Authorization", authHeaderValue)
                    .addHeader("Cache-Control", "no-cache")
                    .addParam("grant_type", "client_credentials")
                    .send(response -> {
                        // Zero is RequestBuilder's success marker. An error status, a missing
                        // access_token or unparseable JSON all fall through to the null callback
                        // below.
                        if (response.getStatusCode() == 0) {
                            try {
                                String json = new String(response.getResponseBody());
                                JSONObject object = new JSONObject(json);

                                String accessToken = object.optString("access_token", null);

                                if (accessToken != null) {
                                    String tokenType = object.optString("token_type", null);
                                    // A missing expires_in defaults to 0, which gives a token that
                                    // isValid already reports as expired.
                                    long expiresIn = object.optLong("expires_in", 0);
                                    callback.accept(new OAuthToken(accessToken, tokenType, expiresIn));
                                    return;
                                }

                            } catch (Exception ignored) {}
                        }

                        callback.accept(null);
                    });
        } catch (Exception e) {
            e.printStackTrace();
            callback.accept(null);
        }
    }

    public OAuthTokenClient setClientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public OAuthTokenClient setQueue(RequestQueue queue) {
        this.queue = queue;
        return this;
    }

    public OAuthTokenClient setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
        return this;
    }

    public OAuthTokenClient setTokenUrl(String tokenUrl) {
        this.tokenUrl = tokenUrl;
        return this;
    }
}
