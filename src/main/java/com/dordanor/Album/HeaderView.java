/*
 * A horizontal header bar: a sync indicator on the left, a flexible spacer, then six square icon
 * buttons pushed to the right end. Each button's click runs one ActionCallbacks method, but only
 * after setActionCallbacks has supplied a receiver. setSyncState forwards the album's state to the
 * indicator.
 */
package com.dordanor.Album;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.dordanor.Views.DrawableView;
import com.dordanor.Views.SyncIndicator;
import com.dordanor.Views.UIUtils;

/**
 * The bar above the album grid: the album's sync state on the left and the album actions on the
 * right (add photos, select, share, reorder, save, edit details).
 */
public class HeaderView extends LinearLayout
{
    /**
     * Each button is a 40dp square; with 8dp padding on every side, its icon gets 24dp (40 - 2 *
     * 8).
     */
    private static final int BUTTON_DP = 40;
    private static final int BUTTON_PADDING_DP = 8;

    public interface ActionCallbacks
    {
        void onSelectPhotos(boolean selectOn);

        void onTakePhoto();

        void onSharePhotos();

        void onPhotoReorder();

        void selectAllPhotos();

        void onEditDetails();

        void onSave();

        void onToolbarBack();
    }

    private final SyncIndicator mSyncIndicator;
    /**
     * This is null until setActionCallbacks runs. Until then, clicks do nothing because
     * addButton's listener checks it.
     */
    private ActionCallbacks mActionCallbacks;

    public HeaderView(Context context)
    {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = UIUtils.dpToPxi(8, context);
        setPadding(padding, 0, padding, 0);

        mSyncIndicator = new SyncIndicator(context);
        addView(mSyncIndicator);

        View space = new View(context);
        // The zero-width view with weight 1 takes all the free width, so the buttons added after
        // it sit at the right end.
        addView(space, new LayoutParams(0, 1, 1));

        // Buttons appear in the order they are added, from left to right: camera, select, share,
        // reorder, save, edit details.
        addButton("menu/camera", new Runnable()
        {
            @Override
            public void run()
            {
                mActionCallbacks.onTakePhoto();
            }
        });
        addButton("item/controllers/checkbox_select_all", new Runnable()
        {
            @Override
            public void run()
            {
                // The select button always asks to turn selection on.
                mActionCallbacks.onSelectPhotos(true);
            }
        });
        addButton("menu/share", new Runnable()
        {
            @Override
            public void run()
            {
                mActionCallbacks.onSharePhotos();
            }
        });
        addButton("menu/reorder", new Runnable()
        {
            @Override
            public void run()
            {
                mActionCallbacks.onPhotoReorder();
            }
        });
        addButton("menu/save", new Runnable()
        {
            @Override
            public void run()
            {
                mActionCallbacks.onSave();
            }
        });
        addButton("menu/edit_details", new Runnable()
        {
            @Override
            public void run()
            {
                mActionCallbacks.onEditDetails();
            }
        });
    }

    /**
     * Creates the padded icon button and adds it at a fixed square size. The action is wrapped so
     * it runs only once callbacks exist.
     */
    private void addButton(String icon, final Runnable action)
    {
        DrawableView button = DrawableView.createIconButton(getContext(), true, icon);
        int padding = UIUtils.dpToPxi(BUTTON_PADDING_DP, getContext());
        button.setPadding(padding, padding, padding, padding);
        button.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The runnables call mActionCallbacks without checking it themselves. This guard
                // keeps a click that comes before setActionCallbacks from failing.
                if (mActionCallbacks != null)
                {
                    action.run();
                }
            }
        });
        int size = UIUtils.dpToPxi(BUTTON_DP, getContext());
        addView(button, new LayoutParams(size, size));
    }

    public void setActionCallbacks(ActionCallbacks actionCallbacks)
    {
        mActionCallbacks = actionCallbacks;
    }

    public void setSyncState(SyncIndicator.State state, boolean animated)
    {
        mSyncIndicator.setState(state, animated);
    }
}
