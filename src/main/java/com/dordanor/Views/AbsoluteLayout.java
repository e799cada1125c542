package com.dordanor.Views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

/**
 * Places each child at the frame given by setFrame, whatever its layout params say. A child
 * without a frame is not laid out. Subclasses compute their frames in recalculateFrames, which
 * runs whenever the layout's size changes.
 */
public class AbsoluteLayout extends ViewGroup
{
    private final HashMap<View, Rect> mFrames = new HashMap<>();
    private final HashMap<View, ObjectAnimator> mBackgroundColorAnimations = new HashMap<>();
    private final HashMap<View, ObjectAnimator> mTransformAnimations = new HashMap<>();

    public AbsoluteLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Places the child at left, top, right, bottom (in this layout's coordinates). The child is
     * measured and laid out at once, so its new position can be read right after.
     */
    public void setFrame(View child, int left, int top, int right, int bottom)
    {
        mFrames.put(child, new Rect(left, top, right, bottom));
        measureToFrame(child, mFrames.get(child));
        child.layout(left, top, right, bottom);
    }

    public void recalculateFrames()
    {
        recalculateFrames(getWidth(), getHeight());
    }

    /** Sets the children's frames for a layout of this size. */
    protected void recalculateFrames(int width, int height)
    {
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
    {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        recalculateFrames(width, height);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            Rect frame = mFrames.get(child);
            if (frame != null && child.getVisibility() != GONE)
                measureToFrame(child, frame);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            Rect frame = mFrames.get(child);
            if (frame != null && child.getVisibility() != GONE)
                child.layout(frame.left, frame.top, frame.right, frame.bottom);
        }
    }

    private static void measureToFrame(View child, Rect frame)
    {
        child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, frame.width()), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.max(0, frame.height()), MeasureSpec.EXACTLY));
    }

    @Override
    public void onViewRemoved(View child)
    {
        super.onViewRemoved(child);
        mFrames.remove(child);
    }

    // Animations: at most one of each kind runs per view; starting another cancels it.

    /** An animation of the view's background from its current colour to color; not yet started. */
    public ObjectAnimator backgroundColorAnimation(View view, int color)
    {
        ObjectAnimator animator = ObjectAnimator.ofArgb(view, "backgroundColor", UIUtils.getBackgroundColor(view), color);
        track(mBackgroundColorAnimations, view, animator);
        return animator;
    }

    /** The background colour animation of the view that has not ended yet, or null. */
    public ObjectAnimator getBackgroundColorAnimation(View view)
    {
        return mBackgroundColorAnimations.get(view);
    }

    /** An animation of the view to this translation, scale and alpha; not yet started. */
    public Animator transformAnimation(View view, float translationX, float translationY, float scaleX, float scaleY, float alpha)
    {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_X, translationX),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, translationY),
                PropertyValuesHolder.ofFloat(View.SCALE_X, scaleX),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, scaleY),
                PropertyValuesHolder.ofFloat(View.ALPHA, alpha));
        track(mTransformAnimations, view, animator);
        return animator;
    }

    /** The transform animation of the view that has not ended yet, or null. */
    public ObjectAnimator getTransformAnimation(View view)
    {
        return mTransformAnimations.get(view);
    }

    private static void track(final HashMap<View, ObjectAnimator> animations, final View view, final ObjectAnimator animator)
    {
        ObjectAnimator previous = animations.put(view, animator);
        if (previous != null)
            previous.cancel();

        animator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                if (animations.get(view) == animator)
                    animations.remove(view);
            }
        });
    }
}
