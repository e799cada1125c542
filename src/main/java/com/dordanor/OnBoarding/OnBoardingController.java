/*
 * Drives a multi-page onboarding flow inside one FrameLayout root: a welcome page (index 0) with
 * sign-in and quick-start actions, a camera demo page (1) that alternates tip memos with demo
 * videos, an account/benefits page at mBenefitsPageIndex (2), and page 3 built by
 * generateGDPRPage. createView picks the first page, then onNextTapped, onBack and skip compute a
 * target index and either call switchToPage or close. switchToPage builds the new page, slides it
 * in over the old one and updates mActivePage and mPageView, which every navigation method reads.
 * Demo stages advance through local broadcasts from the camera components, and a five-second timer
 * reveals the Skip button.
 */
package com.dordanor.OnBoarding;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.CallbackManager;
import com.dordanor.Account.AccountController;
import com.dordanor.Account.AccountView;
import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.BaseMainActivity;
import com.dordanor.CameraNew.CameraXDemoController;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Library;
import com.dordanor.ControllerStack;
import com.dordanor.GDPRForms;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.ColorCircleDrawable;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.Label;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class OnBoardingController extends BaseOnBoardingController {
    /**
     * Pending Skip-reveal timer, or null when none is scheduled; startSkipTimer replaces it and
     * stopSkipTimer cancels and clears it.
     */
    private Timer mSkipBtnTimer;
    /**
     * Handed to every AccountController and AccountView this class creates, so their Facebook
     * login results go through the same manager.
     */
    private CallbackManager mFbCallbackManager;

    /**
     * Index of the current demo tip in the "tips" array; generateDemoPage resets it to 0, the
     * camera-resume broadcast increments it, and reaching the demoStageCount resource value marks
     * the final memo.
     */
    private int mCameraDemoStage;

    /**
     * Memo overlay currently shown on the demo page; cleared when its action removes it and starts
     * the video.
     */
    private NataliTaliMemo mCameraDemoMemo;
    /**
     * Created by generateDemoPage and set to null by removeVideos, so every use is null-checked,
     * including the fancy-animation checks that block navigation.
     */
    private CameraXDemoController mCameraController;


    /**
     * Parsed onboarding_texts.json; falls back to an empty object on a parse error, so optString
     * lookups yield empty strings and the tips lookup fails into its catch.
     */
    private JSONObject mTextsJson;

    //----- FRAME -------------------
    private FrameLayout mPageView;
    /**
     * Index of the shown page; createView sets it to -1 before the first switchToPage, and
     * switchToPage assigns it only after comparing it with the new index to choose the slide
     * direction.
     */
    private int mActivePage;
    /**
     * Fixed at 2 by createView; compared against next/previous indices so the benefits page can be
     * stepped over in both directions.
     */
    private int mBenefitsPageIndex;
    /**
     * Set by onBundleLogin and cleared on every onNextTapped call, so it only refers to a dialog
     * opened from the current page.
     */
    private AccountController mBundleLoginController;

    /**
     * Benefits-page view; close calls its onDestroy and the skip dialog scrolls it back to the
     * top.
     */
    private AccountView mAccountView;
    /**
     * Set by startWithDemo before createView runs; makes the flow start on page 1 and end by
     * popping this controller instead of replacing the stack.
     */
    private boolean mStartWithDemo;
    /**
     * Skip label most recently built by switchToPage for pages 0 to 2; the timer and the
     * welcome-page animation only change its visibility and alpha.
     */
    private Label mSkipBtn;

    /**
     * Keys into the texts JSON: tagLine and tips are top-level, the others are read from each
     * entry of the tips array.
     */
    private static final String KEY_BUTTON = "Button";
    private static final String KEY_ICON = "Icon";
    private static final String KEY_TAGLINE = "tagLine";
    private static final String KEY_TIPS = "tips";
    private static final String KEY_TEXT = "Text";
    private static final String KEY_TITLE = "Title";


    //--- CameraDemo Listeners
    private BroadcastReceiver mCameraDoneReceiver;
    /**
     * Both receivers are registered by playCameraVideo and kept in fields so a re-registration can
     * first remove the previous instance and willDisappear can remove them.
     */
    private BroadcastReceiver mCameraResumeReceiver;
    //======================================
    //========= Methods ====================
    //======================================

    public OnBoardingController(BaseActivity activity, CallbackManager facebookCallbackManager) {
        // The base class receives the activity; the views themselves are built later in
        // createView.
        super(activity);

        mFbCallbackManager = facebookCallbackManager;

        mSkipBtnTimer = null;

        // On a JSONException the field gets an empty object instead, so the constructor itself
        // does not throw on a malformed asset.
        String jsonContent = AssetsUtils.loadJsonFromAssets(activity, "onboarding_texts.json");
        try {
            mTextsJson = new JSONObject(jsonContent);
        } catch (JSONException e) {
            mTextsJson = new JSONObject();
        }
    }

    /**
     * Safe to call repeatedly: it returns at once when no timer is pending and always leaves the
     * field null afterwards.
     */
    public void stopSkipTimer() {
        if (mSkipBtnTimer == null)
            return;

        try {
            // Any exception from cancel is ignored, so the field is still cleared below.
            mSkipBtnTimer.cancel();
        } catch (Exception e) {

        }

        mSkipBtnTimer = null;
    }

    /**
     * Stopping first guarantees only one reveal is pending, so repeated calls restart the
     * five-second countdown rather than stacking timers.
     */
    public void startSkipTimer() {
        stopSkipTimer();

        mSkipBtnTimer = new Timer();
        mSkipBtnTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's background thread, so the view change is posted to
                // the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // While the camera's fancy animation runs the button stays hidden, and
                        // since the timer is stopped below without rescheduling, it is not
                        // revealed again until a new startSkipTimer call.
                        boolean anim = mCameraController != null && mCameraController.isFancyAnimRunning();

                        if (mSkipBtn != null && !anim)
                            mSkipBtn.setVisibility(View.VISIBLE);

                        stopSkipTimer();
                    }
                });
            }
        }, 5000);
    }

    @Override
    public void startWithDemo() {
        // Only records the mode; it must be called before createView, which reads the flag to pick
        // page 1 as the start.
        mStartWithDemo = true;
    }

    @Override
    public void close() {
        // Videos and the skip timer are stopped before leaving so nothing keeps playing or fires
        // on a page that is gone.
        removeVideos();
        stopSkipTimer();

        if ( mAccountView != null )
            mAccountView.onDestroy();

        // Demo-only runs return to whoever pushed this controller; a full onboarding logs
        // completion and replaces the whole stack with the main activity's starting controller
        // using a fade, which assumes the activity is a BaseMainActivity.
        if (mStartWithDemo) {
            getControllerStack().pop();
        }
        else {
            EventLogger.logEvent("ONBOARD_COMPLETED");
            setScreenOverlay(false);
            getControllerStack().replaceAll(((BaseMainActivity) getActivity()).getStartingController(),
                    ControllerStack.fadeTransition());
        }
    }


    @Override
    protected boolean onNextTapped() {
        if (mCameraController != null && mCameraController.isFancyAnimRunning())
            return false;

        stopSkipTimer();
        setStatusBarColor(0);

        int nextPage = mActivePage + 1;
        // Page 3 is the last page, so advancing from it always closes.
        boolean close = mActivePage == 3;
        // Any bundle-login dialog reference belongs to the page being left.
        mBundleLoginController = null;

        // Example: on page 1 with benefits skipped, nextPage 2 equals mBenefitsPageIndex and
        // becomes 3.
        if (shouldSkipOnBoardBenefits() && nextPage == mBenefitsPageIndex) {
            nextPage++;
        }

        // In demo-only mode the demo page is the whole flow, so leaving it closes.
        if (mActivePage == 1 && mStartWithDemo) {
            close = true;
        }

        // Page 3 is shown only when a GDPR form is needed; otherwise reaching index 3, directly or
        // after stepping over benefits, closes the flow.
        if (!GDPRForms.needToShowGDPRForm()) {
            if (nextPage == 3)
                close = true;
        }

        if (close) {
            close();
        } else {
            switchToPage(nextPage, (FrameLayout) getView());
        }

        return true;
    }

    @Override
    public boolean onBack() {
        if (mCameraController != null && mCameraController.isFancyAnimRunning()) {
            return true;
        }

        if (mActivePage == 0 )
            return false;

        stopSkipTimer();
        setStatusBarColor(0);


        int nextPage = (mActivePage - 1);

        if (mActivePage == 1) {
            // Logs the demo stage as a 1-based number, e.g. stage index 0 logs
            // ONBOARD_BACK_STAGE_1.
            EventLogger.logEvent("ONBOARD_BACK_STAGE_" + (mCameraDemoStage+1));
        }

        if (mActivePage == mBenefitsPageIndex) {
            EventLogger.logEvent("ONBOARD_SHOW_BENEFITS_BACK");
        }


        // Mirror of the forward rule: going back from page 3 with benefits skipped lands on page 1
        // instead of 2.
        if (shouldSkipOnBoardBenefits() && nextPage == mBenefitsPageIndex) {
            nextPage--;
        }

        // A demo-only flow starts on page 1, so stepping back to 0 ends it instead of showing the
        // welcome page.
        if (nextPage == 0 && mStartWithDemo)
            close();
        else
            switchToPage(nextPage, (FrameLayout) getView());

        return true;
    }


    /**
     * Stops videos and the overlay and records the tutorial as shown before handing navigation to
     * the main activity's account controller.
     */
    private void goToLogin() {
        removeVideos();
        setScreenOverlay(false);
        markTutorialShown();

        ((BaseMainActivity) getActivity()).gotoAccountController("TAB", false);
    }

    protected void onBundleLogin() {
        // Opens an AccountController dialog; every outcome, including cancel, advances with
        // onNextTapped, so the user always moves past the welcome page after the dialog.
        EventLogger.logEvent("ONBOARD_BUNDLE_LOGIN");

        AccountController accountController = new AccountController(getActivity(), mFbCallbackManager);
        accountController.setOrigin("BUNDLE_LOGIN", false, true);
        accountController.setBundleLoginListener(new AccountController.BundleLoginListener() {
            @Override
            public void afterLogin() {
                onNextTapped();
            }

            @Override
            public void afterSignup() {
                onNextTapped();
            }

            @Override
            public void afterCancel() {
                onNextTapped();
            }
        });

        accountController.show(getActivity().getSupportFragmentManager(), "ACCOUNT");
        // Kept until the next onNextTapped call clears it.
        mBundleLoginController = accountController;
    }

    /**
     * Builds the welcome page and, 300 ms later, either plays its intro animation or, on a
     * revisit, restores the final state at once.
     */
    private void generateVideoPage(ViewGroup pageContent) {
        LayoutInflater inflater = LayoutInflater.from(pageContent.getContext());
        ConstraintLayout page = (ConstraintLayout) inflater.inflate(R.layout.onboarding_page1, pageContent, false);

        // Google sign-in is offered only until user signup is complete; Quick start is then made
        // INVISIBLE rather than GONE, so it keeps its place in the layout.
        boolean showGoogleSignin = !AccountView.isUserSignupComplete(CloudUploader.getInstance());

        Label googleButton = page.findViewById(R.id.google_sign_in_button);
        googleButton.setText(StringsLocalizer.localize("Sign in with Google"));
        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventLogger.logEvent("ONBOARD_GOOGLE_ACCOUNT_POPUP");

                ((BaseMainActivity)getActivity()).doGoogleSignin(new AccountController.BundleLoginListener() {
                    @Override
                    public void afterLogin() {
                        EventLogger.logEvent("ONBOARD_GOOGLE_ACCOUNT_SIGNIN");
                        close();
                    }

                    @Override
                    public void afterSignup() {
                        EventLogger.logEvent("ONBOARD_GOOGLE_ACCOUNT_SIGNUP");
                        onStartOnboard();
                    }

                    @Override
                    public void afterCancel() {
                        EventLogger.logEvent("ONBOARD_GOOGLE_ACCOUNT_CANCEL");
                    }
                });
            }
        });


        Label start = page.findViewById(R.id.start);
        start.setText(StringsLocalizer.Localize("Quick start"));
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is dropped on the first tap so a double tap cannot start the flow
                // twice.
                start.setOnClickListener(null);
                onStartOnboard();
            }
        });

        // Widens the button with 65 dp horizontal padding while keeping the layout's vertical
        // padding.
        int padding = UIUtils.dpToPxi(65, start.getContext());
        int pad = start.getPaddingTop();
        start.setPadding(padding, pad, padding, pad);

        googleButton.setVisibility(showGoogleSignin ? View.VISIBLE : View.GONE);
        start.setVisibility(showGoogleSignin ? View.INVISIBLE : View.VISIBLE);

        Label tagline = page.findViewById(R.id.tagline);
        tagline.setText(StyleGuide.formatString(getActivity(), StringsLocalizer.localize(mTextsJson.optString(KEY_TAGLINE))));

        Label appName = page.findViewById(R.id.appname);
        appName.setText(Application.getLocalizedName());


        // In right-to-left languages four views are re-anchored from the parent's start edge to
        // its end edge.
        if (StyleGuide.isRTLLanguage()) {
            // change the constraints to be from the right side
            ConstraintSet set = new ConstraintSet();
            set.clone(page);

            set.clear(R.id.start, ConstraintSet.START);
            set.connect(R.id.start, ConstraintSet.END,
                    page.getId(), ConstraintSet.END);
            set.clear(R.id.google_sign_in_button, ConstraintSet.START);
            set.connect(R.id.google_sign_in_button, ConstraintSet.END,
                    page.getId(), ConstraintSet.END);
            set.clear(R.id.appname, ConstraintSet.START);
            set.connect(R.id.appname, ConstraintSet.END,
                    page.getId(), ConstraintSet.END);

            set.clear(R.id.bundle_login, ConstraintSet.START);
            set.connect(R.id.bundle_login, ConstraintSet.END,
                    page.getId(), ConstraintSet.END);

            set.applyTo(page);
        }



        // The underline tags are markup that StyleGuide.formatString turns into styled text.
        String bundleDesc = String.format("%s <u>%s</u>",
                                            StringsLocalizer.localize("Got the scanning suite?"),
                                            StringsLocalizer.localize("Log in here.")
        );

        TextView bundleLoginMsg = page.findViewById(R.id.bundle_login);
        bundleLoginMsg.setText(StyleGuide.formatString(pageContent.getContext(), bundleDesc, "", Color.WHITE));
        bundleLoginMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBundleLogin();
            }
        });
        // Mini apps hide the bundle login link; the logo below is hidden in the same case.
        if (Application.get().isMiniApp())
            bundleLoginMsg.setVisibility(View.GONE);

        TextView termsLabel = page.findViewById(R.id.footer_text);
        termsLabel.setText(StyleGuide.formatString(termsLabel.getContext(), StringsLocalizer.localize("By entering I agree to the <u>terms of use</u> and acknowledge the use of some diagnostic information anonymously"), "s", Color.WHITE));
        termsLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTerms();
            }
        });


        // Bottom padding equal to the navigation bar height keeps the terms footer above it.
        page.findViewById(R.id.footer).setPadding(0, 0, 0, UIUtils.getNavBarHeight(getActivity()));

        final DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
        final int screenHeight = displayMetrics.heightPixels;

        DrawableView logo = page.findViewById(R.id.logo);

        final ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                                                                                    ConstraintLayout.LayoutParams.WRAP_CONTENT,
                                                                                    ConstraintLayout.LayoutParams.WRAP_CONTENT);
        logo.setDrawable(IconFactory.getIconDrawable("elements/onboarding1", Color.WHITE));
        logo.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // The logo ends a third of the screen height above its laid-out position; the division is
        // integer, e.g. 2000 px gives -666.
        final float endLogoAnim = -screenHeight/3;
        logo.setVisibility(Application.get().isMiniApp() ? View.GONE : View.VISIBLE);

        pageContent.addView(page, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        setupFirstPageBG(page);

        // On a revisit the logo is placed at its end position directly so it does not animate
        // again.
        if (mVideoAlreadyPlayed)
            logo.setTranslationY(endLogoAnim);

        Promise.runLater(300, new Runnable() {
            @Override
            public void run() {
                // mVideoView and mVideoAlreadyPlayed come from the base class; the video is
                // resumed whichever branch runs.
                if (mVideoView != null)
                    mVideoView.resume();

                if ( mVideoAlreadyPlayed ) {
                    //Restore views
                    start.animate().alpha(1).setDuration(0).setStartDelay(0);
                    googleButton.animate().alpha(1).setDuration(0).setStartDelay(0);
                    tagline.animate().alpha(1).setDuration(0).setStartDelay(0);
                    bundleLoginMsg.animate().alpha(1).setDuration(0).setStartDelay(0);
                    appName.animate().alpha(1).setDuration(0).setStartDelay(0);

                    if (showGoogleSignin) {
                        // mSkipBtn is non-null here because switchToPage assigns it synchronously
                        // after this page is built, before this delayed runnable runs.
                        mSkipBtn.setVisibility(View.VISIBLE);
                        mSkipBtn.setAlpha(1);
                    }


                    if (mVideoView != null)
                        mVideoView.setBackgroundColor(Color.BLACK);
                }

                else {
                    // First visit: the logo shrinks from 1.2x while rising for 1000 ms, and the
                    // texts fade in after it.
                    logo.setScaleX(1.2f);
                    logo.setScaleY(1.2f);
                    logo.animate().scaleX(1).scaleY(1).
                            translationY(endLogoAnim).
                            setDuration(1000).
                            start();

                    tagline.animate().setDuration(400).setStartDelay(1000).alpha(1).start();
                    appName.animate().setDuration(400).setStartDelay(1000).alpha(1).start();
                    // Runs 1200 ms after the outer 300 ms delay; each button fade then waits
                    // another 500 ms.
                    Promise.runLater(600 + 600, new Runnable() {
                        @Override
                        public void run() {
                            start.animate().alpha(1).setDuration(1000).setStartDelay(500);

                            if (showGoogleSignin) {
                                // Same geometry as switchToPage: 56 dp minus two 10 dp margins
                                // gives a 36 dp tall button at the top right below the window's
                                // top margin.
                                int height = UIUtils.dpToPxi(56, getActivity());
                                int margin = UIUtils.dpToPxi(10, getActivity());
                                height -= margin*2;
                                FrameLayout.LayoutParams fparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT , height, Gravity.TOP | Gravity.RIGHT);
                                fparams.setMargins(margin, UIUtils.getWindowTopMargin(getActivity()) + margin, margin, margin);
                                mSkipBtn.setLayoutParams(fparams);
                                mSkipBtn.setVisibility(View.VISIBLE);
                                mSkipBtn.setAlpha(0);
                                mSkipBtn.animate().alpha(1).setDuration(1000).setStartDelay(500);
                            }

                            googleButton.animate().alpha(1).setDuration(1000).setStartDelay(500);
                            bundleLoginMsg.animate().setDuration(400).setStartDelay(1000).alpha(1).start();
                        }
                    });
                }

                // Set after the first run so later returns to page 0 take the restore branch.
                mVideoAlreadyPlayed = true;
            }
        });

    }

    @Override
    protected void onStartOnboard() {
        // An install attribution containing "landing-page" sends the user straight to login; a
        // null attribution, or any other value, advances normally.
        EventLogger.logEvent("ONBOARD_QUICK_START");

        boolean google = false;

        if (CloudUploader.getInstance().getInstallAttribution() != null)
            google = CloudUploader.getInstance().getInstallAttribution().contains("landing-page");

        if (google)
            goToLogin();
        else
            onNextTapped();
    }


    //-----------------------------------------------------------------------------------------//
    //------------------- Demo Page -------------------------------------------------//
    //-----------------------------------------------------------------------------------------//



    private void prepareCameraVideo() {
        // Stage 0 uses the first clip and every later stage the second.
        String demoVideo = mCameraDemoStage ==0 ? "DemoPhone.mp4" : "DemoPhone2.mp4";
        if (mCameraController != null) {
            mCameraController.prepareVideo(demoVideo);
        }
    }

    /**
     * Shows the memo for the current stage; its action starts that stage's video, and broadcasts
     * from the camera components advance the stage and call this method again for the next memo.
     */
    private void playCameraVideo(final ViewGroup pageContent) {
        Log.d("OnBoarding", "playCameraVideo for stage: " + mCameraDemoStage);

        JSONObject jsTip = null;
        try {
            // A missing array or an index past its end throws here; the method then logs and
            // returns without adding a memo.
            jsTip = mTextsJson.getJSONArray(KEY_TIPS).getJSONObject(mCameraDemoStage);
        } catch (JSONException e) {
            Log.e("OnBoarding", "Unable to load onboarding tips " + e.getMessage());
        }

        if ( jsTip == null )
            return;


        // The skip countdown pauses while the memo is up and restarts when the memo's action
        // starts the video.
        stopSkipTimer();
        // The memo layout comes from a JSON template filled with the tip's icon, title, text lines
        // and button label.
        String memoJson = AssetsUtils.loadJsonFromAssets(getActivity(), "memos/onboard_overlay.json",
                jsTip.optString(KEY_ICON), jsTip.optString(KEY_TITLE), AssetsUtils.extractStringArrFromJson(jsTip, KEY_TEXT), jsTip.optString(KEY_BUTTON));

        NataliTaliMemo memoView = new NataliTaliMemo(
                getActivity(),
                memoJson,
                new NataliTaliMemo.OnActionListener() {
                    @Override
                    public void onAction(String id) {
                        if (mCameraController == null){
                            Log.w("OnBoarding", "Memo action, but no camera controller");
                            return;
                        }

                        // The controller is told the stage before playing, since mCameraDemoStage
                        // changes later through the resume broadcast.
                        mCameraController.setDemoStage(mCameraDemoStage);
                        setStatusBarColor(0);

                        int demoStages = Application.get().getResources().getInteger(R.integer.demoStageCount);
                        // The final stage has no video: its memo action moves on to the next page.
                        // For example, with demoStageCount 2, stages 0 and 1 play videos and stage
                        // 2 ends the demo.
                        if ( mCameraDemoStage == demoStages ) {
                            onNextTapped();
                        }
                        else {
                            EventLogger.logEvent("ONBOARD_SHOW_ME_STAGE_" + (mCameraDemoStage+1));

                            // Removes the memo via the field, which at this point refers to this
                            // memo view.
                            pageContent.removeView(mCameraDemoMemo);
                            startSkipTimer();
                            mCameraDemoMemo = null;
                            mCameraController.playVideo();
                        }
                    }
                }
        );

        mCameraDemoMemo = memoView;

        int pad = (int)getActivity().getResources().getDimension(R.dimen.default_margin);
        memoView.setPadding(pad, 0, pad, 0);
        memoView.setBackgroundColor(StyleGuide.COLOR.POPUP_BACKGROUND);
        memoView.setClickable(false);
        // Index 1 puts the memo just above the camera view, which generateDemoPage added first,
        // and below the skip and back buttons added afterwards.
        pageContent.addView(memoView, 1);

        // The status bar takes the memo's background color; the memo action and navigation reset
        // it to 0.
        setStatusBarColor(StyleGuide.COLOR.POPUP_BACKGROUND);

        if (mCameraDemoStage == 1)
            EventLogger.logEvent("ONBOARD_DEMO_STAGE_2");

        // The final memo needs no receivers because no further video follows it.
        if (mCameraDemoStage == Application.get().getResources().getInteger(R.integer.demoStageCount)) {
            EventLogger.logEvent("ONBOARD_DEMO_STAGE_3");
            return;
        }

        // Any previous receiver is removed first so a stage never registers two listeners for the
        // same broadcast.
        if (mCameraDoneReceiver != null)
            LocalBroadcastManager.getInstance(Application.get()).unregisterReceiver(mCameraDoneReceiver);

        mCameraDoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver handles one CameraDone broadcast and then shows the next memo,
                // which registers fresh receivers.
                LocalBroadcastManager.getInstance(Application.get()).unregisterReceiver(mCameraDoneReceiver);
                playCameraVideo(pageContent);
            }
        };

        LocalBroadcastManager.getInstance(Application.get()).registerReceiver(mCameraDoneReceiver, new IntentFilter("CameraXActivity.CameraDone"));


        if (mCameraResumeReceiver != null)
            LocalBroadcastManager.getInstance(Application.get()).unregisterReceiver(mCameraResumeReceiver);

        mCameraResumeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Handles one CameraResume broadcast: it advances the stage and preloads the
                // matching clip.
                LocalBroadcastManager.getInstance(Application.get()).unregisterReceiver(this);

                mCameraDemoStage++;
                prepareCameraVideo();
            }
        };

        LocalBroadcastManager.getInstance(Application.get()).registerReceiver(mCameraResumeReceiver, new IntentFilter("CameraFancyAnimationView.CameraResume"));
    }


    private void generateDemoPage(ViewGroup pageContent) {
        // A controller is created only when none exists; removeVideos clears it whenever a page is
        // switched.
        if (mCameraController == null)
            mCameraController = new CameraXDemoController(getActivity());

        // Reset so every entry into the demo page starts from the first tip.
        mCameraDemoStage = 0;
        pageContent.addView(mCameraController.getView());
        mCameraController.getView().setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mCameraController.onGrantedPermissions(false);
        // The clip is prepared first, then the memo is shown; the video plays only when the memo's
        // action is tapped.
        prepareCameraVideo();
        playCameraVideo(pageContent);
    }


    //-----------------------------------------------------------------------------------------//
    //------------------- Benefits Page -------------------------------------------------//
    //-----------------------------------------------------------------------------------------//

    private void generateBenefitsPage(ViewGroup pageContent) {

        // The benefits page is an AccountView with the onboarding origin, kept in mAccountView so
        // close and the skip dialog can reach it.
        AccountView accountView = new AccountView(getActivity(), CloudUploader.getInstance(), mFbCallbackManager, true, null);

        accountView.setOrigin( "ONBOARD", true, false);
        // Bottom padding equal to the navigation bar height keeps its content above the bar.
        accountView.setPadding(0, 0, 0, UIUtils.getNavBarHeight(getActivity()));
        pageContent.addView(accountView);
        accountView.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);

        mAccountView = accountView;
        EventLogger.logEvent("ONBOARD_SHOW_BENEFITS");
    }

    @Override
    protected void removeVideos() {
        if (mCameraController != null) {
            mCameraController.stopVideo();
            mCameraController = null;
        }

        super.removeVideos();
    }

    @Override
    public void skip() {
        // The tapped button is captured now because a page switch replaces mSkipBtn; the listener
        // is removed only when onNextTapped returns true, so a tap blocked by the camera animation
        // leaves it working.
        final Label skipBtn = mSkipBtn;

        boolean skip = true;

        if (mActivePage == 0)
            EventLogger.logEvent("ONBOARD_GOOGLE_ACCOUNT_SKIP");

        if (mActivePage == 2) {
            // On the benefits page, users with stored old account info, or who are logged in,
            // advance without the confirmation dialog.
            JSONObject oldAccountObj = Library.getDefaultUserPrefs("Cloud").getJSONObject("OldAccountInfo");
            if ( oldAccountObj != null ) {
                skip = onNextTapped();
                EventLogger.logEvent("OLDACCOUNT_LOGIN_SKIP");
                if ( skip)
                    skipBtn.setOnClickListener(null);

                return;
            }

            if ( CloudUploader.isLoggedIn() ) {
                skip = onNextTapped();
                if ( skip)
                    skipBtn.setOnClickListener(null);

                return;
            }

            EventLogger.logEvent("ONBOARD_SHOW_BENEFITS_SKIP");

            String msg = StringsLocalizer.localize("You are about to use the app\u2019s free (basic) version.") + "\n\n" + StringsLocalizer.localize("You can always subscribe later.");


            // Skipping benefits needs confirmation: the first click listener advances like a
            // normal skip, and the second only scrolls the account view to the top and stays on
            // the page.
            PopupMessageDialogFragment.show(getActivity().getSupportFragmentManager(),
                    Application.get().getAssetsProvider().getMainAppIcon(), "Subscribing is optional", msg,
                    "Got it", "Upgrade now", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean skip = onNextTapped();

                            if ( skip) {
                                skipBtn.setOnClickListener(null);
                            }
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if ( mAccountView != null)
                                mAccountView.scrollToTop();

                        }
                    });


            return;
        }

        if ( mActivePage == 1 ) {
            EventLogger.logEvent("ONBOARD_DEMO_SKIP");
        }

        skip = onNextTapped();

        if ( skip )
            skipBtn.setOnClickListener(null);
    }

    /**
     * Any one of these conditions hides the benefits page; both preference flags count only when
     * exactly 1, and missing values default to 0.
     */
    private boolean shouldSkipOnBoardBenefits() {
        int skipBenefitsAsAb = Library.getABTestsPrefs().getInt("ONBOARD_SKIP_SUBSCRIBE", 0);
        int onboardSkipBenefits = Library.getDefaultUserPrefs().getInt("NoShowBenefits", 0);

        if (onboardSkipBenefits == 1)
            return true;

        if (skipBenefitsAsAb == 1)
            return true;

        if (AccountView.isAffiliateUser())
            return true;

        if (CloudUploader.isLoggedIn())
            return true;

        if (CloudUploader.isBundleUpgraded() && Application.get().isMiniApp())
            return true;

        return false;
    }

    private void switchToPage(int newPage, final FrameLayout rootView)   {

        // A 15 sp offset used as the back button's left margin.
        final int backLeftMargin = (int) (15 * getActivity().getResources().getDisplayMetrics().scaledDensity);

        // The outgoing page's demo video is stopped before the new page is built.
        removeVideos();

        final FrameLayout newContent = new FrameLayout(getActivity());
        newContent.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Pages are chosen by index; page 2 is built because it equals mBenefitsPageIndex, and an
        // index with no builder gets an empty container.
        if ( newPage == 0 )
            generateVideoPage(newContent);

        if ( newPage == 1 )     {
                EventLogger.logEvent("ONBOARD_DEMO");
                generateDemoPage(newContent);
        }

        if ( newPage == 3)
            generateGDPRPage(newContent);

        if ( newPage == mBenefitsPageIndex )
            generateBenefitsPage(newContent);


        int size = UIUtils.dpToPxi(56, getActivity());
        int margin = UIUtils.dpToPxi(10, getActivity());
        // 56 dp minus two 10 dp margins gives the 36 dp size shared by the Skip height and the
        // square back button.
        size = size - margin*2;

        //-- Add Skip Button
        if ( newPage == 0 || newPage == 1 || newPage == 2 ) {
            Label skipBtn = new Label(getActivity());
            skipBtn.setText(StyleGuide.formatString(getActivity(), StringsLocalizer.Localize("Skip"), "regular", Color.WHITE));
            skipBtn.setColor(Color.WHITE);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, size, Gravity.TOP | Gravity.RIGHT);
            params.setMargins(margin, UIUtils.getWindowTopMargin(getActivity()) + margin, margin, margin);
            skipBtn.setLayoutParams(params);

            int pad = (int) getActivity().getResources().getDimension(R.dimen.big_space);
            skipBtn.setPadding(pad,0,pad, 0);
            skipBtn.setGravity(Gravity.CENTER);

            Drawable d = ContextCompat.getDrawable(getActivity(), R.drawable.rounded_rectangle);
            if ( d instanceof GradientDrawable) {
                GradientDrawable dr = (GradientDrawable) d;
                // Welcome-page Skip is a white outline on a transparent fill; on other pages it
                // has a translucent black fill and no visible stroke.
                dr.setColor(newPage==0 ? Color.TRANSPARENT : StyleGuide.COLOR.BLACK_TRANSPARENT);
                dr.setStroke(UIUtils.dpToPxi(1, getActivity()), newPage==0 ? Color.WHITE : Color.TRANSPARENT);
            }

            d = UIUtils.createRippleBackground(d, false);
            skipBtn.setBackground(d);

            skipBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    skip();
                }
            });
            mSkipBtn = skipBtn;

            // Welcome-page Skip starts hidden; the page's own intro animation reveals it when
            // Google sign-in is offered.
            if ( newPage == 0 )
                skipBtn.setVisibility(View.INVISIBLE);


            newContent.addView(skipBtn);

            // In a full onboarding, Skip is hidden on the benefits page by an A/B flag, and on the
            // demo page until the user has once reached ONBOARD_DEMO_STAGE_3.
            if ( !mStartWithDemo ) {
                boolean hide = false;

                if  ( newPage == 2 )
                    hide = Library.getABTestsPrefs().getInt("ONBOARD_DISABLE_SKIP_SUBSCRIBE",0) == 1;

                if ( newPage == 1 ) {
                    boolean finishedDemo = CloudUploader.getInstance().eventOccuredToUser("ONBOARD_DEMO_STAGE_3");
                    hide = !finishedDemo;
                }

                if ( hide ) {
                    try
                    {
                        mSkipBtn.setVisibility(View.INVISIBLE);
                    }
                    catch (Exception e)
                    {

                    }
                }
            }
        }

        //-- Add Back Button
        if ( newPage > 0 ) {
            DrawableView backShape = new DrawableView(getActivity());
            backShape.setDrawable(IconFactory.getIconDrawable("navigation/back_circle", Color.WHITE));
            backShape.setScaleType(UIUtils.ScaleType.Center);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.LEFT);
            params.setMargins(margin, UIUtils.getWindowTopMargin(getActivity())+margin, margin, margin);
            // Overrides the 10 dp left margin set just above with the 15 sp offset.
            params.leftMargin = backLeftMargin;
            backShape.setLayoutParams(params);

            backShape.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBack();
                }
            });

            newContent.addView(backShape);
            backShape.setBackground(UIUtils.createRippleBackground(new ColorCircleDrawable(StyleGuide.COLOR.BLACK_TRANSPARENT), false));
        }

        rootView.addView(newContent);

        // The first page appears without animation because there is no old page yet.
        if (mPageView != null) {

            // When going back the old page is brought to the front so it slides off over the new
            // one.
            if (newPage < mActivePage)
                rootView.bringChildToFront(mPageView);

            // Example with a 1080 px root going forward: the new page starts at 1080 and the old
            // slides to -270; going back the new page starts at -270 and the old slides to 1080.
            newContent.setTranslationX(newPage >= mActivePage ? rootView.getWidth() : - rootView.getWidth()/4);
            final FrameLayout oldPage = mPageView;

            oldPage.animate().
                    translationX(newPage >= mActivePage ?  -rootView.getWidth()/4 : rootView.getWidth()).
                    setDuration(300).
                    withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            // The old page stays attached until its slide ends, then is removed
                            // from the root.
                            rootView.removeView(oldPage);
                        }
                    }).start();

            newContent.animate().
                    translationX(0).
                    setDuration(300).start();
        }

        // Updated only after the direction comparisons above, which need the previous index.
        mActivePage = newPage;
        mPageView = newContent;
    }

    @Override
    protected View createView() {
        FrameLayout rootView = new FrameLayout(getActivity());
        rootView.setPadding(0,0,0,0);

        // Both values are set before the first switchToPage; -1 means no page is active yet.
        mBenefitsPageIndex = 2;
        mActivePage = -1;

        // startWithDemo must already have been called for the demo-only start to take effect.
        if ( mStartWithDemo )
            switchToPage(1, rootView);
        else
            switchToPage(0, rootView);

        return rootView;
    }

    @Override
    public void willDisappear() {
        super.willDisappear();

        // Removes the demo broadcast receivers so stage changes stop reaching this controller once
        // it is off screen.
        if (mCameraDoneReceiver != null)
            LocalBroadcastManager.getInstance(Application.get()).unregisterReceiver(mCameraDoneReceiver);

        if (mCameraResumeReceiver != null)
            LocalBroadcastManager.getInstance(Application.get()).unregisterReceiver(mCameraResumeReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pause and resume are forwarded to the camera controller only while a demo page holds
        // one.
        if (mCameraController != null)
            mCameraController.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mCameraController != null)
            mCameraController.onResume();
    }
}
