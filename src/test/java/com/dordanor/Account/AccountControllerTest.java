/*
 * Robolectric tests that drive the account screen of the real main activity against a backend
 * server run in this process, whose state lives in a temp directory that the tests read back as
 * JSON. The server starts once per class on a free loopback port, and its URL reaches the app
 * through two system properties set before any activity exists. Each test starts from cleared
 * preferences and a new uploader, builds the activity and waits for the device user. It then
 * either walks a flow through the shown dialog by tags, or builds an AccountView by hand to check
 * its first page, back steps and locks. All tests share the static server, its directory, the
 * system properties and the preference stores.
 */
package com.dordanor.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dordanor.Album.AlbumHomeController;
import com.dordanor.AppScreens;
import com.dordanor.BaseMainActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.Grease;
import com.dordanor.Content.Library;
import com.dordanor.Views.DordanorDialogFragment;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.stubs.backend.BackendServer;
import com.dordanor.stubs.signin.StandInSignInActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The account screen of the full app from its start against the backend stand-in: sign up, log out and log in
 * by mail, by phone code, by Facebook and by Google (their stand-ins), the profile, the password
 * reset, the paywall with billing unavailable, and the save lock after the shot limit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AccountControllerTest {
    /**
     * The full app: the resources make this build a mini app, whose login and signup pages offer
     * Google only; the mail, phone and Facebook pages are the full app's. The other tests run the
     * app as built.
     */
    public static class FullApp extends com.dordanor.Application {
        /**
         * Turns off the mini app so the full app's mail, phone and Facebook pages are built; used
         * only by tests that name this class in their config.
         */
        @Override
        public boolean isMiniApp() {
            return false;
        }
    }

    /**
     * Shared by every test; the unreachable-server test stops it and puts a new instance here, so
     * it must never be cached elsewhere.
     */
    private static BackendServer sServer;
    /**
     * Kept across the restart in the failure test, so users and codes already stored survive it;
     * backend() reads its state from here.
     */
    private static File sServerDir;

    /**
     * Rebuilt by setUp before each test; the helpers look up its fragments by tag.
     */
    private BaseMainActivity mActivity;

    @BeforeClass
    public static void startServer() throws Exception {
        // set before the app starts: its uploader creates the device's (anonymous) user at once
        sServerDir = Files.createTempDirectory("backend").toFile();
        // Port 0 lets the server take any free port; getPort then reports the one actually bound.
        sServer = BackendServer.start(0, sServerDir);
        // Uses the loopback address as a literal host and ends with a slash, so the app can append
        // its request paths directly.
        String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + sServer.getPort() + "/";
        // Both the API and storage go to the same server.
        System.setProperty("dordanor.server.url", url);
        System.setProperty("dordanor.storage.url", url);
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
        // Cleared so the URL does not carry over into later test classes run in the same process.
        System.clearProperty("dordanor.server.url");
        System.clearProperty("dordanor.storage.url");
    }

    @Before
    public void setUp() throws Exception {
        // the preferences outlive a test in this process; a fresh uploader starts on the cleared ones
        CloudUploader.getInstance().destroy();
        Library.getDefaultUserPrefs().clear();
        Library.getDefaultUserPrefs("Cloud").clear();
        // Put into the freshly cleared store before the activity is built, so the flag is already
        // set when the activity first runs.
        Library.getDefaultUserPrefs().put("TutorialShown", true);
        CloudUploader.init();
        // setup() carries the activity through create, start and resume, so its fragment manager
        // and controller stack are ready.
        mActivity = Robolectric.buildActivity(BaseMainActivity.class).setup().get();
        // Tests that seed users or log in need the uploader's own user on the backend first;
        // waiting here keeps that order.
        waitFor("the device's user", () -> CloudUploader.getInstance().getUserId() != null);
    }

    @After
    public void tearDown() throws Exception {
        // the uploader ends after its round, and the test's own worker threads with it
        CloudUploader.getInstance().destroy();
        Thread.sleep(1500);
        // Cleared even when a test fails midway, so a leftover sign-in account cannot make the
        // next test's sign-in succeed.
        System.clearProperty("dordanor.facebook.account");
        System.clearProperty("dordanor.google.account");
    }

    // ------------------------------------------------------------------ helpers

    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Every wait in the class goes through here; the condition is polled until it holds or the
        // helper gives up.
        AppScreens.waitFor(what, 100, 300, condition);
    }

    private AccountView open(String origin, boolean showBenefits) {
        // The dialog is added by a fragment transaction; idling the main looper runs it, so view()
        // can find the dialog at once.
        mActivity.gotoAccountController(origin, showBenefits);
        shadowOf(Looper.getMainLooper()).idle();
        return view();
    }

    private AccountView view() {
        // Returns null when the fragment is missing, has no dialog or its dialog is not showing;
        // the shot-limit test relies on that null.
        AccountController controller = (AccountController) mActivity.getSupportFragmentManager().findFragmentByTag("ACCOUNT");
        return controller != null && controller.getDialog() != null && controller.getDialog().isShowing() ? (AccountView) controller.getView() : null;
    }

    private void waitForPage(AccountView view, AccountView.States state) throws Exception {
        // Also waits for the page animation to end, so taps go to the new page and not to the one
        // sliding out.
        waitFor("the " + state + " page", () -> view.mCurState == state && !view.mDoingAnim);
    }

    /**
     * Returns the row itself when it is an EditText, or else its first direct EditText child (one
     * level only); null makes type() throw.
     */
    private static EditText editor(View row) {
        if (row instanceof EditText) {
            return (EditText) row;
        }
        for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
            if (((ViewGroup) row).getChildAt(i) instanceof EditText) {
                return (EditText) ((ViewGroup) row).getChildAt(i);
            }
        }
        return null;
    }

    /** Types into the field with the tag and, when it ends its row, sends it like the keyboard. */
    private static void type(AccountView view, String tag, String text, boolean send) {
        EditText field = editor(view.mCurView.findInnerViewWithTag(tag));
        field.setText(text);
        if (send) {
            // IME_ACTION_DONE plays the keyboard's send key, which is what moves the mail and
            // phone pages on.
            field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
    }

    private static void tap(AccountView view, String tag) {
        view.mCurView.findInnerViewWithTag(tag).performClick();
    }

    private String latestError() {
        // The message is read only while the dialog shows. Dismissing it makes a second call
        // return null for the same dialog, so an old error is never read twice.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
        if (dialog != null) {
            dialog.dismiss();
        }
        return message;
    }

    private void confirmPopup(String tag) throws Exception {
        // The popup is added asynchronously, so the lookup by tag is polled before its memo's OK
        // view is clicked.
        waitFor("the " + tag + " popup", () -> mActivity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        DordanorDialogFragment popup = (DordanorDialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag(tag);
        findMemo(popup.getView()).findInnerViewWithTag("OK").performClick();
    }

    private static NataliTaliMemo findMemo(View root) {
        // Searches the popup's view tree for the first NataliTaliMemo, which holds the OK view.
        return (NataliTaliMemo) AppScreens.find(root, view -> view instanceof NataliTaliMemo);
    }

    private static JSONObject backend() throws Exception {
        return AppScreens.backendState(sServerDir);
    }

    private static JSONObject backendUser(String field, String value) throws Exception {
        // Returns the first user whose field matches the value, either at the top level or inside
        // its Private object; for example UserMail is found under Private. Returns null when none
        // matches.
        JSONObject users = backend().getJSONObject("Users");
        for (java.util.Iterator<String> ids = users.keys(); ids.hasNext(); ) {
            JSONObject user = users.getJSONObject(ids.next());
            // When Private is absent the second test compares the value with null, which is false,
            // so only the top-level field counts.
            if (value.equals(user.optString(field)) || value.equals(user.optJSONObject("Private") != null ? user.getJSONObject("Private").optString(field) : null)) {
                return user;
            }
        }
        return null;
    }

    /** A user the backend already has (made by another device). */
    private static void seedUser(JSONObject fields) throws Exception {
        // CreateUser answers with a new access token, and the update below uses it, so the seeded
        // user is separate from the device's own user.
        String token = Grease.executeCommand("api/v2/user", "CreateUser").getJSONObject("AccessToken").getString("Token");
        Grease.executeCommandWithToken("api/v2/user", new JSONObject().put("Command", "UpdateUser").put("User", fields), token);
    }

    private AccountView openLogin() throws Exception {
        // Opens from the tab origin without the paywall, lands on the account page and moves on to
        // the login page.
        AccountView view = open("TAB", false);
        waitForPage(view, AccountView.States.SHOW_ACCOUNT);
        tap(view, "GO_LOGIN");
        waitForPage(view, AccountView.States.LOGIN);
        return view;
    }

    /** The profile's log out, confirmed: the app is back to a device user without an account. */
    private void logOut(AccountView view) throws Exception {
        tap(view, "DO_LOG_OUT");
        // Log out asks for confirmation in a popup tagged DIALOG; only after OK does the page turn
        // back to login.
        confirmPopup("DIALOG");
        waitForPage(view, AccountView.States.LOGIN);
        assertFalse(CloudUploader.isLoggedIn());
        assertEquals("", CloudUploader.getUserMail());
    }

    /** Plays the sign-in screen the app started: the stand-in answers and its result comes back. */
    private void answerSignIn() {
        // Must follow the tap that started sign-in. If nothing was started, started is null and
        // the next line throws.
        ShadowActivity.IntentForResult started = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(StandInSignInActivity.class.getName(), started.intent.getComponent().getClassName());
        // Only create() runs. The sign-in activity sets its result there, and that result is
        // handed back to the main activity as if it had finished.
        Activity signIn = Robolectric.buildActivity(StandInSignInActivity.class, started.intent).create().get();
        shadowOf(mActivity).receiveResult(started.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
    }

    // ------------------------------------------------------------------ jobs

    @Test
    @Config(application = FullApp.class)
    public void signUpByMailLogOutAndLogInAgain() throws Exception {
        AccountView view = open("TAB", false);
        waitForPage(view, AccountView.States.SHOW_ACCOUNT);
        // Fresh preferences mean the device user has no account yet.
        assertFalse(CloudUploader.isLoggedIn());

        // sign up: the mail, then the details with the password
        tap(view, "FINISH_REG");
        waitForPage(view, AccountView.States.SIGNUP);
        type(view, "SIGNUP_MAIL", "mona@example.com", true);
        waitForPage(view, AccountView.States.USER_DETAILS);
        // Sending the mail alone already counts as logged in, before any details or password.
        assertTrue(CloudUploader.isLoggedIn());
        type(view, "FIRST_NAME", "Mona", false);
        type(view, "LAST_NAME", "Lisa", false);
        type(view, "PASSWORD", "secret1", false);
        tap(view, "DO_SUBSCRIBE");
        waitForPage(view, AccountView.States.AFTER_SIGNUP);
        // The password is checked as a PasswordHash key under the user's Private object, found by
        // its mail.
        waitFor("the password on the backend", () -> backendUser("UserMail", "mona@example.com").getJSONObject("Private").has("PasswordHash"));
        tap(view, "GO_SHOW_ACCOUNT");
        waitForPage(view, AccountView.States.SHOW_ACCOUNT);

        logOut(view);

        // the form refuses an empty mail; the server refuses a wrong password
        type(view, "LOGIN_MAIL", "", true);
        // The empty mail is refused at once, without a request, so the dialog can be read without
        // waiting.
        assertTrue(latestError().contains("email you entered isn’t valid"));
        type(view, "LOGIN_MAIL", "mona@example.com", true);
        waitForPage(view, AccountView.States.GIVE_PASSWORD);
        type(view, "PASSWORD", "wrong", false);
        // Cleared so the wait below sees only the dialog the server's refusal brings, not one left
        // from earlier.
        ShadowAlertDialog.reset();
        tap(view, "DO_LOGIN");
        waitFor("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Incorrect password", latestError());
        assertFalse(CloudUploader.isLoggedIn());

        type(view, "PASSWORD", "secret1", false);
        tap(view, "DO_LOGIN");
        waitForPage(view, AccountView.States.SHOW_ACCOUNT);
        assertTrue(CloudUploader.isLoggedIn());
        assertEquals("mona@example.com", CloudUploader.getUserMail());
        assertEquals("Mona", CloudUploader.getUserFirstName());
    }

    @Test
    @Config(application = FullApp.class)
    public void logInByPhoneWithTheCodeTheBackendSent() throws Exception {
        seedUser(new JSONObject().put("PhoneNumber", "+15550001234"));
        AccountView view = openLogin();
        // Typed with spaces, yet the code is then read under the compact number, so the spaced
        // input reaches the backend as that key.
        type(view, "LOGIN_PHONE", "+1 555 000 1234", true);
        waitForPage(view, AccountView.States.GIVE_OTP);
        String code = backend().getJSONObject("Otps").getString("+15550001234");

        // Of two fixed six-digit codes, it picks the one that differs from the sent code. The
        // typed code is therefore always wrong, whatever the backend sent.
        type(view, "LOGIN_OTP", code.equals("000000") ? "111111" : "000000", true);
        waitFor("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(latestError().contains("doesn’t match the code"));

        // a refused code is used up: a new one is asked for
        tap(view, "NO_OTP");
        waitForPage(view, AccountView.States.LOGIN);
        type(view, "LOGIN_PHONE", "+15550001234", true);
        waitForPage(view, AccountView.States.GIVE_OTP);
        // The backend's state is read again, since the first code was refused and a new one was
        // asked for.
        type(view, "LOGIN_OTP", backend().getJSONObject("Otps").getString("+15550001234"), true);
        waitForPage(view, AccountView.States.SHOW_ACCOUNT);
        assertTrue(CloudUploader.isLoggedIn());
        assertEquals("+15550001234", CloudUploader.getInstance().getUserPhone());
    }

    @Test
    @Config(application = FullApp.class)
    public void profileNameChangeReachesTheBackend() throws Exception {
        seedUser(new JSONObject().put("UserMail", "nina@example.com").put("Password", "pw").put("FirstName", "Nin"));
        // Array slot so the lambda can set the flag. It is set even when login throws, so the wait
        // below always ends.
        boolean[] done = new boolean[1];
        new Thread(() -> {
            try {
                // Logs in from a worker thread with the seeded mail and password; the other
                // arguments are passed as null.
                CloudUploader.getInstance().tryLogin("nina@example.com", "pw", null, null, null, null, null, null, null);
            } catch (Exception exc) {
                exc.printStackTrace();
            }
            done[0] = true;
        }).start();
        waitFor("the login", () -> done[0]);

        AccountView view = open("TAB", false);
        waitForPage(view, AccountView.States.SHOW_ACCOUNT);
        tap(view, "DO_EDIT_PROFILE");
        waitForPage(view, AccountView.States.EDIT_USER_DETAILS);
        assertEquals("Nin", editor(view.mCurView.findInnerViewWithTag("FIRST_NAME")).getText().toString());
        type(view, "FIRST_NAME", "Nina", false);
        // the toolbar's done button
        ViewGroup toolbar = view.mCurToolbar;
        View done2 = null;
        // Takes the last DrawableView child with a click listener; if the toolbar has none, done2
        // stays null and the click throws.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof DrawableView && toolbar.getChildAt(i).hasOnClickListeners()) {
                done2 = toolbar.getChildAt(i);
            }
        }
        done2.performClick();
        waitForPage(view, AccountView.States.SHOW_ACCOUNT);
        // The name is checked at the top level of the backend user, not under Private.
        waitFor("the new name on the backend", () -> "Nina".equals(backendUser("UserMail", "nina@example.com").optString("FirstName")));
        assertEquals("Nina", CloudUploader.getUserFirstName());
    }

    @Test
    @Config(application = FullApp.class)
    public void resetPasswordMailsTheUser() throws Exception {
        seedUser(new JSONObject().put("UserMail", "rita@example.com").put("Password", "pw"));
        AccountView view = openLogin();
        type(view, "LOGIN_MAIL", "rita@example.com", true);
        waitForPage(view, AccountView.States.GIVE_PASSWORD);
        tap(view, "DO_FORGOT_PASSWORD");
        waitForPage(view, AccountView.States.FORGOT_PASSWORD);
        type(view, "MAIL", "rita@example.com", false);
        tap(view, "DO_SEND_PASSWORD");
        waitForPage(view, AccountView.States.AFTER_RESET_PASSWORD);
        JSONArray outbox = backend().getJSONArray("Outbox");
        // Checks the newest mail in the outbox, so mails sent by earlier tests do not matter.
        JSONObject mail = outbox.getJSONObject(outbox.length() - 1);
        assertEquals("rita@example.com", mail.getString("To"));
        assertEquals("Reset your password", mail.getString("Subject"));
    }

    @Test
    @Config(application = FullApp.class)
    public void facebookSignUpThenLogInAgainAndCancel() throws Exception {
        // The Facebook account the sign-in screen answers with, as JSON; clearing it later makes
        // the screen cancel.
        System.setProperty("dordanor.facebook.account", "{\"id\":\"42\",\"name\":\"Fay Book\",\"email\":\"fay@example.com\",\"token_for_business\":\"tfb-42\"}");
        AccountView view = open("TAB", false);
        waitForPage(view, AccountView.States.SHOW_ACCOUNT);
        tap(view, "FINISH_REG");
        waitForPage(view, AccountView.States.SIGNUP);
        tap(view, "LOGIN_FB");
        answerSignIn();
        waitForPage(view, AccountView.States.AFTER_SIGNUP);
        assertEquals("Fay Book", CloudUploader.getUserFBName());
        // The user is found by the token_for_business value given above.
        waitFor("the Facebook login on the backend", () -> backendUser("FBBusinessToken", "tfb-42") != null);
        assertEquals("fay@example.com", backendUser("FBBusinessToken", "tfb-42").getString("UserMail"));
        tap(view, "GO_SHOW_ACCOUNT");
        waitForPage(view, AccountView.States.SHOW_ACCOUNT);
        logOut(view);

        tap(view, "LOGIN_FB");
        answerSignIn();
        waitForPage(view, AccountView.States.SHOW_ACCOUNT);
        assertTrue(CloudUploader.isLoggedIn());
        assertEquals("fay@example.com", CloudUploader.getUserMail());

        // without an account the sign-in screen cancels: the page stays
        logOut(view);
        System.clearProperty("dordanor.facebook.account");
        tap(view, "LOGIN_FB");
        answerSignIn();
        // No change is expected here, so the test advances the looper by a fixed half second and
        // then checks that the page stayed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(AccountView.States.LOGIN, view.mCurState);
        assertFalse(CloudUploader.isLoggedIn());
    }

    /** Sends the field; the request fails: its error shows and the loading screen is gone. */
    private String sendFails(AccountView view, String tag, String text) throws Exception {
        // Reset so the wait can tell this send's error dialog from older ones.
        ShadowAlertDialog.reset();
        type(view, tag, text, true);
        // Both must hold: an error shown while the loading fragment stays open would not end the
        // wait.
        waitFor("the error, the loading screen closed", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && mActivity.getSupportFragmentManager().findFragmentByTag("LOADING") == null);
        return latestError();
    }

    @Test
    @Config(application = FullApp.class)
    public void aFailedSignupOrLoginRequestClosesTheLoadingScreen() throws Exception {
        AccountView view = openLogin();
        // the server can't be reached
        int port = sServer.getPort();
        sServer.stop();
        try {
            sendFails(view, "LOGIN_MAIL", "mona@example.com");
            // Back from the login page leads to the account page, as backStepsThroughTheLoginPages
            // also shows.
            view.onBack();
            waitForPage(view, AccountView.States.SHOW_ACCOUNT);
            tap(view, "FINISH_REG");
            waitForPage(view, AccountView.States.SIGNUP);
            sendFails(view, "SIGNUP_MAIL", "mona@example.com");
        } finally {
            // Restarted in finally so a failing check cannot leave the later tests without a
            // server.
            sServer = BackendServer.start(port, sServerDir);
        }
        // the server refuses a number this short
        assertTrue(sendFails(view, "SIGNUP_PHONE", "12345").contains("Not a phone number"));
    }

    /**
     * Records which callback ran last. It stays null until one runs, which is what the waits below
     * poll for.
     */
    private static class Listener implements AccountController.BundleLoginListener {
        String mEnded;

        public void afterLogin() {
            mEnded = "login";
        }

        public void afterSignup() {
            mEnded = "signup";
        }

        public void afterCancel() {
            mEnded = "cancel";
        }
    }

    @Test
    public void googleSignInSignsUpThenLogsInAndCancelsWithoutAnAccount() throws Exception {
        System.setProperty("dordanor.google.account", "{\"email\":\"gina@example.com\",\"givenName\":\"Gina\",\"familyName\":\"Gee\"}");
        Listener listener = new Listener();
        mActivity.doGoogleSignin(listener);
        answerSignIn();
        waitFor("the signup", () -> listener.mEnded != null);
        assertEquals("signup", listener.mEnded);
        assertTrue(CloudUploader.isLoggedIn());
        // The user is found under the token google: followed by the account's mail.
        JSONObject user = backendUser("GoogleIDToken", "google:gina@example.com");
        assertEquals("gina@example.com", user.getString("GoogleMail"));
        assertEquals("Gina", user.getString("FirstName"));

        boolean[] loggedOut = new boolean[1];
        // The logout runs on a worker thread, and the flag is polled as with the login above.
        new Thread(() -> {
            CloudUploader.getInstance().logout();
            loggedOut[0] = true;
        }).start();
        waitFor("the logout", () -> loggedOut[0]);
        assertFalse(CloudUploader.isLoggedIn());

        Listener again = new Listener();
        mActivity.doGoogleSignin(again);
        answerSignIn();
        waitFor("the login", () -> again.mEnded != null);
        assertEquals("login", again.mEnded);
        assertEquals("gina@example.com", CloudUploader.getGoogleMail());

        System.clearProperty("dordanor.google.account");
        Listener none = new Listener();
        mActivity.doGoogleSignin(none);
        answerSignIn();
        // Without an account the cancel is checked right after the result comes back, with no
        // wait.
        assertEquals("cancel", none.mEnded);
    }

    @Test
    public void paywallShowsBillingUnavailableAndThePurchaseDialogsOpen() throws Exception {
        // The save-best origin with benefits on opens the paywall page first.
        AccountView view = open("SAVEBEST", true);
        waitForPage(view, AccountView.States.SHOW_BENEFITS);
        View confirm = view.mBenefitsScreen.findViewById(com.dordanor.base.R.id.confirm);
        // the served billing library answers "billing unavailable" here: no prices, no purchase
        waitFor("the billing answer", () -> {
            confirm.performClick();
            return ShadowAlertDialog.getLatestAlertDialog() != null;
        });
        assertEquals("Unable to complete request, please try again later.", latestError());
        assertFalse(view.canBuy());

        // Plans are built by hand because billing gave none, so the dialog's layout can be checked
        // with known prices.
        BenefitsScreen.SkuInfo yearly = new BenefitsScreen.SkuInfo();
        yearly.mKey = "dordanor_premium_yearly";
        yearly.mTitle = "Yearly";
        yearly.mPriceStr = "$19.99";
        yearly.mPeriod = "year";
        BenefitsScreen.SkuInfo monthly = new BenefitsScreen.SkuInfo();
        monthly.mKey = "dordanor_premium_monthly";
        monthly.mTitle = "Monthly";
        monthly.mPriceStr = "$2.99";
        monthly.mPeriod = "month";
        new PurchaseDialog(view, new java.util.ArrayList<>(java.util.Arrays.asList(yearly, monthly)), 0, true)
                .show(mActivity.getSupportFragmentManager(), "PURCHASE");
        new VideoEffectPurchaseDialog(() -> { }).show(mActivity.getSupportFragmentManager(), "VIDEO_EFFECT_PURCHASE");
        shadowOf(Looper.getMainLooper()).idle();
        View plans = mActivity.getSupportFragmentManager().findFragmentByTag("PURCHASE").getView();
        assertTrue(hasText(plans, "$19.99") && hasText(plans, "$2.99"));
        View effect = mActivity.getSupportFragmentManager().findFragmentByTag("VIDEO_EFFECT_PURCHASE").getView();
        assertTrue(hasText(effect, "Get Live Portrait"));
        assertFalse(CloudUploader.isUpgraded());
    }

    /**
     * Depth-first search of the view tree for a TextView whose text contains the string.
     */
    private static boolean hasText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
            return true;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            if (hasText(((ViewGroup) root).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void afterTheShotLimitSaveOpensTheAccountScreen() throws Exception {
        // The album home is the controller at the bottom of the stack.
        AlbumHomeController home = mActivity.getControllerStack().getController(0);
        // At 9 shots the save goes through, and no account dialog shows.
        Library.getDefaultUserPrefs().put("ShotsCount", 9);
        home.onSave();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(view());

        // At 10 the limit is reached: the save opens the paywall instead, with the camera-roll
        // origin.
        Library.getDefaultUserPrefs().put("ShotsCount", 10);
        home.onSave();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AccountView.States.SHOW_BENEFITS, view().mCurState);
        assertEquals("CAMERAROLL", view().getOrigin());
    }

    // ------------------------------------------------------------------ rules

    private AccountView.States firstPage(String origin, boolean skipForHeavyUsers, boolean showLogin, boolean onBoarding) {
        // Builds the view without a dialog, sets its origin and destroys it. The first page stays
        // readable in mCurState after onDestroy.
        AccountView view = new AccountView(mActivity, CloudUploader.getInstance(), com.facebook.CallbackManager.Factory.create(), onBoarding, null);
        view.setOrigin(origin, skipForHeavyUsers, showLogin);
        view.onDestroy();
        return view.mCurState;
    }

    @Test
    public void firstPageFollowsTheOriginAndTheLoginState() throws Exception {
        com.dordanor.Content.UserPrefs cloud = Library.getDefaultUserPrefs("Cloud");
        // no account on this device
        assertEquals(AccountView.States.SHOW_BENEFITS, firstPage("SAVEBEST", true, false, false));
        assertEquals(AccountView.States.SHOW_BENEFITS, firstPage("TAB", false, false, true));
        assertEquals(AccountView.States.SHOW_ACCOUNT, firstPage("TAB", false, false, false));
        // The same tab origin goes to login instead when showLogin is set.
        assertEquals(AccountView.States.LOGIN, firstPage("TAB", false, true, false));
        assertEquals(AccountView.States.SETTINGS, firstPage("SETTINGS", false, false, false));
        assertEquals(AccountView.States.BUNDLE_LOGIN, firstPage("BUNDLE_LOGIN", false, true, false));
        // an old account found for this device's purchases comes first while no login is active
        cloud.put("OldAccountInfo", new JSONObject().put("UserId", "u1").put("RealExtractedCount", 3));
        assertEquals(AccountView.States.OLD_ACCOUNT_DEFAULT, firstPage("SIDEMENU", true, false, false));
        assertEquals(AccountView.States.SHOW_BENEFITS, firstPage("DEFAULT_SCREEN", true, false, false));
        cloud.remove("OldAccountInfo");

        // logged in (a Google mail, as in this mini app); an active plan skips the paywall
        cloud.put("GoogleMail", "gina@example.com");
        cloud.put("BackupExpired", 0);
        assertTrue(CloudUploader.isLoggedIn());
        assertEquals(AccountView.States.SHOW_ACCOUNT, firstPage("SAVEBEST", true, false, false));
        assertEquals(AccountView.States.LOGIN, firstPage("ONBOARD_COMPLETE", false, false, false));
        // With the plan expired, the same save-best origin falls back to the paywall.
        cloud.put("BackupExpired", 1);
        assertEquals(AccountView.States.SHOW_BENEFITS, firstPage("SAVEBEST", true, false, false));
        // logging out clears what the login stored
        cloud.clear();
        assertFalse(CloudUploader.isLoggedIn());
    }

    @Test
    public void backStepsThroughTheLoginPages() throws Exception {
        AccountView view = new AccountView(mActivity, CloudUploader.getInstance(), com.facebook.CallbackManager.Factory.create(), false, null);
        // Starting on login with showLogin, the first back goes to the account page; the next back
        // is not handled and returns false.
        view.setOrigin("TAB", false, true);
        assertTrue(view.onBack());
        assertEquals(AccountView.States.SHOW_ACCOUNT, view.mCurState);
        assertFalse(view.onBack());
        view.changeState(AccountView.States.GIVE_OTP, AccountView.TransitionAnim.NONE);
        view.onBack();
        assertEquals(AccountView.States.LOGIN, view.mCurState);
        // With a bundle listener set, back from the password page goes to the bundle login page
        // instead of the plain login.
        view.setBundleLoginListener(new Listener());
        view.changeState(AccountView.States.GIVE_PASSWORD, AccountView.TransitionAnim.NONE);
        view.onBack();
        assertEquals(AccountView.States.BUNDLE_LOGIN, view.mCurState);
        view.onDestroy();
    }

    @Test
    public void locksFollowTheShotLimitThePlanAndTheLogin() throws Exception {
        com.dordanor.Content.UserPrefs prefs = Library.getDefaultUserPrefs();
        com.dordanor.Content.UserPrefs cloud = Library.getDefaultUserPrefs("Cloud");
        // a fresh device user under the limit
        prefs.put("ShotsCount", 9);
        assertFalse(AccountView.checkLocks(AccountView.LockType.SAVE));
        assertFalse(AccountView.checkLocks(AccountView.LockType.SHARE));
        assertFalse(AccountView.checkLocks(AccountView.LockType.FILTERS));
        assertFalse(AccountView.checkLocks(AccountView.LockType.ADD_ALBUM));
        assertFalse(AccountView.checkLocks(AccountView.LockType.SAVE_FULL_RES));
        // Under the limit, saving, sharing and filters are open, but the watermark, zip and
        // slideshow stay locked.
        assertTrue(AccountView.checkLocks(AccountView.LockType.SHOW_WATERMARK));
        assertTrue(AccountView.checkLocks(AccountView.LockType.SEND_ZIP));
        assertTrue(AccountView.checkLocks(AccountView.LockType.SLIDESHOW));
        // the A/B limit replaces the default one
        prefs.put("ShotsCount", 12);
        // 12 shots are past the default limit of 10, but an A/B limit of 20 takes its place, so
        // saving stays open.
        Library.getABTestsPrefs().put("SHOTS_COUNT_BLOCKER", 20);
        assertFalse(AccountView.checkLocks(AccountView.LockType.SAVE));
        Library.getABTestsPrefs().remove("SHOTS_COUNT_BLOCKER");
        // at the limit, and it stays reached
        prefs.put("ShotsCount", 10);
        assertTrue(AccountView.checkLocks(AccountView.LockType.SAVE));
        assertTrue(AccountView.checkLocks(AccountView.LockType.ADD_ALBUM));
        // Dropping to 2 shots after reaching 10 keeps sharing locked.
        prefs.put("ShotsCount", 2);
        assertTrue(AccountView.checkLocks(AccountView.LockType.SHARE));

        // a login alone unlocks nothing while the account's plan has expired
        cloud.put("GoogleMail", "gina@example.com");
        cloud.put("BackupExpired", 1);
        assertTrue(AccountView.checkLocks(AccountView.LockType.SAVE));
        // only a paid state (set here by the test) unlocks
        cloud.put("BackupExpired", 0);
        // With the plan active as well as the login, saving unlocks.
        assertFalse(AccountView.checkLocks(AccountView.LockType.SAVE));
        cloud.clear();
        // The upgraded flag alone, without any login, removes the watermark lock.
        cloud.put("Upgraded", 1);
        assertFalse(AccountView.checkLocks(AccountView.LockType.SHOW_WATERMARK));
        cloud.clear();
    }
}
