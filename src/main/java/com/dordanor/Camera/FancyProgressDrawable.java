/*
 * A looping drawable that traces a dashed rectangle with a pair of scissor blades over a picture.
 * setAnimating records a start time and picks a random picture. draw then derives a phase from 0
 * to 2 from the elapsed uptime, so each cycle is two passes that swap the rectangle and path
 * colours. In each pass the path and the blades go clockwise around the border, one side per
 * quarter phase: the blades slide along a side, then turn 90 degrees at its corner, and they open
 * and close on a shorter sub-phase. draw does not invalidate itself, so the motion only advances
 * when something redraws it; while it is stopped, setAnimationPhase sets the phase directly.
 */
package com.dordanor.Camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import com.dordanor.Utilities.IconFactory;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.TimingFunctions;
import com.dordanor.Views.UIUtils;

import java.util.concurrent.ThreadLocalRandom;

public
class FancyProgressDrawable extends Drawable {

    private static final float  ICONS_SCALE      = 1f;
    @SuppressWarnings("unused")
    private static final float  PICT_SCALE_PERC  = .05f;
    private static final int    PAD_INTERNAL     = 20;
    /**
     * One full cycle of two passes, so each pass around the border lasts 3.5 s.
     */
    private static final long   ANIM_DUR_MS      = 7000;

    private static final float  PICT_PHASE_LEN      = .5f;

    /**
     * The blades open and close once every 0.2 of a pass and are widest halfway through that
     * window.
     */
    private static final float  SCISSORS_OPEN_PERC  = .5f;
    private static final float  SCISSORS_PHASE_LEN  = .2f;
    @SuppressWarnings("unused")
    private static final float  SCISSORS_TURN_PERC  = .4f;
    /**
     * The blades point this way on the top edge; each later side adds 90 degrees.
     */
    private static final int    BASE_BLADE_ROT_DEG  = -90;

    /**
     * 0 means not animating. While it is 0, draw keeps the phase last set or computed.
     */
    private long    mAnimationStart;
    private float   mAnimationPhase;

    private IconFactory.IconDrawable mTopBlade = IconFactory.getIconDrawable("FancyAnim/blade_top", StyleGuide.COLOR.PRIMARY);
    private IconFactory.IconDrawable mBottomBlade = IconFactory.getIconDrawable("FancyAnim/blade_bottom", StyleGuide.COLOR.PRIMARY);
    private final IconFactory.IconDrawable[] mPictures = {
            IconFactory.getIconDrawable("FancyAnim/balloon"),
            IconFactory.getIconDrawable("FancyAnim/dog"),
            IconFactory.getIconDrawable("FancyAnim/people"),
    };

    private final Context mContext;
    private       int mPictureIndex = 0;
    private       Paint mPaint      = new Paint(Paint.ANTI_ALIAS_FLAG);
    private       Path  mPath       = new Path();
    private int mRotation = 0;

    public
    FancyProgressDrawable(Context context) {
        mContext = context;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setPathEffect(new DashPathEffect(new float[]{UIUtils.dpToPx(4f, context), UIUtils.dpToPx(5f, context)}, 0f));
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(UIUtils.dpToPx(2f, context));

        int width = mTopBlade.getIntrinsicWidth();
        int height = mTopBlade.getIntrinsicHeight();
        mTopBlade.setBounds(-width / 2, -height / 2, width, height);

        width = mBottomBlade.getIntrinsicWidth();
        height = mBottomBlade.getIntrinsicHeight();

        mBottomBlade.setBounds(-width / 2, -height / 2, width, height);

        mTopBlade.scaleBy(ICONS_SCALE);
        mBottomBlade.scaleBy(ICONS_SCALE);

        for (IconFactory.IconDrawable picture : mPictures) {
            picture.scaleBy(ICONS_SCALE);
            picture.setRedrawsOnBoundsChange(false);
        }
    }

    /**
     * Returns a triangle wave: the position inside the current phaseLen window, scaled to 0..1,
     * rises to 1 at yieldPerc and falls back to 0. For example, phase 0.25 with length 0.2 gives
     * 0.25 into its window, and with yieldPerc 0.5 that yields 0.5.
     */
    private
    float getSubPhase(float phase, float phaseLen, float yieldPerc) {
        final float subPhase = (float)(phase - Math.floor(phase / phaseLen) * phaseLen) / phaseLen;
        return subPhase > yieldPerc ?
               1f - (subPhase - yieldPerc) / (1f - yieldPerc) :
               subPhase / yieldPerc;
    }

