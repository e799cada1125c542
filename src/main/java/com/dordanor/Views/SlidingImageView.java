package com.dordanor.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * ImageView that can slide the image within its view's bounds.
 */
public class SlidingImageView extends androidx.appcompat.widget.AppCompatImageView
{
    private RectF mViewRect;
	 //Slide the image 1/5 of a pixel each time drawn.
	 private final static float X_DELTA = 0.2f;
     /**
      * mOffset is the left edge of the shown strip in drawable pixels; mSlidingForward is true
      * while sliding forward.
      */
     float mOffset = 0.0f;
     boolean mSlidingForward = true;
     
     public SlidingImageView(Context context, AttributeSet attrs)
     {
    	 super(context, attrs);
    	 init();
     }
     
     public SlidingImageView(Context context)
     {
    	 super(context);
    	 init();
     }
     
     private void init()
     {
         this.setScaleType(ScaleType.MATRIX);

         calculateViewRect();
         setFrameMatrix(0);

         setAdjustViewBounds(false);
         setCropToPadding(true);
     }

     @Override
     protected void	onDraw(Canvas canvas)
     {
    	 super.onDraw(canvas);
    	 
         // Each draw advances one step, and setFrameMatrix posts another invalidate, so the slide
         // keeps running while a drawable is set. At 60 frames per second that is 12 px per
         // second.
         incrementFrame();
     }

    @Override
    public void setImageResource(int resId)
    {
        super.setImageResource(resId);

        // A new image restarts the slide from its left edge.
        mOffset = 0;
        setFrameMatrix(mOffset);
    }

    private void incrementFrame()
    {
        if (this.getDrawable() == null)
        {
            // No drawable was set.
            return;
        }

        //sliding forward
        if(this.mSlidingForward)
        {
            //if we reached end of picture
            if ((this.mOffset + ((this.mViewRect.right * this.getDrawable().getIntrinsicHeight()) / this.mViewRect.bottom)) > this.getDrawable().getIntrinsicWidth())
            {
                //start decreasing range
                this.mSlidingForward = false;
            }
            else
            {
                //increase range by X_DELTA
                this.mOffset += X_DELTA;
            }
        }
        //sliding back
        else
        {
            //if decreased range to the opening frame
            if (this.mOffset < 0.0f)
                //start increasing range
                this.mSlidingForward = true;
            else
                //decrease range by X_DELTA
                this.mOffset -= X_DELTA;
        }

        setFrameMatrix(mOffset);
    }

    @Override
    protected boolean	setFrame(int l, int t, int r, int b)
    {
        boolean result = super.setFrame(l, t, r, b);

        // The view rect depends on the size, which is still 0 when init runs before layout.
        calculateViewRect();
        setFrameMatrix(mOffset);

        return result;
    }

    private void calculateViewRect()
    {
        int width = this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
        int height = this.getHeight() - this.getPaddingTop() - this.getPaddingBottom();

        this.mViewRect = new RectF(0, 0, width, height);
    }

    private void setFrameMatrix(float offset)
    {
        if (this.getDrawable() == null)
        {
            // No drawable was set.
            return;
        }
        if (this.mViewRect == null)
        {
            calculateViewRect();
        }

        Matrix imageMatrix = this.getImageMatrix();
        RectF shownRect = new RectF();

        shownRect.top = 0f;
        shownRect.bottom = this.getDrawable().getIntrinsicHeight();
        shownRect.left = offset;
        shownRect.right = this.mViewRect.right + offset;

        // Maps the strip starting at offset, with the full drawable height, onto the view rect,
        // aligned top-left.
        imageMatrix.setRectToRect(shownRect, this.mViewRect, Matrix.ScaleToFit.START);
        this.setImageMatrix(imageMatrix);

        // Posted so the redraw is requested after the current draw pass rather than from inside
        // onDraw.
        this.post(new Runnable()
        {
            @Override
            public void run()
            {
                invalidate();
            }
        });
    }
}
