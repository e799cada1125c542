/*
 * Checks that links in the app's scheme reach their handlers whether they come from outside or
 * inside the app. An outside link comes as a VIEW intent at launch, handled by setup, or while the
 * app runs, handled by newIntent; an inside link comes through handleDeepLink or
 * Application.startDeepLink. Each test looks at the result through fragments found by tag, the top
 * controller of the activity's controller stack, the pages the web view loads and the next
 * activity started. Links the app does not handle make handleDeepLink return false. Web links load
 * in the WEBVIEW fragment, and other schemes leave the app as VIEW intents.
 */
package com.dordanor;

import static com.dordanor.AppScreens.fragment;
import static com.dordanor.AppScreens.idle;
import static com.dordanor.AppScreens.startOnAlbum;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebResourceRequest;

import com.dordanor.Album.AlbumHomeController;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Library;
import com.dordanor.OnBoarding.OnBoardingController;
import com.dordanor.desktop.DesktopAccessDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;
import java.util.Map;

/**
 * Links with the app's scheme, from outside (a VIEW intent at start and while running) and from
 * inside (Application.startDeepLink), reach their handlers; other links show in the web view or go
 * out to other apps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeepLinksTest {

    /**
     * A VIEW intent with the URL parsed as its data; the same form is used both to resolve the
     * activity and to launch it.
     */
    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Test
    public void viewIntentsReachTheirHandlers() {
        // the manifest hands the scheme to the main activity
        assertEquals(BaseMainActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view("dordanor://desktopaccess"), 0).activityInfo.name);

        // Setting TutorialShown to true skips onboarding, so the album home is under any dialog
        // the link opens.
        Library.getDefaultUserPrefs().put("TutorialShown", true);
        // setup takes the activity through create, start and resume with the link as its launch
        // intent, so the link is handled at start.
        ActivityController<BaseMainActivity> controller = Robolectric.buildActivity(BaseMainActivity.class, view("dordanor://desktopaccess")).setup();
        BaseMainActivity activity = controller.get();
        idle(500);
        // The desktop access dialog opens on top while the album home stays the top controller.
        assertTrue(fragment(activity, "DESKTOP_ACCESS") instanceof DesktopAccessDialog);
        assertTrue(activity.getControllerStack().getTopController() instanceof AlbumHomeController);

        // links arriving while the app runs: an asset page shows inside the app
        controller.newIntent(view("dordanor://assets/help.html"));
        idle(500);
        WebViewController web = (WebViewController) fragment(activity, "WEBVIEW");
        // The asset page is loaded as data with a base URL. The data holds both the page's heading
        // and a colour rule, so the HTML is read and styled before it is loaded, not loaded from
        // the asset by its URL.
        ShadowWebView.LoadDataWithBaseURL help = shadowOf(web.getWebView()).getLastLoadDataWithBaseURL();
        assertTrue(help.data.contains("<h2>Help</h2>") && help.data.contains("color: #222"));
        // The base URL points into the assets, so relative references in the page resolve there.
        assertEquals("file:///android_asset/help.html", help.baseUrl);

        // family sharing: the Dordanor app's code screen, or its promotion when it is missing
        controller.newIntent(view("dordanor://familyshare?SHARE"));
        idle(500);
        // With no package of that name installed, the link shows the promotion fragment.
        assertNotNull(fragment(activity, "DORDANOR_PROMO"));
        PackageInfo dordanor = new PackageInfo();
        dordanor.packageName = "com.dordanor";
        // After a package record with that name is registered, the same link starts the share code
        // activity instead.
        shadowOf(activity.getPackageManager()).installPackage(dordanor);
        controller.newIntent(view("dordanor://familyshare?SHARE"));
        assertEquals("com.dordanor.share.DordanorShareCodeActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // An unknown path in the app's scheme and a plain web URL both give false from
        // handleDeepLink.
        assertFalse(activity.handleDeepLink("dordanor://nothing"));
        assertFalse(activity.handleDeepLink("https://www.example.com/"));
    }

    @Test
    public void tutorialSkipLinkIsTheTutorialsSkip() {
        // With TutorialShown set to false, the app starts on onboarding; the longer idle gives
        // that screen time to come up.
        Library.getDefaultUserPrefs().put("TutorialShown", false);
        BaseMainActivity activity = Robolectric.buildActivity(BaseMainActivity.class).setup().get();
        idle(2000);
        assertTrue(activity.getControllerStack().getTopController() instanceof OnBoardingController);

        // The scheme plus onboardpurchaseskip is handled and logs the same event as the tutorial's
        // skip.
        assertTrue(activity.handleDeepLink(Application.getDeeplinkScheme() + "onboardpurchaseskip"));
        assertTrue(EventLogger.loggedEvent("ONBOARD_GOOGLE_ACCOUNT_SKIP"));
    }

    @Test
    public void inAppLinksShowWebPagesAndHandOthersOut() throws Exception {
        BaseMainActivity activity = startOnAlbum(null);

        // The loaded URL shows that the trailing slash of the path is dropped.
        Application.get().startDeepLink(activity, "https://www.example.com/page/");
        idle(500);
        WebViewController web = (WebViewController) fragment(activity, "WEBVIEW");
        assertEquals("https://www.example.com/page", shadowOf(web.getWebView()).getLastLoadedUrl());
        web.dismiss();

        // the site's page with a query keeps it and gets the flag as one more parameter
        Application.get().startDeepLink(activity, "https://memories.example/help?lang=en");
        idle(500);
        web = (WebViewController) fragment(activity, "WEBVIEW");
        assertEquals("https://memories.example/help?lang=en&webview=true", shadowOf(web.getWebView()).getLastLoadedUrl());
        web.dismiss();

        Application.get().startDeepLink(activity, "mailto:someone@example.com");
        // A mailto link leaves the app as a VIEW intent with the same data string.
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("mailto:someone@example.com", out.getDataString());

        // the help page's mail link goes out too, and only the page closes
        activity.handleDeepLink(Application.getDeeplinkScheme() + "assets/help.html");
        idle(500);
        web = (WebViewController) fragment(activity, "WEBVIEW");
        // The test calls the page's WebViewClient directly with a mail link; a true result means
        // the web view does not load it itself.
        assertTrue(shadowOf(web.getWebView()).getWebViewClient().shouldOverrideUrlLoading(web.getWebView(), request("mailto:support+android@mail.example")));
        assertEquals("mailto:support+android@mail.example", shadowOf(activity).getNextStartedActivity().getDataString());
        idle(500);
        // Only the web page closes, and the album home remains the single controller on the stack.
        assertNull(fragment(activity, "WEBVIEW"));
        assertEquals(1, activity.getControllerStack().size());
        assertTrue(activity.getControllerStack().getTopController() instanceof AlbumHomeController);
    }

    /**
     * A minimal request for a main-frame GET made by a user gesture, with no headers; only the URL
     * varies.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
