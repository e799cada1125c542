package com.dordanor.MultiSelect;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordanor.BaseActivity;
import com.dordanor.BaseMainActivity;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Controller;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.ShareUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.ActionGridView;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.Views.UIUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Share page: a grid of photos where a tap picks or drops a photo, and under it the share actions
 * (an ActionGridView in share mode) that act on the picked photos. The page has its own toolbar with
 * a close button and, when allowed, a select-all button. A subclass may replace the grid (it is the
 * first child of the content layout) and the selection getters, and if it is a ShareProvider it does
 * the sharing and saving itself.
 */
public class ShareSelectionController extends Controller implements ActionGridView.PhotoSelector {
    private static final int COLUMN_COUNT = 3;
    private static final long SHARE_GRID_ANIMATION_DURATION = 300;

    private final Album mAlbum;
    private final List<AnnotatedQuad> mQuads = new ArrayList<>();
    /**
     * Sorted, so the selected photos keep the order of the grid.
     */
    private final Set<Integer> mSelectedIndexes = new TreeSet<>();
    private String mTitle;

    private Toolbar mToolbar;
    private LinearLayout mContentLayout;
    private RecyclerView mGridView;
    private ActionGridView mActionGridView;
    private DrawableView mSelectAllBtn;

    /**
     * @param activity The activity hosting this controller; the share actions need a BaseMainActivity
     * @param album The album the photos come from (null when they are not from one album)
     */
    public ShareSelectionController(BaseActivity activity, Album album) {
        super(activity);
        mAlbum = album;
        mTitle = StringsLocalizer.Localize("Share photos");
        setStatusBarColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
    }

    /**
     * Sets the photos of the grid and which of them start selected (indexes into quads; null selects
     * none).
     */
    public void setQuads(List<AnnotatedQuad> quads, List<Integer> selectedIndexes) {
        mQuads.clear();
        mQuads.addAll(quads);
        mSelectedIndexes.clear();
        if (selectedIndexes != null) {
            mSelectedIndexes.addAll(selectedIndexes);
        }

        if (mGridView != null) {
            reload();
        }
    }

    public void setTitle(String title) {
        mTitle = title;
        if (mToolbar != null) {
            mToolbar.setTitle(title, StyleGuide.COLOR.PRIMARY);
        }
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    /**
     * The photo grid; it fills the room of the content layout that the share actions leave.
     */
    public View getGridView() {
        return mGridView;
    }

    /**
     * Vertical layout under the toolbar: the photo grid first, then the share actions.
     */
    public ViewGroup getContentLayout() {
        return mContentLayout;
    }

    @Override
    protected View createView() {
        final BaseActivity activity = getActivity();

        LinearLayout sharePage = new LinearLayout(activity);
        sharePage.setOrientation(LinearLayout.VERTICAL);
        sharePage.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);

        mToolbar = new Toolbar(activity);
        mToolbar.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        mToolbar.setIncludeStatusBar(true);
        sharePage.addView(mToolbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mToolbar.getDefaultHeight()));
        mToolbar.setTitle(mTitle, StyleGuide.COLOR.PRIMARY);

