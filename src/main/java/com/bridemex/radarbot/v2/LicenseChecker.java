/*
 * Overrides l, which receives a response code with signed data and its signature, to add a server
 * location check. The signed data, the signature and the last known coordinates go to checkLocale,
 * and the raw_response string that comes back decides whether i or j handles the result.
 */
package com.bridemex.radarbot.v2;

import android.location.Location;

import com.renroren.util.Logger;
import com.bridemex.radarbot.BuildFlags;
import com.bridemex.radarbot.GPSTracker;
import com.bridemex.radarbot.WebServiceClient;

import lib.core.net.ApiError;

import java.security.PublicKey;

import org.json.JSONObject;

public class LicenseChecker extends com.google.android.vending.licensing.e_2 {

    @Override
    protected void l(PublicKey publicKey, int responseCode, String signedData, String signature) {

        GPSTracker gpsTracker = GPSTracker.instance;
        // Coordinates stay 0, 0 when there is no tracker or no last location.
        double latitude = 0, longitude = 0;
        if (gpsTracker != null) {
            Location lastLocation = gpsTracker.getLastLocation();
            if (lastLocation != null) {
                latitude = lastLocation.getLatitude();
                longitude = lastLocation.getLongitude();
            }
        }

        // Without both signed data and a signature, i is called directly and no server request is
        // made.
        if (signedData != null && signature != null) {
            WebServiceClient.checkLocale(signedData, signature, latitude, longitude, new WebServiceClient.ResponseCallback() {
                @Override
                public void onCompletion(JSONObject response, ApiError error) {
                    String rawResponse = null;
                    if (response != null) {
                        rawResponse = response.optString("raw_response", null);
                        if (rawResponse != null) {
                            if (BuildFlags.DEBUG_BUILD)
                                Logger.logVerbose("LICENSE", "rawResponse: " + rawResponse);

                            // "loc-err" falls through to i, as do a null response and a missing
                            // raw_response; any other value calls j with false for "loc-ww" and
                            // true otherwise.
                            if (!rawResponse.equals("loc-err")) {
                                j(!rawResponse.equals("loc-ww"), responseCode, signedData, signature);
                                return;
                            }
                        }
                    }

                    i(responseCode, signedData, signature);
                }
            });
        } else {
            i(responseCode, signedData, signature);
        }

    }
}
