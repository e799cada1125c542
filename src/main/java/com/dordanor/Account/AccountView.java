/*
 * Runs the account and subscription popup as a state machine of full-screen pages, and handles the
 * Google Play purchases made from it. `setOrigin` picks the first page. `doAction` receives tags
 * from the current `NataliTaliMemo` page and sends them to the login, signup, profile and purchase
 * methods. Most of those methods do their `CloudUploader` work on a background thread and post the
 * result to `mMainThreadHandler`, which then calls `changeState` to build the next toolbar and
 * layout and animate to them. Billing connects in `init`, caches the one-time product, launches
 * purchases, and acknowledges or consumes them before `afterPurchaseOk` picks the next page. Flows
 * share `mMail`, `mPhone`, the social tokens, `mLastPurchaseSKU` and `mCurState`, so the order in
 * which they are set matters.
 */
package com.dordanor.Account;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.appsflyer.AppsFlyerLib;
import com.dd.plist.NSDictionary;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.BaseMainActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Album;
import com.dordanor.Content.Library;
import com.dordanor.Content.UserPrefs;
import com.dordanor.GDPRForms;
import com.dordanor.LoadingScreen.LoadingFragment;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Utilities.Utils;
import com.dordanor.Utilities.iOSTime;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

import java.io.File;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * `BenefitsScreen` calls back into this view through `BenefitsProvider` for `doBuy`,
 * `doBuyWithKey`, `doAction` and `getOrigin`. `initializeBilling` registers this view with
 * `setListener(this)`, so every purchase result from the billing client arrives in
 * `onPurchasesUpdated`, including purchases started by `BenefitsScreen`.
 */
public class AccountView extends FrameLayout implements BenefitsScreen.BenefitsProvider, PurchasesUpdatedListener {
    /**
     * Request code given to `startActivityForResult` in `doLoginGoogle`. `onActivityResult`
     * ignores any result that does not carry this same code, so the host activity must pass its
     * results through unchanged.
     */
    private static final int INTENT_RESULT_GOOGLE_SIGN_IN = 445;
    public static final String TAG_BILLING = "DordanorBilling";
    /**
     * The user actions that `checkLocks` can block for accounts that are not upgraded or not
     * logged in. Each value has its own rule there, and `FILTERS` is never locked.
     */
    public enum LockType {
        SAVE,
        FILTERS,
        SHARE,
        ADD_ALBUM,
        SHOW_WATERMARK,
        SEND_ZIP,
        SAVE_FULL_RES,
        SLIDESHOW,
        VIEW_ALBUM,
    }

    /**
     * Becomes null only after a disconnect once `onDestroy` has turned reconnection off. Every
     * billing entry point checks `canBuy` or null first, except `reloadOnetimeProduct` and
     * `checkExistingInapps`.
     */
    private com.android.billingclient.api.BillingClient mBillingClient;
    /**
     * Cleared by `onDestroy` before the connection ends, so a later disconnect callback drops the
     * client instead of starting a new connection.
     */
    private boolean shouldReconnectToBilling = true;
    /**
     * Set once the first setup callback arrives, whatever its response code. `changeState` uses it
     * to query prices right away for a client that is not ready because setup already failed,
     * instead of waiting for a callback that will not come again.
     */
    private boolean mBillingSetupFinished;

    /**
     * Rebuilt on every change into `SHOW_BENEFITS`. The billing setup callback loads prices into
     * whichever instance is current at that time.
     */
    BenefitsScreen mBenefitsScreen;
    /**
     * Cache filled by `reloadOnetimeProduct`. It is dropped when the current origin maps to a
     * different SKU, and it lets `doBuyWithKey` skip a query when the key matches.
     */
    SkuDetails mOnetimeSkuDetails;
    CloudUploader mCloudUploader;
    /**
     * Email shared across the flows. `setOrigin`, `loginWithMail`, `gotMailAddress`,
     * `EDIT_USER_DETAILS` and `afterFillUserDetailsWithPhone` write it; several layouts prefill
     * their fields with it; logout empties it.
     */
    String mMail;

    /**
     * When set, back navigation, failed phone login and successful logins go to the bundle-login
     * callbacks instead of the normal account pages.
     */
    private AccountController.BundleLoginListener mBundleLoginListener;
    CallbackManager mFBCallbackManager;
    /**
     * Phone number used for the one-time code: the value returned by `requestOTP` in
     * `loginWithPhone`, or the formatted number in `gotPhoneNumber`. `LOGIN_OTP` sends it back to
     * `doLogin`.
     */
    String mPhone;
    /**
     * Filled only when a social login finds no existing account. `completeSignupAfterPay` and the
     * `AFTER_SIGNUP` analytics type read it, and the `LOGIN` and `SIGNUP` pages clear it so a
     * stale token cannot pick the signup path.
     */
    String mFBToken;
    String mGoogleToken;
    /**
     * Holds the profile photo URL from Facebook or from Google, since `performGoogleSignin` stores
     * the Google photo here too.
     */
    String mFBPhoto;
    /**
     * When non-null, `doBuy` skips the billing flow and goes straight to `afterPurchaseOk` with
     * this text. It is also passed as the purchase argument to every `tryLogin` call.
     */
    String mSubscriptionPurchaseInfo;
    /**
     * Product of the last launched billing flow. Purchase handling reads it to tell a one-time
     * purchase from a subscription, and restore reads it to match purchases.
     */
    SkuDetails mLastPurchaseSKU;
    /**
     * Free-form origin key, compared case-insensitively in most places. It decides the first page,
     * the close buttons, the SKU list and the analytics properties.
     */
    String mOrigin;
    /**
     * In onboarding mode the toolbar has zero height, the page has no top padding, and a finished
     * login or purchase closes the tutorial instead of showing the account page.
     */
    boolean mOnBoardMode;

    /**
     * Created in `init` on the constructing thread. `closeProgress` compares its looper with the
     * current one, so this must be the main thread.
     */
    Handler mMainThreadHandler;
    /**
     * Pages the popup can show. Each value is turned into a layout and toolbar by `changeState`
     * and mapped to a previous page by `onBack`.
     */
    enum States {
        SHOW_BENEFITS,
        LOGIN,
        BUNDLE_LOGIN,
        SIGNUP,
        USER_DETAILS,
        GIVE_PASSWORD,
        SETTINGS,
        GIVE_OTP,
        FORGOT_PASSWORD,
        AFTER_RESET_PASSWORD,
        AFTER_GENERATE_PASSWORD,
        AFTER_SIGNUP,
        SHOW_ACCOUNT,
        EDIT_USER_DETAILS,
        UNSUBSCRIBE,
        OLD_ACCOUNT_LOGIN,
        OLD_ACCOUNT_DEFAULT,
    }

    /**
     * `NONE` swaps views at once. `FADE` fades the new page in over 400 ms. `PUSH_IN` and
     * `POP_OUT` slide pages horizontally over 250 ms.
     */
    enum TransitionAnim {
        FADE,
        PUSH_IN,
        POP_OUT,
        NONE,
    }

    /**
     * Volatile because the main thread sets it and clears it from a posted runnable, while
     * `doLogout` polls it from a worker thread.
     */
    volatile boolean mRefreshingStats;

    /**
     * Recomputed by `generateToolbar` for every page. When true, the back button and the toolbar's
     * left icon dismiss the whole popup instead of going back one page.
     */
    boolean mBackIsClose;
    GoogleSignInClient mGoogleApiClient;
    NataliTaliMemo mCurView;
    Toolbar mCurToolbar;
    States mCurState;
    /**
     * True from the start of an animated transition until its end action runs. Several action tags
     * and the toolbar "Log in" button are ignored while it is set, which stops transitions from
     * stacking.
     */
    boolean mDoingAnim;

    /**
     * Album and photo counts filled by `refreshUserStats` and read by
     * `UserProfile.fillProfileMemo` when the account page is built. The keys are missing while a
     * count is running.
     */
    NSDictionary mUserStats;

    FragmentManager mFragmentManager;

    /**
     * Default shot-count thresholds used by `isHeavyUser` and `checkLocks` when the A/B-test
     * preference `SHOTS_COUNT_BLOCKER` is 0 or missing.
     */
    static int LITE_VERSION_SHOTS_BLOCKER = 10;
    static int MINI_APPS_SHOTS_BLOCKER = 10;
    static int SUPER_HEAVY_USER_SHOTS_COUNT = 40;

    /**
     * The activity passed in must also be a `FragmentActivity`, because its fragment manager is
     * read through a cast. The origin starts as "UNKNOWN", or "ONBOARD" in onboarding mode, until
     * `setOrigin` replaces it.
     */
    public AccountView(Activity context, CloudUploader uploader, CallbackManager fbManager, boolean onBoarding, GoogleSignInClient googleManager) {
        super(context);

        mCloudUploader = uploader;
        mFBCallbackManager = fbManager;
        mOrigin = "UNKNOWN";
        mOnBoardMode = onBoarding;
        mGoogleApiClient = googleManager;
        if(mOnBoardMode)
            mOrigin = "ONBOARD";

        mFragmentManager = ((FragmentActivity)getContext()).getSupportFragmentManager();

        // Runs last so that the uploader, the Facebook callback manager and the fragment manager
        // are set before `init` registers callbacks and starts billing.
        init();
    }


    public void setBundleLoginListener(AccountController.BundleLoginListener listener) {
        mBundleLoginListener = listener;
    }

    /**
     * Picks the first page from the origin and two flags. A saved `OldAccountInfo`, together with
     * being logged out or expired, is checked first and can lead to one of the old-account pages.
     * Otherwise a chain of origin tests runs where the first match wins. It also reloads `mMail`
     * from storage, so call it before anything that prefills the email field.
     */
    public void setOrigin(String origin, boolean skipForHeavyUsers, boolean showLoginIntead) {
        mOrigin = origin;
        mMail = CloudUploader.getUserMail();

        UserPrefs prefs = Library.getDefaultUserPrefs("Cloud");
        JSONObject oldAccountInfo = prefs.getJSONObject("OldAccountInfo");
        // The old-account pages are offered only when saved info exists and there is no active
        // login. An active, unexpired session skips this block even when the info is still stored.
        if((oldAccountInfo!=null) && ((!CloudUploader.isLoggedIn() || CloudUploader.isExpired())))
        {
            int imagesCount = oldAccountInfo.optInt("RealExtractedCount");
            // In onboarding, `skipForHeavyUsers` alone leads to the old-account login page,
            // whatever the image count.
            if(mOnBoardMode && skipForHeavyUsers)
            {
                changeState(States.OLD_ACCOUNT_LOGIN, TransitionAnim.NONE);
                return;
            }

            // The counter goes up before the page is built, because `OLD_ACCOUNT_DEFAULT` reads
            // it. For example, a count of 2 becomes 3 here, and that page then shows the "Don't
            // show this again" link. The image count must be above 5, so a count of exactly 5 does
            // not qualify.
            if(mOrigin.equalsIgnoreCase("DEFAULT_SCREEN") && skipForHeavyUsers && (imagesCount > 5) && !CloudUploader.eventOccuredToUser("OLDACCOUNT_DONT_SHOW"))
            {
                prefs.put("OldAccountPopupCount", prefs.getInt("OldAccountPopupCount")+1);
                prefs.flush();
                changeState(States.OLD_ACCOUNT_DEFAULT, TransitionAnim.NONE);
                return;
            }
            if(mOrigin.equalsIgnoreCase("SIDEMENU") && skipForHeavyUsers)
            {
                changeState(States.OLD_ACCOUNT_DEFAULT, TransitionAnim.NONE);
                return;
            }
            if(showLoginIntead)
            {
                changeState(States.OLD_ACCOUNT_DEFAULT, TransitionAnim.NONE);
                return;
            }
        }

        // Order matters. Onboarding mode wins over every origin, so an onboarding popup opened
        // with origin "SETTINGS" still starts on `SHOW_BENEFITS`. "ONBOARD_COMPLETE" goes to
        // `LOGIN` only for a logged-in user and otherwise falls through to the later tests.
        if(mOnBoardMode)
            changeState(States.SHOW_BENEFITS, TransitionAnim.NONE);
        else if(mOrigin.equalsIgnoreCase("BUNDLE_LOGIN"))
            changeState(States.BUNDLE_LOGIN, TransitionAnim.NONE);
        else if(mOrigin.equalsIgnoreCase("SETTINGS"))
            changeState(States.SETTINGS, TransitionAnim.NONE);
        else if(mOrigin.equalsIgnoreCase("ONBOARD_COMPLETE") && CloudUploader.isLoggedIn())
            changeState(States.LOGIN, TransitionAnim.NONE);
        else if(showLoginIntead) {
            changeState(States.LOGIN, TransitionAnim.NONE);
        } else if(skipForHeavyUsers && (!CloudUploader.isLoggedIn() || CloudUploader.isExpired()))
            changeState(States.SHOW_BENEFITS, TransitionAnim.NONE);
        else if(skipForHeavyUsers && mOrigin.contains("TO_ONETIME")) {
            changeState(States.SHOW_BENEFITS, TransitionAnim.NONE);
        }
        else {
            // Counting starts on a background thread before the page is built. When the counts
            // arrive, the account page is drawn again with a fade if it is still showing.
            refreshUserStats();
            // A logged-in, unexpired user who opened the popup from the tab and has no saved
            // identifier is sent to `SIGNUP` to finish registration.
            if(CloudUploader.isLoggedIn() && !CloudUploader.isExpired() && !isUserSignupComplete(mCloudUploader) && mOrigin.equalsIgnoreCase("TAB"))
                changeState(States.SIGNUP, TransitionAnim.NONE);
            else
                changeState(States.SHOW_ACCOUNT, TransitionAnim.NONE);
        }
    }

    @Override
    public String getOrigin() { return mOrigin; }

    /**
     * Returns true when the press was handled here. `onBack` returns false only on `SHOW_ACCOUNT`,
     * which lets the caller handle the key itself.
     */
    public boolean onBackButton() {
        if(mBackIsClose)
            closeAccountPopup();
        else
            return onBack();
        return true;
    }

    /**
     * Maps the current page to its parent page. Pages without a branch, such as `AFTER_SIGNUP`,
     * `BUNDLE_LOGIN`, `GIVE_OTP` via the `NO_OTP` tag aside, or the old-account pages, report the
     * press as handled without moving.
     */
    boolean onBack() {
        if(mCurState == States.LOGIN)
            changeState(States.SHOW_ACCOUNT, TransitionAnim.POP_OUT);
        else if(mCurState == States.SHOW_ACCOUNT)
            return false;
        else if(mCurState == States.SETTINGS)
            changeState(States.SHOW_ACCOUNT, TransitionAnim.POP_OUT);
        else if(mCurState == States.FORGOT_PASSWORD)
            changeState(States.GIVE_PASSWORD, TransitionAnim.POP_OUT);
        else if(mCurState == States.GIVE_PASSWORD || mCurState == States.GIVE_OTP) {
            // Password and code entry go back to the page the user came from: the bundle phone
            // login when a bundle listener is set, otherwise the general login page.
            if(mBundleLoginListener != null)
                changeState(States.BUNDLE_LOGIN, TransitionAnim.FADE);
            else
                changeState(States.LOGIN, TransitionAnim.FADE);
        }
        else if(mCurState == States.USER_DETAILS)
            changeState(States.SHOW_ACCOUNT, TransitionAnim.POP_OUT);
        else if(mCurState == States.SHOW_BENEFITS) {
            if(mBundleLoginListener != null)
                changeState(States.BUNDLE_LOGIN, TransitionAnim.POP_OUT);
            else
                changeState(States.SHOW_ACCOUNT, TransitionAnim.POP_OUT);
        }
        else if(mCurState == States.UNSUBSCRIBE)
            changeState(States.SHOW_ACCOUNT, TransitionAnim.POP_OUT);
        else if(mCurState == States.EDIT_USER_DETAILS)
            changeState(States.SHOW_ACCOUNT, TransitionAnim.POP_OUT);

        return true;
    }

    /**
     * Signup counts as complete when any identifier is stored. In a mini app only the Google email
     * counts. The getters are used through `length()`, so they are expected to return empty
     * strings rather than null. The Facebook name needs more than one character, while the other
     * fields need only one.
     */
    public static boolean isUserSignupComplete(CloudUploader uploader) {
        if(Application.get().isMiniApp()) {
            if(CloudUploader.getGoogleMail().length() > 0)
                return true;
        }
        else
        {
            if(CloudUploader.getUserMail().length() != 0 ||
                    uploader.getUserPhone().length() != 0 ||
                    CloudUploader.getUserFBName().length() > 1 ||
                    CloudUploader.getGoogleMail().length() != 0)
                return true;
        }

        return false;
    }

