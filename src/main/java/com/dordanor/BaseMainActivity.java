package com.dordanor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordanor.Account.AccountController;
import com.dordanor.Album.AlbumHomeController;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Cloud.Grease;
import com.dordanor.Content.Library;
import com.dordanor.Content.UserPrefs;
import com.dordanor.Core.FileUtils;
import com.dordanor.Family.FamilyWebsiteThemeController;
import com.dordanor.LoadingScreen.LoadingFragment;
import com.dordanor.OnBoarding.BaseOnBoardingController;
import com.dordanor.OnBoarding.OnBoardingController;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.Utils;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageController;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.desktop.DesktopAccessDialog;
import com.facebook.CallbackManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The launcher activity. It hosts every main-flow controller: it starts the first one and opens the
 * account screen, sign-in and deep links for them.
 */
public class BaseMainActivity extends BaseActivity {
    private static final int GOOGLE_SIGN_IN_REQUEST = 445;
    /**
     * The Cloud pref (and user detail on the server) that holds the family website's pattern tile.
     */
    private static final String KEY_WEBSITE_THEME = "FamilyShareTheme";

    private CallbackManager mCallbackManager;
    private AccountController mGoogleSigninController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCallbackManager = CallbackManager.Factory.create();
        Controller first = BaseOnBoardingController.isTutorialShown() ? getStartingController() : new OnBoardingController(this, mCallbackManager);
        getControllerStack().push(first, ControllerStack.fadeTransition(), false);
        // A link that started the app; a recreated activity has handled it already.
        if (savedInstanceState == null)
            handleViewIntent(getIntent());
    }

    /**
     * A link that arrives while the app runs (the activity is singleTask).
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleViewIntent(intent);
    }

    private void handleViewIntent(Intent intent) {
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null)
            handleDeepLink(intent.getDataString());
    }

    /**
     * The cloud syncs again when the app comes back after a while, and sends the user's stats when it
     * leaves.
     */
    @Override
    protected void onResume() {
        super.onResume();
        CloudUploader.getInstance().onActivityResume(false);
    }

    @Override
    protected void onPause() {
        CloudUploader.getInstance().onActivityPause();
        super.onPause();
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

    /**
     * The links with the app's scheme: login, onboardpurchaseskip, desktopaccess, familyshare and
     * assets/<page>. Returns false for any other.
     */
    public boolean handleDordanorDeepLink(String url, String scheme) {
        String link = url.substring(scheme.length());
        EventLogger.logEvent("DEEP_LINK", "Link", link);
        if (link.equals("login")) {
            // Logging in ends the tutorial; the account screen opens on its login page.
            closeTutorial();
            AccountController accountController = new AccountController(this, mCallbackManager);
            accountController.setOrigin("LOGIN", false, true);
            accountController.show(getSupportFragmentManager(), "ACCOUNT");
            return true;
        }
        if (link.equals("onboardpurchaseskip")) {
            // The account page's skip is the tutorial's own Skip.
            Controller top = getControllerStack().getTopController();
            if (top instanceof BaseOnBoardingController)
                ((BaseOnBoardingController) top).skip();
            return true;
        }
        if (link.equals("desktopaccess")) {
            new DesktopAccessDialog(new QRReaderDialog.QRReaderCallback() {
                @Override
                public void onQRRead(boolean success) {
                    if (success)
                        PopupMessageDialogFragment.showAutoDisappearingMessage(BaseMainActivity.this, "main/done", "Done!");
                }
            }).show(getSupportFragmentManager(), "DESKTOP_ACCESS");
            return true;
        }
        if (link.startsWith("familyshare")) {
            // Family sharing lives in the Dordanor app.
            if (Utils.isDordanorInstalled())
                Utils.openDordanorCodeShare(this);
            else
                Utils.openDordanorPromotionPage(this);
            return true;
        }
        if (link.startsWith("assets/"))
            return WebViewController.showUrl(this, url);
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

    /**
     * The menu of the parts no other screen leads to; each entry's tag opens its part.
     */
    public static void openSideMenu(final BaseActivity activity) {
        EventLogger.logEvent("SIDE_MENU");
        final BaseMainActivity main = (BaseMainActivity) activity;
        String json = AssetsUtils.loadJsonFromAssets(activity, "side_menu.json");
        NataliTaliMemo memo = new NataliTaliMemo(activity, json, new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(String tag) {
                // The menu closes before the chosen part opens.
                activity.getControllerStack().pop();
                if (tag.equalsIgnoreCase("ACCOUNT"))
                    main.gotoAccountController("SIDEMENU", true);
                else if (tag.equalsIgnoreCase("DESKTOP"))
                    main.handleDeepLink(Application.getDeeplinkScheme() + "desktopaccess");
                else if (tag.equalsIgnoreCase("ACCESSORIES"))
                    main.openAccessories();
                else if (tag.equalsIgnoreCase("THEME"))
                    main.openWebsiteTheme();
                else if (tag.equalsIgnoreCase("HELP"))
                    main.handleDeepLink(Application.getDeeplinkScheme() + "assets/help.html");
                else if (tag.equalsIgnoreCase("SUPPORT"))
                    Utils.registerEmailAndOpenIntercom(main);
            }
        });
        PopupMessageController.showFromBottom(activity, memo);
    }

    /**
     * Fetches a fresh accessories list when needed, then opens the accessories screen.
     */
    private void openAccessories() {
        LoadingFragment.showLoading(getSupportFragmentManager());
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchAccessories(BaseMainActivity.this);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingFragment.closeLoading(getSupportFragmentManager());
                        startActivity(new Intent(BaseMainActivity.this, AccessoriesActivity.class));
                    }
                });
            }
        }).start();
    }

    /**
     * Downloads the server's accessories list into the file AccessoriesActivity reads, unless that
     * file is less than a day old. On a failure the file stays as it was (or missing).
     */
    private static void fetchAccessories(Context context) {
        String appName = Application.getInternalAppName();
        File file = new File(new File(context.getExternalFilesDir(null), appName.substring(0, appName.indexOf(" "))), AccessoriesActivity.ACCESSORIES_FILENAME);
        UserPrefs prefs = Library.getDefaultUserPrefs();
        if (file.exists() && System.currentTimeMillis() - prefs.getLong(AccessoriesActivity.KEY_ACCESSORIES_LAST_UPDATE) < Utils.DAY)
            return;

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(Grease.getServerUrl() + "static/" + AccessoriesActivity.ACCESSORIES_FILENAME).openConnection();
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                    data.write(buffer, 0, count);
                if (FileUtils.atomicWriteFile(data.toByteArray(), file)) {
                    prefs.put(AccessoriesActivity.KEY_ACCESSORIES_LAST_UPDATE, System.currentTimeMillis());
                    prefs.flush();
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.w("BaseMainActivity", "accessories not fetched: " + e);
        }
    }

    /**
     * The website theme picker; Done keeps the chosen tile and sends it with the user's details.
     */
    private void openWebsiteTheme() {
        final UserPrefs prefs = Library.getDefaultUserPrefs(CloudUploader.PREFS_NAMESPACE);
        new FamilyWebsiteThemeController(prefs.getString(KEY_WEBSITE_THEME, "Classic.jpg"), new FamilyWebsiteThemeController.OnThemeChangedCallback() {
            @Override
            public void OnThemeChanged(String path) {
                prefs.put(KEY_WEBSITE_THEME, path);
                prefs.flush();
                try {
                    CloudUploader.getInstance().updateUserDetailsAsync(new JSONObject().put(KEY_WEBSITE_THEME, path));
                } catch (JSONException e) {
                    Log.w("BaseMainActivity", "theme not sent: " + e);
                }
            }
        }).show(getSupportFragmentManager(), FamilyWebsiteThemeController.FAMILY_THEME_FRAGMENT_TAG);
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
