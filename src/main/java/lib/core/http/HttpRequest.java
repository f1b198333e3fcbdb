package lib.core.http;

import com.bridemex.radarbot.RadarApp;

import app.http.RequestBuilder;
import lib.core.net.ApiError;

/**
 * One request through the app's request queue. The listener runs on the main thread, with the
 * body, or with null and the error (code: the HTTP status, or -1 without an answer); after
 * cancel it is not called.
 */
public class HttpRequest {

    public interface Listener {
        void onFinished(HttpRequest task, byte[] data, ApiError error);
    }

    private RequestBuilder.HttpMethod method = RequestBuilder.HttpMethod.GET;
    private Listener listener;
    private boolean cancelled;

    public void setMethod(String method) {
        this.method = RequestBuilder.HttpMethod.valueOf(method);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void start(String url) {
        new RequestBuilder(RadarApp.getInstance().getRequestQueue())
                .setMethod(method)
                .setUrl(url)
                .send(http -> {
                    if (cancelled || listener == null) return;
                    boolean ok = http.getStatusCode() == 0;
                    listener.onFinished(this, ok ? http.getResponseBody() : null,
                            ok ? null : new ApiError(http.getStatusCode(), "HTTP error"));
                });
    }

    /**
     * The request may still run; its answer is dropped.
     */
    public void cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
    }
}
