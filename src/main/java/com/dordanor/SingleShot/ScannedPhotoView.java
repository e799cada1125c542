package com.dordanor.SingleShot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dordanor.Camera.AlbumProcessor;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Core.Algo;
import com.dordanor.Core.FileUtils;
import com.dordanor.Core.TurboJpeg;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.WindowLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A shot (a photo of an album page) with its photos, for re-extracting them and for editing the
 * corners of one of them (crop). setShot picks the shot and the photo; resaveExtractedPhoto
 * extracts that photo again from the shot and rewrites its files. While shown, the photo's
 * corners can be dragged; Done saves them into the shot's quads file as a new crop (a new
 * AnnotatedQuad, so its files get a new name) and reports through the edit-done listener, and
 * Cancel or back reports without saving. setShot and resaveExtractedPhoto may run on worker
 * threads.
 */
public class ScannedPhotoView extends FrameLayout {

    public interface OnEditDoneListener {
        void afterQuadEditDone(boolean success, boolean resultIsNew);
    }

    private static final float HANDLE_RADIUS_DP = 10;
    private static final float TOUCH_RADIUS_DP = 40;

    private final WindowLayout mWindowLayout;
    private final float mDensity;
    private final Paint mQuadPaint;
    private final Paint mOtherQuadsPaint;
    private final Paint mHandlePaint;
    private final LinearLayout mButtons;

    private File mShotFile;
    private Bitmap mShot;
    private List<AnnotatedQuad> mQuads;
    private int mIndex;
    private int mLastIndex;
    private int mAvailHeight;
    private Bitmap mShotThumb;
    private int[] mShotSize;
    // the edited photo's corners, in the shot's pixels: x1, y1 .. x4, y4
    private int[] mCorners;
    private AnnotatedQuad mEditedQuad;
    private OnEditDoneListener mEditDoneListener;
    private int mDraggedCorner = -1;
    // where the shot is drawn, and the shot pixels to view pixels factor
    private final RectF mShotRect = new RectF();
    private float mShotScale;

