/*
 * Posts JSON bodies to a catalog layer endpoint and authorizes each request with a bearer token.
 * One shared instance holds the token client, the last token received and the request queue, and
 * the setters configure these and return the instance for chaining. ingest builds the URL, then
 * withAuth either reuses the stored token while it is valid or asks the token client for a new one
 * and stores it. It then hands the caller's lambda a builder with the auth headers already set,
 * and that lambda adds the URL and body and sends. The response JSON goes to the callback.
 */
package ingest;

import androidx.core.util.Consumer;

import com.android.volley.RequestQueue;

import app.http.RequestBuilder;
import app.http.RequestBuilder.HttpMethod;
import app.http.oauth.OAuthToken;
import app.http.oauth.OAuthTokenClient;

import org.json.JSONObject;

/**
 * Client for the HERE data ingest API. Requests are authorized with an OAuth token that is kept
 * and reused while it is valid.
 */
public class IngestClient {

    /**
     * Created lazily by getInstance, so the token and queue settings are shared by every caller.
     */
    private static IngestClient instance;

    private final OAuthTokenClient tokenStore;
    private OAuthToken token;
    private RequestQueue requestQueue;

    private IngestClient() {
        tokenStore = new OAuthTokenClient();
        tokenStore.setTokenUrl("https://account.api.here.com/oauth2/token");
    }

    private void withAuth(HttpMethod method, Consumer<RequestBuilder> onBuilt) {
        ensureToken(t -> buildRequest(method, onBuilt, t));
    }

    public static IngestClient getInstance() {
        if (instance == null) {
            instance = new IngestClient();
        }
        return instance;
    }

    private void ensureToken(Consumer<OAuthToken> onToken) {
        // A missing or expired token triggers a token request and the work continues in its
        // callback; otherwise onToken runs at once with the stored token.
        if (token == null || !token.isValid()) {
            tokenStore.requestToken(t -> onTokenReceived(onToken, t));
        } else {
            onToken.accept(token);
        }
    }

    private void buildRequest(HttpMethod method, Consumer onBuilt, OAuthToken token) {
        // With no token the request is dropped, so ingest's callback never runs.
        if (token == null) {
            return;
        }

        // The builder gets whatever queue setRequestQueue last set, which is null until that
        // method is called.
        RequestBuilder builder = new RequestBuilder(requestQueue);
        builder.setMethod(method);
        builder.addHeader("Authorization", "Bearer " + token.accessToken);
        builder.addHeader("Cache-Control", "no-cache");

        onBuilt.accept(builder);
    }

    private void onTokenReceived(Consumer onToken, OAuthToken result) {
        // Stored before use so later calls can reuse it while isValid holds.
        this.token = result;
        onToken.accept(this.token);
    }

    public void ingest(String catalog, String layer, String body, Consumer<JSONObject> callback) {
        final String url = String.format("https://ingest.data.api.platform.here.com/ingest/v1/catalog/%s/layer/%s", catalog, layer);
        withAuth(HttpMethod.POST, builder -> {
            builder.setUrl(url);
            builder.setBodyText(body, "application/json");
            builder.send(r -> {
                if (callback != null)
                    callback.accept(r.getJson());
            });
        });

    }

    public IngestClient setTokenUrl(String url) {
        this.tokenStore.setTokenUrl(url);
        return this;
    }

    public IngestClient setClientId(String clientId) {
        this.tokenStore.setClientId(clientId);
        return this;
    }

    public IngestClient setClientSecret(String clientSecret) {
        this.tokenStore.setClientSecret(clientSecret);
        return this;
    }

    public IngestClient setRequestQueue(RequestQueue requestQueue) {
        this.requestQueue = requestQueue;
        this.tokenStore.setQueue(requestQueue);
        return this;
    }
}
