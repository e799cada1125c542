/*
 * Shows a card made of an icon, a formatted text block and a close button, and keeps its
 * background, text colors and icon tint in step with a warning flag. The icon, text and warning
 * setters all route through updateColors, which rebuilds the ripple background, reformats the
 * stored text through StyleGuide, tints IconFactory icons and requests a new layout. onMeasure
 * gives the text the width left over beside the icon and close button, and onLayout puts the icon
 * at the leading edge, mirrored for right-to-left languages. Icons are looked up in
 * CloudUploader's cache, or downloaded first when given an http(s) URL. Tapping close logs an
 * event, deletes the card by its key and asks the container to refresh.
 */
package com.dordanor.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Outline;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordanor.Application;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.Promise;
import com.dordanor.base.R;

import java.io.File;
import java.io.IOException;

public class TopCardView extends ViewGroup
{
	/**
	 * Gap between the icon and the text; onMeasure subtracts it twice when it works out the text
	 * width.
	 */
	private static final float PAD_X_DP = 15f;
	private static final float PAD_Y_DP = 8f;

	private final ImageView mIconView;
	private final TextView mTextView;
	private final DrawableView mCloseBtn;

	private boolean mIsWarning;
	/**
	 * One shared instance, so updateColors can recognise it by identity and drop it when the
	 * warning is turned off.
	 */
	private final Drawable mWarningBackground = new ColorDrawable(StyleGuide.COLOR.PRIMARY);
	private CharSequence mText;
	private String mKey;
	private String mLink;

	private UIUtils.TopCardContainer mTopCardContainer;




	public TopCardView(Context context)
	{
		this(context, null);
	}

	public TopCardView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public TopCardView(Context ctx, AttributeSet attrs, int defStyleAttr)
	{
		this(ctx, attrs, defStyleAttr, 0);
	}

