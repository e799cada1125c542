package com.dordanor.Metadata.Controllers;

import android.content.DialogInterface;

import androidx.annotation.NonNull;

import com.dordanor.Views.DordanorDialogFragment;

/**
 * Base of the metadata editors. Each is a dialog that edits the NSDictionary model it was given in
 * place. When the dialog is popped, whether by its done button or by back, the after-pop listener
 * runs once, so the caller can compare the model and save what changed.
 */
public abstract class BaseController extends DordanorDialogFragment {

    public interface AfterPopListener {
        void onAfterPop();
    }

    private AfterPopListener mAfterPopListener;

    public void setAfterPopupListener(AfterPopListener afterPopListener) {
        mAfterPopListener = afterPopListener;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        AfterPopListener listener = mAfterPopListener;
        mAfterPopListener = null;
        if (listener != null)
            listener.onAfterPop();
    }
}
