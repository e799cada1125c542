/*
 * Shows a progress overlay while an album is fixed on a worker thread. The static fixAlbum pushes
 * a LoadingController with a fade, runs Album.fixAlbum and then Album.parseDirectory inside a
 * Promise, and pops the controller when the work succeeds or fails. The inner ProgressListener
 * posts progress from the worker to the handler created with the controller, which renders it into
 * the label. Cancelling the promise sets a volatile flag that the fixing code reads through
 * shouldCancel. Back presses cancel a stored promise unless back is disabled.
 */
package com.dordanor.LoadingScreen;

import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.dordanor.BaseActivity;
import com.dordanor.Content.Album;
import com.dordanor.Controller;
import com.dordanor.ControllerStack;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.Label;
import com.dordanor.Views.StyleGuide;
import com.dordanor.base.R;

import java.io.File;
import java.text.NumberFormat;

public class LoadingController extends Controller {
    public interface BackListener {
        void onBack();
    }

    public LoadingController(BaseActivity activity) {
        super(activity);
        setStatusBarColor(StyleGuide.COLOR.POPUP_BACKGROUND);
        setKeepScreenOn(true);
        setScreenOverlay(true);
    }

    /**
     * Album.fixAsked runs on the calling thread before the work starts. With setupPromise true the
     * promise is stored so Back can cancel it, and negative and justOne are passed through to
     * Album.fixAlbum unchanged.
     */
    public static Promise<Album> fixAlbum(File albumPath, final ControllerStack controllerStack, final boolean negative, final boolean justOne, boolean setupPromise) {
        // The container view's context must be a BaseActivity, or this cast fails.
        final BaseActivity activity = (BaseActivity) controllerStack.getContainerView().getContext();
        LoadingController loadingController = new LoadingController(activity);
        controllerStack.push(loadingController, ControllerStack.fadeTransition());

        final ProgressListener progressListener = loadingController.getProgressListener();
        Album.fixAsked(albumPath);

        Promise<Album> promise = new Promise<Album>(17){
            @Override
            protected Album execute() {
                // Fix the album and read it back from disk
                Album.fixAlbum(activity, albumPath, negative, justOne, progressListener);
                // The promise resolves to a fresh album read back from disk after fixing, not to
                // any object the caller holds.
                Album fixedAlbum = Album.parseDirectory(albumPath);
                return fixedAlbum;
            }
        }.runAsync().onError(new Promise.ErrorCallback<Album>() {
            @Override
            public void onError(Throwable e) {
                Log.e("LoadingController", String.valueOf(e.getLocalizedMessage()));
                e.printStackTrace();
                // The overlay is popped on failure as well as on success, so it never stays on
                // screen after the work ends.
                controllerStack.pop();
            }
        }).onSuccess(new Promise.SuccessCallback<Album>() {
            @Override
            public void onSuccess(Album result) {
                controllerStack.pop();
            }
        }).onCanceled(new Promise.Callback<Album>() {
            @Override
            public void run() {
                // Cancelling only sets the flag. The work stops when the fixing code next checks
                // shouldCancel.
                progressListener.cancel();
            }
        });

        if(setupPromise)
            loadingController.setPromise(promise);

        return promise;
    }

    /**
     * An album that needs no fixing gets an already-succeeded promise, with no loading screen
     * pushed. Otherwise the album's directory is fixed and re-read.
     */
    public static Promise<Album> fixAlbum(Album album, final ControllerStack controllerStack, final boolean negative, final boolean justOne, boolean setupPromise) {
        if(!album.getNeedsFixing())
            return Promise.successPromise(album);

        return fixAlbum(album.getFile(), controllerStack, negative, justOne, setupPromise);
    }

