/*
 * Draws a 24 dp stroked indicator in three looks, chosen by setState. setState stores the state,
 * fades or sets the alpha, and requests a redraw. While the state is InProgress, onDraw redraws
 * itself every frame to turn the arc; the other two states draw once.
 */
package com.dordanor.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows an album's cloud sync state: nothing while the album is not backed up, a turning arc while
 * it syncs, and a ring with a check mark once it is in sync.
 */
public class SyncIndicator extends View {
    public enum State {
        NotRegistered,
        InProgress,
        Finished
    }

    /**
     * One full turn of the arc takes this long.
     */
    private static final long TURN_MS = 1000;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private final Path mCheck = new Path();
    private State mState = State.NotRegistered;

    public SyncIndicator(Context context) {
        this(context, null);
    }

    public SyncIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(UIUtils.dpToPx(2, context));
        mPaint.setColor(StyleGuide.COLOR.PRIMARY);
        // Starts hidden, which matches the initial NotRegistered state.
        setAlpha(0f);
    }

    public void setState(State state, boolean animated) {
        mState = state;
        float alpha = state == State.NotRegistered ? 0f : 1f;
        if (animated) {
            animate().alpha(alpha).setDuration(250).start();
        } else {
            // Stops any running fade so it cannot later overwrite the alpha set here.
            animate().cancel();
            setAlpha(alpha);
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = UIUtils.dpToPxi(24, getContext());
        // resolveSize honours exact or at-most specs from the parent and otherwise uses 24 dp.
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Insets by the full stroke width so the half of the stroke outside the path is not
        // clipped.
        float inset = mPaint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight());
        mRect.set(inset, inset, size - inset, size - inset);

        if (mState == State.InProgress) {
            // The start angle follows uptime, e.g. uptime 12250 ms gives 250 / 1000 = 0.25, which
            // is 90 degrees.
            float angle = 360f * ((SystemClock.uptimeMillis() % TURN_MS) / (float) TURN_MS);
            canvas.drawArc(mRect, angle, 270f, false, mPaint);
            // Schedules the next frame only in this branch, so the animation stops once the state
            // changes.
            postInvalidateOnAnimation();
        } else if (mState == State.Finished) {
            canvas.drawOval(mRect, mPaint);
            mCheck.reset();
            // Check points are fractions of the side, e.g. size 48 px starts at (14.4, 24.96).
            mCheck.moveTo(size * 0.3f, size * 0.52f);
            mCheck.lineTo(size * 0.45f, size * 0.66f);
            mCheck.lineTo(size * 0.7f, size * 0.38f);
            canvas.drawPath(mCheck, mPaint);
        }
    }
}
