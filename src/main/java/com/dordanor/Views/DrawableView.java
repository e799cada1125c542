/*
 * Holds one drawable and measures to its intrinsic size plus padding. On each draw it fits the
 * drawable into the padded content area by the scale type, or stretches it there when the drawable
 * has no positive intrinsic size. The view registers as the drawable's callback and accepts it in
 * verifyDrawable, so the drawable's own invalidations redraw the view. Factory methods build plain
 * icon views and padded, clickable icon buttons from IconFactory icons.
 */
package com.dordanor.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.dordanor.Utilities.IconFactory;

/**
 * Shows one drawable inside its padding, placed by a scale type (centred at its own size by
 * default). Wraps the drawable's size plus padding.
 */
public class DrawableView extends View
{
    private Drawable mDrawable;
    private UIUtils.ScaleType mScaleType = UIUtils.ScaleType.Center;
    private boolean mFadeOut = false;
    /**
     * Reused on every draw instead of allocating a rectangle per frame.
     */
    private final Rect mContentRect = new Rect();

    public DrawableView(Context context)
    {
        this(context, null);
    }

    public DrawableView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public static DrawableView createWithIcon(Context context, String icon, int color)
    {
        DrawableView view = new DrawableView(context);
        view.setDrawable(IconFactory.getIconDrawable(icon, color));
        return view;
    }

    public static DrawableView createCloseButton(Context context, int color)
    {
        // Built as a DrawableViewAction, so the close button is padded, clickable and has a touch
        // ripple.
        DrawableView view = new DrawableViewAction(context);
        view.setDrawable(IconFactory.getIconDrawable("navigation/close", color));
        return view;
    }

    /** A toolbar icon button in the title colour; dark selects the touch ripple for light backgrounds. */
    public static DrawableView createIconButton(Context context, boolean dark, String icon)
    {
        DrawableView view = new DrawableViewAction(context);
        view.setDrawable(IconFactory.getIconDrawable(icon, StyleGuide.COLOR.TITLE));
        // Replaces the background that DrawableViewAction set, so the ripple follows the dark
        // flag.
        view.setBackground(StyleGuide.createTouchIndicator(dark));
        return view;
    }

    /** A back arrow button, found by its id UIUtils.BACK_VIEW_ID. */
    public static DrawableView createBackButton(Context context, boolean dark)
    {
        DrawableView view = createIconButton(context, dark, "navigation/back");
        view.setId(UIUtils.BACK_VIEW_ID);
        return view;
    }

    public Drawable getDrawable()
    {
        return mDrawable;
    }

    public void setDrawable(Drawable drawable)
    {
        // Detaching the old drawable's callback stops it from invalidating this view after it has
        // been replaced.
        if (mDrawable != null)
            mDrawable.setCallback(null);
        mDrawable = drawable;
        if (drawable != null)
            drawable.setCallback(this);
        // A layout is requested because the new drawable's intrinsic size, and with it the
        // measured size, may differ.
        requestLayout();
        invalidate();
    }

    public void setBitmap(Bitmap bitmap)
    {
        setDrawable(bitmap != null ? new BitmapDrawable(getResources(), bitmap) : null);
    }

    public void setScaleType(UIUtils.ScaleType scaleType)
    {
        mScaleType = scaleType;
        invalidate();
    }

    /** When set, the view fades while pressed, as touch feedback. */
    public void setFadeOut(boolean fadeOut)
    {
        mFadeOut = fadeOut;
    }

    /** Puts a filled circle of this colour behind the drawable. */
    public void addCircleAround(int color)
    {
        // This replaces any earlier background, including the touch ripple of a
        // DrawableViewAction.
        setBackground(new ColorCircleDrawable(color));
    }

    @Override
    public void setPressed(boolean pressed)
    {
        super.setPressed(pressed);
        // The view drops to 0.4 alpha while pressed and returns to 1 on release. Without fade-out,
        // the alpha is left untouched.
        if (mFadeOut)
            setAlpha(pressed ? 0.4f : 1f);
    }

    @Override
    protected boolean verifyDrawable(Drawable who)
    {
        return who == mDrawable || super.verifyDrawable(who);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = getPaddingLeft() + getPaddingRight();
        int height = getPaddingTop() + getPaddingBottom();
        if (mDrawable != null)
        {
            // A negative intrinsic size counts as 0. For example, a 24x24 drawable with 12px
            // padding on each side asks for 48x48, which resolveSize caps under an AT_MOST spec
            // and replaces under an EXACTLY spec.
            width += Math.max(0, mDrawable.getIntrinsicWidth());
            height += Math.max(0, mDrawable.getIntrinsicHeight());
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (mDrawable == null)
            return;

        mContentRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        // Drawables without a positive intrinsic size, such as plain colours, are stretched over
        // the whole content rectangle instead.
        if (mDrawable.getIntrinsicWidth() > 0 && mDrawable.getIntrinsicHeight() > 0)
            UIUtils.scaleInRect(mContentRect, mDrawable, mScaleType);
        else
            mDrawable.setBounds(mContentRect);
        mDrawable.draw(canvas);
    }

    /** An icon button: padded to a 48dp touch target around a 24dp icon, with a touch ripple. */
    public static class DrawableViewAction extends DrawableView
    {
        public DrawableViewAction(Context context)
        {
            super(context);
            // 12dp on every side adds 24dp to the drawable's size in each direction.
            int padding = UIUtils.dpToPxi(12, context);
            setPadding(padding, padding, padding, padding);
            setBackground(StyleGuide.createTouchIndicator(true));
            setClickable(true);
        }
    }
}
