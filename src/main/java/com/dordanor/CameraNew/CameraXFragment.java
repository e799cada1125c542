package com.dordanor.CameraNew;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.dordanor.Application;
import com.dordanor.Camera.CaptureIndicatorDrawable;
import com.dordanor.Camera.QuadPostProcessor;
import com.dordanor.Camera.SavedPictureView;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.base.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The camera screen's views: a toolbar, the preview, the bottom bar with the shutter and the
 * thumbnail of the last picture. The container owns the camera: it makes the preview view, fills
 * the toolbar and the bar's left button, and takes the pictures.
 *
 * The onboarding demo calls onCreateView, onStart and onStop directly on a fragment that is never
 * attached, so the views here only use the inflater's context.
 */
public class CameraXFragment extends Fragment
{
	public interface CameraXFragmentContainer
	{
		View createPreviewView();

		void setupToolbar(Toolbar toolbar);

		boolean isDemoMode();

		/**
		 * bottomBar holds the FrameLayout R.id.bar_left.
		 */
		void setupBottomBarLeftBtn(ViewGroup bottomBar);

		/**
		 * May be null: the pictures are then not post-processed.
		 */
		QuadPostProcessor getPostProcessor();

		/**
		 * Returns whether a picture can be taken now.
		 */
		boolean prepareCapture();

		void capture();

		void abortCapture();
	}

	private static final long QUADS_POLL_MS = 100;
	private static final String PREF_FANCY_ANIM = "FancyAnim";

	private CameraXFragmentContainer mContainer;
	CameraFancyAnimationView mCameraFancyAnimationView;
	private View mShutterButton;
	private View mThumbnailView;
	private SavedPictureView mSavedPictureView;
	private CaptureIndicatorDrawable mCaptureIndicator;
	private ObjectAnimator mShutterHint;
	private boolean mCapturePending;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public CameraXFragment()
	{
	}

	public CameraXFragment(CameraXFragmentContainer container)
	{
		mContainer = container;
	}

	public void setFragmentContainer(CameraXFragmentContainer container)
	{
		mContainer = container;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Context context = inflater.getContext();
		View root = inflater.inflate(R.layout.camerax_fragment, container, false);

		Toolbar toolbar = root.findViewById(R.id.toolbar);
		toolbar.getLayoutParams().height = toolbar.getDefaultHeight();
		mContainer.setupToolbar(toolbar);

		FrameLayout previewContainer = root.findViewById(R.id.preview_container);
		previewContainer.addView(mContainer.createPreviewView(), 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		mCameraFancyAnimationView = new CameraFancyAnimationView(context);
		previewContainer.addView(mCameraFancyAnimationView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		mContainer.setupBottomBarLeftBtn((ViewGroup) root.findViewById(R.id.bottom_bar));

		mShutterButton = root.findViewById(R.id.shutter);
		mShutterButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onShutter();
			}
		});

