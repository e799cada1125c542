/*
 * Wraps a RecyclerView that uses a grid layout manager and an inner adapter. The adapter lists an
 * optional header row, then the GridViewAdapter's cells, then an optional footer row. The header
 * and footer span every column, while each cell takes one; the grid has 5 columns on tablets and 3
 * otherwise. On bind, the header and footer views are moved into frame containers, after being
 * detached from any former parent. The recycler's scroll callbacks are passed to the listener with
 * the whole content's offset as scrollY.
 */
package com.dordanor.Views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordanor.Album.GridViewAdapter;

/**
 * A scrolling grid of the adapter's cells, with an optional header above them and an optional
 * footer below, both as wide as the grid. Its scroll-change listener gets the vertical scroll
 * position of the whole content.
 */
public class GridView extends FrameLayout
{
    /**
     * These are the inner adapter's view types, which the span lookup also uses to choose each
     * item's width.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_CELL = 1;
    private static final int TYPE_FOOTER = 2;

    private static final int PHONE_COLUMNS = 3;
    private static final int TABLET_COLUMNS = 5;

    private final RecyclerView mRecycler;
    private final int mColumnCount;
    private GridViewAdapter mAdapter;
    private View mHeaderView;
    private int mHeaderPadding;
    private View mFooterView;
    private OnScrollChangeListener mScrollChangeListener;

    public GridView(Context context)
    {
        super(context);
        // Chosen once here, since the field is final; it does not follow later size changes.
        mColumnCount = UIUtils.isTablet(context) ? TABLET_COLUMNS : PHONE_COLUMNS;

        mRecycler = new RecyclerView(context);
        final GridLayoutManager layoutManager = new GridLayoutManager(context, mColumnCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
        {
            @Override
            public int getSpanSize(int position)
            {
                // For example, with 3 columns, a header and 7 cells: position 0 spans 3, positions
                // 1 to 7 fill rows of 3, 3 and 1, and the footer starts its own full row.
                return mInnerAdapter.getItemViewType(position) == TYPE_CELL ? 1 : mColumnCount;
            }
        });
        mRecycler.setLayoutManager(layoutManager);
        mRecycler.setAdapter(mInnerAdapter);
        mRecycler.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy)
            {
                if (mScrollChangeListener != null)
                {
                    // This is the layout manager's computed offset of all content from its top,
                    // not the view's own scroll.
                    int scrollY = recyclerView.computeVerticalScrollOffset();
                    // The previous position is derived as scrollY minus dy. Both x values are
                    // always 0.
                    mScrollChangeListener.onScrollChange(GridView.this, 0, scrollY, 0, scrollY - dy);
                }
            }
        });
        addView(mRecycler, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(GridViewAdapter adapter)
    {
        mAdapter = adapter;
        reload();
    }

    /**
     * Rebinds every cell, the header and the footer.
     */
    public void reload()
    {
        mInnerAdapter.notifyDataSetChanged();
    }

    public int getColumnCount()
    {
        return mColumnCount;
    }

    public View getHeaderView()
    {
        return mHeaderView;
    }

    /**
     * padding is kept around the header; null removes it.
     */
    public void setHeaderView(View headerView, int padding)
    {
        // Unlike setFooterView, this does not reload, so the header appears or disappears only on
        // the next reload or setAdapter.
        mHeaderView = headerView;
        mHeaderPadding = padding;
    }

    public void setFooterView(View footerView)
    {
        mFooterView = footerView;
        reload();
    }

    /**
     * The view that holds the cells, header and footer.
     */
    public View getContentView()
    {
        return mRecycler;
    }

    /**
     * scrollY is the scroll position of the content from its top.
     */
    @Override
    public void setOnScrollChangeListener(OnScrollChangeListener listener)
    {
        mScrollChangeListener = listener;
    }

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> mInnerAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>()
    {
        private int headerCount()
        {
            return mHeaderView != null ? 1 : 0;
        }

        private int cellCount()
        {
            return mAdapter != null ? mAdapter.getCount() : 0;
        }

        @Override
        public int getItemCount()
        {
            // For example, a header, 10 cells and a footer give 12 items: the header at 0, cells
            // at 1 to 10, and the footer at 11.
            return headerCount() + cellCount() + (mFooterView != null ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position)
        {
            if (position < headerCount())
            {
                return TYPE_HEADER;
            }
            return position < headerCount() + cellCount() ? TYPE_CELL : TYPE_FOOTER;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            View view;
            if (viewType == TYPE_CELL)
            {
                // A cell type only occurs when an adapter is set, because cellCount is 0 without
                // one.
                view = mAdapter.createCell(parent);
            }
            else
            {
                view = new FrameLayout(parent.getContext());
            }
            // Every item fills the width of its span and wraps its content's height.
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(view)
            {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
        {
            int type = getItemViewType(position);
            if (type == TYPE_CELL)
            {
                // The cell index leaves out the header row, so with a header, position 1 binds
                // cell 0.
                mAdapter.bindCell(holder.itemView, position - headerCount());
                return;
            }

            FrameLayout container = (FrameLayout) holder.itemView;
            View content = type == TYPE_HEADER ? mHeaderView : mFooterView;
            // The content is already in this container, so there is nothing to move.
            if (content.getParent() == container)
            {
                return;
            }
            container.removeAllViews();
            // A view can have only one parent, so it is first taken out of a previous container or
            // other parent; adding it while still attached would throw.
            if (content.getParent() != null)
            {
                ((ViewGroup) content.getParent()).removeView(content);
            }
            // Only the header gets the padding given to setHeaderView; footer containers get none.
            int padding = type == TYPE_HEADER ? mHeaderPadding : 0;
            container.setPadding(padding, padding, padding, padding);
            container.addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    };
}