	public TopCardView(Context ctx, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(ctx, attrs, defStyleAttr, defStyleRes);

		this.mIconView = new ImageView(ctx);
		this.mIconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(mIconView);

		this.mTextView = new TextView(ctx);
		addView(mTextView);

		IconFactory.IconDrawable closeDrawable = IconFactory.getIconDrawable("action/close_top_card", StyleGuide.COLOR.TEXT_SECONDARY);

		this.mCloseBtn = new DrawableView(ctx);
		this.mCloseBtn.setDrawable(closeDrawable);
		int padPx = UIUtils.dpToPxi(12, ctx);
		this.mCloseBtn.setPadding(padPx, padPx, padPx, padPx);
		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		rlParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		this.mCloseBtn.setLayoutParams(rlParams);
		Drawable rippleDrawable = UIUtils.createRippleBackground(null, true);
		this.mCloseBtn.setBackground(rippleDrawable);
		addView(mCloseBtn);
		// The close button is laid out in the corner at (width, 0), inside the padding, so it must
		// not be clipped to the padding box.
		setClipToPadding(false);

		this.mCloseBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				EventLogger.logEvent("TOP_CARD_SKIPPED");
				// getKey falls back to "Unknown" when no key was set.
				CloudUploader.getInstance().deleteTopCard(getKey());

				// Null-checked because setTopCardContainer may never have been called.
				if (mTopCardContainer != null)
				{
					mTopCardContainer.updateTopCard();
				}
			}
		});

		// Only the text alignment changes here; onLayout mirrors the icon and text positions
		// separately.
		if (StyleGuide.isRTLLanguage())
		{
			mTextView.setGravity(Gravity.RIGHT);
		}

		// mIsWarning already starts false, so this returns at the equality check and does not call
		// updateColors.
		setWarning(false);

		// The 23 dp padding applies on all four sides and replaces the close button's 12 dp value
		// in padPx.
		padPx = UIUtils.dpToPxi(23, ctx);
		setPadding(padPx, padPx, padPx, padPx);

		float elevation = Application.get().getResources().getDimension(R.dimen.topcard_elevation);
		setElevation(elevation);
		setLayerType(View.LAYER_TYPE_HARDWARE, null);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		Context ctx = getContext();
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height;

		int paddingTop = getPaddingTop();
		int paddingBottom = getPaddingBottom();
		int paddingLeft = getPaddingLeft();

		int spec;
		int iconSize = (int) ctx.getResources().getDimension(R.dimen.topcard_icon_size);

		spec = MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY);
		mIconView.measure(spec, spec);
		mCloseBtn.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		// For example, width 1080, icon 120, left padding 69, close button 108 and padX 45 give
		// 1080 - 120 - 69 - 108 - 90 = 693 px at most for the text. The right padding is not
		// subtracted; the close button width and the second padX stand in for it.
		spec = MeasureSpec.makeMeasureSpec(width - mIconView.getMeasuredWidth() - paddingLeft - mCloseBtn.getMeasuredWidth() - 2 * UIUtils
				.dpToPxi(PAD_X_DP, ctx), MeasureSpec.AT_MOST);
		mTextView.measure(spec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		// The close button's height is not counted, so the card's height depends only on the icon,
		// the text and the vertical padding.
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY)
		{
			height = Math.max(mIconView.getMeasuredHeight(), mTextView.getMeasuredHeight()) + paddingTop + paddingBottom;
		}
		else
		{
			height = MeasureSpec.getSize(heightMeasureSpec);
		}

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int width = getWidth();

		int paddingTop = getPaddingTop();
		int paddingLeft = getPaddingLeft();
		int paddingRight = getPaddingRight();

		int padX = UIUtils.dpToPxi(PAD_X_DP, getContext());
		int textLeft;

		// Left-to-right placement comes first; the RTL branch lays the icon out again at the right
		// edge.
		mIconView.layout(paddingLeft, paddingTop, paddingLeft + mIconView.getMeasuredWidth(), paddingTop + mIconView.getMeasuredHeight());

		textLeft = mIconView.getRight() + padX;

		if (StyleGuide.isRTLLanguage())
		{
			mIconView.layout(width - paddingRight - mIconView.getMeasuredWidth(), paddingTop, width - paddingRight, paddingTop + mIconView.getMeasuredHeight());
			// The text's right edge ends padX to the left of the icon.
			textLeft = mIconView.getLeft() - padX - mTextView.getMeasuredWidth();
		}

		mTextView.layout(textLeft, paddingTop, textLeft + mTextView.getMeasuredWidth(), paddingTop + mTextView.getMeasuredHeight());
		// Flush with the top-right corner, ignoring padding, in both text directions.
		mCloseBtn.layout(width - mCloseBtn.getMeasuredWidth(), 0, width, mCloseBtn.getMeasuredHeight());
	}

	public void setBitmap(Bitmap bitmap)
	{
		mIconView.setImageBitmap(bitmap);
		// Bitmaps are clipped to an oval; setIconDrawable clears this provider again.
		mIconView.setOutlineProvider(new ViewOutlineProvider()
		{
			@Override
			public void getOutline(View view, Outline outline)
			{
				outline.setOval(0, 0, view.getWidth(), view.getHeight());
			}
		});
		mIconView.setClipToOutline(true);
		updateColors();
	}

	public void setIconDrawable(Drawable iconDrawable)
	{
		mIconView.setImageDrawable(iconDrawable);
		// Removes any oval outline that an earlier setBitmap set, so plain drawables are not
		// clipped.
		mIconView.setOutlineProvider(null);
		updateColors();
	}

	public void setWarning(boolean warning)
	{
		if (mIsWarning == warning)
		{
			return;
		}

		mIsWarning = warning;
		updateColors();
	}

	public void setText(CharSequence text)
	{
		String titleColor = "<color=title>";
		String closeColor = "</item></color>";
		String brs ="<brs>";

		// toString drops any spans on the input, and a null text throws here. Each <h3> becomes
		// StyleGuide's title color markup, and each </h3> closes it and adds <brs>.
		text = text.toString().replaceAll("<h3>", titleColor + "<item>").replaceAll("</h3>", closeColor + brs);

		// This compares references, so a new String with the same content still triggers a
		// reformat.
		if (mText != text)
		{
			mText = text;
			updateColors();
		}
	}

	private void updateColors()
	{
		boolean warning = mIsWarning;
		int textColor;
		// The background under the ripple of an earlier call, so ripples do not nest.
		Drawable background = getBackground();
		if (background instanceof RippleDrawable)
			background = ((RippleDrawable) background).getNumberOfLayers() > 0 ? ((RippleDrawable) background).getDrawable(0) : null;

		if (warning)
		{
			background = mWarningBackground;
			textColor = Color.WHITE;
		}
		else
		{
			// Turning the warning off removes only the warning color; any other background
			// underneath the ripple stays.
			if (background == mWarningBackground)
				background = null;
			textColor = 0;
		}

		// Wraps the current background, so the warning color set above shows beneath the ripple.
		setBackground(UIUtils.createRippleBackground(background, true));

		Context ctx = getContext();
		Spannable span = StyleGuide.formatString(ctx, mText, textColor);

		// In a mini app, body-colored spans in the non-warning card are shown in the secondary
		// text color instead.
		if (!warning && Application.get().isMiniApp())
		{
			StyleGuide.CustomTypefaceSpan[] typefaceSpans = span.getSpans(0, span.length(), StyleGuide.CustomTypefaceSpan.class);
			for (StyleGuide.CustomTypefaceSpan typefaceSpan : typefaceSpans)
			{
				if (typefaceSpan.getColor() == StyleGuide.COLOR.TEXT_BODY)
				{
					typefaceSpan.setColor(StyleGuide.COLOR.TEXT_SECONDARY);
				}
			}
		}

		mTextView.setText(span);

		Drawable iconDrawable = mIconView.getDrawable();
		// Only IconFactory icons are tinted; bitmaps and decoded GIFs keep their own colors.
		if (iconDrawable instanceof IconFactory.IconDrawable)
		{
			int colorFilter = warning ? Color.WHITE : StyleGuide.COLOR.PRIMARY;
			iconDrawable.setTint(colorFilter);
		}

		// New text or a new icon can change the measured height.
		requestLayout();
	}

	public String getKey()
	{
		if (mKey == null) return "Unknown";
		return mKey;
	}

	public void setKey(String key)
	{
		this.mKey = key;
	}

	public String getLink()
	{
		return mLink;
	}

	public void setLink(String link)
	{
		this.mLink = link;
	}

	public void setTopCardContainer(UIUtils.TopCardContainer topCardContainer)
	{
		mTopCardContainer = topCardContainer;
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		mCloseBtn.setEnabled(enabled);
	}

	public void showCloseBtn(boolean show)
	{
		mCloseBtn.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * The cache is tried first; only http(s) URLs are downloaded. After a successful download the
	 * cache is read again, so the icon appears asynchronously.
	 */
	public void loadIconFromUrl(String url)
	{
		if (!loadIconFromCache(url))
		{
			if (url.startsWith("https://") || url.startsWith("http://"))
			{
				CloudUploader.getInstance().loadAndCacheIcon(url).onSuccess(new Promise.SuccessCallback<Boolean>()
				{
					@Override
					public void onSuccess(Boolean loaded)
					{
						if (loaded)
						{
							loadIconFromCache(url);
						}
					}
				});
			}
		}
	}

	public boolean loadIconFromCache(String iconSource)
	{
		CloudUploader uploader = CloudUploader.getInstance();

		File cachedGif = uploader.getCachedGif(iconSource);
		// ImageDecoder needs API 28, so older devices skip the GIF and fall through to the bitmap
		// lookup.
		if (cachedGif != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			Drawable drawable = null;
			ImageDecoder.Source source = ImageDecoder.createSource(cachedGif);
			try
			{
				drawable = ImageDecoder.decodeDrawable(source);
			}
			catch (IOException e)
			{
				// If decoding fails, drawable stays null, the icon is cleared and true is still
				// returned.
				e.printStackTrace();
			}

			setIconDrawable(drawable);
			// Animated images are started and clipped to an oval. Static decoded images stay
			// unclipped because setIconDrawable removed the provider.
			if (drawable instanceof AnimatedImageDrawable)
			{
				((AnimatedImageDrawable) drawable).start();

				mIconView.setOutlineProvider(new ViewOutlineProvider()
				{
					@Override
					public void getOutline(View view, Outline outline)
					{
						outline.setOval(0, 0, view.getWidth(), view.getHeight());
					}
				});
				mIconView.setClipToOutline(true);
			}
			return true;
		}
		else
		{
			Bitmap cachedBitmap = uploader.getCachedBitmap(iconSource);
			if (cachedBitmap != null)
			{
				setBitmap(cachedBitmap);
				return true;
			}
			else
			{
				Drawable cachedSvg = null;
				try
				{
					// Any exception from the lookup is treated as a cache miss.
					cachedSvg = IconFactory.getIconDrawable(iconSource, false);
				}
				catch (Exception e)
				{
				}

				if (cachedSvg != null)
				{
					setIconDrawable(cachedSvg);
					return true;
				}
			}
		}

		// Reached only when none of the GIF, bitmap or IconFactory lookups produced an icon.
		return false;
	}

}