    @Override
    public
    void draw(Canvas canvas) {
        float scale, scissorsPhase, scissorsOpenness;
        final boolean secondPass;

        if (mAnimationStart > 0) {
            // Elapsed time wraps every 7000 ms and maps to 0..2; for example, 5250 ms gives 1.5,
            // which is the second pass.
            mAnimationPhase = (SystemClock.uptimeMillis() - mAnimationStart) % ANIM_DUR_MS * 2f / ANIM_DUR_MS;
        }
        float phase = mAnimationPhase;
        // The second pass reuses 0..1 with the colours swapped, so its path repaints the rectangle
        // back to the first pass's base colour.
        secondPass = phase > 1f;
        if (secondPass) {
            phase -= 1f;
        }

        scissorsPhase = getSubPhase(phase, SCISSORS_PHASE_LEN, SCISSORS_OPEN_PERC);
        scissorsOpenness = TimingFunctions.easeInOutQuart(scissorsPhase);
        TimingFunctions.easeInOutQuad(getSubPhase(phase, PICT_PHASE_LEN, PICT_PHASE_LEN));

        // The margin is half of the blade's larger side, so the blades stay inside the bounds when
        // centred on the border.
        final int boundsMargin = (int)Math.max(
            Math.ceil(mTopBlade.getIntrinsicHeight() / 2f),
            Math.ceil(mTopBlade.getIntrinsicWidth() / 2f)
        );
        final Rect bounds = getBounds();
        final int boundsWidth = bounds.width() - 2 * boundsMargin;
        final int boundsHeight = bounds.height() - 2 * boundsMargin;

        // Defaults to the right edge, where the blades sit once the top side is finished; the
        // blocks below overwrite it while a side is still being traced.
        int bladeX = boundsMargin + boundsWidth;
        int bladeY;
        int bladesRot = BASE_BLADE_ROT_DEG;

        {
            // The picture is drawn first, centred in the full bounds and rotated by mRotation, so
            // the border and blades sit on top of it.
            final IconFactory.IconDrawable picture = mPictures[mPictureIndex];

            UIUtils.scaleInRect(bounds.left, bounds.top, bounds.right, bounds.bottom, picture, UIUtils.ScaleType.Center);
            picture.setRotationDeg(mRotation);
            picture.draw(canvas);
        }

        int saveCount = canvas.save();
        // After this translation, the path and blade coordinates are relative to the top-left of
        // the bounds.
        canvas.translate(bounds.left, bounds.top);

        final float right = boundsMargin + boundsWidth;
        final float bottom = boundsMargin + boundsHeight;

        mPaint.setColor(secondPass ? StyleGuide.COLOR.SEPARATOR : StyleGuide.COLOR.PRIMARY);
        canvas.drawRect(
                boundsMargin,
                boundsMargin,
                right,
                bottom,
                mPaint
        );

        // For the first 60% of each side the blades slide along it; in the last 40% they stay at
        // the corner and turn.
        float slidePerc = .6f;

        // Trace the border clockwise, one side per quarter of the phase; the scissors follow the head of the path
        {
            final float yieldPerc = .25f;
            // Each side's progress is clamped to 1 and is negative before its quarter. At phase
            // 0.4, the top is 1, the right is 0.6, and the bottom and left are still negative.
            final float topEdge = Math.min(1f, phase / yieldPerc);
            final float rightEdge = Math.min(1f, (phase - yieldPerc) / yieldPerc);
            final float bottomEdge = Math.min(1f, (phase - 2 * yieldPerc) / yieldPerc);
            final float leftEdge = Math.min(1f, (phase - 3 * yieldPerc) / yieldPerc);

            mPath.reset();
            mPath.moveTo(boundsMargin, boundsMargin);

            if (topEdge > 0f) {
                if (topEdge >= slidePerc) {
                    // Turning at a corner: topEdge 0.8 gives (0.8-0.6)/0.4 = 0.5, which eases to
                    // 0.5 and turns the blades about 45 degrees.
                    scale = (topEdge - slidePerc) / (1f - slidePerc);
                    scale = TimingFunctions.easeInOutCubic(scale);

                    bladesRot = BASE_BLADE_ROT_DEG + (int)(scale * 90f);

                    mPath.lineTo(right, boundsMargin);

                } else {
                    // topEdge 0.3 places the blades at the middle of the top edge (0.3 / 0.6 =
                    // 0.5).
                    final float x = boundsMargin + boundsWidth * (topEdge / slidePerc);
                    bladeX = Math.round(x);

                    mPath.lineTo(x, boundsMargin);
                }
            } else {
                // Before the top side starts, the blades wait at the top-left corner.
                bladeX = boundsMargin;
            }

            if (rightEdge > 0f) {
                if (rightEdge >= slidePerc) {
                    scale = (rightEdge - slidePerc) / (1f - slidePerc);
                    scale = TimingFunctions.easeInOutCubic(scale);

                    // While turning at the bottom-right corner, bladeX keeps the right-edge
                    // default.
                    bladeY = Math.round(bottom);
                    bladesRot = BASE_BLADE_ROT_DEG + 90 + (int)(scale * 90f);

                    mPath.lineTo(right, bottom);
                } else {
                    final float y = boundsHeight * (rightEdge / slidePerc) + boundsMargin;
                    bladeY = Math.round(y);
                    bladesRot = BASE_BLADE_ROT_DEG + 90;

                    mPath.lineTo(right, y);
                }
            } else {
                // While the right side has not started, the blades stay on the top edge.
                bladeY = boundsMargin;
            }

            if (bottomEdge > 0f) {
                if (bottomEdge >= slidePerc) {
                    scale = (bottomEdge - slidePerc) / (1f - slidePerc);
                    scale = TimingFunctions.easeInOutCubic(scale);

                    bladeX = boundsMargin;
                    bladesRot = BASE_BLADE_ROT_DEG + 180 + (int)(scale * 90f);

                    mPath.lineTo(boundsMargin, bottom);
                } else {
                    // The bottom side runs right to left, so x falls as bottomEdge grows.
                    final float x = boundsMargin + boundsWidth * (1f - bottomEdge / slidePerc);
                    bladeX = Math.round(x);
                    bladesRot = BASE_BLADE_ROT_DEG + 180;

                    mPath.lineTo(x, bottom);
                }
            }

            if (leftEdge > 0f) {
                if (leftEdge >= slidePerc) {
                    scale = (leftEdge - slidePerc) / (1f - slidePerc);
                    scale = TimingFunctions.easeInOutCubic(scale);

                    // The blades end each pass back at the top-left corner, where the next pass
                    // starts.
                    bladeY = boundsMargin;
                    bladesRot = BASE_BLADE_ROT_DEG + 270 + (int)(scale * 90f);

                    mPath.lineTo(boundsMargin, boundsMargin);
                } else {
                    // The left side runs bottom to top, so y falls as leftEdge grows.
                    final float y = boundsMargin +
                                    boundsHeight * (1f - leftEdge / slidePerc);
                    bladeY = Math.round(y);
                    bladesRot = BASE_BLADE_ROT_DEG + 270;

                    mPath.lineTo(boundsMargin, y);
                }
            }

            mPaint.setColor(secondPass ? StyleGuide.COLOR.PRIMARY : StyleGuide.COLOR.SEPARATOR);
            canvas.drawPath(mPath, mPaint);

            UIUtils.layoutCenterToPoint(mTopBlade, bladeX, bladeY);
            UIUtils.layoutCenterToPoint(mBottomBlade, bladeX, bladeY);
        }

        // Each blade turns by up to 0.5 × 60 = 30 degrees in opposite directions, so fully open
        // blades are 60 degrees apart.
        final int bladesOpening = (int)(scissorsOpenness * SCISSORS_OPEN_PERC * 60f);
        mTopBlade.setRotationDeg(bladesRot + bladesOpening);
        mBottomBlade.setRotationDeg(bladesRot - bladesOpening);

        mTopBlade.draw(canvas);
        mBottomBlade.draw(canvas);

        // This undoes the translation so that later drawing on the canvas is not shifted.
        canvas.restoreToCount(saveCount);
    }

