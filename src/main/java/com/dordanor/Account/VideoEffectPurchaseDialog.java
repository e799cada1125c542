/*
 * Shows a bottom-sheet offer for a one-time in-app purchase of the video effect SKU and runs it
 * through a DordanorBillingProxy that calls back into this dialog. When the proxy reports billing
 * setup as OK, the dialog requests SKU details, and once they load it rebuilds the price line from
 * them. The Continue button starts a purchase only after details are loaded and the proxy is
 * ready. A purchased or already-owned item runs the runnable given to the constructor, and any
 * dismissal ends the billing connection.
 */
package com.dordanor.Account;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.Label;
import com.dordanor.Views.DordanorButton;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

import java.text.NumberFormat;
import java.util.Collections;
import java.util.Currency;
import java.util.Locale;

public class VideoEffectPurchaseDialog extends BottomSheetDialogFragment implements DordanorBillingProxy.DordanorBillingCallback {
    private static final String TAG = "VideoEffectPurchaseDialog";

    public static final String SKU_VIDEO_EFFECT = "android_video_account";
    public static final String PURCHASED_EVENT = "PURCHASE_EFFECT_PURCHASE_OK";


    /**
     * Created with this dialog as its callback target, so every billing result below arrives
     * through the overridden callback methods.
     */
    private final DordanorBillingProxy mBillingProxy = new DordanorBillingProxy(this);

    /**
     * Stays null until onSkuDetailsLoaded; while null, the price shows a placeholder and Continue
     * does nothing.
     */
    private SkuDetails mSkuDetails;
    private TextView mPriceView;

    /**
     * May be null; each use checks it before running.
     */
    private final Runnable mPostPurchaseRunnable;

    public VideoEffectPurchaseDialog(Runnable postPurchaseRunnable) {
        mPostPurchaseRunnable = postPurchaseRunnable;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.video_effect_purchase, container, false);

        DordanorButton continueBtn = root.findViewById(R.id.continueBtn);
        continueBtn.setText(StringsLocalizer.localize("Continue"));
        continueBtn.setOnClickListener((View v) -> {
            // Taps before the details load or the proxy is ready are silently ignored.
            if (mSkuDetails != null && mBillingProxy.isReady()) {
                EventLogger.logEvent("PURCHASE_EFFECT_START_PURCHASE");

                mBillingProxy.startPurchase(getActivity(), SKU_VIDEO_EFFECT);
            }
        });

        Label discount = root.findViewById(R.id.discount);
        // The fixed 25 is substituted into the localized template, so "{NUMBER}% off" becomes "25%
        // off".
        discount.setText(StringsLocalizer.localize("{NUMBER}% off").replace("{NUMBER}", String.valueOf(25)));
        Label title = root.findViewById(R.id.title);
        title.setText(StringsLocalizer.localize("Get Live Portrait"));

        mPriceView = root.findViewById(R.id.price);
        // mPriceView must be assigned before this call and before any later onSkuDetailsLoaded,
        // because updatePriceString posts to it; here it renders "---".
        updatePriceString();

        Label footerText = root.findViewById(R.id.footer_text);
        footerText.setText(String.format("%s %s",
                StringsLocalizer.localize("This is an optional feature and single payment."),
                StringsLocalizer.localize("It is not included with a paid Dordanor account.")));

        TextView restore = root.findViewById(R.id.restore);
        restore.setText(StyleGuide.formatString(getContext(), "<u><remark_bold>" + StringsLocalizer.localize("Restore purchases") + "</remark_bold></u>", StyleGuide.COLOR.TEXT_SECONDARY));
        restore.setOnClickListener(v -> mBillingProxy.checkForExistingPurchases());
        restore.setBackground(UIUtils.createRippleBackground(null, new ColorDrawable(StyleGuide.COLOR.BACKGROUND_LIGHT), true));

        return root;
    }

    private void updatePriceString() {
        String price = "---";
        if (mSkuDetails != null) {
            Currency currency = Currency.getInstance(mSkuDetails.getPriceCurrencyCode());
            // Converts micros to whole units, e.g. 4990000 micros / 1,000,000 = 4.99, which is
            // then formatted with the device locale's layout but the SKU's own currency.
            double priceNoDecimal = (double) mSkuDetails.getPriceAmountMicros() / 1000000.0D;
            NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance(Locale.getDefault());
            currencyFormatter.setCurrency(currency);
            price = currencyFormatter.format(priceNoDecimal);
        }

        String priceNumberStr = StringsLocalizer.localize("Get unlimited animated photos with Live Portrait for {PRICE}").replace("{PRICE}", "<h4><r>" + price + "</r></h4>");
        // View.post runs setText on the UI thread whichever thread calls this method.
        mPriceView.post(new Runnable() {
            @Override
            public void run() {
                mPriceView.setText(StyleGuide.formatString(getContext(), priceNumberStr));
            }
        });
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        Log.w("KORA", "onBillingSetupFinished " + billingResult.getResponseCode());
        // Any other response leaves the details unloaded, so the price stays "---" and Continue
        // stays inert.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            mBillingProxy.loadSkuDetails(Collections.singletonList(SKU_VIDEO_EFFECT), BillingClient.SkuType.INAPP);
        }
    }

    @Override
    public void handlePurchase(Purchase purchase) {
        Log.w("KORA", TAG + " handlePurchase : " + purchase);
        // Both the SKU and the PURCHASED state must match; a pending purchase falls through to the
        // else branch and is only logged.
        if (purchase.getSkus().contains(SKU_VIDEO_EFFECT) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            Log.i(TAG, "Video effects sku purchased");

            EventLogger.logEvent(PURCHASED_EVENT);

            // Google Play refunds purchases that are not acknowledged in time, so acknowledgement
            // is requested before the dialog goes away.
            mBillingProxy.acknowledgePurchase(purchase);

            // The state-loss variant avoids an exception if the host's state is already saved;
            // this dismissal also triggers onDismiss, which ends the billing connection.
            dismissAllowingStateLoss();

            if (mPostPurchaseRunnable != null) {
                mPostPurchaseRunnable.run();
            }
        } else {
            Log.i(TAG, "Purchase not completed " + purchase);
        }
    }

    @Override
    public void onPurchaseFailed(int responseCode) {
        Log.w(TAG, "Visual effect purchase failed with response code - " + responseCode);
        //Item is already owned by the user
        if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            if (mPostPurchaseRunnable != null) {
                mPostPurchaseRunnable.run();
            }
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            EventLogger.logEvent("PURCHASE_EFFECT_PURCHASE_CANCEL");
        } else {
            EventLogger.logEvent("PURCHASE_EFFECT_PURCHASE_FAILED", "ResponseCode", responseCode);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onSkuDetailsLoaded() {
        mSkuDetails = mBillingProxy.getSkuDetails(SKU_VIDEO_EFFECT);
        updatePriceString();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Runs on every dismissal, including the one after a successful purchase.
        mBillingProxy.endConnection();

        super.onDismiss(dialog);
    }
}
