/*
 * Shows a panel of action buttons for the current photo selection, or a centered "Select photos to
 * continue" label when the selection is empty. A PhotoSelector supplies the selection when a
 * button is clicked and is told when the grid's size settles. setActionItems swaps the item list,
 * turns the size change into adapter notifications and then waits on the RecyclerView's item
 * animator before calling onGridSizeChanged. In short mode the adapter shows at most two rows and
 * turns the last cell into a "More" button that expands the list; share mode shows every item and
 * keeps a share title. Static factories build the ready-made actions, and each listener receives
 * the selection at click time.
 */
package com.dordanor.Views;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dordanor.Account.AccountView;
import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.BaseMainActivity;
import com.dordanor.CollageController;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Core.Algo;
import com.dordanor.Metadata.Controllers.BaseController;
import com.dordanor.Metadata.Controllers.MultiPhotoDetailsController;
import com.dordanor.Metadata.Controllers.PhotoDetailsController;
import com.dordanor.SlideshowVideoController;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.MetadataUtils;
import com.dordanor.Utilities.PhotoUtils;
import com.dordanor.Utilities.ShareUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.base.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class ActionGridView extends RelativeLayout {
    /**
     * Padding in dp applied to all four sides of the title view; setTitleView converts it to
     * pixels.
     */
    private static final float TITLE_PAD_DP = 5.0f;

    private static final int DEFAULT_COL_COUNT = 3;
    /**
     * Kept beside the layout manager's span count because the adapter uses it for the short-mode
     * limit of two rows (mSpanCount * 2). setColumnCount updates both so they stay in step.
     */
    private int mSpanCount = DEFAULT_COL_COUNT;

    private Label mNoSelectionLabel;
    /**
     * Vertical container that holds the optional title at index 0 above the recycler. It is shown
     * only while the panel is enabled.
     */
    private LinearLayout mEnabledLayout;
    private View mTitleView;
    private RecyclerView mRecycler;
    /**
     * Backing list for the adapter. setActionItems refills it in place, so the adapter keeps
     * reading the same list object.
     */
    private List<ActionItem> mActionItems;
    /**
     * Read on every bind to choose item tints and the lock badge variant.
     */
    private boolean mEnabled;
    /**
     * Set by setShareMode. While true, the adapter shows every item with no "More" cell, and
     * setNumberOfSelectedItems rebuilds the share title.
     */
    private boolean isShareMode = false;

    private final PhotoSelector mPhotoSelector;

    /**
     * Contract with the host screen. getSelectedPhotos is read at click time and by setShareMode
     * and createActionGridView, onGridSizeChanged fires after the grid's animations settle, and
     * onDelete backs the delete action.
     */
    public interface PhotoSelector {
        List<AnnotatedQuad> getSelectedPhotos();

        void reload();

        void onSelectionChanged();

        void onGridSizeChanged();

        void onDelete(List<AnnotatedQuad> selectedPhotos);

        List<ActionItem> buildActionButtons();
    }

    /**
     * One button in the grid. mAllowDisable makes the button grey out while the panel is disabled
     * and require a non-empty selection on click. A non-null mLockType may show a lock badge.
     */
    public static class ActionItem {
        private final Drawable mDrawable;
        private final String mText;
        private boolean isNew = false;
        private final ActionItemClickListener mClickListener;
        private final AccountView.LockType mLockType;
        private final boolean mAllowDisable;

        public ActionItem(String text, Drawable drawable, ActionItemClickListener clickListener, AccountView.LockType lockType, boolean allowDisable) {
            mText = text;
            mDrawable = drawable;
            mLockType = lockType;
            mClickListener = clickListener;
            mAllowDisable = allowDisable;
        }

        /**
         * Shortcut for an item with no lock badge that still requires a selection (allowDisable is
         * true).
         */
        public ActionItem(String text, Drawable drawable, ActionItemClickListener clickListener) {
            this(text, drawable, clickListener, null, true);
        }

        /**
         * The "new" label appears the next time this item is bound.
         */
        public void showNewBadge() {
            isNew = true;
        }
    }

    /**
     * The instance methods check the selector for null, but createActionGridView reads the
     * selection directly and needs a non-null selector.
     */
    public ActionGridView(Context context, PhotoSelector photoSelector) {
        super(context);
        mPhotoSelector = photoSelector;
        init();
    }

    private void init() {
        // The label and mEnabledLayout overlap as children of this layout. setEnabled toggles them
        // with INVISIBLE rather than GONE, so the hidden one still takes part in measuring.
        mNoSelectionLabel = new Label(getContext());
        mNoSelectionLabel.setStyle(StyleGuide.Style.ITEM);
        mNoSelectionLabel.setColor(StyleGuide.COLOR.PRIMARY);
        mNoSelectionLabel.setText(StringsLocalizer.localize("Select photos to continue"));
        mNoSelectionLabel.setGravity(Gravity.CENTER);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(CENTER_IN_PARENT, RelativeLayout.TRUE);
        addView(mNoSelectionLabel, lp);

        mEnabledLayout = new LinearLayout(getContext());
        mEnabledLayout.setOrientation(LinearLayout.VERTICAL);
        addView(mEnabledLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        int padSize = UIUtils.dpToPxi(10, getContext());
        setPadding(padSize, padSize, padSize, padSize);

        mRecycler = new RecyclerView(getContext());
        mRecycler.suppressLayout(true);
        GridLayoutManager layout = new GridLayoutManager(getContext(), DEFAULT_COL_COUNT) {
            // The grid never scrolls on its own
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        mRecycler.setLayoutManager(layout);
        mEnabledLayout.addView(mRecycler, 0, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        Adapter adapter = new Adapter();
        // Ids are the item positions (see getItemId), so an id follows the slot, not the action.
        adapter.setHasStableIds(true);
        mRecycler.setAdapter(adapter);
        mActionItems = new ArrayList<>();

        // The appear and disappear animators are cleared, so only the change animations run when
        // children resize, such as a title swap or the grid gaining rows. They last 600 ms.
        LayoutTransition layoutTransition = new LayoutTransition();
        layoutTransition.setAnimator(LayoutTransition.APPEARING, null);
        layoutTransition.setAnimator(LayoutTransition.DISAPPEARING, null);
        layoutTransition.setDuration(600);
        setLayoutTransition(layoutTransition);
    }

    /**
     * Rebinds every cell so tints, "new" labels and lock badges match the current state.
     */
    public void refresh() {
        if (mRecycler != null) {
            Adapter adapter = (Adapter) mRecycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Updates both the field and the layout manager, so the short-mode limit follows the column
     * count. For example, 4 columns allow 8 cells.
     */
    public void setColumnCount(int columnCount) {
        mSpanCount = columnCount;
        ((GridLayoutManager) Objects.requireNonNull(mRecycler.getLayoutManager())).setSpanCount(mSpanCount);
    }

    /**
     * Passing the current title does nothing. Passing null removes the title. A new title is
     * always inserted at index 0, above the recycler.
     */
    private void setTitleView(View titleView) {
        if (mTitleView != titleView) {
            if (mTitleView != null) {
                mEnabledLayout.removeView(mTitleView);
            }

            mTitleView = titleView;
            int titlePad= UIUtils.dpToPxi(TITLE_PAD_DP, getContext());
            if (titleView != null) {
                mTitleView.setPadding(titlePad, titlePad, titlePad, titlePad);
                mEnabledLayout.addView(mTitleView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }

            requestLayout();
        }
    }

    /**
     * Share mode with no share provider.
     */
    public void setShareMode(BaseMainActivity activity, final boolean withExternal, final boolean isVideos) {
        setShareMode(activity, null, withExternal, isVideos);
    }

    /**
     * Replaces the items with the share actions, then marks share mode and builds a title for the
     * current selection count. The count stays 0 when there is no selector.
     */
    public void setShareMode(final BaseMainActivity activity, ShareUtils.ShareProvider provider, final boolean withExternal, final boolean isVideos) {
        setActionItems(ShareUtils.createShareActionItems(activity, null, provider, withExternal, isVideos));
        isShareMode = true;
        int selectedPhotoCount = 0;
        if (mPhotoSelector != null) {
            final List<AnnotatedQuad> selection = mPhotoSelector.getSelectedPhotos();
            selectedPhotoCount = selection.size();
        }
        setTitleView(ShareUtils.getShareTitleView(provider, getContext(), selectedPhotoCount));
    }

    public void setActionItems(List<ActionItem> actionItems) {
        setActionItems(actionItems, false);
    }

    /**
     * Diffs only the counts. Going from 4 to 7 items changes positions 0-3 and inserts 3 items at
     * 4. Going from 7 to 4 removes 3 items from 4 and then changes positions 0-3. The one-argument
     * overload passes false, so the full list shows; the adapter's default of true applies only
     * before the first call.
     */
    public void setActionItems(List<ActionItem> actionItems, boolean isShortMode) {
        // The old size must be read before the list is cleared, because the notifications are
        // computed from it.
        int oldSize = mActionItems.size();
        int newSize = actionItems.size();

        mActionItems.clear();
        mActionItems.addAll(actionItems);

        Adapter adapter = (Adapter) mRecycler.getAdapter();
        if (adapter == null) return;

        adapter.isShortMode = isShortMode;
        if (oldSize < newSize) {
            adapter.notifyItemRangeChanged(0, oldSize);
            adapter.notifyItemRangeInserted(oldSize, actionItems.size() - oldSize);
        } else {
            adapter.notifyItemRangeRemoved(newSize, oldSize - newSize);
            adapter.notifyItemRangeChanged(0, newSize);
        }

        requestLayout();
        // Posting the check lets the recycler process the notifications and start its item
        // animations first. onGridSizeChanged then fires after the new size is reached, not
        // before.
        new Handler().post(waitForAnimationsToFinishRunnable);
    }

    public void setNumberOfSelectedItems(int numSelected) {
        setNumberOfSelectedItems(null, numSelected);
    }

    /**
     * A count of zero disables the panel and shows the no-selection label. In share mode the title
     * is rebuilt with the new count.
     */
    public void setNumberOfSelectedItems(ShareUtils.ShareProvider provider, int numSelected) {
        setEnabled(numSelected != 0);

        if (isShareMode) {
            setTitleView(ShareUtils.getShareTitleView(provider, getContext(), numSelected));
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
        if (mRecycler.getAdapter() != null)
            mRecycler.getAdapter().notifyDataSetChanged();

        mEnabledLayout.setVisibility(enabled ? VISIBLE : INVISIBLE);
        mNoSelectionLabel.setVisibility(enabled ? INVISIBLE : VISIBLE);
    }

    /**
     * Shared by setActionItems, the "More" click and the animator listener, so every path ends in
     * the same check.
     */
    private final Runnable waitForAnimationsToFinishRunnable = new Runnable() {
        @Override
        public void run() {
            waitForAnimationsToFinish();
        }
    };

    /**
     * Reposts the check instead of finishing directly, so animations started in the meantime are
     * also waited for before onGridSizeChanged.
     */
    private final RecyclerView.ItemAnimator.ItemAnimatorFinishedListener animationFinishedListener = new RecyclerView.ItemAnimator.ItemAnimatorFinishedListener() {
        @Override
        public void onAnimationsFinished() {
            new Handler().post(waitForAnimationsToFinishRunnable);
        }
    };

    /**
     * RecyclerView's ItemAnimator.isRunning(listener) calls the listener when the running
     * animations end, or at once if none are running. The loop is: check, register, post on
     * finish, check again, and finish once the recycler is no longer animating.
     */
    private void waitForAnimationsToFinish() {
        if (mRecycler.isAnimating() && mRecycler.getItemAnimator() != null) {
            mRecycler.getItemAnimator().isRunning(animationFinishedListener);
        } else {
            onRecyclerViewAnimationsFinished();
        }
    }

    private void onRecyclerViewAnimationsFinished() {
        if (mPhotoSelector != null) {
            mPhotoSelector.onGridSizeChanged();
        }
    }

    /**
     * Receives the selection as read at click time. It may be null when there is no selector and
     * the item does not require a selection.
     */
    public interface ActionItemClickListener {
        void performAction(List<AnnotatedQuad> selectedPhotos);
    }

    /**
     * Holds the views of one action_item cell. mCanDisable is copied from the item on each regular
     * bind.
     */
    private class ActionItemViewHolder extends RecyclerView.ViewHolder {
        private final Label mText;
        private final ImageView mIcon;
        private final ImageView mBadge;
        private final Label mLabelNew;
        private boolean mCanDisable;

        public ActionItemViewHolder(View itemView) {
            super(itemView);

            mText = itemView.findViewById(R.id.text);
            mIcon = itemView.findViewById(R.id.icon);
            mBadge = itemView.findViewById(R.id.badge);
            mLabelNew = itemView.findViewById(R.id.lbl_new);
        }

        /**
         * An item that cannot be disabled gets a transparent filter, so its icon keeps its own
         * colors and its text color is not touched. Other items switch icon and text between the
         * primary and secondary colors.
         */
        public void setEnabled(boolean enabled) {
            if (!mCanDisable) {
                mIcon.setColorFilter(Color.TRANSPARENT);
            } else {
                if (enabled) {
                    mIcon.setColorFilter(StyleGuide.COLOR.PRIMARY);
                    mText.setColor(StyleGuide.COLOR.TEXT_BODY);
                } else {
                    mIcon.setColorFilter(StyleGuide.COLOR.TEXT_SECONDARY);
                    mText.setColor(StyleGuide.COLOR.TEXT_SECONDARY);
                }
            }
        }

        /**
         * The badge shows only when the item has a lock type and AccountView.checkLocks reports it
         * as locked. The icon variant follows the panel's enabled state.
         */
        public void updateLockBadge(AccountView.LockType lockType) {
            if (lockType != null && AccountView.checkLocks(lockType, getContext())) {
                mBadge.setVisibility(VISIBLE);
                mBadge.setImageDrawable(IconFactory.getIconDrawable(mEnabled ? "action/lock_circle_menu" : "action/lock_circle_disabled"));
            } else {
                mBadge.setVisibility(GONE);
            }
        }
    }

    private class Adapter extends RecyclerView.Adapter<ActionGridView.ActionItemViewHolder> {
        LayoutInflater mInflater = LayoutInflater.from(getContext());
        /**
         * Overwritten by each setActionItems call and cleared for good by the "More" button.
         */
        private boolean isShortMode = true;

        @Override
        public ActionItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View recyclerViewItem = mInflater.inflate(R.layout.action_item, parent, false);
            return new ActionItemViewHolder(recyclerViewItem);
        }

        @Override
        public void onBindViewHolder(@NonNull final ActionItemViewHolder holder, final int position) {
            // With 3 columns the limit is 6. With 9 items in short mode only 6 cells exist, so
            // position 5 becomes "More" and positions 0-4 show real items.
            int totalCountForShortMode = mSpanCount * 2;
            if (!isShareMode && isShortMode && mActionItems.size() > totalCountForShortMode && position == totalCountForShortMode - 1) {
                holder.mText.setText(StringsLocalizer.localize("More"));
                holder.mIcon.setImageDrawable(IconFactory.getIconDrawable("menu/share/more_share"));
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With 9 items and 3 columns, this rebinds position 5 as the sixth real
                        // item and inserts the 3 remaining items at positions 6-8. It then waits
                        // for the animations before reporting the size change.
                        isShortMode = false;

                        notifyItemChanged(totalCountForShortMode - 1);
                        notifyItemRangeInserted(totalCountForShortMode, mActionItems.size() - totalCountForShortMode);

                        new Handler().post(waitForAnimationsToFinishRunnable);
                    }
                });
                holder.setEnabled(mEnabled);
            } else {
                // The click listener captures the item rather than the position, so the position
                // of a recycled cell cannot point the click at the wrong action.
                final ActionItem item = mActionItems.get(position);
                holder.mCanDisable = item.mAllowDisable;
                holder.mText.setText(item.mText);
                holder.mIcon.setImageDrawable(item.mDrawable);
                holder.mLabelNew.setVisibility(item.isNew ? VISIBLE : GONE);
                holder.updateLockBadge(item.mLockType);
                holder.setEnabled(mEnabled);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onItemClicked(item);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // Returns the full count in share mode, after expansion, or when the items fit in two
            // rows. Otherwise it caps the count at two rows. For example, 10 items with 3 columns
            // give 6.
            int itemCount = mActionItems != null ? mActionItems.size() : 0;
            if (isShareMode || !isShortMode || itemCount <= mSpanCount * 2) return itemCount;
            return mSpanCount * 2;
        }

        @Override
        public long getItemId(int position) {
            // the position doubles as the stable id
            return position;
        }
    }

    /**
     * Items that allow disabling need a non-empty selection and show an alert otherwise. Items
     * created with allowDisable false run their listener even with a null or empty selection.
     */
    private void onItemClicked(final ActionItem item) {
        List<AnnotatedQuad> selection = null;
        if (mPhotoSelector != null) {
            selection = mPhotoSelector.getSelectedPhotos();
        }
        if (item.mAllowDisable && (selection == null || selection.size() == 0)) {
            showNoSelectionAlert();
            return;
        }

        // now just perform the action
        if (item.mClickListener != null) {
            item.mClickListener.performAction(selection);
        }
    }

    private static void showNoSelectionAlert() {
        PopupMessageController.showAutoDisappearingMessage(BaseActivity.getCurrentActivity(), null, "Select photos to continue");
    }

    /**
     * Builds the standard panel: a "Choose an action" title, the background drawable, and
     * FrameLayout params that pin it to the bottom of its parent. The initial enabled state comes
     * from the current selection size, which is why the selector must not be null here.
     */
    public static ActionGridView createActionGridView(Context context, PhotoSelector selector) {
        ActionGridView actionGridView = new ActionGridView(context, selector);
        Label titleView = new Label(context);
        titleView.setText(StringsLocalizer.localize("Choose an action"));
        titleView.setGravity(Gravity.CENTER);
        titleView.setStyle(StyleGuide.Style.ITEM);
        titleView.setColor(StyleGuide.COLOR.PRIMARY);
        actionGridView.setTitleView(titleView);
        actionGridView.setBackgroundResource(R.drawable.action_grid_bg);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM;
        actionGridView.setLayoutParams(layoutParams);
        actionGridView.setNumberOfSelectedItems(selector.getSelectedPhotos().size());
        return actionGridView;
    }

    public static ActionItem createActionItem(String text, String icon, ActionItemClickListener clickListener) {
        return createActionItem(text, icon, clickListener, null, true);
    }

    /**
     * Names ending in ".png" are loaded instead as drawable resources by name with the extension
     * stripped. For example, "menu_invite.png" looks up "menu_invite", and that drawable replaces
     * the IconFactory result.
     */
    public static ActionItem createActionItem(String text, String icon, ActionItemClickListener clickListener, AccountView.LockType lockType, boolean allowDisable) {
        Drawable drawable = IconFactory.getIconDrawable(icon);
        if (icon.endsWith(".png")) {
            int drawableId = AssetsUtils.getDrawableIdFromName(icon.replace(".png", ""));
            drawable = AppCompatResources.getDrawable(Application.get(), drawableId);
        }
        return new ActionItem(StringsLocalizer.Localize(text), drawable, clickListener, lockType, allowDisable);
    }

    // Prepared actions
    public static ActionItem createSaveAction(final BaseMainActivity activity) {
        // A locked save opens the account screen instead of saving the photos.
        return new ActionItem(StringsLocalizer.Localize("Save"), IconFactory.getIconDrawable("menu/save"), new ActionItemClickListener() {
            @Override
            public void performAction(List<AnnotatedQuad> selectedPhotos) {
                if (AccountView.checkLocks(AccountView.LockType.SAVE, activity)) {
                    activity.gotoAccountController("CAMERAROLL", true);
                } else {
                    PhotoUtils.savePhotos(activity, selectedPhotos);
                }
            }
        }, AccountView.LockType.SAVE, true);
    }

    /**
     * Needs the grid instance, because an unlocked share switches that same grid into share mode
     * without external targets and with videos enabled.
     */
    public static ActionItem createShareAction(final BaseMainActivity activity, final ActionGridView actionGridView) {
        return createActionItem("Share", "menu/share", new ActionItemClickListener() {
            @Override
            public void performAction(List<AnnotatedQuad> selectedPhotos) {
                if (AccountView.checkLocks(AccountView.LockType.SHARE, activity)) {
                    activity.gotoAccountController("SHARE", true);
                } else {
                    actionGridView.setShareMode(activity, false, true);
                }
            }
        }, AccountView.LockType.SHARE, true);
    }

    /**
     * One photo edits a copy of its own metadata with its thumbnail. Several photos pass their
     * metadata and thumbnail files as the "Models" and "Thumbs" arrays of one model. modelCopy
     * snapshots the model after setModel so the edit can be compared on close.
     */
    public static ActionItem createEditDetailsAction(final BaseMainActivity activity) {
        return new ActionItem(StringsLocalizer.Localize("Edit"), IconFactory.getIconDrawable("menu/edit_details"), new ActionItemClickListener() {
            @Override
            public void performAction(final List<AnnotatedQuad> photos) {
                final NSDictionary model = new NSDictionary();
                final NSDictionary modelCopy = new NSDictionary();

                boolean isSinglePhoto = photos.size() == 1;
                final PhotoDetailsController controller;
                if (isSinglePhoto) {
                    AnnotatedQuad quad = photos.get(0);
                    model.putAll(quad.getMetadata());

                    PhotoDetailsController singleController = new PhotoDetailsController();
                    singleController.show(activity.getSupportFragmentManager(), "DETAILS");
                    Bitmap thumbnail = Algo.loadBitmap(quad.getExtractedThumbFile());
                    singleController.setPhoto(activity, thumbnail);
                    controller = singleController;
                } else {
                    MultiPhotoDetailsController multiController = new MultiPhotoDetailsController();
                    multiController.show(activity.getSupportFragmentManager(), "DETAILS");
                    controller = multiController;

                    // Models as an array
                    final NSArray nsModels = new NSArray(photos.size());
                    final NSArray nsThumbs = new NSArray(photos.size());
                    for (int i = 0; i < photos.size(); i++) {
                        nsModels.setValue(i, photos.get(i).getMetadata());
                        nsThumbs.setValue(i, photos.get(i).getExtractedThumbFile());
                    }
                    model.put("Models", nsModels);
                    model.put("Thumbs", nsThumbs);
                }
                controller.setModel(model, false);
                modelCopy.putAll(model);

                // save the edited details once the controller is popped
                BaseController.AfterPopListener afterPopListener = new BaseController.AfterPopListener() {
                    @Override
                    public void onAfterPop() {
                        try {
                            model.remove("Models");
                            model.remove("Thumbs");
                            //compare metadata
                            boolean changed;
                            if (isSinglePhoto) //single
                                changed = !MetadataUtils.isEqual(model, modelCopy);
                            else
                                changed = !model.isEmpty();

                            if (changed) {
                                for (AnnotatedQuad quad : photos) {
                                    List<AnnotatedQuad> quads = new ArrayList<>();
                                    // The quad file is re-read for each photo, and only the entry
                                    // at this photo's inner index is updated before the whole file
                                    // is rewritten. This keeps the other entries as stored, and a
                                    // file shared by two selected photos keeps the first photo's
                                    // write when the second is applied.
                                    AnnotatedQuad.quadsFromFile(new File(quad.getQuadFile()), quads, null);
                                    quads.get(quad.getInnerPhotoIndex()).getMetadata().putAll(model);
                                    quad.getMetadata().putAll(model);
                                    AnnotatedQuad.saveQuadsToFile(new File(quad.getQuadFile()), quads);
                                }
                                PopupMessageController.showAutoDisappearingMessage(activity, "main/done", "Details saved");
                            }
                        } catch (Exception e) {
                            // Photos already written stay changed; the user is told the details
                            // were not saved.
                            Log.d("ActionGridView", e.toString());
                            PopupMessageController.showAutoDisappearingMessage(activity, "main/error", "Not saved");
                        }
                    }

                };

                controller.setAfterPopupListener(afterPopListener);
            }
        });
    }

    /**
     * File paths are collected before the count check. Outside 2-6 photos a dialog explains the
     * range and nothing else happens.
     */
    public static ActionItem createCollageAction(final BaseMainActivity activity) {
        return new ActionItem(StringsLocalizer.Localize("Collage"), IconFactory.getIconDrawable("menu/share/collage_share"), new ActionItemClickListener() {
            @Override
            public void performAction(List<AnnotatedQuad> selectedPhotos) {
                List<String> selectedPhotoStrings = new LinkedList<>();
                for (AnnotatedQuad quad : selectedPhotos) {
                    selectedPhotoStrings.add(quad.getExtractedFile());
                }
                if (selectedPhotos.size() < 2 || selectedPhotos.size() > 6) {
                    String action = "main/collage";
                    String title = "Photo collage";
                    String message = String.format(StringsLocalizer.Localize("Please select %d-%d photos for collages"), 2, 6);
                    PopupMessageDialogFragment.show(activity.getSupportFragmentManager(), "DIALOG", action, title, message, null, "Close", null);
                    return;
                }
                CollageController.afterCollagePhotoSelect(activity, selectedPhotoStrings);
            }
        });
    }

    /**
     * Only 5-100 photos are accepted. A locked account may still make slideshows of up to 20
     * photos; above 20 it is sent to the account screen.
     */
    public static ActionItem createVideoSlideshowAction(final BaseMainActivity activity) {
        return new ActionItem(StringsLocalizer.Localize("Video"), IconFactory.getIconDrawable("menu/share/video_share"), new ActionItemClickListener() {
            @Override
            public void performAction(List<AnnotatedQuad> selectedPhotos) {
                List<String> selectedPhotoStrings = new LinkedList<String>();
                for (AnnotatedQuad quad : selectedPhotos) {
                    selectedPhotoStrings.add(quad.getExtractedFile());
                }
                if (selectedPhotos.size() < 5
                        || selectedPhotos.size() > 100) {
                    PopupMessageController.show(activity, "main/movie", "Video slideshow",
                            String.format(StringsLocalizer.Localize("Please select %d-%d photos for video slideshows"),
                                    5,
                                    100), null, "Close", null);
                    return;
                }

                boolean isLocked = AccountView.checkLocks(AccountView.LockType.SLIDESHOW, activity);
                if (isLocked && selectedPhotos.size() > 20)
                    activity.gotoAccountController("SLIDESHOW", true);
                else {
                    SlideshowVideoController.createSlideshow(activity, selectedPhotoStrings);
                }
            }
        });
    }

    /**
     * Hands the selection to the host. The item keeps allowDisable true, so an empty selection
     * shows the alert instead.
     */
    public static ActionItem createDeleteAction(final PhotoSelector selector) {
        return new ActionItem(StringsLocalizer.Localize("Delete"),
                IconFactory.getIconDrawable("menu/delete"),
                new ActionItemClickListener() {
                    @Override
                    public void performAction(List<AnnotatedQuad> selectedPhotos) {
                        selector.onDelete(selectedPhotos);
                    }
                });
    }

    /**
     * Opens a deep link and ignores the selection. It is built with the default allowDisable, so
     * it still needs a selection, and it carries the "new" label.
     */
    public static ActionItem createInviteAction(final Activity activity) {
        ActionItem action = createActionItem("Invite", "menu_invite.png", new ActionItemClickListener() {
            @Override
            public void performAction(List<AnnotatedQuad> selectedPhotos) {
                Application.get().startDeepLink(activity, "dordanor://familyshare?SHARE");
            }
        });
        action.showNewBadge();

        return action;
    }
}
