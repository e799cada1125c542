/*
 * Backs the album grid: it holds the photo list and a sorted set of selected indexes, while
 * Views.GridView asks it for the count, creates cells and binds them. bindCell starts a thumbnail
 * load and sets tap and long-press listeners for that index; toggle changes the selection, tells
 * the photo selector and reloads the controller's grid, which binds the cells again. BitmapLoader
 * decodes on two background threads into a byte-bounded LRU cache keyed by path and modification
 * time, and each image view's tag drops results meant for a view that has since been reused. The
 * album controller and photo selector are set from outside; without a controller, taps outside
 * select mode and long presses do nothing.
 */
package com.dordanor.Album;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dordanor.BaseActivity;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Core.TurboJpeg;
import com.dordanor.SingleShot.ExtractedPhotoController;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Views.ActionGridView;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The photos of the album grid (Views.GridView): one square cell per photo showing its thumbnail.
 * A tap opens the photo in the viewer, or, in select mode, picks or drops it; a long press enters
 * select mode with that photo picked.
 */
public class GridViewAdapter
{
    /**
     * Padding on every side, so the images of neighbouring cells are 2 dp apart.
     */
    private static final int CELL_SPACING_DP = 1;
    /**
     * Checkbox size, set in from the top and end by 6 dp in createCell.
     */
    private static final int CHECKBOX_DP = 24;

    /**
     * Passed to the photo viewer opened on a tap.
     */
    private final BaseActivity mActivity;
    private final BitmapLoader mBitmapLoader = new BitmapLoader();
    /**
     * Null until set; onCellClicked and the long-press listener check for it.
     */
    private BaseAlbumController mAlbumController;
    private ActionGridView.PhotoSelector mPhotoSelector;
    /**
     * Held by reference, so changes by whoever owns the list show up here too.
     */
    private List<AnnotatedQuad> mPhotos = new ArrayList<>();
    // sorted, so the selection keeps the order of the grid
    private final TreeSet<Integer> mSelected = new TreeSet<>();
    private boolean mSelectMode;
    /**
     * A one-shot flag set by a mode change and cleared by toggle, so only the reload that follows
     * the change fades the checkboxes.
     */
    private boolean mAnimateCheckboxes;

    public GridViewAdapter(BaseActivity activity)
    {
        mActivity = activity;
    }

    public void setAlbumController(BaseAlbumController albumController)
    {
        mAlbumController = albumController;
    }

    public void setPhotoSelector(ActionGridView.PhotoSelector photoSelector)
    {
        mPhotoSelector = photoSelector;
    }

    public BitmapLoader getBitmapLoader()
    {
        return mBitmapLoader;
    }

    /**
     * The grid shows this list itself: changes made to it show at the next reload.
     */
    public void setPhotos(List<AnnotatedQuad> photos)
    {
        // The old indexes mean nothing in a new list, so the selection is cleared.
        mPhotos = photos != null ? photos : new ArrayList<AnnotatedQuad>();
        mSelected.clear();
    }

    public List<AnnotatedQuad> getPhotos()
    {
        return mPhotos;
    }

    /**
     * Leaving select mode drops the selection. animated fades the checkboxes in or out at the
     * next reload.
     */
    public void setSelectMode(boolean selectMode, boolean animated)
    {
        if (!selectMode)
        {
            mSelected.clear();
        }
        // Animates only on a real change. Example: setSelectMode(true, true) called twice leaves
        // the flag false after the second call.
        mAnimateCheckboxes = animated && selectMode != mSelectMode;
        mSelectMode = selectMode;
    }

    /**
     * The picked photos' indexes in grid order.
     */
    public List<Integer> getSelectedIndexes()
    {
        List<Integer> selected = new ArrayList<>();
        // Indexes past the end are skipped, as the shared list may shrink without setPhotos.
        // Example: selected {1, 5} with 3 photos gives [1].
        for (int index : mSelected)
        {
            if (index < mPhotos.size())
            {
                selected.add(index);
            }
        }
        return selected;
    }

    public void selectAll()
    {
        // a second tap with everything picked drops the selection
        boolean allSelected = isAllSelected();
        // Example: with 3 photos and all 3 picked, the selection ends empty; with 2 picked, all 3
        // end up picked.
        mSelected.clear();
        if (!allSelected)
        {
            for (int i = 0; i < mPhotos.size(); i++)
            {
                mSelected.add(i);
            }
        }
    }

