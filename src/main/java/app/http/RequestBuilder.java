/*
 * Builds and sends one HTTP request through a Volley queue, then reports the outcome on the
 * builder itself. Callers chain the setters to fill in the URL, method, headers, form params or a
 * raw body, then call send. send wraps those fields in an anonymous byte-array request. Both
 * outcomes hand the same builder to the callback: deliverResponse stores the raw bytes, while
 * handleError records the status and any error body. The callback then reads getStatusCode,
 * getText or getJson from shared fields that send resets on every call.
 */
package app.http;

import androidx.core.util.Consumer;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestBuilder {

    /**
     * The wrapped ints are Volley's method codes, where 0 is GET and 1 is POST, and send passes
     * them straight to the Request constructor.
     */
    public enum HttpMethod {
        GET(0), POST(1);

        HttpMethod(int value) {
            this.value = value;
        }

        private final int value;
    }

    private int statusCode;
    private byte[] responseBody;

    private final Map<String, String> params = new HashMap<>();
    private final Map<String, String> headers = new HashMap<>();

    private byte[] body;
    private String contentType;

    private HttpMethod method = HttpMethod.GET;
    private int timeoutMs = 10000;
    private String url;

    private final RequestQueue queue;

    public RequestBuilder(RequestQueue queue) {
        this.queue = queue;
    }

    // Status code is -1 when the error carries no network response.
    private void handleError(Consumer<RequestBuilder> callback, VolleyError error) {
        if (error.networkResponse != null) {
            this.statusCode = error.networkResponse.statusCode;
            this.responseBody = error.networkResponse.data;
        } else {
            this.statusCode = -1;
        }

        error.getLocalizedMessage();
        callback.accept(this);
    }

    public byte[] getResponseBody() {
        return responseBody;
    }

    public JSONObject getJson() {
        try {
            String text = getText();
            // Returns null both when there is no body and when the text isn't valid JSON, so
            // callers can't tell the two cases apart.
            return text != null ? new JSONObject(text) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public String getText() {
        // Decodes with the platform default charset, unlike setBodyText, which encodes as UTF-8.
        return responseBody != null ? new String(responseBody) : null;
    }

    public int getStatusCode() {
        return statusCode;
    }

    // A status code of 0 after the callback means the request succeeded.
    public void send(Consumer<RequestBuilder> callback) {
        // Reset before each call because the success path never writes statusCode, and an error
        // without a response never writes responseBody, so stale values from an earlier call would
        // otherwise leak through.
        statusCode = 0;
        responseBody = null;

        Request<byte[]> request =
                new Request<byte[]>(method.value, url, error -> handleError(callback, error)) {
                    @Override
                    public byte[] getBody() throws AuthFailureError {
                        // These overrides read the builder's fields when the queue calls them, not
                        // when send runs. With no raw body, the superclass form-encodes getParams
                        // into the body and supplies its own form content type.
                        return body != null ? body : super.getBody();
                    }

                    @Override
                    public String getBodyContentType() {
                        return body != null ? contentType : super.getBodyContentType();
                    }

                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        return params;
                    }

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return headers;
                    }

                    @Override
                    protected void deliverResponse(byte[] rawResponse) {
                        responseBody = rawResponse;
                        callback.accept(RequestBuilder.this);
                    }

                    @Override
                    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
                        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
                    }
                };

        // The timeout is timeoutMs with one retry allowed. Volley grows the timeout by itself
        // times the 1.0 multiplier, so after a first 10000 ms timeout the retry waits 20000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, 1, 1.0f));
        queue.add(request);
    }

    public RequestBuilder setBodyText(String body, String contentType) {
        setBody(body.getBytes(StandardCharsets.UTF_8), contentType);
        return this;
    }

    public RequestBuilder setBody(byte[] body, String contentType) {
        this.contentType = contentType;
        this.body = body;
        return this;
    }

    public RequestBuilder addHeader(String key, Object value) {
        headers.put(key, String.valueOf(value));
        return this;
    }

    public RequestBuilder setMethod(HttpMethod method) {
        this.method = method;
        return this;
    }

    public RequestBuilder addParam(String key, Object value) {
        params.put(key, String.valueOf(value));
        return this;
    }

    public RequestBuilder setUrl(String url) {
        this.url = url;
        return this;
    }
}