    public ScannedPhotoView(Context context, WindowLayout windowLayout) {
        super(context);
        mWindowLayout = windowLayout;
        mDensity = getResources().getDisplayMetrics().density;
        setWillNotDraw(false);

        mQuadPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mQuadPaint.setStyle(Paint.Style.STROKE);
        mQuadPaint.setStrokeWidth(2 * mDensity);
        mQuadPaint.setColor(StyleGuide.COLOR.PRIMARY);
        mOtherQuadsPaint = new Paint(mQuadPaint);
        mOtherQuadsPaint.setColor(StyleGuide.COLOR.ELEMENT);
        mOtherQuadsPaint.setStrokeWidth(mDensity);
        mHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mHandlePaint.setColor(StyleGuide.COLOR.WHITE);

        mButtons = new LinearLayout(context);
        mButtons.setOrientation(LinearLayout.HORIZONTAL);
        mButtons.setPadding(0, 0, 0, mWindowLayout.getNavigationHeight());
        mButtons.addView(createButton(StringsLocalizer.Localize("Cancel"), new OnClickListener() {
            @Override
            public void onClick(View v) {
                finishEdit(false, false);
            }
        }), new LinearLayout.LayoutParams(0, (int) (56 * mDensity), 1));
        mButtons.addView(createButton(StringsLocalizer.Localize("Done"), new OnClickListener() {
            @Override
            public void onClick(View v) {
                onDone();
            }
        }), new LinearLayout.LayoutParams(0, (int) (56 * mDensity), 1));
        addView(mButtons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    private Button createButton(String text, OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setTextColor(StyleGuide.COLOR.WHITE);
        button.setBackgroundColor(0);
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * Picks the shot and its photo number firstIndex (its place in the shot's quads file) as the
     * photo to extract and edit; the shot's photos up to lastIndex are outlined beside it.
     * availHeight is the most height the shot may take on screen. shot is the decoded shot and
     * quads its photos when the caller has them; null reads them from the files.
     */
    public void setShot(String shotPath, int firstIndex, int lastIndex, int availHeight, Bitmap shot, List<AnnotatedQuad> quads) {
        mShotFile = new File(shotPath);
        mShot = shot;
        if (quads == null) {
            quads = new ArrayList<>();
            AnnotatedQuad.quadsFromFile(new File(FileUtils.removeExtension(shotPath) + AnnotatedQuad.QUADS_SUFFIX), quads, null);
        }
        mQuads = quads;
        mIndex = firstIndex;
        mLastIndex = lastIndex;
        mAvailHeight = availHeight;
        mEditedQuad = null;
        mDraggedCorner = -1;

        AnnotatedQuad quad = mQuads.get(mIndex);
        mCorners = new int[]{quad.x1, quad.y1, quad.x2, quad.y2, quad.x3, quad.y3, quad.x4, quad.y4};
        mShotSize = TurboJpeg.getImageSize(mShotFile);
        if (mShotThumb != null)
            mShotThumb.recycle();
        mShotThumb = Algo.loadBitmap(quad.getShotThumbFile());
        postInvalidate();
    }

    public void setEditDoneListener(OnEditDoneListener listener) {
        mEditDoneListener = listener;
    }

    /**
     * The photo as last saved by Done, or as given to setShot when it was not edited.
     */
    public AnnotatedQuad getEditedQuad() {
        return mEditedQuad != null ? mEditedQuad : mQuads.get(mIndex);
    }

    /**
     * Extracts the photo from the shot again (corners, rotation and colour correction as they are
     * now), rewrites its files and returns it. Null when the shot can't be read.
     */
    public Bitmap resaveExtractedPhoto() {
        Bitmap shot = mShot != null ? mShot : TurboJpeg.decodeFile(mShotFile);
        if (shot == null)
            return null;
        AnnotatedQuad quad = getEditedQuad();
        Bitmap extracted = AlbumProcessor.extractQuad(shot, quad);
        if (shot != mShot)
            shot.recycle();
        AlbumProcessor.saveExtracted(quad, extracted);
        return extracted;
    }

    /**
     * Extracts every photo of the shot again and rewrites their files.
     */
    public void recropAllPhotos() {
        if (mShotFile == null)
            return;
        Bitmap shot = mShot != null ? mShot : TurboJpeg.decodeFile(mShotFile);
        if (shot == null)
            return;
        for (AnnotatedQuad quad : mQuads) {
            Bitmap extracted = AlbumProcessor.extractQuad(shot, quad);
            AlbumProcessor.saveExtracted(quad, extracted);
            extracted.recycle();
        }
        if (shot != mShot)
            shot.recycle();
    }

    /**
     * While an edit is open, back cancels it.
     */
    public boolean onBack() {
        if (mEditDoneListener == null)
            return false;
        finishEdit(false, false);
        return true;
    }

    private void onDone() {
        AnnotatedQuad old = mQuads.get(mIndex);
        int[] oldCorners = {old.x1, old.y1, old.x2, old.y2, old.x3, old.y3, old.x4, old.y4};
        if (Arrays.equals(oldCorners, mCorners)) {
            finishEdit(false, false);
            return;
        }
        AnnotatedQuad edited = new AnnotatedQuad(mShotFile, mCorners.clone());
        edited.setRotation(old.getIntRotation());
        edited.setColorAdjuster(old.getColorAdjuster());
        edited.setMetadata(old.getMetadata());
        edited.setInnerPhotoIndex(mIndex);
        mQuads.set(mIndex, edited);
        if (!AnnotatedQuad.saveQuadsToFile(new File(edited.getQuadFile()), mQuads)) {
            mQuads.set(mIndex, old);
            finishEdit(false, false);
            return;
        }
        mEditedQuad = edited;
        finishEdit(true, true);
    }

    private void finishEdit(boolean success, boolean resultIsNew) {
        OnEditDoneListener listener = mEditDoneListener;
        mEditDoneListener = null;
        if (listener != null)
            listener.afterQuadEditDone(success, resultIsNew);
    }

    /**
     * Fits the shot into the area above the buttons, no taller than availHeight, leaving room for
     * the corner handles.
     */
    private boolean layoutShot() {
        if (mShotSize == null || mShotThumb == null)
            return false;
        float margin = TOUCH_RADIUS_DP * mDensity / 2;
        float areaHeight = Math.min(getHeight() - mButtons.getHeight(), mAvailHeight);
        float areaWidth = getWidth() - 2 * margin;
        areaHeight -= 2 * margin;
        mShotScale = Math.min(areaWidth / mShotSize[0], areaHeight / mShotSize[1]);
        float w = mShotSize[0] * mShotScale;
        float h = mShotSize[1] * mShotScale;
        float left = (getWidth() - w) / 2;
        float top = margin + (areaHeight - h) / 2;
        mShotRect.set(left, top, left + w, top + h);
        return mShotScale > 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!layoutShot())
            return;
        canvas.drawBitmap(mShotThumb, null, mShotRect, null);
        for (int i = mIndex + 1; i <= mLastIndex && i < mQuads.size(); i++) {
            AnnotatedQuad quad = mQuads.get(i);
            canvas.drawPath(quadPath(new int[]{quad.x1, quad.y1, quad.x2, quad.y2, quad.x3, quad.y3, quad.x4, quad.y4}), mOtherQuadsPaint);
        }
        canvas.drawPath(quadPath(mCorners), mQuadPaint);
        for (int c = 0; c < 4; c++) {
            canvas.drawCircle(toViewX(mCorners[c * 2]), toViewY(mCorners[c * 2 + 1]), HANDLE_RADIUS_DP * mDensity, mHandlePaint);
        }
    }

    private Path quadPath(int[] corners) {
        Path path = new Path();
        path.moveTo(toViewX(corners[0]), toViewY(corners[1]));
        for (int c = 1; c < 4; c++)
            path.lineTo(toViewX(corners[c * 2]), toViewY(corners[c * 2 + 1]));
        path.close();
        return path;
    }

    private float toViewX(int x) {
        return mShotRect.left + x * mShotScale;
    }

    private float toViewY(int y) {
        return mShotRect.top + y * mShotScale;
    }

    /**
     * A touch near a corner handle drags that corner, kept inside the shot.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mEditDoneListener == null || !layoutShot())
            return true;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                mDraggedCorner = -1;
                float best = TOUCH_RADIUS_DP * mDensity;
                for (int c = 0; c < 4; c++) {
                    float d = (float) Math.hypot(event.getX() - toViewX(mCorners[c * 2]), event.getY() - toViewY(mCorners[c * 2 + 1]));
                    if (d < best) {
                        best = d;
                        mDraggedCorner = c;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (mDraggedCorner < 0)
                    break;
                float x = (event.getX() - mShotRect.left) / mShotScale;
                float y = (event.getY() - mShotRect.top) / mShotScale;
                mCorners[mDraggedCorner * 2] = (int) Math.max(0, Math.min(mShotSize[0], x));
                mCorners[mDraggedCorner * 2 + 1] = (int) Math.max(0, Math.min(mShotSize[1], y));
                invalidate();
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDraggedCorner = -1;
                break;
        }
        return true;
    }
}
