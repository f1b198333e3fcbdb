// Stand-in for the Facebook SDK: GraphRequest. There is no Graph API here: the /me request is answered on the
// main thread from the logged-in account (id, name, email; the fields asked for that it knows).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            JSONObject me = null;
            Profile profile = Profile.getCurrentProfile();
            // Without a current token or profile the callback gets a null object and a response
            // with no error, where the SDK reports the failure in the response.
            if (accessToken != null && profile != null) {
                me = new JSONObject();
                String fields = parameters.getString("fields", "id,name");
                try {
                    for (String field : fields.split(",")) {
                        if (field.equals("id")) me.put("id", accessToken.getUserId());
                        else if (field.equals("name")) me.put("name", profile.getName());
                        else if (field.equals("email")) me.put("email", accessToken.getUserId());
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            callback.onCompleted(me, new GraphResponse(me));
        });
    }
}
