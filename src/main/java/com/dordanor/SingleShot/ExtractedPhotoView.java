/*
 * Shows one extracted photo full screen out of a list of AnnotatedQuad entries and lets the user
 * zoom, pan, swipe to its neighbours, swipe down to close and edit it. All drawing happens in
 * dispatchDraw, which reads mPhotoMatrix and a set of time-based animation fields. Gestures and
 * edits only set start and end values and call postInvalidate, and each frame then interpolates
 * toward them. A background loader thread wakes whenever loadPhoto clears mFullResPhoto and hands
 * a downscaled full-resolution bitmap back to the main thread. Edits (filters, rotate, flip, crop,
 * details, delete) rewrite the shot's quads file on a worker thread, re-extract the bitmap and
 * swap it in on the main thread, while mBusy and mPostProcessingTimer block other input. Nothing
 * is drawn until setPhotos has loaded a photo.
 */
package com.dordanor.SingleShot;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.dd.plist.NSDictionary;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dordanor.Account.AccountView;
import com.dordanor.Account.DordanorBillingProxy;
import com.dordanor.Account.VideoEffectPurchaseDialog;
import com.dordanor.Album.BaseAlbumController;
import com.dordanor.Album.QuadsSaver;
import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.BaseMainActivity;
import com.dordanor.Camera.QuadPostProcessor;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.Controller;
import com.dordanor.ControllerStack;
import com.dordanor.Core.Algo;
import com.dordanor.Core.AutoDetectBW;
import com.dordanor.Core.ColorAdjuster;
import com.dordanor.Core.FileUtils;
import com.dordanor.LivePortraitActivity;
import com.dordanor.LoadingScreen.LoadingController;
import com.dordanor.Metadata.Controllers.BaseController;
import com.dordanor.Metadata.Controllers.PhotoDetailsController;
import com.dordanor.MultiSelect.ShareSelectionController;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.Formatter;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.MetadataUtils;
import com.dordanor.Utilities.ShareUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Utilities.Utils;
import com.dordanor.Views.ButtonsBar;
import com.dordanor.Views.CompositeDrawable;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageController;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;
import com.dordanor.Views.WindowLayout;
import com.dordanor.base.R;
import com.skydoves.balloon.ArrowOrientation;
import com.skydoves.balloon.Balloon;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own gesture listener for taps, long presses and flings, receives the colorization
 * callback, and is the quad post-processing listener passed to the Application in the constructor.
 */
