package com.dordanor.LoadingScreen;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.DordanorDialogFragment;
import com.dordanor.Views.Label;
import com.dordanor.Views.StyleGuide;
import com.dordanor.base.R;

/**
 * The "Processing..." overlay as a dialog, for screens that are not controllers. It looks like
 * LoadingController's overlay. Back closes it and calls the BackListener, unless back is disabled.
 */
public class LoadingFragment extends DordanorDialogFragment {
    public interface BackListener {
        void onBack();
    }

    private static final String LOADING_TAG = "LOADING";

    private Label mLabel;
    private CharSequence mText;
    private boolean mBackDisabled = false;
    private BackListener mBackListener;

    public LoadingFragment() {

    }

    /**
     * Shows the shared overlay unless it is already up or the host has saved its state.
     */
    public static void showLoading(FragmentManager fragmentManager) {
        if (fragmentManager.isStateSaved() || fragmentManager.findFragmentByTag(LOADING_TAG) != null) {
            return;
        }

        // Shown at once, so a closeLoading right after it finds the overlay.
        new LoadingFragment().showNow(fragmentManager, LOADING_TAG);
    }

    /**
     * Closes the overlay opened by showLoading, if any. Calls from other threads are posted to the
     * main thread.
     */
    public static void closeLoading(final FragmentManager fragmentManager) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    closeLoading(fragmentManager);
                }
            });
            return;
        }

        Fragment fragment = fragmentManager.findFragmentByTag(LOADING_TAG);
        if (fragment instanceof LoadingFragment) {
            ((LoadingFragment) fragment).dismissAllowingStateLoss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.loading_controller, container, false);
        // Takes touches so they do not reach the screen beneath it.
        view.setClickable(true);

        mLabel = (Label) view.findViewById(R.id.label);
        mLabel.setText(mText != null ? mText : StringsLocalizer.Localize("Processing..."));

        view.findViewById(R.id.container).setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);

        return view;
    }

    @Override
    public void onDestroyView() {
        mLabel = null;
        super.onDestroyView();
    }

    /**
     * May be called before the view exists and from any thread.
     */
    public void setText(final CharSequence text) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    setText(text);
                }
            });
            return;
        }

        mText = text;
        if (mLabel != null) {
            mLabel.setText(mText);
        }
    }

    public void setBackDisabled(boolean backDisabled) {
        mBackDisabled = backDisabled;
    }

    public void setBackListener(BackListener backListener) {
        mBackListener = backListener;
    }

    @Override
    protected boolean onBack() {
        // While disabled, Back is consumed and the overlay stays.
        if (mBackDisabled) {
            return true;
        }

        if (mBackListener != null) {
            mBackListener.onBack();
        }
        return false;
    }

    @Override
    protected boolean hasFrame() {
        return true;
    }
}
