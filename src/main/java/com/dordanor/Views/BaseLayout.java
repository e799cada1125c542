package com.dordanor.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * Base of the layouts that place their children themselves: it takes the size its parent offers
 * (its minimum size when the parent leaves it free), and subclasses measure and lay out the
 * children.
 */
public abstract class BaseLayout extends ViewGroup
{
    public BaseLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }
}
