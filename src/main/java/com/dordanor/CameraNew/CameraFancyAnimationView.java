package com.dordanor.CameraNew;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordanor.Application;
import com.dordanor.Camera.FancyProgressDrawable;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Views.StyleGuide;

/**
 * Covers the camera preview after a shot with the scissors animation (FancyProgressDrawable) while
 * the shot's photos are cut out. The camera is paused meanwhile and resumes on the local broadcast
 * BROADCAST_CAMERA_RESUME: the post-processor sends it when it waits for one, otherwise this view
 * sends it once the animation has run its course.
 */
public class CameraFancyAnimationView extends View
{
	public static final String BROADCAST_CAMERA_RESUME = "CameraFancyAnimationView.CameraResume";
	/**
	 * One trace of the rectangle, the first half of the drawable's loop.
	 */
	private static final long ANIM_DURATION_MS = 3500;

	private final FancyProgressDrawable mDrawable;
	private boolean mAnimRunning;
	private Runnable mOnEnd;
	private int mDemoStage = -1;

	private final Runnable mEndAnimation = new Runnable()
	{
		@Override
		public void run()
		{
			LocalBroadcastManager.getInstance(Application.get()).sendBroadcast(new Intent(BROADCAST_CAMERA_RESUME));
		}
	};

	private final BroadcastReceiver mCameraResumeReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Runnable onEnd = mOnEnd;
			close();
			if (mDemoStage >= 0)
			{
				EventLogger.logEvent("ONBOARD_FANCY_ANIM_DONE", "Stage", mDemoStage + 1);
			}
			if (onEnd != null)
			{
				onEnd.run();
			}
		}
	};

	public CameraFancyAnimationView(Context context)
	{
		super(context);
		mDrawable = new FancyProgressDrawable(context);
		mDrawable.setCallback(this);
		setBackgroundColor(StyleGuide.COLOR.POPUP_BACKGROUND);
		// Taps during the animation must not reach the preview or its shutter.
		setClickable(true);
		setVisibility(View.GONE);
	}

	public boolean isAnimRunning()
	{
		return mAnimRunning;
	}

	/**
	 * The onboarding demo's stage, -1 outside the demo.
	 */
	public void setDemoStage(int stage)
	{
		mDemoStage = stage;
	}

	/**
	 * The picture turns against the device, so it stays upright for the user.
	 */
	public void setPictureRotation(int orientation)
	{
		mDrawable.setRotation(-orientation);
	}

	/**
	 * Shows the animation. Without waitForProcessing it ends by itself and sends the camera resume
	 * broadcast; either way onEnd runs when that broadcast arrives.
	 */
	public void start(boolean waitForProcessing, Runnable onEnd)
	{
		close();
		mOnEnd = onEnd;
		mAnimRunning = true;
		LocalBroadcastManager.getInstance(Application.get()).registerReceiver(mCameraResumeReceiver, new IntentFilter(BROADCAST_CAMERA_RESUME));
		setVisibility(View.VISIBLE);
		mDrawable.setAnimating(true);
		invalidate();
		if (!waitForProcessing)
		{
			postDelayed(mEndAnimation, ANIM_DURATION_MS);
		}
	}

	/**
	 * Hides the animation without resuming the camera or running onEnd.
	 */
	public void close()
	{
		removeCallbacks(mEndAnimation);
		if (mAnimRunning)
		{
			LocalBroadcastManager.getInstance(Application.get()).unregisterReceiver(mCameraResumeReceiver);
		}
		mAnimRunning = false;
		mOnEnd = null;
		mDrawable.setAnimating(false);
		setVisibility(View.GONE);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		int width = mDrawable.getIntrinsicWidth();
		int height = mDrawable.getIntrinsicHeight();
		int left = (getWidth() - width) / 2;
		int top = (getHeight() - height) / 2;
		mDrawable.setBounds(left, top, left + width, top + height);
		mDrawable.draw(canvas);
		// The drawable follows the clock but doesn't ask for frames itself.
		if (mAnimRunning)
		{
			postInvalidateOnAnimation();
		}
	}
}
