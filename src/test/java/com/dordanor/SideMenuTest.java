package com.dordanor;

import static com.dordanor.AppScreens.fragment;
import static com.dordanor.AppScreens.idle;
import static com.dordanor.AppScreens.logged;
import static com.dordanor.AppScreens.openSideMenu;
import static com.dordanor.AppScreens.startOnAlbum;
import static com.dordanor.AppScreens.waitFor;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.dordanor.Album.AlbumHomeController;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Content.Library;
import com.dordanor.OnBoarding.BaseOnBoardingController;
import com.dordanor.desktop.DesktopAccessDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The album's menu button opens the side menu, and its entries open their parts (the accessories
 * and the website theme have tests of their own); the tutorial's login link opens the account
 * screen too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SideMenuTest {

    @Test
    public void entriesOpenTheirParts() throws Exception {
        Library.getDefaultUserPrefs(CloudUploader.PREFS_NAMESPACE).remove("UserMail");
        BaseMainActivity activity = startOnAlbum(null);

        openSideMenu(activity).findInnerViewWithTag("DESKTOP").performClick();
        idle(500);
        assertTrue(activity.getControllerStack().getTopController() instanceof AlbumHomeController);
        DesktopAccessDialog desktop = (DesktopAccessDialog) fragment(activity, "DESKTOP_ACCESS");
        desktop.dismiss();

        // help: the help page, whose chat button opens the support chat
        openSideMenu(activity).findInnerViewWithTag("HELP").performClick();
        idle(500);
        WebViewController help = (WebViewController) fragment(activity, "WEBVIEW");
        assertTrue(org.robolectric.Shadows.shadowOf(help.getWebView()).getLastLoadDataWithBaseURL().data.contains("Still need help?"));
        ViewGroup toolbar = help.getToolbar();
        toolbar.getChildAt(toolbar.getChildCount() - 1).performClick();
        assertTrue(logged("Intercom", "support chat"));
        help.dismiss();

        // chat: a user without a mail is asked for one first
        openSideMenu(activity).findInnerViewWithTag("SUPPORT").performClick();
        idle(500);
        assertNotNull(fragment(activity, "MAIL_PROMPT"));
    }

    @Test
    public void accountFromTheMenuAndTheTutorialsLoginLink() throws Exception {
        BaseMainActivity activity = startOnAlbum(null);
        openSideMenu(activity).findInnerViewWithTag("ACCOUNT").performClick();
        idle(500);
        assertNotNull(fragment(activity, "ACCOUNT"));

        // logging in from the tutorial ends it on the account screen
        Library.getDefaultUserPrefs().put("TutorialShown", false);
        BaseMainActivity tutorial = Robolectric.buildActivity(BaseMainActivity.class).setup().get();
        idle(2000);
        assertTrue(tutorial.handleDeepLink(Application.getDeeplinkScheme() + "login"));
        waitFor("the album home", () -> tutorial.getControllerStack().getTopController() instanceof AlbumHomeController);
        assertNotNull(fragment(tutorial, "ACCOUNT"));
        assertTrue(BaseOnBoardingController.isTutorialShown());
    }
}
