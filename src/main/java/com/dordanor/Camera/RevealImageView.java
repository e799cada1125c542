package com.dordanor.Camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * Shows a bitmap filling the view (aspect fill, centred) inside a circle that grows from the
 * centre. The radius runs from 0, nothing shown, to 1, where the circle reaches the corners and the
 * whole picture shows. SavedPictureView animates it as the "radius" property.
 */
public class RevealImageView extends View
{
	private Bitmap mBitmap;
	private float mRadius;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final Matrix mMatrix = new Matrix();
	private final Path mClip = new Path();

	public RevealImageView(Context context)
	{
		super(context);
	}

	public void setBitmap(Bitmap bitmap)
	{
		mBitmap = bitmap;
		invalidate();
	}

	public float getRadius()
	{
		return mRadius;
	}

	public void setRadius(float radius)
	{
		mRadius = radius;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (mBitmap == null || mRadius <= 0)
			return;

		float width = getWidth();
		float height = getHeight();
		float scale = Math.max(width / mBitmap.getWidth(), height / mBitmap.getHeight());
		mMatrix.setScale(scale, scale);
		mMatrix.postTranslate((width - mBitmap.getWidth() * scale) / 2, (height - mBitmap.getHeight() * scale) / 2);

		int saveCount = canvas.save();
		// At 1 the circle would only just cover the corners, so no clip is needed.
		if (mRadius < 1)
		{
			mClip.reset();
			mClip.addCircle(width / 2, height / 2, mRadius * (float) Math.hypot(width / 2, height / 2), Path.Direction.CW);
			canvas.clipPath(mClip);
		}
		canvas.drawBitmap(mBitmap, mMatrix, mPaint);
		canvas.restoreToCount(saveCount);
	}
}