public class ExtractedPhotoView extends FrameLayout implements GestureDetector.OnGestureListener,
        ColorizationController.OnColorizationDone, QuadPostProcessor.QuadProcessingListener {
    /**
     * Duration in milliseconds shared by swipes, zooms, snaps, the blow and shrink transitions,
     * toolbar fades, the filters panel slide and the speed-dial steps.
     */
    private final int mStdAnimTime = 200;
    private final QuadPostProcessor mQuadPostProcessor;
    ScannedPhotoView mScannedPhotoView;
    /**
     * Set by recycleAll and performShrinkAnim. The loader thread leaves its loop once it sees
     * this, and a bitmap it decoded just before is recycled instead of shown.
     */
    boolean mIsZombie;
    protected List<AnnotatedQuad> mAllPhotos;
    protected int mPhotoIndex;
    /**
     * True while an edit, the filters panel slide or post-processing is under way. Taps, flings,
     * pans, further edits and back presses check it and then do nothing or swallow the event.
     */
    protected boolean mBusy;
    /**
     * Set by the crop editor's done listener or by a back press. dispatchDraw removes the
     * ScannedPhotoView on its next frame, so the removal always happens inside the draw pass.
     */
    boolean mNeedToRemoveScannedPhotoView;
    boolean mNeedToReloadAlbum;
    /**
     * Set after the CONSUME menu action has consumed the purchase. From then on openSpecialEffect
     * skips both of its free paths and always opens the purchase dialog on OK.
     */
    private boolean forcePurchase = false;
    protected ExtractedPhotoController mParentController;
    private Handler mMainThreadHandler;
    /**
     * The bitmap being drawn: first the thumbnail from loadPhoto, later the full-resolution copy
     * swapped in by dispatchDraw, or the re-extracted bitmap from replacePhoto after an edit.
     */
    Bitmap mPhoto;
    /**
     * Start and end of a swipe animation, in the units of mNextPhotoAnimStage. dispatchDraw
     * interpolates the swipe only when the start is non-zero; otherwise it interpolates the matrix
     * values.
     */
    float mAnimStartNextPhotoVal;
    float mAnimEndNextPhotoVal;
    /**
     * Swipe progress: positive values move toward the next photo and negative ones toward the
     * previous, and a magnitude of 1 means the neighbour has fully slid in. On a 1080 px wide
     * view, a finger dragged 540 px to the left gives 0.5.
     */
    float mNextPhotoAnimStage;
    /**
     * Each array holds the nine values of a 3x3 Matrix: the start and end of a matrix animation,
     * and the scratch values that dispatchDraw writes back into mPhotoMatrix on every frame.
     */
    float[] mAnimStartVals;
    float[] mAnimEndVals;
    float[] mAnimMidVals;
    /**
     * Finger position at the start of a one-finger gesture. Horizontal swipe distance and vertical
     * close-swipe distance are both measured from it.
     */
    float mPanInitialX;
    float mPanInitialY;
    /**
     * Downward distance of the close swipe in dp. afterPanPinch closes the view when it is above
     * 80, which is 160 px on a density-2 screen.
     */
    float mCloseSwipePos;
    /**
     * Size of mPhoto in pixels. The matrices map bitmap pixels, so these must change whenever the
     * drawn bitmap changes.
     */
    int mPhotoWidth;
    int mPhotoHeight;
    GestureDetector mDetector;
    /**
     * 0 when no gesture is active, 1 during a one-finger pan or swipe, and 2 during a pinch. The
     * touch listener uses it to know when to start a fresh pinch rect and to keep a pinch from
     * turning into a pan.
     */
    int mNumberOfTouches;
    /**
     * Rectangle, in bitmap coordinates, that was under the fingers when the pan or pinch began.
     * performPanPinch builds it on the first event and maps it onto the current finger rectangle
     * on each later event.
     */
    RectF mPinchInitialRect;
    /**
     * Maps bitmap pixels to view pixels; null means the next dispatchDraw must fit the photo
     * again. The inverse is kept in step so that touch points can be converted back into bitmap
     * coordinates.
     */
    Matrix mPhotoMatrix;
    Matrix mPhotoMatrixInvert;
    Paint mAlphaPaint;
    Paint mBgPaint;
    /**
     * True once a downward close swipe has started. While it is set, horizontal swiping is ignored
     * until the finger lifts.
     */
    boolean mDoingCloseSwipe;
    Matrix mNextPhotoMatrix;
    /**
     * Screen rectangle the photo grows out of on its first frame. dispatchDraw uses it once and
     * then clears it.
     */
    RectF mBlowFrom;
    boolean mDoingBlowAnim;
    boolean mDoingShrinkAnim;
    /**
     * Runs once when the next matrix or swipe animation finishes, and is then cleared.
     */
    Runnable mAfterAnimListener;
    /**
     * Animation window in milliseconds since the epoch. mAnimEndTime is 0 when no animation is
     * running; zoomToImage, the edit guards, the touch listener and the worker threads all test
     * this to refuse to start or to wait.
     */
    long mAnimStartTime;
    long mAnimEndTime;
    WindowLayout mWindowLayout;
    Thread mLoadFullResThread;
    /**
     * loadPhoto sets this to null to tell the loader thread to decode the current photo's
     * extracted file. Once the thread fills it, dispatchDraw swaps it in for the thumbnail.
     */
    Bitmap mFullResPhoto;
    Bitmap mNextPhoto;
    Bitmap mPrevPhoto;
    /**
     * Largest pixel count (width times height) the loader thread keeps for the full-resolution
     * bitmap; anything larger is scaled down.
     */
    float mMaxSizeForFullRes;
    /**
     * True while the photo is fitted to the frame. It turns false once the user pinches or pans
     * away from the fit, and then a tap refits the photo instead of toggling the GUI.
     */
    boolean mShowingFullImage;
    Drawable mToolbarBg;
    CloudUploader mCloudUploader;
    /**
     * Handshake between the loader thread and the main thread: the loader waits until its posted
     * swap has run before it reads mFullResPhoto again.
     */
    boolean mDone;
    FiltersPreviewsView mFiltersPanel;
    /**
     * Both flags come from resources. In negative or slide mode, share moves to the top-right
     * container next to a flip button, and the share tooltip arrow points up instead of down.
     */
    boolean mIsNegative;
    boolean mIsSlide;
    ButtonsBar mToolbar;
    Button mMetadataBtn;
    /**
     * When set, the controls and the toolbar gradient are hidden and no tooltip is shown.
     */
    boolean mGuiIsHidden;
    String mAlbumDate;
    Controller mLoadingController;
    private ImageButton mBackBtn;
    private Button mColorizeBtn;
    private View mShareBtn;
    private View mFlipBtn;
    private ImageButton mSpecialEffectBtn;
    private boolean mShowColorizeTooltip;
    private boolean mShowShareTooltip;
    /**
     * At most one tooltip is shown at a time. clearToolTip clears it, and so does the tooltip's
     * own dismiss callback.
     */
    private Balloon mShowingToolTip = null;
    private RelativeLayout actionContainer;
    @Nullable
    private View mOverlayView;
    @Nullable
    protected Timer mPostProcessingTimer = null;

    public ExtractedPhotoView(Context context, ExtractedPhotoController extractedPhotoController) {
        super(context);
        // Obtained before init because init and the edit methods read it. The view itself is
        // passed as the processing listener, so the completion and error callbacks come back here.
        mQuadPostProcessor = Application.get().getQuadPostProcessor(this, false);
        init(null, 0, extractedPhotoController);
    }

    @Override
    public void postInvalidate() {
        // Forwards only when called on the main thread. From any other thread the request is just
        // logged and no redraw is scheduled, so the worker threads here reach the main thread
        // through post or mMainThreadHandler before invalidating.
        if (Looper.myLooper() == Looper.getMainLooper())
            super.postInvalidate();
        else
            Log.d("ron", "bhhhhh");
    }

    /**
     * Toggles the back button, toolbar, details text, top-right actions and effects button
     * together. dispatchDraw also skips the toolbar gradient while hidden, and an open tooltip is
     * dismissed first so it does not point at a hidden button.
     */
    void showHideGUI() {
        clearToolTip();
        mGuiIsHidden = !mGuiIsHidden;
        mToolbar.setVisibility(mGuiIsHidden ? INVISIBLE : VISIBLE);
        mMetadataBtn.setVisibility(mGuiIsHidden ? INVISIBLE : VISIBLE);
        mBackBtn.setVisibility(mGuiIsHidden ? INVISIBLE : VISIBLE);
        actionContainer.setVisibility(mGuiIsHidden ? INVISIBLE : VISIBLE);
        if (mSpecialEffectBtn != null)
            mSpecialEffectBtn.setVisibility(mGuiIsHidden ? INVISIBLE : VISIBLE);
        postInvalidate();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // The result only matters to the detector. The touch listener passes every event to it and
        // does its own pan and swipe handling regardless.
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Ignored during edits and post-processing. When the user has zoomed or panned away, a tap
        // animates back to the fitted view; when already fitted, it toggles the controls.
        if (!mBusy && mPostProcessingTimer == null) {
            if (!mShowingFullImage)
                zoomToImage(mStdAnimTime, 0, false);
            else
                showHideGUI();
            mNumberOfTouches = 0;
        }
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Drags are handled directly by the touch listener, not through the detector.
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // A long press is a shortcut for the share button and goes through the same lock and busy
        // checks.
        onShare();
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // No fling is accepted during edits, the shrink transition or pending post-processing.
        if (mBusy)
            return false;
        if (mDoingShrinkAnim)
            return false;
        if (mPostProcessingTimer != null)
            return false;
        float density = getResources().getDisplayMetrics().density;
        // The threshold scales with density: on a density-2 screen a horizontal fling must be
        // faster than 3000 px/s to count.
        float threshold = 1500;
        if (Math.abs(velocityX) > threshold * density) {
            mAnimStartTime = System.currentTimeMillis();
            mAnimEndTime = mAnimStartTime + mStdAnimTime;
            mAnimStartNextPhotoVal = mNextPhotoAnimStage;
            // A rightward fling (positive velocity) heads to -1, the previous photo, and a
            // leftward one to +1, the next. dispatchDraw changes mPhotoIndex when the animation
            // reaches that end.
            mAnimEndNextPhotoVal = velocityX > 0 ? -1 : +1;
            mPinchInitialRect = null;
            mNumberOfTouches = 0;
            // The live stage has just been copied into the start value. dispatchDraw recomputes it
            // from the start and end values on every frame.
            mNextPhotoAnimStage = 0;
            postInvalidate();
            return true;
        }
        return false;
    }

    public int getPhotoIndex() {
        return mPhotoIndex;
    }

    public boolean onBack() {
        // Back presses are handled in this order: swallowed during post-processing or while an
        // overlay is shown; close the filters panel; close the effects speed dial; let the crop
        // editor handle it, or close the editor; swallow while busy. Returning false lets the
        // caller pop this screen.
        if (mPostProcessingTimer != null || mOverlayView != null)
            return true;
        if (mFiltersPanel != null) {
            // The filters panel slides down by its own height before its wrapper is removed. mBusy
            // is released only after that, and the details button comes back.
            mFiltersPanel.animate().setDuration(mStdAnimTime).translationY(mFiltersPanel.getHeight()).withEndAction(new Runnable() {
                @Override
                public void run() {
                    removeView((View) mFiltersPanel.getParent());
                    mMetadataBtn.setVisibility(VISIBLE);
                    mFiltersPanel = null;
                    mBusy = false;
                }
            });
            return true;
        }
        if (hideSpecialEffectSpeedDial())
            return true;
        // The crop editor is attached. It gets first refusal; otherwise its removal is left to the
        // next dispatchDraw.
        if (mScannedPhotoView.getParent() != null) {
            if (mScannedPhotoView.onBack())
                return true;
            mNeedToRemoveScannedPhotoView = true;
            postInvalidate();
            return true;
        }
        if (mBusy) {
            return true;
        }
        return false;
    }

    boolean loadShotIfNeeded(final Runnable callback) {
        // Edits need the original shot and its thumbnail on disk. Returns true when both exist, so
        // the caller can go on right away. Otherwise it starts downloading both, shows a
        // full-screen loading controller and returns false, and callback re-runs the caller once
        // both files are present.
        final String shotPath = mAllPhotos.get(mPhotoIndex).getShotFile().getAbsolutePath();
        final String shotThumbPath = mAllPhotos.get(mPhotoIndex).getShotThumbFile();
        // Bound to the calling thread's looper, so the download results are handled on the thread
        // that called this, which is the UI thread for the click handlers here.
        final Handler mainThread = new Handler();
        File f = new File(shotPath);
        if (f.exists() && new File(shotThumbPath).exists())
            return true;
        LoadingController loadingController = new LoadingController(mParentController.getActivity());
        loadingController.setFullScreen(true);
        loadingController.setBackDisabled(true);
        // Kept in a field so that whichever download report arrives first pops it exactly once;
        // the other report finds it null.
        mLoadingController = loadingController;
        mParentController.getControllerStack().push(mLoadingController, ControllerStack.fadeTransition());
        CloudUploader.FileDownloadCallback downloadCallback = new CloudUploader.FileDownloadCallback() {
            @Override
            public void afterDownload(String filePath, boolean success) {
                // A failed download only removes the loading screen; the edit is not retried.
                if (!success) {
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mLoadingController != null)
                                mParentController.getControllerStack().pop();
                            mLoadingController = null;
                        }
                    });
                }
                // Both downloads report through this one callback. The retry runs when a report
                // finds both files on disk, which is normally the report of the later download.
                if (new File(shotPath).exists() && new File(shotThumbPath).exists()) {
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mLoadingController != null)
                                mParentController.getControllerStack().pop();
                            mLoadingController = null;
                            callback.run();
                        }
                    });
                }
            }
        };
        mCloudUploader.downloadFile(shotPath, null, false, downloadCallback);
        mCloudUploader.downloadFile(shotThumbPath, null, false, downloadCallback);
        // false tells the caller to stop now; the callback calls it again once both files have
        // arrived.
        return false;
    }

    void onApplyFilter(final ColorAdjuster adjuster) {
        // The shot files are downloaded first if needed, and the filter call is then repeated with
        // the same adjuster.
        if (mBusy)
            return;
        if (!loadShotIfNeeded(new Runnable() {
            @Override
            public void run() {
                onApplyFilter(adjuster);
            }
        }))
            return;
        mBusy = true;
        EventLogger.logEvent("PHOTO_EDIT_COLORS");
        // The height is captured on the UI thread before the worker starts and is passed to
        // setShot as the available height.
        final int h = getHeight() - mToolbar.getHeight();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String path = mAllPhotos.get(mPhotoIndex).getShotFile().getAbsolutePath();
                int innerIndex = mAllPhotos.get(mPhotoIndex).getInnerPhotoIndex();
                try {
                    // The quads file sits next to the shot, for example /a/shot1.jpg gives
                    // /a/shot1_quads.txt. It lists every photo cut from that shot, and innerIndex
                    // selects this photo among them.
                    String pfile = path.replaceAll(".jpg", "_quads.txt");
                    List<AnnotatedQuad> tmp = new ArrayList<AnnotatedQuad>();
                    AnnotatedQuad.quadsFromFile(new File(pfile), tmp, null);
                    tmp.get(innerIndex).setColorAdjuster(adjuster);
                    // The in-memory entry is replaced by the quad that was just written, so the
                    // list and the file agree.
                    mAllPhotos.set(mPhotoIndex, tmp.get(innerIndex));
                    AnnotatedQuad.saveQuadsToFile(new File(pfile), tmp);
                } catch (Exception ex) {
                    Log.d("ron", ex.toString());
                }
                // Re-extracts this photo from the shot using the new adjuster and returns the
                // bitmap that resaveExtractedPhoto produced.
                mScannedPhotoView.setShot(path, innerIndex, innerIndex, h, null, null);
                final Bitmap newPhoto = mScannedPhotoView.resaveExtractedPhoto();
                // Waits for any running animation to finish, because swapping the bitmap
                // mid-animation would apply interpolated matrix values to a bitmap of a different
                // size.
                while (mAnimEndTime != 0) {
                    try {
                        Thread.sleep(10);
                    } catch (Exception ex) {
                    }
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        // A null matrix makes the next frame fit the new bitmap from scratch.
                        mPhotoMatrix = null;
                        replacePhoto(newPhoto);
                        mBusy = false;
                        postInvalidate();
                    }
                });
            }
        }, "FiltersThread");
        t.start();
    }

    void onShare() {
        // A locked account is sent to the account screen instead of sharing.
        if (mBusy)
            return;

        clearToolTip();

        BaseMainActivity activity = (BaseMainActivity) getContext();
        if (AccountView.checkLocks(AccountView.LockType.SHARE, activity)) {
            activity.gotoAccountController("SHARE", true);
            return;
        }
        EventLogger.logEvent("PHOTO_TAP_SHARE");

        final String shot = mAllPhotos.get(mPhotoIndex).getShotFile().getAbsolutePath();
        // The album is built from all loaded photos with the shot's folder, and the selection
        // holds only the current photo's index.
        Album album = new Album(mAllPhotos, new File(shot).getParentFile(), false);
        ShareSelectionController shareController = new ShareSelectionController(activity, album);
        List<Integer> selection = new LinkedList<Integer>();
        selection.add(mPhotoIndex);
        shareController.setQuads(album.getQuads(), selection);
        mParentController.getControllerStack().push(shareController, mParentController.getControllerStack().fadeSlideBottomTransition());

        // Recording the share in prefs also ends the share tooltip for this view through
        // mShowShareTooltip.
        ShareUtils.saveSharedOnPrefs();

        mShowShareTooltip = false;
    }

    protected void createFilterBtn() {
        // Protected so an override can change or drop the filters button. init calls it only for
        // editable apps.
        View filterButton = mToolbar.addButtonToToolbar("menu/filter");
        filterButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onFilters();
            }
        });
    }

    void onFilters() {
        // Refused while busy, while the crop editor is open or while an animation runs. The photo
        // is first refitted so that the previews match the fitted image.
        if (mBusy)
            return;
        clearToolTip();
        if (mScannedPhotoView.getParent() != null || mBusy || mAnimEndTime != 0)
            return;
        zoomToImage(mStdAnimTime, 0, false);
        mBusy = true;
        LinearLayout panelWrapper = new LinearLayout(getContext());
        panelWrapper.setOrientation(LinearLayout.VERTICAL);
        addView(panelWrapper);
        panelWrapper.setGravity(Gravity.BOTTOM);
        panelWrapper.setClickable(true);
        boolean accLocked = AccountView.checkLocks(AccountView.LockType.FILTERS, getContext());
        float p = getResources().getDisplayMetrics().density;
        // The panel height is 110 dp plus the navigation bar. At density 2 with a 96 px navigation
        // bar that is 316 px.
        int h = (int) (p * 110 + mWindowLayout.getNavigationHeight());
        // Even in negative mode, a shot whose name ends in .1.jpg through .9.jpg (for example
        // roll.3.jpg) gets the non-negative previews.
        boolean isNegative = mIsNegative;
        if (isNegative)
            try {
                String shotName = mAllPhotos.get(mPhotoIndex).getShotFile().getName();
                for (int i = 1; i < 10; i++) {
                    String pattern = String.format(".%d.jpg", i);
                    if (shotName.toLowerCase().endsWith(pattern))
                        isNegative = false;
                }
            } catch (Exception ex) {
            }
        FiltersPreviewsView filtersPanel = new FiltersPreviewsView(getContext(), mAllPhotos.get(mPhotoIndex),
                accLocked, isNegative, mCloudUploader, new FiltersPreviewsView.Listener() {
            @Override
            public void onNewFilter(ColorAdjuster adjuster, boolean locked) {
                // A locked filter leads to the account screen only when the ADD_ALBUM lock check
                // is true; otherwise picking it does nothing. An unlocked filter is applied at
                // once.
                if (locked) {
                    if (AccountView.checkLocks(AccountView.LockType.ADD_ALBUM, getContext())) {
                        BaseMainActivity activity = (BaseMainActivity) getContext();
                        activity.gotoAccountController("FILTERS", true);
                        return;
                    }
                } else {
                    onApplyFilter(adjuster);
                }
            }
        });

        filtersPanel.setPadding(0, 0, 0, mWindowLayout.getNavigationHeight());
        filtersPanel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h));
        panelWrapper.addView(filtersPanel);
        // The panel starts one panel-height below its place and slides up. mBusy stays set until
        // the slide ends, so taps during the slide are ignored.
        filtersPanel.setTranslationY(h);
        filtersPanel.animate().setDuration(mStdAnimTime).translationY(0).withEndAction(new Runnable() {
            @Override
            public void run() {
                mBusy = false;
            }
        });
        mMetadataBtn.setVisibility(INVISIBLE);
        mFiltersPanel = filtersPanel;
        EventLogger.logEvent("SHOW_FILTERS");
    }

    void onFlip() {
        // A flip is a rotation of 0 degrees with the mirror flag set.
        EventLogger.logEvent("FLIP_PHOTO");
        doRotate(0, true);
    }

    void doRotate(final int diff, final boolean flip) {
        // A pending post-processing run is cancelled first, because this edit will schedule a
        // fresh one.
        cancelPostProcessingTimer();
        // The quad as it was before this edit. It is passed to processQuad and comes back to
        // showError, which restores it.
        final AnnotatedQuad original = mAllPhotos.get(mPhotoIndex);
        clearToolTip();
        if (mScannedPhotoView.getParent() != null || mBusy || mAnimEndTime != 0)
            return;
        // Refused until the full-resolution bitmap has loaded.
        if (mFullResPhoto == null)
            return;
        if (!loadShotIfNeeded(new Runnable() {
            @Override
            public void run() {
                doRotate(diff, flip);
            }
        }))
            return;
        // The animated zoom already shows the turn or mirror on the current bitmap, and the
        // re-extracted bitmap replaces it when the worker finishes.
        zoomToImage(mStdAnimTime, -diff, flip);
        mBusy = true;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String path = mAllPhotos.get(mPhotoIndex).getShotFile().getAbsolutePath();
                int innerIndex = mAllPhotos.get(mPhotoIndex).getInnerPhotoIndex();
                try {
                    String pfile = path.replaceAll(".jpg", "_quads.txt");
                    List<AnnotatedQuad> tmp = new ArrayList<AnnotatedQuad>();
                    AnnotatedQuad.quadsFromFile(new File(pfile), tmp, null);
                    int rot = tmp.get(innerIndex).getIntRotation();
                    // The rotation wraps into 0 to 359: 270 plus 90 gives 0, and a flip (diff 0)
                    // leaves it unchanged.
                    rot += diff;
                    while (rot >= 360)
                        rot -= 360;
                    tmp.get(innerIndex).setRotation(rot);
                    if (flip) {
                        int x1 = tmp.get(innerIndex).x1;
                        int y1 = tmp.get(innerIndex).y1;
                        int x2 = tmp.get(innerIndex).x2;
                        int y2 = tmp.get(innerIndex).y2;
                        int x3 = tmp.get(innerIndex).x3;
                        int y3 = tmp.get(innerIndex).y3;
                        int x4 = tmp.get(innerIndex).x4;
                        int y4 = tmp.get(innerIndex).y4;
                        // Which corner pairs swap depends on the stored rotation. A quarter-turned
                        // quad swaps 1 with 4 and 2 with 3; otherwise 1 swaps with 2 and 3 with 4.
                        if (rot == 90 || rot == 270) {
                            tmp.get(innerIndex).x2 = x3;
                            tmp.get(innerIndex).y2 = y3;
                            tmp.get(innerIndex).x1 = x4;
                            tmp.get(innerIndex).y1 = y4;
                            tmp.get(innerIndex).x4 = x1;
                            tmp.get(innerIndex).y4 = y1;
                            tmp.get(innerIndex).x3 = x2;
                            tmp.get(innerIndex).y3 = y2;
                        } else {
                            tmp.get(innerIndex).x1 = x2;
                            tmp.get(innerIndex).y1 = y2;
                            tmp.get(innerIndex).x2 = x1;
                            tmp.get(innerIndex).y2 = y1;
                            tmp.get(innerIndex).x3 = x4;
                            tmp.get(innerIndex).y3 = y4;
                            tmp.get(innerIndex).x4 = x3;
                            tmp.get(innerIndex).y4 = y3;
                        }
                    }
                    mAllPhotos.set(mPhotoIndex, tmp.get(innerIndex));
                    AnnotatedQuad.saveQuadsToFile(new File(pfile), tmp);
                } catch (Exception ex) {
                    Log.d("ron", ex.toString());
                }
                // The available height here excludes both the toolbar and the navigation bar.
                mScannedPhotoView.setShot(path, innerIndex, innerIndex, getHeight() - mToolbar.getHeight() - mWindowLayout.getNavigationHeight(), null, null);
                final Bitmap newPhoto = mScannedPhotoView.resaveExtractedPhoto();
                while (mAnimEndTime != 0) {
                    try {
                        Thread.sleep(10);
                    } catch (Exception ex) {
                    }
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        mPhotoMatrix = null;
                        replacePhoto(newPhoto);
                        postInvalidate();
                        mBusy = false;
                        // Post-processing starts one second after the new bitmap is shown, and it
                        // is posted back to the UI thread. Until the listener reports back,
                        // mPostProcessingTimer stays non-null and blocks input.
                        if (mQuadPostProcessor != null) {
                            try {
                                mPostProcessingTimer = new Timer();
                                mPostProcessingTimer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        post(new Runnable() {
                                            @Override
                                            public void run() {
                                                mQuadPostProcessor.processQuad(mAllPhotos.get(mPhotoIndex), original, false);
                                            }
                                        });
                                    }
                                }, 1000);
                            } catch (IllegalStateException e) {
                                // Timer.schedule throws IllegalStateException if the timer is
                                // already cancelled. In that case the field is cleared so that
                                // input is not blocked forever.
                                mPostProcessingTimer = null;
                                Log.w("ExtractedPhotoView", "Error running post processing timer: " + e.getMessage());
                            }
                        }
                    }
                });
            }
        }, "RotateThread");
        t.start();
    }

    void onRotate() {
        // Each tap adds 90 degrees to the quad's stored rotation.
        EventLogger.logEvent("ROTATE_PHOTO");
        doRotate(90, false);
    }

    void onEditOrOriginalShot() {
        // Opens the original shots through the controller just below this one in the stack, and
        // only when that controller is an album controller.
        if (mScannedPhotoView.getParent() != null || mBusy || mAnimEndTime != 0)
            return;
        try {
            EventLogger.logEvent("PHOTO_VIEW_AND_EDIT_ORIGINAL_SHOTS");
            ControllerStack cs = mParentController.getControllerStack();
            Controller last = cs.getController(cs.size() - 2);
            if (last instanceof BaseAlbumController) {
                ((BaseAlbumController) last).onEditOriginals(mAllPhotos.get(mPhotoIndex).getShotFile().getAbsolutePath());
            }
        } catch (Exception ex) {
            Log.d("ron", ex.toString());
        }
    }

    /**
     * Recycles the previous full-resolution bitmap. mPhoto and mFullResPhoto become the same
     * object, so dispatchDraw sees nothing left to swap in. A null photo (one that failed to
     * load) keeps the current one.
     */
    void replacePhoto(Bitmap newPhoto) {
        if (newPhoto == null)
            return;
        if (mFullResPhoto != null)
            mFullResPhoto.recycle();
        mPhoto = newPhoto;
        mFullResPhoto = mPhoto;
        // The dimensions follow the new bitmap. Callers either set mPhotoMatrix to null or call
        // zoomToImage so that the matrix is refitted to them.
        mPhotoWidth = mPhoto.getWidth();
        mPhotoHeight = mPhoto.getHeight();
    }

    void onCrop() {
        // Refused while busy, during post-processing, while the editor is already open or during
        // an animation. The shot files are downloaded first if needed.
        if (mBusy || mPostProcessingTimer != null)
            return;
        clearToolTip();
        if (mScannedPhotoView.getParent() != null || mBusy || mAnimEndTime != 0)
            return;
        if (!loadShotIfNeeded(new Runnable() {
            @Override
            public void run() {
                onCrop();
            }
        }))
            return;
        try {
            final AnnotatedQuad original = mAllPhotos.get(mPhotoIndex);
            // The extracted file path before editing. If the edit produces a new path, the files
            // behind the old one are deleted, unless the post-processor takes over.
            final String oldExtracted = mAllPhotos.get(mPhotoIndex).getExtractedFile();
            String path = mAllPhotos.get(mPhotoIndex).getShotFile().getAbsolutePath();
            int innerIndex = mAllPhotos.get(mPhotoIndex).getInnerPhotoIndex();
            mScannedPhotoView.setShot(path, innerIndex, innerIndex, getHeight() - mToolbar.getHeight() - mWindowLayout.getNavigationHeight(), null, null);
            // Once the editor is attached, dispatchDraw draws only the children until
            // mNeedToRemoveScannedPhotoView is set.
            addView(mScannedPhotoView);
            postInvalidate();
            mMetadataBtn.setVisibility(INVISIBLE);
            mScannedPhotoView.setEditDoneListener(new ScannedPhotoView.OnEditDoneListener() {
                @Override
                public void afterQuadEditDone(boolean success, boolean resultIsNew) {
                    // A cancelled edit only closes the editor. A successful one replaces the list
                    // entry and the drawn bitmap with the edited result.
                    if (success) {
                        mPhotoMatrix = null;
                        AnnotatedQuad edited = mScannedPhotoView.getEditedQuad();
                        mAllPhotos.set(mPhotoIndex, edited);
                        replacePhoto(mScannedPhotoView.resaveExtractedPhoto());
                        // With a post-processor, the edited and original quads are handed to it.
                        // Without one, the old extracted files are deleted only when the file path
                        // changed.
                        if (mQuadPostProcessor != null) {
                            mQuadPostProcessor.processQuad(mAllPhotos.get(mPhotoIndex), original, false);
                        } else if (!mAllPhotos.get(mPhotoIndex).getExtractedFile().equalsIgnoreCase(oldExtracted)) {
                            deleteOldQuad(oldExtracted);
                        }
                    }
                    mMetadataBtn.setVisibility(VISIBLE);
                    mNeedToRemoveScannedPhotoView = true;
                    postInvalidate();
                }
            });
        } catch (Exception ex) {
            Log.d("ron", ex.toString());
        }
    }

    void deleteOldQuad(String quad) {
        // Deletes every file the Application lists for that extracted path. A failure is logged
        // and the rest of the caller's work carries on.
        try {
            for (String f : Application.get().getQuadFileList(quad)) {
                FileUtils.deleteFile(new File(f), true);
            }
        } catch (Exception ex) {
            Log.d("ron", String.format("error deleting file: %s", ex.toString()));
        }
    }

    void actualDelete() {
        // Removes the current photo from its shot's quads file, deletes its files and removes it
        // from the list. It then slides to a neighbour, and closes two screens when nothing is
        // left.
        try {
            String path = mAllPhotos.get(mPhotoIndex).getShotFile().getAbsolutePath();
            final int innerIndex = mAllPhotos.get(mPhotoIndex).getInnerPhotoIndex();
            String pfile = path.replaceAll(".jpg", "_quads.txt");
            List<AnnotatedQuad> tmp = new ArrayList<AnnotatedQuad>();
            AnnotatedQuad.quadsFromFile(new File(pfile), tmp, null);
            // The remaining quads of this shot move down by one index, so the loop below lowers
            // innerPhotoIndex for every later photo from the same shot. Deleting 1 out of 0, 1, 2
            // turns the old 2 into 1.
            tmp.remove(innerIndex);
            AnnotatedQuad.saveQuadsToFile(new File(pfile), tmp);
            deleteOldQuad( mAllPhotos.get(mPhotoIndex).getExtractedFile());
            // With photos A, B, C, deleting B leaves the index at 0 and animates to +1, so the
            // view ends on C at index 1. Deleting C (the last) keeps the index at 2 and animates
            // to -1, so the view ends on B at index 1.
            boolean gotoLeft = mPhotoIndex == mAllPhotos.size() - 1;
            mAllPhotos.remove(mPhotoIndex);
            for (int i = 0; i < mAllPhotos.size(); i++) {
                String shot = mAllPhotos.get(i).getShotFile().getAbsolutePath();
                int index = mAllPhotos.get(i).getInnerPhotoIndex();
                if (shot.equalsIgnoreCase(path) && index > innerIndex) {
                    mAllPhotos.get(i).setInnerPhotoIndex(index - 1);
                }
            }
            if (!gotoLeft)
                mPhotoIndex--;
            mAnimStartTime = System.currentTimeMillis();
            mAnimEndTime = mAnimStartTime + mStdAnimTime;
            // The start is plus or minus 0.01 rather than 0 so that dispatchDraw runs the swipe
            // interpolation instead of the matrix one.
            mAnimStartNextPhotoVal = gotoLeft ? -0.01f : +0.01f;
            mAnimEndNextPhotoVal = gotoLeft ? -1f : +1f;
            mNextPhotoAnimStage = 0;
            PopupMessageController.showAutoDisappearingMessage((BaseMainActivity) getContext(), "main/done", "Deleted");
            EventLogger.logEvent("DELETE_EXTRACTED");
            postInvalidate();
            if (mAllPhotos.size() == 0)
                mParentController.getControllerStack().popN(2, mParentController.getControllerStack().fadeSlideBottomTransition());
        } catch (Exception ex) {
            Log.d("ron", ex.toString());
        }
    }

    protected void clearToolTip() {
        // Dismisses without re-running the black-and-white check.
        clearToolTip(false);
    }

    protected void clearToolTip(final boolean reCheckTooltips) {
        // The dismiss is posted to the main thread, and the field is checked again there in case
        // the tooltip's own callback cleared it first. When reCheckTooltips is set, checkBW runs
        // afterwards and may show the next tooltip.
        if (mShowingToolTip != null) {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mShowingToolTip != null) {
                            mShowingToolTip.dismiss();
                            mShowingToolTip = null;
                            if (reCheckTooltips)
                                checkBW(mPhoto);
                        }
                    } catch (Exception ex) {
                    }
                }
            });
        } else {
            if (reCheckTooltips)
                checkBW(mPhoto);
        }
    }

    void onColorize() {
        // Storing ColoredPicture keeps the colorize tooltip from appearing in later views, because
        // init reads that preference.
        if (mBusy)
            return;
        clearToolTip();
        Library.getDefaultUserPrefs().put("ColoredPicture", true);
        Library.getDefaultUserPrefs().flush();
        mShowColorizeTooltip = false;
        ColorizationController coloringController = new ColorizationController(mParentController.getActivity(), this);
        // The controller calls back onColorizationDone on this view when it finishes.
        coloringController.colorizeImage(mAllPhotos, mPhotoIndex);
    }

    private void onSpecialEffectsButton() {
        // Builds the effects speed dial over the photo. The close button sits where the effects
        // button is, and the three parts open one after another: about 200 ms for the close
        // button, then 300 ms each for live portrait and 3D.
        int[] position = new int[2];
        // The position is in window coordinates. The top padding (the status bar height) is
        // subtracted because the overlay is laid out inside this padded view.
        mSpecialEffectBtn.getLocationInWindow(position);

        ConstraintLayout overlay = (ConstraintLayout) LayoutInflater.from(getContext()).inflate(R.layout.special_effects_speeddial, this, false);
        FloatingActionButton closeButton = overlay.findViewById(R.id.close_button);
        FloatingActionButton livePortrait = overlay.findViewById(R.id.btn_live_portrait);
        FloatingActionButton action3D = overlay.findViewById(R.id.btn_3d);
        View lpText = overlay.findViewById(R.id.txt_lp);
        View text3d = overlay.findViewById(R.id.txt_3d);

        AnimatorSet openAnimation = new AnimatorSet();

        AnimatorSet openCloseAnim = new AnimatorSet();
        openCloseAnim.playTogether(
                ObjectAnimator.ofFloat(closeButton, "alpha", 0, 1),
                ObjectAnimator.ofFloat(closeButton, "scaleX", 0.2f, 1),
                ObjectAnimator.ofFloat(closeButton, "scaleY", 0.2f, 1));
        openCloseAnim.setDuration(mStdAnimTime); // 200

        AnimatorSet livePortraitAnim = new AnimatorSet();
        livePortraitAnim.playTogether(
                ObjectAnimator.ofFloat(livePortrait, "translationY", 0),
                ObjectAnimator.ofFloat(lpText, "translationY", 0));
        livePortraitAnim.setDuration(mStdAnimTime + 100); // 200 + 100 --> should be after open/close

        AnimatorSet action3DAnim = new AnimatorSet();
        action3DAnim.playTogether(
                ObjectAnimator.ofFloat(action3D, "translationY", 0),
                ObjectAnimator.ofFloat(text3d, "translationY", 0));
        action3DAnim.setDuration(mStdAnimTime + 100); // 200+100 --> should be after live portrait.
        // playSequentially chains the three sets, so the items open top-down rather than all at
        // once.
        openAnimation.playSequentially(openCloseAnim, livePortraitAnim, action3DAnim);

        /*
            Prepare view for the first time - position it at the same place it was pressed.
        * */
        closeButton.setImageDrawable(IconFactory.getIconDrawable("action/fab_close"));
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) closeButton.getLayoutParams();
        params.leftMargin = position[0];
        params.topMargin = position[1] - getPaddingTop();

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSpecialEffectSpeedDial();
            }
        });

        // Tapping anywhere on the overlay outside the buttons closes it as well.
        overlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSpecialEffectSpeedDial();
            }
        });

        livePortrait.setImageDrawable(IconFactory.getIconDrawable("action/fab_portrait", StyleGuide.COLOR.TITLE));
        livePortrait.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onLivePortrait();
            }
        });

        action3D.setImageDrawable(IconFactory.getIconDrawable("action/fab_3d", StyleGuide.COLOR.TITLE));
        action3D.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                on3DPhoto();
            }
        });

        addView(overlay);

        /*
         * Animated open of speed dial.
         * */
        openAnimation.start();
    }

    private boolean hideSpecialEffectSpeedDial() {

        View overlay = findViewById(R.id.special_effects_overlay);
        if (overlay != null) {
            FloatingActionButton closeButton = overlay.findViewById(R.id.close_button);
            FloatingActionButton livePortrait = overlay.findViewById(R.id.btn_live_portrait);
            FloatingActionButton action3D = overlay.findViewById(R.id.btn_3d);
            View lpText = overlay.findViewById(R.id.txt_lp);
            View text3d = overlay.findViewById(R.id.txt_3d);

            /*
             * Animated close of speed dial.
             * */
            AnimatorSet closeAnimations = new AnimatorSet();

            AnimatorSet action3DAnim = new AnimatorSet();
            action3DAnim.playTogether(
                    ObjectAnimator.ofFloat(action3D, "translationY", -2000f),
                    ObjectAnimator.ofFloat(text3d, "translationY", -2000f));
            action3DAnim.setDuration(mStdAnimTime + 100);

            AnimatorSet livePortraitAnim = new AnimatorSet();
            livePortraitAnim.playTogether(
                    ObjectAnimator.ofFloat(livePortrait, "translationY", -2000f),
                    ObjectAnimator.ofFloat(lpText, "translationY", -2000f));
            livePortraitAnim.setDuration(mStdAnimTime + 100);

            AnimatorSet openCloseAnim = new AnimatorSet();
            openCloseAnim.playTogether(
                    ObjectAnimator.ofFloat(closeButton, "alpha", 0),
                    ObjectAnimator.ofFloat(closeButton, "scaleX", 0.2f),
                    ObjectAnimator.ofFloat(closeButton, "scaleY", 0.2f));
            openCloseAnim.setDuration(mStdAnimTime);

            // Reverse of the open order: the 3D item leaves first and the close button fades last.
            closeAnimations.playSequentially(action3DAnim, livePortraitAnim, openCloseAnim);

            closeAnimations.playSequentially();
            closeAnimations.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    /*
                     * Remove from view
                     * */
                    removeView(overlay);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            closeAnimations.start();
            return true;
        } else {
            return false;
        }
    }

    private void onLivePortrait() {
        // The activity starts only when the extracted file exists on disk; otherwise the tap is
        // just logged. The action is passed to openSpecialEffect, which decides whether it runs at
        // once, after the popup, or after a purchase.
        Runnable livePortraitStartAction = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getContext(), LivePortraitActivity.class);
                if (!new File(mAllPhotos.get(mPhotoIndex).getExtractedFile()).exists())
                    Log.d("eli", "onFilters: doesn't have extracted file");
                else {
                    intent.putExtra("imagePath", mAllPhotos.get(mPhotoIndex).getExtractedFile());
                    hideSpecialEffectSpeedDial();
                    getContext().startActivity(intent);
                }
            }
        };
        try {
            // The effect's popup data is the LivePortrait entry of the special effects asset. A
            // malformed entry is logged and nothing opens.
            String specialEffects = AssetsUtils.loadJsonFromAssets(getContext(), "memos/special_effects.json");
            if (specialEffects != null) {
                JSONObject json = new JSONObject(specialEffects).getJSONObject("LivePortrait");
                openSpecialEffect(json, livePortraitStartAction);
            }
        } catch (JSONException e) {
            Log.w("ExtractedPhotoView", "Unable to open live portrait : " + e.toString());
        }
    }

    private void on3DPhoto() {
        // No action is passed, so the popup only previews the effect, without a Try it out button.
        try {
            String specialEffects = AssetsUtils.loadJsonFromAssets(getContext(), "memos/special_effects.json");
            if (specialEffects != null) {
                JSONObject json = new JSONObject(specialEffects).getJSONObject("3D");
                openSpecialEffect(json, null);
            }
        } catch (JSONException e) {
            Log.w("ExtractedPhotoView", "Unable to open 3D photo : " + e.toString());
        }
    }

    private void openSpecialEffect(final JSONObject json, final Runnable action) {
        // Nothing opens before the full-resolution bitmap has loaded, which is also when
        // updateButtonsVisibility shows the effects button.
        if (mFullResPhoto == null) {
            return;
        }
        final BaseMainActivity activity = (BaseMainActivity) mParentController.getActivity();
        final Runnable onPayment = new Runnable() {
            @Override
            public void run() {
                PopupMessageDialogFragment.dismiss(activity.getSupportFragmentManager(), "SPECIAL_EFFECT");
                action.run();
            }
        };
        // A user who already has the purchase event skips the popup and runs the action directly,
        // unless a purchase was forced or there is no action.
        if (!forcePurchase && action != null && CloudUploader.eventOccuredToUser("PURCHASE_EFFECT_PURCHASE_OK")) {
            onPayment.run();
            return;
        }
        try {
            HashMap<String, String> metadata = new HashMap<>();

            metadata.put("<ICON>", json.getString("Icon"));
            metadata.put("<TITLE>", StringsLocalizer.localize(json.getString("Title")));
            metadata.put("<SUBTITLE>", StringsLocalizer.Localize(json.getString("Subtitle")));
            // The Try it out button and its spacer are added to the template only when there is an
            // action to run.
            metadata.put("<BUTTON>", action != null ? "{ \"Type\" : \"ActionButton\", \"Text\" : \"Try it out\", \"Tag\" : \"OK\" }, { \"Type\" : \"MidSpace\" }," : "");

            String content = AssetsUtils.loadJsonFromAssets(
                    getContext(),
                    "memos/special_effect.json",
                    metadata
            );

            // create nathali memo.
            NataliTaliMemo memo = new NataliTaliMemo(getContext(), content, new NataliTaliMemo.OnActionListener() {
                @Override
                public void onAction(String action) {
                    // CANCEL only closes the popup. OK opens the purchase dialog when a purchase
                    // is forced; otherwise the first try is free until the
                    // DID_ANIMATION_DOWNLOADED event has occurred for the user, and after that it
                    // opens the purchase dialog too.
                    if (action.equalsIgnoreCase("CANCEL")) {
                        PopupMessageDialogFragment.dismiss(activity.getSupportFragmentManager(), "SPECIAL_EFFECT");
                    } else if (action.equalsIgnoreCase("OK")) {
                        if (forcePurchase) {
                            EventLogger.logEvent("PURCHASE_EFFECT_PURCHASE_TRANSACTION");
                            VideoEffectPurchaseDialog purchaseDialog = new VideoEffectPurchaseDialog(onPayment);
                            purchaseDialog.show(activity.getSupportFragmentManager(), "VIDEO_EFFECT_PURCHASE");
                        } else {
                            if (!(CloudUploader.eventOccuredToUser("DID_ANIMATION_DOWNLOADED"))) {
                                onPayment.run();
                            } else {
                                EventLogger.logEvent("PURCHASE_EFFECT_PURCHASE_TRANSACTION");
                                VideoEffectPurchaseDialog purchaseDialog = new VideoEffectPurchaseDialog(onPayment);
                                purchaseDialog.show(activity.getSupportFragmentManager(), "VIDEO_EFFECT_PURCHASE");
                            }
                        }
                    }
                }
            });

            // The memo template provides a container tagged VIDEO, and the framed video view is
            // placed inside it.
            ViewGroup videoContainer = (ViewGroup) memo.findInnerViewWithTag("VIDEO");

            ConstraintLayout layout = (ConstraintLayout) LayoutInflater.from(getContext()).inflate(R.layout.video_with_foreground, null);
            FrameLayout frame = layout.findViewById(R.id.frame_with_video);
            VideoView video = frame.findViewById(R.id.video_inside_frame);
            final FrameLayout overlay = frame.findViewById(R.id.overlay);

            String overlayResource = json.optString("Image");

            // With a frame image, the padding depends on the screen density bucket. Below 240 dpi
            // (DENSITY_HIGH) it is 40, 5, 40, 35 px, below 320 dpi (DENSITY_XHIGH) it doubles, and
            // above that it is 120, 20, 120, 100 px. Without a frame image, a plain frame drawable
            // and the small spacing on every side are used.
            if (!TextUtils.isEmpty(overlayResource)) {
                frame.setForeground(ContextCompat.getDrawable(getContext(), AssetsUtils.getDrawableIdFromName(overlayResource)));
                /*
                 * Place padding that's relative to the screen dpi.
                 * */
                int densityDpi = getResources().getDisplayMetrics().densityDpi;
                if (densityDpi < DisplayMetrics.DENSITY_HIGH) {
                    frame.setPadding(40, 5, 40, 35);
                    Log.d("eli", "openSpecialEffect: medium");
                } else if (densityDpi < DisplayMetrics.DENSITY_XHIGH) {
                    frame.setPadding(80, 10, 80, 70);
                    Log.d("eli", "openSpecialEffect: xhigh");
                } else {
                    frame.setPadding(120, 20, 120, 100);
                    Log.d("eli", "openSpecialEffect: xxhigh");
                }
            } else {
                frame.setBackgroundResource(R.drawable.video_frame);
                int padding = (int) getResources().getDimension(R.dimen.space_small);
                frame.setPadding(padding, padding, padding, padding);
            }

            videoContainer.addView(layout);
            /*
             * Set video on view and start playback.
             * */
            int videoResourceId = AssetsUtils.getRawIdFromName(json.optString("Video"));
            // The video is a raw resource addressed through an android.resource URI built from the
            // package name and the resource id.
            video.setVideoURI(Uri.parse("android.resource://" + getContext().getPackageName() + "/" + videoResourceId));

            // The preview loops once the media player is prepared.
            video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.setLooping(true);
                    mp.start();
                }
            });
            video.start();

            PopupMessageDialogFragment popupMessageDialogFragment =
                    (PopupMessageDialogFragment) PopupMessageDialogFragment.showWithMemo(
                            activity.getSupportFragmentManager(),
                            memo,
                            "SPECIAL_EFFECT");
            // The overlay inside the frame is shown just before the popup is dismissed.
            popupMessageDialogFragment.setOnPreDismissListener(new Runnable() {
                @Override
                public void run() {
                    overlay.setVisibility(View.VISIBLE);
                }
            });

            EventLogger.logEvent("PHOTO_EFFECTS_SHOW_POPUP_DID");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void onMore() {
        // Opens the single-photo menu. It is refused while busy, while the crop editor is open or
        // during an animation.
        if (mBusy)
            return;
        clearToolTip();
        if (mScannedPhotoView.getParent() != null || mBusy || mAnimEndTime != 0)
            return;
        // When sharing is locked, a lock badge fragment is inserted into the menu template's share
        // entry. The CONSUME placeholder is left empty.
        String shareLock = AccountView.checkLocks(AccountView.LockType.SHARE, getContext()) ? ", \"Badge\" : \"action/lock_big\"" : "";
        HashMap<String, String> metadata = new HashMap<String, String>();
        metadata.put("<SHARE_BADGE>", shareLock);
        metadata.put("<CONSUME>", "");
        String content = AssetsUtils.loadJsonFromAssets(getContext(), "memos/single_photo_menu.json", metadata);
        NataliTaliMemo memo = new NataliTaliMemo(getContext(), content, new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(String action) {
                // CONSUME creates a billing proxy and checks every second until it is ready. It
                // then consumes the video purchase and sets forcePurchase, so later effect popups
                // always go through the purchase dialog.
                if (action.equalsIgnoreCase("CONSUME")) {
                    Log.w("BEN", "Consuming purchases");
                    final DordanorBillingProxy bp = new DordanorBillingProxy(new DordanorBillingProxy.DordanorBillingCallback() {
                        @Override
                        public void onBillingSetupFinished(BillingResult billingResult) {
                        }

                        @Override
                        public void onSkuDetailsLoaded() {
                        }

                        @Override
                        public void handlePurchase(Purchase purchase) {
                        }

                        @Override
                        public void onPurchaseFailed(int responseCode) {
                        }
                    });
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (bp.isReady()) {
                                bp.consumePurchaseSku("android_video_account");
                                forcePurchase = true;
                            } else {
                                postDelayed(this, 1000);
                            }
                        }
                    }, 1000);
                } else {
                    performMenuAction(action);
                }
            }
        });
        EventLogger.logEvent("PHOTO_TAP_MENU");
        PopupMessageController.showFromBottom((BaseActivity) getContext(), memo);
    }

    protected void performMenuAction(String action) {
        ((BaseActivity) getContext()).getControllerStack().pop();
        if (action.equalsIgnoreCase("DELETE_PHOTO")) {
            CloudUploader uploader = CloudUploader.getInstance();
            // The warning about the backup copy appears only for upgraded accounts, or logged-in
            // accounts that have not expired. Deletion itself happens only when the user confirms.
            String message = (uploader.isUpgraded() || (uploader.isLoggedIn() && !uploader.isExpired())) ? "The backup copy of this photo will also be deleted." : null;
            PopupMessageController.show((BaseActivity) getContext(), "main/delete", "Delete this photo?", message, "Delete", "Cancel", new OnClickListener() {
                public void onClick(View v) {
                    actualDelete();
                }

            });
        }
        if (action.equalsIgnoreCase("DETAILS")) {
            editMetadata();
        }
        if (action.equalsIgnoreCase("VIEW_ORIGINAL")) {
            onEditOrOriginalShot();
        }
        if (action.equalsIgnoreCase("SAVE")) {
            onSave();
        }
        if (action.equalsIgnoreCase("SHARE")) {
            onShare();
        }
        if (action.equalsIgnoreCase("COLORIZE")) {
            onColorize();
        }
        if (action.equalsIgnoreCase("COVER")) {
            // COVER stores the photo's reorder id as the album's CoverPhoto metadata and shows
            // Saved whatever resaveMetadata reported. Only the event log records its result.
            Album a = mParentController.getAlbum();
            a.metadata().put("CoverPhoto", mAllPhotos.get(mPhotoIndex).getReorderId());
            boolean success = a.resaveMetadata();
            EventLogger.logEvent("ALBUM_NEW_COVER", "AlbumId", a.getId(), "Success", success);
            PopupMessageController.showAutoDisappearingMessage((BaseActivity) getContext(), "main/done", "Saved");
        }
    }

    private void onSave(){

        boolean unlocked = !AccountView.checkLocks(AccountView.LockType.SAVE, getContext());
        BaseMainActivity activity = (BaseMainActivity) mParentController.getActivity();

        if (!unlocked) {
            activity.gotoAccountController("CAMERAROLL", true);
        } else if (!AccountView.checkLocks(AccountView.LockType.SAVE_FULL_RES, activity)) {
            QuadsSaver quadsSaver = new QuadsSaver(activity);
            quadsSaver.saveQuads(Arrays.asList(this.mAllPhotos.get(mPhotoIndex)));
        }else{


            // The tags LOCAL and LOCAL_BEST in this memo are the actions handled below, and CANCEL
            // only closes the popup.
            String content = "{ \"Scroll\" : [ { \"Type\" : \"BigSpace\" }, { \"Type\" : \"Icon\", \"Icon\" : \"main/save\" },{ \"Type\" : \"MidSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"Choose one of these saving options\", \"Style\" : \"h3\" },{ \"Type\" : \"MidSpace\" },{ \"Type\" : \"ButtonsTable\", \"ExtraSideMargins\" : \"YES\", \"BorderColor\" : \"SEPARATOR\", \"Vertical\" : \"YES\", \"Buttons\" : [{ \"Type\" : \"Button\", \"ExtraHigh\" : \"YES\", \"IconColor\" : \"PRIMARY\", \"Text\" : \"Save in good quality\", \"Icon\" : \"item/good_quality\", \"Color\" : \"text_body\", \"BgColor\" : \"WHITE\", \"Style\" : \"item\", \"Tag\" : \"LOCAL\" },{ \"Type\" : \"Button\", \"ExtraHigh\" : \"YES\", \"IconColor\" : \"PRIMARY\", \"Text\" : \"Save in best quality\", \"Icon\" : \"item/best_quality\", \"Color\" : \"text_body\", \"BgColor\" : \"WHITE\", \"Style\" : \"item\", \"Tag\" : \"LOCAL_BEST\", \"Badge\" : \"action/lock_big\" } ] },{ \"Type\" : \"MidSpace\" }, { \"Type\" : \"Text\", \"Text\" : \"Close\", \"Style\" : \"f\", \"Tag\" : \"CANCEL\" },{ \"Type\" : \"BigSpace\" } ] }";
            NataliTaliMemo memo = new NataliTaliMemo(activity, content, new NataliTaliMemo.OnActionListener() {

                @Override
                public void onAction(String action) {
                    PopupMessageDialogFragment.dismiss(activity.getSupportFragmentManager(), "SAVEQUALITY");
                    if (action.equalsIgnoreCase("LOCAL_BEST")) {
                        activity.gotoAccountController("SAVEBEST", true);
                    }
                    if (action.equalsIgnoreCase("LOCAL")) {
                        QuadsSaver quadsSaver = new QuadsSaver(activity);
                        quadsSaver.saveQuads(Arrays.asList(mAllPhotos.get(mPhotoIndex)));
                    }
                }
            });

            PopupMessageDialogFragment.showWithMemo(activity.getSupportFragmentManager(), memo, "SAVEQUALITY");
        }
    }

    protected void animateTooltip(int checkBWResult) {

        if (checkBWResult == 1 && mShowColorizeTooltip) {
            if (animateToolTip(mColorizeBtn, ArrowOrientation.TOP, StringsLocalizer.localize("Colorize this photo")))
                mShowColorizeTooltip = false;
        }

        if (mShowShareTooltip) {
            // The arrow points up in negative or slide mode, where share sits in the top-right
            // container, and down otherwise, where share is in the bottom toolbar.
            if (animateToolTip(mShareBtn, (mIsNegative || mIsSlide) ? ArrowOrientation.TOP : ArrowOrientation.BOTTOM, StringsLocalizer.localize("Share this photo"))) {
                mShowShareTooltip = false;
            }
        }

    }


    protected boolean animateToolTip(View buttonToLeadTo, ArrowOrientation arrow, String text) {
        // Shows no tooltip when the button is missing, the GUI is hidden or another tooltip is
        // open. Returns whether a tooltip was actually shown.
        if (buttonToLeadTo == null)
            return false;
        if (mGuiIsHidden)
            return false;
        if (mShowingToolTip != null)
            return false;

        // The dismiss callback clears the field, so the next tooltip may appear.
        mShowingToolTip = UIUtils.animateToolTip(buttonToLeadTo, arrow, text, new Runnable() {
            @Override
            public void run() {
                mShowingToolTip = null;
            }
        });

        return mShowingToolTip != null;
    }

    /**
     * Builds every child view and the touch handling. The GUI differs in three ways: read-only
     * apps get only back and share, negative or slide mode moves share next to colorize and adds
     * flip, and the effects button is added only when the app has video effects.
     */
    private void init(AttributeSet attrs, int defStyle, ExtractedPhotoController extractedPhotoController) {

        this.setClickable(true);
        mMainThreadHandler = new Handler();

        // The cap is 24 × 1024 × 1024 pixels. When Utils.getDeviceMemory divided by 1024 × 1024 is
        // below 2048, it drops to 5 × 1024 × 1024.
        mMaxSizeForFullRes = 24 * 1024 * 1024;

        mIsNegative = getContext().getResources().getBoolean(R.bool.shootingNegative);
        mIsSlide = getContext().getResources().getBoolean(R.bool.shootingSlides);

        final double ram = Utils.getDeviceMemory(getContext()) / (1024L * 1024L);
        if (ram < 2048) {
            mMaxSizeForFullRes = 5 * 1024 * 1024;
            Log.d("ron", String.format("Drek device. Max size for full res: %d", (int) (mMaxSizeForFullRes / (1024.0 * 1024))));
        }

        mParentController = extractedPhotoController;
        mWindowLayout = mParentController.getWindowLayout();
        mCloudUploader = CloudUploader.getInstance();
        mScannedPhotoView = new ScannedPhotoView(getContext(), mWindowLayout);
        mScannedPhotoView.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_DARK);

        mIsZombie = false;

        mAnimEndVals = new float[9];
        mAnimStartVals = new float[9];
        mAnimMidVals = new float[9];
        mNextPhotoMatrix = new Matrix();

        mAlphaPaint = new Paint();
        mBgPaint = new Paint();

        // The top padding equals the status bar height, so top-aligned children such as the back
        // button sit below it.
        setPadding(0, extractedPhotoController.getWindowLayout().getStatusBarHeight(), 0, 0);

        LinearLayout toolbarContainer = new LinearLayout(getContext());
        this.addView(toolbarContainer);

        // Black at about 69% opacity fading to transparent from bottom to top. dispatchDraw draws
        // it behind the toolbar and details text so that the white text stays readable over the
        // photo.
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0xB0000000, 0x00000000});
        gd.setShape(GradientDrawable.RECTANGLE);
        mToolbarBg = gd;

        float p = getResources().getDisplayMetrics().density;

        Drawable icon = IconFactory.getIconDrawable("navigation/back", Color.WHITE);
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        mBackBtn = new ImageButton(getContext());
        mBackBtn.setImageDrawable(icon);
        mBackBtn.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.light_ripple));
        int iconSize = UIUtils.dpToPxi(50, getContext());
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(iconSize, iconSize);
        mBackBtn.setLayoutParams(flp);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!onBack())
                    mParentController.getControllerStack().pop();
            }
        });
        mBackBtn.setId(View.generateViewId());
        addView(mBackBtn);

        Drawable ccIcon = IconFactory.getIconDrawable("menu/colorize", Color.WHITE);
        ccIcon.setBounds(0, 0, ccIcon.getIntrinsicWidth(), ccIcon.getIntrinsicHeight());

        Drawable svIcon = IconFactory.getIconDrawable("menu/video_effects", Color.WHITE);
        svIcon.setBounds(0, 0, ccIcon.getIntrinsicWidth(), ccIcon.getIntrinsicHeight());

        actionContainer = new RelativeLayout(getContext());
        actionContainer.setBackgroundColor(Color.TRANSPARENT);
        FrameLayout.LayoutParams parent = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP);
        actionContainer.setLayoutParams(parent);
        // An override can supply an extra view for the top-right container; by default there is
        // none.
        View extraButton = createExtraButton();
        if (extraButton != null)
            actionContainer.addView(extraButton);

        if (!Application.get().isReadOnly()) {
            mColorizeBtn = new Button(getContext());
            mColorizeBtn.setCompoundDrawables(ccIcon, null, null, null);
            mColorizeBtn.setBackgroundColor(Color.TRANSPARENT);
            int buttonSize = (int) (50 * p);
            RelativeLayout.LayoutParams colorizeParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
            mColorizeBtn.setLayoutParams(colorizeParams);
            mColorizeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onColorize();
                }
            });
            mColorizeBtn.setId(android.R.id.edit);
            actionContainer.addView(mColorizeBtn);
            this.addView(actionContainer);
            // Colorize stays invisible until checkBW reports that the photo is black and white.
            mColorizeBtn.setVisibility(INVISIBLE);

            // The colorize tooltip is offered only until the user has colorized a photo once.
            mShowColorizeTooltip = !Library.getDefaultUserPrefs().getBoolean("ColoredPicture", false);

            mSpecialEffectBtn = new ImageButton(getContext());
            mSpecialEffectBtn.setImageDrawable(svIcon);
            mSpecialEffectBtn.setBackgroundColor(Color.TRANSPARENT);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            mSpecialEffectBtn.setLayoutParams(lp);
            mSpecialEffectBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    onSpecialEffectsButton();
                }
            });
            mSpecialEffectBtn.setId(android.R.id.button3);
            // The effects button starts invisible, because no full-resolution bitmap exists yet.
            updateButtonsVisibility();
            if (Application.get().appHasVideoEffects()) {
                this.addView(mSpecialEffectBtn);
            }
        } else {
            mShowColorizeTooltip = false;

        }

        toolbarContainer.addView(mToolbar = new ButtonsBar(getContext(), mWindowLayout.getNavigationHeight()));
        mMetadataBtn = new Button(getContext());
        mMetadataBtn.setBackgroundColor(Color.TRANSPARENT);
        mMetadataBtn.setGravity(Gravity.LEFT);
        FrameLayout.LayoutParams metadataParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        mMetadataBtn.setLayoutParams(metadataParams);
        // The details text sits 56 dp above the navigation bar, just over the toolbar.
        metadataParams.setMargins(0, 0, 0, mWindowLayout.getNavigationHeight() + UIUtils.dpToPxi(56, getContext()));
        this.addView(mMetadataBtn);

        boolean shareLocked = AccountView.checkLocks(AccountView.LockType.SHARE, getContext());
        // The share tooltip is offered only until something has been shared once.
        mShowShareTooltip = !Library.getDefaultUserPrefs().getBoolean("SharedPicture", false);

        if (!Application.get().isReadOnly()) {

            View rotateBtn = mToolbar.addButtonToToolbar("menu/rotate");
            rotateBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRotate();
                }
            });
            final View cropBtn;
            // In negative or slide mode, share goes into the top-right container at its right
            // edge, and colorize is placed to its left. Otherwise share stays in the bottom
            // toolbar after crop.
            if (mIsNegative || mIsSlide) {
                mFlipBtn = mToolbar.addButtonToToolbar("menu/flip", false);
                mFlipBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onFlip();
                    }
                });
                DrawableView shareIcon = DrawableView.createWithIcon(getContext(), "menu/share_photo_screen", Color.WHITE);
                // A locked share gets a small lock icon at its top-left, combined with the share
                // icon in one drawable.
                if (shareLocked) {
                    IconFactory.IconDrawable shareDrawable = (IconFactory.IconDrawable) shareIcon.getDrawable();
                    shareDrawable.setScaleType(UIUtils.ScaleType.Center);
                    IconFactory.IconDrawable lock = IconFactory.getIconDrawable("action/lock_album_small", StyleGuide.COLOR.PRIMARY);
                    lock.setScaleType(UIUtils.ScaleType.TopLeft);
                    CompositeDrawable cd = new CompositeDrawable(shareIcon.getDrawable(), lock);
                    cd.marginsForDrawable(lock).set(-UIUtils.dpToPxi(12, getContext()), -UIUtils.dpToPxi(7, getContext()));
                    shareIcon.setDrawable(cd);
                }
                iconSize = (int) (50 * p);
                RelativeLayout.LayoutParams shareParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
                shareIcon.setLayoutParams(shareParams);
                shareIcon.setId(View.generateViewId());
                shareParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                if (mColorizeBtn != null)
                    ((RelativeLayout.LayoutParams) mColorizeBtn.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, shareIcon.getId());
                actionContainer.addView(shareIcon);
                mShareBtn = shareIcon;
                cropBtn = mToolbar.addButtonToToolbar("menu/crop");
            } else {
                cropBtn = mToolbar.addButtonToToolbar("menu/crop");
                mShareBtn = mToolbar.addButtonToToolbar("menu/share_photo_screen", shareLocked);
            }
            cropBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCrop();
                }
            });
            createFilterBtn();
            View moreBtn = mToolbar.addButtonToToolbar("menu/more");
            moreBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMore();
                }
            });
        } else {
            mShareBtn = mToolbar.addButtonToToolbar("menu/share_photo_screen", shareLocked);
        }

        mShareBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onShare();
            }
        });

        // The detector receives every touch event from the listener below and supplies single
        // taps, long presses and flings.
        mDetector = new GestureDetector(getContext(), this);

        // Pinch, pan, horizontal swipe and downward close swipe are all tracked here. Lifting any
        // finger ends the gesture and hands over to afterPanPinch to settle.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mDetector.onTouchEvent(event);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE: {
                        // No gesture is tracked while an animation runs, an edit is busy or
                        // post-processing is pending. The event still reaches the detector.
                        if (mAnimEndTime == 0 && !mBusy && mPostProcessingTimer == null) {
                            // A second finger joining a one-finger gesture resets the pinch rect,
                            // so the pinch starts from where the fingers are now.
                            if (event.getPointerCount() == 2 && mNumberOfTouches >= 1) {
                                mShowingFullImage = false;
                                mNextPhotoAnimStage = 0;
                                if (mNumberOfTouches == 1) {
                                    mPinchInitialRect = null;
                                }
                                PointF pos1 = new PointF(event.getX(0), event.getY(0));
                                PointF pos2 = new PointF(event.getX(1), event.getY(1));
                                performPanPinch(pos1, pos2);
                                mNumberOfTouches = 2;
                            } else if (event.getPointerCount() == 1 && mNumberOfTouches < 2) {
                                PointF pos = new PointF(event.getX(0), event.getY(0));
                                if (mNumberOfTouches == 0) {
                                    mPanInitialX = pos.x;
                                    mPanInitialY = pos.y;
                                    mPinchInitialRect = null;
                                    mNextPhotoAnimStage = 0;
                                }
                                // When zoomed or panned away from the fit, one finger pans: the
                                // second point stays at a fixed offset of the photo size, so the
                                // rect only moves and the scale stays the same.
                                if (!mShowingFullImage) {
                                    PointF pos2 = new PointF(pos.x + mPhotoWidth, pos.y + mPhotoHeight);
                                    performPanPinch(pos, pos2);
                                } else {
                                    // A close swipe can start only while no horizontal swipe is in
                                    // progress and once the finger has moved more than 20 dp down.
                                    // After that, X stays pinned so the photo only moves down.
                                    if (Math.abs(mNextPhotoAnimStage) < 0.01f && (pos.y - mPanInitialY > p * 20 || mDoingCloseSwipe)) {
                                        pos.x = mPanInitialX;
                                        PointF pos2 = new PointF(pos.x + mPhotoWidth, pos.y + mPhotoHeight);
                                        mCloseSwipePos = (pos.y - mPanInitialY) / p;
                                        mNextPhotoAnimStage = 0;
                                        performPanPinch(pos, pos2);
                                        mDoingCloseSwipe = true;
                                    }
                                    pos.y = mPanInitialY;
                                    if (!mDoingCloseSwipe) {
                                        // Once the finger has moved more than 10 dp either way,
                                        // the stage follows the finger as a fraction of the view
                                        // width. Because the stage is then non-zero, it keeps
                                        // following for the rest of the gesture.
                                        if (pos.x - mPanInitialX < -10 * p || mNextPhotoAnimStage != 0) {
                                            mNextPhotoAnimStage = (mPanInitialX - pos.x) / getWidth();
                                            postInvalidate();
                                        }
                                        if (pos.x - mPanInitialX > 10 * p || mNextPhotoAnimStage != 0) {
                                            mNextPhotoAnimStage = (mPanInitialX - pos.x) / getWidth();
                                            postInvalidate();
                                        }
                                    }
                                }
                                mNumberOfTouches = 1;
                            }
                        }
                        break;
                    }
                    // The gesture ends. All gesture state is reset after afterPanPinch has read
                    // the close-swipe and swipe values.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP: {
                        mPinchInitialRect = null;
                        mNumberOfTouches = 0;
                        afterPanPinch();
                        mDoingCloseSwipe = false;
                        mCloseSwipePos = 0;
                        mNextPhotoAnimStage = 0;
                    }
                }
                return true;
            }
        });
    }

    protected void applyTransformToPoint(Matrix matrix, PointF pos) {
        // Maps a point in place through the matrix.
        float arr[] = new float[]{pos.x, pos.y};
        matrix.mapPoints(arr);
        pos.x = arr[0];
        pos.y = arr[1];

    }

    protected void performPanPinch(PointF pos1, PointF pos2) {
        // On the first call, both finger points are converted to bitmap coordinates and stored as
        // a rect with the photo's aspect ratio. Each later call maps that rect onto the current
        // finger rect, so what was under the fingers stays under them.
        Matrix matrix = new Matrix();
        if (mPinchInitialRect == null) {
            applyTransformToPoint(mPhotoMatrixInvert, pos1);
            applyTransformToPoint(mPhotoMatrixInvert, pos2);
            // matrix is a fresh identity, so mapping through it here, and inverting it below,
            // leaves the values unchanged.
            applyTransformToPoint(matrix, pos1);
            applyTransformToPoint(matrix, pos2);
            PointF center = new PointF((pos1.x + pos2.x) / 2, (pos1.y + pos2.y) / 2);
            float width = Math.abs(pos2.x - pos1.x);
            float height = Math.abs(pos2.y - pos1.y);
            // The rect is widened to the photo's aspect ratio. Fingers at (100,300) and (300,400)
            // on a 1000x500 photo give width 200, height 200·500/1000 = 100, and a rect from
            // (100,300) to (300,400) around the centre (200,350).
            if (width > height) {
                height = width * mPhotoHeight / ((float) mPhotoWidth);
            } else {
                width = height * mPhotoWidth / ((float) mPhotoHeight);
            }
            width /= 2;
            height /= 2;
            mPinchInitialRect = new RectF(center.x - width, center.y - height,
                    center.x + width, center.y + height);
        } else {
            float vals[] = new float[]{mPinchInitialRect.left, mPinchInitialRect.top,
                    mPinchInitialRect.right, mPinchInitialRect.top,
                    mPinchInitialRect.right, mPinchInitialRect.bottom,
                    mPinchInitialRect.left, mPinchInitialRect.bottom};
            PointF center = new PointF(((pos1.x + pos2.x) / 2), ((pos1.y + pos2.y) / 2));
            float width = Math.abs(pos2.x - pos1.x);
            float height = Math.abs(pos2.y - pos1.y);
            matrix.invert(matrix);
            matrix.mapPoints(vals);
            if (width > height) {
                height = width * mPhotoHeight / ((float) mPhotoWidth);
            } else {
                width = height * mPhotoWidth / ((float) mPhotoHeight);
            }
            float newVals[] = new float[]{center.x - width / 2, center.y - height / 2,
                    center.x + width / 2, center.y - height / 2,
                    center.x + width / 2, center.y + height / 2,
                    center.x - width / 2, center.y + height / 2};
            if (mPhotoMatrix == null)
                mPhotoMatrix = new Matrix();
            // maps the rect at pinch start onto the current pinch rect
            mPhotoMatrix.setPolyToPoly(vals, 0, newVals, 0, 4);
            // The inverse is kept in step for the next first-touch conversion, and invalidate
            // redraws at once because this always runs on the UI thread.
            mPhotoMatrix.invert(mPhotoMatrixInvert);
            invalidate();
        }
    }

    RectF getClientFrame() {
        // The area photos are fitted into: below the status bar, and above the toolbar and
        // navigation bar.
        RectF r = new RectF();
        r.set(0, mWindowLayout.getStatusBarHeight(), getWidth(), getHeight() - mToolbar.getHeight() - mWindowLayout.getNavigationHeight());
        return r;
    }

    boolean needToZoomOut() {
        // True when the photo's on-screen bounding box is smaller than the client frame in both
        // width and height, meaning it was pinched smaller than the fit.
        RectF r = getClientFrame();
        float pts[] = new float[]{0, 0,
                mPhotoWidth, 0,
                mPhotoWidth, mPhotoHeight,
                0, mPhotoHeight};
        if (mPhotoMatrix == null)
            mPhotoMatrix = new Matrix();
        mPhotoMatrix.mapPoints(pts);
        RectF diffRect = new RectF(Math.min(Math.min(pts[0], pts[2]), Math.min(pts[4], pts[6])),
                Math.min(Math.min(pts[1], pts[3]), Math.min(pts[5], pts[7])),
                Math.max(Math.max(pts[0], pts[2]), Math.max(pts[4], pts[6])),
                Math.max(Math.max(pts[1], pts[3]), Math.max(pts[5], pts[7])));

        return (diffRect.width() < r.width() && diffRect.height() < r.height());
    }

    void snapToBounds() {
        // Animates a pan back so the photo does not leave the frame. When the photo is wider than
        // the frame, a gap at either side is closed. When it is narrower, its edge is pulled back
        // to the frame centre. The same rules apply vertically.
        RectF r = getClientFrame();
        float pts[] = new float[]{0, 0,
                mPhotoWidth, 0,
                mPhotoWidth, mPhotoHeight,
                0, mPhotoHeight};
        mPhotoMatrix.mapPoints(pts);
        RectF diffRect = new RectF(Math.min(Math.min(pts[0], pts[2]), Math.min(pts[4], pts[6])),
                Math.min(Math.min(pts[1], pts[3]), Math.min(pts[5], pts[7])),
                Math.max(Math.max(pts[0], pts[2]), Math.max(pts[4], pts[6])),
                Math.max(Math.max(pts[1], pts[3]), Math.max(pts[5], pts[7])));

        int diffX = 0;
        int diffY = 0;

        // For example, in a frame 1080 wide a 1400 wide box starting at x 50 moves by -50, and a
        // 600 wide box starting at 700 moves to 540, the frame centre.
        if (diffRect.width() > r.width()) {
            if (diffRect.left > 0)
                diffX = (int) -diffRect.left;
            if (diffRect.right < r.right)
                diffX = (int) (r.right - diffRect.right);
        } else {
            if (diffRect.left > r.centerX())
                diffX = (int) (r.centerX() - diffRect.left);
            if (diffRect.right < r.centerX())
                diffX = (int) (r.centerX() - diffRect.right);
        }

        if (diffRect.height() > r.height()) {
            if (diffRect.top > 0)
                diffY = (int) -diffRect.top;
            if (diffRect.bottom < r.bottom)
                diffY = (int) (r.bottom - diffRect.bottom);
        } else {
            if (diffRect.top > r.centerY())
                diffY = (int) (r.centerY() - diffRect.top);
            if (diffRect.bottom < r.centerY())
                diffY = (int) (r.centerY() - diffRect.bottom);
        }

        // The matrix animation runs only when there is something to shift; a zero shift starts no
        // animation.
        if (diffX != 0 || diffY != 0) {
            Matrix m2 = new Matrix();
            float pts3[] = new float[]{0, 0,
                    mPhotoWidth, 0,
                    mPhotoWidth, mPhotoHeight,
                    0, mPhotoHeight};

            for (int i = 0; i < 4; i++) {
                pts[i * 2] += diffX;
                pts[i * 2 + 1] += diffY;
            }
            m2.setPolyToPoly(pts3, 0, pts, 0, 4);
            mPhotoMatrix.getValues(mAnimStartVals);
            m2.getValues(mAnimEndVals);
            mAnimStartTime = System.currentTimeMillis();
            mAnimEndTime = mAnimStartTime + mStdAnimTime;
            postInvalidate();
        }
    }

    float distance2D(float x1, float y1, float x2, float y2) {
        return (float) Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
    }

    void zoomToImage(final int delay, int degrees, boolean flip) {
        // Refused while another animation runs. Otherwise it fits the photo into the client frame,
        // centred and keeping its aspect ratio. The target corners can be flipped or given a
        // quarter turn, so the rotate and flip edits are previewed on the current bitmap.
        if (mAnimEndTime > 0)
            return;
        mShowingFullImage = true;
        Matrix invMatrix = new Matrix();
        invMatrix.invert(invMatrix);
        RectF r = getClientFrame();
        float pts[] = new float[]{0, 0,
                mPhotoWidth, 0,
                mPhotoWidth, mPhotoHeight,
                0, mPhotoHeight};
        // The flipped corner order swaps left and right. A -90 order sends the top-right corner to
        // the top-left of the target, which turns width and height around in the fit below.
        if (flip)
            pts = new float[]{mPhotoWidth, 0, 0, 0, 0, mPhotoHeight, mPhotoWidth, mPhotoHeight};
        if (degrees == -90)
            pts = new float[]{mPhotoWidth, 0, mPhotoWidth, mPhotoHeight, 0, mPhotoHeight, 0, 0};
        float pts2[] = pts.clone();
        invMatrix.mapPoints(pts);
        float w = Math.max(distance2D(pts[0], pts[1], pts[2], pts[3]),
                distance2D(pts[4], pts[5], pts[6], pts[7]));
        float h = Math.max(distance2D(pts[2], pts[3], pts[4], pts[5]),
                distance2D(pts[0], pts[1], pts[6], pts[7]));
        // The fit factor is the smaller ratio. A 1000x500 photo in a 1080x1600 frame gets 1.08 and
        // is drawn 1080x540. With -90, w is 500 and h is 1000, so the factor is 1.6 and the result
        // is 800x1600.
        float factor = Math.min(r.width() / w, r.height() / h);
        pts = new float[]{r.centerX() - w * factor / 2, r.centerY() - h * factor / 2,
                r.centerX() + w * factor / 2, r.centerY() - h * factor / 2,
                r.centerX() + w * factor / 2, r.centerY() + h * factor / 2,
                r.centerX() - w * factor / 2, r.centerY() + h * factor / 2};
        Matrix m2 = new Matrix();
        m2.setPolyToPoly(pts2, 0, pts, 0, 4);
        if (mPhotoMatrixInvert == null)
            mPhotoMatrixInvert = new Matrix();
        // A delay of 0 applies the matrix now; any other delay sets up a matrix animation of that
        // length, which dispatchDraw interpolates.
        if (delay == 0) {
            mPhotoMatrix = m2;
            m2.invert(mPhotoMatrixInvert);
        } else {
            if (mPhotoMatrix == null)
                mPhotoMatrix = new Matrix();
            mPhotoMatrix.getValues(mAnimStartVals);
            m2.getValues(mAnimEndVals);
            mAnimStartTime = System.currentTimeMillis();
            mAnimEndTime = mAnimStartTime + delay;
        }
        postInvalidate();
    }

    protected void afterPanPinch() {
        // Decides how a gesture ends. A long close swipe closes the screen and a short one springs
        // back. A swipe past 0.3 of the width completes to the neighbour and a shorter one
        // returns. After that the photo either refits (when smaller than the frame) or is snapped
        // back into bounds.
        if (mBusy || mPostProcessingTimer != null)
            return;

        if (mDoingCloseSwipe) {
            // 80 dp of downward travel closes the screen. All animation state is cleared first so
            // that nothing keeps running during the pop.
            if (mCloseSwipePos > 80) {
                mNextPhotoAnimStage = 0;
                mAnimEndTime = 0;
                mAnimEndNextPhotoVal = mAnimStartNextPhotoVal = 0;
                mParentController.getControllerStack().pop();
            } else {
                zoomToImage(mStdAnimTime, 0, false);
            }
            return;
        }
        if (mNextPhotoAnimStage != 0) {
            mAnimStartTime = System.currentTimeMillis();
            mAnimEndTime = mAnimStartTime + mStdAnimTime;
            mAnimStartNextPhotoVal = mNextPhotoAnimStage;
            // For example, a stage of 0.4 completes to the next photo, -0.4 to the previous one,
            // and 0.2 springs back to 0.
            if (mNextPhotoAnimStage > 0.3f) {
                mAnimEndNextPhotoVal = 1;
            } else if (mNextPhotoAnimStage < -0.3f) {
                mAnimEndNextPhotoVal = -1;
            } else {
                mAnimEndNextPhotoVal = 0;
            }
            postInvalidate();
        }
        // zoomToImage and snapToBounds do nothing if the swipe animation above has already set
        // mAnimEndTime.
        if (needToZoomOut()) {
            zoomToImage(mStdAnimTime, 0, false);
        } else {
            snapToBounds();
        }
    }

    public void recycleAll() {
        // Only sets the flag; the loader thread then stops, and any bitmap it still delivers is
        // recycled.
        mIsZombie = true;
    }

    void createReloadingThread() {
        // Starts at most one loader thread per view. The thread sleeps while mFullResPhoto is set.
        // When it is cleared, it loads the current photo's extracted file, downloading it first if
        // it is missing, downscales it, and posts it to the main thread. The loop ends when the
        // view becomes a zombie or the index can no longer be read.
        if (mLoadFullResThread != null)
            return;
        mLoadFullResThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!mIsZombie) {
                    try {
                        while (mFullResPhoto != null && !mIsZombie)
                            Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                    if (mIsZombie)
                        break;
                    // The index is read once, so the path and the decoded bitmap match it.
                    final int loadedPhotoIndex = mPhotoIndex;
                    String path;
                    try {
                        path = mAllPhotos.get(loadedPhotoIndex).getExtractedFile();
                    } catch (Exception ex) {
                        Log.d("ron", ex.toString());
                        break;
                    }
                    // A missing file starts a download and a 100 ms pause, then the loop tries
                    // again. The effects button is kept in step while the bitmap is missing.
                    File f = new File(path);
                    if (!f.exists()) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                updateButtonsVisibility();
                            }
                        });
                        mCloudUploader.downloadFile(path, null, false, null);
                        try {
                            Thread.sleep(100);
                        } catch (Exception ex) {
                        }
                    } else {
                        Log.d("ron", "before decode");
                        Bitmap fullResPhoto = null;
                        try {
                            fullResPhoto = Algo.loadBitmap(f);
                        } catch (Exception | OutOfMemoryError ex) {
                            EventLogger.logEvent("FAIL_LOAD_PHOTO");
                        }

                        // A failed decode is retried after 250 ms, which also covers a file that
                        // is still being written.
                        if (fullResPhoto == null) {
                            try {
                                Thread.sleep(250);
                            } catch (Exception ex) {
                            }
                            continue;
                        }
                        // The factor shrinks by 1% per step until the pixel count fits. A
                        // 6000x5000 photo (30 million pixels) under the 25,165,824-pixel cap needs
                        // 9 steps, a factor of about 0.9135, which gives 5481x4567.
                        float factor = 1;
                        while (((int) (fullResPhoto.getWidth() * factor)) *
                                ((int) (fullResPhoto.getHeight() * factor)) > mMaxSizeForFullRes)
                            factor *= 0.99f;

                        final Bitmap resizedPhoto;
                        if (factor < 0.99f) {
                            resizedPhoto = Bitmap.createScaledBitmap(fullResPhoto,
                                    (int) (fullResPhoto.getWidth() * factor),
                                    (int) (fullResPhoto.getHeight() * factor),
                                    true);
                            Log.d("ron", String.format("resize: %.2f %dx%d", factor,
                                    resizedPhoto.getWidth(), resizedPhoto.getHeight()));
                        } else {
                            resizedPhoto = fullResPhoto;
                        }

                        mDone = false;
                        Log.d("ron", "after decode");
                        // During the blow-in animation, the swap waits 200 ms, the same length as
                        // that animation.
                        if (mDoingBlowAnim)
                            try {
                                Thread.sleep(200);
                            } catch (Exception ex) {
                            }
                        mMainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The bitmap is kept only if the view is still live, the index has
                                // not moved since the load began, and no shrink is running.
                                // Otherwise it is recycled, so a stale image never replaces the
                                // photo now shown.
                                if (!mIsZombie &&
                                        mPhotoIndex == loadedPhotoIndex &&
                                        !mDoingShrinkAnim) {
                                    Log.d("ron", "before recycle");
                                    if (mFullResPhoto != null)
                                        mFullResPhoto.recycle();
                                    mFullResPhoto = resizedPhoto;
                                    updateButtonsVisibility();
                                    postInvalidate();
                                } else {
                                    resizedPhoto.recycle();
                                }
                                mDone = true;
                            }
                        });
                        // Waits for the posted swap so that the next pass sees the new
                        // mFullResPhoto and does not load the same file again.
                        try {
                            while (!mDone)
                                Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }

                    }
                }
                Log.d("ron", "loader thread finished");
            }
        });
        mLoadFullResThread.setName("FullResThread");
        mLoadFullResThread.start();
    }

    void refreshReadMoreIcon() {
        /// handle read more
        boolean need = false;
        Layout l = mMetadataBtn.getLayout();
        if (l != null && l.getLineCount() > mMetadataBtn.getMaxLines()) {
            need = true;
        }
        if (need) {
            String s = Formatter.formatMetadataForPhoto(mAllPhotos.get(mPhotoIndex).getMetadata(), mAlbumDate);
            Spannable t = StyleGuide.formatString(getContext(), s, Color.WHITE);
            mMetadataBtn.setEllipsize(TextUtils.TruncateAt.END);
            mMetadataBtn.setText(t);
            float p = getResources().getDisplayMetrics().density;
            Drawable readMoreIcon = IconFactory.getIconDrawable("action/read_more", Color.WHITE);
            readMoreIcon.setBounds(0, 0, readMoreIcon.getIntrinsicWidth(), readMoreIcon.getIntrinsicHeight());
            mMetadataBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, readMoreIcon, null);
            mMetadataBtn.setCompoundDrawablePadding((int) (10 * p));
            mMetadataBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshMetadata(true);
                }
            });
        }
    }

    void editMetadata() {
        // Opens the details popup with the photo's metadata. After the popup closes, that
        // dictionary is compared with the one stored in the quads file, and the file is rewritten
        // and the text refreshed only when they differ.
        final BaseActivity activity = (BaseActivity) getContext();
        final NSDictionary metadata = mAllPhotos.get(mPhotoIndex).getMetadata();
        PhotoDetailsController pc = new PhotoDetailsController();
        pc.show(activity.getSupportFragmentManager(), "DETAILS");
        pc.setModel(metadata, false);
        pc.setPhoto(activity, mPhoto);
        pc.setAfterPopupListener(new BaseController.AfterPopListener() {
            @Override
            public void onAfterPop() {
                String path = mAllPhotos.get(mPhotoIndex).getShotFile().getAbsolutePath();
                int innerIndex = mAllPhotos.get(mPhotoIndex).getInnerPhotoIndex();
                try {
                    String pfile = path.replaceAll(".jpg", "_quads.txt");
                    List<AnnotatedQuad> tmp = new ArrayList<AnnotatedQuad>();
                    AnnotatedQuad.quadsFromFile(new File(pfile), tmp, null);
                    NSDictionary savedMetadata = tmp.get(innerIndex).getMetadata();
                    // No save and no Details saved message when nothing changed.
                    if (MetadataUtils.isEqual(metadata, savedMetadata))
                        return;
                    tmp.get(innerIndex).setMetadata(metadata);
                    mAllPhotos.set(mPhotoIndex, tmp.get(innerIndex));
                    AnnotatedQuad.saveQuadsToFile(new File(pfile), tmp);
                    refreshMetadata(true);
                    PopupMessageController.showAutoDisappearingMessage(activity, "main/done", "Details saved");
                } catch (Exception ex) {
                    Log.d("ron", ex.toString());
                }
            }
        });
    }

    void refreshMetadata(boolean expanded) {
        // Mini apps show no details text. Otherwise the text is rebuilt from the photo's metadata
        // and the album date, with a placeholder title prompt when there is no metadata text in an
        // editable app.
        if (Application.get().isMiniApp())
            return;
        try {
            NSDictionary metadata = mAllPhotos.get(mPhotoIndex).getMetadata();
            mMetadataBtn.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            mMetadataBtn.setTextColor(Color.WHITE);
            mMetadataBtn.setAllCaps(false);
            mMetadataBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            mMetadataBtn.setSingleLine(false);
            // 2 lines when collapsed; expanded or read-only shows up to 200.
            mMetadataBtn.setMaxLines(expanded || Application.get().isReadOnly() ? 200 : 2);
            mMetadataBtn.setEllipsize(null);
            String s = Formatter.formatMetadataForPhoto(metadata, mAlbumDate);
            int color = Color.WHITE;
            if (s == null && !Application.get().isReadOnly()) {
                s = StringsLocalizer.Localize("Give your photo a title");
                color = StyleGuide.COLOR.TEXT_SECONDARY;
            }
            Spannable t = StyleGuide.formatString(getContext(), s, color);
            if (!Application.get().isReadOnly()) {
                // trailing edit icon
                Drawable editIcon = IconFactory.getIconDrawable("action/edit_album", Color.WHITE);
                editIcon.setBounds(0, 0, editIcon.getIntrinsicWidth(), editIcon.getIntrinsicHeight());
                // The image span replaces the a at position 2, so the two spaces before it set the
                // gap between the text and the edit icon.
                SpannableString editSuffix = new SpannableString("  a");
                ImageSpan span = new ImageSpan(editIcon, ImageSpan.ALIGN_BASELINE);
                editSuffix.setSpan(span, 2, 3, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                mMetadataBtn.setText(TextUtils.concat(t, editSuffix));
                mMetadataBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editMetadata();
                    }
                });
            } else {
                mMetadataBtn.setText(t);
            }
            // The 50 ms delay lets the new text lay out, so refreshReadMoreIcon can read its line
            // count.
            mMainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshReadMoreIcon();
                }
            }, 50);

        } catch (Exception ex) {
            // Any failure leaves an empty details text instead of the old one.
            mMetadataBtn.setText(StyleGuide.formatString(getContext(), "", Color.WHITE));
        }
    }

    protected void checkBW(final Bitmap photo) {
        // Read-only apps never show colorize and only try the share tooltip, after 200 ms.
        // Otherwise detection runs on a worker thread, and the result is applied to the colorize
        // button and tooltips on the main thread.
        if (Application.get().isReadOnly()) {
            mMainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateTooltip(0);
                }
            }, 200);
            return;
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final int bw = AutoDetectBW.detectIsBW(photo);
                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Only a detection result of 1 shows the colorize button and logs that
                            // it was shown.
                            mColorizeBtn.setVisibility(bw == 1 ? VISIBLE : INVISIBLE);
                            if (bw == 1)
                                EventLogger.logEvent("COLORIZE_SHOW_ICON");
                            animateTooltip(bw);

                        }
                    });
                } catch (Exception ex) {
                }
            }
        });
        t.start();
    }

    void loadPhoto() {
        // The first load of a view logs a view event; reloads after errors pass false.
        loadPhoto(true);
    }

    private void updateButtonsVisibility() {
        // The effects button is visible only while a full-resolution bitmap is loaded, because
        // openSpecialEffect refuses to open without one.
        if (mSpecialEffectBtn != null)
            mSpecialEffectBtn.setVisibility(mFullResPhoto == null ? INVISIBLE : VISIBLE);
    }

    void loadPhoto(boolean firstTime) {
        // Loads the thumbnail synchronously, clears the full-resolution copy so the loader thread
        // fetches the new one, and reloads the neighbour thumbnails used while swiping.
        if (firstTime)
            EventLogger.logEvent("VIEW_PHOTO");
        mPhoto = Algo.loadBitmap(mAllPhotos.get(mPhotoIndex).getExtractedThumbFile());
        refreshMetadata(false);
        // An unreadable thumbnail gets a 10x10 placeholder so that dispatchDraw has something
        // non-null to draw, and the screen is closed.
        if (mPhoto == null) {
            mPhoto = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
            ControllerStack cs = mParentController == null ? null : mParentController.getControllerStack();
            if (cs != null)
                cs.pop();
            return;
        }
        clearToolTip(true);
        // Clearing this is the signal that wakes the loader thread, which is created here the
        // first time.
        mFullResPhoto = null;
        createReloadingThread();
        mPhotoWidth = mPhoto.getWidth();
        mPhotoHeight = mPhoto.getHeight();
        if (mPrevPhoto != null) {
            mPrevPhoto.recycle();
            mPrevPhoto = null;
        }
        if (mNextPhoto != null) {
            mNextPhoto.recycle();
            mNextPhoto = null;
        }
        // The first photo has no previous neighbour and the last has no next one; dispatchDraw
        // checks for those nulls while swiping.
        if (mPhotoIndex > 0) {
            mPrevPhoto = Algo.loadBitmap(mAllPhotos.get(mPhotoIndex - 1).getExtractedThumbFile());
        }
        if (mPhotoIndex < mAllPhotos.size() - 1) {
            mNextPhoto = Algo.loadBitmap(mAllPhotos.get(mPhotoIndex + 1).getExtractedThumbFile());
        }
    }

    public void recropAllPhotos() {
        if (mScannedPhotoView != null)
            mScannedPhotoView.recropAllPhotos();
    }

    public boolean needToReloadAlbum() {
        return mNeedToReloadAlbum;
    }

    public void setBlowAnimListener(Runnable listener) {
        // Runs once when the next animation completes in dispatchDraw, for example the blow-in
        // started on the first frame.
        mAfterAnimListener = listener;
    }

    public void setPhotos(List<AnnotatedQuad> photos, int idx, RectF blowFrom, String albumDate) {
        // The list is wrapped with Collections.synchronizedList because worker threads here read
        // and replace its entries. The wrapper is backed by the caller's list, so those changes
        // show there too.
        if (photos != null)
            photos = Collections.synchronizedList(photos);
        mAllPhotos = photos;
        mPhotoIndex = idx;
        mBlowFrom = blowFrom;
        mAlbumDate = albumDate;
        float density = getResources().getDisplayMetrics().density;
        // The toolbar slides up 60 dp and fades in, and the back button fades in, while the first
        // frame grows the photo out of blowFrom.
        mToolbar.setTranslationY((int) (60 * density));
        mToolbar.setAlpha(0);
        mToolbar.animate().translationY(0).alpha(1).setDuration(mStdAnimTime).start();
        mBackBtn.setAlpha(0f);
        mBackBtn.animate().alpha(1).setDuration(mStdAnimTime).start();
        loadPhoto();
        invalidate();
    }

    private Matrix findMatrixForRect(RectF rect) {
        // Returns a matrix that makes the photo cover rect, centred, overflowing along its longer
        // side. A portrait 600x1000 photo in a 200x200 rect is drawn 200x333. The shrink animation
        // then clips it to a square so it ends as exactly the 200x200 rect.
        float width = rect.width();
        float height = rect.height();
        if (mPhotoHeight > mPhotoWidth) {
            height = width * mPhotoHeight / (float) mPhotoWidth;
        } else {
            width = height * mPhotoWidth / (float) mPhotoHeight;
        }
        RectF toRect = new RectF(rect.centerX() - width / 2, rect.centerY() - height / 2,
                rect.centerX() + width / 2, rect.centerY() + height / 2);
        float[] pts = new float[]{0, 0,
                mPhotoWidth, 0,
                mPhotoWidth, mPhotoHeight,
                0, mPhotoHeight};
        float w = Math.max(distance2D(pts[0], pts[1], pts[2], pts[3]),
                distance2D(pts[4], pts[5], pts[6], pts[7]));
        float h = Math.max(distance2D(pts[2], pts[3], pts[4], pts[5]),
                distance2D(pts[0], pts[1], pts[6], pts[7]));

        float factor = Math.min(toRect.width() / w, toRect.height() / h);
        float[] pts2 = new float[]{toRect.centerX() - w * factor / 2, toRect.centerY() - h * factor / 2,
                toRect.centerX() + w * factor / 2, toRect.centerY() - h * factor / 2,
                toRect.centerX() + w * factor / 2, toRect.centerY() + h * factor / 2,
                toRect.centerX() - w * factor / 2, toRect.centerY() + h * factor / 2};
        Matrix matrix = new Matrix();
        matrix.setPolyToPoly(pts, 0, pts2, 0, 4);
        return matrix;
    }

    public void performShrinkAnim(final RectF target) {
        clearToolTip();
        // Before the first frame has created a matrix, the call redraws and retries on the next
        // message, because the animation needs a start matrix.
        if (mPhotoMatrix == null) {
            postInvalidate();
            post(new Runnable() {
                @Override
                public void run() {
                    performShrinkAnim(target);
                }
            });
            return;
        }
        // Marking the view as a zombie stops the loader thread, and the controls fade out with the
        // photo.
        mIsZombie = true;
        mToolbar.animate().translationY(mToolbar.getHeight() - mWindowLayout.getNavigationHeight()).alpha(0).setDuration(mStdAnimTime).start();
        mBackBtn.animate().alpha(0).setDuration(mStdAnimTime).start();
        mMetadataBtn.animate().alpha(0).setDuration(mStdAnimTime).start();
        mPhotoMatrix.getValues(mAnimStartVals);
        findMatrixForRect(target).getValues(mAnimEndVals);
        mAnimStartTime = System.currentTimeMillis();
        mAnimEndTime = mAnimStartTime + mStdAnimTime;
        mDoingShrinkAnim = true; // slide lower photo and crop it to a viereck
        postInvalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (mPhoto == null) {
            return;
        }
        if (mPhoto.isRecycled()) {
            return;
        }
        // While the crop editor is attached and not marked for removal, only the children are
        // drawn and the photo is skipped.
        if (mScannedPhotoView.getParent() != null) {
            if (mNeedToRemoveScannedPhotoView) {
                removeView(mScannedPhotoView);
                mNeedToRemoveScannedPhotoView = false;
                super.dispatchDraw(canvas);
            } else {
                super.dispatchDraw(canvas);
                return;
            }
        }
        // A null matrix means a first frame or a replaced bitmap. With a blowFrom rect, the photo
        // starts covering that rect and animates to the fit with the background fading in;
        // otherwise it is fitted at once.
        if (mPhotoMatrix == null) {
            if (mBlowFrom != null) {
                mPhotoMatrixInvert = new Matrix();
                mPhotoMatrix = findMatrixForRect(mBlowFrom);
                mPhotoMatrix.invert(mPhotoMatrixInvert);
                mBlowFrom = null;
                mDoingBlowAnim = true;
                mDoingShrinkAnim = false;
                mShowingFullImage = true;
                zoomToImage(mStdAnimTime, 0, false);
            } else {
                zoomToImage(0, 0, false);
            }
        }
        // A loaded full-resolution copy is used only between animations. A zoomed photo is first
        // animated back to the fit; an already fitted one is swapped immediately and refitted to
        // the new pixel size.
        if (mAnimEndTime == 0 && mFullResPhoto != mPhoto && mFullResPhoto != null) {
            if (!mShowingFullImage) {
                // we just loaded the full res image copy, lets go to it
                zoomToImage(mStdAnimTime, 0, false);
            } else {
                mPhoto = mFullResPhoto;
                mPhotoWidth = mPhoto.getWidth();
                mPhotoHeight = mPhoto.getHeight();
                zoomToImage(0, 0, false);
            }
        }
        long curTime = System.currentTimeMillis();
        float val = 0;  // [0..1]
        if (mAnimEndTime > 0) {
            // Progress runs from 0 to 1 and is capped at 1. An animation from 1000 to 1200 ms read
            // at 1150 gives 0.75.
            val = (curTime - mAnimStartTime) / (float) (mAnimEndTime - mAnimStartTime);
            if (val > 1)
                val = 1;
            // A non-zero swipe start means a swipe animation; otherwise the nine matrix values are
            // interpolated one by one.
            if (mAnimStartNextPhotoVal != 0) {
                mNextPhotoAnimStage = (mAnimStartNextPhotoVal + (mAnimEndNextPhotoVal - mAnimStartNextPhotoVal) * val);
            } else {
                for (int i = 0; i < 9; i++) {
                    mAnimMidVals[i] = mAnimStartVals[i] + (mAnimEndVals[i] - mAnimStartVals[i]) * val;
                }
                if (mPhotoMatrix == null)
                    mPhotoMatrix = new Matrix();
                if (mPhotoMatrixInvert == null)
                    mPhotoMatrixInvert = new Matrix();
                mPhotoMatrix.setValues(mAnimMidVals);
                mPhotoMatrix.invert(mPhotoMatrixInvert);
            }
            // On completion all animation state is cleared and the one-shot listener runs. A
            // completed swipe then moves the index, but only when a neighbour exists on that side
            // and no shrink is running.
            if (val == 1) {
                boolean nextPhotoDone = mAnimEndNextPhotoVal == 1;
                boolean prevPhotoDone = mAnimEndNextPhotoVal == -1;
                mAnimEndTime = 0;
                mNextPhotoAnimStage = 0;
                mAnimStartNextPhotoVal = mAnimEndNextPhotoVal = 0;
                if (mAfterAnimListener != null) {
                    mAfterAnimListener.run();
                    mAfterAnimListener = null;
                }
                mDoingBlowAnim = false;
                if (!mDoingShrinkAnim)
                    mBgPaint.setARGB(255, 0, 0, 0);
                if (nextPhotoDone && mPhotoIndex < mAllPhotos.size() - 1 && !mDoingShrinkAnim) {
                    mPhotoIndex++;
                    loadPhoto();
                    zoomToImage(0, 0, false);
                }
                if (prevPhotoDone && mPhotoIndex > 0 && !mDoingShrinkAnim) {
                    mPhotoIndex--;
                    loadPhoto();
                    zoomToImage(0, 0, false);
                }
            } else {
                // The black background fades in over the blow-in and out over the shrink. At
                // progress 0.5 its alpha is 127.
                if (mDoingBlowAnim)
                    mBgPaint.setARGB((int) (val * 255f), 0, 0, 0);
                if (mDoingShrinkAnim)
                    mBgPaint.setARGB((int) ((1.0f - val) * 255f), 0, 0, 0);
                postInvalidate();
            }
        }
        canvas.drawRect(0, 0, getWidth(), getHeight(), mBgPaint);
        canvas.save();
        canvas.concat(mPhotoMatrix);
        if (mNextPhotoAnimStage != 0) {
            float f = Math.abs(mNextPhotoAnimStage);
            if (mNextPhotoAnimStage < 0 && mAnimEndNextPhotoVal != 0 && mPrevPhoto == null)
                f = 1 - f;
            if (mNextPhotoAnimStage > 0 && mAnimEndNextPhotoVal != 0 && mNextPhoto == null)
                f = 1 - f;
            // While swiping, the current photo shrinks by up to 20% and fades. At stage 0.5 it is
            // drawn at 0.9 scale with alpha 127. When there is no neighbour on that side and the
            // swipe has a target, f is inverted, so the photo grows back as the animation ends.
            float factor = 1 - 0.2f * f;
            canvas.translate(mPhotoWidth / 2, mPhotoHeight / 2);
            canvas.scale(factor, factor);
            canvas.translate(-mPhotoWidth / 2, -mPhotoHeight / 2);
            mAlphaPaint.setAlpha((int) (255 - 255 * f));
            canvas.drawBitmap(mPhoto, 0, 0, mAlphaPaint);
        } else {
            if (mDoingShrinkAnim) {
                // During the shrink, the taller side is clipped evenly toward a square. A 600x1000
                // bitmap at full progress keeps rows 200 to 800.
                int margin = (int) ((mPhoto.getHeight() - mPhoto.getWidth()) / 2 * val);
                if (margin >= 0)
                    canvas.clipRect(0, margin, mPhoto.getWidth(), mPhoto.getHeight() - margin);
                else
                    canvas.clipRect(-margin, 0, mPhoto.getWidth() + margin, mPhoto.getHeight());
            }
            canvas.drawBitmap(mPhoto, 0, 0, null);
        }
        // Keeps redrawing until the waiting full-resolution copy can be swapped in at the top of a
        // later frame.
        if (mAnimEndTime == 0 && mFullResPhoto != null && mFullResPhoto != mPhoto) {
            postInvalidate();
        }
        canvas.restore();
        if (mNextPhotoAnimStage != 0) {
            if (!mDoingShrinkAnim) {
                // The neighbour is fitted to the client frame and slides in from the right edge
                // (next) or from just off the left edge (previous). With a fitted width of 1080 in
                // a 1080 frame and a stage of 0.25, its left edge is at 1080 + (0 - 1080)·0.25 =
                // 810.
                Bitmap nextPhoto = mNextPhotoAnimStage > 0 ? mNextPhoto : mPrevPhoto;
                if (nextPhoto != null) {
                    float pts[] = new float[]{0, 0,
                            nextPhoto.getWidth(), 0,
                            nextPhoto.getWidth(), nextPhoto.getHeight(),
                            0, nextPhoto.getHeight()};
                    RectF r = getClientFrame();
                    float w = Math.max(distance2D(pts[0], pts[1], pts[2], pts[3]),
                            distance2D(pts[4], pts[5], pts[6], pts[7]));
                    float h = Math.max(distance2D(pts[2], pts[3], pts[4], pts[5]),
                            distance2D(pts[0], pts[1], pts[6], pts[7]));
                    float factor = Math.min(r.width() / w, r.height() / h);
                    float start = r.centerX() - w * factor / 2;
                    float end = mNextPhotoAnimStage < 0 ? -w * factor : r.right;
                    float left = end + (start - end) * Math.abs(mNextPhotoAnimStage);
                    pts = new float[]{left, r.centerY() - h * factor / 2,
                            left + w * factor, r.centerY() - h * factor / 2,
                            left + w * factor, r.centerY() + h * factor / 2,
                            left, r.centerY() + h * factor / 2};
                    mNextPhotoMatrix.setPolyToPoly(new float[]{0, 0,
                            nextPhoto.getWidth(), 0,
                            nextPhoto.getWidth(), nextPhoto.getHeight(),
                            0, nextPhoto.getHeight()}, 0, pts, 0, 4);
                    canvas.save();
                    canvas.concat(mNextPhotoMatrix);
                    canvas.drawBitmap(nextPhoto, 0, 0, null);
                    canvas.restore();
                }
            }
        }
        // The gradient covers the bottom 30% of the view plus the details text height, and is
        // hidden during the shrink and while the GUI is hidden.
        mToolbarBg.setBounds(0, (int) (getHeight() * 0.70f) - getPaddingBottom() - mMetadataBtn.getHeight(), getWidth(), getHeight() - getPaddingBottom());
        if (!mDoingShrinkAnim && !mGuiIsHidden)
            mToolbarBg.draw(canvas);

        super.dispatchDraw(canvas);
    }

    @Override
    public void onColorizationDone() {
        mAnimStartTime = System.currentTimeMillis();
        mAnimEndTime = mAnimStartTime + mStdAnimTime;
        mAnimStartNextPhotoVal = 0.01f;
        mAnimEndNextPhotoVal = 1;
        postInvalidate();
    }

    private void saveQuadTofile(@Nullable AnnotatedQuad original) {
        // Reads the quads file named by the quad, puts the quad back at its inner index, and
        // writes the file again.
        if (original == null)
            return;
        final String qf = original.getQuadFile();
        List<AnnotatedQuad> tmp = new ArrayList<AnnotatedQuad>();
        AnnotatedQuad.quadsFromFile(new File(qf), tmp, null);
        tmp.set(original.getInnerPhotoIndex(), original);
        saveQuadTofile(original, tmp);
    }

    private void saveQuadTofile(@Nullable AnnotatedQuad original, List<AnnotatedQuad> quads) {
        if (original == null)
            return;
        final String qf = original.getQuadFile();
        // The current list entry is also reset to this quad, so what is shown matches the file.
        mAllPhotos.set(mPhotoIndex, original);
        AnnotatedQuad.saveQuadsToFile(new File(qf), quads);
    }

    @Override
    public void onPostProcessingCompleted(boolean updated) {
        try {
            String path = mAllPhotos.get(mPhotoIndex).getExtractedFile();
            replacePhoto(Algo.loadBitmap(new File(path)));
            zoomToImage(0, 0, false);
        } catch (Exception ignored) {
        }
        mBusy = false;
        cancelPostProcessingTimer();
    }

    private void cancelPostProcessingTimer() {
        // Cancels the timer, and clearing the field is what lets input run again.
        if (mPostProcessingTimer != null) {
            mPostProcessingTimer.cancel();
            mPostProcessingTimer = null;
        }
    }

    @Override
    public void setOverlayView(@Nullable View overlayView) {
        if (mOverlayView != null)
            removeView(mOverlayView);
        mOverlayView = overlayView;
        if (mOverlayView != null)
            addView(mOverlayView);
        invalidate();
        requestLayout();
    }

    /**
     * Restores the pre-edit quad and runs Album.fixAlbum on a worker thread. Then, on the main
     * thread, it removes the overlay, releases mBusy and the timer, reloads and shows the error.
     */
    @Override
    public void showError(@Nullable final AnnotatedQuad original) {
        // The worker thread has no looper, so the UI steps are posted to a handler on the main
        // looper.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (original != null) {
                    saveQuadTofile(original);
                    Album.fixAlbum(Application.get(),
                            original.getAlbumFile(),
                            Application.get().getResources().getBoolean(R.bool.shootingNegative),
                            Application.get().getResources().getBoolean(R.bool.shootingJustOne),
                            null);
                }
                // Restoring the UI goes through loadPhoto, which clears mFullResPhoto so the
                // loader thread fetches the restored image again.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setOverlayView(null);
                        mBusy = false;
                        cancelPostProcessingTimer();
                        loadPhoto(false);
                        zoomToImage(0, 0, false);
                        QuadPostProcessor.showGenericError(getContext());
                    }
                });
            }
        }).start();
    }

    protected View createExtraButton() {
        // Hook for an extra top-right view, added before colorize; returning null adds nothing.
        return null;
    }
}
