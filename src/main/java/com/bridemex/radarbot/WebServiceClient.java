/*
 * Builds form-encoded requests for the app's web-service endpoints and sends them through the
 * application's Volley queue. Each reply is turned into a JSONObject plus an optional ApiError for
 * a ResponseCallback. Most public methods start from baseParams, add their own fields and call
 * postRequest, which goes through sendRequestOrLicense. That gate normally sends directly. Unless
 * licensed is already TRUE, once nextLicenseCheck is set and has passed it runs a license check
 * first, and LicenseResponseHandler sends the request with signed fields and records the result in
 * the shared licensed flag. Each completed request schedules the next check when none is pending.
 */
package com.bridemex.radarbot;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.appsflyer.AppsFlyerLib;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.e_2;
import com.renroren.util.LicenseManager;
import com.renroren.util.Logger;
import com.bridemex.radarbot.alert.Alert;
import com.bridemex.radarbot.firebaseNotification.AnalyticsEvents;
import com.bridemex.radarbot.firebaseNotification.FirebaseTokenManager;
import com.bridemex.radarbot.user.UserAccount;

import ingest.IngestClient;
import lib.core.net.ApiError;
import lib.core.net.DeviceInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.PublicKey;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceClient {

    /**
     * Sent as "password" by baseParams, getMagazineList and sendLog.
     */
    private static final String PASSWORD = "YOUR_WS_PASSWORD";
    private static final int WS_VERSION = 2;
    private static final String LOG_TAG = WebServiceClient.class.getSimpleName();
    /**
     * A value of 0 means no check is scheduled. executeRequest sets it after a completed request,
     * and sendRequestOrLicense clears it before starting a check, so requests made while a check
     * is in flight go out directly.
     */
    private static long nextLicenseCheck;

    private static long nextLicenseCheckTime() {
        // The delay is 10 minutes plus a random 0 to 5 minutes; for example, Math.random()
        // returning 0.4 gives 10 + 2 = 12 minutes from now.
        long time = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(10);
        time += (long) (Math.random() * TimeUnit.MINUTES.toMillis(5));
        if (BuildFlags.DEBUG_BUILD)
            Log.d("LICENSE", "Next license check: " + new Date(time));
        return time;
    }

    /**
     * comment must be non-null. Speed, bearing and accuracy are added only when the Location
     * carries them, each with four decimals.
     */
    public static void sendAlertNotification(Location loc, int alertType, String comment, ResponseCallback completionBlock) {

        String escapedComment = comment.replace("'", "\\'");

        RequestParams params = locationParams(loc.getLatitude(), loc.getLongitude());
        params.put("tipo_alerta", intToString(alertType));
        params.put("texto", escapedComment);

        if (loc.hasSpeed())
            params.put("speed", formatDecimal(loc.getSpeed()));

        if (loc.hasBearing())
            params.put("bearing", formatDecimal(loc.getBearing()));

        if (loc.hasAccuracy())
            params.put("accuracy", formatDecimal(loc.getAccuracy()));

        postRequest(buildUrl("ws_notify_alert.php"), params, completionBlock);
    }

    /**
     * error is null on success. response is non-null in every success-listener reply, but it is
     * null for network failures and may be null in the ingest path.
     */
    public interface ResponseCallback {
        void onCompletion(JSONObject response, ApiError error);
    }

    /**
     * Every request in this class passes through here, so any of them can be the one that triggers
     * the license check.
     */
    private static void postRequest(String urlString, RequestParams params, ResponseCallback completionBlock) {
        sendRequestOrLicense(Request.Method.POST, urlString, params, completionBlock);
    }

    public static void uploadLocationData(String jsonData, ResponseCallback completionBlock) {

        // Both checks are substring tests on the same remote value, so either upload, both or
        // neither may run. When both run, completionBlock can be called twice.
        if (RemoteConfig.DataCollectConfig.getService().contains("iteration")) {
            RequestParams params = baseParams();
            params.put("loc_data", jsonData);
            // Uses the tracker endpoint through buildSecureUrl rather than the main endpoint.
            postRequest(buildSecureUrl("ws_upload_location_data_gps.php"), params, completionBlock);
        }

        if (RemoteConfig.DataCollectConfig.getService().contains("here")) {

            Log.d("HERE", "uploadData: " + jsonData);

            IngestClient client = IngestClient.getInstance();
            client.ingest("radarbot-stream", "radarbot-stream-layer-json", jsonData, response -> {

                Log.d("HERE", "uploadDataResponse: " + response);

                ApiError error = null;
                // A null ingest reply is reported as ApiError -1. completionBlock must be non-null
                // whenever this path runs, because it is called without a check.
                if (response == null)
                    error = new ApiError(-1, "Api error");
                completionBlock.onCompletion(response, error);
            });
        }
    }

    public static void sendUserRadarUpdate(int updateType, int radarId, String radarType,
                                    int radarSpeed,
                                    double latitude, double longitude,
                                    String address,
                                    String comment,
                                    ResponseCallback completionBlock) {
        RequestParams params = baseParams();

        params.put("update_type", intToString(updateType));
        params.put("id_radar", intToString(radarId));
        params.put("tipo", radarType);
        params.put("radar_speed", intToString(radarSpeed));
        params.put("latitud", formatCoordinate(latitude));
        params.put("longitud", formatCoordinate(longitude));
        // A null address is sent as an empty string. comment is stored exactly as passed.
        params.put("address", nonNullOrDefault(address, ""));
        params.put("comment", comment);
        postRequest(buildUrl("ws_send_user_radar_udpate.php"), params, completionBlock);
    }

    public static void removeAlert(int alertId, ResponseCallback completionBlock) {

        RequestParams params = baseParams();
        params.put("id_alerta", intToString(alertId));
        postRequest(buildUrl("ws_remove_alert.php"), params, completionBlock);
    }

    public static void confirmAlert(int alertId, boolean correct, ResponseCallback completionBlock) {

        RequestParams params = baseParams();
        params.put("id_alerta", intToString(alertId));
        params.put("estado", booleanToString(correct));
        postRequest(buildUrl("ws_confirm_alert.php"), params, completionBlock);
    }

    public static void confirmRegistration(String email, String code, ResponseCallback completionBlock) {

        RequestParams params = baseParams();
        params.put("e", email);
        params.put("i", code);
        params.put("lang", RadarApp.getAppContext().getString(R.string.language_code));

        postRequest(buildUrl("ws_confirm_register.php"), params, completionBlock);

    }

    public static void sendUserProfile(UserAccount userAccount, ResponseCallback completionBlock) {

        RequestParams params = baseParams();
        params.put("data", userAccount.toJsonString());

        postRequest(buildUrl("ws_user_profile.php"), params, completionBlock);

    }

    public static void getAddress(double latitude, double longitude, ResponseCallback completionBlock) {

        RequestParams params = locationParams(latitude, longitude);
        postRequest(buildUrl("ws_get_address.php"), params, completionBlock);
    }

    /**
     * Sends only the password, the language and, when maxPubDate is non-null, the "rb_magazine_id"
     * field, without the device fields that baseParams adds.
     */
    public static void getMagazineList(String lang, String maxPubDate, ResponseCallback completionBlock) {

        RequestParams params = new RequestParams();
        params.put("password", PASSWORD);
        params.put("lang", lang);
        if (maxPubDate != null)
            params.put("rb_magazine_id", maxPubDate);
        postRequest(buildUrl("ws_get_magazine_list.php"), params, completionBlock);
    }

    public static void getAlerts(double latitude, double longitude, final ResponseCallback completionBlock) {

        RequestParams params = locationParams(latitude, longitude);
        postRequest(buildUrl("ws_get_alerts.php"), params, completionBlock);

    }

    public static void confirmRadarReport(Alert alert, boolean correct, final ResponseCallback completionBlock) {

        // The alert's alertId is sent as the radar id.
        confirmRadar(
                alert.latitude,
                alert.longitude,
                alert.alertId,
                alert.radarType,
                correct,
                completionBlock);
    }

    public static void confirmRadar(double latitude, double longitude,
                             int alertId, int radarType,
                             boolean correct, final ResponseCallback completionBlock) {

        RequestParams params = locationParams(latitude, longitude);
        params.put("id_radar", intToString(alertId));
        // "tipo" is "1" only when radarType is 1; any other type, such as 2, sends "0".
        params.put("tipo", booleanToString(radarType == 1));
        params.put("correcto", booleanToString(correct));
        postRequest(buildUrl("ws_confirm_radar.php"), params, completionBlock);
    }

    public static void getCountry(double latitude, double longitude, ResponseCallback completionBlock) {

        RequestParams params = locationParams(latitude, longitude);
        postRequest(buildUrl("ws_get_country.php"), params, completionBlock);
    }

    public static void getMobileRadarReliability(Alert alert, final ResponseCallback completionBlock) {
        RequestParams params = locationParams(alert.latitude, alert.longitude);
        params.put("id_radar", intToString(alert.alertId));
        postRequest(buildUrl("ws_get_mobile_radar_reliability.php"), params, completionBlock);
    }

    /**
     * The stack trace, if there is one, is appended after a newline. The request has no callback,
     * so its outcome shows only in executeRequest's debug logging. Like any request here, it can
     * also trigger the license check.
     */
    public static void sendLog(int level, String tag, String msg, Throwable throwable) {

        if (throwable != null)
            msg += "\n" + Log.getStackTraceString(throwable);

        RequestParams params = new RequestParams();
        params.put("password", PASSWORD);
        params.put("id_dispositivo", DeviceInfo.getDeviceId(RadarApp.getAppContext()));
        params.put("tag", tag);
        params.put("msg", msg);
        params.put("date", Logger.formatTime(new Date()));

        Log.d(LOG_TAG, String.format("sendLog: (%s) - [%s]: %s", params.get("id_dispositivo"), params.get("tag"), params.get("msg")));

        postRequest(buildUrl("ws_log.php"), params, null);
    }

    // Registra el dispositivo en el webservice central y envia datos auxiliares
    public static void registerUser() {

        // All work happens inside the token callback, so nothing is sent until fetchToken delivers
        // a token. Putting "id_firebase" again replaces any value from baseParams while keeping
        // that key's original position in the map.
        FirebaseTokenManager.fetchToken(token -> {

            Context context = RadarApp.getAppContext();
            SharedPreferences prefs = AnalyticsEvents.getPrefs(context);
            int runTimes = prefs.getInt("app_run_count", 0);
            boolean premium = !AppUtils.isFreeVersion();

            RequestParams params = baseParams();

            GPSTracker gpsTracker = GPSTracker.instance;
            // Coordinates are included only when a GPSTracker instance exists and it has a last
            // location.
            if (gpsTracker != null) {
                Location location = gpsTracker.getLastLocation();
                if (location != null) {
                    params.put("latitud", formatCoordinate(location.getLatitude()));
                    params.put("longitud", formatCoordinate(location.getLongitude()));
                }
            }
            params.put("os", intToString(0));
            params.put("id_firebase", token);
            params.put("locale", Locale.getDefault().toString());
            params.put("app_run_count", intToString(runTimes));
            params.put("premium", booleanToString(premium));
            params.put("user_status", intToString(0));
            params.put("gmt", String.valueOf(AppUtils.getGmtOffset()));


            UserAccount account = UserAccount.getInstance(context);
            if (account != null) {
                String email = account.getEmail();
                if (email != null)
                    params.put("email", email);
            }

            String appsFlyerUID = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
            params.put("afid", appsFlyerUID);

            params.put("store", "google");

            // Debug builds log the reply, and release builds send with no callback.
            if (BuildFlags.DEBUG_BUILD) {
                postRequest(buildUrl("ws_user.php"), params, (response, error) -> Log.d("REG", "response=" + response + ", error=" + error));
            } else
                postRequest(buildUrl("ws_user.php"), params, null);
        });
    }

    private static String formatCoordinate(double value) {
        // Locale.ENGLISH keeps '.' as the decimal separator whatever the device locale is; for
        // example, 40.4167754 becomes "40.416775".
        return String.format(Locale.ENGLISH, "%.6f", value);
    }

    private static String formatDecimal(float value) {
        // Four decimals with a '.' separator; for example, 12.34567f becomes "12.3457".
        return String.format(Locale.ENGLISH, "%.4f", value);
    }

    /**
     * Keys are inserted in a fixed order, which RequestParams keeps. "pais" and "id_firebase" are
     * left out while they are null.
     */
    private static RequestParams baseParams() {

        RequestParams params = new RequestParams();
        params.put("ws_version", intToString(WS_VERSION));
        params.put("rb_version", intToString(102));

        params.put("password", PASSWORD);

        if (AppUtils.country != null)
            params.put("pais", AppUtils.country);

        Context context = RadarApp.getAppContext();
        params.put("id_dispositivo", DeviceInfo.getDeviceId(context));
        params.put("p", AppUtils.getDeviceParams());

        String token = FirebaseTokenManager.getToken();
        if (token != null)
            params.put("id_firebase", token);

        return params;
    }

    private static RequestParams locationParams(double latitude, double longitude) {

        RequestParams params = baseParams();
        params.put("latitud", formatCoordinate(latitude));
        params.put("longitud", formatCoordinate(longitude));
        return params;
    }

    private static String buildSecureUrl(String urlSuffix) {
        StringBuilder builder = new StringBuilder();
        // The endpoint is read from remote config on each call, so a config change applies to the
        // next request.
        builder.append(RemoteConfig.EndpointConfig.getWsTrackerEndpoint()).append("/").append(urlSuffix);
        return builder.toString();
    }

    private static String buildUrl(String urlSuffix) {
        StringBuilder builder = new StringBuilder();
        builder.append(RemoteConfig.EndpointConfig.getWsRadarbotEndpoint()).append("/").append(urlSuffix);
        return builder.toString();
    }

    private static String booleanToString(boolean allow) {

        return allow ? "1" : "0";
    }

    private static String intToString(int value) {
        return String.valueOf(value);
    }

    private static String nonNullOrDefault(String string, String defaultValue) {
        return string == null ? defaultValue : string;
    }

    /**
     * Packs the package name, data, signature and device id into a JSON object, then adds its
     * encrypted form as "x" and AppUtils.computeHash of the same plain text as "h". Any exception
     * leaves params without "x" and "h", and the caller still sends them.
     */
    public static void addSignedParams(RequestParams params, String data, String signature) {
        Context context = RadarApp.getInstance().getApplicationContext();
        String packageName = context.getPackageName();

        JSONObject json = new JSONObject();
        try {
            json.put("p", packageName);
            json.put("d", data);
            json.put("s", signature);
            json.put("u", DeviceInfo.getDeviceId(RadarApp.getAppContext()));
            String jsonString = json.toString();

            params.put("x", AppUtils.encrypt(jsonString));
            params.put("h", AppUtils.computeHash(jsonString));

        } catch (Exception ex) {
        }
    }

    public static void checkDatabaseUpdate(int version, ResponseCallback completionBlock) {
        RequestParams params = baseParams();
        params.put("version", WebServiceClient.intToString(version));
        postRequest(buildUrl("ws_check_update_database.php"), params, completionBlock);

    }

    public static void checkLocale(String pais, String idioma, double latitud, double longitud, ResponseCallback completionBlock) {

        RequestParams params = new RequestParams();

        // A coordinate pair is treated as unknown when either value is exactly 0.0.
        if ((latitud != 0.0) && (longitud != 0.0)) {
            params.put("latitud", formatCoordinate(latitud));
            params.put("longitud", formatCoordinate(longitud));
        }

        // pais goes in as the signed data and idioma as the signature. Since baseParams is not
        // used, the only fields sent are "x", "h" and the optional coordinates.
        addSignedParams(params, pais, idioma);

        postRequest(buildUrl("ws_check_locale.php"), params, completionBlock);
    }

    private static void sendRequestOrLicense(final int method, final String url, final RequestParams params, final ResponseCallback completionBlock) {

        // The request goes out directly when licensed is TRUE, when no check is scheduled, or
        // before the scheduled time. For example, with nextLicenseCheck at T and licensed null, a
        // request at T+1 takes the license path.
        if (Boolean.TRUE.equals(licensed) || nextLicenseCheck == 0 || System.currentTimeMillis() < nextLicenseCheck)
            executeRequest(method, url, params, completionBlock);
        else {
            // Clearing the time first means the next check is not scheduled again until some
            // request completes.
            nextLicenseCheck = 0;
            sendRequestWithLicense(method, url, params, completionBlock);
        }
    }

    /**
     * Null until a license-backed reply arrives and set only in handleLicenseResponse. Once it is
     * TRUE, the license check is skipped for the rest of the process.
     */
    private static Boolean licensed;

    private static void sendRequestWithLicense(final int method, final String url, final RequestParams params, final ResponseCallback completionBlock) {
        if (BuildFlags.DEBUG_BUILD)
            Log.d("LICENSE", "sendRequestWithLicense: " + url);

        // The handler holds the original method, URL, params and callback and sends them when its
        // l override is called. The checkLicense callback below only records status.
        LicenseResponseHandler responseHandler = new LicenseResponseHandler(method, url, params, completionBlock);

        LicenseManager licenseManager = new LicenseManager(RadarApp.getAppContext(), AppUtils.licenseSalt,
                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuLxlBeprZGuPJqG8xBazyblVKd1ixahA9o1moOq8YaRoggkkc69AdkUtzbkdVNazyoFcjcOYQeYxMnnHePjo8Ohd1ud1ndc8pVsh4qVBByvcquPTxrCsnT3StzKRHWXb1ky79oAAD8iRcFtROwsgbRhs+TFRWXS2eNgmWV1bM37gmRfaLiAsprMnsbJoLaGmGsNVKMPkO/MQ4oSBi0n8X3rKFHFI9GNlXYyfXKihehA/tJf5vkjXSY6KGcPTJgNnS2LIzP8iiaRx4CsFPe1mWZhCRdbjAHVgtiB3GlcTBvJUh36h671RO2ZETUAyFVuUI2SCFNZbaDlEsNhc5dKJDwIDAQAB",
                DeviceInfo.getDeviceId(RadarApp.getAppContext()),
                responseHandler);

        licenseManager.checkLicense(new LicenseCheckerCallback() {
            @Override
            public void allow(int reason) {
                if (BuildFlags.DEBUG_BUILD)
                    Log.d("LICENSE", "WS allow: " + LicenseManager.describeRetry(reason));

                // The stored status is reason * 2; for example, reason 5 is stored as 10.
                AppUtils.saveLicenseStatus(AppUtils.licenseStatusKeys, true, reason * 2);
            }

            @Override
            public void applicationError(int errorCode) {
                if (BuildFlags.DEBUG_BUILD)
                    Log.d("LICENSE", "WS applicationError: " + LicenseManager.describeResult(errorCode));
            }

            @Override
            public void dontAllow(int reason) {
                if (BuildFlags.DEBUG_BUILD)
                    Log.d("LICENSE", "WS dontAllow: " + LicenseManager.describeRetry(reason));

                int status = reason * 2;

                // The flag is saved as false only for status 0x462, which comes from reason 0x231.
                // Only that value logs "lck_ws", locks the app and ends the process.
                AppUtils.saveLicenseStatus(AppUtils.licenseStatusKeys, status != 0x462, status);
                if (status == 0x462) {
                    Context context = RadarApp.getAppContext();
                    AnalyticsEvents.logAnalyticsEvent(context, "lck_ws");
                    RadarApp.getInstance().lockApp();
                    System.exit(0);
                }
            }
        });
    }

    public static class LicenseResponseHandler extends e_2 {

        private final int requestType;
        private final String requestUrl;
        private final RequestParams requestParams;
        private final ResponseCallback callback;

        public LicenseResponseHandler(int requestType, String requestUrl, RequestParams requestParams, ResponseCallback callback) {
            this.requestType = requestType;
            this.requestUrl = requestUrl;
            this.requestParams = requestParams;
            this.callback = callback;
        }

        @Override
        protected void l(PublicKey publicKey, int requestCode, String data, String sign) {

            if (BuildFlags.DEBUG_BUILD)
                Log.d("LICENSE", "sendRequest from verify:" + requestUrl);

            WebServiceClient.addSignedParams(requestParams, data, sign);
            // The signed fields are added to the saved params before sending. The reply decides
            // the license result before it reaches the caller.
            executeRequest(requestType, requestUrl, requestParams, (response, error) -> {
                handleLicenseResponse(requestCode, data, sign, response, error);
            });
        }

        private void handleLicenseResponse(int requestCode, String data, String sign, JSONObject response, ApiError error) {
            // No error with a non-null reply gives TRUE, and any error code other than 666,
            // including network failures (-2), gives FALSE. Otherwise allowed stays null, so j is
            // not called and licensed keeps its value.
            Boolean allowed = null;
            if (error == null) {
                if (response != null) {
                    allowed = Boolean.TRUE;
                    licensed = allowed;
                }
            } else if (error.code != 666) {
                allowed = Boolean.FALSE;
                licensed = allowed;
            }
            if (allowed != null)
                j(allowed, requestCode, data, sign);
            // The caller's callback, if any, gets the reply only after the license result has been
            // recorded.
            if (callback != null)
                callback.onCompletion(response, error);
        }
    }

    /**
     * An insertion-ordered map, so form fields and query strings follow put order. getParams hands
     * this same map to Volley as the form body.
     */
    private static class RequestParams extends LinkedHashMap<String,String> {
        public String toQueryString() {
            StringBuilder result = new StringBuilder();
            try
            {
                for (Map.Entry<String, String> entry : this.entrySet())
                {
                    // '&' goes only between pairs. Keys are not encoded and values are UTF-8
                    // form-encoded; for example, {lang=es, texto=a b} gives "lang=es&texto=a+b".
                    if (result.length() != 0) {
                        result.append('&');
                    }

                    result.append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
            }
            catch (UnsupportedEncodingException e) {
                /* this is never going to happen */
            }

            return result.toString();
        }
    }

    private static void executeRequest(int method, String url, final RequestParams params, final ResponseCallback callback) {

        String fullUrl = url;
        // Only GET requests put params into the URL, using '&' when the URL already has '?'. POST
        // requests carry them through getParams.
        if (method == Request.Method.GET && params != null && !params.isEmpty()) {
            String queryString = params.toQueryString();
            String queryChar = fullUrl.indexOf('?') != -1 ? "&" : "?";
            fullUrl += queryChar + queryString;
        }

        StringRequest request = new StringRequest(method, fullUrl,
                (String rawResponse) ->
                {
                    JSONObject jsonResponse = null;
                    ApiError error = null;

                    if (rawResponse != null) {
                        try {
                            jsonResponse = new JSONObject(rawResponse);

                            // A reply counts as success only when it parses as JSON with "code" 0.
                            // A non-zero code becomes an ApiError with the reply's "message", and
                            // if "message" is missing the exception path yields -1 instead.
                            if (jsonResponse.has("code")) {
                                int code = jsonResponse.getInt("code");
                                if (code != 0) {
                                    String message = jsonResponse.getString("message");
                                    error = new ApiError(code, message);

                                    // Code 666 locks the app and ends the process before any
                                    // callback runs.
                                    if (code == 666) {
                                        RadarApp.getInstance().lockApp();
                                        System.exit(0);
                                    }
                                }
                            } else
                                error = new ApiError(-1, "Invalid response format");

                        } catch (Exception ex) {
                            error = new ApiError(-1, ex.getLocalizedMessage());
                        }
                    }

                    if (BuildFlags.DEBUG_BUILD && error != null)
                        Log.d("WS", String.format("Error: %s", error.message));

                    // A body that did not parse still reaches the callback as an object whose
                    // "raw_response" holds the text, so success callbacks never get null.
                    if (jsonResponse == null) {
                        jsonResponse = new JSONObject();
                        try {
                            jsonResponse.put("raw_response", rawResponse);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }

                    if (callback != null)
                        callback.onCompletion(jsonResponse, error);

                    // A check is scheduled only when none is pending, so later completions do not
                    // push the time back.
                    if (nextLicenseCheck == 0)
                        nextLicenseCheck = nextLicenseCheckTime();
                },
                (VolleyError volleyError) -> {

                    if (BuildFlags.DEBUG_BUILD)
                        Log.d("+++ ERROR", "error");

                    NetworkResponse networkResponse = volleyError.networkResponse;
                    // The error stays -2 unless the failure carries a body that parses as JSON. In
                    // that case the HTTP status and the "msg" field, or an empty string if it is
                    // absent, are used.
                    ApiError error = new ApiError(-2, "unknown network error");
                    if (networkResponse != null) {
                        try {
                            String rawResponse = new String(volleyError.networkResponse.data, "utf-8");
                            JSONObject response = new JSONObject(rawResponse);
                            String errorMsg = response.optString("msg");
                            error = new ApiError(networkResponse.statusCode, errorMsg);
                        }
                        catch (Exception ex) { }
                    }

                    if (BuildFlags.DEBUG_BUILD)
                        Log.d("WS", String.format("Error: %s", error.message));

                    if (callback != null)
                        callback.onCompletion(null, error);

                    if (nextLicenseCheck == 0)
                        nextLicenseCheck = nextLicenseCheckTime();
                }) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }

            @Override
            public Request.Priority getPriority() {
                // IMMEDIATE puts these ahead of lower-priority requests in the shared queue.
                return Request.Priority.IMMEDIATE;
            }
        };

        // The first attempt waits 10 seconds. The single retry waits 10000 + 10000 × 1.0 = 20
        // seconds, because Volley grows the timeout by the multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));

        // add the request object to the queue to be executed
        RadarApp.getInstance().addToRequestQueue(request);
    }
}