		mThumbnailView = root.findViewById(R.id.thumbnail);
		mSavedPictureView = root.findViewById(R.id.saved_picture);
		mSavedPictureView.setEmptyColor(StyleGuide.COLOR.SEPARATOR);
		mCaptureIndicator = new CaptureIndicatorDrawable();
		((ImageView) root.findViewById(R.id.capture_indicator)).setImageDrawable(mCaptureIndicator);
		return root;
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// A picture asked for and not delivered yet is dropped.
		if (mCapturePending)
		{
			mCapturePending = false;
			mContainer.abortCapture();
		}
		if (mCaptureIndicator != null)
			mCaptureIndicator.setIndicatorState(CaptureIndicatorDrawable.State.Off, false);
	}

	private void onShutter()
	{
		if (!mContainer.prepareCapture())
			return;

		animateShutterHint(false);
		mCaptureIndicator.setIndicatorState(CaptureIndicatorDrawable.State.Processing, true);
		mCapturePending = true;
		mContainer.capture();
	}

	/**
	 * The view the last picture shows in. A tap on it is the container's to handle.
	 */
	public View getThumbnailView()
	{
		return mThumbnailView;
	}

	public void setCameraEnabled(boolean enabled)
	{
		if (mShutterButton == null)
			return;
		mShutterButton.setEnabled(enabled);
		mShutterButton.setAlpha(enabled ? 1f : 0.4f);
	}

	/**
	 * The device's rotation in degrees (0, 90, 180, 270): the thumbnail and the animation's picture
	 * turn the other way, so they stay upright.
	 */
	public void setOrientation(int orientation)
	{
		if (mCameraFancyAnimationView != null)
			mCameraFancyAnimationView.setPictureRotation(orientation);
		if (mThumbnailView != null)
		{
			// The shorter way round, so 270 to 0 turns a quarter, not three.
			float delta = (-orientation - mThumbnailView.getRotation()) % 360;
			if (delta > 180)
				delta -= 360;
			else if (delta < -180)
				delta += 360;
			mThumbnailView.animate().rotationBy(delta).setDuration(250).start();
		}
	}

	/**
	 * Pulses the shutter to show that a picture can be taken now.
	 */
	public void animateShutterHint(boolean animate)
	{
		if (mShutterHint != null)
		{
			mShutterHint.cancel();
			mShutterHint = null;
		}
		if (mShutterButton == null)
			return;
		mShutterButton.setScaleX(1f);
		mShutterButton.setScaleY(1f);
		if (animate)
		{
			mShutterHint = ObjectAnimator.ofPropertyValuesHolder(mShutterButton,
					PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.15f),
					PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.15f));
			mShutterHint.setDuration(500);
			mShutterHint.setRepeatMode(ValueAnimator.REVERSE);
			mShutterHint.setRepeatCount(ValueAnimator.INFINITE);
			mShutterHint.start();
		}
	}

	public void closeFancyAnim()
	{
		if (mCameraFancyAnimationView != null)
			mCameraFancyAnimationView.close();
	}

	/**
	 * Back waits while the animation runs.
	 */
	public boolean onBackPressed()
	{
		return mCameraFancyAnimationView != null && mCameraFancyAnimationView.isAnimRunning();
	}

	/**
	 * A picture is saved in the album: it goes into the thumbnail. A captured one plays the
	 * animation in the demo or when the FancyAnim preference is set, and one from an app that shoots
	 * one photo per picture is post-processed. onCompletion runs after the animation, or at once.
	 */
	public void onPictureTaken(File file, Runnable onCompletion, boolean isCaptured)
	{
		mCapturePending = false;
		Bitmap thumbnail = decodeThumbnail(file);
		if (thumbnail != null)
			mSavedPictureView.setBitmap(thumbnail);
		mCaptureIndicator.setIndicatorState(CaptureIndicatorDrawable.State.Finishing, true);

		QuadPostProcessor postProcessor = isCaptured && Application.get().getResources().getBoolean(R.bool.shootingJustOne)
				? mContainer.getPostProcessor() : null;
		boolean fancyAnim = mContainer.isDemoMode() || Library.getDefaultUserPrefs().getBoolean(PREF_FANCY_ANIM, false);
		if (isCaptured && fancyAnim)
			mCameraFancyAnimationView.start(postProcessor != null, onCompletion);
		else if (onCompletion != null)
			onCompletion.run();

		if (postProcessor != null)
			postProcessWhenDetected(postProcessor, file);
	}

	/**
	 * The album processor writes the picture's quads file once it found its photo; the photo is
	 * then post-processed. Without a photo the animation just closes.
	 */
	private void postProcessWhenDetected(final QuadPostProcessor postProcessor, final File file)
	{
		String path = file.getAbsolutePath();
		final File quadsFile = new File(path.substring(0, path.lastIndexOf('.')) + AnnotatedQuad.QUADS_SUFFIX);
		mHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (mThumbnailView == null || !mThumbnailView.isAttachedToWindow())
					return;
				List<AnnotatedQuad> quads = new ArrayList<>();
				if (!AnnotatedQuad.quadsFromFile(quadsFile, quads, null))
				{
					mHandler.postDelayed(this, QUADS_POLL_MS);
					return;
				}
				if (quads.isEmpty())
					closeFancyAnim();
				else
					postProcessor.processQuad(quads.get(0), quads.get(0), true);
			}
		}, QUADS_POLL_MS);
	}

	/**
	 * A copy of the picture at about twice the thumbnail's size.
	 */
	private Bitmap decodeThumbnail(File file)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		int target = 2 * mThumbnailView.getLayoutParams().width;
		int sampleSize = 1;
		while (Math.min(options.outWidth, options.outHeight) / (sampleSize * 2) >= target)
			sampleSize *= 2;
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}
}
