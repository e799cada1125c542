package com.dordanor;

import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordanor.Account.AccountController;
import com.dordanor.Album.AlbumHomeController;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.OnBoarding.BaseOnBoardingController;
import com.dordanor.OnBoarding.OnBoardingController;
import com.facebook.CallbackManager;

/**
 * The launcher activity. It hosts every main-flow controller: it starts the first one and opens the
 * account screen, sign-in and deep links for them.
 */
public class BaseMainActivity extends BaseActivity {
    private static final int GOOGLE_SIGN_IN_REQUEST = 445;

    private CallbackManager mCallbackManager;
    private AccountController mGoogleSigninController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCallbackManager = CallbackManager.Factory.create();
        Controller first = BaseOnBoardingController.isTutorialShown() ? getStartingController() : new OnBoardingController(this, mCallbackManager);
        getControllerStack().push(first, ControllerStack.fadeTransition(), false);
    }

    public Controller getStartingController() {
        return new AlbumHomeController(this);
    }

    public void gotoAccountController(String origin, boolean showBenefits) {
        AccountController accountController = new AccountController(this, mCallbackManager);
        accountController.setOrigin(origin, showBenefits, false);
        accountController.show(getSupportFragmentManager(), "ACCOUNT");
    }

    /**
     * Google sign-in without showing the account screen; the listener hears how it ended.
     */
    public void doGoogleSignin(AccountController.BundleLoginListener listener) {
        mGoogleSigninController = new AccountController(this, mCallbackManager);
        mGoogleSigninController.setBundleLoginListener(listener);
        mGoogleSigninController.doLoginGoogle();
    }

    public void closeTutorial() {
        Controller top = getControllerStack().getTopController();
        if (top instanceof BaseOnBoardingController)
            ((BaseOnBoardingController) top).close();
    }

    /**
     * Handles a link with the app's scheme; returns whether it was one.
     */
    public boolean handleDeepLink(String url) {
        String scheme = Application.getDeeplinkScheme();
        return url != null && url.startsWith(scheme) && handleDordanorDeepLink(url, scheme);
    }

    public boolean handleDordanorDeepLink(String url, String scheme) {
        return false;
    }

    /**
     * A save to the gallery (shared false) or a share to another app (shared true) has finished:
     * tells whoever listens, as the single-photo save does.
     */
    public void onSuccessfulExport(boolean shared) {
        Intent intent = new Intent(CloudUploader.BROADCAST_INTENT_SUCCESSFUL_EXPORT);
        intent.putExtra("Shared", shared);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public static void openSideMenu(BaseActivity activity) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != GOOGLE_SIGN_IN_REQUEST) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // the sign-in was started by doGoogleSignin, or else by the account screen on show
        AccountController controller = mGoogleSigninController != null ? mGoogleSigninController
                : (AccountController) getSupportFragmentManager().findFragmentByTag("ACCOUNT");
        mGoogleSigninController = null;
        if (controller != null)
            controller.onActivityResult(requestCode, resultCode, data);
    }
}
