/*
 * A full-screen page for putting photos in a new order. setQuads and setCallback come first;
 * createView builds a toolbar, a hint and a three-column grid whose adapter reads mQuads and
 * mSelected, both of which the drag helper and taps change. A long-press drag calls movePhoto at
 * each step, and when the drag ends, gatherSelected pulls the other marked photos in behind the
 * one dropped, followed by a full refresh. Done hands the callback a copy of mQuads and pops the
 * page; afterPop then recycles the loader's bitmaps.
 */
package com.dordanor.MultiSelect;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.dordanor.Album.GridViewAdapter;
import com.dordanor.BaseActivity;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Controller;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.Label;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.Views.UIUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reorder page: the photos in a grid where a long press picks a photo up and dragging drops it at
 * a new place. A tap marks or unmarks a photo; marked photos travel together: dropping a marked
 * photo puts the other marked ones right after it. Done hands the new order to the callback.
 */
public class DragAndDropSelectionController extends Controller
{
    private static final int COLUMN_COUNT = 3;

    public interface Callback
    {
        void onPhotosDropped(List<AnnotatedQuad> photos);
    }

    /**
     * This holds the current order, which every drag step changes and which Done reports.
     */
    private final List<AnnotatedQuad> mQuads = new ArrayList<>();
    /**
     * Marks are held by photo rather than by position, so they follow the photos as they move.
     */
    private final Set<AnnotatedQuad> mSelected = new HashSet<>();
    private final GridViewAdapter.BitmapLoader mBitmapLoader = new GridViewAdapter.BitmapLoader();
    private Callback mCallback;
    private RecyclerView.Adapter<RecyclerView.ViewHolder> mAdapter;

    public DragAndDropSelectionController(BaseActivity activity)
    {
        super(activity);
        setStatusBarColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
    }

    /**
     * The photos in their current order, and the indexes of those that start marked (null for
     * none).
     */
    public void setQuads(List<AnnotatedQuad> quads, List<Integer> selected)
    {
        // The caller's list is copied, so dragging never reorders the caller's own list.
        mQuads.clear();
        mQuads.addAll(quads);
        mSelected.clear();
        if (selected != null)
        {
            for (int index : selected)
            {
                // An index past the end of the list is ignored.
                if (index < quads.size())
                {
                    mSelected.add(quads.get(index));
                }
            }
        }
    }

    public void setCallback(Callback callback)
    {
        mCallback = callback;
    }

    @Override
    protected View createView()
    {
        final BaseActivity activity = getActivity();
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);

