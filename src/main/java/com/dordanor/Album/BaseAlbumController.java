/*
 * Loads one album directory into a photo grid and lets the user select photos to save, share,
 * reorder or delete them, with subclasses supplying the left toolbar button, the options handler
 * and the saved popup. reloadAlbum parses the directory through a Promise and, on success, hands
 * off to afterAlbumLoaded, which refreshes the adapter, selection count, grid, details and sync
 * state. onSelectPhotos switches the toolbar and the grid between normal and selection mode.
 * Broadcast receivers registered in beforePush and removed in beforePop keep the sync indicator,
 * lock state and content current. Deleting goes through a confirmation dialog or, for larger
 * batches, a survey of memo dialogs before files are removed and the album is fixed and reloaded.
 */
package com.dordanor.Album;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordanor.Account.AccountView;
import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.BaseMainActivity;
import com.dordanor.CameraNew.CameraXActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.Controller;
import com.dordanor.ControllerStack;
import com.dordanor.LoadingScreen.LoadingController;
import com.dordanor.LoadingScreen.LoadingFragment;
import com.dordanor.MultiSelect.DragAndDropSelectionController;
import com.dordanor.SingleShot.ExtractedPhotoController;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.PhotoUtils;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.ShareUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Utilities.Utils;
import com.dordanor.Views.ActionGridView;
import com.dordanor.Views.ConfirmBar;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.GridView;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.SyncIndicator;
import com.dordanor.Views.Toolbar;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as both the grid adapter's photo selector and the album view's header callback target, so
 * selection changes and header actions all come back to this controller.
 */
public abstract class BaseAlbumController extends Controller implements ActionGridView.PhotoSelector, HeaderView.ActionCallbacks
{
    public static final int MIN_TILES = 6;

    /**
     * Outside the mini app, deleting this many photos or more shows the delete survey first; for
     * example 4 photos go straight to the confirmation dialog, while 5 show the survey.
     */
    protected static final int LARGE_DELETE_THRESHOLD = 5;
    protected static final int BIG_ALBUM_THRESHOLD = 10;

    /**
     * Album directory; its file name is the key looked up in the cloud upload status, and if it no
     * longer exists updateSyncState pops the stack to index 0.
     */
    protected File mAlbumPath;
    /**
     * Photos of the last loaded album, in the order handed to the adapter; the adapter's selected
     * indexes are resolved against this list, so the two must stay in step.
     */
    protected List<AnnotatedQuad>  mAnnotatedQuads;
    protected Album mAlbum;
    protected AlbumView mAlbumView;
    protected GridViewAdapter mAdapter;
    /**
     * Photo count from the first successful load only, because it is set while mAlbum is still
     * null and never again.
     */
    protected int mInitialAlbumPhotoCount;

    /**
     * Set by markReloadNeeded and consumed in willAppear when another controller pops back to this
     * one, forcing a single grid reload.
     */
    private boolean shouldReload = false;
    /**
     * Cleared only when the rate-us popup actually shows, so willAppear tries again on each
     * appearance until it does.
     */
    protected boolean shouldShowStartingPopups = true;

    /**
     * Created with back disabled; updateSyncState dismisses it once the album is no longer
     * syncing, but only while it is attached.
     */
    private final LoadingFragment mLoadingFragment;
    protected boolean isSelectMode = false;
    /**
     * Registered in beforePush for four cloud uploader actions, each of which triggers an animated
     * sync state refresh.
     */
    private final SyncListener mSyncListener = new SyncListener(this);

    protected Toolbar mToolbar;
    private DrawableView mBackBtn;
    protected List<View> mToolbarRightViews;
    private DrawableView mCloseBtn;
    private DrawableView mSelectAllBtn;

    /**
     * The no-argument Handler binds to the looper of the constructing thread, so the work that
     * updateSyncState posts runs there.
     */
    private final Handler mHandler = new Handler();
    /**
     * Newest album load; each later reload is chained after it and afterPop cancels it.
     */
    private Promise<Album> mAlbumPromise;

