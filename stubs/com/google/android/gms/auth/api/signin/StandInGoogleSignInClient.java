// Stands in for Google Sign-In (the Google account service can't be had here): the sign-in intent
// opens the stand-in sign-in screen (StandInSignInActivity), which answers with the account given in
// the system property dordanor.google.account or cancels. It is in this package for the client's
// package-private constructor; the result is read back by Auth.GoogleSignInApi as usual.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.dordanor.stubs.signin.StandInSignInActivity;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class StandInGoogleSignInClient extends GoogleSignInClient {
    private final Context mContext;

    public StandInGoogleSignInClient(Context context, GoogleSignInOptions options) {
        super(context, options);
        mContext = context;
    }

    @Override
    public Intent getSignInIntent() {
        return new Intent(mContext, StandInSignInActivity.class).putExtra(StandInSignInActivity.EXTRA_SERVICE, "google");
    }

    /** The stand-in keeps no session. */
    @Override
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
