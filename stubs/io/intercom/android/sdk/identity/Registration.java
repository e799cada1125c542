// Stand-in for the Intercom SDK's user registration (io.intercom.android:intercom-sdk): holds the
// user id, mail and attributes the app registers for support chat. Only the members the app calls.
package io.intercom.android.sdk.identity;

import io.intercom.android.sdk.UserAttributes;

public class Registration {
    private String mUserId;
    private String mEmail;
    private UserAttributes mAttributes;

    private Registration() {}

    public static Registration create() {
        return new Registration();
    }

    public Registration withUserId(String userId) {
        mUserId = userId;
        return this;
    }

    public Registration withEmail(String email) {
        mEmail = email;
        return this;
    }

    public Registration withUserAttributes(UserAttributes attributes) {
        mAttributes = attributes;
        return this;
    }

    public String getUserId() {
        return mUserId;
    }
}