    /**
     * Registered only in openCamera. On the camera-done broadcast it reloads from disk, shows the
     * saved popup and unregisters itself, so each camera launch gets at most one callback.
     * beforePop also unregisters it, which covers a pop that happens before the broadcast arrives.
     */
    private final BroadcastReceiver mCameraDoneReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            reloadAlbum(null);
            showAlbumSavedPopup(false);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this);
        }
    };

    /**
     * Handles the refresh_album action registered in beforePush by reloading the album from disk,
     * not just redrawing the grid.
     */
    private final BroadcastReceiver mAlbumReloadListener = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d("BaseAlbumController", "Refreshing album content");
            reloadAlbum(null);
        }
    };

    private final BroadcastReceiver mRefreshLocksReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The lock refresh needs the album view, so the receiver does nothing when the view is
            // not set.
            if (mAlbumView != null)
            {
                mAlbumView.refreshLocks();
            }
        }
    };

    /**
     * The adapter is created and wired to this controller before getView() is called, and
     * createView attaches this same mAdapter to the grid.
     */
    public BaseAlbumController(BaseActivity activity, File albumPath)
    {
        super(activity);

        mAlbumPath = albumPath;
        mLoadingFragment = new LoadingFragment();
        mLoadingFragment.setBackDisabled(true);
        mLoadingFragment.setText(StringsLocalizer.Localize("Restoring album..."));
        mAdapter = new GridViewAdapter(activity);
        mAdapter.setAlbumController(this);
        mAdapter.setPhotoSelector(this);
        setStatusBarColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        setToolbarVisible(false);
        getView();
    }

    /**
     * Inflates single_album and prepares two toolbar configurations that onSelectPhotos swaps
     * between: the back button with the right views for normal mode, and the close and select-all
     * buttons for selection mode.
     */
    @Override
    public View createView()
    {
        BaseActivity activity = getActivity();
        LayoutInflater inflater = LayoutInflater.from(activity);
        LinearLayout albumWrapper = (LinearLayout) inflater.inflate(R.layout.single_album, null, false);

        mToolbar = albumWrapper.findViewById(R.id.toolbar);
        mToolbar.setDefaultPadding();
        mToolbar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // swallow toolbar clicks
            }
        });
        mToolbar.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        mToolbar.setElevation(0);
        mToolbar.setIncludeStatusBar(true);
        mToolbar.getLayoutParams().height = mToolbar.getDefaultHeight();

        mBackBtn = createToolBarLeftButton();
        mToolbar.setLeftView(mBackBtn);

        mCloseBtn = DrawableView.createCloseButton(activity, StyleGuide.COLOR.PRIMARY);
        mCloseBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onSelectPhotos(false);
            }
        });


        // Is null in read-only mode, in which case setRightViews receives null both here and when
        // selection mode ends.
        mToolbarRightViews = createToolbarRightButtons();
        mToolbar.setRightViews(mToolbarRightViews);

        mSelectAllBtn = DrawableView.createWithIcon(activity, "item/controllers/checkbox_select_all", StyleGuide.COLOR.PRIMARY);
        mSelectAllBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                selectAllPhotos();
            }
        });

        mAlbumView = albumWrapper.findViewById(R.id.album_view);
        // The album view is initialised before its callbacks and adapter are set, and it must be
        // ready before any reloadAlbum call, which shows its loading view.
        mAlbumView.init();
        mAlbumView.setActionCallbacks(this);
        mAlbumView.getGridView().setAdapter(mAdapter);



        return albumWrapper;
    }

    public Album getAlbum()
    {
        return mAlbum;
    }

    protected GridView getGridView()
    {
        return mAlbumView.getGridView();
    }

    protected HeaderView getHeaderView()
    {
        return mAlbumView.getHeaderView();
    }

    @Override
    public void onGridSizeChanged() {

    }

    @Override
    public void onResume()
    {
        super.onResume();

        mAlbumView.refreshLocks();
    }

    @Override
    public void willAppear()
    {
        super.willAppear();

        getView().setTranslationX(0);
        GridView gridView = getGridView();
        // The thumbnail short axis is the window width divided by the column count plus one; for
        // example, a 1080 px wide window with 3 columns gives 1080 / 4 = 270 px.
        int maxAxisSize = getWindowLayout().getWidth();
        mAdapter.getBitmapLoader().setShortAxisSize(maxAxisSize / (gridView.getColumnCount() + 1));

        // When another controller pops back to this one, only the grid is reloaded: after an
        // ExtractedPhotoController, which also refreshes details, or when a reload was flagged.
        // Any other appearance loads the album again from disk.
        Controller poppingController = getControllerStack().getPoppingController();
        if (poppingController != null)
        {
            boolean photoModified = poppingController instanceof ExtractedPhotoController;
            if (photoModified || shouldReload)
            {
                getGridView().reload();
                shouldReload = false;
            }

            if (photoModified)
            {
                refreshDetails();
            }
        }
        else
        {
            reloadAlbum(null);
        }

        mAlbumView.refreshLocks();

        if (shouldShowStartingPopups)
        {
            // In the mini app an empty album counts as having shown something, so the rate-us
            // popup is skipped. Because the load is asynchronous, mAnnotatedQuads can still be
            // null here on the first appearance, and null counts as empty.
            boolean isEmpty = mAnnotatedQuads == null || mAnnotatedQuads.size() == 0;
            boolean showedSomething = (Application.get().isMiniApp() && isEmpty);
            if (!showedSomething)
            {
                boolean showedPopup = Utils.showRateUsPopup(getActivity(), "Album");
                shouldShowStartingPopups = !showedPopup;
            }
        }
    }

    @Override
    public void beforePush()
    {
        super.beforePush();

        // These three receivers are paired with the unregister calls in beforePop; the camera
        // receiver is registered separately in openCamera.
        IntentFilter filter = new IntentFilter();
        filter.addAction("CloudUploader.ALBUM_SYNC_END");
        filter.addAction("CloudUploader.ALBUM_SYNC_START");
        filter.addAction("CloudUploader.UPLOAD_PROGRESS");
        filter.addAction("CloudUploader.UPLOAD_DONE");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mSyncListener, filter);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRefreshLocksReceiver, new IntentFilter("com.dordanor.refresh_locks"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mAlbumReloadListener, new IntentFilter("com.dordanor.refresh_album"));
    }

    @Override
    public void beforePop()
    {
        super.beforePop();

        // Removes all four receivers, including the camera one, so that no broadcast reaches a
        // controller that has left the stack.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mSyncListener);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mCameraDoneReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mAlbumReloadListener);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRefreshLocksReceiver);
    }

    @Override
    public void afterPop()
    {
        super.afterPop();

        // Releases the grid's bitmaps and cancels any pending load. The success callback also
        // checks stack membership, so a load that still completes does not touch this controller's
        // views.
        mAdapter.getBitmapLoader().recycleAllBitmaps();

        if (mAlbumPromise != null)
        {
            mAlbumPromise.cancel();
            mAlbumPromise = null;
        }
    }

    @Override
    public void willDisappear()
    {
        // Lets the album view close whatever its back handling covers before the base class hides
        // the controller.
        if (mAlbumView != null)
        {
            mAlbumView.onBackPressed();
        }
        super.willDisappear();
    }

    @Override
    public void onToolbarBack()
    {
        // The return value of onBackPressed is ignored here, so the toolbar back button always
        // performs the back navigation as well.
        if (mAlbumView != null)
        {
            mAlbumView.onBackPressed();
        }
        performBack();
    }

    @Override
    public boolean onBack()
    {
        // Back is consumed in this order: leave selection mode first, then let the album view
        // consume it, and only then fall through to the base behaviour.
        if (isSelectMode)
        {
            onSelectPhotos(false);
            return true;
        }

        if (mAlbumView != null && mAlbumView.onBackPressed())
        {
            return true;
        }

        return super.onBack();
    }


    /**
     * Called with false from the camera-done receiver after the reload has been started.
     */
    public abstract void showAlbumSavedPopup(boolean showFixedPopup);


    /**
     * Sets only a flag; the reload happens on the next willAppear that follows a pop, not
     * immediately.
     */
    public void markReloadNeeded()
    {
        shouldReload = true;
    }

    /**
     * Uses preLoadedAlbum if given, otherwise parses mAlbumPath inside the promise. On success, if
     * the controller is still on the stack, it stores the album, refreshes the UI through
     * afterAlbumLoaded and, when the album reports it needs fixing, runs
     * LoadingController.fixAlbum and reloads the grid afterwards. Loads are serialised, so two
     * quick reloads complete in the order they were requested.
     */
    public void reloadAlbum(Album preLoadedAlbum)
    {
        // Captured as final locals for the anonymous callbacks; the stack is read at call time so
        // the success callback can tell whether this controller was popped in the meantime.
        final File path = mAlbumPath;
        final BaseAlbumController me = this;
        final ControllerStack stack = getControllerStack();

        // Hidden again by afterAlbumLoaded, which runs only after a successful load for a
        // controller still on the stack.
        mAlbumView.showLoadingView(true);

        Promise<Album> albumPromise = new Promise<Album>()
        {
            @Override
            protected Album execute()
            {
                if (preLoadedAlbum != null)
                {
                    return preLoadedAlbum;
                }

                return Album.parseDirectory(path);
            }
        }.onSuccess(new Promise.SuccessCallback<Album>()
        {
            @Override
            public void onSuccess(Album data)
            {
                if (stack == null || !stack.contains(me))
                {
                    // controller was popped out
                    return;
                }

                // A null mAlbum means this is the first successful load.
                if (mAlbum == null)
                {
                    mInitialAlbumPhotoCount = data.getQuads().size();
                }

                mAlbum = data;
                mAnnotatedQuads = data.getQuads();
                afterAlbumLoaded();
                getView().requestLayout();

                // The film and just-one resource flags control how fixAlbum repairs the album.
                boolean isFilm = getActivity().getResources().getBoolean(R.bool.shootingNegative);
                boolean justOne = getActivity().getResources().getBoolean(R.bool.shootingJustOne);
                if (mAlbum.getNeedsFixing())
                {
                    LoadingController.fixAlbum(mAlbum, getControllerStack(), isFilm, justOne, false).onSuccess(new Promise.SuccessCallback<Album>()
                    {
                        @Override
                        public void onSuccess(Album data)
                        {
                            getGridView().reload();
                        }
                    });
                }
            }
        });

        // A new load is not started alongside a pending one; it is chained onto the previous
        // promise, which is replaced as the newest load below.
        if (mAlbumPromise != null)
        {
            // run after the pending load
            mAlbumPromise.then(albumPromise);
        }
        else
        {
            albumPromise.runAsync();
        }

        mAlbumPromise = albumPromise;
    }

    /**
     * The adapter receives the new photos before onSelectionChanged recounts the selection and
     * before the grid reload draws them. Subclasses overriding this should keep that order.
     */
    protected void afterAlbumLoaded()
    {
        mAlbumView.showLoadingView(false);
        mAdapter.setPhotos(mAnnotatedQuads);
        onSelectionChanged();

        if (getGridView() != null)
        {
            getGridView().reload();
        }

        refreshDetails();
        updateSyncState(false);
    }

    /**
     * Posted to the handler. The checks run in order: the controller has a stack, the user is
     * logged in and not expired, and the directory still exists. The header then shows
     * NotRegistered when logged out or expired, InProgress when the album is syncing or listed
     * under Albums, and Finished otherwise. For example, a status of {"Albums":{"Trip":{}}} with a
     * directory named Trip gives InProgress.
     */
    private void updateSyncState(final boolean animated)
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                CloudUploader cloudUploader = CloudUploader.getInstance();
                // A controller without a stack has left it, so the posted work stops before
                // touching any views.
                if (getControllerStack() == null)
                {
                    return;
                }

                boolean loggedIn = CloudUploader.isLoggedIn();
                if (!loggedIn || CloudUploader.isExpired())
                {
                    getHeaderView().setSyncState(SyncIndicator.State.NotRegistered, animated);
                    return;
                }

                if (!mAlbumPath.exists())
                {
                    // album dir was deleted, fall back to main activity.
                    getControllerStack().popTo(0);
                    return;
                }

                boolean foundReason = false;
                JSONObject cloudStateObject = cloudUploader.getUploadStatus();
                String myAlbumName = mAlbumPath.getName();
                // While the album is syncing, showSyncBlocker takes the user off this screen.
                if (CloudUploader.isAlbumInSync(myAlbumName, cloudStateObject))
                {
                    foundReason = true;
                    showSyncBlocker();
                }
                else
                {
                    // no longer in sync release sync blocker
                    if (mLoadingFragment.isAdded())
                    {
                        mLoadingFragment.dismiss();
                    }
                }

                // Keys are compared by exact, case-sensitive equality with the directory name; a
                // missing Albums object leaves foundReason as set by the sync check above.
                JSONObject albumsStatus = cloudStateObject.optJSONObject("Albums");
                if (albumsStatus != null)
                {
                    Iterator<String> iter = albumsStatus.keys();
                    while (iter.hasNext())
                    {
                        String albumName = iter.next();
                        if (albumName.equals(myAlbumName))
                        {
                            foundReason = true;
                            break;
                        }
                    }
                }

                getHeaderView().setSyncState(foundReason ? SyncIndicator.State.InProgress : SyncIndicator.State.Finished, animated);
            }
        });
    }

    /**
     * Runs only when the loading fragment is not attached. It pops to the controller just below
     * this one with a fade; at index 0, or when this controller is not found, nothing happens.
     */
    private void showSyncBlocker()
    {
        ControllerStack controllerStack = getControllerStack();
        if (!mLoadingFragment.isAdded())
        {
            int myIndex = controllerStack.indexOf(this);
            if (myIndex > 0)
            {
                controllerStack.popTo(myIndex - 1, ControllerStack.fadeTransition());
            }
        }
    }

    // ======================================
    //       Select mode handling
    // ======================================

    @Override
    public void onSelectPhotos(boolean selectOn)
    {
        // Header entry point: toggles selection mode with the standard action grid, animated.
        onSelectPhotos(selectOn, null);
    }

    public void onSelectPhotos(boolean selectOn, ConfirmBar.ConfirmActionProvider confirmActionProvider)
    {
        onSelectPhotos(selectOn, confirmActionProvider, true);
    }

    /**
     * With a null provider the album view shows its standard selection UI with this controller as
     * the selector; otherwise it switches to confirm-bar mode with that provider. Entering
     * selection mode swaps the toolbar to close and select-all and clears the centre view. Leaving
     * it restores the back button and the right views.
     */
    public void onSelectPhotos(boolean selectOn, ConfirmBar.ConfirmActionProvider confirmActionProvider, boolean animated)
    {
        isSelectMode = selectOn;
        mAdapter.setSelectMode(selectOn, animated);
        if (confirmActionProvider == null)
        {
            mAlbumView.onSelectPhotos(selectOn, this);
        }
        else
        {
            mAlbumView.setConfirmModeSelection(confirmActionProvider);
        }

        mAlbumView.getGridView().reload();

        if (selectOn)
        {
            // Runs after isSelectMode has been set, so the toolbar title is set to the selection
            // count.
            onSelectionChanged();
            mToolbar.setLeftView(mCloseBtn);
            mToolbar.setRightView(mSelectAllBtn);
            mToolbar.setCenterView(null);
        }
        else
        {
            mToolbar.setLeftView(mBackBtn);
            mToolbar.setRightViews(mToolbarRightViews);
        }
    }

    /**
     * Enters selection mode without animation and then replaces the action grid items with the
     * long-press set.
     */
    public void onLongPressToSelect()
    {
        EventLogger.logEvent("ALBUM_SELECT");

        onSelectPhotos(true, null, false);
        mAlbumView.getActionGridView().setActionItems(getLongPressActionItems());
    }

    /**
     * Builds, in order, save, share, collage, edit details, then either the copy action (mini app)
     * or the video slideshow (otherwise), then reorder and delete, so exactly one of the middle
     * pair is present.
     */
    protected List<ActionGridView.ActionItem> getLongPressActionItems()
    {
        final BaseMainActivity activity = (BaseMainActivity) getActivity();
        List<ActionGridView.ActionItem> items = new LinkedList<ActionGridView.ActionItem>();

        ActionGridView.ActionItem saveAction = ShareUtils.createSaveAction(activity, null, true);
        items.add(saveAction);

        items.add(ActionGridView.createActionItem("Share", "menu/share", new ActionGridView.ActionItemClickListener()
        {
            @Override
            public void performAction(final List<AnnotatedQuad> selectedQuads)
            {
                Runnable doAction = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ShareUtils.shareToApp(null, activity, getAlbum(), selectedQuads, null, false, null, null);
                        EventLogger.logEvent("SHARE_UNKNOWN", selectedQuads.size());
                    }
                };

                // The share lock is checked when the action is tapped, not when the list is built;
                // when locked, the user is sent to the account screen and nothing is shared.
                boolean isLocked = AccountView.checkLocks(AccountView.LockType.SHARE, activity);
                if (isLocked)
                {
                    activity.gotoAccountController("SHARE", true);

                }
                else
                {
                    doAction.run();
                }
            }
        }, AccountView.LockType.SHARE, true));

        items.add(ActionGridView.createCollageAction(activity));
        items.add(ActionGridView.createEditDetailsAction(activity));

        if (Application.get().isMiniApp())
        {
            ActionGridView.ActionItem copyToDordanorAction = ShareUtils.createCopyToDordanorAction(activity);
            items.add(copyToDordanorAction);
        }

        if (!Application.get().isMiniApp())
        {
            items.add(ActionGridView.createVideoSlideshowAction(activity));
        }

        // Reorder ignores the photos passed in and opens the drag-and-drop screen with the
        // adapter's current selection.
        ActionGridView.ActionItem reorderItem = new ActionGridView.ActionItem(StringsLocalizer.Localize("Reorder"),
                IconFactory.getIconDrawable("menu/reorder"),
                new ActionGridView.ActionItemClickListener()
                {
                    @Override
                    public void performAction(List<AnnotatedQuad> selectedQuads)
                    {
                        onPhotoReorder();
                    }
                });
        items.add(reorderItem);

        ActionGridView.ActionItem deleteItem = ActionGridView.createDeleteAction(this);
        items.add(deleteItem);

        return items;
    }

    @Override
    public void onTakePhoto()
    {
        final BaseMainActivity activity = (BaseMainActivity) getActivity();
        // When adding is locked, the user is redirected to the account screen and the camera is
        // not opened.
        boolean isLocked = AccountView.checkLocks(AccountView.LockType.ADD_ALBUM, activity);
        if (isLocked)
        {
            activity.gotoAccountController("NEWALBUM", true);
            return;
        }

        // If the tips dialog is shown, the camera opens when it is dismissed; otherwise it opens
        // right away, so each path opens it once.
        boolean showedBlockerTips = Application.get().showCameraBlockerTips(activity, new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                openCamera();
            }
        });

        if (!showedBlockerTips)
        {
            openCamera();
        }
    }

    private void openCamera()
    {
        Activity activity = getActivity();

        // The receiver is registered before the activity starts, so the camera-done broadcast
        // cannot arrive before anyone is listening.
        LocalBroadcastManager.getInstance(activity).registerReceiver(mCameraDoneReceiver, new IntentFilter("CameraXActivity.CameraDone"));
        Intent intent = new Intent(activity, CameraXActivity.class);
        // The album directory is passed as a Serializable File extra under "AlbumFile".
        intent.putExtra("AlbumFile", mAlbumPath);
        activity.startActivity(intent);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    protected abstract void onShowOtherOptions();

    @Override
    public void onSharePhotos()
    {
        // Enters selection mode first, then switches the action grid into share mode.
        onSelectPhotos(true);
        mAlbumView.getActionGridView().setShareMode((BaseMainActivity) getActivity(), true, true);
    }

    @Override
    public void onPhotoReorder()
    {
        EventLogger.logEvent("ALBUM_REORDER_SHOW");

        // The drag-and-drop screen gets a copy of the album's photo list, so moving photos there
        // does not change the album's list until the drop is saved.
        List<Integer> selectedIndexes = mAdapter.getSelectedIndexes();
        DragAndDropSelectionController dragAndDropController = new DragAndDropSelectionController(getActivity());
        dragAndDropController.setQuads(new ArrayList<>(getAlbum().getQuads()), selectedIndexes);
        dragAndDropController.setCallback(new DragAndDropSelectionController.Callback()
        {
            @Override
            public void onPhotosDropped(List<AnnotatedQuad> photos)
            {
                EventLogger.logEvent("ALBUM_REORDER_SAVE");

                // After a drop, the new order is saved to the album and the album is reloaded from
                // disk; the Saved message is shown 100 ms later on a fresh Handler.
                mAlbum.saveReorder(photos);
                reloadAlbum(null);

                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        PopupMessageDialogFragment.showAutoDisappearingMessage(getActivity(), "main/done", "Saved");
                    }
                }, 100);
            }
        });

        getControllerStack().push(dragAndDropController, getControllerStack().fadeSlideBottomTransition());
    }

    @Override
    public void selectAllPhotos()
    {
        EventLogger.logEvent("SELECT_ALL_PHOTOS");
        mAdapter.selectAll();
        getGridView().reload();
        // The select-all icon follows the adapter's state after selectAll, and onSelectionChanged
        // updates the count and title.
        updateSelectAllBtn(mAdapter.isAllSelected());
        onSelectionChanged();
    }

    private void updateSelectAllBtn(boolean isSelectedAll)
    {
        // Switches between the selected and unselected checkbox icons and requests layout so the
        // new drawable is shown.
        mSelectAllBtn.setDrawable(IconFactory.getIconDrawable(isSelectedAll ? "item/controllers/checkbox_select_all_selected" : "item/controllers/checkbox_select_all", StyleGuide.COLOR.PRIMARY));
        mSelectAllBtn.requestLayout();
    }

    /**
     * Empty hook for subclasses.
     */
    @Override
    public void onEditDetails()
    {
    }

    public void onEditOriginals(String originalsPath)
    {
    }

    /**
     * Empty hook; it is called after every successful load and when returning from an
     * ExtractedPhotoController.
     */
    protected void refreshDetails()
    {
    }

    @Override
    public void onSave()
    {
        final BaseMainActivity activity = (BaseMainActivity) getActivity();
        // When saving is locked, the user is redirected to the account screen and selection mode
        // is not entered.
        boolean isLocked = AccountView.checkLocks(AccountView.LockType.SAVE, activity);
        if (isLocked)
        {
            activity.gotoAccountController("CAMERAROLL", true);
            return;
        }

        View.OnClickListener actionListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoUtils.savePhotos(activity, getSelectedPhotos());
            }
        };

        // Enters confirm-bar selection mode; confirming saves whatever getSelectedPhotos returns
        // at tap time. For example, 3 selected gives "Save 3 photos" and 1 gives "Save 1 photo".
        onSelectPhotos(true, new ConfirmBar.MinMaxConfirmActionProvider(actionListener, 1) {
            @Override
            public String getEmptyText(int countSelected) {
                return StringsLocalizer.Localize("Select photos to save");
            }
            @Override
            public String getConfirmText(int countSelected) {
                if (countSelected > 1) {
                    return String.format(StringsLocalizer.Localize("Save %d photos"), countSelected);
                }
                else {
                    return StringsLocalizer.Localize("Save 1 photo");
                }
            }
        });
    }

    /**
     * Returns null in read-only mode; otherwise returns a list holding the options button, which
     * is empty if an override of createOptionsButton returns null.
     */
    protected List<View> createToolbarRightButtons()
    {
        if (Application.get().isReadOnly())
        {
            return null;
        }

        View optionsButton = createOptionsButton();
        List<View> views = new LinkedList<>();
        if (optionsButton != null)
        {
            views.add(optionsButton);
        }

        return views;
    }

    protected abstract DrawableView createToolBarLeftButton();

    /**
     * Builds a 40 dp square image button with 6 dp padding and a centred icon; tapping it calls
     * the subclass's onShowOtherOptions.
     */
    protected View createOptionsButton()
    {
        Context context = getActivity();
        ImageView optionsButton = new ImageView(context);
        optionsButton.setImageDrawable(IconFactory.getIconDrawable("menu/options", StyleGuide.COLOR.TITLE));
        final int targetButtonSize = UIUtils.dpToPxi(40, Application.get());
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(targetButtonSize, targetButtonSize);
        optionsButton.setLayoutParams(layoutParams);
        final int photoOptionsPadding = UIUtils.dpToPxi(6, Application.get());
        optionsButton.setPadding(photoOptionsPadding, photoOptionsPadding, photoOptionsPadding, photoOptionsPadding);
        optionsButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        optionsButton.setBackgroundResource(R.drawable.search_box_bg);
        optionsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onShowOtherOptions();
            }
        });

        return optionsButton;
    }

    // ===================================================
    // ======== PhotoSelector
    // ===================================================
    @Override
    public List<AnnotatedQuad> getSelectedPhotos()
    {
        // Resolves each selected index against mAnnotatedQuads. Indexes that fail, such as one
        // past the end after a reload shrank the list, or any index while the list is null, are
        // skipped, so the result can be shorter than the selection.
        List<Integer> selectedIndexes = mAdapter.getSelectedIndexes();
        List<AnnotatedQuad> selectedPhotos = new LinkedList<AnnotatedQuad>();

        for (int loc : selectedIndexes)
        {
            try {
                AnnotatedQuad quad = mAnnotatedQuads.get(loc);
                selectedPhotos.add(quad);
            }
            catch (Exception ignored)
            {
            }

        }

        return selectedPhotos;
    }

    @Override
    public void onSelectionChanged()
    {
        // A null index list counts as zero. In selection mode, 1 gives "1 photo selected", while 0
        // or 4 use the plural format.
        List<Integer> selectedIndexes = mAdapter.getSelectedIndexes();
        int selectionCount = selectedIndexes != null ? selectedIndexes.size() : 0;
        mAlbumView.setNumberOfSelectedItems(selectionCount);

        if (isSelectMode)
        {
            String selectedText = selectionCount == 1 ?
                    StringsLocalizer.Localize("1 photo selected") :
                    String.format(StringsLocalizer.Localize("%d photos selected"), selectionCount);
            mToolbar.setTitle(selectedText, StyleGuide.COLOR.PRIMARY);
            updateSelectAllBtn(mAdapter.isAllSelected());
        }
    }

    /**
     * Reloads from disk, like the broadcast and camera paths.
     */
    @Override
    public void reload() {
        reloadAlbum(null);
    }

    /**
     * Builds two callbacks: deleteCallback deletes the files, updates the adapter, repairs the
     * album and reloads; confirmCallback asks for confirmation and then runs deleteCallback. In
     * the mini app, or with fewer than 5 photos, the confirmation is shown directly. Otherwise the
     * survey runs first and ends in the confirmation when logged in, or in direct deletion when
     * not.
     */
    @Override
    public void onDelete(final List<AnnotatedQuad> quads)
    {
        final Utils.GenericCallback deleteCallback = new Utils.GenericCallback()
        {
            @Override
            public void run()
            {
                EventLogger.logEvent("DELETE_EXTRACTED", quads.size());

                Library.deletePhotos(quads);
                // The photos are removed from the adapter's list right away, so the grid stops
                // showing them before the asynchronous reload finishes.
                mAdapter.getPhotos().removeAll(quads);

                BaseActivity activity = getActivity();
                // Repairs the album directory after the removal, with the same film and just-one
                // flags used by reloadAlbum, before reloading it.
                Album.fixAlbum(activity, mAlbumPath, activity.getResources().getBoolean(R.bool.shootingNegative), activity.getResources().getBoolean(R.bool.shootingJustOne), null);

                reloadAlbum(null);

                PopupMessageDialogFragment.showAutoDisappearingMessage(getActivity(), "main/done", "Deleted");
            }
        };

        final Utils.GenericCallback confirmCallback = new Utils.GenericCallback()
        {
            @Override
            public void run()
            {
                final int photoCount = quads.size();
                String deleteQuestion = photoCount == 1 ? "Delete this photo?" : "Delete photos?";
                String backupWarning = null;

                // The backup warning is shown to upgraded users and to logged-in users whose
                // session has not expired; for everyone else the dialog has no warning.
                if (CloudUploader.isUpgraded() || (CloudUploader.isLoggedIn() && !CloudUploader.isExpired()))
                {
                    backupWarning = photoCount == 1 ? "The backup copy of this photo will also be deleted." : "The backup copy of these photos will also be deleted.";
                }

                String confirmText = photoCount == 1 ? StringsLocalizer.localize("Delete photo") : String.format(StringsLocalizer.localize("Delete %d photos"), quads.size());

                BaseActivity activity = getActivity();
                PopupMessageDialogFragment.show(
                        activity.getSupportFragmentManager(),
                        "DELETE_CONFIRM",
                        "main/delete",
                        deleteQuestion,
                        backupWarning,
                        confirmText,
                        "Cancel",
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                deleteCallback.run();
                            }
                        }
                );
            }
        };

        if (Application.get().isMiniApp() || quads.size() < LARGE_DELETE_THRESHOLD)
        {
            confirmCallback.run();
            return;
        }

        showDeleteSurvey(false, CloudUploader.isLoggedIn() ? confirmCallback : deleteCallback);
    }

    /**
     * Fills the survey memo template. The checkbox at selectedOption is drawn on and the others
     * off, so -1 leaves all four off. The button reads Delete only for option 3. For example,
     * selectedOption 1 turns on the second checkbox, sets the button to Next and passes NO as the
     * last value.
     */
    protected static String getDeleteSurveyMemo(int selectedOption, boolean isDeleteAll)
    {
        String memo = AssetsUtils.loadJsonFromAssets(
                Application.get(),
                "memos/delete_survey.json", // source json
                isDeleteAll ? "Delete entire album?" : "Delete selected photos?", // headline
                selectedOption == 0 ? "item/controllers/checkbox_on" : "item/controllers/checkbox_off", // checkbox 1
                selectedOption == 1 ? "item/controllers/checkbox_on" : "item/controllers/checkbox_off", // checkbox 2
                selectedOption == 2 ? "item/controllers/checkbox_on" : "item/controllers/checkbox_off", // checkbox 3
                selectedOption == 3 ? "item/controllers/checkbox_on" : "item/controllers/checkbox_off", // checkbox 4
                selectedOption == 3 ? "Delete" : "Next", // button
                selectedOption >= 0 ? "NO" : "YES" // nat-nat
        );
        return memo;
    }

    /**
     * Loads the explanation texts for the options first; if they fail to parse, it logs and
     * returns without ever deleting. The memo then handles OPTION_n actions by selecting and
     * redrawing, ignores Next while nothing is selected, and dismisses on anything else. Next with
     * option 3 deletes at once, while options 0 to 2 show an explanation memo whose DELETE action
     * runs the callback and any other action only closes it.
     */
    protected void showDeleteSurvey(final boolean isDeleteAll, final Utils.GenericCallback deleteCallback)
    {
        EventLogger.logEvent("ALBUM_DELETE_SURVEY_SHOW");

        JSONArray surveyDialogsJson;
        try {
            String surveyDialogs = AssetsUtils.loadJsonFromAssets(
                    Application.get(),
                    "memos/delete_survey_dialogs.json", // source json
                    Application.get().getAssetsProvider().getMainAppIcon() // app icon
            );

            surveyDialogsJson = new JSONArray(surveyDialogs);
        }
        catch (JSONException e)
        {
            Log.w("DELETE_SURVEY", "Error loading survey dialogs : " + e.getMessage());
            return;
        }

        final FragmentManager fm = getActivity().getSupportFragmentManager();
        // A final mutable holder the anonymous listener can update; -1 means no option has been
        // chosen yet.
        final AtomicInteger selectedOption = new AtomicInteger(-1);
        String memoText = getDeleteSurveyMemo(selectedOption.get(), isDeleteAll);
        NataliTaliMemo memo = new NataliTaliMemo(Application.get(), memoText, new NataliTaliMemo.OnActionListenerWithData()
        {
            @Override
            public void doActionWithData(NataliTaliMemo memo, String action)
            {
                if (action.contains("OPTION_"))
                {
                    // "OPTION_2" becomes 2; a non-numeric suffix would throw NumberFormatException
                    // from parseInt.
                    String text = action.replaceAll("OPTION_", "");
                    int id = Integer.parseInt(text);
                    selectedOption.set(id);
                    memo.refreshContent(getDeleteSurveyMemo(selectedOption.get(), isDeleteAll));
                    return;
                }

                boolean cantContinue = action.equalsIgnoreCase("NEXT") && selectedOption.get() < 0;
                if (cantContinue)
                {
                    return;
                }

                // Any action that gets this far closes the survey; actions other than Next end
                // here without deleting.
                PopupMessageDialogFragment.dismiss(fm, "DELETE_SURVEY");

                if (action.equalsIgnoreCase("NEXT"))
                {
                    EventLogger.logEvent("ALBUM_DELETE_SURVEY_SELECT", selectedOption.get());

                    // the last option deletes right away, the others show an explanation first
                    if (selectedOption.get() >= 3)
                    {
                        deleteCallback.run();
                        return;
                    }

                    // The selected option, 0 to 2 at this point, indexes the matching entry of
                    // surveyDialogsJson for the explanation's icon, title, text and link.
                    String memoExplained = "";
                    try {
                        memoExplained = AssetsUtils.loadJsonFromAssets(
                                Application.get(),
                                "memos/delete_survey_explain.json", // source json
                                surveyDialogsJson.getJSONObject(selectedOption.get()).getString("Icon"), // icon
                                surveyDialogsJson.getJSONObject(selectedOption.get()).getString("Title"), // title
                                surveyDialogsJson.getJSONObject(selectedOption.get()).getString("Text"), // text
                                surveyDialogsJson.getJSONObject(selectedOption.get()).getString("Link"), // link text
                                surveyDialogsJson.getJSONObject(selectedOption.get()).getString("URL") // link url
                        );
                    }
                    catch (JSONException e)
                    {
                        Log.w("DELETE_SURVEY", "Error loading survey dialog explained : " + e.getMessage());
                        return;
                    }

                    NataliTaliMemo memoExplainedMemo = new NataliTaliMemo(getActivity(), memoExplained, new NataliTaliMemo.OnActionListener()
                    {
                        @Override
                        public void onAction(String action)
                        {
                            PopupMessageDialogFragment.dismiss(fm, "DELETE_SURVEY_EXPLAINED");
                            if (action.equalsIgnoreCase("DELETE"))
                            {
                                deleteCallback.run();
                            }
                        }
                    });

                    PopupMessageDialogFragment.showWithMemo(fm, memoExplainedMemo, "DELETE_SURVEY_EXPLAINED");
                }
            }
        });

        PopupMessageDialogFragment.showWithMemo(fm, memo, "DELETE_SURVEY");
    }

    // ====================
    // BROADCAST LISTENERS
    // ====================

    private static class SyncListener extends BroadcastReceiver
    {
        public BaseAlbumController mAlbumController;

        public SyncListener(BaseAlbumController albumController)
        {
            mAlbumController = albumController;
        }

        /**
         * All four registered cloud uploader actions take the same path: an animated sync state
         * refresh that updateSyncState posts to the handler.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (mAlbumController != null)
            {
                mAlbumController.updateSyncState(true);
            }
        }
    }
}
