// Stand-in for the Intercom support-chat SDK (io.intercom.android:intercom-sdk), which is not served
// here and whose chat service can't be reached. Only the members the app calls: it keeps the user
// registered last and, instead of opening a chat, logs that no support chat is available.
package io.intercom.android.sdk;

import android.util.Log;

import io.intercom.android.sdk.identity.Registration;

public class Intercom {
    private static final String TAG = "Intercom";
    private static final Intercom sClient = new Intercom();

    private Registration mRegistration;

    private Intercom() {}

    public static Intercom client() {
        return sClient;
    }

    public void registerIdentifiedUser(Registration registration) {
        mRegistration = registration;
    }

    public void displayMessenger() {
        String userId = (mRegistration != null) ? mRegistration.getUserId() : null;
        Log.i(TAG, "support chat is not available in this build (user " + userId + ")");
    }
}
