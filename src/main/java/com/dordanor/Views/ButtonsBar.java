/*
 * Builds a horizontal bar whose bottom padding equals the navigation height, so the buttons sit
 * above the navigation area while the bar's background reaches under it. Each added button is a
 * frame that holds a centred white icon and, when locked, a lock badge. Every button is added with
 * zero width and weight 1, so n buttons each get 1/n of the width, in the order they were added.
 */
package com.dordanor.Views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dordanor.Utilities.IconFactory;

/**
 * The row of white icon buttons along the bottom of the photo screen, above the navigation bar.
 * Buttons share the width equally in the order they are added.
 */
public class ButtonsBar extends LinearLayout {

    public ButtonsBar(Context context, int navigationHeight) {
        super(context);
        setOrientation(HORIZONTAL);
        setPadding(0, 0, 0, navigationHeight);

        // The height is the 56dp button row plus the navigation height that the bottom padding
        // takes up.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                UIUtils.dpToPxi(56, context) + navigationHeight);
        params.gravity = Gravity.BOTTOM;
        setLayoutParams(params);
    }

    public View addButtonToToolbar(String icon) {
        return addButtonToToolbar(icon, false);
    }

    /**
     * A locked button gets a small lock beside its icon.
     */
    public View addButtonToToolbar(String icon, boolean locked) {
        Context context = getContext();

        FrameLayout button = new FrameLayout(context);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), null, null));

        ImageView iconView = new ImageView(context);
        iconView.setImageDrawable(IconFactory.getIconDrawable(icon, Color.WHITE));
        iconView.setScaleType(ImageView.ScaleType.CENTER);
        button.addView(iconView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        if (locked) {
            ImageView lockView = new ImageView(context);
            lockView.setImageDrawable(IconFactory.getIconDrawable("action/lock_album_small", StyleGuide.COLOR.PRIMARY));
            // The lock is centred in the frame first, then shifted 14dp right and 10dp up, so it
            // sits at the icon's upper right.
            lockView.setTranslationX(UIUtils.dpToPx(14, context));
            lockView.setTranslationY(-UIUtils.dpToPx(10, context));
            button.addView(lockView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }

        addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        // The frame is returned so the caller can attach its click listener; no listener is set
        // here.
        return button;
    }
}
