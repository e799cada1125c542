package com.dordanor.Views;

import android.content.Context;
import android.graphics.Outline;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dordanor.BaseActivity;
import com.dordanor.Controller;

/**
 * Popups for screens that live on the controller stack. The bottom sheet is itself a controller
 * pushed over the current one, so its actions close it with getControllerStack().pop(); a tap on
 * the dimmed backdrop or Back closes it too. Plain messages are shown as PopupMessageDialogFragment.
 */
public class PopupMessageController extends Controller {

    private final NataliTaliMemo mMemo;

    public PopupMessageController(BaseActivity activity, NataliTaliMemo memo) {
        super(activity);
        mMemo = memo;
        setStatusBarColor(StyleGuide.COLOR.POPUP_BACKGROUND);
        setScreenOverlay(true);
    }

    public static void showFromBottom(BaseActivity activity, NataliTaliMemo memo) {
        PopupMessageController controller = new PopupMessageController(activity, memo);
        activity.getControllerStack().push(controller, activity.getControllerStack().fadeSlideBottomTransition());
    }

    public static void show(BaseActivity activity, String iconName, String caption, String text, String okLabel, String cancelLabel, View.OnClickListener onClickListener) {
        PopupMessageDialogFragment.show(activity.getSupportFragmentManager(), iconName, caption, text, okLabel, cancelLabel, onClickListener);
    }

    public static void showAutoDisappearingMessage(BaseActivity activity, String iconName, String text) {
        PopupMessageDialogFragment.showAutoDisappearingMessage(activity, iconName, text);
    }

    @Override
    protected View createView() {
        Context context = getActivity();

        FrameLayout layout = new FrameLayout(context);
        layout.setBackgroundColor(StyleGuide.COLOR.POPUP_BACKGROUND);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getControllerStack() != null && getControllerStack().getTopController() == PopupMessageController.this) {
                    getControllerStack().pop();
                }
            }
        });

        LayoutWithRounded panel = new LayoutWithRounded(context, false);
        panel.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        // Keeps the sheet's content above the navigation bar.
        panel.setPadding(0, 0, 0, getWindowLayout().getNavigationHeight());
        // Clickable so taps on the sheet do not reach the backdrop.
        panel.setClickable(true);
        panel.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        panel.addView(mMemo, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        layout.addView(panel);
        return layout;
    }

    @Override
    public void willAppear() {
        super.willAppear();
        // The controller below stays visible, so its toolbar and navigation bar are kept.
        Controller previousController = getControllerStack().getController(-2);
        setToolbarVisible(previousController.getToolbarVisible());
        setNavigationBarColor(previousController.getNavigationBarColor());
    }

    @Override
    public boolean isOpaque() {
        return false;
    }

    /**
     * A vertical LinearLayout clipped to rounded corners: all four, or only the top two for a panel
     * that sits on the bottom edge.
     */
    public static class LayoutWithRounded extends LinearLayout {

        public LayoutWithRounded(Context context, final boolean allCorners) {
            super(context);
            setOrientation(VERTICAL);

            final float radius = UIUtils.dpToPx(16, context);
            setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // With only the top corners rounded, the bottom ones are pushed out of view.
                    int bottom = allCorners ? view.getHeight() : view.getHeight() + (int) radius;
                    outline.setRoundRect(0, 0, view.getWidth(), bottom, radius);
                }
            });
            setClipToOutline(true);
        }
    }
}
