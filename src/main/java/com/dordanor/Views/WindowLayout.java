/*
 * Builds the screen frame that every page sits in: a black strip behind the status bar, a black
 * strip behind the navigation bar, a toolbar across the top and a round floating action button
 * that starts hidden. Any other child added to it is stretched to fill the whole layout.
 * onSizeChanged places all these views from the window's top margin and navigation bar height, and
 * it runs again on every resize. Callers can recolor the two bar strips or slide the toolbar in
 * and out, with or without animation. A flag lets the layout take every touch so that its children
 * get none.
 */
package com.dordanor.Views;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowInsetsController;

public class WindowLayout extends AbsoluteLayout
{
    /**
     * Generated once when the class loads, so every instance shares the same two ids, and the two
     * ids never clash with each other.
     */
    public static final int ID_WINDOW_LAYOUT = View.generateViewId();
    public static final int ID_TOOLBAR = View.generateViewId();

    private View                mStatusBackground;
    private View                mNavigationBackground;
    private Toolbar             mToolbar;
    private DrawableView       mFloatingActionButton;

    private boolean             mTouchesDisabled = false;

    public WindowLayout(Context context)
    {
        this(context, null);
    }

    public WindowLayout(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public WindowLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        this(context, attrs, defStyleAttr, 0);
    }

    public WindowLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        setId(ID_WINDOW_LAYOUT);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setWillNotDraw(true);

        setBackground(null);

        // The status bar background
        mStatusBackground = new View(context);
        mStatusBackground.setWillNotDraw(true);
        mStatusBackground.setBackgroundColor(Color.BLACK);
        // Two dp above dialog elevation, so the bar strips draw over dialogs; with no outline
        // provider they cast no shadow.
        mStatusBackground.setZ(UIUtils.dpToPx(StyleGuide.ELEVATION_DP.DIALOG + 2, context));
        mStatusBackground.setOutlineProvider(null);
        addView(mStatusBackground);

        // The navigation bar background
        mNavigationBackground = new View(context);
        mNavigationBackground.setWillNotDraw(true);
        mNavigationBackground.setBackgroundColor(Color.BLACK);
        // Copies the status strip's Z so both bar strips sit on the same layer.
        mNavigationBackground.setZ(mStatusBackground.getZ());
        mNavigationBackground.setOutlineProvider(null);
        addView(mNavigationBackground);

        // The toolbar
        mToolbar = new Toolbar(context);
        mToolbar.setId(ID_TOOLBAR);
        mToolbar.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        addView(mToolbar);

