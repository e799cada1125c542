package com.dordanor.SingleShot;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dordanor.BaseActivity;
import com.dordanor.Camera.AlbumProcessor;
import com.dordanor.Cloud.ColorizationServer;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.ControllerStack;
import com.dordanor.Core.Algo;
import com.dordanor.Core.ColorizeCNN;
import com.dordanor.Core.FileUtils;
import com.dordanor.Core.TurboJpeg;
import com.dordanor.LoadingScreen.LoadingController;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.PopupMessageDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes a coloured copy of a black-and-white photo. The copy becomes a photo of its own in the
 * album, right after the original: a new shot holding the coloured picture, whose one photo covers
 * the whole shot and keeps the original's details. The colouring runs on the device when the
 * colorization network is installed, otherwise on the server. A loading screen covers the work.
 */
public class ColorizationController {

    public interface OnColorizationDone {
        void onColorizationDone();
    }

    private final BaseActivity mActivity;
    private final OnColorizationDone mListener;

    public ColorizationController(BaseActivity activity, OnColorizationDone listener) {
        mActivity = activity;
        mListener = listener;
    }

    /**
     * On success the copy is inserted into photos at index + 1, the album's order is saved and
     * the listener runs; on failure an error is shown and photos is left as it is.
     */
    public void colorizeImage(final List<AnnotatedQuad> photos, final int index) {
        EventLogger.logEvent("COLORIZE_PHOTO");
        final ControllerStack stack = mActivity.getControllerStack();
        final LoadingController loading = new LoadingController(mActivity);
        loading.setText(StringsLocalizer.Localize("Colorizing..."));
        loading.setBackDisabled(true);
        stack.push(loading, ControllerStack.fadeTransition());

        final AnnotatedQuad original = photos.get(index);
        final Handler mainThread = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final AnnotatedQuad copy = createColorizedCopy(original);
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        stack.remove(loading);
                        if (copy == null) {
                            EventLogger.logEvent("COLORIZE_FAILED");
                            PopupMessageDialogFragment.showErrorMessage(mActivity, StringsLocalizer.Localize("Something went wrong, please try again later."));
                            return;
                        }
                        photos.add(index + 1, copy);
                        new Album(photos, original.getAlbumFile(), false).saveReorder(photos);
                        EventLogger.logEvent("COLORIZE_DONE");
                        mListener.onColorizationDone();
                    }
                });
            }
        }, "ColorizeThread").start();
    }

    /**
     * Runs on a worker thread. Returns the new photo, or null when any step fails.
     */
    private AnnotatedQuad createColorizedCopy(AnnotatedQuad original) {
        try {
            Bitmap photo = Algo.loadBitmap(original.getExtractedFile());
            if (photo == null)
                return null;
            Bitmap colored = isNetworkOnDevice() ? ColorizeCNN.colorize(photo) : ColorizationServer.colorize(photo);
            photo.recycle();
            if (colored == null)
                return null;

            File shot = Library.newPhotoFile(original.getAlbumFile());
            if (!TurboJpeg.compressToFile(colored, shot, 95))
                return null;
            int w = colored.getWidth();
            int h = colored.getHeight();
            colored.recycle();

            AnnotatedQuad copy = new AnnotatedQuad(shot, new int[]{0, 0, w, 0, w, h, 0, h});
            copy.setMetadata(original.getMetadata().clone());
            List<AnnotatedQuad> quads = new ArrayList<>();
            quads.add(copy);
            if (!AnnotatedQuad.saveQuadsToFile(new File(copy.getQuadFile()), quads))
                return null;
            AlbumProcessor.extractPhotos(shot, quads);
            if (new File(copy.getExtractedFile()).exists())
                return copy;
            // nothing of a failed copy stays in the album
            FileUtils.deleteFile(shot, false);
            FileUtils.deleteFile(new File(copy.getQuadFile()), false);
            return null;
        } catch (Exception | OutOfMemoryError ex) {
            Log.w("ColorizationController", "Colorizing failed: " + ex);
            return null;
        }
    }

    /**
     * Loads the network from its asset pack when the pack is installed (it is fetched otherwise).
     * A failure of the Play asset-pack service leaves the work to the server.
     */
    private static boolean isNetworkOnDevice() {
        try {
            return AssetsUtils.loadColorizationAsset();
        } catch (RuntimeException ex) {
            Log.w("ColorizationController", "Asset pack service failed: " + ex);
            return false;
        }
    }
}