        DrawableView closeBtn = DrawableView.createCloseButton(activity, StyleGuide.COLOR.PRIMARY);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performBack();
            }
        });
        mToolbar.setLeftView(closeBtn);

        if (isSelectAllEnabled()) {
            mSelectAllBtn = DrawableView.createWithIcon(activity, "item/controllers/checkbox_select_all", StyleGuide.COLOR.PRIMARY);
            mSelectAllBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSelectAll();
                }
            });
            mToolbar.setRightView(mSelectAllBtn);
        }

        mContentLayout = new LinearLayout(activity);
        mContentLayout.setOrientation(LinearLayout.VERTICAL);
        sharePage.addView(mContentLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        mGridView = new RecyclerView(activity);
        mGridView.setLayoutManager(new GridLayoutManager(activity, COLUMN_COUNT));
        mGridView.setAdapter(new PhotosAdapter());
        mContentLayout.addView(mGridView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        // The share items are set before the grid is attached, so its first layout shows them all.
        mActionGridView = ActionGridView.createActionGridView(activity, this);
        ShareUtils.ShareProvider provider = getShareProvider();
        // Collage and slideshow work on album photos, so they are offered only when the page shares
        // them itself, not through a provider.
        mActionGridView.setShareMode((BaseMainActivity) activity, provider, provider == null, true);
        // Hidden until didAppear slides it in.
        mActionGridView.setVisibility(View.INVISIBLE);
        mContentLayout.addView(mActionGridView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        onSelectionChanged();
        return sharePage;
    }

    @Override
    public void didAppear() {
        super.didAppear();
        // Slides the share actions up from the bottom once, after getShareGridAnimationDelay.
        if (mActionGridView != null && mActionGridView.getVisibility() != View.VISIBLE) {
            mActionGridView.setTranslationY(mActionGridView.getHeight());
            mActionGridView.setVisibility(View.VISIBLE);
            mActionGridView.animate()
                    .translationY(0)
                    .setStartDelay(getShareGridAnimationDelay())
                    .setDuration(SHARE_GRID_ANIMATION_DURATION)
                    .start();
        }
    }

    /**
     * Milliseconds between the page appearing and the share actions sliding in.
     */
    protected long getShareGridAnimationDelay() {
        return 0;
    }

    protected boolean isSelectAllEnabled() {
        return true;
    }

    /**
     * Indexes, into the photos given to setQuads, of the selected photos.
     */
    public Set<Integer> getSelectedIndexes() {
        return mSelectedIndexes;
    }

    // PhotoSelector implementation

    @Override
    public List<AnnotatedQuad> getSelectedPhotos() {
        List<AnnotatedQuad> photos = new LinkedList<>();
        for (int index : getSelectedIndexes()) {
            if (index >= 0 && index < mQuads.size()) {
                photos.add(mQuads.get(index));
            }
        }
        return photos;
    }

    @Override
    public void reload() {
        if (mGridView.getAdapter() != null) {
            mGridView.getAdapter().notifyDataSetChanged();
        }
        onSelectionChanged();
    }

    @Override
    public void onSelectionChanged() {
        if (mActionGridView == null) {
            return;
        }
        mActionGridView.setNumberOfSelectedItems(getShareProvider(), getSelectedPhotos().size());

        if (mSelectAllBtn != null) {
            boolean allSelected = !mQuads.isEmpty() && mSelectedIndexes.size() == mQuads.size();
            mSelectAllBtn.setDrawable(IconFactory.getIconDrawable(allSelected ? "item/controllers/checkbox_select_all_selected" : "item/controllers/checkbox_select_all", StyleGuide.COLOR.PRIMARY));
        }
    }

    @Override
    public void onGridSizeChanged() {
        // The content layout gives the photo grid whatever height the share actions leave, so a
        // change of their size needs nothing more here.
    }

    @Override
    public void onDelete(List<AnnotatedQuad> selectedPhotos) {
        // The share page offers no delete action.
    }

    @Override
    public List<ActionGridView.ActionItem> buildActionButtons() {
        ShareUtils.ShareProvider provider = getShareProvider();
        return ShareUtils.createShareActionItems((BaseMainActivity) getActivity(), mAlbum, provider, provider == null, true);
    }

    /**
     * A subclass that implements ShareProvider shares and saves itself; otherwise ShareUtils does.
     */
    private ShareUtils.ShareProvider getShareProvider() {
        return this instanceof ShareUtils.ShareProvider ? (ShareUtils.ShareProvider) this : null;
    }

    /**
     * Selects every photo, or none when all are already selected.
     */
    private void onSelectAll() {
        boolean allSelected = mSelectedIndexes.size() == mQuads.size();
        mSelectedIndexes.clear();
        if (!allSelected) {
            for (int i = 0; i < mQuads.size(); i++) {
                mSelectedIndexes.add(i);
            }
        }
        reload();
    }

    private void onPhotoTapped(int index) {
        if (!mSelectedIndexes.remove(index)) {
            mSelectedIndexes.add(index);
        }
        mGridView.getAdapter().notifyItemChanged(index);
        onSelectionChanged();
    }

    /**
     * A square cell, as wide as its grid column.
     */
    private static class SquareImageView extends AppCompatImageView {
        SquareImageView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
    }

    private class PhotosAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ImageView cell = new SquareImageView(parent.getContext());
            cell.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The padding shows the cell background as a frame around a selected photo.
            int frame = UIUtils.dpToPxi(4, parent.getContext());
            cell.setPadding(frame, frame, frame, frame);
            cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(cell) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
            ImageView cell = (ImageView) holder.itemView;
            cell.setImageBitmap(BitmapFactory.decodeFile(mQuads.get(position).getExtractedThumbFile()));
            cell.setBackgroundColor(mSelectedIndexes.contains(position) ? StyleGuide.COLOR.PRIMARY : Color.TRANSPARENT);
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPhotoTapped(holder.getAdapterPosition());
                }
            });
        }

        @Override
        public int getItemCount() {
            return mQuads.size();
        }
    }
}
