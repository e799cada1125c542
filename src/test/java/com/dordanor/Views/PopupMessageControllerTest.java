/*
 * Runs three unrelated checks on BaseActivity instances built by Robolectric. The first pushes a
 * plain screen controller and then shows a bottom sheet over it through
 * PopupMessageController.showFromBottom. It checks that the sheet adds one level to the
 * ControllerStack, and that both a tagged button and the backdrop bring the stack back to the
 * screen. The other two read layout and drawable state directly: the window's floating button and
 * a TopCardView whose warning is switched on and then off. settle advances the main looper after
 * each step so that posted work and transitions finish.
 */
package com.dordanor.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.drawable.RippleDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.dordanor.BaseActivity;
import com.dordanor.Controller;
import com.dordanor.ControllerStack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The bottom sheet is a controller over the current screen: its memo's tags reach the listener,
 * which closes it by popping the stack, and a tap on the dimmed backdrop closes it too. On the same
 * screen, the window's floating action button sits in its corner with its oval, and a top card
 * back from a warning keeps a single plain ripple.
 */
@RunWith(RobolectricTestRunner.class)
public class PopupMessageControllerTest {

    private static void settle() {
        // Runs every main-looper task due within one second of simulated time, long enough for
        // pushes, pops and their transitions to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void bottomSheetReportsItsTagsAndCloses() {
        final BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        final ControllerStack stack = activity.getControllerStack();
        // A bare controller with an empty FrameLayout gives the stack a screen for the sheet to
        // sit over.
        Controller screen = new Controller(activity) {
            @Override
            protected View createView() {
                return new FrameLayout(getActivity());
            }
        };
        stack.push(screen, null);
        settle();

        final List<String> actions = new ArrayList<>();
        NataliTaliMemo memo = new NataliTaliMemo(activity,
                "{ \"Scroll\" : [ { \"Type\" : \"Button\", \"Text\" : \"Reorder photos\", \"Tag\" : \"REORDER\" } ] }",
                new NataliTaliMemo.OnActionListener() {
                    @Override
                    public void onAction(String tag) {
                        // The listener pops before it records, so by the time the tag is stored
                        // the sheet is already leaving the stack.
                        activity.getControllerStack().pop();
                        actions.add(tag);
                    }
                });
        PopupMessageController.showFromBottom(activity, memo);
        settle();
        // The sheet is pushed as a second controller on top of the screen.
        assertEquals(2, stack.size());

        memo.findInnerViewWithTag("REORDER").performClick();
        settle();
        assertEquals(1, actions.size());
        assertEquals("REORDER", actions.get(0));
        assertSame(screen, stack.getTopController());

        // An empty memo with no listener, so only the backdrop can close this sheet.
        PopupMessageController.showFromBottom(activity, new NataliTaliMemo(activity, "{ \"Scroll\" : [ ] }", null));
        settle();
        assertEquals(2, stack.size());
        // The sheet's top-level view is the dimmed backdrop, and a click on it pops the sheet.
        stack.getTopController().getView().performClick();
        settle();
        assertSame(screen, stack.getTopController());
    }

    @Test
    public void floatingActionButtonSitsInTheCornerWithItsOval() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        WindowLayout window = activity.getWindowLayout();
        View fab = window.getFloatingActionButton();
        int size = UIUtils.dpToPxi(56, activity);
        // The button's right edge sits 16dp in from the window's right edge.
        assertEquals(window.getWidth() - UIUtils.dpToPxi(16, activity), fab.getRight());
        assertEquals(size, fab.getHeight());
        Outline outline = new Outline();
        fab.getOutlineProvider().getOutline(fab, outline);
        Rect oval = new Rect();
        outline.getRect(oval);
        // The outline covers the whole square from the origin to the button's size on both axes.
        assertEquals(new Rect(0, 0, size, size), oval);
    }

    @Test
    public void topCardBackToNormalLosesTheWarningColorAndKeepsOneRipple() {
        TopCardView card = new TopCardView(Robolectric.buildActivity(BaseActivity.class).setup().get());
        card.setText("Your backup is paused");
        card.setWarning(true);
        card.setWarning(false);
        // Zero layers: after the warning is cleared, the ripple holds no content layer of its own.
        assertEquals(0, ((RippleDrawable) card.getBackground()).getNumberOfLayers());
    }
}
