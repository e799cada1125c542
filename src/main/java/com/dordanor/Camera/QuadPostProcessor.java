/*
 * Runs a quad through subclass-defined post-processing once its extracted image exists on disk,
 * then reports the outcome to a QuadProcessingListener on the main thread. processQuad stores the
 * margins and shows the subclass's processing overlay. It then waits by re-posting itself every 50
 * ms on the main looper until the extracted JPEG or its thumbnail appears. The bitmap load and
 * processInternal run on a new background thread. The result comes back through mMainHandler,
 * which swaps the overlay and calls either onPostProcessingCompleted or showError.
 */
package com.dordanor.Camera;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordanor.Application;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Core.Algo;
import com.dordanor.Utilities.StringsLocalizer;

import java.io.File;
import java.util.Arrays;

public abstract class QuadPostProcessor
{
	protected final QuadProcessingListener mQuadProcessingListener;

	private final boolean mShouldShowPostProcessingView;
	/**
	 * Set by each processQuad call before processing starts, so subclasses can read it in
	 * processInternal; it is null when the margin-less overload is used.
	 */
	protected int[] mPhotoMargins;
	/**
	 * Bound to the main looper, so every retry and every listener callback below runs on the UI
	 * thread, whichever thread posted it.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	public interface QuadProcessingListener
	{
		void onPostProcessingCompleted(boolean success);
		void showError(AnnotatedQuad originalQuad);
		void setOverlayView(View view);
	}

	public QuadPostProcessor(QuadProcessingListener quadProcessingListener, boolean shouldShowPostProcessingView)
	{
		mShouldShowPostProcessingView = shouldShowPostProcessingView;
		mQuadProcessingListener = quadProcessingListener;
	}

	public void processQuad(AnnotatedQuad quad, AnnotatedQuad originalQuad, boolean showProcessingView)
	{
		processQuad(quad, null, originalQuad, showProcessingView);
	}
	
	public void processQuad(AnnotatedQuad quad, int[] photoMargins, AnnotatedQuad originalQuad, boolean showProcessingView)
	{
		if(photoMargins != null)
		{
			Log.i("QuadPostProcessor", "Processing quad with margins : " + Arrays.toString(photoMargins));
		}
		
		mPhotoMargins = photoMargins;
		
		// The overlay is installed synchronously on the caller's thread before any waiting, so it
		// is visible while the extracted file is still missing.
		View processingView = getProcessingView(showProcessingView);
		
		mQuadProcessingListener.setOverlayView(processingView);
		actuallyProcessQuad(quad, originalQuad);
	}

	private void actuallyProcessQuad(final AnnotatedQuad quad, final AnnotatedQuad originalQuad)
	{
		final File extractedFile = new File(quad.getExtractedFile());
		// The thumbnail path comes from text replacement, e.g. /photos/a.jpg becomes
		// /photos/a_thumb2.jpg; a path without .jpg gives the same path as extractedFile.
		final File extractedFileThumb = new File(quad.getExtractedFile().replace(".jpg", "_thumb2.jpg"));

		// Neither file exists yet, so the check is posted again in 50 ms on the main thread; there
		// is no retry limit, so this repeats until one of them appears.
		if (!extractedFile.exists() && !extractedFileThumb.exists())
		{
			mMainHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					actuallyProcessQuad(quad, originalQuad);
				}
			}, 50);

			return;
		}

		Runnable action = new Runnable()
		{

			@Override
			public void run()
			{
				Bitmap bitmap;
				// The thumbnail is preferred when both files exist.
				if (extractedFileThumb.exists()) {
					bitmap = Algo.loadBitmap(extractedFileThumb);
				} else {
					bitmap = Algo.loadBitmap(extractedFile);
				}
				// A null bitmap restarts the whole check from the main thread after 50 ms rather
				// than retrying on this worker thread.
				if (bitmap == null)
				{
					mMainHandler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							actuallyProcessQuad(quad, originalQuad);
						}
					}, 50);

					return;
				}

				// Runs on the worker thread, so processInternal must not touch views.
				final boolean processSuccess = processInternal(quad);

				mMainHandler.post(new Runnable()
				{

					@Override
					public void run()
					{

						// Sent before the result branch, so it goes out on success and on failure
						// alike.
						LocalBroadcastManager.getInstance(Application.get()).sendBroadcast(new Intent("CameraFancyAnimationView.CameraResume"));

						if (processSuccess)
						{
							if (mShouldShowPostProcessingView)
							{
								View resultView = getPostProcessedView(quad);
								mQuadProcessingListener.setOverlayView(resultView);

								// With a non-null result view, completion is not reported here and
								// that view stays as the overlay.
								if(resultView == null)
								{
									mQuadProcessingListener.onPostProcessingCompleted(true);
								}
							}
							else
							{
								mQuadProcessingListener.onPostProcessingCompleted(true);
								mQuadProcessingListener.setOverlayView(null);
							}
						}
						else
						{
							mQuadProcessingListener.setOverlayView(null);
							mQuadProcessingListener.showError(originalQuad);
						}
					}
				});
			}
		};

		new Thread(action).start();
	}
	
	/**
	 * Static and independent of any processor instance; as with any AlertDialog, the context must
	 * be able to host a dialog and the call belongs on the main thread.
	 */
	public static void showGenericError(Context context)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setMessage(StringsLocalizer.localize("Something went wrong, please try again later."))
				.setPositiveButton(StringsLocalizer.Localize("OK"), null)
				.show();
	}

	protected abstract View getProcessingView(boolean showProcessingView);

	protected abstract boolean processInternal(AnnotatedQuad quad);

	protected abstract View getPostProcessedView(AnnotatedQuad quad);
}
