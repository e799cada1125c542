/*
 * Bottom-sheet dialog that lets the user pick one of several SKU offers, given as
 * BenefitsScreen.SkuInfo entries, and buy it through the BenefitsProvider. It opens either in a
 * single-offer view, whose title is the preselected SKU's price, or in a list view built by
 * switchToMultiSKUView with one selectable row per SKU. The "More billing options" link switches
 * from the first view to the second. Both views share mSelectedSku: the continue button, or a
 * second tap on the selected row, passes its store details to doBuy and dismisses the dialog.
 * getPriceStr builds tagged price text that StyleGuide.formatString turns into styled text.
 */
package com.dordanor.Account;

import android.app.Dialog;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.dordanor.Application;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.Label;
import com.dordanor.Views.DordanorButton;
import com.dordanor.Views.StyleGuide;
import com.dordanor.base.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PurchaseDialog extends BottomSheetDialogFragment {
    private final BenefitsScreen.BenefitsProvider mBenefitsProvider;
    private final ArrayList<BenefitsScreen.SkuInfo> mSkuInfos;
    private final boolean mShowMulti;
    /**
     * Never null once the constructor returns, because it falls back to the first SKU;
     * updateSelected reads its key for the footer without a null check.
     */
    private BenefitsScreen.SkuInfo mSelectedSku;
    /**
     * Row holders keyed by SKU key, filled only in switchToMultiSKUView; SKUs sharing a key end up
     * with a single entry.
     */
    private final HashMap<String, SkuViewHolder> mSkuViews = new HashMap<>();

    private LinearLayout mContainer;
    private TextView mFooterText;

    /**
     * Opens in the single-offer view.
     */
    public PurchaseDialog(BenefitsScreen.BenefitsProvider benefitProvider, ArrayList<BenefitsScreen.SkuInfo> skuInfos, int selectedIndex) {
        this(benefitProvider, skuInfos, selectedIndex, false);
    }

    /**
     * skuInfos must hold at least one entry, since get(0) is the fallback; an index of -1 or one
     * past the end both select the first SKU. showMulti takes effect only when there are two or
     * more SKUs.
     */
    public PurchaseDialog(BenefitsScreen.BenefitsProvider benefitProvider, ArrayList<BenefitsScreen.SkuInfo> skuInfos, int selectedIndex, boolean showMulti) {
        mBenefitsProvider = benefitProvider;
        mSkuInfos = skuInfos;
        if (mSkuInfos.size() == 1) {
            mSelectedSku = skuInfos.get(0);
        } else {
            if (selectedIndex >= 0 && selectedIndex < skuInfos.size()) {
                mSelectedSku = skuInfos.get(selectedIndex);
            } else {
                mSelectedSku = skuInfos.get(0);
            }
        }
        mShowMulti = showMulti;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.purchase_dialog, container, false);

        DordanorButton continueButton = rootView.findViewById(R.id.continueBtn);
        continueButton.setText(StringsLocalizer.localize("Continue"));
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Buys whatever is selected at tap time, which after switching to the list may
                // differ from the SKU shown when the dialog opened.
                mBenefitsProvider.doBuy(mSelectedSku.mStoreDetails);
                dismissAllowingStateLoss();
            }
        });

        Label moreButton = rootView.findViewById(R.id.more_options);
        moreButton.setText(StringsLocalizer.localize("More billing options"));
        moreButton.setCompoundDrawablesWithIntrinsicBounds(null, null, IconFactory.getIconDrawable
                ("action/arrow_down_small", StyleGuide.COLOR.TEXT_SECONDARY), null);
        moreButton.setCompoundDrawablePadding(Application.getDimension(R.dimen.padding_small));
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventLogger.logEvent("SUBSCRIBE_BENEFITS2_MORE_OPTIONS");
                switchToMultiSKUView();
                // The null check skips the gravity change when the view is already gone. Otherwise
                // the sheet's parent is pinned to the bottom and centred horizontally, so the
                // taller list stays anchored.
                if (getView() == null) return;
                ViewGroup.LayoutParams params = ((View)getView().getParent()).getLayoutParams();
                if (params instanceof CoordinatorLayout.LayoutParams) {
                    ((CoordinatorLayout.LayoutParams) params).gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                }
            }
        });
        // Hidden for a single SKU because there are no other options to list.
        moreButton.setVisibility(mSkuInfos.size() == 1 ? View.GONE : View.VISIBLE);

        mContainer = rootView.findViewById(R.id.container);
        mFooterText = rootView.findViewById(R.id.footer_text);

        // Title and footer are set only in the single-offer branch; in the list view,
        // updateSelected writes the footer.
        if (mSkuInfos.size() > 1 && mShowMulti) {
            switchToMultiSKUView();
        } else {
            TextView title = rootView.findViewById(R.id.title);
            CharSequence priceWithStyle = StyleGuide.formatString(getContext(),
                    getPriceStr(mSelectedSku, true, true), "H5", 0);
            title.setText(priceWithStyle);
            // Upper-casing with Locale.US keeps the ONETIME match independent of the device
            // locale's case rules, so a key containing it in any case gets the no-renewal footer.
            mFooterText.setText(mSelectedSku.mKey.toUpperCase(Locale.US).contains("ONETIME") ? StringsLocalizer.localize("One-time payment, no auto renewal.") :
                    StringsLocalizer.localize("Plan auto-renews until canceled"));
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setWindowAnimations(R.style.PopupDialogAnimation);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Replaces the container's content with one row per SKU and animates the swap. Selection
     * styling is applied afterwards by the final updateSelected call.
     */
    private void switchToMultiSKUView() {
        TransitionManager.beginDelayedTransition(mContainer);
        mContainer.removeAllViews();

        mContainer.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        mContainer.setDividerPadding(Application.getDimension(R.dimen.default_margin));

        // Takes the monthly and yearly prices from the ISO 8601 period codes. When several SKUs
        // share a period the last one wins, and 0 means none was found, which turns off the
        // discount label.
        double monthPrice = 0, annualPrice = 0;
        for (BenefitsScreen.SkuInfo sku : mSkuInfos) {
            if (sku.mPeriod == null) continue;
            if (sku.mPeriod.contains("P1M")) {
                monthPrice = sku.mPrice;
            } else if (sku.mPeriod.contains("P1Y")) {
                annualPrice = sku.mPrice;
            }
        }

        for (final BenefitsScreen.SkuInfo info : mSkuInfos) {
            LinearLayout rowView = (LinearLayout)LayoutInflater.from(getContext()).inflate(R.layout.single_benefit, mContainer, false);

            // For right-to-left languages the row's children are reversed by walking from the last
            // index, removing each child and appending it again. Children A,B,C become A,B,C, then
            // A,C,B, then C,B,A. Nested LinearLayouts are also right-aligned.
            if (StyleGuide.isRTLLanguage()) {
                for (int i = rowView.getChildCount() - 1; i >= 0; i--) {
                    View view = rowView.getChildAt(i);
                    if (view instanceof LinearLayout) {
                        LinearLayout layout = (LinearLayout)view;
                        layout.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                    }

                    rowView.removeViewAt(i);
                    rowView.addView(view);
                }
            }

            ImageView selected = rowView.findViewById(R.id.selected);
            // Initial icon only; updateSelected redraws it in the selection colours.
            selected.setImageDrawable(IconFactory.getIconDrawable("item/controllers/radio_off", StyleGuide.COLOR.TEXT_SECONDARY));

            Label label = rowView.findViewById(R.id.title);
            label.setText(info.mTitle);

            TextView price = rowView.findViewById(R.id.price);
            CharSequence priceWithStyle = StyleGuide.formatString(getContext(),
                    getPriceStr(info, false, false));
            price.setText(priceWithStyle);

            if (info.mPeriod != null && info.mPeriod.contains("P1Y")) {
                Label discount = rowView.findViewById(R.id.discount);
                if (monthPrice != 0 && annualPrice != 0) {
                    // Example: a monthly price of 10 and a yearly price of 84 give v = 8400 / 120
                    // = 70, so percent is 30 and the label reads "30% off". A result of 10 or
                    // less, or 90 or more, leaves the label at its layout default.
                    double v = annualPrice * 100 / (monthPrice * 12);
                    int percent = (int)(100 - v);
                    // Show only sane percentages.
                    if (percent > 10 && percent < 90) {
                        discount.setText(StringsLocalizer.localize("{NUMBER}% off").replace("{NUMBER}", String.valueOf(percent)));
                        discount.setVisibility(View.VISIBLE);
                    }
                }
            }

            mContainer.addView(rowView);
            mSkuViews.put(info.mKey, new SkuViewHolder(rowView, info));

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("PurchaseDialog", "SkuView clicked: " + info);
                    // The first tap on a row selects it; tapping the same row again buys it.
                    if (mSelectedSku != null && mSelectedSku.mKey.equals(info.mKey)) {
                        // Tapping the already selected option buys it.
                        mBenefitsProvider.doBuy(info.mStoreDetails);
                        dismissAllowingStateLoss();
                    } else {
                        mSelectedSku = info;
                        updateSelected();
                    }
                }
            });
        }

        updateSelected();
    }

    /**
     * highlight wraps the price in <r> tags, and dropLine only changes the free-trial wording. A
     * key containing "onetime" in any case ignores period and trial and returns a payment sentence
     * plus a validity length. For recurring SKUs, price "$4.99", period "P1M", 7 trial days and
     * dropLine false give "Try 7 days free then <h4>$4.99/month</h4>" once localized.
     */
    private String getPriceStr(BenefitsScreen.SkuInfo info, boolean highlight, boolean dropLine) {
        if (info.mKey.toLowerCase().contains("onetime")) {
            StringBuilder b = new StringBuilder();
            b.append("<h4>");
            if (highlight)
                b.append("<r>");

            b.append(info.mPriceStr);

            if (highlight)
                b.append("</r>");
            b.append("</h4>");

            String pricePart =  StringsLocalizer.localize("A single payment of {PRICE} and that\u2019s it.").replace("{PRICE}", b.toString());
            String lengthPart = fixOnetimeLength("Valid for 5 years");

            return pricePart + " " + lengthPart;
        }
        StringBuilder b = new StringBuilder();
        b.append("<h4>");
        if (highlight)
            b.append("<r>");

        String priceStr = info.mPriceStr;
        if (info.mPeriod != null) {
            String period = "";
            // Codes are tried in order and the first match wins; a period with none of these codes
            // adds no suffix.
            if (info.mPeriod.contains("P1W")) {
                period = StringsLocalizer.localize("/week");
            } else if (info.mPeriod.contains("P1M")) {
                period = StringsLocalizer.localize("/month");
            } else if (info.mPeriod.contains("P3M")) {
                period = StringsLocalizer.localize("/3 months");
            } else if (info.mPeriod.contains("P6M")) {
                period = StringsLocalizer.localize("/6 months");
            } else if (info.mPeriod.contains("P1Y")) {
                period = StringsLocalizer.localize("/year");
            }

            // Japanese puts the period before the price.
            boolean periodFirst = false;
            // Any exception from getLang is swallowed and treated as not Japanese.
            try {
                periodFirst = StringsLocalizer.getLang() != null && StringsLocalizer.getLang().startsWith("ja");
            } catch (Exception e) {
                // noop
            }

            if (periodFirst) {
                priceStr = period + priceStr;
            } else {
                priceStr = priceStr + period;
            }

        }
        b.append(priceStr);

        if (highlight)
            b.append("</r>");
        b.append("</h4>");

        // Zero or negative trial days return the price markup alone.
        if (info.mFreeTrialDays > 0) {
            return StringsLocalizer.localize(dropLine ? "Try {DAYS} days free<br>Then {PRICE}" : "Try {DAYS} days free then {PRICE}")
                    .replace("{DAYS}", String.valueOf(info.mFreeTrialDays))
                    .replace("{PRICE}", b.toString());
        }
        return b.toString();
    }

    /**
     * Replaces each "5" in the localized text with the configured one-time length, then converts
     * the digits to local form; with a length of 3, "Valid for 5 years" becomes "Valid for 3
     * years".
     */
    public static String fixOnetimeLength(String originalText) {
        String localizedText = StringsLocalizer.localize(originalText);
        String onetimeLength = String.valueOf(BenefitsScreen.getOnetimeLength());
        return StringsLocalizer.toLocalDigits(localizedText.replaceAll("5", onetimeLength));
    }

    /**
     * Repaints every row: the selected one gets the filled radio icon in the primary colour, title
     * and body colours, and a highlighted price, while the others use secondary colours. The
     * footer follows the selected key.
     */
    private void updateSelected() {
        for (Map.Entry<String, SkuViewHolder> entry : mSkuViews.entrySet()) {
            boolean selected = mSelectedSku != null && entry.getKey().equals(mSelectedSku.mKey);

            SkuViewHolder viewHolder = entry.getValue();
            int color = selected ? StyleGuide.COLOR.PRIMARY : StyleGuide.COLOR.SEPARATOR;
            String icon = selected ? "item/controllers/radio_on" : "item/controllers/radio_off";
            IconFactory.IconDrawable selectedIcon = IconFactory.getIconDrawable(icon, color);

            viewHolder.mSelected.setImageDrawable(selectedIcon);
            viewHolder.mTitle.setColor(selected ? StyleGuide.COLOR.TITLE : StyleGuide.COLOR.TEXT_SECONDARY);

            int priceColor = selected ? 0 : StyleGuide.COLOR.TEXT_SECONDARY;
            CharSequence b = StyleGuide.formatString(getContext(), getPriceStr(viewHolder.mInfo, selected, false), priceColor);
            viewHolder.mPrice.setText(b);
            viewHolder.mPrice.setTextColor(selected ? StyleGuide.COLOR.TEXT_BODY : StyleGuide.COLOR.TEXT_SECONDARY);

            // Forces a redraw of the views whose drawables and colours were just changed.
            viewHolder.mPrice.invalidate();
            viewHolder.mTitle.invalidate();
            viewHolder.mRowView.invalidate();
        }

        String footerText = mSelectedSku.mKey.toUpperCase(Locale.US).contains("ONETIME") ? "One-time payment, no auto renewal." :
                "Plan auto-renews until canceled";
        mFooterText.setText(StringsLocalizer.localize(footerText));
    }

    /**
     * Keeps each row's child views, looked up once, together with its SkuInfo, so updateSelected
     * can rebuild the price text without searching again.
     */
    private static class SkuViewHolder {
        private final Label mTitle;
        private final ImageView mSelected;
        private final TextView mPrice;
        private final View mRowView;
        private final BenefitsScreen.SkuInfo mInfo;

        public SkuViewHolder(View rowView, BenefitsScreen.SkuInfo info) {
            mInfo = info;
            mRowView = rowView;
            mSelected = rowView.findViewById(R.id.selected);
            mTitle = rowView.findViewById(R.id.title);
            mPrice = rowView.findViewById(R.id.price);
        }
    }
}
