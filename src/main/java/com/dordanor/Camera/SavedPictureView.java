/*
 * Stacks bitmaps as full-size RevealImageView layers and prunes layers that are fully revealed.
 * setBitmap adds a new layer on top and animates its radius property from 0 to 1 over 350 ms,
 * pruning when the animation ends. setBitmapWithoutAnimation adds a layer already at radius 1 and
 * prunes immediately. Every child is measured to this view's own size and centered, and the
 * background shows mEmptyColor only while no children remain.
 */
package com.dordanor.Camera;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

import com.dordanor.Views.UIUtils;

public class SavedPictureView extends ViewGroup
{

	/**
	 * Background color used only when there are no children; applied by collectUnusedImageViews
	 * and by setEmptyColor.
	 */
	private int mEmptyColor;

	public SavedPictureView(Context context)
	{
		this(context, null);
	}

	public SavedPictureView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public SavedPictureView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		this(context, attrs, defStyleAttr, 0);
	}

	public SavedPictureView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		// Runs with no children yet, so this just sets the background to mEmptyColor at its
		// default value.
		collectUnusedImageViews();
	}

	public void setBitmap(Bitmap bitmap)
	{
		RevealImageView image = new RevealImageView(getContext());
		image.setBitmap(bitmap);
		// addView appends, so the new layer is the last child and is drawn over the older ones.
		addView(image);
		ObjectAnimator animator = ObjectAnimator.ofFloat(image, "radius", 0, 1);
		animator.setDuration(350);
		animator.setInterpolator(new AccelerateInterpolator());
		animator.addListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animator)
			{

			}

			@Override
			public void onAnimationEnd(Animator animator)
			{
				// Not run on cancel, so a cancelled reveal leaves all layers in place until the
				// next prune.
				collectUnusedImageViews();
			}

			@Override
			public void onAnimationCancel(Animator animator)
			{

			}

			@Override
			public void onAnimationRepeat(Animator animator)
			{

			}
		});
		animator.start();
	}

	public void setBitmapWithoutAnimation(Bitmap bitmap)
	{
		RevealImageView image = new RevealImageView(getContext());
		image.setBitmap(bitmap);
		// Radius 1 marks the layer as fully revealed from the start, so the prune below may remove
		// the older layers under it.
		image.setRadius(1);
		addView(image);
		collectUnusedImageViews();
	}

	/**
	 * Removes every child before the last one whose radius has reached 1; e.g. children [A r=1, B
	 * r=1, C r=0.4] leave only C. The last child is kept even when fully revealed, and the loop
	 * bound is re-read after each removal.
	 */
	private void collectUnusedImageViews()
	{
		//do not remove last image view
		for (int i = 0; i < getChildCount() - 1; i++)
		{
			View child = getChildAt(i);
			if (child instanceof RevealImageView)
			{
				RevealImageView revealView = (RevealImageView) child;
				if (revealView.getRadius() >= 1)
				{
					removeViewAt(i);
					i--; //re-check modified index
				}
			}
		}

		if (getChildCount() > 0)
			setBackground(null);
		else
			setBackgroundColor(mEmptyColor);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();

		// Every child gets exactly the size this view measured for itself, whatever the child asks
		// for.
		int wSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int hSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++)
		{
			getChildAt(i).measure(wSpec, hSpec);
		}
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b)
	{
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			UIUtils.layoutCenterInParent(child);
		}
	}

	public int getEmptyColor()
	{
		return mEmptyColor;
	}

	public void setEmptyColor(int emptyColor)
	{
		// While children exist the new color is only stored; it takes effect when a later prune
		// finds the view empty.
		if (mEmptyColor != emptyColor)
		{
			mEmptyColor = emptyColor;
			if (getChildCount() == 0)
				setBackgroundColor(mEmptyColor);
		}
	}
}
