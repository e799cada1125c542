/*
 * Shows an upgrade offer screen, then fills in store prices when they arrive. Construction
 * inflates the layout, picks the title and image from the origin the provider reports, adds the
 * bullet rows and wires the confirm, pricing-options and optional login taps. Prices come later:
 * loadPrices asks the billing client for subscription details, then in-app details, and turns each
 * result into a SkuInfo. postDetailsLoading then sets the call-to-action text and raises
 * mPricesLoaded, which both purchase buttons check before acting. A static helper builds a
 * JSON-style layout description for already-subscribed accounts, choosing its footer from the
 * backup SKU name.
 */
package com.dordanor.Account;

import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.dordanor.Application;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Library;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.Label;
import com.dordanor.Views.DordanorButton;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.base.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

/**
 * Must be built with a FragmentActivity. Until loadPrices has produced at least one SkuInfo, taps
 * on the confirm and pricing-options controls do nothing.
 */
public class BenefitsScreen extends FrameLayout {

  private static final String TAG_LOG = "BenefitScreen";

  /**
   * Host callbacks. getOrigin must not return null: init passes it to ORIGIN_STRINGS.get and calls
   * startsWith on it, and postDetailsLoading reads it again.
   */
  public interface BenefitsProvider {
    void doAction(String action);

    void doBuy(SkuDetails product);

    void doBuyWithKey(String productKey);

    String getOrigin();
  }

  /**
   * Maps an origin name to a title and an asset image path. Titles may carry <br> or <h2> markup,
   * which init handles.
   */
  public enum ORIGIN_STRINGS {
    SAVEBEST("Upgrade to save photos in print quality", "Images/benefits_savebest.jpg"),
    COLORIZE("Upgrade to colorize B&W photos", "Images/benefits_colorize_1.jpg"),
    SHARE("Upgrade for unlimited photo sharing", "Images/benefits_default_screen_3.jpg"),
    CAMERAROLL("Upgrade for unlimited photo saving", "Images/benefits_cameraroll.jpg"),
    TAB("Unlock all premium features", "Images/benefits_upgrade_button.jpg"),
    SIDEMENU("Unlock all premium features", "Images/benefits_upgrade_button.jpg"),
    CLOUD_ICON("Upgrade for unlimited photo backup", "Images/benefits_cloud_icon.jpg"),
    TO_ONETIME("You can now switch to a much better plan", "Images/benefits_to_onetime.jpg"),
    TO_YEARLY("Psst... You can switch to a much better plan", "Images/benefits_to_onetime.jpg"),
    DEFAULT_SCREEN_ONETIME("Don’t want to commit?<br>This plan is for you", "Images/benefits_default_screen_ontime.jpg"),
    SLIDESHOW("Unlock all premium features", "Images/benefits_slideshow.jpg"),
    VIEWPHOTO("Upgrade to restore photos scanned a while ago", "Images/benefits_view_photo.jpg"),
    ZIPLOCK("Upgrade to access photos on your computer", "Images/benefits_default_screen_3.jpg"),
    FREESPACE("Unlock all premium features", "Images/benefits_default_screen_3.jpg"),
    ONBOARD("Unlock all premium features", "Images/benefits_cameraroll.jpg"),
    ONBOARD_AGAIN("Unlock all premium features", "Images/benefits_onboard_1.jpg"),
    NEWDEVICE("<h2>Congrats on your new device!</h2>All your Dordanor photos from your previous device have been transferred.<br>To keep them safe and always accessible anytime, anywhere, sign up for a Dordanor account.", "Images/benefits_default_screen_1.jpg"),
    NEWALBUM("Upgrade for unlimited scanning", "Images/benefits_default_screen_1.jpg"),
    SCANBACK("Upgrade for unlimited scanning", "Images/benefits_default_screen_1.jpg"),
    SCREENSHOT("Upgrade instead of taking screenshots", "Images/benefits_screenshot.jpg"),
    WATERMARK("Upgrade to remove the watermark", "Images/benefits_watermark.jpg"),
    AFTERREFUND("Please activate your Dordanor account to access your photos", "Images/benefits_default_screen_1.jpg"),
    LOGIN("Please renew your account", "Images/benefits_default_screen_1.jpg"),
    FATBOY("Please renew your account", "Images/benefits_default_screen_1.jpg");

    private final String mTitle;
    private final String mImage;

