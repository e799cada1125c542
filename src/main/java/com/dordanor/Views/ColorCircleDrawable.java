/*
 * Draws one anti-aliased circle in the paint colour, centred in the bounds, with a radius of half
 * the shorter side minus the padding. Alpha and colour-filter changes go to the paint and trigger
 * a redraw.
 */
package com.dordanor.Views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A filled circle centred in the bounds, inset by an optional padding. Used as the round backdrop
 * of icon buttons.
 */
public class ColorCircleDrawable extends Drawable
{
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mPadding = 0;

    public ColorCircleDrawable(int color)
    {
        mPaint.setColor(color);
    }

    public void setPadding(int padding)
    {
        mPadding = padding;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas)
    {
        Rect bounds = getBounds();
        // For example, 48x40 bounds with padding 4 give a radius of 20 - 4 = 16. A padding of half
        // the shorter side or more leaves nothing drawn.
        float radius = Math.min(bounds.width(), bounds.height()) / 2f - mPadding;
        if (radius > 0)
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, mPaint);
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
        // Reported as translucent because the area outside the circle is never painted.
        return PixelFormat.TRANSLUCENT;
    }
}
