package com.dordanor.Views;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;

import com.dordanor.Application;
import com.dordanor.BaseMainActivity;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Utilities.Utils;
import com.dordanor.base.R;
import com.skydoves.balloon.ArrowConstraints;
import com.skydoves.balloon.ArrowOrientation;
import com.skydoves.balloon.Balloon;
import com.skydoves.balloon.BalloonAnimation;
import com.skydoves.balloon.OnBalloonDismissListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * View, window and drawable helpers.
 */
public final class UIUtils
{
    /** The id of every back button made by DrawableView.createBackButton. */
    public static final int BACK_VIEW_ID = View.generateViewId();

    private static final int SUBTITLES_POLL_MS = 200;

    private UIUtils()
    {
    }

    /**
     * How a drawable is placed in a rectangle: scaled to cover it (centred, or from the top), or
     * at its own size (centred, or at the top-left corner).
     */
    public enum ScaleType
    {
        AspectFill,
        AspectFillTop,
        Center,
        TopLeft;

        /** Sets out to where a width x height content goes in the area. */
        public void placeIn(Rect area, int width, int height, Rect out)
        {
            switch (this)
            {
                case AspectFill:
                case AspectFillTop:
                {
                    float scale = Math.max((float) area.width() / width, (float) area.height() / height);
                    int scaledWidth = Math.round(width * scale);
                    int scaledHeight = Math.round(height * scale);
                    int left = area.left + (area.width() - scaledWidth) / 2;
                    int top = this == AspectFillTop ? area.top : area.top + (area.height() - scaledHeight) / 2;
                    out.set(left, top, left + scaledWidth, top + scaledHeight);
                    break;
                }
                case Center:
                {
                    int left = area.left + (area.width() - width) / 2;
                    int top = area.top + (area.height() - height) / 2;
                    out.set(left, top, left + width, top + height);
                    break;
                }
                case TopLeft:
                    out.set(area.left, area.top, area.left + width, area.top + height);
                    break;
            }
        }
    }

    /** Whatever holds the album's top card; told to show the next card when one is closed. */
    public interface TopCardContainer
    {
        void updateTopCard();
    }

    // Units

    public static float dpToPx(float dp, Context context)
    {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static int dpToPxi(float dp, Context context)
    {
        return Math.round(dpToPx(dp, context));
    }

    public static boolean isTablet(Context context)
    {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    // System bars and windows

    public static boolean hasSoftNav(Activity activity)
    {
        return !ViewConfiguration.get(activity).hasPermanentMenuKey() && !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
    }

    public static int getStatusBarHeight()
    {
        return getSystemDimension("status_bar_height");
    }

    /** The height of the system navigation bar that the window draws under; 0 without one. */
    public static int getNavBarHeight(Activity activity)
    {
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        if (insets != null)
            return insets.getStableInsetBottom();
        return hasSoftNav(activity) ? getSystemDimension("navigation_bar_height") : 0;
    }

    /** The space the status bar takes at the top of the window. */
    public static int getWindowTopMargin(Activity activity)
    {
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        if (insets != null)
            return insets.getStableInsetTop();
        return getStatusBarHeight();
    }

    private static int getSystemDimension(String name)
    {
        Resources resources = Resources.getSystem();
        int id = resources.getIdentifier(name, "dimen", "android");
        return id != 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    public static Window getWindowForView(View view)
    {
        Context context = view.getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity))
            context = ((ContextWrapper) context).getBaseContext();
        return context instanceof Activity ? ((Activity) context).getWindow() : null;
    }

    /** Lets the window's content reach under the status and navigation bars, or keeps it clear of them. */
    public static void layoutOverSystemBars(Window window, boolean over)
    {
        WindowCompat.setDecorFitsSystemWindows(window, !over);
    }

    public static void setLightStatusBar(Window window, boolean light)
    {
        new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightStatusBars(light);
    }

    /**
     * Lays the window out under the system bars, whose backgrounds the app draws itself, and sets
     * the bars' appearance: a combination of WindowInsetsController.APPEARANCE_LOW_PROFILE_BARS,
     * APPEARANCE_LIGHT_STATUS_BARS and APPEARANCE_LIGHT_NAVIGATION_BARS.
     */
    public static void setBarsAppearance(Window window, int appearance)
    {
        layoutOverSystemBars(window, true);
        int lowProfile = WindowInsetsController.APPEARANCE_LOW_PROFILE_BARS;
        int lightStatus = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
        int lightNavigation = WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
        if (Build.VERSION.SDK_INT >= 30)
        {
            window.getInsetsController().setSystemBarsAppearance(appearance, lowProfile | lightStatus | lightNavigation);
        }
        else
        {
            View decor = window.getDecorView();
            int flags = decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LOW_PROFILE;
            decor.setSystemUiVisibility((appearance & lowProfile) != 0 ? flags | View.SYSTEM_UI_FLAG_LOW_PROFILE : flags);
            WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, decor);
            controller.setAppearanceLightStatusBars((appearance & lightStatus) != 0);
            controller.setAppearanceLightNavigationBars((appearance & lightNavigation) != 0);
        }
    }

