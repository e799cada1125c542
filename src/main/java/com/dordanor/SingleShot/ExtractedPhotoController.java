package com.dordanor.SingleShot;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.RectF;
import android.os.Handler;
import android.view.View;

import com.dordanor.BaseActivity;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Controller;
import com.dordanor.ControllerStack;
import com.dordanor.Utilities.Formatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the full-screen photo viewer over the album grid. Push it with getTransition(): the photo
 * grows out of its grid cell (the view animates that itself), and when popped it shrinks back into
 * the cell if it still shows the photo it was opened on; otherwise it fades out. It is an overlay,
 * so the grid stays visible under the growing and shrinking photo.
 */
public class ExtractedPhotoController extends Controller {

    // the shrink takes 200 ms in the view; a view that isn't drawn never ends it, so the pop
    // completes after this delay anyway
    private static final long SHRINK_TIMEOUT = 600;

    private final Album mAlbum;
    private final List<AnnotatedQuad> mPhotos;
    private final int mFirstIndex;
    private final RectF mCellRect;
    private ExtractedPhotoView mPhotoView;
    private List<String> mOpenedOrder;

    /**
     * photos is the list the grid shows (edits and deletions are made in it); cellRect is the grid
     * cell of photos[index] in window coordinates, or null to show the photo without growing.
     */
    public ExtractedPhotoController(BaseActivity activity, Album album, List<AnnotatedQuad> photos, int index, RectF cellRect) {
        super(activity);
        mAlbum = album;
        mPhotos = photos;
        mFirstIndex = index;
        mCellRect = cellRect;
        setScreenOverlay(true);
    }

    @Override
    protected View createView() {
        mOpenedOrder = reorderIds();
        mPhotoView = new ExtractedPhotoView(getActivity(), this);
        String albumDate = mAlbum != null ? Formatter.formatDateRangeAndReturnNullIfEmpty(mAlbum.metadata()) : null;
        mPhotoView.setPhotos(mPhotos, mFirstIndex, mCellRect, albumDate);
        return mPhotoView;
    }

    public Album getAlbum() {
        return mAlbum;
    }

    @Override
    public boolean onBack() {
        return mPhotoView != null && mPhotoView.onBack();
    }

    /**
     * A crop gives the photo a new id, which the album's saved order doesn't know, so the order is
     * saved again when the photos' ids changed while viewing.
     */
    @Override
    public void afterPop() {
        super.afterPop();
        if (mPhotoView != null)
            mPhotoView.recycleAll();
        if (mAlbum != null && mOpenedOrder != null && !mOpenedOrder.equals(reorderIds()))
            new Album(mPhotos, mAlbum.getFile(), false).saveReorder(mPhotos);
    }

    private List<String> reorderIds() {
        List<String> ids = new ArrayList<>();
        for (AnnotatedQuad photo : mPhotos)
            ids.add(photo.getReorderId());
        return ids;
    }

    public ControllerStack.Transition getTransition() {
        return new ControllerStack.Transition() {
            @Override
            public void animateOut(View oldView, View newView, final ControllerStack.TransitionCallbacks callbacks) {
                // the shrink starts from the photo as drawn; a photo never drawn fades instead
                if (mCellRect != null && mPhotoView.getPhotoIndex() == mFirstIndex && mPhotoView.mPhotoMatrix != null) {
                    final boolean[] completed = new boolean[1];
                    Runnable complete = new Runnable() {
                        @Override
                        public void run() {
                            if (completed[0])
                                return;
                            completed[0] = true;
                            callbacks.onComplete();
                        }
                    };
                    mPhotoView.setBlowAnimListener(complete);
                    mPhotoView.performShrinkAnim(mCellRect);
                    new Handler().postDelayed(complete, SHRINK_TIMEOUT);
                } else {
                    ObjectAnimator fade = ObjectAnimator.ofFloat(newView, "alpha", 1f, 0f).setDuration(200);
                    fade.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            callbacks.onComplete();
                        }
                    });
                    fade.start();
                }
            }
        };
    }
}
