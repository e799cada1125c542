/*
 * Drives the rate-us prompt on the album screen through both answers. Both timestamps are cleared
 * first so the daily limit lets the prompt show. After Yes, the test waits for the review flow in
 * the log and checks that a second request is refused. After the timestamps are cleared again, No
 * leads to a chat offer whose button logs the current cloud user id.
 */
package com.dordanor.Utilities;

import static com.dordanor.AppScreens.findIn;
import static com.dordanor.AppScreens.idle;
import static com.dordanor.AppScreens.logged;
import static com.dordanor.AppScreens.startOnAlbum;
import static com.dordanor.AppScreens.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.dordanor.BaseMainActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Content.Library;
import com.dordanor.Content.UserPrefs;
import com.dordanor.Views.NataliTaliMemo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The rate-us prompt: Yes runs the in-app review flow, No leads to the support chat, and it asks
 * at most once a day.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RateUsTest {

    @Test
    public void yesRunsTheReviewAndNoLeadsToTheChat() throws Exception {
        UserPrefs prefs = Library.getDefaultUserPrefs();
        // Zeroing both keys makes the last ask and the last answer look long past, and that is
        // what lets showRateUsPopup return true.
        prefs.put("LastRateUs", 0L);
        prefs.put("LastRateUsResponse", 0L);
        BaseMainActivity activity = startOnAlbum(null);

        assertTrue(Utils.showRateUsPopup(activity, "Album"));
        // The half-second idle lets the popup be added and laid out before its views are searched
        // by tag.
        idle(500);
        findIn(activity, "RATEUS", NataliTaliMemo.class, null).findInnerViewWithTag("Yes").performClick();
        waitFor("the review flow", () -> logged("SAM", "review finished"));
        // The Yes answer has just been stored, so a second ask on the same day returns false.
        assertFalse(Utils.showRateUsPopup(activity, "Album"));

        // a week later, No: the chat
        prefs.put("LastRateUs", 0L);
        prefs.put("LastRateUsResponse", 0L);
        assertTrue(Utils.showRateUsPopup(activity, "Album"));
        idle(500);
        findIn(activity, "RATEUS", NataliTaliMemo.class, null).findInnerViewWithTag("No").performClick();
        idle(500);
        findIn(activity, null, TextView.class, "Chat with us").performClick();
        // The chat log line has to carry the same user id the cloud uploader holds.
        assertTrue(logged("Intercom", "(user " + CloudUploader.getInstance().getUserId() + ")"));
    }
}
