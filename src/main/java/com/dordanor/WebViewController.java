/*
 * Shows a URL in a full-screen dialog: a WebView under a toolbar, with a close button and either a
 * caller's confirm button or a chat button, plus a thin progress bar. showUrl is the entry point.
 * It sends non-web links and links containing "typeform" to an external app and returns false; it
 * normalizes web and asset links and shows them in the dialog, returning true. onStart loads the
 * URL on each start, reading app-scheme asset links from bundled assets, and onStop stops loading.
 * Back steps through the WebView history before closing.
 */
package com.dordanor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dordanor.Cloud.EventLogger;
import com.dordanor.Core.FileUtils;
import com.dordanor.Utilities.Utils;
import com.dordanor.Views.AbsoluteLayout;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.DordanorDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.Views.UIUtils;

import java.util.Locale;

/**
 * Shows a WebView in full screen.
 */
public class WebViewController extends DordanorDialogFragment {

    /**
     * Links that start with the app's deeplink scheme plus "assets/" name a file in the bundled
     * assets instead of a web page.
     */
    private static final String ASSETS_PREFIX = Application.getDeeplinkScheme()+"assets/";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new ContentView(inflater.getContext());
    }
    public WebView getWebView() {
        // Valid only while the view exists; before onCreateView the cast of a null view fails when
        // the field is read.
        return ((ContentView) getView()).mWebView;
    }
    public Toolbar getToolbar() { return ((ContentView) getView()).mToolbar; }

    private String mUrl;
    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    private View mConfirmBtn;
    /**
     * If the view exists, the button goes into the toolbar now; otherwise the ContentView
     * constructor picks up mConfirmBtn. A click always dismisses before calling the listener,
     * which may be null.
     */
    public void setConfirmBtn(View btn, View.OnClickListener onClickListener) {

        mConfirmBtn = btn;
        if (getView()!=null) {
            getToolbar().setRightView(btn);
        }
        mConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (onClickListener!=null) {
                    onClickListener.onClick(view);
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // With no URL set, the WebView stays empty.
        if (mUrl!=null) {
            if (mUrl.startsWith(ASSETS_PREFIX)) {
                String localUrl = mUrl.substring(ASSETS_PREFIX.length());
                String html = FileUtils.loadStringAsset(localUrl, getLifecycleActivity());
                getWebView().loadDataWithBaseURL("file:///android_asset/" + localUrl, html, "text/html", "UTF-8", null);
            } else {
                getWebView().loadUrl(mUrl);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();
        // The translucent flag is cleared so that the status bar color set next takes effect; this
        // runs on every resume.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
    }

    @Override
    public void onStop() {
        super.onStop();
        getWebView().stopLoading();
    }

    public static boolean showUrl(AppCompatActivity activity, String url) {
        return showUrl(activity, url, null, null);
    }

    public static boolean showUrl(AppCompatActivity activity, String url, View confirmBtn, View.OnClickListener onClickListener) {
        return showUrl(null, activity, url, confirmBtn, onClickListener);
    }

    /**
     * Pass an existing dialog to reuse it; null creates a new one. The return value says whether
     * the URL was shown in this dialog.
     */
    public static boolean showUrl(WebViewController dialog, AppCompatActivity activity, String url, View confirmBtn, View.OnClickListener onClickListener) {


        EventLogger.logEvent("SHOW_URL", "URL", url);

        // Anything that is not http, https or an asset link, and any URL containing "typeform",
        // goes to ACTION_VIEW, which throws if no app handles it.
        if ((!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith(ASSETS_PREFIX)) || url.contains("typeform")) {
            // Not a web URL or need to open in external browser
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url)));
            return false;
        } else {
            String useLanguage = Locale.getDefault().getLanguage();
            boolean redirectToJP = useLanguage != null && useLanguage.equalsIgnoreCase("ja");

            // One trailing slash is trimmed so the suffix checks match, for example
            // ".../terms-of-use/" becomes ".../terms-of-use/ja" for a Japanese locale.
            if (url.endsWith("/")) {
                url = url.substring(0, url.length()-1);
            }

            if (redirectToJP && (url.endsWith("terms-of-use") || url.endsWith("privacy-policy"))) {
                url += "/ja";
            }

            if (url.startsWith("https://www.memories.example") || url.startsWith("https://memories.example")) {
                // The contains check avoids appending the flag twice. For example, ".../help"
                // becomes ".../help?webview=true", and ".../help?a=1" becomes ".../help?a=1&webview=true".
                if (!url.contains("webview=true")) {
                    url += (url.contains("?") ? "&" : "?") + "webview=true";
                }
            }

            if (dialog == null) {
                dialog = new WebViewController();
            }

            dialog.setUrl(url);
            if (confirmBtn != null) {
                dialog.setConfirmBtn(confirmBtn, onClickListener);
            }
            // Uses the tag "WEBVIEW" on the activity's fragment manager.
            dialog.show(activity.getSupportFragmentManager(), "WEBVIEW");

            return true;
        }
    }

    @Override
    public boolean onBack() {
        WebView webView = getWebView();
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return super.onBack();
        }
    }

    /**
     * Lays out the toolbar, the WebView and the progress bar by hand in recalculateFrames; the
     * field mProgress links progress updates to the bar's layout.
     */
    final private class ContentView extends AbsoluteLayout {

        public final WebView mWebView;
        public final Toolbar mToolbar;
        private final View mProgressView;

        /**
         * Page load progress as a fraction from 0 to 1; it sets the width of the progress bar.
         */
        private float mProgress = 0;

        public ContentView(Context context) {
            this(context, null);
        }

        public ContentView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public ContentView(Context context, AttributeSet attrs, int defStyle) {
            this(context, attrs, defStyle, 0);
        }

        public ContentView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
            super(context, attrs, defStyle, defStyleRes);

            setBackgroundColor(Color.WHITE);

            mWebView = new WebView(context);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // Updates only while the dialog is visible. At 100 percent mProgress is 1 and
                    // the bar fades out; any lower value fades it in.
                    if (WebViewController.this.isVisible()) {
                        mProgress = newProgress / 100F;
                        recalculateFrames();
                        mProgressView.animate().alpha(mProgress == 1 ? 0 : 1);
                    }
                }
            });
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Toast.makeText(getContext(), "Oh no! " + description, Toast.LENGTH_SHORT).show();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    final Uri uri = request.getUrl();
                    if (uri != null) {

                        String scheme = uri.getScheme();
                        // Links that are not http(s) or asset links go to another app, and this
                        // web view closes. If no app takes the link, the default handling
                        // continues.
                        if (scheme != null && !scheme.equals("http") && !scheme.equals("https") && !uri.toString().startsWith(ASSETS_PREFIX)) {
                            // not http - try internal handling
                            try {
                                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
                                dismiss();
                                return true;
                            } catch (Exception e) {
                                // no app found
                            }
                        }
                    }
                    // Reached for http, https and asset links, and when no app took a custom link,
                    // so the WebView loads the link itself.
                    return super.shouldOverrideUrlLoading(view, request);
                }

            });
            addView(mWebView);

            mToolbar = new Toolbar(context);
            mToolbar.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
            View btn = DrawableView.createCloseButton(getContext(), StyleGuide.COLOR.TITLE);
            btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View view) {
                    dismiss();
                }
            });
            mToolbar.setLeftView(btn);

            // mConfirmBtn is read here, when the view is created, so a button set before show
            // appears immediately.
            if (mConfirmBtn!=null) {
                mToolbar.setRightView(mConfirmBtn);
            } else {
                btn = DrawableView.createIconButton(getLifecycleActivity(), false, "menu/chat");
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Utils.openIntercom();
                    }
                });
                mToolbar.setRightView(btn);
            }

            addView(mToolbar);


            mProgressView = new View(context);
            mProgressView.setWillNotDraw(true);
            mProgressView.setBackgroundColor(Color.WHITE);
            // Drawn one Z level above the toolbar so the bar covers its bottom edge; the null
            // outline provider removes any shadow.
            mProgressView.setZ(mToolbar.getZ() + 1);
            mProgressView.setOutlineProvider(null);
            addView(mProgressView);
        }

        @Override
        protected void recalculateFrames(int w, int h) {
            // The toolbar takes its default height at the top, and the WebView starts at its
            // bottom, with the navigation bar height subtracted from h. The progress strip is 2 dp
            // tall and ends at the toolbar's bottom; with w of 1080 and progress 45, its third
            // argument is (int)(1080 * 0.45) = 486.
            setFrame(mToolbar, 0, 0, w, mToolbar.getDefaultHeight());
            mToolbar.setDefaultPadding(false);
            setFrame(mWebView, 0, mToolbar.getBottom(), w, h - UIUtils.getNavBarHeight(getLifecycleActivity()));
            setFrame(mProgressView, 0, mToolbar.getBottom() - UIUtils.dpToPxi(2F, getContext()), (int)(w*mProgress), mToolbar.getBottom());
        }
    }
}
