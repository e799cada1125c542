package com.dordanor.Camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dordanor.Application;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Core.Algo;
import com.dordanor.Core.FileUtils;
import com.dordanor.Core.TurboJpeg;
import com.dordanor.Views.StyleGuide;

import java.io.File;

/**
 * The app's post-processing of a captured or edited photo: it extracts the photo again from its
 * shot, as its quads file has it now, and rewrites the photo's files. When the listener shows the
 * post-processing views, a spinner covers the screen meanwhile and the result is shown
 * afterwards; a tap on the result completes the processing. When the photo got new files (a crop
 * makes a new photo), the original's files are deleted once the new ones are written; until then
 * they are kept, since a failure puts the original back.
 */
public class DefaultQuadPostProcessor extends QuadPostProcessor {

    private AnnotatedQuad mOriginalQuad;

    public DefaultQuadPostProcessor(QuadProcessingListener quadProcessingListener, boolean shouldShowPostProcessingView) {
        super(quadProcessingListener, shouldShowPostProcessingView);
    }

    @Override
    public void processQuad(AnnotatedQuad quad, int[] photoMargins, AnnotatedQuad originalQuad, boolean showProcessingView) {
        mOriginalQuad = originalQuad;
        super.processQuad(quad, photoMargins, originalQuad, showProcessingView);
    }

    @Override
    protected View getProcessingView(boolean showProcessingView) {
        if (!showProcessingView)
            return null;
        Context context = Application.get();
        FrameLayout view = new FrameLayout(context);
        view.setBackgroundColor(StyleGuide.COLOR.POPUP_BACKGROUND);
        view.setClickable(true);
        view.addView(new ProgressBar(context), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return view;
    }

    /**
     * Runs on a worker thread. Fails when the shot can't be read or the photo's files can't be
     * written.
     */
    @Override
    protected boolean processInternal(AnnotatedQuad quad) {
        try {
            Bitmap shot = TurboJpeg.decodeFile(quad.getShotFile());
            if (shot == null)
                return false;
            Bitmap extracted = AlbumProcessor.extractQuad(shot, quad);
            shot.recycle();
            boolean saved = AlbumProcessor.saveExtracted(quad, extracted);
            extracted.recycle();
            AnnotatedQuad original = mOriginalQuad;
            if (saved && original != null && !original.getExtractedFile().equals(quad.getExtractedFile())) {
                for (String file : Application.get().getQuadFileList(original.getExtractedFile()))
                    FileUtils.deleteFile(new File(file), true);
            }
            return saved;
        } catch (OutOfMemoryError e) {
            return false;
        }
    }

    @Override
    protected View getPostProcessedView(AnnotatedQuad quad) {
        Bitmap photo = Algo.loadBitmap(new File(quad.getExtractedThumb2File()));
        if (photo == null)
            return null;
        Context context = Application.get();
        ImageView view = new ImageView(context);
        view.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_DARK);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setImageBitmap(photo);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mQuadProcessingListener.onPostProcessingCompleted(true);
                mQuadProcessingListener.setOverlayView(null);
            }
        });
        return view;
    }
}
