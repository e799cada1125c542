/*
 * Shows modal popups as dialog fragments that cover the whole window; the popup's content is a
 * NataliTaliMemo, which is built from a JSON-like description string. The static factories create
 * an instance, set its private fields, then call show. Later, onCreateView passes those fields to
 * createDialogView, which picks a panel style and, if no memo was supplied, composes one from the
 * icon, caption, text, link and button labels. Fields must therefore be set before the fragment's
 * view is created. A shared closer listener finishes any pending hide promise and dismisses; memo
 * actions tagged OK or CANCEL are routed to the stored listeners, while showErrorMessage uses a
 * plain AlertDialog posted to the UI thread instead.
 */
package com.dordanor.Views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Outline;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.dordanor.BaseActivity;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.base.R;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unused")
public class PopupMessageDialogFragment extends DordanorDialogFragment {

    /**
     * Tag used by every overload that takes no tag, so dismiss(FragmentManager, String) can find
     * such a popup by this value.
     */
    public static final String DEFAULT_FRAGMENT_TAG = "DIALOG";
    /**
     * When true, a tap on the transparent outer frame around the panel runs the closer listener;
     * showAutoDisappearingMessage can turn it off.
     */
    private boolean mTouchToClose = true;
    private boolean mShowFromBottom;
    /**
     * Tip mode is checked first in createDialogView, so it wins over mShowFromBottom and
     * mFullScreenPopup when several flags are set.
     */
    private boolean mShowAsTip;
    /**
     * Bottom padding in pixels, applied only to the tip panel.
     */
    private int mTipBottomPadding;
    /**
     * Set only by showAutoDisappearingMessage. When non-null, the closer and onStop finish it with
     * null so code waiting on it is resolved.
     */
    private Promise<Object> mHidePromise;
    /**
     * Centered-card mode with wide side margins: 25% of the screen width per side, or 35% on
     * tablets.
     */
    private boolean mMakeSmall;
    private boolean mFullScreenPopup;
    private View.OnClickListener mOkListener;
    private View.OnClickListener mCancelListener;
    private String mIconName;
    private String mCaption;
    private String mText;
    private String mOkText;
    private String mCancelText;
    private String mLink;
    /**
     * Content view. If a factory supplies it, createDialogView uses it as is and ignores the label
     * fields; otherwise it is built there from those fields.
     */
    private NataliTaliMemo mMemo;
    /**
     * Optional view placed above the memo; setting it switches the panel to vertical stacking.
     */
    private View mHeaderView;