    public boolean isAllSelected()
    {
        // An empty album never counts as all selected, so selectAll on it picks nothing.
        return mPhotos.size() > 0 && getSelectedIndexes().size() == mPhotos.size();
    }

    // ==================
    // Cells, for Views.GridView
    // ==================

    public int getCount()
    {
        return mPhotos.size();
    }

    public View createCell(ViewGroup parent)
    {
        Context context = parent.getContext();
        Cell cell = new Cell(context);
        int spacing = UIUtils.dpToPxi(CELL_SPACING_DP, context);
        cell.setPadding(spacing, spacing, spacing, spacing);

        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackgroundColor(StyleGuide.COLOR.SEPARATOR);
        cell.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Children are kept on the cell so bindCell reaches them without searching.
        cell.mImage = image;

        ImageView checkbox = new ImageView(context);
        int size = UIUtils.dpToPxi(CHECKBOX_DP, context);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.END);
        lp.topMargin = lp.rightMargin = UIUtils.dpToPxi(6, context);
        cell.addView(checkbox, lp);
        cell.mCheckbox = checkbox;
        return cell;
    }

    public void bindCell(View view, final int index)
    {
        final Cell cell = (Cell) view;
        // index must be within mPhotos.
        AnnotatedQuad quad = mPhotos.get(index);
        // load sets the cell's image at once, to the cached bitmap or to null, so a reused cell
        // never shows the previous photo while the new one decodes.
        mBitmapLoader.load(quad.getExtractedThumbFile(), cell.mImage);

        if (mSelectMode)
        {
            boolean selected = mSelected.contains(index);
            cell.mCheckbox.setImageDrawable(IconFactory.getIconDrawable(selected ? "item/controllers/checkbox_on" : "item/controllers/checkbox_off"));
            cell.mCheckbox.setVisibility(View.VISIBLE);
            // Picked photos are dimmed to 0.7 alpha under the checked box.
            cell.mImage.setAlpha(selected ? 0.7f : 1f);
            if (mAnimateCheckboxes)
            {
                // Fades in from 0 over 200 ms, only on the bind that follows a mode change.
                cell.mCheckbox.setAlpha(0f);
                cell.mCheckbox.animate().alpha(1f).setDuration(200).start();
            }
        }
        else
        {
            cell.mCheckbox.setVisibility(View.GONE);
            cell.mImage.setAlpha(1f);
        }

        // Listeners are set again on each bind, so a reused cell acts on its current index.
        cell.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onCellClicked(cell, index);
            }
        });
        cell.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                // In select mode, or without a controller, the long press is left unconsumed.
                if (mSelectMode || mAlbumController == null)
                {
                    return false;
                }
                // The controller is told before the photo is picked.
                mAlbumController.onLongPressToSelect();
                toggle(index);
                return true;
            }
        });
    }

    private void onCellClicked(Cell cell, int index)
    {
        if (mSelectMode)
        {
            toggle(index);
            return;
        }

        // Without a controller or a controller stack a tap outside select mode is ignored.
        if (mAlbumController == null || mAlbumController.getControllerStack() == null)
        {
            return;
        }

        // The image's place in the window becomes the rectangle handed to the viewer, along with
        // the whole list and the tapped index.
        int[] location = new int[2];
        cell.mImage.getLocationInWindow(location);
        RectF cellRect = new RectF(location[0], location[1], location[0] + cell.mImage.getWidth(), location[1] + cell.mImage.getHeight());
        ExtractedPhotoController viewer = new ExtractedPhotoController(mActivity, mAlbumController.getAlbum(), mPhotos, index, cellRect);
        mAlbumController.getControllerStack().push(viewer, viewer.getTransition());
    }

    private void toggle(int index)
    {
        // remove returns false when the index was not picked, and it is added instead, so one call
        // flips it.
        if (!mSelected.remove(index))
        {
            mSelected.add(index);
        }
        // A tap should not replay the fade that belongs to a mode change.
        mAnimateCheckboxes = false;
        if (mPhotoSelector != null)
        {
            mPhotoSelector.onSelectionChanged();
        }
        if (mAlbumController != null)
        {
            // Reloading rebinds the cells so checkboxes and dimming show the new selection.
            mAlbumController.getGridView().reload();
        }
    }

    /**
     * A square cell.
     */
    private static class Cell extends FrameLayout
    {
        ImageView mImage;
        ImageView mCheckbox;

        Cell(Context context)
        {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            // The width spec is passed for the height too, so every cell is as tall as it is wide.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
    }

    /**
     * Decodes the thumbnails off the main thread, just big enough for the cells, and keeps the
     * recent ones.
     */
    public static class BitmapLoader
    {
        /**
         * Two threads at most with an unbounded queue; idle threads are kept for 5 seconds.
         */
        private final ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(2, 2, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        private final Handler mMainHandler = new Handler(Looper.getMainLooper());
        /**
         * Bounded at 16 MiB by bitmap byte count. Example: a 256×256 ARGB_8888 thumbnail is 262144
         * bytes, so about 64 fit.
         */
        private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(16 * 1024 * 1024)
        {
            @Override
            protected int sizeOf(String key, Bitmap value)
            {
                return value.getByteCount();
            }
        };
        /**
         * 0, the default, means no reduction: the sampling loop does not run.
         */
        private int mShortAxisSize;

        public BitmapLoader()
        {
            // idle threads end, so a loader that is no longer used leaves none behind
            mExecutor.allowCoreThreadTimeOut(true);
        }

        /**
         * Thumbnails are decoded at the smallest power-of-two reduction that keeps their short side
         * at least this long.
         */
        public void setShortAxisSize(int shortAxisSize)
        {
            mShortAxisSize = shortAxisSize;
        }

        /**
         * Recycles the kept bitmaps; for when the grid is gone.
         */
        public void recycleAllBitmaps()
        {
            // The bitmaps are taken before eviction so they can still be recycled once the cache
            // has let go of them.
            Collection<Bitmap> kept = mCache.snapshot().values();
            mCache.evictAll();
            for (Bitmap bitmap : kept)
            {
                bitmap.recycle();
            }
        }

        /**
         * A rewritten thumbnail (after an edit) is decoded anew: it is kept under its path and
         * modification time.
         */
        public void load(final String path, final ImageView target)
        {
            // A missing file gives a modification time of 0, so its key still differs from that of
            // a later, existing file.
            final String key = path + "@" + new File(path).lastModified();
            // The tag records the key this view waits for; a reused view gets a new tag, so a late
            // result for its old photo is dropped.
            target.setTag(key);
            Bitmap cached = mCache.get(key);
            // Set even when null, to clear what a reused view showed before.
            target.setImageBitmap(cached);
            if (cached != null)
            {
                return;
            }

            // The size is read at call time, so a later setShortAxisSize does not change loads
            // already queued.
            final int shortAxisSize = mShortAxisSize;
            mExecutor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    // Runs on a pool thread; LruCache is synchronized, so putting from here is
                    // allowed.
                    final Bitmap bitmap = decode(path, shortAxisSize);
                    if (bitmap == null)
                    {
                        // A failed decode is not cached, so the next bind tries again.
                        return;
                    }
                    // Cached even if the view has moved on, so the photo is ready when it scrolls
                    // back.
                    mCache.put(key, bitmap);
                    mMainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (key.equals(target.getTag()))
                            {
                                target.setImageBitmap(bitmap);
                            }
                        }
                    });
                }
            });
        }

        private static Bitmap decode(String path, int shortAxisSize)
        {
            File file = new File(path);
            // A missing file, or one whose size cannot be read, gives no bitmap.
            int[] size = file.exists() ? TurboJpeg.getImageSize(file) : null;
            if (size == null)
            {
                return null;
            }
            int shortSide = Math.min(size[0], size[1]);
            int sample = 1;
            // Doubles the sample while the next halving still keeps the short side at least the
            // target. Example: short side 3000, target 400: 1500 and 750 pass, 375 fails, so the
            // sample is 4 and the decode is 750 pixels on the short side.
            while (shortAxisSize > 0 && shortSide / (sample * 2) >= shortAxisSize)
            {
                sample *= 2;
            }
            return TurboJpeg.decodeFile(file, sample);
        }
    }
}