        mFloatingActionButton = new DrawableView(context);
        mFloatingActionButton.setVisibility(GONE);
        mFloatingActionButton.setElevation(UIUtils.dpToPx(StyleGuide.ELEVATION_DP.FLOATING_ACTION, context));
        mFloatingActionButton.setBackgroundColor(Color.BLUE);
        // The oval spans the view's bounds, so the elevation shadow is round, not square.
        mFloatingActionButton.setOutlineProvider(new ViewOutlineProvider()
        {
            @Override
            public void getOutline(View view, Outline outline)
            {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        addView(mFloatingActionButton);
    }

    /**
     * One unit below the bar strips: an overlay at this Z covers the content but stays under the
     * bars. For example, strips at Z 30 give 29.
     */
    public float getOverlayZ()
    {
        return mStatusBackground.getZ() - 1;
    }

    public int getStatusBarColor()
    {
        return UIUtils.getBackgroundColor(mStatusBackground);
    }

    public void setStatusBarColor(int color, boolean animation)
    {
        setBackgroundColorForView(mStatusBackground, color, animation);
    }

    public int getNavigationColor()
    {
        return UIUtils.getBackgroundColor(mNavigationBackground);
    }

    public void setNavigationColor(int color, boolean animation)
    {
        setBackgroundColorForView(mNavigationBackground, color, animation);
    }

    /**
     * The animated path starts a new color animation. The direct path first cancels any running
     * one, or that animator would overwrite the color set here on its next frame.
     */
    private void setBackgroundColorForView(View view, int color, boolean animation)
    {
        if (animation)
        {
            backgroundColorAnimation(view, color).start();
        }
        else
        {
            ObjectAnimator currentAnimation = getBackgroundColorAnimation(view);
            if (currentAnimation != null)
                currentAnimation.cancel();

            view.setBackgroundColor(color);
        }
    }

    /**
     * Only an exact translation of 0 counts as visible, so the toolbar reports hidden during any
     * part of a slide.
     */
    public boolean getToolbarVisible()
    {
        return mToolbar.getTranslationY() == 0;
    }

    public void setToolbarVisible(boolean visible, boolean animation)
    {
        // Hiding moves the toolbar up by max(nav bar height, 56dp + status bar height). For
        // example, at density 2 with a 48 px status bar and a 96 px nav bar: max(96, 112 + 48) =
        // 160, so translationY is -160.
        float translationY = visible ? 0 : -getBarsTranslationMaxY();

        // Only when showing: this puts the toolbar above the full-size children added after it.
        if (visible)
            bringChildToFront(mToolbar);

        if (animation)
            transformAnimation(mToolbar, 0, translationY, 1, 1, 1).start();
        else
        {
            // Stops a running slide first, so it cannot move the toolbar away from the position
            // set below.
            ObjectAnimator currentAnimation = getTransformAnimation(mToolbar);
            if (currentAnimation != null)
                currentAnimation.cancel();

            mToolbar.setTranslationY(translationY);
        }
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    private float getBarsTranslationMaxY()
    {
        Context context = getContext();
        // The layout's context must be an Activity, or this cast throws ClassCastException.
        return Math.max(UIUtils.getNavBarHeight((Activity) context), UIUtils.dpToPxi(56, context) + UIUtils.getStatusBarHeight());
    }

    // Dimensions
    public int getStatusBarHeight()
    {
        return mStatusBackground.getHeight();
    }

    public int getNavigationHeight()
    {
        return mNavigationBackground.getHeight();
    }

    public DrawableView getFloatingActionButton()
    {
        return mFloatingActionButton;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
    {
        // The same Activity cast applies here, so this method also needs an Activity context.
        Activity activity = (Activity) getContext();

        // Status bar depends on the top margin
        final int topMargin = UIUtils.getWindowTopMargin(activity);
        setFrame(mStatusBackground, 0, 0, width, topMargin);

        // Navigation bar
        final int navBarHeight = UIUtils.getNavBarHeight(activity);
        setFrame(mNavigationBackground, 0, height - navBarHeight, width, height);

        // Toolbar
        final int toolbarHeightDp = 56;
        // The toolbar spans the status area plus 56dp. Its extra top padding below pushes its
        // content under the status strip.
        setFrame(mToolbar, 0, 0, width, topMargin + UIUtils.dpToPxi(toolbarHeightDp, activity));
        // The default padding is reset first, so repeated size changes do not add topMargin again
        // and again.
        mToolbar.setDefaultPadding();
        mToolbar.setPadding(mToolbar.getPaddingLeft(), mToolbar.getPaddingTop() + topMargin, mToolbar.getPaddingRight(), mToolbar.getPaddingBottom());

        // FAB
        int bottom = height - UIUtils.getNavBarHeight(activity);
        int fabSize = UIUtils.dpToPxi(56, getContext());
        int margin = UIUtils.dpToPxi(16, getContext());
        // A 56dp square inset 16dp from the right edge and from the top of the nav bar. For
        // example, width 1080, height 2000, nav 100 and density 2 give fabSize 112 and margin 32,
        // so the frame is (936, 1756, 1048, 1868).
        setFrame(mFloatingActionButton, width - fabSize - margin, bottom - fabSize - margin, width - margin, bottom - margin);

        // Set full sized frames for the rest of the children
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            // These four views have their own frames above and are left alone.
            if (child == mStatusBackground || child == mNavigationBackground || child == mToolbar || child == mFloatingActionButton)
                continue;

            setFrame(child, 0, 0, width, height);
        }

        super.onSizeChanged(width, height, oldWidth, oldHeight);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // Configure the system bars appearance and make the navigation bar transparent
        Window window = UIUtils.getWindowForView(this);
        UIUtils.setBarsAppearance(window, WindowInsetsController.APPEARANCE_LOW_PROFILE_BARS);
        window.setNavigationBarColor(Color.TRANSPARENT);
    }

    @Override
    public void onViewAdded(View child)
    {
        super.onViewAdded(child);

        // All children are full sized
        setFrame(child, 0, 0, getWidth(), getHeight());
    }

    public boolean isTouchesDisabled()
    {
        return mTouchesDisabled;
    }

    public void setTouchesDisabled(boolean touchesDisabled)
    {
        mTouchesDisabled = touchesDisabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        // While disabled, every event is intercepted. Children receive none, and a child already
        // in a gesture gets a cancel.
        return mTouchesDisabled || super.onInterceptTouchEvent(event);
    }
}
