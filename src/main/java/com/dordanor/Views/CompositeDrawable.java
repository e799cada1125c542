package com.dordanor.Views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws several drawables on top of each other, in the given order. Each layer gets the
 * composite's bounds inset by its own margins (x on the left and right, y on the top and bottom);
 * negative margins let a layer reach past the bounds, e.g. a badge over a corner.
 */
public class CompositeDrawable extends Drawable
{
    private final Drawable[] mDrawables;
    private final Point[] mMargins;

    public CompositeDrawable(Drawable... drawables)
    {
        mDrawables = drawables;
        mMargins = new Point[drawables.length];
        for (int i = 0; i < drawables.length; i++)
            mMargins[i] = new Point();
    }

    /**
     * The live margins of a layer: changing the returned point moves the layer on the next bounds
     * change. Null for a drawable that is not a layer.
     */
    public Point marginsForDrawable(Drawable drawable)
    {
        for (int i = 0; i < mDrawables.length; i++)
        {
            if (mDrawables[i] == drawable)
                return mMargins[i];
        }
        return null;
    }

    @Override
    protected void onBoundsChange(Rect bounds)
    {
        for (int i = 0; i < mDrawables.length; i++)
        {
            Point margin = mMargins[i];
            mDrawables[i].setBounds(bounds.left + margin.x, bounds.top + margin.y, bounds.right - margin.x, bounds.bottom - margin.y);
        }
    }

    @Override
    public void draw(Canvas canvas)
    {
        // Margins may have changed since the last bounds change.
        onBoundsChange(getBounds());
        for (Drawable drawable : mDrawables)
            drawable.draw(canvas);
    }

    @Override
    public int getIntrinsicWidth()
    {
        int width = -1;
        for (Drawable drawable : mDrawables)
            width = Math.max(width, drawable.getIntrinsicWidth());
        return width;
    }

    @Override
    public int getIntrinsicHeight()
    {
        int height = -1;
        for (Drawable drawable : mDrawables)
            height = Math.max(height, drawable.getIntrinsicHeight());
        return height;
    }

    @Override
    public void setAlpha(int alpha)
    {
        for (Drawable drawable : mDrawables)
            drawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter)
    {
        for (Drawable drawable : mDrawables)
            drawable.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity()
    {
        return PixelFormat.TRANSLUCENT;
    }
}
