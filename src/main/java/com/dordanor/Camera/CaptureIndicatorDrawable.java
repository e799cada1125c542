/*
 * A drawable that shows capture progress as a stroked circle followed by a success icon, driven by
 * a State value and an animation phase kept between 0 and 1. setIndicatorState switches the state.
 * When animated, it runs an ObjectAnimator on the "animationPhase" property, which calls
 * setAnimationPhase and redraws. Processing pulses forever, Finishing chains to Done when it ends,
 * and Done chains to Hide. draw reads the state and the phase to decide what to paint, and nothing
 * is painted in Off.
 */
package com.dordanor.Camera;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.dordanor.Application;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;

public
class CaptureIndicatorDrawable extends Drawable {

    public enum State {
        Off,
        Processing,
        Finishing,
        Done,
        Hide
    }

    /**
     * The intrinsic size is the icon size times 1.2; for example, a 40 px icon gives 48 px.
     */
    private static final float SCALE_FACTOR = 1.2f;

    /**
     * Clamped to the range 0..1 by setAnimationPhase; it drives the circle's shrink and the icon's
     * alpha.
     */
    private       float mAnimationPhase;
    private final Paint mPaint;
    private final IconFactory.IconDrawable mSuccessDrawable;
    private       State mState;
    /**
     * The running animator is kept so that a state change can cancel it before starting another
     * one.
     */
    private       ObjectAnimator mAnimator;

    public
    CaptureIndicatorDrawable() {
        mSuccessDrawable = IconFactory.getIconDrawable("main/done_android");
        mAnimationPhase = 0f;
        mState = State.Off;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(StyleGuide.COLOR.PRIMARY);
        mPaint.setStrokeWidth(UIUtils.dpToPx(2f, Application.get()));
    }

    @Override
    public
    void draw(Canvas canvas) {
        final Rect bounds = getBounds();
        float scale;

        // The icon is centred in the bounds, and scale becomes the icon-to-bounds ratio; for
        // example, a 40 px icon in 48 px bounds gives 0.833.
        UIUtils.scaleInRect(bounds, mSuccessDrawable, UIUtils.ScaleType.Center);
        scale = Math.min(
                (float)mSuccessDrawable.getIntrinsicWidth() / bounds.width(),
                (float)mSuccessDrawable.getIntrinsicHeight() / bounds.height()
        );

        if (mState == State.Processing || mState == State.Finishing) {
            // At phase 0 the circle fills the bounds, and at phase 1 it shrinks to the icon ratio.
            // With a ratio of 0.833 and a phase of 0.5, scale is 0.917.
            scale = 1f - (1f - scale) * mAnimationPhase;
            // The radius is inset by the stroke width so that the stroke stays within the bounds.
            final float radius = Math.min(bounds.width(), bounds.height()) / 2f * scale -
                    mPaint.getStrokeWidth();

            canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius, mPaint);
        } else if (mState == State.Done) {
            // Done keeps the circle at its final, icon-sized radius while the icon fades in.
            final float radius = Math.min(bounds.width(), bounds.height()) / 2f * scale -
                    mPaint.getStrokeWidth();

            canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius, mPaint);

            // Icon alpha follows the phase, from 0 at phase 0 up to 255 at phase 1.
            mSuccessDrawable.setAlpha(Math.round(mAnimationPhase * 0xff));
            mSuccessDrawable.draw(canvas);
        } else if (mState == State.Hide) {
            // Hide draws no circle, and the icon's alpha falls from 255 to 0 as the phase rises.
            mSuccessDrawable.setAlpha(Math.round((1f - mAnimationPhase) * 0xff));
            mSuccessDrawable.draw(canvas);
        }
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
        return Math.round(mSuccessDrawable.getIntrinsicWidth() * SCALE_FACTOR);
    }

    @Override
    public
    int getIntrinsicHeight() {
        return Math.round(mSuccessDrawable.getIntrinsicHeight() * SCALE_FACTOR);
    }

    public
    float getAnimationPhase() {
        return mAnimationPhase;
    }

    public
    void setAnimationPhase(float animationPhase) {
        // Out-of-range values are clamped, and an unchanged value skips the redraw.
        animationPhase = Math.max(0f, Math.min(1f, animationPhase));
        if (mAnimationPhase != animationPhase) {
            mAnimationPhase = animationPhase;
            invalidateSelf();
        }
    }

    public
    State getIndicatorState() {
        return mState;
    }

    public
    void setIndicatorState(State state, boolean animated) {
        // Setting the current state again is ignored, so a running animation is not restarted.
        if (mState != state) {
            if (mAnimator != null) {
                // Its listeners go first: cancel also ends it, which would chain to the next state.
                mAnimator.removeAllListeners();
                mAnimator.cancel();
                mAnimator = null;
            }

            mState = state;
            if (animated) {
                // The property name makes the animator call setAnimationPhase. Finishing starts
                // from the current phase so the shrink goes on from where Processing left it, and
                // every other state starts from 0.
                final ObjectAnimator animator = ObjectAnimator.ofFloat(
                        this,
                        "animationPhase",
                        State.Finishing == mState ? mAnimationPhase : 0f, 1f
                );

                if (State.Processing == mState) {
                    // A 400 ms reversing, endless repeat makes the phase swing 0→1→0, so the
                    // circle pulses.
                    animator.setDuration(400);
                    animator.setRepeatMode(ValueAnimator.REVERSE);
                    animator.setRepeatCount(ValueAnimator.INFINITE);
                    animator.setInterpolator(new AccelerateDecelerateInterpolator());
                } else if (State.Finishing == mState) {
                    animator.setInterpolator(new DecelerateInterpolator());
                    // Only the remaining part of the 400 ms is used; for example, a phase of 0.75
                    // gives 100 ms.
                    animator.setDuration(Math.round(400 * (1f - mAnimationPhase)));
                    animator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public
                        void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public
                        void onAnimationEnd(Animator animation) {
                            // When Finishing ends it moves to Done, which fades the success icon
                            // in.
                            setIndicatorState(State.Done, true);
                        }

                        @Override
                        public
                        void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public
                        void onAnimationRepeat(Animator animation) {

                        }
                    });
                } else if (State.Done == mState) {
                    animator.setInterpolator(new DecelerateInterpolator());
                    animator.setDuration(250);
                    animator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public
                        void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public
                        void onAnimationEnd(Animator animation) {
                            // When Done ends it moves to Hide, which fades the icon back out.
                            setIndicatorState(State.Hide, true);
                        }

                        @Override
                        public
                        void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public
                        void onAnimationRepeat(Animator animation) {

                        }
                    });
                } else if (State.Hide == mState) {
                    // Resetting the phase from 1 to 0 means Hide starts at full icon alpha, and
                    // the fade begins only after the 500 ms delay.
                    mAnimationPhase = 0;
                    animator.setInterpolator(new AccelerateInterpolator());
                    animator.setDuration(300);
                    animator.setStartDelay(500);
                }

                mAnimator = animator;
                animator.start();
            } else {
                // Without animation the phase keeps its value, and only a redraw is requested for
                // the new state.
                invalidateSelf();
            }
        }
    }
}
