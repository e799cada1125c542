package com.dordanor.OnBoarding;

import static com.dordanor.AppScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.dordanor.AppScreens;
import com.dordanor.BaseMainActivity;
import com.dordanor.Controller;
import com.dordanor.Core.FileUtils;
import com.dordanor.Content.Library;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.base.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * The first-run tutorial driven through its pages: welcome, the camera demo's stages, the demo's
 * Skip rule and the GDPR page, ending on the album home and recorded as shown; the welcome video
 * set up again starts over.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OnBoardingControllerTest {

    private BaseMainActivity mActivity;
    private OnBoardingController mOnBoarding;

    @Before
    public void setUp() {
        // the preferences outlive a test in this process
        Library.getDefaultUserPrefs().clear();
    }

    @After
    public void tearDown() {
        Locale.setDefault(Locale.US);
    }

    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        AppScreens.waitFor(what, 50, 400, condition);
    }

    private static <T extends View> T find(View root, Class<T> type, String text) {
        return type.cast(AppScreens.find(root, view -> type.isInstance(view) && view.getVisibility() == View.VISIBLE
                && (text == null || (view instanceof TextView && text.contentEquals(((TextView) view).getText())))));
    }

    private void start() {
        // a first start opens the tutorial
        mActivity = Robolectric.buildActivity(BaseMainActivity.class).setup().get();
        idle(2000);
        mOnBoarding = (OnBoardingController) mActivity.getControllerStack().getTopController();
        assertFalse(BaseOnBoardingController.isTutorialShown());
    }

    private View page() {
        return mOnBoarding.getView();
    }

    /**
     * Quick start on the welcome page, then every demo stage: the tip's button plays the video, a
     * shot past its third second is taken, and the scissors animation resumes the camera.
     */
    private void quickStartAndDemo() throws Exception {
        assertNotNull(page().findViewById(R.id.tagline));
        page().findViewById(R.id.start).performClick();
        idle(500);

        int stages = mActivity.getResources().getInteger(R.integer.demoStageCount);
        for (int stage = 0; stage <= stages; stage++) {
            final NataliTaliMemo tip = find(page(), NataliTaliMemo.class, null);
            assertNotNull("tip of stage " + stage, tip);
            tip.findInnerViewWithTag("NEXT").performClick();
            idle(500);
            if (stage == stages) {
                break;
            }
            VideoView video = find(page(), VideoView.class, null);
            assertTrue(video.isPlaying());
            video.seekTo(3500);
            idle(3000);
            page().findViewById(R.id.shutter).performClick();
            // the demo takes its shot once 600 ms went by on the wall clock
            Thread.sleep(700);
            // the shot, the scissors animation and the next tip
            waitFor("the tip after stage " + stage, () -> find(page(), NataliTaliMemo.class, null) != null);
        }
    }

    /**
     * A user without an account is offered the benefits page; its Skip asks once more ("Subscribing
     * is optional") and "Got it" goes on.
     */
    private void skipBenefits() throws Exception {
        waitFor("the benefits page", () -> find(page(), com.dordanor.Account.AccountView.class, null) != null
                && find(page(), TextView.class, "Skip") != null);
        find(page(), TextView.class, "Skip").performClick();
        idle(100);
        com.dordanor.Views.DordanorDialogFragment popup = (com.dordanor.Views.DordanorDialogFragment)
                mActivity.getSupportFragmentManager().findFragmentByTag("DIALOG");
        find(popup.getView(), NataliTaliMemo.class, null).findInnerViewWithTag("OK").performClick();
    }

    private void assertEndsOnAlbumHome() throws Exception {
        waitFor("the album home", () -> !(mActivity.getControllerStack().getTopController() instanceof OnBoardingController));
        Controller top = mActivity.getControllerStack().getTopController();
        assertEquals(mActivity.getStartingController().getClass(), top.getClass());
        assertEquals(1, mActivity.getControllerStack().size());
        assertTrue(BaseOnBoardingController.isTutorialShown());
    }

    @Test
    public void pagesInOrderEndOnTheAlbumHomeOnce() throws Exception {
        start();
        quickStartAndDemo();
        skipBenefits();
        assertEndsOnAlbumHome();
    }

    @Test
    public void demoSkipShowsAfterItsTimerAndEndsTheTutorial() throws Exception {
        start();
        page().findViewById(R.id.start).performClick();
        idle(500);
        find(page(), NataliTaliMemo.class, null).findInnerViewWithTag("NEXT").performClick();
        idle(500);
        assertNull(find(page(), TextView.class, "Skip"));

        // the skip timer runs on the wall clock
        Thread.sleep(5300);
        idle(100);
        TextView skip = find(page(), TextView.class, "Skip");
        assertNotNull(skip);
        skip.performClick();
        skipBenefits();
        assertEndsOnAlbumHome();
    }

    @Test
    public void welcomeVideoSetUpAgainShowsItsPreviewUntilItPlays() throws Exception {
        start();
        com.dordanor.Views.VideoView video = find(page(), com.dordanor.Views.VideoView.class, null);
        waitFor("the welcome video", () -> video.getPreviewView().getVisibility() == View.GONE);
        video.setup(Uri.parse("file://" + FileUtils.pathForAsset("Images/onboarding_bg.mp4", mActivity)), true);
        final boolean[] started = {false};
        video.setStartRunnable(() -> started[0] = true);
        assertEquals(View.VISIBLE, video.getPreviewView().getVisibility());
        assertFalse(started[0]);
    }

    @Test
    public void gdprPageAsksForConsentInTheEuropeanUnion() throws Exception {
        Locale.setDefault(Locale.GERMANY);
        start();
        quickStartAndDemo();
        skipBenefits();
        waitFor("the GDPR page", () -> find(page(), TextView.class, "Your privacy") != null);
        find(page(), NataliTaliMemo.class, null).findInnerViewWithTag("AGREE").performClick();
        assertEndsOnAlbumHome();
        assertFalse(com.dordanor.GDPRForms.needToShowGDPRForm());
    }
}
