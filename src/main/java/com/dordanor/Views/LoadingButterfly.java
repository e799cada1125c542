package com.dordanor.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * A butterfly that flaps its wings while something loads. stopAnimation() may be called from any
 * thread; the wings then rest open.
 */
public class LoadingButterfly extends View {
    private static final long FLAP_MS = 900;

    private final Paint mWingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBodyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private final long mStartTime = SystemClock.uptimeMillis();
    private volatile boolean mAnimating = true;

    public LoadingButterfly(Context context) {
        this(context, null);
    }

    public LoadingButterfly(Context context, AttributeSet attrs) {
        super(context, attrs);
        mWingPaint.setColor(StyleGuide.COLOR.PRIMARY);
        mBodyPaint.setColor(StyleGuide.COLOR.TITLE);
    }

    public void stopAnimation() {
        mAnimating = false;
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = UIUtils.dpToPxi(64, getContext());
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float size = Math.min(getWidth(), getHeight()) / 2f;

        // The wings fold towards the body and open again once per flap.
        float open = 1f;
        if (mAnimating) {
            float phase = ((SystemClock.uptimeMillis() - mStartTime) % FLAP_MS) / (float) FLAP_MS;
            open = 0.25f + 0.75f * (float) Math.abs(Math.cos(phase * Math.PI));
        }

        canvas.save();
        canvas.scale(open, 1f, cx, cy);
        mRect.set(cx - size, cy - size * 0.9f, cx, cy + size * 0.1f);
        canvas.drawOval(mRect, mWingPaint);
        mRect.set(cx, cy - size * 0.9f, cx + size, cy + size * 0.1f);
        canvas.drawOval(mRect, mWingPaint);
        mRect.set(cx - size * 0.7f, cy - size * 0.1f, cx, cy + size * 0.7f);
        canvas.drawOval(mRect, mWingPaint);
        mRect.set(cx, cy - size * 0.1f, cx + size * 0.7f, cy + size * 0.7f);
        canvas.drawOval(mRect, mWingPaint);
        canvas.restore();

        mRect.set(cx - size * 0.08f, cy - size * 0.6f, cx + size * 0.08f, cy + size * 0.6f);
        canvas.drawRoundRect(mRect, size * 0.08f, size * 0.08f, mBodyPaint);

        if (mAnimating) {
            postInvalidateOnAnimation();
        }
    }
}
