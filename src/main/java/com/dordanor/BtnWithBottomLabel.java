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

    /**
     * The layout must contain R.id.reg_btn and R.id.reg_tv.
     */
    public static void setNewBtn(Context context, ConstraintLayout constraintLayout, String iconString, Spannable txtString, View.OnClickListener clickListener) {
        ImageButton addVoiceBtn = constraintLayout.findViewById(R.id.reg_btn);
        TextView tv = constraintLayout.findViewById(R.id.reg_tv);

        Drawable cameraIcon = IconFactory.getIconDrawable(iconString);
        // SRC_IN keeps the icon's alpha shape and paints it white.
        cameraIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        addVoiceBtn.setImageDrawable(cameraIcon);
        tv.setText(txtString);
        addVoiceBtn.setOnClickListener(clickListener);

        Drawable background = context.getDrawable(R.drawable.album_footer_btn_bg);
        // The background drawable must be a GradientDrawable, or this cast throws.
        Drawable rippleBackground = UIUtils.createRippleBackground((GradientDrawable) background);
        addVoiceBtn.setBackground(rippleBackground);
    }
}
