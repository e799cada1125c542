// Stands in for the Facebook SDK's LoginManager (Facebook sign-in can't be had here): a login starts
// the stand-in sign-in screen (StandInSignInActivity), which answers with the account it is given in
// the system property dordanor.facebook.account (the Graph /me JSON: id, name, token_for_business,
// email) or cancels when there is none. Its result reaches the CallbackManager the activity forwards to.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.dordanor.stubs.signin.StandInSignInActivity;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import org.json.JSONObject;

import java.util.Collection;

public class LoginManager {
    /** The request code the login result comes back with (the SDK's own is 64206). */
    public static final int REQUEST_CODE = 64206;

    private static LoginManager sInstance;

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    /** The stand-in keeps no session. */
    public void logOut() {
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(activity, StandInSignInActivity.class)
                .putExtra(StandInSignInActivity.EXTRA_SERVICE, "facebook"), REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK || data == null) {
                    callback.onCancel();
                    return;
                }
                try {
                    JSONObject account = new JSONObject(data.getStringExtra(StandInSignInActivity.EXTRA_ACCOUNT));
                    callback.onSuccess(new LoginResult(new AccessToken(account)));
                } catch (Exception exc) {
                    callback.onError(new FacebookException(exc.toString()));
                }
            }
        });
    }
}
