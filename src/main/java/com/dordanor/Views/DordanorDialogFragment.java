package com.dordanor.Views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.dordanor.BaseActivity;
import com.dordanor.ControllerStack;
import com.dordanor.base.R;

/**
 * Base of the app's dialogs. By default a dialog covers the whole window with an opaque page; a
 * subclass whose hasFrame() is true draws its own frame (a card) over a transparent, dimmed window.
 * Back presses go to onBack(), and the dialog is dismissed when onBack() does not consume them.
 */
public class DordanorDialogFragment extends DialogFragment {

    private DialogInterface.OnDismissListener mOnDismissListener;
    private Runnable mOnPreDismissListener;
    private int mAnimationsStyle;

    public DordanorDialogFragment() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, hasFrame() ? R.style.PopupDialog : R.style.FullScreenDialog);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Back is consumed on both key events and handled once, on release.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode != KeyEvent.KEYCODE_BACK) {
                    return false;
                }

                if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                    if (!onBack()) {
                        dismiss();
                    }
                }
                return true;
            }
        });

        if (mAnimationsStyle != 0 && dialog.getWindow() != null) {
            dialog.getWindow().setWindowAnimations(mAnimationsStyle);
        }

        return dialog;
    }

    /**
     * The activity this dialog is attached to, or null when it is not attached.
     */
    public FragmentActivity getLifecycleActivity() {
        return getActivity();
    }

    /**
     * The controller stack of the hosting BaseActivity, or null for other hosts.
     */
    public ControllerStack getControllerStack() {
        FragmentActivity activity = getLifecycleActivity();
        if (activity instanceof BaseActivity) {
            return ((BaseActivity) activity).getControllerStack();
        }
        return null;
    }

    /**
     * Returns true when the dialog handled Back itself; false lets the dialog close.
     */
    protected boolean onBack() {
        return false;
    }

    /**
     * True for dialogs that draw their own frame over a transparent, dimmed window.
     */
    protected boolean hasFrame() {
        return false;
    }

    public void overrideAnimations(int styleRes) {
        mAnimationsStyle = styleRes;
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setWindowAnimations(styleRes);
        }
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        mOnDismissListener = onDismissListener;
    }

    /**
     * Runs once, right before the dialog is dismissed through dismiss() or
     * dismissAllowingStateLoss().
     */
    public void setOnPreDismissListener(Runnable onPreDismissListener) {
        mOnPreDismissListener = onPreDismissListener;
    }

    @Override
    public void dismiss() {
        runPreDismiss();
        super.dismiss();
    }

    @Override
    public void dismissAllowingStateLoss() {
        runPreDismiss();
        super.dismissAllowingStateLoss();
    }

    private void runPreDismiss() {
        Runnable preDismiss = mOnPreDismissListener;
        mOnPreDismissListener = null;
        if (preDismiss != null) {
            preDismiss.run();
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }
    }
}
