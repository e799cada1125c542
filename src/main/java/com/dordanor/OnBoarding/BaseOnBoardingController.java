package com.dordanor.OnBoarding;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dordanor.Account.AccountView;
import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Library;
import com.dordanor.Controller;
import com.dordanor.Core.FileUtils;
import com.dordanor.GDPRForms;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.VideoView;

/**
 * The first-run tutorial's frame: the welcome page's background video, the terms, the GDPR page,
 * and the record that the tutorial was shown, so it runs once. The pages and their order are the
 * subclass's.
 */
public abstract class BaseOnBoardingController extends Controller {
    private static final String PREF_TUTORIAL_SHOWN = "TutorialShown";
    private static final String FIRST_PAGE_VIDEO = "Images/onboarding_bg.mp4";

    /**
     * The welcome page's background video; null while another page shows.
     */
    protected VideoView mVideoView;
    /**
     * Set once the welcome page has played its entrance, so a return to it skips the animation.
     */
    protected boolean mVideoAlreadyPlayed;

    public BaseOnBoardingController(BaseActivity activity) {
        super(activity);
    }

    public static boolean isTutorialShown() {
        return Library.getDefaultUserPrefs().getBoolean(PREF_TUTORIAL_SHOWN, false);
    }

    /**
     * Opens the tutorial at its camera demo, over the screen that pushed it.
     */
    public abstract void startWithDemo();

    /**
     * Ends the tutorial.
     */
    public abstract void close();

    /**
     * Goes to the next page; returns false when the tap is not taken now.
     */
    protected abstract boolean onNextTapped();

    /**
     * The welcome page's start button.
     */
    protected abstract void onStartOnboard();

    /**
     * The Skip button.
     */
    public abstract void skip();

    protected void markTutorialShown() {
        Library.getDefaultUserPrefs().put(PREF_TUTORIAL_SHOWN, true);
        Library.getDefaultUserPrefs().flush();
    }

    /**
     * Leaving the stack ends the tutorial for good, however it ends.
     */
    @Override
    public void beforePop() {
        super.beforePop();
        markTutorialShown();
    }

    /**
     * Puts the looping background video behind the welcome page's content. It starts on
     * mVideoView.resume().
     */
    protected void setupFirstPageBG(ConstraintLayout page) {
        String path = FileUtils.pathForAsset(FIRST_PAGE_VIDEO, getActivity());
        if (path == null)
            return;
        mVideoView = new VideoView(page.getContext());
        mVideoView.setId(View.generateViewId());
        mVideoView.setup(Uri.parse("file://" + path), true);
        page.addView(mVideoView, 0, new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Stops and drops the background video.
     */
    protected void removeVideos() {
        if (mVideoView == null)
            return;
        mVideoView.teardown();
        if (mVideoView.getParent() != null)
            ((ViewGroup) mVideoView.getParent()).removeView(mVideoView);
        mVideoView = null;
    }

    protected void onTerms() {
        EventLogger.logEvent("ONBOARD_TERMS");
        AccountView.showTerms(getActivity());
    }

    /**
     * The GDPR page asks for the consent; agreeing goes on to the next page.
     */
    protected void generateGDPRPage(ViewGroup pageContent) {
        EventLogger.logEvent("ONBOARD_SHOW_GDPR");
        String memo = String.format("{ \"CenterVertically\" : \"YES\", \"Scroll\" : [ { \"Type\" : \"Icon\", \"Icon\" : \"%s\", \"Color\" : \"PRIMARY\" }, { \"Type\" : \"MidSpace\" },"
                        + " { \"Type\" : \"Text\", \"Text\" : \"Your privacy\", \"Style\" : \"h3\" }, { \"Type\" : \"SmallSpace\" },"
                        + " { \"Type\" : \"Text\", \"Text\" : \"%s\", \"Padding\" : \"YES\", \"Link\" : \"%s\" }, { \"Type\" : \"BigSpace\" },"
                        + " { \"Type\" : \"ActionButton\", \"Text\" : \"I agree\", \"Tag\" : \"AGREE\" } ] }",
                Application.get().getAssetsProvider().getMainAppIcon(), NataliTaliMemo.safeString(GDPRForms.getConsentText()), GDPRForms.GDPR_TERMS_LINK);
        NataliTaliMemo page = new NataliTaliMemo(getActivity(), memo, new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(String tag) {
                if ("AGREE".equals(tag)) {
                    GDPRForms.setConsentGiven();
                    onNextTapped();
                }
            }
        });
        page.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        pageContent.addView(page, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }
}