    public
    void setAnimationPhase(float phase) {
        // Whenever a start time is set, draw replaces this value, so it only has an effect while
        // not animating; values above 1 draw the second pass.
        if (mAnimationPhase != phase) {
            mAnimationPhase = phase;
            invalidateSelf();
        }
    }

    public
    boolean getAnimating() {
        return mAnimationStart > 0L;
    }

    public
    void setAnimating(boolean animating) {
        if (animating != getAnimating()) {
            if (animating) {
                // The picture is chosen only when animation starts and stays the same until it is
                // stopped and started again.
                mPictureIndex = ThreadLocalRandom.current().nextInt(mPictures.length);
                mAnimationStart = SystemClock.uptimeMillis();
            } else {
                // Stopping keeps the last computed phase, so the drawing freezes where it was.
                mAnimationStart = 0L;
            }
        }

    }

    public
    void setRotation(int rotation) {
        // No redraw is requested; the rotation takes effect at the next draw.
        mRotation = rotation;
    }

    @Override
    public
    void setAlpha(int alpha) {

    }

    @Override
    public
    void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public
    int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public
    int getIntrinsicWidth() {
        // The intrinsic size is the first picture's size plus the internal padding and one blade,
        // even though the picture in use is chosen at random.
        return mPictures[0].getIntrinsicWidth() + UIUtils.dpToPxi(PAD_INTERNAL, mContext) + mTopBlade.getIntrinsicWidth();
    }

    @Override
    public
    int getIntrinsicHeight() {
        return mPictures[0].getIntrinsicHeight() + UIUtils.dpToPxi(PAD_INTERNAL, mContext) + mTopBlade.getIntrinsicHeight();
    }
}
