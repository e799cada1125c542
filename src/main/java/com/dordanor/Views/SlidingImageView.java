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
      * x is the left edge of the shown strip in drawable pixels; flag is true while sliding
      * forward.
      */
     float x = 0.0f;
     boolean flag = true;
     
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
        x = 0;
        setFrameMatrix(x);
    }

    private void incrementFrame()
    {
        if (this.getDrawable() == null)
        {
            // No drawable was set.
            return;
        }

        //sliding forward
        if((this.flag) == true)
        {
            //if we reached end of picture
            if ((this.x + ((this.mViewRect.right * this.getDrawable().getIntrinsicHeight()) / this.mViewRect.bottom)) > this.getDrawable().getIntrinsicWidth())
            {
                //start decreasing range
                this.flag = false;
            }
            else
            {
                //increase range by X_DELTA
                this.x += X_DELTA;
            }
        }
        //sliding back
        else
        {
            //if decreased range to the opening frame
            if (this.x < 0.0f)
                //start increasing range
                this.flag = true;
            else
                //decrease range by X_DELTA
                this.x -= X_DELTA;
        }

        setFrameMatrix(x);
    }

    @Override
    protected boolean	setFrame(int l, int t, int r, int b)
    {
        boolean result = super.setFrame(l, t, r, b);

        // The view rect depends on the size, which is still 0 when init runs before layout.
        calculateViewRect();
        setFrameMatrix(x);

        return result;
    }

    private void calculateViewRect()
    {
        int width = this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
        int height = this.getHeight() - this.getPaddingTop() - this.getPaddingBottom();

        this.mViewRect = new RectF(0, 0, width, height);
    }

    private void setFrameMatrix(float x)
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

        Matrix mImageMatrix = this.getImageMatrix();
        RectF dShownRect = new RectF();

        dShownRect.top = 0f;
        dShownRect.bottom = this.getDrawable().getIntrinsicHeight();
        dShownRect.left = x;
        dShownRect.right = this.mViewRect.right + x;

        // Maps the strip starting at x, with the full drawable height, onto the view rect, aligned
        // top-left.
        mImageMatrix.setRectToRect(dShownRect, this.mViewRect, Matrix.ScaleToFit.START);
        this.setImageMatrix(mImageMatrix);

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
