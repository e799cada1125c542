package com.dordanor.Account;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.dordanor.Cloud.CloudUploader;
import com.dordanor.base.R;
import com.facebook.CallbackManager;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.StandInGoogleSignInClient;

/**
 * The account screen as a full-screen dialog. Callers show it under the "ACCOUNT" tag, which is the
 * tag AccountView looks up to close it. The hosted AccountView is built at once, so setOrigin can pick
 * the first page before the dialog is shown; its billing connection ends with this fragment.
 */
public class AccountController extends DialogFragment {

    /**
     * Told how a login that a flow outside the account screen started (onboarding's bundle login,
     * the Google button) ended.
     */
    public interface BundleLoginListener {
        void afterLogin();
        void afterSignup();
        void afterCancel();
    }

    private final AccountView mAccountView;

    public AccountController(FragmentActivity activity, CallbackManager fbCallbackManager) {
        mAccountView = new AccountView(activity, CloudUploader.getInstance(), fbCallbackManager, false, createGoogleSignInClient(activity));
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialog);
    }

    public void setOrigin(String origin, boolean skipForHeavyUsers, boolean showLoginInstead) {
        mAccountView.setOrigin(origin, skipForHeavyUsers, showLoginInstead);
    }

    public void setBundleLoginListener(BundleLoginListener listener) {
        mAccountView.setBundleLoginListener(listener);
    }

    /**
     * Google sign-in without the account screen (onboarding's Google button); the result reaches
     * the bundle login listener.
     */
    public void doLoginGoogle() {
        mAccountView.doLoginGoogle();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back goes to the account view first; it steps back a page or closes the dialog itself,
        // and leaves the press to us only when it has nothing to do.
        return new Dialog(requireContext(), getTheme()) {
            @Override
            public void onBackPressed() {
                if (!mAccountView.onBackButton())
                    dismiss();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return mAccountView;
    }

    /**
     * The Google sign-in result (request code 445) reaches the activity, which passes it on here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mAccountView.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        mAccountView.onDestroy();
        super.onDestroy();
    }

    /**
     * The id token is what the login sends to the server, so it is requested for the server's
     * client id (a setting). Google's sign-in service can't be had here: its stand-in answers.
     */
    private static GoogleSignInClient createGoogleSignInClient(Context context) {
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(context.getString(R.string.google_server_client_id))
                .requestEmail()
                .build();
        return new StandInGoogleSignInClient(context, options);
    }
}
