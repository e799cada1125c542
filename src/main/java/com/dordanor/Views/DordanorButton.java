package com.dordanor.Views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;

/**
 * The app's main call-to-action button: white item-style text on a rounded primary-colour
 * background with a touch ripple. Declared in layouts.
 */
public class DordanorButton extends Label
{
    public DordanorButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setStyle(StyleGuide.Style.ITEM);
        setColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        int padding = UIUtils.dpToPxi(12, context);
        setPadding(2 * padding, padding, 2 * padding, padding);

        GradientDrawable shape = new GradientDrawable();
        shape.setColor(StyleGuide.COLOR.PRIMARY);
        shape.setCornerRadius(UIUtils.dpToPx(24, context));
        setBackground(UIUtils.createRippleBackground(shape, false));
    }
}