        Toolbar toolbar = new Toolbar(activity);
        toolbar.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        toolbar.setIncludeStatusBar(true);
        toolbar.setTitle(StringsLocalizer.Localize("Reorder"), StyleGuide.COLOR.PRIMARY);
        page.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toolbar.getDefaultHeight()));

        DrawableView closeBtn = DrawableView.createCloseButton(activity, StyleGuide.COLOR.PRIMARY);
        closeBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                performBack();
            }
        });
        toolbar.setLeftView(closeBtn);

        Label doneBtn = new Label(activity);
        doneBtn.setText(StringsLocalizer.Localize("Done"));
        doneBtn.setStyle(StyleGuide.Style.ITEM);
        doneBtn.setColor(StyleGuide.COLOR.PRIMARY);
        doneBtn.setGravity(Gravity.CENTER);
        doneBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onDone();
            }
        });
        toolbar.setRightView(doneBtn);

        Label hint = new Label(activity);
        hint.setText(StringsLocalizer.Localize("Press and hold a photo, then drag it to its new place"));
        hint.setColor(StyleGuide.COLOR.TEXT_SECONDARY);
        hint.setGravity(Gravity.CENTER);
        int padding = UIUtils.dpToPxi(8, activity);
        hint.setPadding(padding, padding, padding, padding);
        page.addView(hint, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        RecyclerView grid = new RecyclerView(activity);
        grid.setLayoutManager(new GridLayoutManager(activity, COLUMN_COUNT));
        mAdapter = new PhotosAdapter();
        grid.setAdapter(mAdapter);
        // No swipe directions are given, so the helper only drags, and a drag starts on a long
        // press.
        new ItemTouchHelper(new DragCallback()).attachToRecyclerView(grid);
        // A height of 0 with weight 1 gives the grid whatever height the toolbar and hint leave.
        page.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return page;
    }

    @Override
    public void afterPop()
    {
        super.afterPop();
        // The bitmaps are recycled only once the page has left the stack and no cell shows them.
        mBitmapLoader.recycleAllBitmaps();
    }

    private void onDone()
    {
        if (mCallback != null)
        {
            // The callback gets a copy, so it keeps a stable order whatever later happens to
            // mQuads.
            mCallback.onPhotosDropped(new ArrayList<>(mQuads));
        }
        getControllerStack().pop();
    }

    /**
     * Moves the photo at from to to, the others shifting over.
     */
    void movePhoto(int from, int to)
    {
        // Remove and reinsert shift the photos in between. For example, moving 0 to 2 in [A,B,C,D]
        // gives [B,C,D] and then [B,C,A,D].
        mQuads.add(to, mQuads.remove(from));
    }

    /**
     * After a marked photo is dropped, the other marked photos are moved right after it, in their
     * current order.
     */
    void gatherSelected(AnnotatedQuad dropped)
    {
        // Nothing is gathered when the dropped photo is unmarked or is the only marked one.
        if (!mSelected.contains(dropped) || mSelected.size() < 2)
        {
            return;
        }

        // The followers are collected in their current grid order, skipping the dropped photo
        // itself.
        List<AnnotatedQuad> followers = new ArrayList<>();
        for (AnnotatedQuad quad : mQuads)
        {
            if (quad != dropped && mSelected.contains(quad))
            {
                followers.add(quad);
            }
        }
        mQuads.removeAll(followers);
        // The index is found after the removal, since removing followers that stood before the
        // dropped photo shifts it left. For example, [A,B*,C,D*,E*] with D dropped first becomes
        // [A,C,D] and then [A,C,D,B,E].
        mQuads.addAll(mQuads.indexOf(dropped) + 1, followers);
    }

    private class DragCallback extends ItemTouchHelper.SimpleCallback
    {
        DragCallback()
        {
            super(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder from, @NonNull RecyclerView.ViewHolder to)
        {
            int fromIndex = from.getAdapterPosition();
            int toIndex = to.getAdapterPosition();
            // The model moves first, then the adapter is told of that same single move, so the
            // grid animates it and stays in step with mQuads.
            movePhoto(fromIndex, toIndex);
            mAdapter.notifyItemMoved(fromIndex, toIndex);
            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction)
        {
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder)
        {
            super.clearView(recyclerView, viewHolder);
            // A holder that is no longer bound gives a negative position, which the range check
            // skips.
            int index = viewHolder.getAdapterPosition();
            if (index >= 0 && index < mQuads.size())
            {
                // Gathering can move many photos at once, so the whole grid is refreshed instead
                // of single moves being reported; the refresh is posted to run after this callback
                // returns.
                gatherSelected(mQuads.get(index));
                recyclerView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    private class PhotosAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            Context context = parent.getContext();
            FrameLayout cell = new FrameLayout(context)
            {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
                {
                    // The width spec is passed as the height too, so each cell is square and one
                    // column wide.
                    super.onMeasure(widthMeasureSpec, widthMeasureSpec);
                }
            };
            // The 2 dp padding lets the cell's background show around the image as the marked
            // frame.
            int spacing = UIUtils.dpToPxi(2, context);
            cell.setPadding(spacing, spacing, spacing, spacing);
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackgroundColor(StyleGuide.COLOR.SEPARATOR);
            cell.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(cell)
            {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position)
        {
            final AnnotatedQuad quad = mQuads.get(position);
            FrameLayout cell = (FrameLayout) holder.itemView;
            ImageView image = (ImageView) cell.getChildAt(0);
            mBitmapLoader.load(quad.getExtractedThumbFile(), image);
            boolean selected = mSelected.contains(quad);
            // A marked photo shows a primary-coloured frame and a dimmed image.
            cell.setBackgroundColor(selected ? StyleGuide.COLOR.PRIMARY : Color.TRANSPARENT);
            image.setAlpha(selected ? 0.7f : 1f);
            cell.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // This toggles the mark: remove returns false only when the photo was not
                    // marked, in which case it is added.
                    if (!mSelected.remove(quad))
                    {
                        mSelected.add(quad);
                    }
                    // The holder's current position is used, not the position it was bound at,
                    // since drags may have moved it since binding.
                    notifyItemChanged(holder.getAdapterPosition());
                }
            });
        }

        @Override
        public int getItemCount()
        {
            return mQuads.size();
        }
    }
}
