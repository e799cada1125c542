// Stands in for the Facebook SDK's GraphRequest (the Graph API can't be reached here): a /me request
// answers, on the main thread, with the requested fields of the account the token holds.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken mAccessToken;
    private final GraphJSONObjectCallback mCallback;
    private Bundle mParameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        mAccessToken = accessToken;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    public void executeAsync() {
        JSONObject me = new JSONObject();
        try {
            for (String field : mParameters.getString("fields", "id").split(",")) {
                if (mAccessToken.mAccount.has(field)) {
                    me.put(field, mAccessToken.mAccount.get(field));
                }
            }
        } catch (Exception exc) {
            throw new FacebookException(exc.toString());
        }
        final GraphResponse response = new GraphResponse(me);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mCallback.onCompleted(response.getJSONObject(), response);
            }
        });
    }
}
