/*
 * Static helpers that send the user to support chat, email, rating, store and settings screens,
 * hand photo files to another installed app, and parse or fetch link data. Rate-us timing lives in
 * the default UserPrefs under two timestamps: showRateUsPopup checks shouldShowRateUs and stamps
 * the show time, then giveUsFeedback shows a memo whose Yes or No answer stamps the response time
 * and leads either to the in-app review flow or to a chat offer that calls openIntercom. Copying
 * photos runs copyToDordanor, which gathers six files per quad and makes sure they exist locally
 * through downloadFilesAndExecute. sendFilesToDordanor then binds to the other app's import
 * service and starts it with content URIs and a ResultReceiver that reports the copied count and
 * unbinds.
 */
package com.dordanor.Utilities;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;
import com.dordanor.Account.AccountView;
import com.dordanor.Application;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.Content.UserPrefs;
import com.dordanor.LoadingScreen.LoadingFragment;
import com.dordanor.Views.ColorCircleDrawable;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UserAttributes;
import io.intercom.android.sdk.identity.Registration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class Utils {

    /**
     * Millisecond durations: MINUTE is 60,000, HOUR 3,600,000 and DAY 86,400,000. REAL_HOUR and
     * REAL_DAY compute to the same values as HOUR and DAY.
     */
    public static final long MINUTE = 60 * 1000;
    public static final long HOUR = MINUTE * 60;
    public static final long DAY = HOUR * 24;
    public static final long REAL_HOUR = 60 * 60 * 1000;
    public static final long REAL_DAY = 24 * REAL_HOUR;
    public static final String BACKLIGHT_URL = "site.example/backlight";
    /**
     * One key with two uses: on the outgoing import intent it carries the list of selected shot
     * file names, and in the result bundle it carries the int count of copied photos.
     */
    public static final String EXTRA_SELECTED_FILES = "com.dordanor.selectedFiles";
    public static final String DORDANOR_PACKAGE_ID = "com.dordanor";
    /**
     * Key read from the import result bundle for the album that the Open button passes to
     * openDordanor.
     */
    public static final String EXTRA_ALBUM_NAME = "com.dordanor.albumName";
    public static final String ACTION_DORDANOR_IMPORT = "com.dordanor.action.IMPORT";
    public static final String BROADCAST_REFRESH_LOCKS = "com.dordanor.refresh_locks";
    public static final String BROADCAST_REFRESH_ALBUM = "com.dordanor.refresh_album";
    public static final String BROADCAST_INTENT_WRONG_MEDIA = "com.dordanor.wrong_media";
    public static final String ADJUST_URL_PREFIX = "https://app.adjust.com/";
    public static final String MARKET_URL_PREFIX = "market://details?id=";
    public static final String STORE_URL_PREFIX = "play.google.com/store/apps/details?id=";

    /**
     * Holds only static members, and the private constructor stops instances from being made.
     */
    private Utils() {}

    public interface GenericCallback {
        void run();
    }

    public static void openIntercom() {

        String userId = CloudUploader.getInstance().getUserId();
        String userMail = CloudUploader.getUserMail();
        String appName = Application.get().getPackageName();
        // Stays null if the package lookup below throws, and is then passed as the version
        // attribute.
        String appVersion = null;

        try {
            PackageManager packageManager = Application.get().getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(appName, 0);

            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Extra attributes from CloudUploader are added after the fixed app and version
        // attributes.
        Map<String, Object> dict = CloudUploader.getUserDictionary();

        UserAttributes userAttributes = new UserAttributes.Builder()
                .withUserId(userId)
                .withEmail(userMail)
                .withCustomAttribute("app", Application.getInternalAppName())
                .withCustomAttribute("version", appVersion)
                .withCustomAttributes(dict)
                .build();

        Registration registration = Registration.create().withUserId(userId);
        // The email goes on the registration only when one is known. The attribute builder above
        // receives it either way.
        if (!TextUtils.isEmpty(userMail)) {
            registration.withEmail(userMail);
        }
        registration.withUserAttributes(userAttributes);

        // Registers first so that the messenger opened on the next line is tied to this user id.
        Intercom.client().registerIdentifiedUser(registration);
        Intercom.client().displayMessenger();
    }

    /**
     * Shows the memo loaded from memos/rate_us.json in a dialog. Yes and No both record
     * LastRateUsResponse, which shouldShowRateUs uses to hold the popup back for seven days. Yes
     * starts the in-app review, and No offers a chat button that opens Intercom. Any other action
     * only dismisses the dialog and flushes prefs.
     */
    public static void giveUsFeedback(AppCompatActivity activity, String origin) {
        EventLogger.logEvent("RATE_US_SHOWN", "Origin", origin);
        String mainMemoJson = AssetsUtils.loadJsonFromAssets(activity, "memos/rate_us.json");

        // Created before the memo so that the listener can dismiss it. showWithMemo at the end
        // attaches the memo to this same instance.
        final PopupMessageDialogFragment dialog = new PopupMessageDialogFragment();
        NataliTaliMemo mainMemo = new NataliTaliMemo(activity, mainMemoJson, new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(String action) {
                dialog.dismiss();
                UserPrefs prefs = Library.getDefaultUserPrefs();

                if (action.equalsIgnoreCase("Yes")) {
                    EventLogger.logEvent("RATE_US_REVIEW");
                    prefs.put("LastRateUsResponse", System.currentTimeMillis());
                    rateAppWidget(activity);
                } else if (action.equalsIgnoreCase("No")) {
                    EventLogger.logEvent("RATE_US_NO");
                    prefs.put("LastRateUsResponse", System.currentTimeMillis());
                    PopupMessageDialogFragment.show(activity.getSupportFragmentManager(), "main/talk_to_us",
                            "How can we improve?",
                            "Your opinion is important to us. Please tell us why you\u2019re not happy with the app.",
                            "Chat with us", "Close", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    EventLogger.logEvent("RATE_US_CHAT");
                                    Utils.openIntercom();
                                }
                            });
                }
                // Runs for every action, so the response timestamp put above is persisted
                // whichever branch ran.
                prefs.flush();
            }
        });

        PopupMessageDialogFragment.showWithMemo(dialog, activity.getSupportFragmentManager(), mainMemo, "RATEUS");
    }

    static public void sendMailToSupport(Activity context) {
        String userId = CloudUploader.getInstance().getUserId();
        String appVersion = "";
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type steers the chooser toward email apps.
        sendIntent.setType("message/rfc822");
        String appPackageName = "";
        String language = "";

        // Any failure leaves the remaining fields as empty strings, so the format call below still
        // gets five values.
        try {
            appPackageName = context.getPackageName();
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(appPackageName, 0);
            appVersion = info.versionName;
            Resources res = context.getResources();
            Configuration config = res.getConfiguration();
            language = config.locale.toString();
        } catch (Exception e) {
            // ignore and keep empty values
        }
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"App support <support+android@mail.example>"});
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "[Dordanor]");
        // The bracketed tag holds locale, device model, OS release, user id and app version in
        // that order. For example, locale en_US, release 13, user u42 and version 3.1 give [en_US
        // followed by the model, then 13 u42 3.1].
        sendIntent.putExtra(Intent.EXTRA_TEXT, String.format("[%s %s %s %s %s]", language, Build.MODEL, Build.VERSION.RELEASE, userId, appVersion));
        context.startActivity(Intent.createChooser(sendIntent, "Send Email"));
    }

    /**
     * Opens chat directly only when an email was already known and the previous call was less than
     * an hour ago. Otherwise it shows the mail prompt, whose success callback closes the prompt
     * and opens chat.
     */
    public static void registerEmailAndOpenIntercom(final FragmentActivity activity) {

        final boolean hadEmailBefore = !TextUtils.isEmpty(CloudUploader.getUserMail());

        // The stored time is read and then overwritten on every call, whichever branch runs. For
        // example, with a stored email, a second call 30 minutes after the first goes straight to
        // chat, while a call 90 minutes later shows the prompt again.
        long lastTime = CloudUploader.getPrefLongByKey("LastContactUsMailRegistrationPopup");
        long now = System.currentTimeMillis();
        CloudUploader.setPrefLongByKey("LastContactUsMailRegistrationPopup", now);

        if ((now - lastTime) < Utils.HOUR && hadEmailBefore) {
            Utils.openIntercom();
        } else {

            AccountView.showMailPromptPopup(activity, CloudUploader.getInstance(), Application.get().getAssetsProvider().getMainAppIcon(),
                    "We'd love to help",
                    "In order to offer you fast and efficient assistance, please enter your email and tap the red arrow button to send it.",
                    "Cancel",
                    new Runnable() {
                        @Override
                        public void run() {
                            // Counts the email as newly obtained from support only if none existed
                            // when this method started.
                            if (!hadEmailBefore) {
                                EventLogger.logEvent("ACCOUNT_GOT_USER_MAIL_FROM_SUPPORT");
                            }
                            // Closes the prompt by its tag before chat opens on top.
                            PopupMessageDialogFragment.dismiss(activity.getSupportFragmentManager(), "MAIL_PROMPT");
                            Utils.openIntercom();
                        }
                    },
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            EventLogger.logEvent("CHAT_POPUP_DISMISS");
                        }
                    }, "SUPPORT", true);

            EventLogger.logEvent("CHAT_POPUP_SHOW");
        }

    }

    /**
     * Returns false if the popup was shown less than a day ago. Otherwise it returns true only
     * when the last Yes or No response is at least seven days old. For example, shown 30 hours ago
     * and answered 3 days ago gives false, while answered 8 days ago gives true.
     */
    public static boolean shouldShowRateUs() {
        UserPrefs prefs = Library.getDefaultUserPrefs();
        long lastRateUsTime = prefs.getLong("LastRateUs");
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastRateUsTime < Utils.DAY) {
            return false;
        }
        long lastRateUsResponseTime = prefs.getLong("LastRateUsResponse");
        return currentTime - lastRateUsResponseTime >= Utils.DAY * 7;
    }

    /**
     * Stamps LastRateUs before showing the popup, so a second call within a day returns false even
     * if the user never answers.
     */
    public static boolean showRateUsPopup(AppCompatActivity activity, String origin) {
        if (!shouldShowRateUs()) {
            return false;
        }
        UserPrefs prefs = Library.getDefaultUserPrefs();
        prefs.put("LastRateUs", System.currentTimeMillis());
        prefs.flush();

        Utils.giveUsFeedback(activity, origin);
        return true;
    }

    public static boolean isDordanorInstalled() {
        return isPackageInstalled(DORDANOR_PACKAGE_ID);
    }

    /**
     * Asks PackageManager for the package info. NameNotFoundException is the only outcome treated
     * as not installed.
     */
    public static boolean isPackageInstalled(String packageName) {
        try {
            Application.get().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openDordanor(Activity activity) {
        openDordanor(activity, null);
    }

    /**
     * Launches a VIEW intent on the custom scheme. With a non-empty album name, openAlbum? and the
     * name are appended exactly as given, without encoding. startActivity throws
     * ActivityNotFoundException if no app handles the scheme.
     */
    public static void openDordanor(Activity activity, String albumName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        String url = "dordanor://";
        if (!TextUtils.isEmpty(albumName)) {
            url += "openAlbum?" + albumName;
        }

        intent.setData(Uri.parse(url));
        activity.startActivity(intent);
    }

    /**
     * Plain prefix match against five forms, so a store link on another host returns false. A null
     * link throws.
     */
    public static boolean isStoreLink(String link) {
        return link.startsWith(MARKET_URL_PREFIX) || link.startsWith(STORE_URL_PREFIX) || link.startsWith(ADJUST_URL_PREFIX) || link.startsWith("http://" + STORE_URL_PREFIX) || link.startsWith("https://" + STORE_URL_PREFIX);
    }

    /**
     * Tries the market scheme first and falls back to the web store page when no activity handles
     * it. The fallback start has no catch of its own.
     */
    public static void openAppOnPlayStore(Activity activity, String appId) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URL_PREFIX + appId)));
        } catch (ActivityNotFoundException anfe) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + appId)));
        }
    }

    /**
     * Requests ReviewInfo and, only if that task succeeds, launches the review flow with it. A
     * failed request shows nothing, and completion of the flow is only logged.
     */
    private static void rateAppWidget(Activity activity) {
        ReviewManager reviewManager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> reviewRequest = reviewManager.requestReviewFlow();
        reviewRequest.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> reviewFlow = reviewManager.launchReviewFlow(activity, reviewInfo);
                    reviewFlow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            Log.d("SAM", "review finished");
                        }
                    });
                }
            }
        });
    }

    public static void openDordanorOnPlayStore(Activity activity) {
        openAppOnPlayStore(activity, DORDANOR_PACKAGE_ID);
    }

    /**
     * Shows a full-screen promo memo whose text and button label depend on whether the other app
     * is installed. Its DOWNLOAD action opens that app or its store page. A header built from the
     * shaded image layout, with a round close button in the top-left corner, is then set on the
     * dialog.
     */
    public static void openDordanorPromotionPage(final FragmentActivity activity) {
        final boolean isDordanorInstalled = isDordanorInstalled();

        String text = isDordanorInstalled ? "Open Dordanor\u2019s photo scanner app to quickly scan paper photographs, save and share them with the people you care about." :
                "Download Dordanor\u2019s free photo scanner app to quickly scan paper photographs, save and share them with the people you care about.";
        String actionName = isDordanorInstalled ? "Open Dordanor" : "Download Dordanor";
        // The chosen text and label are passed to the loader along with the memo asset path.
        String promotionPageJson = AssetsUtils.loadJsonFromAssets(activity, "memos/dordanor_promo.json", text, actionName);

        NataliTaliMemo memo = new NataliTaliMemo(activity, promotionPageJson, new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(String action) {
                if (action.equalsIgnoreCase("DOWNLOAD")) {
                    // Uses the installed state captured when the page was built, not the state at
                    // the moment of the tap.
                    if (isDordanorInstalled) {
                        openDordanor(activity);
                    } else {
                        openDordanorOnPlayStore(activity);
                    }
                }
            }
        });

        PopupMessageDialogFragment dialog = PopupMessageDialogFragment.showFullScreen(activity.getSupportFragmentManager(),
                memo, "DORDANOR_PROMO");

        // Passing memo as parent with attachToRoot false only supplies layout context. The view is
        // attached later as the dialog header.
        FrameLayout parent = (FrameLayout) LayoutInflater.from(activity).inflate(R.layout.slidingimage_withshade, memo, false);
        ImageView imageView = parent.findViewById(R.id.image);
        imageView.setImageResource(R.drawable.promote_dordanor_image);

        DrawableView closeImage = new DrawableView(activity);
        closeImage.setDrawable(IconFactory.getIconDrawable("navigation/close_circle", Color.WHITE));
        // The default margin pads all four sides of the close icon, which enlarges its tap area.
        int padding = (int) (activity.getResources().getDimension(R.dimen.default_margin));
        closeImage.setPadding(padding, padding, padding, padding);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.LEFT);

        closeImage.setLayoutParams(layoutParams);
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // A translucent black circle with 10dp padding sits behind the close icon and is wrapped
        // in a ripple for touch feedback.
        ColorCircleDrawable background = new ColorCircleDrawable(StyleGuide.COLOR.BLACK_TRANSPARENT);
        background.setPadding(UIUtils.dpToPxi(10.0F, activity));
        closeImage.setBackground(UIUtils.createRippleBackground(background, false));


        parent.addView(closeImage);

        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        // When the image's intrinsic height is below two-thirds of the screen height, the memo
        // gets top and bottom padding of a tenth of the screen. For example, a 1920 px screen
        // gives a 1280 threshold, so a 1000 px image adds 192 px of padding.
        if (activity.getDrawable(R.drawable.promote_dordanor_image).getIntrinsicHeight() < (size.y / 1.5)) {
            Log.d("DordanorPromotion", "Adjusting padding of promotion page");
            int newPadding = size.y / 10;
            memo.setPadding(0, newPadding, 0, newPadding);
        }

        // Zero height with weight 1 lets the header take the leftover height when its container is
        // a vertical LinearLayout.
        parent.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        dialog.setHeaderView(parent);
    }

    /**
     * Logs the show event, then starts a named activity in the other app by explicit component.
     * The transition is replaced with a slide up from the bottom while the current screen stays in
     * place.
     */
    public static void openDordanorCodeShare(final FragmentActivity activity) {
        EventLogger.logEvent("FAMILYSHARE_SHOW");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setComponent(new ComponentName(Utils.DORDANOR_PACKAGE_ID, "com.dordanor.share.DordanorShareCodeActivity"));
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.stay);
    }

    /**
     * Shows the mail prompt with the main app icon and an empty message. On success it closes the
     * prompt and flashes a short confirmation that disappears by itself.
     */
    public static void registerMail(final AppCompatActivity activity, String eventName) {
        AccountView.showMailPromptPopup(activity, CloudUploader.getInstance(), Application.get().getAssetsProvider().getMainAppIcon(),
                "Enter your email",
                "",
                "Cancel",
                new Runnable() {
                    @Override
                    public void run() {
                        PopupMessageDialogFragment.dismiss(activity.getSupportFragmentManager(), "MAIL_PROMPT");
                        PopupMessageDialogFragment.showAutoDisappearingMessage(activity, "main/done", "Great!");
                    }
                }, eventName);

    }

    /**
     * Same prompt flow with a fixed icon name. On success it shows a dialog with only a Close
     * button instead of the self-dismissing note.
     */
    public static void registerMailFromSideMenu(final AppCompatActivity activity, String eventName) {
        AccountView.showMailPromptPopup(activity, CloudUploader.getInstance(), "main/mail_register",
                "Sign up for updates",
                "", "Cancel",
                new Runnable() {
                    @Override
                    public void run() {
                        PopupMessageDialogFragment.dismiss(activity.getSupportFragmentManager(), "MAIL_PROMPT");
                        PopupMessageDialogFragment.show(activity.getSupportFragmentManager(), "main/email", "Great!",
                                "We\u2019ll email you special updates (only when it matters).", null, "Close", null);

                    }
                }, eventName);
    }

    public static void goToManageSubscription(Context activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(getSubscriptionUrl())));
    }

    /**
     * Builds the store subscriptions page URL for this app's package, which goToManageSubscription
     * opens with a VIEW intent.
     */
    public static String getSubscriptionUrl() {
        return "https://play.google.com/store/account/subscriptions?package=" + Application.get().getPackageName();
    }

    /**
     * Opens the system app-details screen for this package, where permissions can be changed.
     */
    public static void goToPermissionPage(Context activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", Application.get().getPackageName(), null);
        intent.setData(uri);
        activity.startActivity(intent);
    }

    /**
     * Parses a query string such as a=1&b=x%20y into {a=1, b=x y}. Pairs that do not split into
     * exactly two parts are dropped, so c= and d=e=f are both skipped. A value that fails decoding
     * is left out, and a later duplicate key overwrites an earlier one. A null input throws inside
     * the try, and the method returns null.
     */
    public static Map<String, String> mapFromUrlString(String urlString) {
        try {
            String[] pairs = urlString.split("[&]");
            HashMap<String, String> resultParams = new HashMap<>();
            for (int i = 0; i < pairs.length; i++) {
                String[] pair = pairs[i].split("=");
                if (pair.length == 2) {
                    try {
                        resultParams.put(pair[0], URLDecoder.decode(pair[1], "UTF-8"));
                    } catch (Exception e) {
                    }
                }
            }
            return resultParams;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fetches JSON from the link inside a Promise run asynchronously, sending a custom request
     * header. It stores the Campaign field as install attribution when the field is present.
     */
    public static void downloadInstallData(final String link) {

        EventLogger.debugEvent("downloadInstallData", link);

        Log.d("alex", "Downloading link data from " + link);

        Promise<JSONObject> linkDownload = new Promise<JSONObject>() {
            @Override
            protected JSONObject execute() throws Throwable {
                URL url = new URL(link);
                URLConnection urlConnection = url.openConnection();
                // Set before getInputStream, which connects. URLConnection rejects request
                // properties once the connection is open.
                urlConnection.setRequestProperty("x-dordanor-get-data", "YES");

                //read the result from the server
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream inputStream = urlConnection.getInputStream()) {
                    byte[] buffer = new byte[1024];
                    int length = 0;
                    // Reads 1 KB chunks until read returns -1. The body is decoded as UTF-8 only
                    // after every byte is collected, so multibyte characters split across chunks
                    // stay intact.
                    while ((length = inputStream.read(buffer)) > 0) {
                        body.write(buffer, 0, length);
                    }
                }

                return new JSONObject(body.toString("UTF-8"));
            }
        };

        linkDownload
                .runAsync()
                .onSuccess(new Promise.SuccessCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        Log.i("alex", "Got link data: " + jsonObject.toString());
                        // The null fallback makes an absent Campaign key skip attribution, rather
                        // than store an empty value.
                        String campaign = jsonObject.optString("Campaign", null);
                        if (campaign != null) {
                            CloudUploader.getInstance().setInstallAttribution(campaign);
                        }
                    }
                })
                .onError(new Promise.Callback<JSONObject>() {
                    // Failures, including bad JSON and network errors, are only logged, and
                    // attribution is left as it was.
                    @Override
                    public void run() {
                        Log.e("alex", "Failed getting install data for " + link);
                    }
                });
    }

    /**
     * Logged-in users always get screenshots allowed, and others get FLAG_SECURE set or cleared
     * according to the argument.
     */
    public static void disableScreenshots(Activity activity, boolean needToDisableOrig) {
        boolean needToDisable;
        if (CloudUploader.isLoggedIn()) {
            needToDisable = false;
        } else {
            needToDisable = needToDisableOrig;
        }

        // Only bits inside the FLAG_SECURE mask change. ~FLAG_SECURE has that bit off, so passing
        // it clears the flag and leaves other window flags untouched.
        activity.getWindow().setFlags(needToDisable ? WindowManager.LayoutParams.FLAG_SECURE : ~WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Returns total device RAM in bytes, as reported in ActivityManager.MemoryInfo.totalMem.
     */
    public static long getDeviceMemory(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.totalMem;
    }


    /**
     * Shows the loading fragment on the calling thread, runs the task on a new thread, and closes
     * the loading fragment from that same thread. An exception from the task ends the thread
     * before closeLoading runs.
     */
    public static void displayLoadingAndExecuteRunnable(FragmentManager fragmentManager, Runnable runnable) {
        LoadingFragment.showLoading(fragmentManager);
        new Thread(new Runnable() {
            @Override
            public void run() {
                runnable.run();
                LoadingFragment.closeLoading(fragmentManager);
            }
        }).start();
    }

    /**
     * Each quad adds six files to copy: the shot, its thumb, the extracted image, two extracted
     * thumbs and the quad file. Only the shot's name goes into selectedFiles, so 3 quads give 3
     * names and 18 files.
     */
    public static void copyToDordanor(final AppCompatActivity activity, List<AnnotatedQuad> quads) {
        Log.d(Application.get().getUnLocalizedName(), "Copying photos to Dordanor");

        final List<File> allFilesToCopy = new LinkedList<>();
        final ArrayList<String> selectedFiles = new ArrayList<>(quads.size());
        for (AnnotatedQuad quad : quads) {
            selectedFiles.add(quad.getShotFile().getName());
            allFilesToCopy.add(new File(quad.getShotFile().getAbsolutePath()));
            allFilesToCopy.add(new File(quad.getShotThumbFile()));
            allFilesToCopy.add(new File(quad.getExtractedFile()));
            allFilesToCopy.add(new File(quad.getExtractedThumbFile()));
            allFilesToCopy.add(new File(quad.getExtractedThumb2File()));
            allFilesToCopy.add(new File(quad.getQuadFile()));
        }

        downloadFilesAndExecute(activity, allFilesToCopy, new Runnable() {
            @Override
            public void run() {
                sendFilesToDordanor(activity, allFilesToCopy, selectedFiles);
            }
        });
    }

    /**
     * Binds to the other app's import service and, once it is connected, starts the service with
     * the same intent. The intent's clip data holds one content URI per file with read permission
     * granted. The ResultReceiver shows the copied count on RESULT_OK and unbinds after any
     * result.
     */
    private static void sendFilesToDordanor(final AppCompatActivity activity, final List<File> allFilesToCopy, ArrayList<String> selectedFiles) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DORDANOR_IMPORT);
        intent.setPackage(DORDANOR_PACKAGE_ID);
        // createRelative prefixes the package to .PhotoImportService, and setPackage targets the
        // same app.
        intent.setComponent(ComponentName.createRelative(DORDANOR_PACKAGE_ID, ".PhotoImportService"));

        // The clip's first item is plain text holding the app name, and the file URIs are added
        // after it as further items.
        ClipData clipData = ClipData.newPlainText("AppName", Application.get().getUnLocalizedName());

        for (File file : allFilesToCopy) {
            // The authority is this app's package name plus .provider. getUriForFile throws
            // IllegalArgumentException for a file outside the paths that provider is configured to
            // share.
            Uri fileUri = FileProvider.getUriForFile(activity,
                    activity.getApplicationContext().getPackageName() + ".provider", file);
            ClipData.Item item = new ClipData.Item(fileUri);
            clipData.addItem(item);
        }

        intent.putExtra(Intent.EXTRA_TITLE, Application.get().getUnLocalizedName());
        intent.putStringArrayListExtra(Utils.EXTRA_SELECTED_FILES, selectedFiles);
        // Grants the receiving component read access to the URIs carried in the intent's clip
        // data.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setClipData(clipData);

        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.w("SAM", "onServiceConnected");
                // Issued from the connection callback, so startService runs only after the bind
                // has reached the service.
                activity.startService(intent);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.w("SAM", "PhotoImportService disconnected unexpectedly");
            }

            @Override
            public void onNullBinding(ComponentName name) {
                Log.w("SAM", "onNullBinding");
            }
        };

        // new Handler() uses the Looper of the thread calling this method, so results are
        // delivered there. That thread must have a Looper.
        ResultReceiver resultReceiver = new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);

                if (resultCode == Activity.RESULT_OK) {
                    // A missing result bundle gives a count of 0 and no album, so Open then
                    // launches the other app without an album.
                    final int copiedCount = resultData != null ? resultData.getInt(Utils.EXTRA_SELECTED_FILES) : 0;
                    final String albumName = resultData != null ? resultData.getString(Utils.EXTRA_ALBUM_NAME) : null;
                    EventLogger.logEvent("SHARE_DORDANOR", "Value", copiedCount);
                    String message = StringsLocalizer.localize("%d photos were copied successfully to the Dordanor app!", copiedCount);

                    PopupMessageDialogFragment.show(activity.getSupportFragmentManager(), "main/dordanor", "", message,
                            "Open Dordanor", "Close", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    openDordanor(activity, albumName);
                                }
                            });
                }

                // Unbinds for every result code, so a failed import also releases the connection.
                activity.unbindService(connection);
            }
        };
        // The receiver rides inside the intent, which is both bound below and started once
        // connected.
        intent.putExtra(Intent.EXTRA_RESULT_RECEIVER, resultReceiver);
        // BIND_AUTO_CREATE creates the service if it is not running. The connection callback above
        // then starts it.
        activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Runs prepare immediately on the calling thread when every file exists, which is also the
     * case for an empty list. Otherwise it shows a loading screen and asks CloudUploader to
     * download the whole list, including files already present, then runs prepare from the
     * download callback.
     */
    public static void downloadFilesAndExecute(final AppCompatActivity activity, final List<File> filePaths, final Runnable prepare) {
        boolean atLeastOneFileNotDownloaded = false;
        for (File file : filePaths) {
            if (!file.exists()) {
                atLeastOneFileNotDownloaded = true;
            }
        }

        if (!atLeastOneFileNotDownloaded) {
            prepare.run();
            return;
        }

        List<String> filePathsList = filePaths.stream().map(f -> f.getAbsolutePath()).collect(Collectors.toList());
        LoadingFragment.showLoading(activity.getSupportFragmentManager());
        CloudUploader.getInstance().downloadAllFiles(filePathsList, new CloudUploader.MultiFileDownloadCallback() {
            @Override
            public void afterDownload(List<String> paths) {
                // The returned paths are not read here, because prepare works from the original
                // file list.
                LoadingFragment.closeLoading(activity.getSupportFragmentManager());
                prepare.run();
            }
        });
    }
}