    /**
     * The fragment framework instantiates fragments through a public no-argument constructor; the
     * factories set the fields directly afterwards.
     */
    public PopupMessageDialogFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The closer first finishes the hide promise, if one exists, so its waiters resolve, and
        // then dismisses the fragment.
        return createDialogView(inflater.getContext(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mHidePromise != null) {
                    mHidePromise.finish(null);
                }
                PopupMessageDialogFragment.this.dismiss();
            }
        });
    }

    /**
     * Returns a clickable, transparent FrameLayout, padded above the navigation bar, that holds a
     * single panel; the flags choose the panel's size and position, and the panel holds the memo
     * plus an optional header.
     */
    private View createDialogView(Context context, View.OnClickListener closer) {
        Resources resources = context.getResources();

        final float density = resources.getDisplayMetrics().density;

        int bottomPadding = 0;
        // Only a BaseActivity exposes a navigation height; any other host leaves the bottom
        // padding at 0.
        if (getLifecycleActivity() instanceof BaseActivity) {
            bottomPadding = ((BaseActivity) getLifecycleActivity()).getWindowLayout().getNavigationHeight();
        }

        FrameLayout layout = new FrameLayout(context);
        layout.setPadding(0, 0, 0, bottomPadding);
        layout.setBackgroundColor(0);
        // Making the frame clickable lets it consume taps, so taps do not pass to views below, and
        // lets the closer run when mTouchToClose is set.
        layout.setClickable(true);

        LinearLayout panel;

        // Precedence is tip, then bottom sheet, then full screen; with none of these flags set,
        // the panel becomes a centered card.
        if (mFullScreenPopup || mShowFromBottom || mShowAsTip) {
            if (mShowAsTip) {
                panel = new PopupMessageController.LayoutWithRounded(context, true);
                panel.setGravity(Gravity.CENTER);
                FrameLayout.LayoutParams panelParameters = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                panelParameters.gravity = Gravity.BOTTOM;
                // Tip side padding is 15% of the screen width per side; for example, a 1080 px
                // wide screen gives 162 px on each side.
                int padding = (int) (resources.getDisplayMetrics().widthPixels * .15f);
                panel.setPadding(padding, 0, padding, mTipBottomPadding);
                panel.setLayoutParams(panelParameters);
                panel.setBackground(null);
            } else if (mShowFromBottom) {
                panel = new LinearLayout(context);
                panel.setGravity(Gravity.CENTER);
                FrameLayout.LayoutParams panelParameters = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                panelParameters.gravity = Gravity.BOTTOM;
                panel.setLayoutParams(panelParameters);
                panel.setBackgroundResource(R.drawable.action_grid_bg);
            } else {
                panel = new LinearLayout(context);
                FrameLayout.LayoutParams panelParameters = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                // Full screen drops the navigation padding set earlier so the panel fills the
                // whole window.
                layout.setPadding(0, 0, 0, 0);
                panelParameters.gravity = Gravity.CENTER;

                panel.setLayoutParams(panelParameters);
                panel.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);

            }
        } else {
            // Card mode uses a rounded outline with clipping, so the panel's background and
            // children are cut to rounded corners.
            panel = new LinearLayout(getLifecycleActivity());
            panel.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // The outline is computed from the view's current size each time it is
                    // queried, so the corners follow later size changes.
                    outline.setRoundRect(0, 0,
                            view.getWidth(), view.getHeight(),
                            view.getContext().getResources().getDimension(R.dimen.topcard_corner_radius));
                }
            });
            panel.setClipToOutline(true);
            panel.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams panelParameters = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            panelParameters.gravity = Gravity.CENTER;
            int sideMargin = (int) getLifecycleActivity().getResources().getDimension(R.dimen.default_margin);

            boolean isTablet = UIUtils.isTablet(context);
            // On a tablet in small mode, for example, 1200 px × 0.35 = 420 px per side, leaving a
            // 360 px panel; on a 1080 px phone in small mode, 270 px per side leaves 540 px.
            if (mMakeSmall || isTablet) {
                sideMargin = (int) (context.getResources().getDisplayMetrics().widthPixels * ((isTablet && mMakeSmall) ? .35f : .25f));
            }

            panelParameters.leftMargin = sideMargin;
            panelParameters.rightMargin = sideMargin;
            panel.setLayoutParams(panelParameters);
            panel.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        }

        layout.addView(panel);
        panel.setTag("Panel");

        // A memo is built only when none was supplied, so the icon, caption, text and label fields
        // matter only on the create and show paths.
        if (mMemo == null) {
            // The OK block is a spacer followed by an ActionButton tagged OK; onAction below
            // matches that tag.
            String okMemo = String.format("{ \"Type\" : \"BigSpace\" }, { \"Type\" : \"ActionButton\", \"Text\" : \"%s\", \"Tag\" : \"OK\" },", mOkText);

            // With no OK label the button block is dropped, even if an OK listener was given.
            if (mOkListener == null && mOkText == null)
                okMemo = "";

            if (mOkText == null)
                okMemo = "";

            String linkMemo = "";
            if (mLink != null) {
                // The link attribute starts with a comma because it is inserted inside the body
                // text entry, after its Padding attribute.
                linkMemo = ", \"Link\" : \"" + mLink + "\"";
            }

            String captionMemo = "";
            // The caption block, a small space followed by h5 text, is added only for a non-empty
            // caption; a null or "" caption adds nothing.
            if (mCaption != null && mCaption.length() > 0) {
                captionMemo = String.format("{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"h5\" },", NataliTaliMemo.safeString(mCaption));
            }

            // The format arguments in order are icon, caption block, body text, link attribute, OK
            // block and cancel label. The cancel text entry is always present.
            String memoString = String.format("{ \"Scroll\" : [ { \"Type\" : \"BigSpace\" },{ \"Type\" : \"Icon\", \"Icon\" : \"%s\", \"Color\" : \"POPUP_ICON\" },%s{ \"Type\" : \"MidSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Padding\" : \"YES\" %s },{ \"Type\" : \"SmallSpace\" }, %s{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"f\", \"Tag\" : \"CANCEL\" }, { \"Type\" : \"BigSpace\" } ] }", mIconName, captionMemo, NataliTaliMemo.safeString(mText), linkMemo, okMemo, NataliTaliMemo.safeString(mCancelText));
            // Action tags are compared case-insensitively. For example, tapping the entry tagged
            // CANCEL dismisses the popup and then calls mCancelListener; any other tag only
            // dismisses.
            mMemo = new NataliTaliMemo(context, memoString, new NataliTaliMemo.OnActionListener() {
                @Override
                public void onAction(String action) {
                    // The closer runs before the listener, so the fragment is already being
                    // dismissed when the OK or cancel callback executes.
                    closer.onClick(null);

                    if (action.equalsIgnoreCase("OK")) {
                        if (mOkListener != null)
                            mOkListener.onClick(null);
                    }

                    if (action.equalsIgnoreCase("CANCEL")) {
                        if (mCancelListener != null)
                            mCancelListener.onClick(null);
                    }
                }
            });
        }

        panel.addView(mMemo);

        // Inserting the header at index 0 places it above the memo; the memo's new layout
        // parameters make it fill the panel's width under the header.
        if (mHeaderView != null) {
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.addView(mHeaderView, 0);
            mMemo.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // Clearing the memo's background lets the panel's background or rounded clip show through.
        mMemo.setBackground(null);

        if (mTouchToClose) {
            layout.setOnClickListener(closer);
        }

        return layout;
    }

    /**
     * This takes effect only if called before the view is created, since createDialogView reads
     * mHeaderView only once.
     */
    public void setHeaderView(View header) {
        mHeaderView = header;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Stretching the dialog window to match its parent in both directions lets the outer frame
        // cover the screen; the transparent window background leaves the panel as the only visible
        // surface.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(params);

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog result = super.onCreateDialog(savedInstanceState);

        if (result.getWindow() != null) {
            // Adjust-resize makes the window shrink when the soft keyboard opens, so a text field
            // in the memo stays above the keyboard.
            result.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        return result;
    }

    /**
     * These show overloads chain to the ten-argument version, filling in DEFAULT_FRAGMENT_TAG, a
     * null cancel listener and a null link as needed.
     */
    public static PopupMessageDialogFragment show(FragmentManager fragmentManager, String iconName, String caption, String text, String okLabel, String cancelLabel, View.OnClickListener onClickListener) {
        return show(fragmentManager, DEFAULT_FRAGMENT_TAG, iconName, caption, text, okLabel, cancelLabel, onClickListener);
    }

    public static PopupMessageDialogFragment show(FragmentManager fragmentManager, String fragmentTag, String iconName, String caption, String text, String okLabel, String cancelLabel, View.OnClickListener onClickListener) {
        return show(fragmentManager, fragmentTag, iconName, caption, text, okLabel, cancelLabel, onClickListener, null);
    }

    public static PopupMessageDialogFragment show(FragmentManager fragmentManager, String iconName, String caption, String text, String okLabel, String cancelLabel, View.OnClickListener onClickListener, View.OnClickListener cancelListener) {
        return show(fragmentManager, DEFAULT_FRAGMENT_TAG, iconName, caption, text, okLabel, cancelLabel, onClickListener, cancelListener);
    }

    public static PopupMessageDialogFragment show(FragmentManager fragmentManager, String fragmentTag, String iconName, String caption, String text, String okLabel, String cancelLabel, View.OnClickListener onClickListener, View.OnClickListener cancelListener) {
        return show(fragmentManager, fragmentTag, iconName, caption, text, okLabel, cancelLabel, onClickListener, cancelListener, null);
    }

    /**
     * Configures an instance without showing it; the caller can set a header view or adjust it
     * before calling show itself.
     */
    public static PopupMessageDialogFragment create(String iconName, String caption, String text, String okLabel, String cancelLabel, View.OnClickListener onClickListener, View.OnClickListener cancelListener, String link) {
        PopupMessageDialogFragment f = new PopupMessageDialogFragment();
        f.mIconName = iconName;
        f.mCaption = caption;
        f.mText = text;
        f.mOkText = okLabel;
        f.mCancelText = cancelLabel;
        f.mOkListener = onClickListener;
        f.mCancelListener = cancelListener;
        f.mLink = link;
        return f;
    }

    public static PopupMessageDialogFragment show(FragmentManager fragmentManager, String iconName, String caption, String text, String okLabel, String cancelLabel, View.OnClickListener onClickListener, View.OnClickListener cancelListener, String link) {
        return show(fragmentManager, DEFAULT_FRAGMENT_TAG, iconName, caption, text, okLabel, cancelLabel, onClickListener, cancelListener, link);
    }

    public static PopupMessageDialogFragment show(FragmentManager fragmentManager, String fragmentTag, String iconName, String caption, String text, String okLabel, String cancelLabel, View.OnClickListener onClickListener, View.OnClickListener cancelListener, String link) {
        PopupMessageDialogFragment f = create(iconName, caption, text, okLabel, cancelLabel, onClickListener, cancelListener, link);

        // DialogFragment.show commits a fragment transaction, which throws IllegalStateException
        // after the host has saved its state; here the failure is logged and the unshown fragment
        // is still returned.
        try {
            f.show(fragmentManager, fragmentTag);
        } catch (Exception e) {
            Log.d("popupdev", "Popup show failed: " + e.toString());
            e.printStackTrace();
        }

        return f;
    }

    public static PopupMessageDialogFragment showWithMemo(FragmentManager fragmentManager, NataliTaliMemo memo, String tag) {
        PopupMessageDialogFragment f = new PopupMessageDialogFragment();
        return showWithMemo(f, fragmentManager, memo, tag);
    }

    /**
     * Full-screen mode with a memo the caller built; the label fields and OK/cancel listeners stay
     * null.
     */
    public static PopupMessageDialogFragment showFullScreen(FragmentManager fragmentManager, NataliTaliMemo memo, String tag) {
        PopupMessageDialogFragment f = new PopupMessageDialogFragment();
        f.mFullScreenPopup = true;
        f.mMemo = memo;
        try {
            f.show(fragmentManager, tag);
        } catch (Exception e) {
            Log.d("popupdev", e.toString());
            e.printStackTrace();
        }
        return f;
    }

    /**
     * Looks up any fragment by tag and dismisses it; nothing happens when no fragment has that
     * tag.
     */
    public static void dismiss(FragmentManager fragmentManager, String tag) {
        DialogFragment f = (DialogFragment) fragmentManager.findFragmentByTag(tag);
        if (f != null)
            f.dismiss();
    }

    @NotNull
    public static PopupMessageDialogFragment showWithMemo(PopupMessageDialogFragment fragmentDialog, FragmentManager fragmentManager, NataliTaliMemo memo, String tag) {
        fragmentDialog.mMemo = memo;
        try {
            fragmentDialog.show(fragmentManager, tag);
        } catch (Exception e) {
            Log.d("popupdev", e.toString());
            e.printStackTrace();
        }
        return fragmentDialog;
    }

    public static void showErrorMessage(final Activity activity, String message) {
        // A null or empty message becomes "Unknown Error" before localization, so the dialog never
        // shows blank text.
        final String finalMessage = (message == null || message.length() <= 0) ? "Unknown Error" : message;
        // runOnUiThread lets callers on any thread use this, because the AlertDialog must be built
        // and shown on the UI thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(StringsLocalizer.Localize(finalMessage));
                builder.setCancelable(true);
                builder.setPositiveButton(StringsLocalizer.localize("OK"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Supplies a no-op dismiss listener so the four-argument overload always receives one.
     */
    public static void showErrorMessage(final Activity activity, String message, final DialogInterface.OnClickListener clickListener) {
        showErrorMessage(activity, message, clickListener, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
    }

    public static void showErrorMessage(final Activity activity, String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnDismissListener dismissListener) {
        final String finalMessage = (message == null || message.length() <= 0) ? "Unknown Error" : message;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(StringsLocalizer.Localize(finalMessage));
                builder.setCancelable(true);
                builder.setPositiveButton(StringsLocalizer.localize("OK"), clickListener);

                builder.setOnDismissListener(dismissListener);
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    @NotNull
    public static Promise<Object> showAutoDisappearingMessage(FragmentActivity activity, String iconName, String text) {
        return showAutoDisappearingMessage(activity, iconName, text, true);
    }

    @NotNull
    public static Promise<Object> showAutoDisappearingMessage(FragmentActivity activity, String iconName, String text, boolean touchToClose) {
        PopupMessageDialogFragment f = new PopupMessageDialogFragment();
        String memo;

        if (iconName != null) {
            memo = "{ \"Scroll\" : [ { \"Type\" : \"BigSpace\" }," +
                    "{ \"Type\" : \"Icon\", \"Icon\" : \"%s\", \"Color\" : \"POPUP_ICON\"}," +
                    "{ \"Type\" : \"SmallSpace\" }," +
                    "{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"Item\", \"Color\" : \"Title\"}," +
                    "{ \"Type\" : \"BigSpace\" }, " +
                    "{ \"Type\" : \"SmallSpace\" } ] }";

            memo = String.format(memo, iconName, NataliTaliMemo.safeString(text));
        } else {
            memo = "{ \"Scroll\" : [ { \"Type\" : \"BigSpace\" }," +
                    "{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"Item\", \"Color\" : \"Title\"}," +
                    "{ \"Type\" : \"BigSpace\" } ] }";

            memo = String.format(memo, NataliTaliMemo.safeString(text));
        }

        // The memo gets no action listener, because this popup has no buttons; it closes only by
        // tap (if enabled), by timer or on stop.
        f.mMemo = new NataliTaliMemo(activity, memo, null);
        f.mMakeSmall = true;
        f.mTouchToClose = touchToClose;
        try {
            f.show(activity.getSupportFragmentManager(), DEFAULT_FRAGMENT_TAG);
        } catch (Exception e) {
            Log.d("popupdev", e.toString());
            e.printStackTrace();
        }

        // The promise is stored on the instance so the closer and onStop can finish it. The
        // runnable, given a 3000 ms delay, dismisses with state loss allowed because it may fire
        // after the activity has saved its state.
        f.mHidePromise = Promise.runLater(3000L, new Runnable() {
            @Override
            public void run() {
                Log.d("PopupMessageDialog", "Auto dismissing fragment");
                f.dismissAllowingStateLoss();
            }
        });

        return f.mHidePromise;
    }

    /**
     * Shows a popup with an icon, title, body and a text field tagged EDITOR. Accepting hands the
     * field's text to afterBlock, which must dismiss the dialog itself.
     */
    public static PopupMessageDialogFragment showMessageBoxWithTextFieldAndIcon(
            FragmentActivity activity,
            String icon,
            String titleText,
            String bodyText,
            final String initialEditorText,
            String editorPlaceHolderText,
            String acceptStr,
            String cancelStr,
            final OnTextPopupListener afterBlock,
            String tag) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        // With a null cancel label, only the spacer remains, so the popup shows no cancel entry.
        String cancelOption = String.format("{ \"Type\" : \"BigSpace\" }, { \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"f\", \"Tag\" : \"CANCEL\" },", cancelStr);
        if (cancelStr == null)
            cancelOption = "{ \"Type\" : \"BigSpace\" },";

        // With a null accept label, the accept block is dropped entirely.
        String acceptOption = String.format("{ \"Type\" : \"BigSpace\" }, { \"Type\" : \"ActionButton\", \"Text\" : \"%s\", \"Tag\" : \"OK\" },", acceptStr);
        if (acceptStr == null)
            acceptOption = "";

        String memoString = "{ \"Scroll\" : [ " +
                "{ \"Type\" : \"BigSpace\" }, " +
                "{ \"Type\" : \"Icon\", \"Icon\" : \"%s\" }," +
                "{ \"Type\" : \"SmallSpace\" }," +
                "{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"h5\" }," +
                "{ \"Type\" : \"MidSpace\" }," +
                "{ \"Type\" : \"Text\", \"Text\" : \"%s\" }," +
                "{ \"Type\" : \"BigSpace\" }," +
                "{ \"Type\" : \"TextField\", \"Align\" : \"CENTER\", \"Placeholder\" : \"%s\", \"Text\" : \"%s\", \"Tag\" : \"EDITOR\", \"ImeOption\" : \"IME_ACTION_DONE\"}," +
                "%s " + // acceptOption
                " %s " + // cancelOption
                "{ \"Type\" : \"BigSpace\" } ] }";

        // The arguments follow the placeholder order: icon, title, body, placeholder, initial
        // text, accept block, cancel block.
        memoString = String.format(memoString, icon, titleText, bodyText, editorPlaceHolderText, NataliTaliMemo.safeString(initialEditorText), acceptOption, cancelOption);

        final PopupMessageDialogFragment popupMessageDialogFragment = new PopupMessageDialogFragment();
        popupMessageDialogFragment.mMemo = new NataliTaliMemo(activity, memoString, new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(String action) {
                // The keyboard is hidden before any action is handled; the view can be null if the
                // fragment has no view yet or no longer has one.
                View view = popupMessageDialogFragment.getView();
                if (view != null) {
                    UIUtils.hideKeyboard(view);
                }

                // OK keeps the popup open and passes the field text to the listener along with the
                // dialog; every other action just dismisses.
                if (action.equalsIgnoreCase("OK")) {
                    afterBlock.onAccept(popupMessageDialogFragment, popupMessageDialogFragment.mMemo.getTextFromTextField("EDITOR"));

                } else {
                    popupMessageDialogFragment.dismiss();
                }
            }
        });

        try {
            popupMessageDialogFragment.show(fragmentManager, tag);
        } catch (Exception e) {
            Log.d("popupdev", e.toString());
            e.printStackTrace();
            // Unlike the other factories, this one returns null when show fails, so callers must
            // check the result.
            return null;
        }

        return popupMessageDialogFragment;
    }

    /**
     * Only popups with a hide promise react here: when the host stops, the promise is finished and
     * the popup is dismissed instead of waiting for its timer.
     */
    public void onStop() {
        if (mHidePromise != null) {
            mHidePromise.finish(null);
            dismissAllowingStateLoss();
        }
        super.onStop();
    }

    protected boolean hasFrame() {
        return true;
    }

    /**
     * Called when the OK action fires in the text-field popup; editorText is the current content
     * of the EDITOR field.
     */
    public interface OnTextPopupListener {
        public void onAccept(PopupMessageDialogFragment dialog, String editorText);
    }

}
