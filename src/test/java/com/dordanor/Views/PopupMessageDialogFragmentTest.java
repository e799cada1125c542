/*
 * Exercises the popup helpers on a bare FragmentActivity, driving each dialog through its memo,
 * its keys or the passage of time. Each popup is found by its fragment tag, and its NataliTaliMemo
 * is reached through shownMemo. The tests then click by tag and check both the listener's effect
 * and whether the fragment is still in the manager. idle runs the main looper after each step so
 * that show and dismiss transactions commit before anything is asserted. pressBack sends a full
 * Back press to a dialog fragment, and both the message popup and the loading overlay rely on it.
 */
package com.dordanor.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.dordanor.AppScreens;
import com.dordanor.LoadingScreen.LoadingFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * The popups' callbacks: a two-button popup hands each button's tag to its listener, a caption
 * shows as written, the text-input popup returns what was typed, the error popup and the
 * auto-disappearing message show and close, the dismiss listeners run, and the loading overlay
 * opens, closes and honours Back.
 */
@RunWith(RobolectricTestRunner.class)
public class PopupMessageDialogFragmentTest {

    /**
     * A new activity and its fragment manager for each test, set in setUp.
     */
    private FragmentActivity mActivity;
    private FragmentManager mFragmentManager;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        mFragmentManager = mActivity.getSupportFragmentManager();
    }

    private static void idle() {
        // Runs every main-looper task pending now; it does not advance the clock, so timed work
        // waits for idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends View> T find(View root, Class<T> type) {
        return type.cast(AppScreens.find(root, type::isInstance));
    }

    /**
     * Fails with the fragment tag in the message when no such dialog is shown, then finds the memo
     * inside its view.
     */
    private NataliTaliMemo shownMemo(String fragmentTag) {
        DordanorDialogFragment dialog = (DordanorDialogFragment) mFragmentManager.findFragmentByTag(fragmentTag);
        assertNotNull(fragmentTag + " is not shown", dialog);
        return find(dialog.getView(), NataliTaliMemo.class);
    }

    private static void pressBack(DordanorDialogFragment fragment) {
        // Sends both key-down and key-up, because a framework dialog handles Back on the key-up
        // that follows a tracked key-down.
        fragment.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        fragment.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void twoButtonPopupHandsEachTagToItsListener() {
        final int[] ok = {0};
        final int[] cancel = {0};
        View.OnClickListener okListener = v -> ok[0]++;
        View.OnClickListener cancelListener = v -> cancel[0]++;

        // This overload shows under the fragment tag DIALOG, the tag that shownMemo looks up here.
        PopupMessageDialogFragment.show(mFragmentManager, "main/delete", "Delete this photo?", "It goes for good.", "Delete", "Cancel", okListener, cancelListener);
        idle();
        shownMemo("DIALOG").findInnerViewWithTag("OK").performClick();
        idle();
        assertEquals(1, ok[0]);
        assertEquals(0, cancel[0]);
        // The tap on OK both ran the listener and removed the fragment.
        assertNull(mFragmentManager.findFragmentByTag("DIALOG"));

        PopupMessageDialogFragment.show(mFragmentManager, "main/delete", "Delete this photo?", "It goes for good.", "Delete", "Cancel", okListener, cancelListener);
        idle();
        shownMemo("DIALOG").findInnerViewWithTag("CANCEL").performClick();
        idle();
        // The second run leaves OK's count at 1, so each button reaches only its own listener.
        assertEquals(1, ok[0]);
        assertEquals(1, cancel[0]);
        assertNull(mFragmentManager.findFragmentByTag("DIALOG"));
    }

    @Test
    public void captionWithAPercentSignShowsAsWritten() {
        PopupMessageDialogFragment.show(mFragmentManager, "main/done", "Backup 100% done", "All photos are safe.", null, "Close", null);
        idle();
        // The shown text must match exactly, the percent sign included.
        assertNotNull(AppScreens.find(shownMemo(PopupMessageDialogFragment.DEFAULT_FRAGMENT_TAG),
                v -> v instanceof TextView && "Backup 100% done".contentEquals(((TextView) v).getText())));
    }

    @Test
    public void textInputPopupReturnsWhatWasTyped() {
        final String[] typed = {null};
        PopupMessageDialogFragment.showMessageBoxWithTextFieldAndIcon(mActivity, "main/email", "Album name", "Name your album",
                "", "Album name", "OK", "Cancel", (dialog, text) -> {
                    typed[0] = text;
                    // An empty name is refused: the popup stays.
                    if (!text.isEmpty()) {
                        dialog.dismiss();
                    }
                }, "NAME_PROMPT");
        idle();

        NataliTaliMemo memo = shownMemo("NAME_PROMPT");
        memo.findInnerViewWithTag("OK").performClick();
        idle();
        // The callback ran with an empty string and did not dismiss, so the fragment stays.
        assertEquals("", typed[0]);
        assertNotNull(mFragmentManager.findFragmentByTag("NAME_PROMPT"));

        // The input row is tagged EDITOR, and its EditText is filled before the second OK.
        find(memo.findInnerViewWithTag("EDITOR"), EditText.class).setText("Summer 1987");
        memo.findInnerViewWithTag("OK").performClick();
        idle();
        assertEquals("Summer 1987", typed[0]);
        assertNull(mFragmentManager.findFragmentByTag("NAME_PROMPT"));
    }

    @Test
    public void errorPopupShowsTheMessageOrUnknownError() {
        PopupMessageDialogFragment.showErrorMessage(mActivity, "No connection");
        idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("No connection", shadowOf(alert).getMessage().toString());

        PopupMessageDialogFragment.showErrorMessage(mActivity, "");
        idle();
        // An empty message is replaced by the text "Unknown Error".
        assertEquals("Unknown Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void autoDisappearingMessageClosesItselfAndSettles() {
        final boolean[] settled = {false};
        PopupMessageDialogFragment.showAutoDisappearingMessage(mActivity, "main/done", "Saved").onSuccess(result -> settled[0] = true);
        idle();
        assertNotNull(shownMemo(PopupMessageDialogFragment.DEFAULT_FRAGMENT_TAG));

        // Advancing 3.5 seconds of looper time lets the message's own timer fire; the success
        // callback and the removal of the fragment both happen within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertTrue(settled[0]);
        assertNull(mFragmentManager.findFragmentByTag(PopupMessageDialogFragment.DEFAULT_FRAGMENT_TAG));
    }

    @Test
    public void backRunsThePreDismissAndDismissListeners() {
        final boolean[] preDismissed = {false};
        final boolean[] dismissed = {false};
        PopupMessageDialogFragment fragment = PopupMessageDialogFragment.show(mFragmentManager, "main/done", null, "Done", null, "Close", null);
        // The assertion inside checks the order: the pre-dismiss listener runs while the dismiss
        // listener has not yet run.
        fragment.setOnPreDismissListener(() -> {
            assertFalse(dismissed[0]);
            preDismissed[0] = true;
        });
        fragment.setOnDismissListener(dialog -> dismissed[0] = true);
        idle();

        pressBack(fragment);

        assertTrue(preDismissed[0]);
        assertTrue(dismissed[0]);
        assertNull(mFragmentManager.findFragmentByTag(PopupMessageDialogFragment.DEFAULT_FRAGMENT_TAG));
    }

    @Test
    public void loadingOverlayOpensClosesAndHonoursBack() {
        LoadingFragment.showLoading(mFragmentManager);
        // Checked before any idle, so showLoading makes the overlay findable at once, while
        // closeLoading needs the idle to take effect.
        assertNotNull(mFragmentManager.findFragmentByTag("LOADING"));
        LoadingFragment.closeLoading(mFragmentManager);
        idle();
        assertNull(mFragmentManager.findFragmentByTag("LOADING"));

        LoadingFragment loading = new LoadingFragment();
        loading.setBackDisabled(true);
        loading.setText("Saving...");
        loading.show(mFragmentManager, "SAVING");
        idle();
        assertEquals("Saving...", find(loading.getView(), Label.class).getText().toString());
        // Setting the text on the showing overlay updates its Label in place.
        loading.setText("Saving 40%...");
        assertEquals("Saving 40%...", find(loading.getView(), Label.class).getText().toString());

        pressBack(loading);
        // With Back disabled the overlay ignores the press and stays added.
        assertTrue(loading.isAdded());

        final boolean[] backed = {false};
        loading.setBackDisabled(false);
        loading.setBackListener(() -> backed[0] = true);
        // Once Back is enabled again, the press runs the back listener and removes the overlay.
        pressBack(loading);
        assertTrue(backed[0]);
        assertNull(mFragmentManager.findFragmentByTag("SAVING"));
    }
}
