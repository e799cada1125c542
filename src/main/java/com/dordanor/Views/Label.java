package com.dordanor.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A text view that takes the app's text styles and colours.
 */
public class Label extends TextView
{
    public Label(Context context)
    {
        super(context);
    }

    public Label(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setStyle(StyleGuide.Style style)
    {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, style.getTextSize());
        setTypeface(StyleGuide.TYPEFACE.DEFAULT, style.getTypefaceStyle());
    }

    public void setColor(int color)
    {
        setTextColor(color);
    }
}
