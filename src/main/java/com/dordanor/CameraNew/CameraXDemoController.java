/*
 * Drives a CameraXFragment in demo mode, where a VideoView plays a bundled asset video in place of
 * the live preview and a capture copies a matching JPEG asset into a cache album. The controller
 * forwards its lifecycle to the fragment by hand and supplies the preview view, toolbar label and
 * capture decisions through CameraXFragmentContainer. A capture is gated by prepareCapture and
 * delayed 650 ms so that abortCapture or a newer capture can cancel it. It then saves the photo,
 * hands it to the fragment and runs detection on a worker thread. mSeekTo and mTookPhoto carry the
 * playback position and the one-photo-per-video state between these callbacks.
 */
package com.dordanor.CameraNew;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.Camera.QuadPostProcessor;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Album;
import com.dordanor.Content.Library;
import com.dordanor.Controller;
import com.dordanor.Core.FileUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.Label;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

public class CameraXDemoController extends Controller implements CameraXFragment.CameraXFragmentContainer
{
	/**
	 * Not attached through a fragment manager: willAppear, willDisappear and createView call its
	 * lifecycle methods directly.
	 */
	private final CameraXFragment mFragment;
	private long mCaptureStart;

	private Label mDemoStageLabel;
	/**
	 * Stays -1 until setDemoStage is called; capture logs mDemoStage + 1.
	 */
	private int mDemoStage = -1;
	/**
	 * Read once from resources; the stage label is shown only when this exceeds 1.
	 */
	private final int mDemoStageCount = Application.get().getResources().getInteger(R.integer.demoStageCount);