    @Override
    protected View createView() {
        BaseActivity activity = getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();

        // The container is passed only for layout parameters, because the controller stack
        // attaches the view itself.
        View view = inflater.inflate(R.layout.loading_controller, activity.getControllerStack().getContainerView(), false);
        view.setBackgroundColor(StyleGuide.COLOR.POPUP_BACKGROUND);
        // Clickable so touches are consumed here rather than reaching controllers beneath the
        // translucent overlay.
        view.setClickable(true);

        mLabel = view.findViewById(R.id.label);

        // Shows text set before the view existed, because setText stores it in mLastTitle.
        mLabel.setText(mLastTitle);

        view.findViewById(R.id.container).setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);

        return view;
    }

    @Override
    public void willAppear() {
        super.willAppear();
        // Index -2 is the controller beneath this one, so at least one must be on the stack. Its
        // toolbar visibility and navigation bar colour are copied so the overlay matches it.
        Controller previousController = getControllerStack().getController(-2);
        setToolbarVisible(previousController.getToolbarVisible());
        setNavigationBarColor(previousController.getNavigationBarColor());
    }

    public void setText(CharSequence text)
    {
        mLastTitle = text;
        if(mLabel != null)
            mLabel.setText(mLastTitle);
    }

    private class ProgressListener implements Album.ProgressListener {

        /**
         * Can be called from a worker thread. Updates are posted to the handler created with this
         * controller. progress is a fraction, so 0.456 gives 45, shown as "Cropping 45%...". An
         * unmatched stage formats an empty string.
         */
        @Override
        public void onProgress(final ProgressStage stage, final float progress) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    String title = "";
                    switch (stage) {
                        case CROPPING:
                            title = StringsLocalizer.Localize("Cropping") + " %s%%...";
                            break;

                        case DETECTION:
                            title = StringsLocalizer.Localize("Detecting") + " %s%%...";
                            break;

                        case SAVING:
                            title = StringsLocalizer.Localize("Saving") + " %s%%...";
                            break;
                    }

                    // Progress is a fraction truncated to a whole percent, so 0.999 shows 99, and
                    // NumberFormat formats it for the default locale.
                    setText(String.format(title, mNumberFormat.format((int) (progress * 100))));
                }
            });
        }

        @Override
        public boolean shouldCancel() {
            return mCancelled;
        }

        public void cancel() {
            mCancelled = true;
        }

        /**
         * Volatile because cancel is called on the main thread while shouldCancel is read on the
         * worker.
         */
        private volatile boolean mCancelled;

        private NumberFormat mNumberFormat = NumberFormat.getNumberInstance();
    }

    public Promise getPromise() {
        return mPromise;
    }

    public void setPromise(Promise promise) {
        mPromise = promise;
    }

    public ProgressListener getProgressListener() {
        return mProgressListener;
    }

    private Label mLabel;
    private CharSequence mLastTitle = StringsLocalizer.Localize("Processing...");
    private Promise mPromise;
    private ProgressListener mProgressListener = new ProgressListener();
    private Handler mHandler = new Handler();

    public boolean isBackDisabled() {
        return mBackDisabled;
    }

    public void setBackDisabled(boolean backDisabled) {
        mBackDisabled = backDisabled;
    }

    public BackListener getBackListener() {
        return mBackListener;
    }

    public void setBackListener(BackListener backListener) {
        mBackListener = backListener;
    }

    /**
     * While back is disabled the press is swallowed by returning true. Otherwise any stored
     * promise is cancelled once and cleared. The listener runs only when the superclass does not
     * handle the press.
     */
    @Override
    public boolean onBack() {
        if(mBackDisabled){
            return true;
        }

        if(mPromise != null) {
            mPromise.cancel();
            mPromise = null;
        }

        boolean back = super.onBack();

        if(!back && mBackListener != null) {
            mBackListener.onBack();
        }

        return back;
    }

    private boolean mBackDisabled = false;

    /**
     * Not opaque, so the controllers beneath stay drawn under the overlay.
     */
    @Override
    public boolean isOpaque() {
        return false;
    }

    private BackListener mBackListener;
}
