package com.dordanor.Album;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.dordanor.Views.ActionGridView;
import com.dordanor.Views.ConfirmBar;
import com.dordanor.Views.GridView;

/**
 * The album screen's content below the toolbar: the header bar, the photo grid and, in select
 * mode, a bottom panel with either the action grid or a confirm bar. A spinner covers the grid
 * while the album loads.
 */
public class AlbumView extends FrameLayout
{
    private HeaderView mHeaderView;
    private GridView mGridView;
    private FrameLayout mBottomPanel;
    private ActionGridView mActionGridView;
    private ConfirmBar mConfirmBar;
    private ProgressBar mLoadingView;
    private HeaderView.ActionCallbacks mActionCallbacks;

    public AlbumView(Context context)
    {
        super(context);
    }

    public AlbumView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Builds the content; called once, after the view is inflated.
     */
    public void init()
    {
        Context context = getContext();
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        addView(column, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mHeaderView = new HeaderView(context);
        column.addView(mHeaderView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mGridView = new GridView(context);
        column.addView(mGridView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        mBottomPanel = new FrameLayout(context);
        mBottomPanel.setVisibility(GONE);
        column.addView(mBottomPanel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mConfirmBar = new ConfirmBar(context);

        mLoadingView = new ProgressBar(context);
        mLoadingView.setVisibility(GONE);
        addView(mLoadingView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setActionCallbacks(HeaderView.ActionCallbacks actionCallbacks)
    {
        mActionCallbacks = actionCallbacks;
        mHeaderView.setActionCallbacks(actionCallbacks);
    }

    public GridView getGridView()
    {
        return mGridView;
    }

    public HeaderView getHeaderView()
    {
        return mHeaderView;
    }

    public void showLoadingView(boolean show)
    {
        mLoadingView.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * Lock badges on the actions follow the account's current state.
     */
    public void refreshLocks()
    {
        if (mActionGridView != null)
        {
            mActionGridView.refresh();
        }
    }

    /**
     * Select mode shows the action grid with the selector's actions under the photos.
     */
    public void onSelectPhotos(boolean selectOn, ActionGridView.PhotoSelector selector)
    {
        if (!selectOn)
        {
            showBottomPanel(null);
            return;
        }

        if (mActionGridView == null)
        {
            mActionGridView = ActionGridView.createActionGridView(getContext(), selector);
        }
        mActionGridView.setActionItems(selector.buildActionButtons());
        showBottomPanel(mActionGridView);
    }

    /**
     * Select mode with a confirm bar ("Delete 3 photos") instead of the action grid.
     */
    public void setConfirmModeSelection(ConfirmBar.ConfirmActionProvider provider)
    {
        mConfirmBar.setConfirmActionProvider(provider);
        mConfirmBar.setNumberOfSelectedItems(0);
        showBottomPanel(mConfirmBar);
    }

    public ActionGridView getActionGridView()
    {
        return mActionGridView;
    }

    public void setNumberOfSelectedItems(int count)
    {
        if (mActionGridView != null)
        {
            mActionGridView.setNumberOfSelectedItems(count);
        }
        mConfirmBar.setNumberOfSelectedItems(count);
    }

    /**
     * Closes the bottom panel if it is open; returns whether it was.
     */
    public boolean onBackPressed()
    {
        if (mBottomPanel.getVisibility() != VISIBLE)
        {
            return false;
        }
        if (mActionCallbacks != null)
        {
            mActionCallbacks.onSelectPhotos(false);
        }
        showBottomPanel(null);
        return true;
    }

    private void showBottomPanel(View content)
    {
        mBottomPanel.removeAllViews();
        if (content == null)
        {
            mBottomPanel.setVisibility(GONE);
            return;
        }
        if (content.getParent() != null)
        {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        mBottomPanel.addView(content);
        mBottomPanel.setVisibility(VISIBLE);
    }
}
