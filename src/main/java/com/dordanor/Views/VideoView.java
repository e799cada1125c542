/*
 * Plays a video from a URI in an ExoPlayer PlayerView stacked over a preview DrawableView of the
 * same size. setup tears down any earlier player, hides the player view with alpha 0 and shows the
 * preview. The first time the player reaches READY with playWhenReady set, the player view fades
 * in after mStartDelay, and after that same delay the preview is hidden and the start runnable
 * runs. pause and resume toggle playWhenReady, and mIsPlaying records whether the fade-in started
 * so that a start runnable set later runs at once. teardown and seekTo need a player, so they must
 * follow setup.
 */
package com.dordanor.Views;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.dordanor.Application;
import com.dordanor.Utilities.Promise;
import com.dordanor.base.R;

public class VideoView extends BaseLayout
{
	private PlayerView mPlayerView;
	private SimpleExoPlayer mPlayer;
	private long mStartDelay = 0;
	private DrawableView mPreviewView;
	private Runnable mStartRunnable;
	private Runnable mEndRunnable;
	private boolean mIsPlaying;

	public VideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);

		mPreviewView = new DrawableView(context);
		// Added before the inflated layout, so the preview comes first in child order, beneath the
		// player view.
		addView(mPreviewView);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.video_view, this);

		mPlayerView = findViewById(R.id.video_view);
		mPlayerView.setUseController(false);
		mPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
		// The player stays invisible until the READY handler fades it in.
		mPlayerView.setAlpha(0);
	}

	public VideoView(Context context)
	{
		this(context, null);
	}

	public VideoView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public VideoView(Context ctx, AttributeSet attrs, int defStyleAttr)
	{
		this(ctx, attrs, defStyleAttr, 0);
	}

	/**
	 * setup never sets playWhenReady, so playback and the fade-in wait for a call to resume.
	 */
	public void setup(Uri uri, boolean loop)
	{
		AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
		DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

		// Create a default LoadControl
		DefaultLoadControl loadControl = new DefaultLoadControl();

		// A previous player is released before the new one replaces it.
		if (mPlayer != null)
		{
			teardown();
		}
		// The new video starts over: the preview shows and the player fades in again when ready.
		mPlayerView.setAlpha(0);
		mPreviewView.setVisibility(View.VISIBLE);
		mIsPlaying = false;

		mPlayer = new SimpleExoPlayer.Builder(getContext())
				.setTrackSelector(trackSelector)
				.setLoadControl(loadControl)
				.build();

		mPlayer.addListener(new Player.EventListener()
		{
			@Override
			public void onPlaybackParametersChanged(PlaybackParameters playbackParameters)
			{
			}

			@Override
			public void onRepeatModeChanged(@Player.RepeatMode int repeatMode)
			{
			}

			@Override
			public void onLoadingChanged(boolean isLoading)
			{
			}

			@Override
			public void onTracksChanged(TrackGroupArray trackGroupArray, TrackSelectionArray trackSelectionArray)
			{
			}

			@Override
			public void onPlayerStateChanged(boolean playWhenReady, int playbackState)
			{
				if (playbackState == Player.STATE_READY)
				{
					// Because setup resets alpha to 0, the fade-in runs once per setup; later
					// READY states after seeks or pauses skip it.
					if (mPlayer.getPlayWhenReady() && mPlayerView.getAlpha() == 0)
					{
						mIsPlaying = true;
						// With mStartDelay at 500, the fade begins at about 500 ms, and the
						// preview hides and the start runnable runs at about the same time.
						mPlayerView.animate().alpha(1).setStartDelay(mStartDelay);
						Promise.runLater(mStartDelay, new Runnable()
						{
							@Override
							public void run()
							{
								mPreviewView.setVisibility(View.GONE);
								if (mStartRunnable != null)
								{
									mStartRunnable.run();
								}
							}
						});
					}
				}

				// A LoopingMediaSource built without a count repeats without end, so this is
				// reached only when loop is false.
				if (playbackState == Player.STATE_ENDED && mEndRunnable != null)
				{
					mEndRunnable.run();
				}
			}
		});

		mPlayerView.setPlayer(mPlayer);

		// Produces DataSource instances through which media data is loaded.
		DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getContext(), Util.getUserAgent(getContext(), Application.get().getUnLocalizedName()));

		DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

		// This is the MediaSource representing the media to be played.
		BaseMediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(uri));

		// Prepare the player with the source.
		if(loop){
			// Wraps the progressive source so it restarts when it reaches the end.
			videoSource = new LoopingMediaSource(videoSource);

		}

		mPlayer.prepare(videoSource);
	}

	public void teardown()
	{
		// Needs a non-null mPlayer; setup checks for one before it calls teardown.
		mPlayer.stop();
		mPlayer.release();
		mPlayerView.setPlayer(null);
		mPlayer = null;
	}

	public void setResizeMode(@AspectRatioFrameLayout.ResizeMode int resizeMode)
	{
		mPlayerView.setResizeMode(resizeMode);
	}

	public void pause()
	{
		if (mPlayer != null)
		{
			mPlayer.setPlayWhenReady(false);
		}
		// Cleared even with no player, so a start runnable set later will not run immediately.
		mIsPlaying = false;
	}

	public void resume()
	{
		if (mPlayer != null)
		{
			mPlayer.setPlayWhenReady(true);
			// If the player is not ready yet, the READY listener does the fade-in and sets
			// mIsPlaying instead.
			if (mPlayer.getPlaybackState() == Player.STATE_READY)
			{
				mPlayerView.animate().alpha(1);
				mIsPlaying = true;
			}
		}
	}

	public void seekTo(long targetTimeMillis)
	{
		// Throws if setup has not been called or teardown has run.
		mPlayer.seekTo(targetTimeMillis);
	}

	public boolean isPlaying()
	{
		if (mPlayer == null)
		{
			return false;
		}
		else
		{
			// Reports the requested play state, not mIsPlaying, so this is true while the player
			// is still buffering.
			return mPlayer.getPlayWhenReady();
		}
	}

	public long getStartDelay()
	{
		return mStartDelay;
	}

	public void setStartDelay(long delay)
	{
		mStartDelay = delay;
	}

	public DrawableView getPreviewView()
	{
		return mPreviewView;
	}

	public Runnable getStartRunnable()
	{
		return mStartRunnable;
	}

	public void setEndRunnable(Runnable runnable)
	{
		mEndRunnable = runnable;
	}

	public void setStartRunnable(Runnable startRunnable)
	{
		// A runnable set after playback has already started runs at once, so it does not miss the
		// start.
		if (mStartRunnable != startRunnable)
		{
			mStartRunnable = startRunnable;
			if (mIsPlaying && startRunnable != null)
			{
				startRunnable.run();
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// After the base measure, both children are forced to exactly this view's measured size.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

		mPlayerView.measure(widthSpec, heightSpec);
		mPreviewView.measure(widthSpec, heightSpec);

	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int width = getWidth();
		int height = getHeight();

		// Both children fill the whole view and overlap.
		mPlayerView.layout(0, 0, width, height);
		mPreviewView.layout(0, 0, width, height);
	}
}