    ORIGIN_STRINGS(final String title, final String image) {
      mTitle = title;
      mImage = image;
    }

    public String getTitle() {
      return mTitle;
    }

    public String getImage() {
      return mImage;
    }

    /**
     * An unknown name gives null, and callers fall back to defaults. A null name is not caught
     * here, because Enum.valueOf throws NullPointerException rather than IllegalArgumentException.
     */
    public static ORIGIN_STRINGS get(final String name) {
      ORIGIN_STRINGS val = null;
      try {
        val = ORIGIN_STRINGS.valueOf(name);
      } catch (IllegalArgumentException e) {
        // Unknown origin, ignore.
      }
      return val;
    }
  }

  /**
   * A flat copy of one store product, filled only by parseSkuDetails. mPeriod stays null for
   * in-app products, and mTitle stays null for an unrecognized subscription period.
   */
  static public class SkuInfo {
    public String mKey;
    /**
     * A value of 0 covers both no trial and a trial period that parseSkuDetails does not
     * recognize.
     */
    public int mFreeTrialDays = 0;
    public double mPrice;
    public String mPriceStr;
    public String mTitle;
    public String mPeriod;            // subscription period string
    public SkuDetails mStoreDetails;

    @Override
    public String toString() {
      // mPriceStr and mStoreDetails are left out of this text.
      return "SkuInfo{" +
              "mKey='" + mKey + '\'' +
              ", mFreeTrialDays=" + mFreeTrialDays +
              ", mPrice='" + mPrice + '\'' +
              ", mTitle='" + mTitle + '\'' +
              ", mPeriod='" + mPeriod + '\'' +
              '}';
    }
  }

  private final FragmentManager mFragmentManager;
  private final ArrayList<SkuInfo> mSkuInfos = new ArrayList<>(); //contains loaded SKU details
  private final BenefitsProvider mBenefitsProvider;
  private final ArrayList<String> mSKUs;          //billing keys of the SKUs to show
  private final int mSelectedSkuIndex;                   //index of the SKU selected by default
  private DordanorButton mConfirmBtn;
  /**
   * Written only inside the runnable that postDetailsLoading posts, so it turns true on the UI
   * thread once at least one SKU is loaded.
   */
  private boolean mPricesLoaded = false;

  /**
   * subs is kept by reference. sel may be out of range, since postDetailsLoading checks it before
   * use.
   */
  public BenefitsScreen(final FragmentActivity activity, final BenefitsProvider provider, final ArrayList<String> subs, final int sel) {
    super(activity);

    mBenefitsProvider = provider;
    mSKUs = subs;

    mSelectedSkuIndex = sel;

    // getContext() is the activity passed to super, so this cast holds.
    mFragmentManager = ((FragmentActivity) getContext()).getSupportFragmentManager();

    init();
  }

  private void init() {
    LayoutInflater.from(getContext()).inflate(R.layout.benefits_new, this, true);

    setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);

    final ORIGIN_STRINGS origStr = ORIGIN_STRINGS.get(mBenefitsProvider.getOrigin());

    final TextView title = findViewById(R.id.title);
    String titleText = "Unlock all premium features";
    // Later checks win, so an expired account always gets the renew text. For example, origin
    // WATERMARK on an upgraded account gives "Upgrade to get even more".
    if (origStr != null) titleText = origStr.getTitle(); // Special subscription message
    if (CloudUploader.isUpgraded()) titleText = "Upgrade to get even more";
    if (CloudUploader.isExpired()) {
      titleText = "Please renew your account"; // Expired subscription
    }

    // The <h2> test uses the unlocalized title. A title with its own <h2> (NEWDEVICE) gets no
    // default style, and any other title is styled as h2.
    title.setText(StyleGuide.formatString(Application.get(), StringsLocalizer.localize(titleText).replace("<br>", "\n"), titleText.contains("<h2>") ? "" : "h2", 0));

    // Unknown origins, including null from get, use the first default image.
    String imageName = origStr != null ? origStr.getImage() : "Images/benefits_default_screen_1.jpg";
    Application.get().getAssetsProvider().setBenefitsImagesAnimation(findViewById(R.id.image), imageName);

