/*
 * Fills an inflated layout that holds a button and a label by finding reg_btn and reg_tv inside
 * the given ConstraintLayout. It gives the button a white-tinted icon, a click listener and a
 * ripple background, and it sets the label's text.
 */
package com.dordanor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dordanor.Utilities.IconFactory;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

public class BtnWithBottomLabel {

    public static void setNewBtn(Context context, ConstraintLayout constraintLayout, String iconString, Spannable txtString, View.OnClickListener clickListener) {
        ImageButton button = constraintLayout.findViewById(R.id.reg_btn);
        TextView label = constraintLayout.findViewById(R.id.reg_tv);

        Drawable icon = IconFactory.getIconDrawable(iconString);
        // SRC_IN keeps the icon's alpha shape and paints every visible pixel white.
        icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        button.setImageDrawable(icon);
        label.setText(txtString);
        button.setOnClickListener(clickListener);

        Drawable background = context.getDrawable(R.drawable.album_footer_btn_bg);
        // The cast requires album_footer_btn_bg to inflate to a GradientDrawable; any other
        // drawable type throws a ClassCastException here.
        Drawable rippleBackground = UIUtils.createRippleBackground((GradientDrawable) background);
        button.setBackground(rippleBackground);
    }
}
