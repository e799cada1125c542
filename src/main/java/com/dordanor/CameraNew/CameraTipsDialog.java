/*
 * Shows a paged dialog of camera tips read from the camera_tips.json asset. onCreateView loads
 * that JSON with a placeholder map, reads its Tips array and Title format, and dismisses the
 * dialog if either step fails. A PagerAdapter turns each tip into a NataliTaliMemo built from the
 * memos/tip_memo.json template. A page-change listener keeps the DotsView indicator in step with
 * the pager, and onResume tints the dialog window's status bar.
 */
package com.dordanor.CameraNew;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.DordanorDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pages are built lazily by an anonymous adapter that reads the tips array and title format
 * captured as finals in onCreateView.
 */
public class CameraTipsDialog extends DordanorDialogFragment
{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		View root = inflater.inflate(R.layout.camera_tips_layout, container, false);

		final Context context = inflater.getContext();

		HashMap<String, String> strings = new HashMap<>();
		// Supplies the text for the <BACKLIGHT_TIP> placeholder in the tips asset, localized with
		// the bold argument inserted in place of %@.
		strings.put("<BACKLIGHT_TIP>", StringsLocalizer.localize("Create a backlight source on your computer with %@", "<b>snapshotapp.example/backlight</b>"));

		String rawJson = AssetsUtils.loadJsonFromAssets(getLifecycleActivity(), "camera_tips.json", strings);

		// On missing or malformed JSON the dialog dismisses itself but still returns the inflated
		// root instead of null.
		if (rawJson == null)
		{
			Log.w("CameraTipsDialog", "Unable to load tips json!");
			dismissAllowingStateLoss();
			return root;
		}

		final JSONArray tips;
		final String titleFormat;
		try
		{
			JSONObject json = new JSONObject(rawJson);
			tips = json.getJSONArray("Tips");
			titleFormat = json.getString("Title");
		}
		catch (JSONException ex)
		{
			Log.w("CameraTipsDialog", "Unable to load tips json! Exception:" + ex.getMessage());
			dismissAllowingStateLoss();
			return root;
		}

		final ViewPager contentPager = root.findViewById(R.id.pager);
		contentPager.setAdapter(new PagerAdapter()
		{
			@Override
			public int getCount()
			{
				// One page per array entry, including entries that are not JSON objects.
				return tips.length();
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position)
			{
				// Stays empty when the entry is not a JSON object, so that page's memo is built
				// from an empty string.
				String memoJsonRaw = "";

				JSONObject item = tips.optJSONObject(position);
				if (item != null)
				{
					// titleFormat receives the 1-based page number, e.g. position 0 is formatted
					// with 1.
					String memoTitle = StringsLocalizer.localize(titleFormat, position + 1);

					String memoText = item.optString("Tip", "");

					// When a Title is present, the text becomes an h5 heading followed by the
					// localized tip.
					if (!item.isNull("Title"))
					{
						String title = StringsLocalizer.localize(item.optString("Title"));

						memoText = String.format("<h5>%s</h5><br><brs>%s", title, StringsLocalizer.localize(memoText));
					}


					// A non-null Video key takes priority; otherwise the Image key is read.
					// mediaType is passed to the template twice, once per placeholder that uses
					// it.
					String mediaType = item.isNull("Video") ? "Image" : "Video";
					String mediaUrl = item.optString(mediaType);
					String caption = item.optString("Captions");

					memoJsonRaw = AssetsUtils.loadJsonFromAssets(context, "memos/tip_memo.json",
																 memoTitle, memoText, mediaType,
																 mediaType, mediaUrl, caption);
				}

				NataliTaliMemo memoView = new NataliTaliMemo(context, memoJsonRaw, new NataliTaliMemo.OnActionListener()
				{
					@Override
					public void onAction(String actionName)
					{

					}
				});

				int padding = (int) context.getResources().getDimension(R.dimen.default_margin);
				// Only the horizontal padding is replaced; the memo keeps its own top and bottom
				// padding.
				memoView.setPadding(padding, memoView.getPaddingTop(), padding, memoView.getPaddingBottom());

				// The page object returned is the view itself, which is why isViewFromObject
				// compares by identity and destroyItem can cast it back to a View.
				container.addView(memoView, 0);
				return memoView;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object)
			{
				container.removeView((View) object);
			}

			@Override
			public boolean isViewFromObject(View view, Object object)
			{
				return view == object;
			}
		});

		final DotsView dotsView = root.findViewById(R.id.dots);
		// The dot count is set once from the tips length, so it matches the adapter's getCount.
		dotsView.setDotsCount(tips.length());
		contentPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{

			}

			@Override
			public void onPageSelected(int position)
			{
				// The nested class's private field is written directly; invalidate triggers a
				// redraw with the new highlight.
				dotsView.mSelectedDot = position;
				dotsView.invalidate();
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
			
			}
		});

		ImageView closeButton = root.findViewById(R.id.close_button);
		closeButton.setImageDrawable(IconFactory.getIconDrawable("item/controllers/close", StyleGuide.COLOR.TITLE));

		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				CameraTipsDialog.this.dismissAllowingStateLoss();
			}
		});

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// The animation style is applied before super.onActivityCreated runs.
		overrideAnimations(R.style.fadeSlideBottomAnimations);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		Dialog dialog = this.getDialog();
		// Either the dialog or its window may be absent, and in that case the status bar color is
		// left unchanged.
		if (dialog != null)
		{
			Window window = dialog.getWindow();
			if (window != null)
			{
				window.setStatusBarColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
			}
		}
	}

	/* UI Elements */

	public static class DotsView extends View
	{

		private int mDotsCount;
		/**
		 * Index of the highlighted dot, written by the pager listener; it starts at 0, so the
		 * first dot is highlighted before any page change.
		 */
		private int mSelectedDot;

		private Paint mSelectedDotPaint;
		private Paint mDotPaint;

		public DotsView(Context context)
		{
			super(context);
			init();
		}

		public DotsView(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			init();
		}

		public DotsView(Context context, AttributeSet attrs, int defStyleAttr)
		{
			super(context, attrs, defStyleAttr);
			init();
		}

		private void init()
		{
			mSelectedDotPaint = new Paint();
			mSelectedDotPaint.setColor(StyleGuide.COLOR.PRIMARY);

			mDotPaint = new Paint();
			mDotPaint.setColor(StyleGuide.COLOR.TEXT_SECONDARY);

		}

		public void setDotsCount(int dotsCount)
		{
			mDotsCount = dotsCount;
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			float radius = UIUtils.dpToPx(8, getContext());
			float stride = radius * 2;

			float w = getWidth();

			float center = w / 2;
			// Centers the row: dot i ends up at center + (2i - (n-1)) * radius, so with n = 3 the
			// x positions are center - 2r, center and center + 2r.
			float offsetX = center - (mDotsCount - 1) * stride / 2 + radius;

			int cy = getHeight() / 2;
			for (int i = 0; i < mDotsCount; i++)
			{
				// Each dot is drawn with radius/2, so with a stride of 2r neighbouring dots leave
				// a gap of one radius; y sits one radius above the vertical middle.
				canvas.drawCircle(offsetX + i * stride - radius, cy - radius, radius / 2, i == mSelectedDot ? mSelectedDotPaint : mDotPaint);
			}
		}
	}
}