    mConfirmBtn = findViewById(R.id.confirm);
    mConfirmBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View v) {
        // Taps before prices load are ignored rather than opening an empty dialog.
        if (!mPricesLoaded)
          return;
        EventLogger.logEvent("SUBSCRIBE_BENEFITS2_STAGE2");

        // The one-time origins skip the dialog and buy by the first configured key, so mSKUs must
        // not be empty. They do not use the loaded SkuInfo list.
        if (origStr == ORIGIN_STRINGS.DEFAULT_SCREEN_ONETIME || origStr == ORIGIN_STRINGS.TO_ONETIME) {
          mBenefitsProvider.doBuyWithKey(mSKUs.get(0)); //onetime offer - buy the first SKU directly
        } else {
          new PurchaseDialog(mBenefitsProvider, mSkuInfos, mSelectedSkuIndex)
                  .show(mFragmentManager, "PURCHASE");
        }
      }
    });

    final LinearLayout bullets = findViewById(R.id.bullet_panel);
    // One params object is shared by every bullet view, giving each the same top margin.
    final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    final Resources resources = Application.get().getResources();
    params.setMargins(0, (int) resources.getDimension(R.dimen.default_margin), 0, 0);

    final String[] bulletTexts = Application.get().getAssetsProvider().getBenefitsBullets();
    for (String part : bulletTexts) {
      final String bulletText = StringsLocalizer.localize(part);

      // With idx > 0, the text before the first <br> is wrapped in <r>. For example, "Unlimited
      // scans<br>All sizes" becomes "<r>Unlimited scans</r><br>All sizes". Text with no <br>, or
      // that starts with one, is left as is.
      int idx = bulletText.indexOf("<br>");
      final String styledText = idx > 0 ? "<r>" + bulletText.substring(0, idx) + "</r>" + bulletText.substring(idx) : bulletText;

      final TextView bulletView = new TextView(getContext());
      bulletView.setText(StyleGuide.formatString(getContext(), styledText));
      bulletView.setGravity(Gravity.CENTER);
      bulletView.setLayoutParams(params);

      bullets.addView(bulletView);
    }

    final Label pricingOptions = findViewById(R.id.pricing_options);
    pricingOptions.setText(StringsLocalizer.localize("Pricing options"));
    pricingOptions.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View v) {
        if (!mPricesLoaded)
          return;
        EventLogger.logEvent("SUBSCRIBE_BENEFITS2_PRICING_OPTIONS");
        // Same dialog as the confirm button, but built with the extra true argument.
        final PurchaseDialog dialog = new PurchaseDialog(mBenefitsProvider, mSkuInfos, mSelectedSkuIndex, true);
        dialog.show(mFragmentManager, "PURCHASE");
      }
    });

    // Counts configured keys, not loaded ones, so the control is hidden before any prices arrive.
    if (mSKUs.size() == 1) // If only one subscription option exists hide pricing options
      pricingOptions.setVisibility(View.GONE);

    // Matches every origin starting with ONBOARD, which covers ONBOARD, ONBOARD_AGAIN and any
    // unlisted name with that prefix.
    if (mBenefitsProvider.getOrigin().startsWith("ONBOARD")) {
      final View loginContainer = findViewById(R.id.login_container);
      loginContainer.setVisibility(View.VISIBLE);
      ((Label) loginContainer.findViewById(R.id.have_account)).setText(StringsLocalizer.localize("Have an account?"));
      ((Label) loginContainer.findViewById(R.id.login)).setText(StringsLocalizer.localize("Log in"));
      loginContainer.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(final View v) {
          mBenefitsProvider.doAction("DO_ONBOARD_LOGIN");
        }
      });
    }
  }

  /**
   * The first pass finds this view's own height. The inner screen is then set to that height and
   * its container to at least two thirds of it. For example, 1800 px gives a minimum of 1200 px.
   */
  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    final int height = getMeasuredHeight();
    final View screen = findViewById(R.id.screen);
    screen.getLayoutParams().height = height;
    final View container = screen.findViewById(R.id.container);
    container.setMinimumHeight(height * 2 / 3);

    // call measure again because now the height is known
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  public void scrollToTop() {
    final ScrollView scroll = findViewById(R.id.scroll_view);
    if (scroll != null)
      scroll.scrollTo(0, 0);
  }

  /**
   * Drops any earlier results, then chains two queries. The in-app query starts only inside a
   * successful subscription callback, and responseList collects results from both.
   */
  public void loadPrices(final BillingClient billingClient) {
    Log.d(TAG_LOG, "Loading SKUs " + mSKUs);
    mSkuInfos.clear();
    final List<SkuDetails> responseList = new ArrayList<>();

    //query subscriptions first, then one-time products
    final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
    // The same key list is sent with both types, so each key is returned by the query matching its
    // product type.
    params.setSkusList(mSKUs).setType("subs");
    billingClient.querySkuDetailsAsync(params.build(),
      new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(final BillingResult billingResult,
                                         final List<SkuDetails> skuDetailsSubs) {
          final int responseCode = billingResult.getResponseCode();
          Log.d(TAG_LOG, "loading SKUs finished with code " + responseCode);
          if (responseCode == BillingClient.BillingResponseCode.OK) {

            if (skuDetailsSubs != null) {
              responseList.addAll(skuDetailsSubs);
            }

            final SkuDetailsParams.Builder _params = SkuDetailsParams.newBuilder();
            _params.setSkusList(mSKUs).setType("inapp");
            billingClient.querySkuDetailsAsync(_params.build(),
              new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(final BillingResult billingResult,
                                                 final List<SkuDetails> skuDetailsInapps) {
                  // An in-app failure is tolerated; any subscription results already gathered are
                  // still used.
                  if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsInapps != null) {
                    responseList.addAll(skuDetailsInapps);
                  }

                  // mSkuInfos follows the order in which the store returned products,
                  // subscriptions first, and mSelectedSkuIndex indexes that order.
                  if (responseList.size() > 0) {
                    for (SkuDetails sk : responseList) {
                      SkuInfo skuInfo = parseSkuDetails(sk);
                      mSkuInfos.add(skuInfo);
                    }
                  }
                  // Called even when nothing loaded; postDetailsLoading then does nothing and the
                  // buttons stay inert.
                  postDetailsLoading();

                }
              });

          } else {
            Log.w(TAG_LOG, "Unable to load SKU info " + responseCode);
            // Guarded so a logging failure cannot stop the fallback below from running.
            try {
              EventLogger.logEvent("SKU_LOAD_FAILED", "Response", responseCode, "Message", billingResult.getDebugMessage());
            } catch (final Exception e) {
              //Ok to fail...
            }
            // Replaces the price check, so a tap now shows an error instead of doing nothing.
            mConfirmBtn.setOnClickListener(new OnClickListener() {
              @Override
              public void onClick(final View v) {
                PopupMessageDialogFragment.showErrorMessage((FragmentActivity) getContext(), StringsLocalizer.localize("Unable to complete request, please try again later."));
              }
            });

            // post runs the text change on the view's UI thread.
            post(new Runnable() {
              @Override
              public void run() {
                mConfirmBtn.setText(StringsLocalizer.localize("Start now"));
              }
            });
            // mSkuInfos was cleared at the start, so this call leaves mPricesLoaded false.
            postDetailsLoading();
          }
        }
      });
  }

  private SkuInfo parseSkuDetails(SkuDetails details) {

    final String sku = details.getSku();
    // Store prices come in micros, so 4990000 becomes 4.99.
    final double price = (double) details.getPriceAmountMicros() / 1000000;
    Currency currentLocale = Currency.getInstance(details.getPriceCurrencyCode());
    // The number format follows the device locale while the symbol follows the store currency. For
    // example, 4.99 EUR on a US-English device prints as €4.99.
    NumberFormat localeCurrencyFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());
    localeCurrencyFormat.setCurrency(currentLocale);
    String localizedPriceString = localeCurrencyFormat.format(price);

    //parse the free trial period into a number of days
    int duration = 0;
    // An empty string means no free trial.
    if (!"".equals(details.getFreeTrialPeriod())) {
      final String periodGoogle = details.getFreeTrialPeriod().toUpperCase();
      // Only four ISO 8601 durations are recognized. P4W2D maps to 30 days, while one such as P1M
      // leaves 0, and the call-to-action then reads "Start now".
      if (periodGoogle.contains("P1W")) {
        duration = 7;
      } else if (periodGoogle.contains("P52W1D")) {
        duration = 365;
      } else if (periodGoogle.contains("P4W2D")) {
        duration = 30;
      } else if (periodGoogle.contains("P3D")) {
        duration = 3;
      }
    }

    final SkuInfo newSku = new SkuInfo();
    newSku.mStoreDetails = details;
    newSku.mFreeTrialDays = duration;
    newSku.mKey = sku;
    newSku.mPrice = price;
    newSku.mPriceStr = localizedPriceString;

    // In-app products are labelled one-time and keep a null mPeriod.
    if (details.getType().equalsIgnoreCase("inapp")) {
      // onetime
      newSku.mTitle = StringsLocalizer.localize("One-time");
    } else {
      // Only subscription details are expected to carry a period here, and it is matched by
      // substring.
      final String period = details.getSubscriptionPeriod();
      newSku.mPeriod = period;
      if (period.contains("P1W")) {
        newSku.mTitle = StringsLocalizer.localize("Weekly");
      } else if (period.contains("P1M")) {
        newSku.mTitle = StringsLocalizer.localize("Monthly");
      } else if (period.contains("P3M")) {
        newSku.mTitle = StringsLocalizer.localize("3 months");
      } else if (period.contains("P6M")) {
        newSku.mTitle = StringsLocalizer.localize("6 months");
      } else if (period.contains("P1Y")) {
        newSku.mTitle = StringsLocalizer.localize("Yearly");
      } else {
        // The title stays null, so anything showing mTitle gets no label for this product.
        Log.w(TAG_LOG, "Unknown period for SKU : " + details.toString());
      }
    }
    return newSku;
  }

  /**
   * Does nothing on an empty list, which keeps both purchase buttons inert.
   */
  private void postDetailsLoading() {
    if (mSkuInfos.size() > 0) {
      post(new Runnable() {
        @Override
        public void run() {
          // For example, with three SKUs an index of 1 picks the second and an index of 5 falls
          // back to the first. A single SKU is always used whatever the index.
          SkuInfo skuForText = mSkuInfos.get(0); // first SKU by default
          if (mSkuInfos.size() != 1) { // with several SKUs, use the selected one if valid
            if (mSelectedSkuIndex >= 0 && mSelectedSkuIndex < mSkuInfos.size()) {
              skuForText = mSkuInfos.get(mSelectedSkuIndex);
            }
          }

          final ORIGIN_STRINGS origin = ORIGIN_STRINGS.get(mBenefitsProvider.getOrigin());

          // The one-time origins also show a paragraph with the selected SKU's formatted price put
          // in place of {PRICE}.
          if (origin == ORIGIN_STRINGS.DEFAULT_SCREEN_ONETIME || origin == ORIGIN_STRINGS.TO_ONETIME) {
            TextView text = findViewById(R.id.text);
            text.setText(StyleGuide.formatString(getContext(),
              PurchaseDialog.fixOnetimeLength(origin == ORIGIN_STRINGS.DEFAULT_SCREEN_ONETIME ? "A single payment of {PRICE} and that’s it. Valid for 5 years. It’s the best value plan currently offered."
                : "A single payment of {PRICE} and that’s it. Valid for 5 years. This is much cheaper than your current plan.").replace("{PRICE}", "<h4><r>" + skuForText.mPriceStr + "</r></h4>"))
            );
            text.setVisibility(VISIBLE);
          }

          String ctaDefault;
          if (skuForText.mFreeTrialDays > 0) {
            ctaDefault = "Start your free trial";
          } else {
            ctaDefault = "Start now";
          }

          // A stored A/B value replaces the computed text. When the key is missing, the computed
          // text is returned, and an empty stored value is skipped by the check below.
          String ctaDefaultAb = Library.getABTestsPrefs().getString("BENEFITS_CTA", ctaDefault);

          if (!TextUtils.isEmpty(ctaDefaultAb)) { // A/B test override
            ctaDefault = ctaDefaultAb;
          }

          mConfirmBtn.setText(StringsLocalizer.localize(ctaDefault));

          // Set last, so the buttons respond only once the text is in place.
          mPricesLoaded = true;
        }
      });
    }
  }

  /**
   * Returns a JSON-style layout: a heading, a framed list of benefit bullets, then a footer. The
   * default footer has a manage-subscription button and terms text. One-time backup SKUs get a
   * separator with policy links, web SKUs get a support button with links, and a null SKU keeps
   * the default.
   */
  public static String fillUnsubscribeMode() {
    String benefits_unsub;
    String tos;
    String support;
    String tosText;
    final String supportText;

    tosText = StringsLocalizer.localize("Subscription Terms: After free trial (if offered), the subscription automatically renews unless turned off in Account Settings at least 24h before current period ends. Payment is charged to your iTunes account. Unused portion of free trial (if offered) is forfeited after purchase.");
    // The support link markup is turned from <r> into <a> so the layout renders it as a link.
    supportText = StringsLocalizer.localize("To manage your account, <r>email us</r>").replace("<r>", "<a>").replace("</r>", "</a>");
    support = String.format(
      "{ \"Type\" : \"Button\", \"Text\" : \"%s\", \"Align\" : \"Center\", \"Tag\" : \"SUPPORT\" }, {\"Type\" : \"SmallSpace\"}, { \"Type\" : \"Button\", \"TextColor\" : \"ELEMENT\", \"Text\" : \"<s><u>%s</u> | <u>%s</u></s>\", \"Align\" : \"Center\", \"Tag\" : \"TERMS\" }, { \"Type\" : \"SmallSpace\" } ",
      supportText, StringsLocalizer.localize("Privacy Policy"), StringsLocalizer.localize("Terms of use"));
    tos = String.format(
      "{ \"Type\" : \"Seperator\", \"Small\" : \"YES\" }, {\"Type\" : \"SmallSpace\"}, { \"Type\" : \"Button\", \"TextColor\" : \"ELEMENT\", \"Text\" : \"<s><u>%s</u> | <u>%s</u></s>\", \"Align\" : \"Center\", \"Tag\" : \"TERMS\" }, { \"Type\" : \"SmallSpace\" },",
      StringsLocalizer.localize("Privacy Policy"), StringsLocalizer.localize("Terms of use"));

    benefits_unsub = String.format("{ \"Type\" : \"Button\", \"Text\" : \"Manage my subscription\", \"Align\" : \"Center\", \"Style\" : \"u\", \"Color\" : \"PRIMARY\", \"Tag\" : \"DO_UNSUBSCRIBE\" }," +
        "{\"Type\" : \"SmallSpace\"}, { \"Type\" : \"Button\", \"TextColor\" : \"ELEMENT\", \"Text\" : \"<s>%s <u>%s</u> | <u>%s</u></s>\", \"Align\" : \"Center\", \"Tag\" : \"TERMS\" }, { \"Type\" : \"SmallSpace\" } ",
      tosText, StringsLocalizer.localize("Privacy Policy"), StringsLocalizer.localize("Terms of use"));

    final String sku = CloudUploader.getBackupSKU();

    if (sku != null) {
      // Matching is case-insensitive, and the one-time names are checked first, so a key
      // containing both ONETIME and WEB_ gets the policy-links footer.
      final String skuUpper = sku.toUpperCase();
      if (skuUpper.contains("ONETIME") || skuUpper.contains("ONE_TIME") || skuUpper.contains("UPGRADE_TO_FULL")) {
        benefits_unsub = tos;
      } else if (skuUpper.contains("WEB_")) {
        benefits_unsub = support;
      }
    }

    // Each bullet entry ends with a comma. The MidSpace entry in the frame below closes the list,
    // so two bullets give SmallSpace, bullet, bullet, MidSpace.
    String bulletCode = "{ \"Type\" : \"SmallSpace\" }, ";
    for (String part : Application.get().getAssetsProvider().getBenefitsList()) {
      bulletCode = String.format("%s { \"Type\" : \"Button\", \"SmallIcon\" : \"YES\", \"Style\" : \"\", \"Align\" : \"LEFT\", \"IconColor\" : \"PRIMARY\", \"Icon\" : \"elements/bullet\", \"Text\" : \"%s\", \"Color\" : \"TEXT_BODY\" }, ", bulletCode, part);
    }

    String retVal = String.format("{ \"Scroll\" : [ { \"Type\" : \"MidSpace\" }, { \"Type\" : \"Text\", \"Style\" : \"h3\", \"Text\" : \"Your account includes\" }, { \"Type\" : \"MidSpace\" },{ \"Type\" : \"Frame\", \"Frame\" : [ %s { \"Type\" : \"MidSpace\" } ] }, { \"Type\" : \"BigSpace\" }, %s ] }",
      bulletCode, benefits_unsub);

    return retVal;
  }

  /**
   * Returns the fixed value 2 whatever the state.
   */
  public static int getOnetimeLength() {
    return 2;
  }
}
