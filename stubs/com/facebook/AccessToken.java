// Stands in for the Facebook SDK's AccessToken (Facebook sign-in can't be had here): it holds the
// account the stand-in login answered with, which the stand-in Graph /me request returns.
package com.facebook;

import org.json.JSONObject;

public class AccessToken {
    final JSONObject mAccount;

    public AccessToken(JSONObject account) {
        mAccount = account;
    }

    @Override
    public String toString() {
        return "{AccessToken id:" + mAccount.optString("id") + "}";
    }
}