    /**
     * Only checks presence and length. For example, "1234" fails and "12345" passes. Digits and
     * format are not checked here; the server formats the number later through
     * `formatPhoneNumber`.
     */
    public final static boolean isValidPhone(CharSequence target) {
        if (TextUtils.isEmpty(target))
            return false;

        if(target.length() < 5)
            return false;

        return true;
    }

    /**
     * Uses Android's `Patterns.EMAIL_ADDRESS` regex. Null and empty input are rejected before
     * matching.
     */
    public final static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target))
            return false;
        else
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Sends only the fields that really change. A first or last name that equals the stored one
     * ignoring case is left out, so typing "ann" over a stored "Ann" sends nothing for that field.
     * A non-empty password is always sent. `ignoreIfBlank` forces the request and the "Saved"
     * message even when nothing changed.
     */
    void performChangeUserDetails(String firstName, String lastName, String password, boolean ignoreIfBlank) {
        try {
            JSONObject newDetails = new JSONObject();
            if(firstName != null && firstName.length() > 0
                    && !firstName.equalsIgnoreCase(CloudUploader.getUserFirstName()))
                newDetails.put("FirstName", firstName);
            if(lastName != null && lastName.length() > 0
                    && !lastName.equalsIgnoreCase(CloudUploader.getUserLastName()))
                newDetails.put("LastName", lastName);
            if(password != null && password.length() > 0)
                newDetails.put("Password", password);

            // With `ignoreIfBlank` false and no changed field, nothing is sent and no confirmation
            // is shown, but the page still returns to the account page.
            boolean hasUpdates = ignoreIfBlank || (newDetails.length() != 0);
            if(hasUpdates)
                mCloudUploader.updateUserDetailsAsync(newDetails);

            // The page change starts first. The delayed runnable runs on the main looper, so it
            // can close the overlay directly through `actualCloseProgress`.
            changeState(States.SHOW_ACCOUNT, TransitionAnim.POP_OUT);
            mMainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    actualCloseProgress();
                    if(hasUpdates)
                        PopupMessageDialogFragment.showAutoDisappearingMessage(((AppCompatActivity)getContext()), "main/done", "Saved");
                }
            }, 100);
        }
        catch (Exception ex) {
            Log.d("AccountDebug", ex.toString());
        }
    }

    /**
     * Profile save in two steps. Email and phone are checked only when non-empty. A worker thread
     * then tries the server-side email and phone changes, and only if both are accepted does
     * `performChangeUserDetails` send names and password. When both are rejected, the email error
     * is the one shown.
     */
    void afterChangeUserDetails(String mail, String firstName, String lastName, String password, String phone, String countryCode) {
        if (!TextUtils.isEmpty(phone) && !isValidPhone(phone)) {
            PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), "Something isn’t quite right with the number you entered. Please try again.");
            return;
        }

        if (!TextUtils.isEmpty(mail) && !isValidEmail(mail)) {
            PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), "Looks like the email you entered isn’t valid. Please make sure it includes (@) and (.com) etc.");
            return;
        }

        showProgress();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String formattedPhone = "";
                    // An empty phone field leaves `formattedPhone` empty, so the phone-change call
                    // below is skipped and its result stays `OK`.
                    if(phone.length() > 0)
                        formattedPhone = mCloudUploader.formatPhoneNumber(phone, countryCode);

                    CloudUploader.ChangeMailResult mailResult = CloudUploader.ChangeMailResult.OK;
                    CloudUploader.ChangePhoneResult phoneResult = CloudUploader.ChangePhoneResult.OK;
                    // Emails are compared with `mMail`, which `EDIT_USER_DETAILS` loaded from
                    // storage, so re-saving the same address sends nothing to the server.
                    if(mail.length() > 0 && !mail.equalsIgnoreCase(mMail))
                        mailResult = mCloudUploader.tryChangeUserMail(mail);
                    if(formattedPhone.length() > 0 && !formattedPhone.equalsIgnoreCase(mCloudUploader.getUserPhone()))
                        phoneResult = mCloudUploader.tryChangeUserPhone(formattedPhone);

                    // Final copies so the posted runnable can read the results computed on this
                    // worker thread.
                    final CloudUploader.ChangeMailResult changeOkMail = mailResult;
                    final CloudUploader.ChangePhoneResult changeOkPhone = phoneResult;
                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            closeProgress();
                            if(changeOkMail != CloudUploader.ChangeMailResult.OK) {
                                PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), "The e-mail address you provided is already registered. If it's your account you can try to log in with this address.");
                            }
                            else if(changeOkPhone != CloudUploader.ChangePhoneResult.OK) {
                                PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), "The phone number you provided is already registered. If it's your account you can try to log in with this number.");
                            }
                            else {
                                performChangeUserDetails(firstName, lastName, password, false);
                            }
                        }
                    });
                }
                catch (Exception ex) {
                    // `closeProgress` detects that this is not the main looper and posts the close
                    // instead of running it here.
                    closeProgress();
                    PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), ex.getLocalizedMessage());
                }
            }
        });
        thread.start();
    }

    /**
     * Registration finish for phone users. When an email is given, it is changed first through the
     * static `changeUserMail`. Its success runnable stores the address and calls this method again
     * with a null email, so the second pass only sends the names. If the change fails, that
     * runnable never runs and the names are not sent.
     */
    void afterFillUserDetailsWithPhone(String mail, String firstName, String lastName) {
        try {
            if(mail != null && mail.length() > 0) {
                changeUserMail(((FragmentActivity)getContext()), mCloudUploader, mail, new Runnable() {
                    @Override
                    public void run() {
                        mMail = mail;
                        afterFillUserDetailsWithPhone(null, firstName, lastName);
                    }
                }, null);
                return;
            }

            // Both names are sent as given, even when empty, and the page moves on without waiting
            // for the server answer.
            JSONObject newDetails = new JSONObject();
            newDetails.put("FirstName", firstName);
            newDetails.put("LastName", lastName);

            mCloudUploader.updateUserDetailsAsync(newDetails);

            changeState(States.AFTER_SIGNUP, TransitionAnim.PUSH_IN);
        }
        catch (Exception ex) {
            Log.d("AccountDebug", ex.toString());
        }
    }

    /**
     * Sends names and password in one asynchronous update and shows `AFTER_SIGNUP` right away.
     * JSON errors are only logged, and the page stays where it was.
     */
    void afterFillUserDetails(String mail, String firstName, String lastName, String password) {
        try {
            JSONObject newDetails = new JSONObject();
            newDetails.put("FirstName", firstName);
            newDetails.put("LastName", lastName);
            newDetails.put("Password", password);

            mCloudUploader.updateUserDetailsAsync(newDetails);

            changeState(States.AFTER_SIGNUP, TransitionAnim.PUSH_IN);
        }
        catch (Exception ex) {
            Log.d("AccountDebug", ex.toString());
        }
    }

    void showNoPasswordPopup(String mail) {
        EventLogger.logEvent("ACCOUNT_EMAIL_EXIST_NO_PASSWORD");
        PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), "It looks like this email address is already associated with another app by Dordanor. Try another email address or contact support.");
    }

    /**
     * Phone login. `requestOTP` runs on a worker thread and returns the number to use for the
     * code, or null when no account has it. The result is stored in `mPhone` for the later
     * `LOGIN_OTP` step.
     */
    void loginWithPhone(String phone, String countryCode) {
        if(!isValidPhone(phone)) {
            PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), "Something isn’t quite right with the number you entered. Please try again.");
            return;
        }

        showProgress();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    EventLogger.logEvent("ACCOUNT_REQUEST_OTP", "Country", countryCode);
                    mPhone = mCloudUploader.requestOTP(phone, countryCode);
                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A number with no account ends the bundle login as a skip when this
                            // popup is the bundle login, and shows the "no account" message
                            // elsewhere.
                            if(mPhone != null)
                                changeState(States.GIVE_OTP, TransitionAnim.FADE);
                            else if(mCurState == States.BUNDLE_LOGIN)
                                skipBundleLogin();
                            else
                                PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), "We looked everywhere and couldn't find any accounts associated with this phone number. Please double check the number or maybe you used another method to sign up like your email or Facebook account? Try that.");
                        }
                    });
                }
                catch (Exception ex) {
                    PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), ex.getLocalizedMessage());
                }
                finally {
                    // The `finally` block posts the overlay close after the result runnable, so
                    // both the success and the exception paths close it.
                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            closeProgress();
                        }
                    });
                }
            }
        });
        thread.start();
    }

    /**
     * Adds a phone number during signup. `OK` means the number is now on this account, and the
     * flow continues to the next registration step. `PHONE_EXISTS` means another account owns it,
     * so a code is requested and the code page lets the user log in to that account instead.
     */
    void gotPhoneNumber(String phone, String countryCode) {
        if(!isValidPhone(phone)) {
            PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), "Something isn’t quite right with the number you entered. Please try again.");
            return;
        }

        showProgress();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The formatted number, not the raw input, is stored for the later code login.
                    String formattedPhone = mCloudUploader.formatPhoneNumber(phone, countryCode);
                    mPhone = formattedPhone;
                    CloudUploader.ChangePhoneResult changeOk = mCloudUploader.tryChangeUserPhone(formattedPhone);
                    if(changeOk == CloudUploader.ChangePhoneResult.OK) {
                        mMainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                closeProgress();
                                if(CloudUploader.isLoggedIn())
                                    completeSignupAfterPay();
                                else
                                    changeState(States.SHOW_BENEFITS, TransitionAnim.FADE);
                            }
                        });
                    } else if(changeOk == CloudUploader.ChangePhoneResult.PHONE_EXISTS) {
                        // The code is requested with the raw number and country code, not with
                        // `formattedPhone`.
                        mCloudUploader.requestOTP(phone, countryCode);
                        mMainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                closeProgress();
                                changeState(States.GIVE_OTP, TransitionAnim.FADE);
                            }
                        });
                    }
                }
                catch (Exception ex) {
                    closeProgress();
                    PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), ex.getLocalizedMessage());
                }
            }
        });
        thread.start();
    }

    /**
     * Email login. If the typed address is already the stored user email, the "account expired"
     * popup is shown instead of a server query, and its main button opens the benefits page.
     * Otherwise the worker thread checks that the address exists before asking for a password.
     */
    void loginWithMail(String mail) {
        if(!isValidEmail(mail)) {
            PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), "Looks like the email you entered isn’t valid. Please make sure it includes (@) and (.com) etc.");
            return;
        }

        if(CloudUploader.getUserMail().equalsIgnoreCase(mail)) {
            PopupMessageDialogFragment.show(((FragmentActivity)getContext()).getSupportFragmentManager(), "AccountExpired", "main/cloud_backup", "Activate your account",
                    "Your account has expired. You would need to upgrade to an account in order to continue.", "Upgrade & activate account",
                    "No thanks, maybe later", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            changeState(States.SHOW_BENEFITS, TransitionAnim.PUSH_IN);
                        }
                    });
            return;
        }

        // Stored before the check because the `GIVE_PASSWORD` page shows `mMail` in a read-only
        // field, and `DO_LOGIN` reads it back from there.
        mMail = mail;
        showProgress();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean mailExists = mCloudUploader.checkEmailExists(mail);
                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            closeProgress();
                            if(mailExists)
                                changeState(States.GIVE_PASSWORD, TransitionAnim.FADE);
                            else
                                PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), "We looked everywhere and couldn't find any accounts associated with this email. Please double check the address or maybe you used another method to sign up like your phone number or Facebook account? Try that.");
                        }
                    });
                }
                catch (Exception ex) {
                    closeProgress();
                    PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), ex.getLocalizedMessage());
                }
            }
        });
        thread.start();
    }

    /**
     * Adds an email during signup and picks the next page from the server answer. An address taken
     * with a password leads to password login for that account. An address with no password, or
     * one linked to Facebook, gets the same "already associated" popup.
     */
    void gotMailAddress(String mail) {
        if(!isValidEmail(mail)) {
            PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), "Looks like the email you entered isn’t valid. Please make sure it includes (@) and (.com) etc.");
            return;
        }

        mMail = mail;
        showProgress();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    CloudUploader.ChangeMailResult changeRes = mCloudUploader.tryChangeUserMail(mMail);
                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            closeProgress();
                            if(changeRes == CloudUploader.ChangeMailResult.OK) {
                                if(CloudUploader.isLoggedIn())
                                    completeSignupAfterPay();
                                else
                                    changeState(States.SHOW_BENEFITS, TransitionAnim.FADE);
                            }
                            else if(changeRes == CloudUploader.ChangeMailResult.MAIL_EXISTS_WITH_PASSWORD)
                                changeState(States.GIVE_PASSWORD, TransitionAnim.FADE);
                            else if(changeRes == CloudUploader.ChangeMailResult.MAIL_EXISTS_NO_PASSWORD)
                                showNoPasswordPopup(mail);
                            else if(changeRes == CloudUploader.ChangeMailResult.MAIL_ASSOCIATED_WITH_FB)
                                showNoPasswordPopup(mail);
                        }
                    });
                }
                catch (Exception ex) {
                    closeProgress();
                    PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), ex.getLocalizedMessage());
                }
            }
        });
        thread.start();
    }

    /**
     * Always posts, even from the main thread, so the loading fragment appears only after the
     * current main-thread work finishes.
     */
    public void showProgress() {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                LoadingFragment.showLoading(mFragmentManager);
            }
        });
    }
    /**
     * Safe to call from any thread. On the handler's looper it closes at once; otherwise it queues
     * the close behind anything already posted, such as a pending `showProgress`.
     */
    public void closeProgress() {
        if(mMainThreadHandler.getLooper() == Looper.myLooper())
            actualCloseProgress();
        else
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    actualCloseProgress();
                }
            });
    }

    private void actualCloseProgress() {
        LoadingFragment.closeLoading(mFragmentManager);
    }

    /**
     * Logout waits, polling every 100 ms, until a running `refreshUserStats` has finished,
     * including its main-thread update, before calling `CloudUploader.logout`. Afterwards the
     * counts are refreshed again and the email is cleared.
     */
    void doLogout() {
        showProgress();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while(mRefreshingStats)
                        Thread.sleep(100);
                    mCloudUploader.logout();
                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            closeProgress();
                            refreshUserStats();
                            mMail = "";
                            changeState(States.LOGIN, TransitionAnim.FADE);
                        }
                    });
                }
                catch (Exception ex) {
                    Log.d("AccountDebug", ex.toString());
                }
            }
        });
        thread.start();
    }

    /**
     * Logs in with no credentials, only the saved `OldAccountInfo` to clone. A successful login in
     * `doLogin` then deletes that saved info, so the old-account pages stop appearing.
     */
    void doLoginOldAccount() {
        UserPrefs prefs = Library.getDefaultUserPrefs("Cloud");
        JSONObject oldAccountInfo = prefs.getJSONObject("OldAccountInfo");

        doLogin(null, null, null, null, null, null, null, oldAccountInfo);
    }

    /**
     * The progress overlay opened here is closed by the Facebook callbacks registered in
     * `initFBCallbacks`: on cancel, or after the server login in `onSuccess`.
     */
    void doLoginFB() {
        showProgress();
        EventLogger.logEvent("LOGIN_FACEBOOK");
        // Logging out of the Facebook SDK first makes the login dialog run again instead of
        // reusing a cached session.
        LoginManager.getInstance().logOut();

        Activity activity = (Activity)getContext();
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile"));
    }

    /**
     * Signing out of the Google client first makes the account chooser appear each time. The
     * result comes back to `onActivityResult` through the host `BaseActivity`, to which the
     * context is cast.
     */
    public void doLoginGoogle() {
        EventLogger.logEvent("LOGIN_GOOGLE");
        mGoogleApiClient.signOut();
        Intent signInIntent = mGoogleApiClient.getSignInIntent();
        ((BaseActivity)getContext()).startActivityForResult(signInIntent, INTENT_RESULT_GOOGLE_SIGN_IN);
    }

    /**
     * Shared login used for password, code and old-account logins. It opens the overlay, hides the
     * keyboard, and runs `tryLogin` on a worker thread. `LOGIN_ERROR_NO_CLOUD` counts as success.
     * Only bad password, bad code and blocked get a message; any other failure just closes the
     * overlay.
     */
    void doLogin(String mail, String password, String fbToken, String googleToken, String phone, String otp, String purchaseSKU, JSONObject oldAccountToClone) {
        showProgress();
        // Focus is cleared and the keyboard hidden before the worker starts, so a slow login is
        // not shown behind an open keyboard.
        mCurView.clearFocus();
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);

        EventLogger.logEvent((oldAccountToClone != null) ? "OLDACCOUNT_LOGIN_ATTEMPT" : "ACCOUNT_LOGIN_ATTEMPT");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject errJson = new JSONObject();
                    final CloudUploader.LoginResult loginResult = mCloudUploader.tryLogin(mail, password, fbToken, googleToken, phone, otp, purchaseSKU, errJson, oldAccountToClone);
                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            closeProgress();
                            if(loginResult != CloudUploader.LoginResult.LOGIN_OK &&
                                    loginResult != CloudUploader.LoginResult.LOGIN_ERROR_NO_CLOUD) {
                                if(loginResult == CloudUploader.LoginResult.LOGIN_ERROR_BAD_PASSWORD) {
                                    EventLogger.logEvent("ACCOUNT_LOGIN_INCORRECT_PASSWORD");
                                    PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), "Incorrect password");
                                }
                                else if(loginResult == CloudUploader.LoginResult.LOGIN_ERROR_BAD_OTP) {
                                    EventLogger.logEvent("ACCOUNT_LOGIN_INCORRECT_OTP");
                                    PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), "This doesn’t match the code we just sent you. Please re-check the code in your messages app.");
                                }
                                else if(loginResult == CloudUploader.LoginResult.LOGIN_ERROR_BLOCKED) {
                                    EventLogger.logEvent("ACCOUNT_LOGIN_BLOCKED");
                                    PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), "User locked. Too many failed login attempts. Please contact Dordanor support");
                                }
                            }
                            else {
                                // The old-account info is deleted only after a successful login
                                // that used it.
                                if(oldAccountToClone != null) {
                                    EventLogger.logEvent("OLDACCOUNT_LOGIN_OK");
                                    UserPrefs prefs = Library.getDefaultUserPrefs("Cloud");
                                    prefs.remove("OldAccountInfo");
                                    prefs.flush();
                                }
                                // A bundle login closes the popup before telling the listener. In
                                // onboarding the tutorial closes. Otherwise the account page is
                                // shown and its counts are refreshed.
                                if(mBundleLoginListener != null) {
                                    closeAccountPopup();
                                    mBundleLoginListener.afterLogin();
                                }
                                else {
                                    if(mOnBoardMode)
                                        ((BaseMainActivity) getContext()).closeTutorial();
                                    else {
                                        changeState(States.SHOW_ACCOUNT, TransitionAnim.FADE);
                                        refreshUserStats();
                                    }
                                }
                            }
                        }
                    });
                }
                catch (Exception ex) {
                    closeProgress();
                    PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), ex.getLocalizedMessage());
                }
            }
        });
        thread.start();
    }

    /**
     * An upload status with a null `BytesLeft` means no backup is running, so a plain confirmation
     * is shown. Otherwise the warning dialog puts logout on its second button: the listener is
     * passed after a null first-button action.
     */
    void logout() {
        JSONObject status = mCloudUploader.getUploadStatus();
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogout();
            }
        };
        if(status.isNull("BytesLeft"))
            PopupMessageDialogFragment.show(mFragmentManager, "DIALOG", "main/log_out", "Log out?", "If you log out all Dordanor photos on your device will be cleared.<br><br><b>But don’t worry:</b> your photos are secure. You’ll be able to restore them next time you log in to Dordanor.", "OK, log me out", "Close", listener);
        else
            PopupMessageDialogFragment.show(mFragmentManager, "DIALOG", "main/log_out", "Log out?", "Backup is still in progress. If you log out now you may lose all your Dordanor photos for good.<br><br>Since logging out clears all Dordanor photos from your device, we recommend waiting until backup is complete.", "Wait until backup is complete", "Log me out anyway", null, listener);
    }

    /**
     * `hadPassword` only chooses which confirmation page follows. `DO_SEND_PASSWORD` always passes
     * true.
     */
    void doResetPassword(String mail, boolean hadPassword) {
        if(!isValidEmail(mail)) {
            PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), "Looks like the email you entered isn’t valid. Please make sure it includes (@) and (.com) etc.");
            return;
        }

        showProgress();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mCloudUploader.resetPassword(mail);
                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            closeProgress();
                            if(hadPassword)
                                changeState(States.AFTER_RESET_PASSWORD, TransitionAnim.PUSH_IN);
                            else
                                changeState(States.AFTER_GENERATE_PASSWORD, TransitionAnim.PUSH_IN);
                        }
                    });
                }
                catch (Exception ex) {
                    closeProgress();
                    PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), ex.getLocalizedMessage());
                }
            }
        });
        thread.start();
    }

    /**
     * Picks the page after a payment, or after an identifier has been added to a logged-in
     * account. The order is Facebook token, Google token, email, phone, and finally `SIGNUP` when
     * nothing identifies the user. Onboarding skips all of this and closes the tutorial.
     */
    void completeSignupAfterPay() {
        if(mOnBoardMode) {
            ((BaseMainActivity)getContext()).closeTutorial();
            return;
        }

        // A Facebook signup sends the business token and, when known, the profile photo, then
        // shows the success page without waiting for the server.
        if(mFBToken != null) {
            JSONObject newDetails = new JSONObject();
            try { newDetails.put("FBBusinessToken", mFBToken); }
            catch (Exception ex) {}

            if(mFBPhoto != null)
                mCloudUploader.setUserPhoto(mFBPhoto);

            mCloudUploader.updateUserDetailsAsync(newDetails);
            changeState(States.AFTER_SIGNUP, TransitionAnim.PUSH_IN);
        }
        else if(mGoogleToken != null) {
            // `mFBPhoto` holds the Google photo here, because `performGoogleSignin` stores it in
            // the same field.
            if(mFBPhoto != null)
                mCloudUploader.setUserPhoto(mFBPhoto);
            mCloudUploader.registerGoogleToken(mGoogleToken);
            changeState(States.AFTER_SIGNUP, TransitionAnim.PUSH_IN);
        }
        else if(CloudUploader.getUserMail().length() > 0 || CloudUploader.getGoogleMail().length() > 0) {
            // Email users in a mini app are done. In the full app they still fill in names and a
            // password on `USER_DETAILS`.
            if(Application.get().isMiniApp())
                changeState(States.AFTER_SIGNUP, TransitionAnim.PUSH_IN);
            else
                changeState(States.USER_DETAILS, TransitionAnim.PUSH_IN);
        }
        else if(mCloudUploader.getUserPhone().length() > 0)
            changeState(States.USER_DETAILS, TransitionAnim.PUSH_IN);
        else
            changeState(States.SIGNUP, TransitionAnim.PUSH_IN);
    }

    /**
     * Runs on the main thread after a purchase or a restore. The expiry test runs before
     * `updateUserPlan`, because that call can change the stored plan. With no purchase JSON, a
     * minimal one is built from the last SKU upper-cased, so a SKU "plan_a" gives `{ "productId" :
     * "PLAN_A" }`, or "UNKNOWN" when there is no SKU.
     */
    void afterPurchaseOk(String purchaseInfo) {
        boolean wasExpired = CloudUploader.isLoggedIn() && CloudUploader.isExpired();

        String productID;
        if(mLastPurchaseSKU != null)
            productID = mLastPurchaseSKU.getSku().toUpperCase(Locale.getDefault());
        else
            productID = "UNKNOWN";

        if(purchaseInfo == null)
            purchaseInfo = "{ \"productId\" : \"" + productID + "\" }";

        // Buying a one-time plan while a subscription is already active shows the "cancel your
        // recurring subscription" popup instead of continuing signup.
        boolean shouldShowUnsubscribe = CloudUploader.isLoggedIn() && !CloudUploader.isExpired() && isOnetime(mLastPurchaseSKU);
        mCloudUploader.updateUserPlan(purchaseInfo);
        // A renewal of an expired account goes straight to the success page, skipping the
        // identifier checks in `completeSignupAfterPay`.
        if(wasExpired)
            changeState(States.AFTER_SIGNUP, TransitionAnim.PUSH_IN);
        else if(shouldShowUnsubscribe) {
            PopupMessageDialogFragment.show(mFragmentManager, "DIALOG", Application.get().getAssetsProvider().getMainAppIcon(), "Here’s what to do next", "Please cancel your recurring subscription (to avoid having multiple plans).<br>Simply go to your subscription management section and cancel your recurring subscription. This will leave you with a single (One-Time) active plan.", "Manage your subscriptions", "Close", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utils.goToManageSubscription(getContext());
                        }
                    });

            // The account page is shown 1 s later under the popup, and drawn again at 5 s if it is
            // still current, so it picks up the updated plan.
            mMainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    changeState(States.SHOW_ACCOUNT, TransitionAnim.FADE);
                }
            }, 1000);
            mMainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(mCurState == States.SHOW_ACCOUNT)
                        changeState(States.SHOW_ACCOUNT, TransitionAnim.FADE);
                }
            }, 5000);
        }
        else
            completeSignupAfterPay();
    }

    /**
     * True only with a live, connected client. It is false after `onDestroy` has ended the
     * connection or while setup is still running.
     */
    public boolean canBuy() {
        return ((mBillingClient != null) && mBillingClient.isReady());
    }

    /**
     * Uses the cached one-time details when the key matches them ignoring case. Otherwise it
     * queries the key as an in-app product and, if nothing comes back, as a subscription. When
     * both queries return nothing, the request ends without a message.
     */
    @Override
    public void doBuyWithKey(final String SKUKey) {
        if(!canBuy())
            return;

        if(mOnetimeSkuDetails != null && mOnetimeSkuDetails.getSku().equalsIgnoreCase(SKUKey)) {
            doBuy(mOnetimeSkuDetails);
            return;
        }

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(Collections.singletonList(SKUKey)).setType(com.android.billingclient.api.BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(params.build(), new com.android.billingclient.api.SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(com.android.billingclient.api.BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if((billingResult.getResponseCode() == com.android.billingclient.api.BillingClient.BillingResponseCode.OK) && (skuDetailsList != null) && (skuDetailsList.size() > 0)) {
                    doBuy(skuDetailsList.get(0));
                    return;
                }
                ArrayList<String> skuList = new ArrayList<>();
                skuList.add(SKUKey);
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(com.android.billingclient.api.BillingClient.SkuType.SUBS);
                mBillingClient.querySkuDetailsAsync(params.build(), new com.android.billingclient.api.SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(com.android.billingclient.api.BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        if((billingResult.getResponseCode() == com.android.billingclient.api.BillingClient.BillingResponseCode.OK) && (skuDetailsList != null) && (skuDetailsList.size() > 0))
                            doBuy(skuDetailsList.get(0));
                    }
                });
            }
        });
    }

    /**
     * Entry point for every purchase. A pending GDPR form is shown first, and its completion calls
     * `doBuy` again with the same SKU. Stored purchase info takes the restore path instead of the
     * billing flow. The launch result is only logged, because the real outcome comes back in
     * `onPurchasesUpdated`.
     */
    @Override
    public void doBuy(final SkuDetails subscriptionSKU) {
        try {
            if(GDPRForms.needToShowGDPRForm())
            {
                GDPRForms.showGDPRForm((BaseActivity)getContext(), true, new Runnable() { @Override public void run() { doBuy(subscriptionSKU); } });
                return;
            }

            if(mSubscriptionPurchaseInfo != null) {
                EventLogger.logEvent("SUBSCRIBE_RESTORE_PURCHASE", "Origin", mOrigin);
                afterPurchaseOk(mSubscriptionPurchaseInfo);
                return;
            }

            EventLogger.logEvent("SUBSCRIPTION_START_PURCHASE", "Origin", mOrigin, "ProductSKU", subscriptionSKU.getSku());

            if(mOrigin.equals("ONBOARD")) {
                EventLogger.logEvent("DORDANOR_POWER_EVENT");
                if(EventLogger.getFBLogger() != null)
                    EventLogger.getFBLogger().logEvent("fb_mobile_add_to_wishlist");
            }

            // `launchBillingFlow` needs the activity, so the context is cast to `Activity` here.
            BillingFlowParams.Builder params = BillingFlowParams.newBuilder();
            params.setSkuDetails(subscriptionSKU);
            BillingResult result = mBillingClient.launchBillingFlow((Activity) getContext(), params.build());
            Log.d(TAG_BILLING, "launchBillingFlow result " + result.getResponseCode() + " / " + result.getDebugMessage());
            // Recorded after launching, so purchase handling and restore can match the returned
            // purchase to this product.
            mLastPurchaseSKU = subscriptionSKU;
        }
        catch (Exception ex)
        {
            Log.w(TAG_BILLING, "Unable to launch billing flow : " + ex.getMessage());
            PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), ex.getLocalizedMessage());
        }
    }

    /**
     * Opens the store page of this app's own package. A non-activity context does nothing.
     */
    public static void goToPlayStore(Context context) {
        if (context instanceof Activity) {
            final String storeLink = context.getPackageName();
            Utils.openAppOnPlayStore((Activity) context, storeLink);
        }
    }

    /**
     * Offers the cached one-time product from the account page. The click event is logged even
     * when no details are cached, in which case nothing else happens. The price comes from
     * micro-units: 49990000 micros becomes 49.99, which is then formatted in the product's
     * currency with the device locale.
     */
    void startSwitchToOnetime() {
        EventLogger.logEvent("SUBSCRIBE_START_SWITCH_TO_ONETIME");

        if (mOnetimeSkuDetails == null) return;

        String buttonText = NataliTaliMemo.safeString(StringsLocalizer.localize("Switch to One-Time for {PRICE}"));
        String price = "-";
        try {
            // If the currency code or the formatting fails, the button shows "-" in place of the
            // price.
            long priceMicros = mOnetimeSkuDetails.getPriceAmountMicros();
            double priceDouble = priceMicros / 1_000_000.0;
            Currency currency = Currency.getInstance(mOnetimeSkuDetails.getPriceCurrencyCode());
            NumberFormat priceFormatter = NumberFormat.getCurrencyInstance(Locale.getDefault());
            priceFormatter.setCurrency(currency);
            price = priceFormatter.format(priceDouble);
        } catch (Exception ex) {}

        buttonText = buttonText.replace("{PRICE}", StringsLocalizer.toLocalDigits(price));

        String messageText = StringsLocalizer.localize(Application.get().getAssetsProvider().getSwitchToOneTimeString()) + "<brs>";
        messageText += PurchaseDialog.fixOnetimeLength("This plan is <b>valid for 5 years</b>, and supports up to <b>20k photos</b>.");

        // The `<bs>` tags are turned into `<b>` after the two parts are joined, so markup from
        // both the localized text and the fixed sentence is converted.
        messageText = messageText.replace("<bs>", "<b>").replace("</bs>", "</b>");

        PopupMessageDialogFragment.show(mFragmentManager, "DIALOG", Application.get().getAssetsProvider().getMainAppIcon(), "One-time", messageText, buttonText, "Close", new OnClickListener() {
            @Override
            public void onClick(View v) {
                doBuy(mOnetimeSkuDetails);
            }
        });
    }

    /**
     * Closes the popup before calling `afterCancel`, so the listener runs with the account dialog
     * already gone.
     */
    private void skipBundleLogin() {
        EventLogger.logEvent("BUNDLE_LOGIN_SKIP");
        closeAccountPopup();
        if(mBundleLoginListener != null)
            mBundleLoginListener.afterCancel();
    }
    /**
     * Expects this view to be shown in a `DialogFragment` tagged "ACCOUNT". When no fragment has
     * that tag, the lookup returns null.
     */
    public void closeAccountPopup() {
        DialogFragment dialog = (DialogFragment)mFragmentManager.findFragmentByTag("ACCOUNT");
        dialog.dismiss();
    }

    /**
     * Tags are tested one after another without `else`, so every matching branch runs. `SAVE`
     * applies only while editing details, and the tags guarded by `mDoingAnim` are dropped during
     * transitions. Field values are read from the current page by the same tag names its layout
     * JSON declares.
     */
    @Override
    public void doAction(String tag) {
        Log.d("AccountDebug", "action:" + tag);
        // The done icon of the edit-details toolbar sends this tag, which is why it checks the
        // page as well as the tag.
        if(tag.equalsIgnoreCase("SAVE") && mCurState == States.EDIT_USER_DETAILS) {
            afterChangeUserDetails(mCurView.getTextFromTextField("MAIL"), mCurView.getTextFromTextField("FIRST_NAME"), mCurView.getTextFromTextField("LAST_NAME"), mCurView.getTextFromTextField("PASSWORD"), mCurView.getTextFromTextField("PHONE"), mCurView.getSelectedCountryCode());
        }
        if(tag.equalsIgnoreCase("DO_UNSUBSCRIBE"))
            goToPlayStore(getContext());
        if(tag.equalsIgnoreCase("SUPPORT"))
            Utils.sendMailToSupport((BaseMainActivity)getContext());
        if(tag.equalsIgnoreCase("DO_ONBOARD_LOGIN")) { ((BaseMainActivity)getContext()).handleDeepLink(Application.getDeeplinkScheme() + "login"); EventLogger.logEvent("ONBOARD_LOGIN"); }
        if(tag.equalsIgnoreCase("CLOSE_BUNDLE_LOGIN")) { skipBundleLogin(); }
        if(tag.equalsIgnoreCase("FINISH_REG")) { EventLogger.logEvent("ACCOUNT_FIX_MISSING_INFO"); changeState(States.SIGNUP, TransitionAnim.PUSH_IN); }
        if(tag.equalsIgnoreCase("DO_ONBOARD_SKIP")) { ((BaseMainActivity)getContext()).handleDeepLink(Application.getDeeplinkScheme() + "onboardpurchaseskip"); }
        if(tag.equalsIgnoreCase("DO_SETTINGS") && !mDoingAnim) { changeState(States.SETTINGS, TransitionAnim.PUSH_IN); }
        if(tag.equalsIgnoreCase("DO_UPGRADE")) { changeState(States.SHOW_BENEFITS, TransitionAnim.PUSH_IN); }
        if(tag.equalsIgnoreCase("TERMS")) { showTerms(((FragmentActivity) getContext())); }
        if(tag.equalsIgnoreCase("DO_SWITCH_ONETIME")) { startSwitchToOnetime(); }
        if(tag.equalsIgnoreCase("SIGNUP_PHONE")) { gotPhoneNumber(mCurView.getTextFromTextField("SIGNUP_PHONE"), mCurView.getSelectedCountryCode()); }
        if(tag.equalsIgnoreCase("LOGIN_PHONE")) { loginWithPhone(mCurView.getTextFromTextField("LOGIN_PHONE"), mCurView.getSelectedCountryCode()); }
        if(tag.equalsIgnoreCase("LOGIN_MAIL")) { loginWithMail(mCurView.getTextFromTextField("LOGIN_MAIL")); }
        if(tag.equalsIgnoreCase("SIGNUP_MAIL")) { gotMailAddress(mCurView.getTextFromTextField("SIGNUP_MAIL")); }
        if(tag.equalsIgnoreCase("DO_FORGOT_PASSWORD")) { changeState(States.FORGOT_PASSWORD, TransitionAnim.PUSH_IN); }
        if(tag.equalsIgnoreCase("DO_SEND_PASSWORD")) { doResetPassword(mCurView.getTextFromTextField("MAIL"), true); }

        if(tag.equalsIgnoreCase("RESET_PASSWORD_CONTINUE")) { changeState(States.GIVE_PASSWORD, TransitionAnim.FADE); }
        if(tag.equalsIgnoreCase("GO_SHOW_ACCOUNT")) { changeState(States.SHOW_ACCOUNT, TransitionAnim.FADE); }
        if(tag.equalsIgnoreCase("GO_LOGIN") && !mDoingAnim) { changeState(States.LOGIN, TransitionAnim.PUSH_IN); }
        if(tag.equalsIgnoreCase("SUBSCRIBE_BANNER")) { changeState(States.SHOW_BENEFITS, TransitionAnim.PUSH_IN); }
        if(tag.equalsIgnoreCase("DO_VIEW_SUBSCRIPTION") && !mDoingAnim) { changeState(States.UNSUBSCRIBE, TransitionAnim.PUSH_IN); }
        // Reads email and password from the `GIVE_PASSWORD` page, where `MAIL` is the read-only
        // field filled from `mMail`.
        if(tag.equalsIgnoreCase("DO_LOGIN")) { doLogin(mCurView.getTextFromTextField("MAIL"), mCurView.getTextFromTextField("PASSWORD"), null, null, null, null, mSubscriptionPurchaseInfo, null); }
        // Pairs the typed code with `mPhone` from the earlier code request, not with the phone
        // field.
        if(tag.equalsIgnoreCase("LOGIN_OTP")) { doLogin(null, null, null, null, mPhone, mCurView.getTextFromTextField("LOGIN_OTP"), mSubscriptionPurchaseInfo, null); }
        if(tag.equalsIgnoreCase("ENTER_OLD_ACCOUNT")) { doLoginOldAccount(); }
        // Skipping the old account leads to login when the popup was opened for login, and to
        // benefits otherwise.
        if(tag.equalsIgnoreCase("OLDACCOUNT_SKIP")) {
            EventLogger.logEvent("OLDACCOUNT_SKIP");
            if(mOrigin.equalsIgnoreCase("LOGIN"))
                changeState(States.LOGIN, TransitionAnim.PUSH_IN);
            else
                changeState(States.SHOW_BENEFITS, TransitionAnim.PUSH_IN);
        }
        if(tag.equalsIgnoreCase("OLDACCOUNT_DONT_SHOW")) { closeAccountPopup(); EventLogger.logEvent("OLDACCOUNT_DONT_SHOW"); }
        if(tag.equalsIgnoreCase("LOGIN_FB")) { doLoginFB(); }
        if(tag.equalsIgnoreCase("LOGIN_GOOGLE")) { doLoginGoogle(); }
        if(tag.equalsIgnoreCase("DO_SUBSCRIBE")) { afterFillUserDetails(mCurView.getTextFromTextField("MAIL"), mCurView.getTextFromTextField("FIRST_NAME"), mCurView.getTextFromTextField("LAST_NAME"), mCurView.getTextFromTextField("PASSWORD")); }
        if(tag.equalsIgnoreCase("DO_SUBSCRIBE_PHONE")) { afterFillUserDetailsWithPhone(mCurView.getTextFromTextField("MAIL"), mCurView.getTextFromTextField("FIRST_NAME"), mCurView.getTextFromTextField("LAST_NAME")); }
        if(tag.equalsIgnoreCase("DO_LOG_OUT")) { logout(); }
        if(tag.equalsIgnoreCase("DO_EDIT_PROFILE") && !mDoingAnim) { changeState(States.EDIT_USER_DETAILS, TransitionAnim.PUSH_IN); }
        if(tag.equalsIgnoreCase("DO_BENEFITS_SKIP")) { closeAccountPopup(); }
        if(tag.equalsIgnoreCase("NO_OTP")) { onBack(); }
        // Runs after the branches above and checks the state as they left it. For example,
        // `GO_SHOW_ACCOUNT` switches to `SHOW_ACCOUNT` first, and then the same tag is passed to
        // `UserProfile.doAction` as well.
        if(mCurState == States.SHOW_ACCOUNT)
            UserProfile.doAction(((AppCompatActivity)getContext()), tag, mCurView, mCloudUploader);
    }

    /**
     * Builds the toolbar for the page about to be shown. It also sets `mBackIsClose`, so back
     * behaviour follows the new page even before the transition ends. A null center text shows the
     * app logo, while an empty string shows an empty title. In onboarding the toolbar has zero
     * height.
     */
    private Toolbar generateToolbar(States nextState) {
        Toolbar toolbar = new Toolbar(getContext());

        // Close is used for pages with no parent, for terminal pages, and for every page in
        // onboarding mode.
        boolean showClose = false;
        if(nextState == States.AFTER_RESET_PASSWORD ||
           nextState == States.AFTER_GENERATE_PASSWORD ||
           nextState == States.SIGNUP ||
           nextState == States.AFTER_SIGNUP ||
           mOnBoardMode ||
           nextState == States.SHOW_ACCOUNT ||
           nextState == States.BUNDLE_LOGIN ||
           nextState == States.OLD_ACCOUNT_DEFAULT)
            showClose = true;
        // Benefits gets a close button only when the popup was not opened from the tab and is not
        // a bundle login; otherwise back returns to the account or bundle page.
        if(nextState == States.SHOW_BENEFITS && !mOrigin.equalsIgnoreCase("TAB") && mBundleLoginListener == null)
            showClose = true;
        if(nextState == States.SETTINGS && mOrigin.equalsIgnoreCase("SETTINGS"))
            showClose = true;
        mBackIsClose = showClose;

        // Settings opened directly from the settings origin closes the popup on back but keeps the
        // back arrow icon, because `SETTINGS` is excluded here.
        String icon = showClose && nextState != States.SETTINGS ? "navigation/close" : "navigation/back";
        DrawableView leftView = new DrawableView(getContext());
        int leftColor = StyleGuide.COLOR.TITLE;
        if(nextState == States.SHOW_BENEFITS)
            leftColor = StyleGuide.COLOR.WHITE;
        leftView.setDrawable(IconFactory.getIconDrawable(icon, leftColor, 1.0f));
        int leftViewPadding = UIUtils.dpToPxi(4.0f, getContext());
        leftView.setPadding(leftViewPadding, leftViewPadding, leftViewPadding, leftViewPadding);
        toolbar.setLeftView(leftView);


        String centerText = null;
        int centerColor = StyleGuide.COLOR.TITLE;
        if(nextState == States.SETTINGS) {
            centerText = "Settings";
            centerColor = StyleGuide.COLOR.PRIMARY;
        }
        else if(nextState == States.SHOW_BENEFITS) {
            // On benefits the left icon is redrawn as a white circled variant, and the empty title
            // keeps the logo off the page's header.
            leftView.setDrawable(IconFactory.getIconDrawable(mBackIsClose ? "navigation/close_circle" : "navigation/back_circle", StyleGuide.COLOR.WHITE, 1.0f));
            leftView.addCircleAround(StyleGuide.COLOR.BLACK_TRANSPARENT);
            centerText = "";
        }
        else if(nextState == States.EDIT_USER_DETAILS) {
            DrawableView rightView = DrawableView.createWithIcon(getContext(), "navigation/top_bar/done_stroke", StyleGuide.COLOR.TITLE);
            toolbar.setRightView(rightView);
            rightView.setClickable(true);
            rightView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    doAction("SAVE");
                }
            });

            centerText = "Your details";
        }
        else if(nextState == States.SHOW_ACCOUNT) {
            Button rightView = new Button(getContext());
            rightView.setAllCaps(false);
            rightView.setBackgroundColor(Color.TRANSPARENT);
            rightView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            rightView.setPadding(0,0,0,0);
            rightView.setLayoutParams(new Toolbar.OffsetLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0));
            toolbar.setRightView(rightView);
            rightView.setClickable(true);

            // The "Log in" text button appears only for logged-out or expired users. Otherwise the
            // right view stays an empty transparent button.
            if(!CloudUploader.isLoggedIn() || CloudUploader.isExpired()) {
                rightView.setText(StyleGuide.formatString(getContext(), StringsLocalizer.localize("Log in"), "", StyleGuide.COLOR.PRIMARY));
                rightView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!mDoingAnim)
                            changeState(States.LOGIN, TransitionAnim.PUSH_IN);
                    }
                });
            }

            centerText = "Profile";
        }
        else if(nextState == States.BUNDLE_LOGIN) {
            Button rightView = new Button(getContext());
            rightView.setAllCaps(false);
            rightView.setBackgroundColor(Color.TRANSPARENT);
            rightView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            rightView.setPadding(0,0,0,0);
            rightView.setLayoutParams(new Toolbar.OffsetLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0));
            toolbar.setRightView(rightView);
            rightView.setClickable(true);

            rightView.setText(StyleGuide.formatString(getContext(), StringsLocalizer.localize("Skip"), "u", StyleGuide.COLOR.TITLE));
            rightView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    skipBundleLogin();
                }
            });
        }

        // The title is localized and styled. A null title falls back to the app logo drawable.
        if(centerText != null) {
            TextView centerView = new TextView(getContext());
            centerView.setText(StyleGuide.formatString(getContext(), StringsLocalizer.localize(centerText), "item", centerColor));
            toolbar.setCenterView(centerView);
        }
        else {
            DrawableView centerView = new DrawableView(getContext());
            centerView.setDrawable(getContext().getDrawable(R.drawable.app_logo));
            centerView.setLayoutParams(new Toolbar.OffsetLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0));
            toolbar.setCenterView(centerView);
        }

        toolbar.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        // Benefits and the old-account pages draw their content under a transparent toolbar, and
        // `changeState` gives benefits no top padding to match.
        if(nextState == States.SHOW_BENEFITS || nextState == States.OLD_ACCOUNT_DEFAULT || nextState == States.OLD_ACCOUNT_LOGIN) {
            toolbar.setBackgroundColor(Color.TRANSPARENT);
        }

        // Every left button goes through `onBackButton`, so whether it closes or goes back is
        // decided by the `mBackIsClose` value set above.
        leftView.setClickable(true);
        leftView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackButton();
            }
        });

        // Height 0 in onboarding hides the toolbar while keeping it in the layout.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (mOnBoardMode) ? 0 : UIUtils.dpToPxi(56, getContext()), Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        toolbar.setPadding(toolbar.getPaddingLeft(), 0, toolbar.getPaddingRight(), 0);
        toolbar.setLayoutParams(params);
        toolbar.setElevation(0.0f);
        toolbar.setShouldDisplayElevationShadow(true);
        return toolbar;
    }

    /**
     * Moves the popup to `newState`. It builds the toolbar, sets the state, chooses a layout JSON
     * or a ready-made page, adds the benefits screen when needed, and swaps views with the
     * requested animation. Exceptions are printed and dropped.
     */
    void changeState(final States newState, TransitionAnim transition) {
        try {
            Log.d("AccountDebug", String.format("change state to: %s", newState.toString()));

            // Built before `mCurState` changes, but from `newState`, so `mBackIsClose` already
            // matches the page being shown.
            final Toolbar toolbar = generateToolbar(newState);
            if(mCurView != null)
                mCurView.setHiding();
            // The state changes right away, while the old page may still be visible during the
            // animation. Actions and back presses from then on are read against the new state.
            mCurState = newState;

            // Pages with no branch below keep an empty layout. `SHOW_BENEFITS` is drawn only by
            // the `BenefitsScreen` added later.
            String layout = "";


            if(newState == States.UNSUBSCRIBE)
                layout = BenefitsScreen.fillUnsubscribeMode();
            // The signup type reported to analytics is chosen in priority order: Facebook token,
            // then Google token, then phone, then email.
            if(newState == States.AFTER_SIGNUP) {
                String type = "MAIL";
                if(mFBToken != null)
                    type = "FACEBOOK";
                else if(mGoogleToken != null)
                    type = "GOOGLE";
                else if(mPhone != null)
                    type = "PHONE";

                EventLogger.logEvent("SUBSCRIBE_COMPLETE_WITH_ORIGIN", "Origin", mOrigin, "Type", type);
                layout = String.format("{ \"CenterVertically\" : \"YES\", \"Scroll\" : [{ \"Type\" : \"Icon\", \"Icon\" : \"main/done\", \"Color\" : \"PRIMARY\"},{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"<h3>%s</h3><br>%s\"},{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"ActionButton\", \"Text\" : \"Continue\", \"Tag\" : \"GO_SHOW_ACCOUNT\" }] }", StringsLocalizer.localize("Woo-hoo!"), StringsLocalizer.localize(Application.get().isMiniApp() ? "Thanks for joining" : "Thanks for joining Dordanor. You are now an official Photomyner :)"));
            }
            if(newState == States.AFTER_GENERATE_PASSWORD)
                layout = "{ \"CenterVertically\" : \"YES\", \"Scroll\" : [{ \"Type\" : \"Icon\", \"Icon\" : \"main/sent_mail\", \"Color\" : \"PRIMARY\"},{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"Activate account\", \"Style\" : \"h3\"}, { \"Type\" : \"SmallSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"We’ve just emailed you a special signup link. Please open it and follow the instructions there.\"},{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"ActionButton\", \"Text\" : \"Continue\", \"Tag\" : \"RESET_PASSWORD_CONTINUE\" }] }";
            if(newState == States.AFTER_RESET_PASSWORD)
                layout = "{ \"CenterVertically\" : \"YES\", \"Scroll\" : [{ \"Type\" : \"Icon\", \"Icon\" : \"main/sent_mail\", \"Color\" : \"PRIMARY\"},{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"<h3>Email sent</h3><br>Check your mailbox\"},{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"ActionButton\", \"Text\" : \"Continue\", \"Tag\" : \"RESET_PASSWORD_CONTINUE\" }] }";
            // Prefills the email field with `mMail` using `String.format`, so the value goes into
            // the JSON text as it is.
            if(newState == States.FORGOT_PASSWORD)
                layout = String.format("{ \"CenterVertically\" : \"YES\", \"Scroll\" : [{ \"Type\" : \"Icon\", \"Icon\" : \"main/sent_mail\", \"Color\" : \"PRIMARY\"},{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"Reset password\", \"Style\" : \"H5\"},{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"Enter your email address and we will send you a new password.\"},{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"TextField\", \"Text\" : \"%s\", \"Placeholder\" : \"Enter your email\", \"Tag\" : \"MAIL\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"ActionButton\", \"Text\" : \"Send me a new password\", \"Tag\" : \"DO_SEND_PASSWORD\"  },] }", mMail);
            // Reloads `mMail` from storage before filling the form. The password field is added
            // only for logged-in users. The four `%s` values are email, phone, first name and last
            // name, in that order.
            if(newState == States.EDIT_USER_DETAILS) {
                mMail = CloudUploader.getUserMail();
                String template = "{ \"Scroll\" : [{ \"Type\" : \"MidSpace\" }," +
                        "{ \"Type\" : \"TextField\", \"Placeholder\" : \"Email\", \"Text\" : \"%s\", \"Tag\" : \"MAIL\" }," +
                        "{ \"Type\" : \"SmallSpace\" }," +
                        (CloudUploader.isLoggedIn() ? "{ \"Type\" : \"TextField\", \"Placeholder\" : \"New password\", \"Tag\" : \"PASSWORD\" },{ \"Type\" : \"SmallSpace\" }," : "") +
                        "{ \"Type\" : \"PhoneField\", \"Placeholder\" : \"Your phone number\", \"Text\" : \"%s\", \"Tag\" : \"PHONE\" }," +
                        "{ \"Type\" : \"SmallSpace\" }," +
                        "{ \"Type\" : \"ButtonsTable\", \"BorderColor\" : \"SEPARATOR\", \"Buttons\" : [" +
                            "{ \"Type\" : \"TextField\", \"Align\" : \"LEFT\", \"Placeholder\" : \"Your first name\", \"Text\" : \"%s\", \"Tag\" : \"FIRST_NAME\" }," +
                            "{ \"Type\" : \"TextField\", \"Align\" : \"LEFT\", \"Placeholder\" : \"Your last name\", \"Text\" : \"%s\", \"Tag\" : \"LAST_NAME\" }" +
                        " ] }," +
                        "{ \"Type\" : \"SmallSpace\" }" +
                        "] }";

                layout = String.format(template, mMail, mCloudUploader.getUserPhone(), NataliTaliMemo.safeString(CloudUploader.getUserFirstName()), NataliTaliMemo.safeString(CloudUploader.getUserLastName()));
           }

            if(newState == States.USER_DETAILS) {
                EventLogger.logEvent("SUBSCRIBE_GIVE_USER_DETAILS", "Origin", mOrigin);
                // Phone users get an editable email and two name fields ending in
                // `DO_SUBSCRIBE_PHONE`. Other users get a read-only email with password and names
                // ending in `DO_SUBSCRIBE`, and that button stays disabled until every editor has
                // text.
                if(mCloudUploader.getUserPhone().length()>0)
                    layout = String.format("{ \"Scroll\" : [ {\"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"One last step...\", \"Style\" : \"h3\"},{ \"Type\" : \"Text\", \"Text\" : \"Enter your details to finish registration\" }, {\"Type\" : \"BigSpace\"},{ \"Type\" : \"EmailField\", \"Placeholder\" : \"Email\", \"Text\" : \"%s\", \"Tag\" : \"MAIL\" },{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"SmallSpace\" }, { \"Type\" : \"ButtonsTable\", \"Buttons\" : [{ \"Type\" : \"TextField\", \"Placeholder\" : \"Your first name\", \"Text\" : \"%s\", \"Tag\" : \"FIRST_NAME\" },{ \"Type\" : \"TextField\", \"Placeholder\" : \"Your last name\", \"Text\" : \"%s\", \"Tag\" : \"LAST_NAME\" } ] },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"ActionButton\", \"Text\" : \"Done\", \"Tag\" : \"DO_SUBSCRIBE_PHONE\" },{ \"Type\" : \"BigSpace\" }] }", mMail, NataliTaliMemo.safeString(CloudUploader.getUserFirstName()), NataliTaliMemo.safeString(CloudUploader.getUserLastName()));
                else
                    layout = String.format("{ \"Scroll\" : [ {\"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"One last step...\", \"Style\" : \"h3\"},{ \"Type\" : \"Text\", \"Text\" : \"Enter your details to finish registration\" }, {\"Type\" : \"BigSpace\"},{ \"Type\" : \"ActionButton\", \"Text\" : \"Subscribe\", \"Tag\" : \"DO_SUBSCRIBE\", \"EnabledOnlyWhenEditorsNotEmpty\" : \"YES\"   },{ \"Type\" : \"MidSpace\" },{ \"Type\" : \"TextField\", \"Placeholder\" : \"Email\", \"Text\" : \"%s\", \"Tag\" : \"MAIL\", \"Editable\" : \"FALSE\" },{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"TextField\", \"Placeholder\" : \"Password\", \"Tag\" : \"PASSWORD\" },{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"TextField\", \"Placeholder\" : \"First Name\", \"Tag\" : \"FIRST_NAME\" },{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"TextField\", \"Placeholder\" : \"Last Name\", \"Tag\" : \"LAST_NAME\" },{ \"Type\" : \"BigSpace\" }] }", mMail);
            }

            if(newState == States.GIVE_PASSWORD) {
                EventLogger.logEvent("ACCOUNT_SHOW_LOGIN_GIVEPASSWORD");
                layout = String.format("{  \"Scroll\" : [{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"Log in to Dordanor\", \"Style\" : \"h3\"},{ \"Type\" : \"BigSpace\" }, { \"Type\" : \"SmallSpace\" },{ \"Type\" : \"TextField\", \"Placeholder\" : \"Email\", \"Text\" : \"%s\", \"Tag\" : \"MAIL\", \"Editable\" : \"FALSE\" },{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"TextField\", \"Placeholder\" : \"Password\", \"Tag\" : \"PASSWORD\" },{ \"Type\" : \"MidSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"Forgot your password?\", \"Style\" : \"u\", \"Color\" : \"TITLE\", \"Tag\" : \"DO_FORGOT_PASSWORD\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"ActionButton\", \"Text\" : \"Log in\", \"Tag\" : \"DO_LOGIN\", \"EnabledOnlyWhenEditorsNotEmpty\" : \"YES\" }] }", mMail);
            }

            if(newState == States.GIVE_OTP) {
                EventLogger.logEvent("ACCOUNT_SHOW_LOGIN_GIVEOTP");
                layout = String.format("{  \"Scroll\" : [{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"Log in to Dordanor\", \"Style\" : \"h3\"},{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"%s<br>%s<br>%s\", \"TextColor\" : \"PRIMARY\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"OTPField\", \"Placeholder\" : \"Code\", \"Icon\" : \"navigation/top_bar/continue\", \"Tag\" : \"LOGIN_OTP\" },{ \"Type\" : \"MidSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"%s <u>%s</u>\", \"Tag\" : \"NO_OTP\" }] }", StringsLocalizer.localize("A code has been sent to"), mPhone, StringsLocalizer.localize("Check your messages app."), StringsLocalizer.localize("Didn't get the code?"), StringsLocalizer.localize("Try again"));
            }

            // Entering login clears any social token and photo left from an earlier signup
            // attempt, so a later social login starts clean.
            if(newState == States.LOGIN) {
                mFBToken = null;
                mGoogleToken = null;
                mFBPhoto = null;
                EventLogger.logEvent("ACCOUNT_SHOW_LOGIN");
                layout = String.format("{ \"Scroll\" : [{ \"Type\" : \"BigSpace\" }, { \"Type\" : \"Text\", \"Text\" : \"Log in to Dordanor\", \"Style\" : \"h3\"},{ \"Type\" : \"SmallSpace\" }, { \"Type\" : \"Text\", \"Text\" : \"Choose one of the login options below\"},{ \"Type\" : \"BigSpace\" }, { \"Type\" : \"SmallSpace\" },{ \"Type\" : \"PhoneField\", \"Placeholder\" : \"Your phone number\", \"Icon\" : \"navigation/top_bar/continue\", \"Tag\" : \"LOGIN_PHONE\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Seperator\", \"Text\" : \"Or\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"EmailField\", \"Placeholder\" : \"Your email\", \"LeftIcon\" : \"menu/mail_share\", \"Icon\" : \"navigation/top_bar/continue\", \"Text\" : \"%s\", \"Tag\" : \"LOGIN_MAIL\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Seperator\", \"Text\" : \"Or\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"ButtonsTable\", \"BorderColor\" : \"Separator\", \"IconOnTop\" : \"YES\", \"Buttons\" : [{ \"Type\" : \"Button\", \"Text\" : \"Facebook\", \"Color\" : \"Title\", \"BgColor\" : \"WHITE\", \"Icon\" : \"menu/facebook_share\", \"Tag\" : \"LOGIN_FB\" },{ \"Type\" : \"Button\", \"Text\" : \"Google\", \"Color\" : \"Title\", \"BgColor\" : \"WHITE\", \"Icon\" : \"menu/google_login\", \"Tag\" : \"LOGIN_GOOGLE\" } ] },{ \"Type\" : \"BigSpace\" }, { \"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"Don't have an account?<br><a>Join Dordanor now</a>\", \"Tag\" : \"SUBSCRIBE_BANNER\" },{ \"Type\" : \"BigSpace\" }] }", mMail);
                // Mini apps replace the whole layout with a Google-only sign-in page.
                if(Application.get().isMiniApp())
                    layout = String.format("{ \"Scroll\" : [{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"<h3>%s</h3>%s\" },{ \"Type\" : \"BigSpace\" }, { \"Type\" : \"GoogleButton\", \"Text\" : \"Sign in with Google\", \"Color\" : \"Title\", \"BgColor\" : \"WHITE\", \"Tag\" : \"LOGIN_GOOGLE\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"%s<br><a>%s</a>\", \"Tag\" : \"SUBSCRIBE_BANNER\" },{ \"Type\" : \"BigSpace\" }] }", StringsLocalizer.localize("Log in"), StringsLocalizer.localize("Log into your account from any device"), StringsLocalizer.localize("Don't have an account?"), StringsLocalizer.localize("Join now"));
            }

            // Builds the "you already have an account" page from the saved info. With 5 or more
            // images the text shows the count, so 12 images becomes `<r>12</r>`. Otherwise only
            // the last-use date is shown.
            if(newState == States.OLD_ACCOUNT_DEFAULT)
            {
                EventLogger.logEvent("ACCOUNT_SHOW_OLDACCOUNTPOPUP");
                UserPrefs prefs = Library.getDefaultUserPrefs("Cloud");
                JSONObject oldAccountInfo = prefs.getJSONObject("OldAccountInfo");
                int popupCount = prefs.getInt("OldAccountPopupCount");

                String infoText = StringsLocalizer.localize("It was last used on {DATE}.");
                int imagesCount = oldAccountInfo.optInt("RealExtractedCount");
                if(imagesCount >= 5)
                    infoText = String.format(StringsLocalizer.localize("It contains {NUMBER} photos and was last used on {DATE}, on {DEVICE} device.").replace("{NUMBER}", "<r>%d</r>"), imagesCount);
                infoText = String.format("%s<br><br>%s", infoText, StringsLocalizer.localize("Enter your account now to keep all old and new photos in a single account."));
                long lastUsedDateValue = oldAccountInfo.optLong("LastLaunchDate");
                String device = oldAccountInfo.optString("Device", "").toLowerCase();

                // The `{DEVICE}` slot is filled with this localized phrase.
                device = StringsLocalizer.localize("a different");
                // The stored `LastLaunchDate` goes through `iOSTime.dateFromDouble` and is
                // formatted with the default-locale date style.
                infoText = infoText.replace("{DATE}", String.format("<r>%s</r>", SimpleDateFormat.getDateInstance().format(iOSTime.dateFromDouble(lastUsedDateValue))));
                infoText = infoText.replace("{DEVICE}", String.format("<r>%s</r>", device));
                infoText = infoText.replace("{APPNAME}", Application.getLocalizedName());

                String buttonText = StringsLocalizer.localize("Enter your {APPNAME} account").replace("{APPNAME}", Application.getLocalizedName());
                String skipLayout = "";
                // After three showings the footer offers "Don't show this again". For the
                // side-menu and login origins the footer becomes "Skip" instead, whatever the
                // count.
                if(popupCount >= 3)
                    skipLayout = ", { \"Type\" : \"Text\", \"Text\" : \"Don't show this again\", \"Style\" : \"f\", \"Tag\" : \"OLDACCOUNT_DONT_SHOW\" }";
                if(mOrigin.equalsIgnoreCase("SIDEMENU") || mOrigin.equalsIgnoreCase("LOGIN"))
                    skipLayout = ", { \"Type\" : \"Text\", \"Text\" : \"Skip\", \"Style\" : \"f\", \"Tag\" : \"OLDACCOUNT_SKIP\" }";

                layout = String.format("{ \"CenterVertically\" : \"YES\", \"Scroll\" : [{ \"Type\" : \"Image\", \"MaxHeight\" : 0.22, \"KeepRatio\" : \"YES\", \"Image\" : \"polaroid_illustration.png\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"You already have an account\", \"Style\" : \"h3\"},{ \"Type\" : \"MidSpace\" }, { \"Type\" : \"Frame\", \"Shadow\" : \"NO\", \"Frame\" : [{ \"Type\" : \"Text\", \"Style\" : \"item\", \"Text\" : \"%s\", \"TextColor\" : \"TITLE\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"ActionButton\", \"Text\" : \"%s\", \"Tag\" : \"ENTER_OLD_ACCOUNT\" } ] },{ \"Type\" : \"BigSpace\" } %s ] }", infoText, buttonText, skipLayout);
            }
            // Onboarding version of the old-account page. The `%d` in the localized text is
            // wrapped in `<r>` only when the translation has no `<r>` of its own, and its footer
            // continues without an account through `DO_ONBOARD_SKIP`.
            if(newState == States.OLD_ACCOUNT_LOGIN)
            {
                EventLogger.logEvent("ACCOUNT_SHOW_OLDACCOUNTLOGIN");
                UserPrefs prefs = Library.getDefaultUserPrefs("Cloud");
                JSONObject oldAccountInfo = prefs.getJSONObject("OldAccountInfo");

                String infoText = StringsLocalizer.localize("It was last used on {DATE}.");
                int imagesCount = oldAccountInfo.optInt("RealExtractedCount");
                long lastUsedDateValue = oldAccountInfo.optLong("LastLaunchDate");
                if(imagesCount >= 5) {
                    infoText = StringsLocalizer.localize("It contains %d photos and was last used on {DATE}.");
                    if(!infoText.contains("<r>"))
                        infoText = infoText.replace("%d", "<r>%d</r>");

                    infoText = String.format(infoText, imagesCount);
                }
                infoText = String.format("%s %s", StringsLocalizer.localize("We’ve found a {APPNAME} account linked to your Google Play account."), infoText);
                infoText = infoText.replace("{DATE}", String.format("<r>%s</r>", SimpleDateFormat.getDateInstance().format(iOSTime.dateFromDouble(lastUsedDateValue))));
                infoText = infoText.replace("{APPNAME}", Application.getLocalizedName());

                String buttonText = StringsLocalizer.localize("Enter your {APPNAME} account").replace("{APPNAME}", Application.getLocalizedName());
                layout = String.format("{ \"CenterVertically\" : \"YES\", \"Scroll\" : [{ \"Type\" : \"Image\", \"MaxHeight\" : 0.22, \"KeepRatio\" : \"YES\", \"Image\" : \"polaroid_illustration.png\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"You’ve been here before\", \"Style\" : \"h3\"},{ \"Type\" : \"MidSpace\" }, { \"Type\" : \"Frame\", \"Shadow\" : \"NO\", \"Frame\" : [{ \"Type\" : \"Text\", \"Style\" : \"item\", \"Text\" : \"%s\", \"TextColor\" : \"TITLE\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"ActionButton\", \"Text\" : \"%s\", \"Tag\" : \"ENTER_OLD_ACCOUNT\" } ] },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"Continue without an account\", \"Style\" : \"f\", \"Tag\" : \"DO_ONBOARD_SKIP\" } ] }", infoText, buttonText);
            }

            // Bundle login offers only phone login, plus a link that skips login and enters
            // without an account.
            if(newState == States.BUNDLE_LOGIN) {
                EventLogger.logEvent("ACCOUNT_SHOW_BUNDLE_LOGIN");
                layout = String.format("{ \"Scroll\" : [{ \"Type\" : \"MidSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"<h3>%s</h3><br>%s\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"PhoneField\", \"Placeholder\" : \"Your phone number\", \"Icon\" : \"navigation/top_bar/continue\", \"Tag\" : \"LOGIN_PHONE\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"%s<br><u>%s</u>\", \"Tag\" : \"CLOSE_BUNDLE_LOGIN\" },{ \"Type\" : \"BigSpace\" }] }", StringsLocalizer.localize("Got the scanning suite?"), StringsLocalizer.localize("Log in to your account with your phone number."), StringsLocalizer.localize("Don't have the suite?"), StringsLocalizer.localize("Enter without an account"));
            }

            // Like `LOGIN`, signup clears the social tokens. Mini apps get a Google-only signup
            // page.
            if(newState == States.SIGNUP) {
                mFBToken = null;
                mGoogleToken = null;
                mFBPhoto = null;
                layout = String.format("{ \"Scroll\" : [{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"Finish registration\", \"Style\" : \"h3\"},{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"Please choose a login method to continue\"},{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"PhoneField\", \"Placeholder\" : \"Your phone number\", \"Icon\" : \"navigation/top_bar/continue\", \"Text\" : \"\", \"Tag\" : \"SIGNUP_PHONE\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Seperator\", \"Text\" : \"Or\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"EmailField\", \"Placeholder\" : \"Your email\", \"LeftIcon\" : \"menu/mail_share\", \"Icon\" : \"navigation/top_bar/continue\", \"Text\" : \"%s\", \"Tag\" : \"SIGNUP_MAIL\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Seperator\", \"Text\" : \"Or\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"ButtonsTable\", \"BorderColor\" : \"Separator\", \"IconOnTop\" : \"YES\", \"Buttons\" : [{ \"Type\" : \"Button\", \"Text\" : \"Facebook\", \"Color\" : \"Title\", \"BgColor\" : \"WHITE\", \"Icon\" : \"menu/facebook_share\", \"Tag\" : \"LOGIN_FB\" },{ \"Type\" : \"Button\", \"Text\" : \"Google\", \"Color\" : \"Title\", \"BgColor\" : \"WHITE\", \"Icon\" : \"menu/google_login\", \"Tag\" : \"LOGIN_GOOGLE\" } ] },{ \"Type\" : \"BigSpace\" } ] }", mMail);
                if(Application.get().isMiniApp())
                    layout = String.format("{ \"Scroll\" : [{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"Finish registration\", \"Style\" : \"h3\"},{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"GoogleButton\", \"Text\" : \"Sign up with Google\", \"Tag\" : \"LOGIN_GOOGLE\" },{ \"Type\" : \"BigSpace\" } ] }");
            }
            final NataliTaliMemo newMemo;
            // Settings uses its own page from `UserProfile`. Every other page is a
            // `NataliTaliMemo` built from the layout, with its actions sent to `doAction`.
            if(newState == States.SETTINGS) {
                newMemo = UserProfile.createSettingsMemo(mFragmentManager, getContext(), mCloudUploader);
            } else {
                // The account page layout is produced from the uploader and `mUserStats` at this
                // moment, which is why a finished stats refresh draws the page again.
                if(newState == States.SHOW_ACCOUNT)
                    layout = UserProfile.fillProfileMemo(mCloudUploader, mUserStats);

                newMemo = new NataliTaliMemo(getContext(), layout, new NataliTaliMemo.OnActionListener() {
                    @Override
                    public void onAction(String tag) {
                        doAction(tag);
                    }
                });
            }

            // A 20 px elevation shadow appears once the page is scrolled down from the top and
            // goes away at the top. It is not changed while a transition runs.
            newMemo.setOnScrollListener(new OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    if(mCurToolbar != null && !mDoingAnim)
                        mCurToolbar.setElevation(v.canScrollVertically(-1) ? 20.0f : 0.0f);
                }
            });

            // Benefits builds a new `BenefitsScreen` with the SKU list and the recommended index
            // returned by `fillSKUsList` for this origin, then adds it as a child of the empty
            // page.
            if(newState == States.SHOW_BENEFITS) {
                if(!mOnBoardMode)
                    EventLogger.logEvent("SUBSCRIBE_SHOW_BENEFITS", "Origin", mOrigin, "HeavyUser", (isHeavyUser(mCloudUploader) ? 1 : 0));
                ArrayList<String> subscriptionsList = new ArrayList<>();
                int recommendedIndex = Application.get().fillSKUsList(mOrigin, mOnBoardMode, subscriptionsList);
                mBenefitsScreen = new BenefitsScreen(((FragmentActivity)getContext()), this, subscriptionsList, recommendedIndex);
                mBenefitsScreen.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                newMemo.addView(mBenefitsScreen);

                // If billing is not ready yet, onBillingSetupFinished loads prices into
                // mBenefitsScreen later; a setup that already ended (e.g. billing unavailable)
                // answers the price query now.
                if(mBillingClient != null && (mBillingClient.isReady() || mBillingSetupFinished)) {
                    reloadOnetimeProduct();
                    mBenefitsScreen.loadPrices(mBillingClient);
                }

            }
            if(newState == States.OLD_ACCOUNT_LOGIN || newState == States.OLD_ACCOUNT_DEFAULT)
            {
                newMemo.setBackgroundColor(Color.WHITE);
            }
            else if(mOnBoardMode) {
                newMemo.setBackground(null);
            }

            int toolbarHeight = UIUtils.dpToPxi(56, getContext());
            // Every page is padded by the 56 dp toolbar height, except in onboarding (where the
            // toolbar has no height) and on benefits (which draws under its transparent toolbar).
            newMemo.setPadding(0, (mOnBoardMode || newState == States.SHOW_BENEFITS) ? 0 : toolbarHeight, 0, 0);
            // The first page is added directly, with no animation and no `mDoingAnim` change.
            if(mCurView == null) {
                addView(newMemo);
                addView(toolbar);
                mCurView = newMemo;
                mCurToolbar = toolbar;
            } else {
                // The old toolbar is taken out and added back after the new page, so the stacking
                // order becomes new page, old toolbar, new toolbar. The new toolbar then fades in
                // over the old one.
                removeView(mCurToolbar);

                if(transition != TransitionAnim.NONE) {
                    toolbar.setAlpha(0.0f);
                    toolbar.animate().alpha(1.0f).setDuration(250);
                }
                else
                    toolbar.setAlpha(1.0f);

                // Set before the animation starts and cleared only in the end action, or right
                // away for `NONE`.
                mDoingAnim = true;

                if(mCurToolbar != null)
                    mCurToolbar.setElevation(0.0f);

                // Without animation the new views are added and the old ones removed at once.
                if(transition == TransitionAnim.NONE) {
                    addView(newMemo);
                    addView(mCurToolbar);
                    addView(toolbar);
                    removeView(mCurView);
                    removeView(mCurToolbar);
                    mCurView = newMemo;
                    mCurToolbar = toolbar;
                    mDoingAnim = false;
                }
                else if(transition == TransitionAnim.FADE) {
                    addView(newMemo);
                    addView(mCurToolbar);
                    addView(toolbar);
                    newMemo.setAlpha(0.0f);
                    newMemo.animate().alpha(1.0f).setDuration(400).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            // mCurView and mCurToolbar are read when the animation ends, not when
                            // it starts. A second changeState during the 400 ms fade can change
                            // which views these lines remove.
                            removeView(mCurView);
                            removeView(mCurToolbar);
                            mCurView = newMemo;
                            mCurToolbar = toolbar;
                            mDoingAnim = false;
                        }
                    });
                }
                else if(transition == TransitionAnim.PUSH_IN) {
                    addView(newMemo);
                    addView(mCurToolbar);
                    addView(toolbar);
                    // The new page starts one page width to the right and slides in while the old
                    // page moves a quarter width left. At a width of 1080 the new page goes from
                    // 1080 to 0 and the old one ends at -270.
                    newMemo.setTranslationX(mCurView.getWidth());
                    mCurView.animate().translationX(-mCurView.getWidth() / 4).setDuration(250);
                    newMemo.animate().translationX(0).setDuration(250).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            removeView(mCurView);
                            removeView(mCurToolbar);
                            mCurView = newMemo;
                            mCurToolbar = toolbar;
                            mDoingAnim = false;
                        }
                    });
                }
                else if(transition == TransitionAnim.POP_OUT) {
                    // Index 0 puts the returning page under the old one. It slides from -270 to 0
                    // while the old page slides right by its full width and is removed at the end.
                    addView(newMemo, 0);
                    addView(mCurToolbar);
                    addView(toolbar);
                    newMemo.setTranslationX(-mCurView.getWidth() / 4);
                    newMemo.animate().translationX(0).setDuration(250);
                    mCurView.animate().translationX(mCurView.getWidth()).setDuration(250).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            removeView(mCurView);
                            removeView(mCurToolbar);
                            mCurView = newMemo;
                            mCurToolbar = toolbar;
                            mDoingAnim = false;
                        }
                    });
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Counts albums and their thumbnails on a worker thread, stores the totals on the main thread,
     * and redraws the account page if it is showing. For example, three albums with 10, 0 and 5
     * thumbnails give `AlbumsCount` 3 and `PhotosCount` 15. A second call while one is running
     * returns at once.
     */
    public void refreshUserStats() {
        if(mRefreshingStats)
            return;

        mRefreshingStats = true;
        // Removing the old counts first means an account page built during the scan sees no value
        // instead of stale numbers.
        mUserStats.remove("AlbumsCount");
        mUserStats.remove("PhotosCount");
        (new Thread(new Runnable() {
            @Override
            public void run() {
                Library library = Library.getDefault();
                File[] albums = library.listAlbums(false);
                int albumsScanned = 0;
                int photosScanned = 0;
                if(albums != null) {
                    for(int i = 0; i < albums.length; i++) {
                        albumsScanned++;
                        // One directory listing per album. This runs off the main thread because
                        // its cost grows with the size of the library.
                        photosScanned += Album.listThumbnails(albums[i]).size();
                    }
                }
                final int albumsCount = albumsScanned;
                final int photosCount = photosScanned;
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mUserStats.put("AlbumsCount", new Integer(albumsCount));
                        mUserStats.put("PhotosCount", new Integer(photosCount));

                        // The redraw uses a fade and is skipped unless the account page is
                        // current. Its exceptions are dropped, so the flag below is still cleared.
                        try {
                            if(mCurState == States.SHOW_ACCOUNT)
                                changeState(States.SHOW_ACCOUNT, TransitionAnim.FADE);
                        } catch (Exception ex) {}

                        // Cleared only after the UI update, so `doLogout`'s wait also covers this
                        // runnable.
                        mRefreshingStats = false;
                    }
                });
            }
        })).start();
    }

    /**
     * Registers the Facebook login result handler once, from `init`. On success it asks the Graph
     * "me" endpoint for the business token, email, name and picture, then tries the server login
     * on a worker thread. Unknown users either get an error (on the login page) or continue to
     * registration with the stored token.
     */
    void initFBCallbacks() {
        LoginManager.getInstance().registerCallback(mFBCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onCancel() {
                        closeProgress();
                    }

                    @Override
                    public void onError(FacebookException e) {
                        Log.d("AccountDebug", "fb login error:" + e.toString());
                        PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), e.getLocalizedMessage());
                    }

                    // The progress overlay from `doLoginFB` is closed by the error messages below
                    // or by the posted runnable; the exception path at the end only shows a
                    // message.
                    @Override
                    public void onSuccess(final LoginResult loginResult) {
                        Log.d("AccountDebug", "fb login:" + loginResult.getAccessToken().toString());
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(final JSONObject object, final GraphResponse response) {
                                        JSONObject jsonRes = response.getJSONObject();
                                        Log.d("AccountDebug", jsonRes.toString());
                                        Thread thread = new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // `getString` throws when the business token is
                                                    // missing, which ends up in the catch below and
                                                    // shows its message.
                                                    String fbToken = jsonRes.getString("token_for_business");
                                                    String mail = null;
                                                    if(!jsonRes.isNull("email"))
                                                        mail = jsonRes.getString("email");
                                                    final CloudUploader.LoginResult loginRes = mCloudUploader.tryLogin(mail, null, fbToken, null, null, null, mSubscriptionPurchaseInfo, null, null);
                                                    JSONObject props = new JSONObject();
                                                    props.put("FBName", jsonRes.optString("name", ""));
                                                    // An unknown Facebook id is an error only on the
                                                    // login page. Elsewhere it falls through to
                                                    // registration, where the token is stored and signup
                                                    // continues.
                                                    if(mCurState == States.LOGIN && loginRes == CloudUploader.LoginResult.LOGIN_ERROR_UNKNOWN_FB_ID) {
                                                        closeProgress();
                                                        PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), "We looked everywhere and couldn't find any accounts associated with this Facebook account. Please double check the account or maybe you used another method to sign up like your email or phone number? Try that.");
                                                        return;
                                                    }
                                                    if(loginRes == CloudUploader.LoginResult.LOGIN_ERROR_FB_MAIL_IN_USE) {
                                                        closeProgress();
                                                        PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), "The e-mail address you provided is already registered. If it's your account you can try to log in with this address.");
                                                        return;
                                                    }

                                                    // For a new Facebook user the Facebook email is sent
                                                    // as the account email together with the name.
                                                    if(mail != null && loginRes == CloudUploader.LoginResult.LOGIN_ERROR_UNKNOWN_FB_ID) {
                                                        props.put("UserMail", jsonRes.getString("email"));
                                                    }

                                                    // A missing picture field throws and is ignored,
                                                    // which leaves `mFBPhoto` as it was.
                                                    try {
                                                        mFBPhoto = jsonRes.getJSONObject("picture").getJSONObject("data").getString("url");
                                                    } catch (Exception ex) {}

                                                    mMainThreadHandler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            closeProgress();
                                                            mCloudUploader.updateUserDetailsAsync(props);
                                                            // `LOGIN_ERROR_NO_CLOUD` counts as success here too.
                                                            // Any other result stores the token and continues
                                                            // signup: through `completeSignupAfterPay` when
                                                            // already logged in, otherwise through benefits.
                                                            if(loginRes == CloudUploader.LoginResult.LOGIN_OK ||
                                                                    loginRes == CloudUploader.LoginResult.LOGIN_ERROR_NO_CLOUD) {
                                                                if(mFBPhoto != null)
                                                                    mCloudUploader.setUserPhoto(mFBPhoto);
                                                                changeState(States.SHOW_ACCOUNT, TransitionAnim.FADE);
                                                            }
                                                            else {
                                                                mFBToken = fbToken;
                                                                if(CloudUploader.isLoggedIn())
                                                                    completeSignupAfterPay();
                                                                else
                                                                    changeState(States.SHOW_BENEFITS, TransitionAnim.PUSH_IN);
                                                            }
                                                        }
                                                    });
                                                }
                                                catch (Exception ex) {
                                                    PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), ex.getLocalizedMessage());
                                                }
                                            }
                                        });
                                        thread.start();
                                    }
                                });
                        // These fields decide which keys the callback above can read from the
                        // Graph response.
                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "id,name,token_for_business,email,picture");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }
                });
    }

    /**
     * Google login counterpart of the Facebook flow. It runs `tryLogin` with the account's email
     * and ID token on a worker thread. For a new Google id it adds the Google email to the account
     * before continuing signup. Unlike the Facebook path, the user details are sent with the
     * blocking `updateUserDetails` on this worker thread, and the token is registered every time.
     */
    private void performGoogleSignin(GoogleSignInAccount account) {
        final String googleMail = account.getEmail();
        final String googleToken = account.getIdToken();
        showProgress();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final CloudUploader.LoginResult loginRes = mCloudUploader.tryLogin(googleMail, null, null, googleToken, null, null, mSubscriptionPurchaseInfo, null, null);
                    // As with Facebook, an unknown Google id is an error only on the login page,
                    // and mini apps get a shorter message.
                    if(mCurState == States.LOGIN && loginRes == CloudUploader.LoginResult.LOGIN_ERROR_UNKNOWN_GOOGLE_ID) {
                        closeProgress();

                        String msg = "We looked everywhere and couldn't find any accounts associated with this Google account. Please double-check your credentials. Perhaps you used a different method to sign up, like your email or phone number? Try that.";
                        if(Application.get().isMiniApp())
                            msg = "We looked everywhere and couldn't find any accounts associated with this Google account.";
                        PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), msg);
                        return;
                    }

                    // `getPhotoUrl` can return null; the resulting exception is ignored and
                    // `mFBPhoto` keeps its earlier value.
                    try {
                        mFBPhoto = account.getPhotoUrl().toString();

                    } catch (Exception ex) {}

                    JSONObject props = new JSONObject();
                    props.put("FirstName", account.getGivenName());
                    props.put("LastName", account.getFamilyName());
                    // Only a new Google user gets the Google email set as the account email and
                    // saved as `GoogleMail`.
                    if(googleMail != null && loginRes == CloudUploader.LoginResult.LOGIN_ERROR_UNKNOWN_GOOGLE_ID) {
                        mCloudUploader.tryChangeUserMail(googleMail);
                        props.put("GoogleMail", googleMail);
                    }
                    mCloudUploader.updateUserDetails(props);
                    mCloudUploader.registerGoogleToken(googleToken);
                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            closeProgress();
                            // On success a bundle listener is told about the login. Mini apps
                            // close the popup, and the full app shows the account page.
                            if(loginRes == CloudUploader.LoginResult.LOGIN_OK ||
                                    loginRes == CloudUploader.LoginResult.LOGIN_ERROR_NO_CLOUD) {
                                if(mFBPhoto != null)
                                    mCloudUploader.setUserPhoto(mFBPhoto);
                                if(mBundleLoginListener != null)
                                    mBundleLoginListener.afterLogin();
                                else {
                                    if(Application.get().isMiniApp())
                                        closeAccountPopup();
                                    else
                                        changeState(States.SHOW_ACCOUNT, TransitionAnim.FADE);
                                }
                            }
                            else {
                                // The token is kept for `completeSignupAfterPay` and the signup
                                // analytics. A bundle listener gets `afterSignup` instead of the
                                // normal signup pages.
                                mGoogleToken = googleToken;
                                if(mBundleLoginListener != null)
                                    mBundleLoginListener.afterSignup();
                                else {
                                    if(CloudUploader.isLoggedIn())
                                        completeSignupAfterPay();
                                    else
                                        changeState(States.SHOW_BENEFITS, TransitionAnim.PUSH_IN);
                                }
                            }
                        }
                    });
                }
                catch (Exception ex) {
                    // The 500 ms pause runs on this worker thread before the overlay is closed and
                    // the error is shown.
                    Log.d("AccountDebug", String.format("exception: %s", ex.toString()));
                    try {
                        Thread.sleep(500);
                        closeProgress();
                        PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), ex.getLocalizedMessage());
                    } catch (InterruptedException e) {}
                }
            }
        });
        thread.start();
    }

    /**
     * Must be called by the host activity with its activity results. Only the Google sign-in
     * request code is handled here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == INTENT_RESULT_GOOGLE_SIGN_IN) {
            // A missing account, whatever its status, is treated as a cancel. Only a bundle
            // listener is notified, and `doLoginGoogle` opened no overlay, so there is nothing to
            // close.
            GoogleSignInResult googleResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (googleResult != null && googleResult.getSignInAccount() != null) {
                Log.d("AccountDebug", String.format("Google login: %s", googleResult.getSignInAccount().getEmail()));
                performGoogleSignin(googleResult.getSignInAccount());
            } else {
                Log.d("AccountDebug", String.format("Google login failed: %s", googleResult != null ? googleResult.getStatus().toString() : "Result=null"));
                if(mBundleLoginListener != null)
                    mBundleLoginListener.afterCancel();
            }
        }
    }

    void init() {
        // `new Handler()` binds to the looper of the thread that built the view, which must be the
        // main thread for the later looper check and UI posts.
        mMainThreadHandler = new Handler();
        initFBCallbacks();
        mMail = CloudUploader.getUserMail();
        // A clickable root consumes touches that reach it, so taps on empty areas do not pass
        // through to the views behind the popup.
        super.setClickable(true);
        mUserStats = new NSDictionary();
        // Billing starts last, after the handler and `mUserStats` exist, because setup callbacks
        // can update the benefits screen.
        initializeBilling();
    }

    /**
     * Must be called when the host is destroyed. Reconnection is turned off before
     * `endConnection`, so the disconnect handler drops the client instead of reconnecting.
     */
    public void onDestroy() {
        shouldReconnectToBilling = false;
        if (mBillingClient != null) {
            mBillingClient.endConnection();
        }
    }

    /**
     * On benefits the scrollable content is the `BenefitsScreen` child, not the page itself, so
     * the scroll goes there.
     */
    public void scrollToTop() {
        if(mCurState == States.SHOW_BENEFITS && mBenefitsScreen != null) {
            mBenefitsScreen.scrollToTop();
        } else if(mCurView != null) {
            mCurView.scrollToTop();
        }
    }

    /**
     * Shorthand with no dismiss listener that does not accept an already registered email.
     */
    public static void showMailPromptPopup(final FragmentActivity activity, final CloudUploader cloudUploader, String iconPath, String title, String text, String skipLabel, final Runnable afterBlock, String origin) {
        showMailPromptPopup(activity, cloudUploader, iconPath, title, text, skipLabel, afterBlock, null, origin);
    }

    /**
     * Shorthand that keeps `ignoreExistingEmail` false.
     */
    public static void showMailPromptPopup(final FragmentActivity activity, final CloudUploader cloudUploader, String iconPath, String title, String text, String skipLabel, final Runnable afterBlock, DialogInterface.OnDismissListener onDismiss, String origin) {
        showMailPromptPopup(activity, cloudUploader, iconPath, title, text, skipLabel, afterBlock, onDismiss, origin, false);
    }

    /**
     * Shows a popup tagged "MAIL_PROMPT" that asks for an email, prefilled with the stored one.
     * Submitting calls `changeUserMail` with a loading overlay, "CANCEL" dismisses the popup, and
     * any other tag runs `afterBlock` directly. With `ignoreExistingEmail`, a rejected address
     * still runs `afterBlock`.
     */
    public static void showMailPromptPopup(final FragmentActivity activity, final CloudUploader cloudUploader, String iconPath, String title, String text, String skipLabel, final Runnable afterBlock, DialogInterface.OnDismissListener onDismiss, final String origin, final boolean ignoreExistingEmail) {
        if(iconPath == null)
            iconPath = "main/share";

        // A null skip label removes the cancel link and leaves only a larger space before the
        // closing space.
        String skipLayout = String.format("{ \"Type\" : \"MidSpace\" }, { \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"f\", \"Tag\" : \"CANCEL\" },", skipLabel);
        if(skipLabel == null)
            skipLayout = "{ \"Type\" : \"BigSpace\" },";
        // `iconPath`, title, text, stored email and the skip block are placed into the JSON text
        // in that order.
        String layout = String.format("{ \"Scroll\" : [ { \"Type\" : \"BigSpace\" }, { \"Type\" : \"Icon\", \"Icon\" : \"%s\", \"Color\" : \"POPUP_ICON\"  },{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"h3\" },{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Padding\" : \"YES\"},{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"EmailField\", \"Placeholder\" : \"Email\", \"Icon\" : \"navigation/top_bar/continue\", \"Text\" : \"%s\", \"Tag\" : \"MAIL\" },%s { \"Type\" : \"BigSpace\" } ] }", iconPath, title, text, CloudUploader.getUserMail(), skipLayout);
        NataliTaliMemo.OnActionListenerWithData listener = new NataliTaliMemo.OnActionListenerWithData() {
            @Override
            public void doActionWithData(NataliTaliMemo memo, String tag) {
                // The field's continue icon reports the field tag "MAIL", so submitting does not
                // need a separate button.
                if(tag.compareToIgnoreCase("MAIL") == 0) {
                    AccountView.changeUserMail(activity, cloudUploader, memo.getTextFromTextField("MAIL"), afterBlock, null, origin, ignoreExistingEmail, true);
                }
                else if(tag.compareToIgnoreCase("CANCEL") == 0)
                    PopupMessageDialogFragment.dismiss(activity.getSupportFragmentManager(), "MAIL_PROMPT");
                else {
                    // Any other tag runs the completion block without changing the email.
                    afterBlock.run();
                }
            }
        };

        NataliTaliMemo memo = new NataliTaliMemo(activity, layout, listener);
        PopupMessageDialogFragment fragment = PopupMessageDialogFragment.showWithMemo(activity.getSupportFragmentManager(), memo, "MAIL_PROMPT");
        if(onDismiss != null)
            fragment.setOnDismissListener(onDismiss);
    }

    /**
     * Shorthand with no error block, `ignoreExistingEmail` false and the loading overlay shown.
     */
    public static void changeUserMail(FragmentActivity activity, CloudUploader cloudUploader, String mail, Runnable afterSuccessBlock, String origin) {
        changeUserMail(activity, cloudUploader, mail, afterSuccessBlock, null, origin, false, true);
    }

    /**
     * Static email change that can run without an `AccountView`. It checks the address, optionally
     * shows a loading fragment, calls `tryChangeUserMail` on a worker thread, and handles the
     * result on the UI thread. Success runs `afterSuccessBlock`. Failure runs `afterErrorBlock`
     * when given, and otherwise shows a message that depends on the app type.
     */
    public static void changeUserMail(final FragmentActivity activity, final CloudUploader cloudUploader, final String newMail, final Runnable afterSuccessBlock, final Runnable afterErrorBlock, final String origin, final boolean ignoreExistingEmail, boolean showLoading) {
        if(!AccountView.isValidEmail(newMail)) {
            PopupMessageDialogFragment.showErrorMessage(activity, "Looks like the email you entered isn’t valid. Please make sure it includes (@) and (.com) etc.");
            return;
        }

        if(showLoading)
            LoadingFragment.showLoading(activity.getSupportFragmentManager());


        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Read before the change so the analytics event below is sent only when the
                    // address really changed.
                    String oldMail = CloudUploader.getUserMail();
                    final CloudUploader.ChangeMailResult changeOk = cloudUploader.tryChangeUserMail(newMail);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(showLoading)
                                LoadingFragment.closeLoading(activity.getSupportFragmentManager());

                            if(changeOk == CloudUploader.ChangeMailResult.OK || ignoreExistingEmail) {
                                if(changeOk == CloudUploader.ChangeMailResult.OK && (origin != null)) {
                                    try {
                                        if((oldMail != null) && !oldMail.equalsIgnoreCase(newMail)) {
                                            EventLogger.logEvent("MAIL_REGISTERED", "Origin", origin);
                                        }
                                    } catch (Exception e) {}
                                }
                                afterSuccessBlock.run();
                            }
                            else {
                                if(afterErrorBlock != null)
                                    afterErrorBlock.run();
                                else {
                                    // With no error block, a mini app treats a rejected address as
                                    // subscribed: it closes the prompt and shows a thank-you
                                    // popup. The full app shows the "already registered" error
                                    // instead.
                                    if(Application.get().isMiniApp()) {
                                        PopupMessageDialogFragment.dismiss(activity.getSupportFragmentManager(), "MAIL_PROMPT");
                                        PopupMessageDialogFragment.show(activity.getSupportFragmentManager(), "main/email", "Great!", "We’ll email you special updates (only when it matters).", null, "Close", null);
                                    }
                                    else
                                        PopupMessageDialogFragment.showErrorMessage(activity, "The e-mail address you provided is already registered. If it's your account you can try to log in with this address.");
                                }
                            }
                        }
                    });
                }
                catch (final Exception ex) {
                    // Exceptions also close the loading fragment, if shown, and show their
                    // localized message.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(showLoading)
                                LoadingFragment.closeLoading(activity.getSupportFragmentManager());
                            PopupMessageDialogFragment.showErrorMessage(activity, ex.getLocalizedMessage());
                        }
                    });
                }
            }
        });
        thread.start();
    }

    /**
     * True once the stored shot count reaches the threshold. With `SHOTS_COUNT_BLOCKER` at 0 in
     * the full app the threshold is 10, so 10 shots return true and 9 return false.
     */
    public static boolean isHeavyUser(CloudUploader uploader) {
        UserPrefs prefs = Library.getDefaultUserPrefs();
        int imagesCount = prefs.getInt("ShotsCount", 0);
        int shotsCountBlocker = Library.getABTestsPrefs().getInt("SHOTS_COUNT_BLOCKER", 0);
        if(shotsCountBlocker == 0) {
            if(Application.get().isMiniApp())
                shotsCountBlocker = MINI_APPS_SHOTS_BLOCKER;
            else
                shotsCountBlocker = LITE_VERSION_SHOTS_BLOCKER;
        }
        return imagesCount >= shotsCountBlocker;
    }

    /**
     * Kept for callers that still pass a context, which is ignored.
     */
    @Deprecated()
    public static boolean checkLocks(LockType action, Context context) {
        return checkLocks(action);
    }

    /**
     * Returns true when `action` must be blocked. Read-only apps never block. The method first
     * logs heavy-use analytics, then unlocks upgraded users and active logins, and then applies a
     * rule for each action.
     */
    public static boolean checkLocks(LockType action) {
        if(Application.get().isReadOnly())
            return false;

        CloudUploader.getInstance();
        UserPrefs prefs = Library.getDefaultUserPrefs();
        int imagesCount = prefs.getInt("ShotsCount", 0);
        // An A/B-test value of 0 or a missing value falls back to the mini-app or full-app
        // default.
        int shotsCountBlocker = Library.getABTestsPrefs().getInt("SHOTS_COUNT_BLOCKER", 0);
        if(shotsCountBlocker == 0) {
            if(Application.get().isMiniApp())
                shotsCountBlocker = MINI_APPS_SHOTS_BLOCKER;
            else
                shotsCountBlocker = LITE_VERSION_SHOTS_BLOCKER;
        }

        // Each of the two events is logged only while `eventOccuredToUser` reports it missing.
        // With a threshold of 10, 8 shots pass the 7.5 "approaching" line while 7 do not, and 10
        // shots count as reached.
        if(imagesCount >= shotsCountBlocker) {
            if(!CloudUploader.eventOccuredToUser("USER_REACHED_HEAVY")) {
                EventLogger.logEvent("USER_REACHED_HEAVY");
                if(EventLogger.getFBLogger() != null)
                    EventLogger.getFBLogger().logEvent("fb_mobile_add_to_cart");
            }
        }
        else if(imagesCount > shotsCountBlocker * 0.75) {
            if(!CloudUploader.eventOccuredToUser("USER_APPROACH_HEAVY"))
                EventLogger.logEvent("USER_APPROACH_HEAVY");
        }

        // Once the reached event is on record, the count is forced above the threshold. Every
        // count-based lock below then stays in effect even if the stored count is lower.
        if(CloudUploader.eventOccuredToUser("USER_REACHED_HEAVY"))
            imagesCount = shotsCountBlocker + 1;

        // These two checks come after the analytics on purpose, so the events are recorded even
        // for users who are never blocked.
        if(CloudUploader.isUpgraded())
            return false;
        if(CloudUploader.isLoggedIn() && !CloudUploader.isExpired())
            return false;

        if(action == LockType.SHOW_WATERMARK)
            return true;
        // Full-resolution saving is locked in the full app only; mini apps allow it.
        if(action == LockType.SAVE_FULL_RES)
            return !Application.get().isMiniApp();
        if(action == LockType.FILTERS)
            return false;

        double timestamp = iOSTime.getTimestampDouble();
        // Usage days run from the earlier of the two stored `FirstLaunchDate` values to now,
        // divided by 86400 seconds. A missing value defaults to now, which counts as zero days;
        // 259200 seconds gives 3 days.
        double usageDurationInDays = (timestamp - Math.min(Library.getDefaultUserPrefs().getDouble("FirstLaunchDate", timestamp), Library.getDefaultUserPrefs("Cloud").getDouble("FirstLaunchDate", timestamp))) / 86400.0;
        // Mini apps lock adding albums at the threshold alone. In the full app, -1000 locks at the
        // threshold regardless of days. A positive value needs both more days than it and the
        // threshold. Zero, or any other value, never locks.
        if(action == LockType.ADD_ALBUM) {
            if(Application.get().isMiniApp())
                return (imagesCount >= shotsCountBlocker);

            int afterXDays = Library.getABTestsPrefs().getInt("LOCK_ADD_AFTER_DAYS", 0);
            if(afterXDays == -1000 && (imagesCount >= shotsCountBlocker))
                return true;
            return (afterXDays>0) && (usageDurationInDays > afterXDays) && (imagesCount >= shotsCountBlocker);
        }
        // Zip sending is always locked for users who reach this point.
        if(action == LockType.SEND_ZIP) return true;
        // Share and save lock only at the threshold. Below it they fall through to the final
        // false.
        if(action == LockType.SHARE || action == LockType.SAVE) {
            if(imagesCount >= shotsCountBlocker)
                return true;
        }
        if(action == LockType.SLIDESHOW) return true;
        // Viewing albums locks only when a positive day count is configured, that many days have
        // passed, and the threshold is reached.
        if(action == LockType.VIEW_ALBUM) {
            int afterXDays = Library.getABTestsPrefs().getInt("LOCK_VIEW_ALBUM_AFTER_DAYS", 0);
            if( (afterXDays>0) && (usageDurationInDays > afterXDays) && (imagesCount >= shotsCountBlocker))
                return true;
        }
        return false;
    }

    /**
     * True when either stored attribution string contains "no_onboard", ignoring case. Missing
     * values default to empty strings, and any exception counts as false.
     */
    public static boolean isAffiliateUser() {
        try {
            UserPrefs prefs = Library.getDefaultUserPrefs("Cloud");
            String appsFlyerCampaign = prefs.getString("AppsFlyerCampaign", "");
            String campaignAttribution = prefs.getString("CampaignAttribution", "");

            if(appsFlyerCampaign.toLowerCase().contains("no_onboard"))
                return true;
            if(campaignAttribution.toLowerCase().contains("no_onboard"))
                return true;
        } catch (Exception ex) {}
        return false;
    }

    /**
     * Shows the terms text in a full-screen popup tagged "TERMS". Every action the page reports,
     * including its close button, dismisses that popup.
     */
    public static void showTerms(final FragmentActivity context) {
        EventLogger.logEvent("SUBSCRIBE_SHOW_TERMS");

        String layout = String.format("{ \"Title\" : { \"Text\" : \"Terms\", \"ShowClose\" : \"YES\" }, \"Scroll\" : [{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Align\" : \"Left\"},{ \"Type\" : \"BigSpace\" }, { \"Type\" : \"Seperator\" },{ \"Type\" : \"Button\", \"Style\" : \"item\", \"Color\" : \"TEXT_BODY\", \"Text\" : \"Privacy Policy\", \"IconColor\" : \"PRIMARY\", \"Icon\" : \"menu/privacy\", \"Link\" : \"https://photo-app.example/privacy-policy\" },{ \"Type\" : \"Button\", \"Style\" : \"item\", \"Color\" : \"TEXT_BODY\", \"Text\" : \"Terms of Use\", \"IconColor\" : \"PRIMARY\", \"Icon\" : \"menu/terms\", \"Link\" : \"https://photo-app.example/terms-of-use\" } ] }", String.format("%s %s", StringsLocalizer.localize("The Dordanor account offers the added features above through an auto-renewing subscription. The subscription will be charged to your credit card through your iTunes account. Your subscription will automatically renew unless canceled at least 24-hours before the end of the current period. Account will be charged for renewal within 24-hours prior to the end of the current period. You will not be able to cancel a subscription during the active period. Manage your subscriptions in your account."), StringsLocalizer.localize("If offered, if you choose to use our free trial, any unused portion of the free trial period will be forfeited when you purchase a subscription to that publication, where applicable.")));

        NataliTaliMemo memo = new NataliTaliMemo(context, layout, new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(String tag) {
                DialogFragment dialog = (DialogFragment)context.getSupportFragmentManager().findFragmentByTag("TERMS");
                dialog.dismiss();
            }
        });
        PopupMessageDialogFragment.showFullScreen(context.getSupportFragmentManager(), memo, "TERMS");
    }

    /**
     * Billing client callback for purchase results. Each successful purchase that is `PURCHASED`
     * and not yet acknowledged is acknowledged, and then handled in the acknowledgement callback.
     * Already-owned results trigger a restore search for the last SKU. Cancels and other codes are
     * only logged.
     */
    @Override
    public void onPurchasesUpdated(com.android.billingclient.api.BillingResult result, List<Purchase> purchases) {
        int responseCode = result.getResponseCode();
        Log.d("AccountDebug", "activity result:" + responseCode + ":" + purchases);
        Log.i(AccountView.TAG_BILLING, "onPurchasesUpdated result:" + responseCode + ":" + purchases);
        if (responseCode == com.android.billingclient.api.BillingClient.BillingResponseCode.OK && purchases != null) {
            EventLogger.logEvent("SUBSCRIPTION_PURCHASED");
            for (final Purchase purchase : purchases) {
                Log.d(AccountView.TAG_BILLING, purchase + " Purchased("+(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)+") Acknowledged("+purchase.isAcknowledged()+")");
                // Purchases in any other state, such as pending, get no handling in this callback.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // Purchases that are already acknowledged are skipped here, so this path never
                    // calls `handlePurchase` for them.
                    if (!purchase.isAcknowledged()) {

                        AcknowledgePurchaseParams params;
                        AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
                        params = builder.setPurchaseToken(purchase.getPurchaseToken()).build();

                        // Log acknowledgement start
                        try {
                            // Wrapped in try so an analytics failure cannot stop the
                            // acknowledgement.
                            EventLogger.logEvent("PURCHASE_ACK",
                                    "product_sku",
                                    purchase.getSkus().stream().collect(Collectors.joining(",")),
                                    "source",
                                    "Purchase",
                                    "token",
                                    purchase.getPurchaseToken());
                        } catch (Exception ignored) {
                        }

                        mBillingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult result1) {
                                int responseCode = result1.getResponseCode();
                                try {
                                    if (responseCode != com.android.billingclient.api.BillingClient.BillingResponseCode.OK) {
                                        EventLogger.logEvent("PURCHASE_ACK_FAILED",
                                                "ResponseCode", result1.getResponseCode(),
                                                "Message", result1.getDebugMessage(),
                                                "source",
                                                "Purchase");
                                    }
                                    else {
                                        EventLogger.logEvent("PURCHASE_ACK_SUCCESS",
                                                "ResponseCode", result1.getResponseCode(),
                                                "Message", result1.getDebugMessage(),
                                                "source",
                                                "Purchase");
                                    }
                                } catch (Exception ignored) {
                                }
                                // Runs whatever the acknowledgement result was; a failed
                                // acknowledgement is only logged.
                                handlePurchase(purchase);
                            }
                        });
                    }
                }
            }
        } else if (responseCode == com.android.billingclient.api.BillingClient.BillingResponseCode.USER_CANCELED) {
            EventLogger.logEvent("SUBSCRIPTION_CANCEL");
        } else if (responseCode == com.android.billingclient.api.BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED
                && mLastPurchaseSKU != null) {
            // Needs `mLastPurchaseSKU`, because the restore search matches purchases against it.
            checkExistingInapps();
        } else {
            EventLogger.logEvent("SUBSCRIPTION_FAILED", "Code", responseCode);
        }
    }

    /**
     * Finishes a purchase. It posts `afterPurchaseOk` with the purchase JSON to the main thread,
     * reports the purchase to the Facebook, AppsFlyer and Adjust trackers, and consumes one-time
     * purchases so the product can be bought again. If `mLastPurchaseSKU` is null, `getSku` throws
     * after the one-time check and the outer catch skips tracking and consumption, but
     * `afterPurchaseOk` is already queued.
     */
    private void handlePurchase(final Purchase purchase) {
        Log.d(AccountView.TAG_BILLING, "Handling purchase " + purchase);
        // Posted because acknowledgement callbacks may arrive off the main thread, and
        // `afterPurchaseOk` changes pages.
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                afterPurchaseOk(purchase.getOriginalJson());
            }
        });
        // Reported as a fixed value of 1 in USD, not the real price.
        try {
            if(EventLogger.getFBLogger() != null)
                EventLogger.getFBLogger().logPurchase(new BigDecimal(1), Currency.getInstance("USD"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            // Check if it's a Onetime Subscription
            boolean is_onetime = isOnetime(mLastPurchaseSKU);

            int time = 0;
            if (is_onetime) {
                // The event name includes the plan length, so a length of 5 logs "ONETIME_PLAN_5".
                time = BenefitsScreen.getOnetimeLength();

                EventLogger.logEvent(String.format("ONETIME_PLAN_%d", time));
            }

            EventLogger.logEvent("SUBSCRIBE_PURCHASE_DONE",
                    "Origin", mOrigin,
                    "SKU", mLastPurchaseSKU.getSku(),
                    "HeavyUser", (isHeavyUser(mCloudUploader) ? 1 : 0),
                    "IsOnetime", is_onetime,
                    "OnetimeLength", time);
            AppsFlyerLib.getInstance().trackEvent(getContext(), "SUBSCRIBE_PURCHASE_DONE", null);
            Adjust.trackEvent(new AdjustEvent(Application.get().getAdjustSubscribeEventToken()));

            if(is_onetime) {
                try {
                    String pToken = purchase.getPurchaseToken();
                    if (!TextUtils.isEmpty(pToken)) {
                        // Consumption only runs for a non-empty token. Its result is only logged,
                        // so a failed consume does not change the flow.
                        ConsumeParams.Builder consumeParams = ConsumeParams.newBuilder();
                        consumeParams.setPurchaseToken(pToken);
                        mBillingClient.consumeAsync(consumeParams.build(), new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(com.android.billingclient.api.BillingResult result, String outToken) {
                                Log.i(AccountView.TAG_BILLING, "Consumed purchase (" + result.getResponseCode() + ")");
                            }
                        });
                    }
                } catch (Exception ex) {
                    Log.w(AccountView.TAG_BILLING, "Error consuming purchase: " + ex.getMessage());
                }
            }
        } catch (Exception ex) {
            Log.w(AccountView.TAG_BILLING, "Error Logging purchase: " + ex.getMessage());
        }
    }

    /**
     * Caches the in-app product for the current origin's one-time SKU. A cached product for
     * another SKU is dropped, and a matching one skips the query. From the results, only in-app
     * products whose SKU contains "ONETIME" are kept. `mBillingClient` must be non-null here.
     */
    public void reloadOnetimeProduct() {
        String onetimeSKU = Application.get().onetimeProductSKU(mOrigin, mOnBoardMode);
        if(mOnetimeSkuDetails != null && mOnetimeSkuDetails.getSku().compareToIgnoreCase(onetimeSKU) != 0)
            mOnetimeSkuDetails = null;

        if(mOnetimeSkuDetails != null)
            return;

        ArrayList<String> skuList = new ArrayList<>();
        skuList.add(onetimeSKU);

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(com.android.billingclient.api.BillingClient.SkuType.INAPP);

        // The answer arrives on its own callback. Until then `mOnetimeSkuDetails` stays null, and
        // `startSwitchToOnetime` does nothing if used before it arrives.
        mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(com.android.billingclient.api.BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if((billingResult.getResponseCode() == com.android.billingclient.api.BillingClient.BillingResponseCode.OK) && (skuDetailsList != null)) {
                    for(SkuDetails skuDetails : skuDetailsList) {
                        if(isOnetime(skuDetails))
                            mOnetimeSkuDetails = skuDetails;
                    }
                }
            }
        });
    }

    /**
     * Restore search after an already-owned result. It queries in-app purchases when the last SKU
     * was one-time and subscriptions otherwise. On the UI thread it takes the first `PURCHASED`
     * purchase containing that SKU, acknowledges it if needed, and hands it to `handlePurchase`.
     */
    void checkExistingInapps() {
        try
        {
            boolean is_onetime = isOnetime(mLastPurchaseSKU);

            Log.d("BillingDebug", "checkExistingInapps isOnetimeSKU="+is_onetime+" mLastPurchaseSKU="+mLastPurchaseSKU);
            mBillingClient.queryPurchasesAsync(is_onetime ? BillingClient.SkuType.INAPP : BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult result, final List<Purchase> purchases) {
                    final int responseCode = result.getResponseCode();
                    Log.d(AccountView.TAG_BILLING, "queryPurchasesAsync code: " + responseCode);
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        // The loop and acknowledgement are queued on the view's UI thread.
                        AccountView.this.post(new Runnable() {
                            @Override
                            public void run() {
                                purchasesLoop:
                                for (final Purchase purchase : purchases) {
                                    if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                                        continue;
                                    for (final String sku : purchase.getSkus()) {
                                        if (sku.equals(mLastPurchaseSKU.getSku())) {
                                            EventLogger.logEvent("SUBSCRIPTION_RESTORED");
                                            EventLogger.logEvent("SUBSCRIPTION_RESTORED_ACK",
                                                    "Acknowledged",
                                                    purchase.isAcknowledged());

                                            // An unacknowledged owned purchase is acknowledged
                                            // before handling, as in `onPurchasesUpdated`. An
                                            // acknowledged one is handled directly.
                                            if (!purchase.isAcknowledged()) {
                                                AcknowledgePurchaseParams params;
                                                AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
                                                params = builder.setPurchaseToken(purchase.getPurchaseToken()).build();


                                                // Log acknowledgement start
                                                try {
                                                    EventLogger.logEvent("PURCHASE_ACK",
                                                            "product_sku",
                                                            purchase.getSkus().stream().collect(Collectors.joining(",")),
                                                            "source",
                                                            "Restore",
                                                            "token",
                                                            purchase.getPurchaseToken());
                                                } catch (Exception ignored) {
                                                }

                                                mBillingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                                                    @Override
                                                    public void onAcknowledgePurchaseResponse(BillingResult result) {
                                                        int responseCode = result.getResponseCode();
                                                        try {
                                                            if (responseCode != com.android.billingclient.api.BillingClient.BillingResponseCode.OK) {
                                                                EventLogger.logEvent("PURCHASE_ACK_FAILED",
                                                                        "ResponseCode", result.getResponseCode(),
                                                                        "Message", result.getDebugMessage(),
                                                                        "source",
                                                                        "Restore");
                                                            }
                                                            else {
                                                                EventLogger.logEvent("PURCHASE_ACK_SUCCESS",
                                                                        "ResponseCode", result.getResponseCode(),
                                                                        "Message", result.getDebugMessage(),
                                                                        "source",
                                                                        "Purchase");
                                                            }
                                                        } catch (Exception ignored) {
                                                        }
                                                        handlePurchase(purchase);
                                                    }
                                                });
                                            } else {
                                                handlePurchase(purchase);
                                            }
                                            break purchasesLoop;
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            });
        }
        catch (Exception ex) {
            Log.d("AccountDebug", ex.toString());
        }

        EventLogger.logEvent("SUBSCRIPTION_FAILED_RESTORE");
    }

    /**
     * One-time means an in-app product whose SKU contains "ONETIME" after upper-casing. For
     * example, in-app "plan_onetime" is one-time, while the same SKU as a subscription or in-app
     * "plan_forever" is not. Null details are not one-time.
     */
    private static boolean isOnetime(SkuDetails details) {
        if(details == null)
            return false;
        String skuType = details.getType();
        String sku = details.getSku();
        if(skuType.equals(com.android.billingclient.api.BillingClient.SkuType.INAPP) &&
                sku.toUpperCase(Locale.getDefault()).contains("ONETIME")) return true;
        return false;
    }

    /**
     * Built on the application context with this view as the purchase listener, with pending
     * purchases enabled. The connection is started right away.
     */
    private void initializeBilling() {
        // Initialize the BillingClient
        mBillingClient = com.android.billingclient.api.BillingClient.newBuilder(Application.get())
                .setListener(this)
                .enablePendingPurchases()
                .build();

        // Start connection to Google Play
        connectToBillingService();
    }

    private void connectToBillingService() {
        // Returns when there is no client or it is already connected, so repeated calls cannot
        // open a second connection.
        if (mBillingClient == null || mBillingClient.isReady()) return;

        BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.i(AccountView.TAG_BILLING, "onBillingSetupFinished with result " + billingResult.getResponseCode());
                // Set on every result, success or failure, and then the one-time product and the
                // benefits prices are queried. After a failed setup those queries receive an error
                // response, and nothing is cached.
                mBillingSetupFinished = true;
                reloadOnetimeProduct();
                if (mBenefitsScreen != null) {
                    mBenefitsScreen.loadPrices(mBillingClient);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.i(AccountView.TAG_BILLING, "onBillingServiceDisconnected reconnect=" + shouldReconnectToBilling);
                // Reconnects at once while allowed. After `onDestroy`, the client is dropped, and
                // `canBuy` then returns false.
                if (shouldReconnectToBilling) {
                    // Retry the connection right away
                    connectToBillingService();
                } else {
                    mBillingClient = null;
                }
            }
        };

        mBillingClient.startConnection(billingClientStateListener);
    }
}
