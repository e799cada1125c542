package com.dordanor.Views;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view that runs an animated image only while the view can be seen, and stops it
 * whenever the view or one of its ancestors is hidden or leaves the window.
 */
public class VisibilityAwareImageView extends ImageView
{
    public VisibilityAwareImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible)
    {
        super.onVisibilityAggregated(isVisible);
        Drawable drawable = getDrawable();
        if (drawable instanceof Animatable)
        {
            if (isVisible)
                ((Animatable) drawable).start();
            else
                ((Animatable) drawable).stop();
        }
    }
}