    public static void hideKeyboard(View view)
    {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // Views

    public static int getBackgroundColor(View view)
    {
        Drawable background = view.getBackground();
        return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : Color.TRANSPARENT;
    }

    /** Lays a measured child out in the middle of its parent. */
    public static void layoutCenterInParent(View child)
    {
        View parent = (View) child.getParent();
        int left = (parent.getWidth() - child.getMeasuredWidth()) / 2;
        int top = (parent.getHeight() - child.getMeasuredHeight()) / 2;
        child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
    }

    /** A touch ripple over content, dark for light backgrounds. Without content the ripple is borderless. */
    public static Drawable createRippleBackground(Drawable content)
    {
        return createRippleBackground(null, content, true);
    }

    public static Drawable createRippleBackground(Drawable content, boolean dark)
    {
        return createRippleBackground(null, content, dark);
    }

    /** As above, with a mask that bounds the ripple where content does not. */
    public static Drawable createRippleBackground(Drawable mask, Drawable content, boolean dark)
    {
        int color = dark ? StyleGuide.COLOR.TOUCH_INDICATOR_DARK : StyleGuide.COLOR.TOUCH_INDICATOR_LIGHT;
        return new RippleDrawable(ColorStateList.valueOf(color), content, mask);
    }

    /**
     * A balloon tip with text pointing at a view: above it when the arrow is at the bottom, below
     * it otherwise. It closes when tapped; onDismiss (optional) runs when it has closed.
     */
    public static Balloon animateToolTip(View anchor, ArrowOrientation arrowOrientation, String text)
    {
        return animateToolTip(anchor, arrowOrientation, text, null);
    }

    public static Balloon animateToolTip(View anchor, ArrowOrientation arrowOrientation, String text, final Runnable onDismiss)
    {
        Context context = anchor.getContext();
        Balloon.Builder builder = new Balloon.Builder(context)
                .setText(text)
                .setTextColor(Color.WHITE)
                .setTextSize(15)
                .setBackgroundColor(StyleGuide.COLOR.PRIMARY)
                .setPadding(10)
                .setCornerRadius(8)
                .setArrowOrientation(arrowOrientation)
                .setArrowConstraints(ArrowConstraints.ALIGN_ANCHOR)
                .setBalloonAnimation(BalloonAnimation.FADE)
                .setDismissWhenClicked(true)
                .setOnBalloonDismissListener(new OnBalloonDismissListener()
                {
                    @Override
                    public void onBalloonDismiss()
                    {
                        if (onDismiss != null)
                            onDismiss.run();
                    }
                });
        if (context instanceof LifecycleOwner)
            builder.setLifecycleOwner((LifecycleOwner) context);

        Balloon balloon = builder.build();
        if (arrowOrientation == ArrowOrientation.BOTTOM)
            balloon.showAlignTop(anchor);
        else
            balloon.showAlignBottom(anchor);
        return balloon;
    }

    /**
     * Tells the user a permission is missing, with a button to the app's settings page: storage
     * when storage is true, the camera otherwise.
     */
    public static void showPermissionDialog(final Activity activity, boolean storage)
    {
        String text = StringsLocalizer.localize(storage
                ? "To save your photos, {APP} needs permission to use your device storage. You can allow it in the app settings."
                : "To scan your photos, {APP} needs permission to use your camera. You can allow it in the app settings.");
        PopupMessageDialogFragment.show(((FragmentActivity) activity).getSupportFragmentManager(), "main/no_access", "Permission needed", text, "Settings", "Close", new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Utils.goToPermissionPage(activity);
            }
        });
    }

    /**
     * The view for a top card from the cloud ("Identifier", "Text", "Icon", optional "Link" and
     * "Warning"), or null without a card. Tapping a card with a link opens the link.
     */
    public static View createTopCard(JSONObject card, final BaseMainActivity activity, TopCardContainer container)
    {
        if (card == null)
            return null;

        TopCardView view = new TopCardView(activity);
        view.setKey(card.optString("Identifier", null));
        view.setText(card.optString("Text"));
        view.setWarning(card.optBoolean("Warning"));
        view.setTopCardContainer(container);

        String icon = card.optString("Icon", null);
        if (icon != null)
            view.loadIconFromUrl(icon);

        final String link = card.optString("Link", null);
        view.setLink(link);
        if (link != null)
        {
            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Application.get().startDeepLink(activity, link);
                }
            });
        }
        return view;
    }

    /**
     * Shows the subtitle of the playing moment of the VideoView inside container in its
     * R.id.subtitle text view. Subtitles are {"Start": ms, "End": ms, "Text": text} items; with
     * none, the text view is hidden.
     */
    public static void addSubtitlesToVideo(ViewGroup container, final JSONArray subtitles)
    {
        final TextView subtitleView = container.findViewById(R.id.subtitle);
        final android.widget.VideoView videoView = findVideoView(container);
        if (subtitleView == null)
            return;
        if (subtitles == null || videoView == null)
        {
            subtitleView.setVisibility(View.GONE);
            return;
        }

        subtitleView.post(new Runnable()
        {
            @Override
            public void run()
            {
                int index = AssetsUtils.getSubtitleForPosition(subtitles, videoView.getCurrentPosition());
                JSONObject item = index >= 0 ? subtitles.optJSONObject(index) : null;
                subtitleView.setText(item != null ? item.optString("Text") : "");
                // Posts only run while the view is attached, so the polling pauses off screen.
                subtitleView.postDelayed(this, SUBTITLES_POLL_MS);
            }
        });
    }

    private static android.widget.VideoView findVideoView(ViewGroup group)
    {
        for (int i = 0; i < group.getChildCount(); i++)
        {
            View child = group.getChildAt(i);
            if (child instanceof android.widget.VideoView)
                return (android.widget.VideoView) child;
            if (child instanceof ViewGroup)
            {
                android.widget.VideoView found = findVideoView((ViewGroup) child);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    // Drawables

    public static void scaleInRect(Rect rect, Drawable drawable, ScaleType scaleType)
    {
        Rect bounds = new Rect();
        scaleType.placeIn(rect, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), bounds);
        drawable.setBounds(bounds);
    }

    public static void scaleInRect(int left, int top, int right, int bottom, Drawable drawable, ScaleType scaleType)
    {
        scaleInRect(new Rect(left, top, right, bottom), drawable, scaleType);
    }

    /** Gives the drawable its own size, centred on the point. */
    public static void layoutCenterToPoint(Drawable drawable, int x, int y)
    {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        drawable.setBounds(x - width / 2, y - height / 2, x - width / 2 + width, y - height / 2 + height);
    }

    // Text

    public static Spanned htmlToSpanned(String html)
    {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }

    // Network (call on a worker thread)

    /** The image at the URL, or null when it cannot be had. */
    public static Bitmap getBitmapFromURL(String url)
    {
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream())
            {
                return BitmapFactory.decodeStream(in);
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /** Downloads the URL into the app's cache folder; null when the download fails. */
    public static File getFileFromUrl(URL url)
    {
        File file = new File(Application.get().getCacheDir(), "url_" + Integer.toHexString(url.toString().hashCode()));
        try
        {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
            {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0)
                    out.write(buffer, 0, count);
            }
            finally
            {
                connection.disconnect();
            }
            return file;
        }
        catch (Exception e)
        {
            file.delete();
            return null;
        }
    }
}
