package com.dordanor.Utilities;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.dordanor.Application;
import com.dordanor.Views.UIUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * The app's icons, by name ("menu/save", "navigation/back", ...). Each icon is an image in the
 * assets under icons/<name>.png whose pixel size is its size in dp; a name given with ".svg"
 * means the same icon. Icons are single-colour and are normally tinted.
 */
public class IconFactory
{
    private static final String ICONS_FOLDER = "icons/";

    private static final HashMap<String, Bitmap> sBitmaps = new HashMap<>();

    public static IconDrawable getIconDrawable(String name)
    {
        return getIconDrawable(name, true);
    }

    public static IconDrawable getIconDrawable(String name, int color)
    {
        IconDrawable icon = getIconDrawable(name);
        icon.setTint(color);
        return icon;
    }

    public static IconDrawable getIconDrawable(String name, int color, float scale)
    {
        IconDrawable icon = getIconDrawable(name, color);
        icon.scaleBy(scale);
        return icon;
    }

    /**
     * The icon with this name. For a name without an icon, an empty icon when emptyIfMissing is
     * set, null otherwise.
     */
    public static IconDrawable getIconDrawable(String name, boolean emptyIfMissing)
    {
        Bitmap bitmap = loadBitmap(name);
        if (bitmap == null && !emptyIfMissing)
            return null;
        return new IconDrawable(bitmap);
    }

    private static synchronized Bitmap loadBitmap(String name)
    {
        if (name.endsWith(".svg"))
            name = name.substring(0, name.length() - ".svg".length());
        if (sBitmaps.containsKey(name))
            return sBitmaps.get(name);

        Bitmap bitmap = null;
        try (InputStream in = Application.get().getAssets().open(ICONS_FOLDER + name + ".png"))
        {
            bitmap = BitmapFactory.decodeStream(in);
        }
        catch (IOException e)
        {
            Log.w("IconFactory", "No icon named " + name);
        }
        sBitmaps.put(name, bitmap);
        return bitmap;
    }

    /**
     * An icon image. It fills its bounds, or with a scale type sits in them at its own size (or
     * scaled to cover them); it can be tinted, scaled and rotated about its centre.
     */
    public static class IconDrawable extends Drawable
    {
        private final Bitmap mBitmap;
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Rect mDrawRect = new Rect();
        private float mScale = 1f;
        private int mRotationDeg = 0;
        private UIUtils.ScaleType mScaleType = null;
        private boolean mRedrawsOnBoundsChange = true;

        IconDrawable(Bitmap bitmap)
        {
            mBitmap = bitmap;
        }

        public void scaleBy(float scale)
        {
            mScale *= scale;
            invalidateSelf();
        }

        public void setRotationDeg(int rotationDeg)
        {
            mRotationDeg = rotationDeg;
            invalidateSelf();
        }

        public void setScaleType(UIUtils.ScaleType scaleType)
        {
            mScaleType = scaleType;
            invalidateSelf();
        }

        /** Whether a change of bounds asks for a redraw; off for icons moved on every frame. */
        public void setRedrawsOnBoundsChange(boolean redraws)
        {
            mRedrawsOnBoundsChange = redraws;
        }

        @Override
        protected void onBoundsChange(Rect bounds)
        {
            if (mRedrawsOnBoundsChange)
                invalidateSelf();
        }

        @Override
        public int getIntrinsicWidth()
        {
            return mBitmap != null ? Math.round(mBitmap.getWidth() * getDensity() * mScale) : -1;
        }

        @Override
        public int getIntrinsicHeight()
        {
            return mBitmap != null ? Math.round(mBitmap.getHeight() * getDensity() * mScale) : -1;
        }

        private static float getDensity()
        {
            return Application.get().getResources().getDisplayMetrics().density;
        }

        @Override
        public void draw(Canvas canvas)
        {
            if (mBitmap == null)
                return;

            if (mScaleType != null)
                mScaleType.placeIn(getBounds(), getIntrinsicWidth(), getIntrinsicHeight(), mDrawRect);
            else
                mDrawRect.set(getBounds());

            int save = canvas.save();
            canvas.rotate(mRotationDeg, mDrawRect.exactCenterX(), mDrawRect.exactCenterY());
            canvas.drawBitmap(mBitmap, null, mDrawRect, mPaint);
            canvas.restoreToCount(save);
        }

        @Override
        public void setTintList(ColorStateList tint)
        {
            mPaint.setColorFilter(tint != null ? new PorterDuffColorFilter(tint.getDefaultColor(), PorterDuff.Mode.SRC_IN) : null);
            invalidateSelf();
        }

        @Override
        public void setAlpha(int alpha)
        {
            mPaint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter)
        {
            mPaint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity()
        {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