	private VideoView mVideoView;
	private final File mDemoAlbumFile;
	private final MediaPlayer.OnPreparedListener mVideoPreparedListener = new MediaPlayer.OnPreparedListener()
	{
		@Override
		public void onPrepared(final MediaPlayer mp)
		{
			// Resumes at the position saved by onPause, or at 0 for a freshly prepared video; at 0
			// it plays for 100 ms and then pauses, leaving the opening frames on screen until
			// playVideo.
			mp.seekTo(mSeekTo);
			mp.start();
			if (mSeekTo == 0)
			{
				mVideoView.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							mp.pause();
						}
						catch (IllegalStateException e)
						{
							Log.w("CameraXDemoController", "Can't pause media player " + e.getMessage());
						}
					}
				}, 100);
			}
		}
	};
	private String mVideoPath;

	private boolean mTookPhoto = false;
	private int mSeekTo = 0;

	public CameraXDemoController(BaseActivity activity)
	{
		super(activity);

		mFragment = new CameraXFragment(this);
		// Cache directory that receives demo photos; a failure to create it is only logged.
		mDemoAlbumFile = new File(activity.getCacheDir().getAbsolutePath() + "/album_demo/");
		if (!mDemoAlbumFile.exists())
		{
			if (!mDemoAlbumFile.mkdirs())
			{
				Log.w(getClass().getSimpleName(), "Unable to create demo album directory");
			}
		}
	}

	@Override
	public void willAppear()
	{
		super.willAppear();

		mFragment.onStart();
	}

	@Override
	public void willDisappear()
	{
		super.willDisappear();
		mFragment.onStop();
	}

	@Override
	protected View createView()
	{
		View view = mFragment.onCreateView(LayoutInflater.from(getActivity()), null, null);
		view.setPadding(0, UIUtils.getStatusBarHeight(), 0, UIUtils.getNavBarHeight(getActivity()));
		return view;
	}

	public boolean isFancyAnimRunning()
	{
		return mFragment.mCameraFancyAnimationView != null
				&& mFragment.mCameraFancyAnimationView.isAnimRunning();
	}

	public void setDemoStage(int stage)
	{
		mDemoStage = stage;

		// E.g. with 3 stages, stage 1 shows "Demo - part 2/3"; a single-stage demo or an
		// out-of-range stage hides the label, and INVISIBLE keeps its space in the toolbar.
		if (mDemoStageCount > 1 && stage < mDemoStageCount)
		{
			if (mDemoStageLabel != null)
			{
				mDemoStageLabel.setVisibility(View.VISIBLE);
				mDemoStageLabel.setText(StringsLocalizer.localize("Demo - part %d/%d", mDemoStage + 1, mDemoStageCount));
			}
		}
		else if (mDemoStageLabel != null)
		{
			mDemoStageLabel.setVisibility(View.INVISIBLE);
		}

		// The animation view may not exist yet, in which case only the label and mDemoStage
		// change.
		if (mFragment.mCameraFancyAnimationView != null)
		{
			mFragment.mCameraFancyAnimationView.setDemoStage(stage);
		}
	}

	public void prepareVideo(String videoPath)
	{
		// Resets playback state for a new video: seek back to 0, no photo taken yet, shutter hint
		// off. mVideoView must already exist from createPreviewView. If the asset cannot be
		// resolved to a file path, the previous video source stays in place.
		mSeekTo = 0;
		mVideoPath = videoPath;
		String videoFilePath = FileUtils.pathForAsset(videoPath, getActivity());

		mFragment.animateShutterHint(false);
		mTookPhoto = false;

		if (videoFilePath == null)
		{
			return;
		}

		Uri videoFileUri = Uri.parse("file://" + videoFilePath);
		mVideoView.setVideoURI(videoFileUri);
	}

	public void stopVideo()
	{
		mVideoView.stopPlayback();
	}

	public void playVideo()
	{
		mVideoView.start();

		// The shutter hint appears 3 s after start, the same 3000 ms mark that prepareCapture
		// waits for.
		mVideoView.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				mFragment.animateShutterHint(true);
			}
		}, 3000);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saved so the next onPrepared resumes here instead of at the beginning.
		mSeekTo = mVideoView.getCurrentPosition();
	}

	/* CameraXFragmentContainer overrides */

	@Override
	public boolean isDemoMode()
	{
		return true;
	}

	@Override
	public View createPreviewView()
	{
		mVideoView = new VideoView(getActivity());
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				// On completion the video loops from 3 s rather than from 0; the SEEK_CLOSEST
				// overload needs API 26, so older versions fall back to VideoView.seekTo.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				{
					mp.seekTo(3000, MediaPlayer.SEEK_CLOSEST);
				}
				else
				{
					mVideoView.seekTo(3000);
				}
				mp.start();
			}
		});
		mVideoView.setOnPreparedListener(mVideoPreparedListener);
		return mVideoView;
	}

	@Override
	public void setupToolbar(Toolbar toolbar)
	{
		mDemoStageLabel = new Label(getActivity());
		mDemoStageLabel.setStyle(StyleGuide.Style.H5);
		mDemoStageLabel.setColor(StyleGuide.COLOR.PRIMARY);
		toolbar.setCenterView(mDemoStageLabel);
	}

	@Override
	public void setupBottomBarLeftBtn(ViewGroup viewGroup)
	{

	}

	@Override
	public QuadPostProcessor getPostProcessor()
	{
		// Returns null, so no QuadPostProcessor is supplied in demo mode.
		return null;
	}

	@Override
	public boolean prepareCapture() //true => capture
	{
		// Capture is allowed only while the video plays, only before this video has produced a
		// photo, and only after its 3000 ms mark; e.g. at 2500 ms it returns false and at 3200 ms
		// true.
		if (!mVideoView.isPlaying())
		{
			return false;
		}

		if (mTookPhoto)
		{
			return false;
		}

		return mVideoView.getCurrentPosition() > 3000;
	}

	@Override
	public void capture()
	{
		// Each request records its own start time; the delayed runnable compares it with
		// mCaptureStart to detect an abort or a newer request.
		final long start = System.currentTimeMillis();
		mCaptureStart = start;

		mVideoView.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// E.g. a capture at t=1000 and another at t=1300 set mCaptureStart to 1300. The
				// first runnable fires at 1650 with 350 ms elapsed and returns. The second fires
				// at 1950 with 650 ms elapsed and a matching start, so it proceeds. abortCapture
				// sets 0, which stops any pending request.
				if (mCaptureStart == 0 || System.currentTimeMillis() - mCaptureStart < 600)
				{
					return; //aborted or too soon
				}

				if (start != mCaptureStart)
				{
					return; //superseded by a newer capture request
				}

				// Set before the copy, so even a failed save blocks further captures until
				// prepareVideo runs again.
				mTookPhoto = true;

				// The photo asset shares the video's asset path, with .mp4 replaced by .jpg.
				String drawableDemoPath = mVideoPath.replace(".mp4", ".jpg");
				final File picFile = Library.newPhotoFile(mDemoAlbumFile);
				try
				{
					InputStream in = getActivity().getAssets().open(drawableDemoPath);
					// The asset is streamed into a temp file and then copied to the new album file
					// by FileUtils.atomicCopyFile; a failed copy is only logged and the flow
					// continues with picFile.
					File tmpFile = File.createTempFile(drawableDemoPath + "_", ".tmp");
					OutputStream out = new FileOutputStream(tmpFile);

					byte[] buf = new byte[1024];
					int len;
					while ((len = in.read(buf)) > 0)
					{
						out.write(buf, 0, len);
					}
					in.close();
					out.close();

					if (!FileUtils.atomicCopyFile(tmpFile, picFile))
					{
						Log.e("CameraXDemoController", "Unable to save picture to : " + picFile);
					}

					tmpFile.delete();
				}
				catch(Exception ex)
				{
					// Any failure while reading or writing ends the capture here, before the video
					// is paused or the fragment is notified.
					Log.e("CameraXDemoController", "Unable to take demo photo.", ex);
					return;
				}

				mVideoView.pause();
				// Resetting mSeekTo means a later onPrepared starts from 0 again.
				mSeekTo = 0;

				mVideoView.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						// After a further 400 ms the fragment receives the file, and the callback
						// passed with it sends the camera-done broadcast.
						mFragment.onPictureTaken(picFile, new Runnable()
						{
							@Override
							public void run()
							{
								LocalBroadcastManager.getInstance(Application.get()).sendBroadcast(new Intent(CameraXActivity.BROADCAST_CAMERA_DONE));
							}
						}, true);

						new Thread(new Runnable()
						{
							public void run()
							{
								// Detection runs off the main thread on a list holding only this
								// photo, using the app's shooting flags read from resources.
								boolean isNegative = Application.get().getResources().getBoolean(R.bool.shootingNegative);
								boolean forceSmallQuad = Application.get().getResources().getBoolean(R.bool.shootingJustOne);
								Album.runDetectionForShots(Application.get(), Collections.singletonList(picFile.getAbsolutePath()), isNegative, forceSmallQuad, null);
							}
						}).start();
					}
				}, 400);
			}
		}, 650);

		// Logged as soon as capture is requested, whether or not the delayed runnable later
		// proceeds.
		EventLogger.logEvent("ONBOARD_TAKE_PHOTO_STAGE_" + (mDemoStage + 1));
	}

	@Override
	public void abortCapture()
	{
		// Zero marks the pending capture as aborted for the check in capture's delayed runnable.
		mCaptureStart = 0;
	}


}
