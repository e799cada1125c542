/*
 * Shows a full-width, 48dp-high rounded button inside a light bar. The button's text and colours
 * come from the provider for the current selection count. setConfirmActionProvider and
 * setNumberOfSelectedItems each store their value and then refresh the button. A click calls
 * onConfirm only when the provider allows the current count. Until a provider is set, the button
 * keeps no text and no set colours.
 */
package com.dordanor.Views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dordanor.Utilities.StringsLocalizer;

/**
 * The bar at the bottom of a selection screen with one confirm button ("Save 3 photos"). Its
 * provider gives the button text and whether the current selection count allows confirming.
 */
public class ConfirmBar extends FrameLayout {

    /**
     * Each method receives the count last passed to setNumberOfSelectedItems. onConfirm receives
     * the clicked button.
     */
    public interface ConfirmActionProvider {
        String getText(int countSelected);

        boolean isEnabled(int countSelected);

        void onConfirm(View view);
    }

    /**
     * Enabled from minSelect selected items on. Below that the button shows getEmptyText.
     */
    public static abstract class MinMaxConfirmActionProvider implements ConfirmActionProvider {
        private final View.OnClickListener mOnClickListener;
        private final int mMinSelect;

        /**
         * minSelect is an inclusive lower bound: with 1, a count of 0 is disabled and a count of 1
         * is enabled.
         */
        public MinMaxConfirmActionProvider(View.OnClickListener onClickListener, int minSelect) {
            mOnClickListener = onClickListener;
            mMinSelect = minSelect;
        }

        public String getEmptyText(int countSelected) {
            return StringsLocalizer.Localize("Select photos to continue");
        }

        public abstract String getConfirmText(int countSelected);

        @Override
        public String getText(int countSelected) {
            // For example, with minSelect 2 and one item selected, this returns getEmptyText(1).
            return isEnabled(countSelected) ? getConfirmText(countSelected) : getEmptyText(countSelected);
        }

        @Override
        public boolean isEnabled(int countSelected) {
            return countSelected >= mMinSelect;
        }

        @Override
        public void onConfirm(View view) {
            mOnClickListener.onClick(view);
        }
    }

    private final Label mButton;
    private final GradientDrawable mButtonBackground;
    private ConfirmActionProvider mProvider;
    private int mCountSelected;

    public ConfirmBar(Context context) {
        super(context);
        setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        int padding = UIUtils.dpToPxi(16, context);
        // The sides get 16dp and the top and bottom get half of that, 8dp.
        setPadding(padding, padding / 2, padding, padding / 2);

        mButtonBackground = new GradientDrawable();
        mButtonBackground.setCornerRadius(UIUtils.dpToPx(24, context));

        mButton = new Label(context);
        mButton.setGravity(Gravity.CENTER);
        mButton.setBackground(mButtonBackground);
        mButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The provider is asked again at click time, so a tap on a disabled button does
                // nothing.
                if (mProvider != null && mProvider.isEnabled(mCountSelected)) {
                    mProvider.onConfirm(v);
                }
            }
        });
        addView(mButton, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UIUtils.dpToPxi(48, context)));
    }

    public void setConfirmActionProvider(ConfirmActionProvider provider) {
        mProvider = provider;
        refresh();
    }

    public void setNumberOfSelectedItems(int countSelected) {
        mCountSelected = countSelected;
        refresh();
    }

    private void refresh() {
        // Without a provider, the button keeps whatever text and colours it had before.
        if (mProvider == null) {
            return;
        }
        boolean enabled = mProvider.isEnabled(mCountSelected);
        mButton.setText(mProvider.getText(mCountSelected));
        mButton.setColor(enabled ? Color.WHITE : StyleGuide.COLOR.TEXT_SECONDARY);
        mButtonBackground.setColor(enabled ? StyleGuide.COLOR.PRIMARY : StyleGuide.COLOR.SEPARATOR);
    }
}
