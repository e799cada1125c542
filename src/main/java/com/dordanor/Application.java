package com.dordanor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import com.dordanor.Camera.CameraBlockerTipsActivity;
import com.dordanor.Camera.QuadPostProcessor;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Library;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.VisibilityAwareImageView;
import com.dordanor.base.R;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * The app: its names, its settings, and the start-up that must run before any activity (strings,
 * event log, cloud).
 */
public class Application extends android.app.Application {
    private static final String PREFS = "Application";
    private static final String KEY_CAMERA_BLOCKER_TIPS_SHOWN = "CameraBlockerTipsShown";

    private static Application sInstance;

    private final AssetsProvider mAssetsProvider = new AssetsProvider();

    public static Application get() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        StringsLocalizer.Init(this);
        Library.init(this);
        EventLogger.setContext(this);
        CloudUploader.init();
    }

    /**
     * Ends the cloud uploader's loop when the process is torn down (an emulated process, e.g. a test's).
     */
    @Override
    public void onTerminate() {
        CloudUploader.getInstance().destroy();
        super.onTerminate();
    }

    public static void gc() {
        System.gc();
    }

    // Names

    /**
     * From the resources, not the strings file: StringsLocalizer asks for it on every lookup.
     */
    public static String getLocalizedName() {
        return get().getString(R.string.app_name);
    }

    public String getUnLocalizedName() {
        return getString(R.string.app_name);
    }

    /**
     * The name the server knows the app by; the part before its first space names the app's folder.
     */
    public static String getInternalAppName() {
        return get().getString(R.string.internal_app_name);
    }

    public static String getDeeplinkScheme() {
        return get().getString(R.string.deeplink_scheme) + "://";
    }

    public String getSaveFolderName() {
        return getString(R.string.app_name);
    }

    public String getLocalizedString(int stringResId) {
        return StringsLocalizer.localize(getString(stringResId));
    }

    public static int getDimension(int dimenResId) {
        return (int) get().getResources().getDimension(dimenResId);
    }

    // Flags

    public boolean isMiniApp() {
        return getResources().getBoolean(R.bool.isMiniApp);
    }

    public boolean isReadOnly() {
        return getResources().getBoolean(R.bool.isReadOnly);
    }

    public boolean appHasVideoEffects() {
        return getResources().getBoolean(R.bool.hasVideoEffects);
    }

    public boolean supportsFamilyShare() {
        return getResources().getBoolean(R.bool.supportsFamilyShare);
    }

    // Store products

    /**
     * Fills the subscription products offered to the user and returns the index of the recommended one.
     */
    public int fillSKUsList(String origin, boolean onBoardMode, List<String> skus) {
        skus.addAll(Arrays.asList(getResources().getStringArray(R.array.subscription_skus)));
        return getResources().getInteger(R.integer.recommendedSkuIndex);
    }

    public String onetimeProductSKU(String origin, boolean onBoardMode) {
        return getString(R.string.onetime_sku);
    }

    public String getAdjustSubscribeEventToken() {
        return getString(R.string.adjust_subscribe_event_token);
    }

    // Photos and camera

    public QuadPostProcessor getQuadPostProcessor(QuadPostProcessor.QuadProcessingListener listener, boolean isCaptured) {
        return new com.dordanor.Camera.DefaultQuadPostProcessor(listener, isCaptured);
    }

    /**
     * The files that make up an extracted photo: the photo and its two thumbnails.
     */
    public Iterable<String> getQuadFileList(String extractedPath) {
        return Arrays.asList(extractedPath, extractedPath.replace(".jpg", "_thumb.jpg"), extractedPath.replace(".jpg", "_thumb2.jpg"));
    }

    /**
     * This app has no other app to point a wrong kind of media to.
     */
    public BroadcastReceiver getWrongMediaBroadcastReceiver(Activity activity) {
        return null;
    }

    /**
     * Shows the camera tips the first time the camera is about to open. Returns whether they show; the
     * listener then runs when they are closed.
     */
    public boolean showCameraBlockerTips(Activity activity, DialogInterface.OnDismissListener onDismissListener) {
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_CAMERA_BLOCKER_TIPS_SHOWN, false))
            return false;
        prefs.edit().putBoolean(KEY_CAMERA_BLOCKER_TIPS_SHOWN, true).apply();
        new CameraBlockerTipsActivity(onDismissListener).show(((FragmentActivity) activity).getSupportFragmentManager(), "CAMERA_BLOCKER_TIPS");
        return true;
    }

    /**
     * A link from inside the app: the app's own links are handled by the main activity, any other
     * is shown in the app's web view or handed to another app.
     */
    public void startDeepLink(Activity activity, String url) {
        if (!(activity instanceof BaseMainActivity) || !((BaseMainActivity) activity).handleDeepLink(url))
            WebViewController.showUrl((AppCompatActivity) activity, url);
    }

    public AssetsProvider getAssetsProvider() {
        return mAssetsProvider;
    }

    /**
     * The app's own art and texts that shared screens show.
     */
    public class AssetsProvider {
        public String getMainAppIcon() {
            return "main/app_icon";
        }

        public String getShareText(boolean withPhotos) {
            return StringsLocalizer.localize(withPhotos ? "Scanned with {APP}" : "See my photos on {APP}");
        }

        public String[] getBenefitsBullets() {
            return getResources().getStringArray(R.array.benefits_bullets);
        }

        public Iterable<String> getBenefitsList() {
            return Arrays.asList(getResources().getStringArray(R.array.benefits_list));
        }

        public String getSwitchToOneTimeString() {
            return getString(R.string.switch_to_onetime);
        }

        public void setBenefitsImagesAnimation(VisibilityAwareImageView imageView, String imageName) {
            try (InputStream in = getAssets().open(imageName)) {
                imageView.setImageBitmap(BitmapFactory.decodeStream(in));
            } catch (Exception e) {
                Log.w("Application", "no benefits image " + imageName);
            }
        }

        /**
         * The camera tips of this app show only their image and text: no step adds views of its own.
         */
        public void setUpCameraTipStage(Context context, int step, ConstraintLayout container, List<View> stepViews) {
        }
    }
}
