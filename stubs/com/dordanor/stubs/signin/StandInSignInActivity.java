// Stands in for the Facebook and Google sign-in screens (their services can't be had here). It
// answers at once with the account it is given in the system property dordanor.facebook.account or
// dordanor.google.account, a JSON object, and cancels when there is none:
//   facebook: the Graph /me answer {"id", "name", "email", "token_for_business"}
//   google:   {"email", "givenName", "familyName"[, "tokenId"]}; the id token defaults to
//             "google:" + email, so the same account always signs in with the same token.
package com.dordanor.stubs.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandInSignInActivity extends Activity {
    public static final String EXTRA_SERVICE = "service";
    public static final String EXTRA_ACCOUNT = "account";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String service = getIntent().getStringExtra(EXTRA_SERVICE);
        String account = System.getProperty("dordanor." + service + ".account");
        try {
            if (account == null) {
                setResult(RESULT_CANCELED);
            } else if (service.equals("google")) {
                setResult(RESULT_OK, new Intent().putExtra("googleSignInAccount", googleAccount(new JSONObject(account))));
            } else {
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_ACCOUNT, account));
            }
        } catch (Exception exc) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /** Built from the JSON form the library itself stores an account in. */
    private static GoogleSignInAccount googleAccount(JSONObject account) throws Exception {
        String email = account.getString("email");
        JSONObject stored = new JSONObject(account.toString())
                .put("id", email)
                .put("tokenId", account.optString("tokenId", "google:" + email))
                .put("displayName", (account.optString("givenName") + " " + account.optString("familyName")).trim())
                .put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600))
                .put("obfuscatedIdentifier", email)
                .put("grantedScopes", new JSONArray().put("email").put("profile"));
        return GoogleSignInAccount.zaa(stored.toString());
    }
}
