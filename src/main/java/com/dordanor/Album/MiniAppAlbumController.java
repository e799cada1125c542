/*
 * Shows the app's photo library as one album, with an empty state, cloud top cards, a notification
 * button and a live sync indicator. The constructor and each album-sync-end broadcast call
 * refreshAlbum, which picks or creates the single album on a background thread. It then reloads
 * that album on the main thread and starts a one-second timer that polls the uploader status for
 * refreshSyncState. afterAlbumLoaded switches between the photo grid and the empty view (a how-to
 * video with subtitles, a start button and a top-card slot) depending on whether any photos exist.
 * Lifecycle callbacks pause and resume the video and register or unregister the receivers, and
 * beforePop stops the timer.
 */
package com.dordanor.Album;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordanor.Account.NotificationCenterDialog;
import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.BaseMainActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.Core.FileUtils;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Utilities.Utils;
import com.dordanor.Views.ActionGridView;
import com.dordanor.Views.ConfirmBar;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.GridView;
import com.dordanor.Views.Label;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageController;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.TopCardView;
import com.dordanor.Views.UIUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import lib.photomyne.miniappsbase.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base for mini-app album screens; subclasses can change the empty-state button text and
 * the get-started setup. It implements TopCardContainer because it passes itself to
 * UIUtils.createTopCard.
 */
public abstract class MiniAppAlbumController extends BaseAlbumController implements UIUtils.TopCardContainer {

    /**
     * Inflated in createView and hidden by default; afterAlbumLoaded shows it only when the album
     * has no photos. It holds the how-to video, the start button and the top-card container.
     */
    protected ViewGroup mEmptyView;

    /**
     * Playback position in milliseconds saved by stopEmptyVideo and restored by startEmptyVideo;
     * it starts at 0, so the first start plays from the beginning.
     */
    private int mSeekTime = 0;
    private VideoView mVideoView;
    /**
     * Created in createToolbarRightButtons and null before then, which is why
     * updateNotificationIcon checks it.
     */
    private ImageView mNotifView;

    /**
     * Created in createView but only placed in the toolbar by refreshSyncState while a sync is
     * shown.
     */
    private DrawableView mSyncIcon;

    private TextView mSyncText;

    /**
     * Replaced on every refreshAlbum run; clearSyncTimer cancels the previous timer first, so
     * repeated refreshes do not stack pollers.
     */
    private Timer mSyncTimer;

    /**
     * Wall-clock milliseconds of the last top-card fetch; it starts at 0, so the first
     * fetchNewTopCards call always reaches the server.
     */
    private long mLastTopCardsUpdate;
    protected ViewGroup mTopCardContainer;
    /**
     * Registered in didAppear and unregistered in willDisappear; it only repaints the bell icon.
     */
    private final BroadcastReceiver mNotificationUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateNotificationIcon();
        }
    };

    /**
     * Registered in the constructor for the album-sync-end action and unregistered in beforePop.
     * It hops to the UI thread, and refreshAlbum then starts its own background thread for the
     * library work.
     */
    private final BroadcastReceiver mRefreshAlbumsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshAlbum();
                }
            });
        }
    };
    /**
     * Bound to the main looper so the background thread in refreshAlbum can hand the reload and
     * the timer setup back to the UI thread.
     */
    private final Handler mHandler;
    /**
     * Default toolbar center view, restored whenever no sync is shown or selection mode ends.
     */
    private View mLogoView;

    /**
     * The album path passed to the base class is null; refreshAlbum fills mAlbumPath in
     * asynchronously, so it is still unset while the constructor returns.
     */
    public MiniAppAlbumController(BaseActivity activity) {
        super(activity, null);
        mHandler = new Handler(Looper.getMainLooper());
        refreshAlbum();
        LocalBroadcastManager.getInstance(activity).registerReceiver(mRefreshAlbumsReceiver,
                new IntentFilter("CloudUploader.ALBUM_SYNC_END"));
    }

    /**
     * Called once a second from the sync timer. It reads the uploader status and either hides the
     * indicator and shows the logo, or shows a spinning icon with a status text. For example,
     * PendingUploads 12 gives "Syncing... (12 photos left)" with style "s", while SyncInProgress
     * alone with 0 pending gives the generic syncing text.
     */
    private void refreshSyncState() {
        JSONObject uploadState = CloudUploader.getInstance().getUploadStatus();
        // Selection mode owns the toolbar center, so returning here keeps the one-second tick from
        // replacing it.
        if (mSelectMode)
            return;
        long pendingUploads = 0;
        boolean syncInProgress = false;
        // set new status
        if (!Application.get().isReadOnly() && (!CloudUploader.isLoggedIn() || CloudUploader.isExpired())) {
        } else {
            pendingUploads = uploadState.optLong("PendingUploads", 0);
            syncInProgress = uploadState.optBoolean("SyncInProgress", false);
        }
        boolean show = (pendingUploads > 0 || syncInProgress);
        if (!show) {
            // clearAnimation also detaches the animation, so the null check below creates a fresh
            // rotation the next time syncing shows.
            mSyncIcon.clearAnimation();
            boolean changed = mSyncIcon.getVisibility() != View.GONE;
            mSyncIcon.setVisibility(View.GONE);
            mToolbar.setCenterViews(mLogoView);
            // The visibility comparison limits the toolbar redraw to the tick on which the
            // indicator actually disappears, not every second.
            if (changed) {
                mToolbar.invalidate();
            }
        } else {
            String mainText = Application.get().isReadOnly() ? StringsLocalizer.localize("Syncing photos") : StringsLocalizer.localize("Syncing your photos");
            String style = "";
            // A positive pending count replaces the generic text with the count, and the style "s"
            // is passed along to StyleGuide.formatString.
            if (pendingUploads > 0) {
                style = "s";
                mainText = StringsLocalizer.localize("Syncing... (%@ photos left)", String.format("%d", (int) pendingUploads));
            }

            // The icon is a 25dp square drawn in the primary color with hardware layering.
            int size = (int) UIUtils.dpToPx(25, getActivity());
            mSyncIcon.setDrawable(IconFactory.getIconDrawable("main/sync", StyleGuide.COLOR.PRIMARY));
            mSyncIcon.setScaleType(UIUtils.ScaleType.AspectFill);
            mSyncIcon.setLayerType(View.LAYER_TYPE_HARDWARE, new Paint(Paint.ANTI_ALIAS_FLAG));
            mSyncIcon.setLayoutParams(new ViewGroup.LayoutParams(size, size));
            // Because this runs every second, the rotation is started only when none is attached;
            // starting a new one each tick would restart the spin.
            if (mSyncIcon.getAnimation() == null) {
                RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotate.setRepeatCount(Animation.INFINITE);
                rotate.setRepeatMode(Animation.RESTART);
                // One full turn every 3000 ms, repeating until clearAnimation is called in the
                // hide branch.
                rotate.setDuration(3000);
                mSyncIcon.startAnimation(rotate);
            }
            mSyncText.setText(StyleGuide.formatString(getActivity(), mainText, style, StyleGuide.COLOR.PRIMARY));
            String title = Application.get().isReadOnly() ? "Syncing photos" : "Backup in progress";
            String message = Application.get().isReadOnly()
                    ? "This library\u2019s owner made changes to their Dordanor photos. Please keep the app open until syncing is complete."
                    : "The app is backing up your photos to keep them safe and private. Please keep the app open until backup is complete.";
            // The icon and the text share one listener that opens an explanatory popup; its title
            // and message depend on whether the library is read-only.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMessageDialogFragment.show(
                            getActivity().getSupportFragmentManager(),
                            "main/cloud_sync.svg",
                            title,
                            message,
                            null,
                            "Close",
                            null);
                }
            };
            mSyncIcon.setOnClickListener(onClickListener);
            mSyncText.setOnClickListener(onClickListener);

            mSyncIcon.setVisibility(View.VISIBLE);
            mToolbar.setCenterViews(mSyncIcon, mSyncText);
        }
    }

    /**
     * Cancels and purges the timer and drops the reference; any exception is swallowed, so callers
     * can invoke it whether or not a timer exists.
     */
    private void clearSyncTimer() {
        try {
            if (mSyncTimer != null) {
                mSyncTimer.cancel();
                mSyncTimer.purge();
                mSyncTimer = null;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The library work runs off the UI thread. More than one album is merged and then listed
     * again, so three albums become one and index 0 is used. With no albums, a new album file is
     * created. The main thread then reloads the album and starts a timer that fires immediately
     * and every 1000 ms after that.
     */
    void refreshAlbum() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Library library = Library.getDefault();
                File[] albums = library.listAlbums(true);
                if (albums.length > 1) {
                    library.mergeToOneAlbum();
                    albums = library.listAlbums(true);
                }
                if (albums.length > 0) {
                    mAlbumPath = albums[0];
                } else {
                    mAlbumPath = Library.getDefault().newAlbumFile();
                }
                // postInvalidate is used because this line runs on the background thread, where
                // invalidate is not allowed.
                mToolbar.postInvalidate();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        reloadAlbum(null);
                        clearSyncTimer();
                        mSyncTimer = new Timer();
                        mSyncTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // Timer tasks run on the timer's own thread, and refreshSyncState
                                // touches views, so each tick is posted to the UI thread;
                                // exceptions there are swallowed.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            refreshSyncState();
                                        } catch (Exception e) {
                                        }
                                    }
                                });
                            }
                        }, 0, 1000);
                    }
                });
            }
        }).start();
    }

    /**
     * Extends the base layout, which must be a LinearLayout, and returns null if the base returns
     * null. It sets up the logo and sync views, the empty view, the first top-card fetch, toolbar
     * elevation on scroll and a footer banner in the grid.
     */
    public View createView() {
        LinearLayout v = (LinearLayout) super.createView();
        if (v == null) return null;
        Context ctx = v.getContext();

        mLogoView = new DrawableView(ctx);
        ((DrawableView) mLogoView).setDrawable(ctx.getDrawable(R.drawable.app_logo));
        mToolbar.setCenterViews(mLogoView);
        mLogoView.setBackground(null);
        mLogoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventLogger.logEvent("APPTITLE_CLICKED");
            }
        });
        mSyncIcon = new DrawableView(ctx);
        mSyncText = new TextView(ctx);

        // Inflated with attachToRoot false so it can be added below with its own layout params.
        mEmptyView = (ViewGroup) LayoutInflater.from(ctx).inflate(R.layout.empty_album, v, false);
        Label emptyButton = mEmptyView.findViewById(com.dordanor.base.R.id.confirm);
        emptyButton.setText(StringsLocalizer.localize(getStartScanningText()));
        emptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTakePhoto();
            }
        });
        // setupGetStarted looks up views inside mEmptyView, so it must run after the inflation
        // above.
        setupGetStarted();
        mEmptyView.setVisibility(View.GONE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The bottom margin equals the navigation bar height, so the empty state is not drawn
        // under it.
        lp.bottomMargin = UIUtils.getNavBarHeight(getActivity());
        v.addView(mEmptyView,lp);

        // Must be assigned before top cards arrive, because updateTopCard, which fetchNewTopCards
        // triggers, removes and adds cards in this container.
        mTopCardContainer = mEmptyView.findViewById(R.id.topcard_container);

        getHeaderView().setVisibility(View.GONE);
        fetchNewTopCards();

        getGridView().setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // The toolbar is flat only while the grid is scrolled to the very top, with an
                // elevation of 20 otherwise.
                mToolbar.setElevation(scrollY == 0 ? 0 : 20);
            }
        });
        // The grid content view is passed only to resolve layout params; setFooterView below is
        // what attaches the banner.
        View banner = LayoutInflater.from(ctx).inflate(R.layout.album_item_amazon_banner, (ViewGroup) getGridView().getContentView(), false);
        CardView bannerContainer = banner.findViewById(R.id.banner_container);
        bannerContainer.setRadius(0);
        CardView imgContainer = banner.findViewById(R.id.image_container);
        imgContainer.setRadius(0);
        imgContainer.setBackgroundColor(ctx.getColor(R.color.light_bg_miniapps));
        bannerContainer.setBackgroundColor(ctx.getColor(R.color.light_bg_miniapps));
        bannerContainer.setPreventCornerOverlap(true);

        bannerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens the URL from a string resource with "_in_album_banner" appended, logging
                // the event before the view intent starts.
                intent.setData(Uri.parse(ctx.getString(R.string.amazon_url) + "_in_album_banner"));
                EventLogger.logEvent("SEND_TO_AMAZON");
                ctx.startActivity(intent);
            }
        });
        getGridView().setFooterView(banner);
        return v;
    }

    /**
     * Prepares the empty-state how-to video: it is clipped to 5dp rounded corners, loaded from a
     * bundled asset through a file URI and set to loop once prepared. Subtitles come from a JSON
     * asset; a parse error is logged and the null array is still passed to addSubtitlesToVideo.
     */
    protected void setupGetStarted() {
        mVideoView = mEmptyView.findViewById(R.id.video);
        mVideoView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), UIUtils.dpToPxi(5, view.getContext()));
            }
        });
        mVideoView.setClipToOutline(true);
        String path = FileUtils.pathForAsset("Images/howto_video.mp4", getActivity());
        mVideoView.setVideoURI(Uri.parse("file://" + path));

        String json = AssetsUtils.loadJsonFromAssets(getActivity(), "howto_subtitles.json");
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(json);
        } catch (JSONException e) {
            Log.w("MiniAppAlbumController", "Error loading subtitles for howto video: " + e.getMessage());
        }
        UIUtils.addSubtitlesToVideo(mEmptyView, jsonArray);
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setLooping(true);
            }
        });
        mVideoView.start();

    }

    @Override
    public void didAppear() {
        super.didAppear();
        // Top cards are refreshed only outside selection mode, since the grid header that holds
        // the card is dimmed and disabled while selecting.
        if (! isSelectMode) {
            fetchNewTopCards();
        }
        // Registered on appear and unregistered in willDisappear, so notification updates arrive
        // only while visible; the icon catches up here with those sent meanwhile.
        LocalBroadcastManager.getInstance(Application.get()).registerReceiver(mNotificationUpdatedReceiver,
                new IntentFilter("CloudUploader.NOTIFICATION_UPDATE"));
        updateNotificationIcon();
    }

    /**
     * Throttles server fetches to one per 3000 ms. Calls at t=10000 and t=11500 differ by 1500, so
     * the second only re-renders the cached card with updateTopCard. A call at t=14000 fetches
     * again. The timestamp is set before the request, so calls made while it is in flight are
     * throttled too, and success resets it and renders the card. Notifications are pulled only on
     * the unthrottled path.
     */
    private void fetchNewTopCards() {
        long now = System.currentTimeMillis();
        if (now - mLastTopCardsUpdate < 3000) {
            updateTopCard();
            return;
        } else {
            mLastTopCardsUpdate = now;
        }

        CloudUploader.getInstance().refreshTopCards().onSuccess(new Promise.SuccessCallback() {
            @Override
            public void onSuccess(Object argument) {
                mLastTopCardsUpdate = System.currentTimeMillis();
                updateTopCard();
            }
        });

        CloudUploader.getInstance().pullNotificationsFromServer();
    }

    /**
     * Renders the next cached card as the grid header and, when the album is empty, in the empty
     * view. The creation event is logged only when the identifier differs from the current
     * header's key.
     */
    @Override
    public void updateTopCard() {
        JSONObject topCardObj = CloudUploader.getInstance().getNextTopCard();
        View topCardView = UIUtils.createTopCard(topCardObj, (BaseMainActivity) getActivity(), this);

        Context ctx = getActivity();
        if (topCardView!=null)
            topCardView.setBackground(AppCompatResources.getDrawable(ctx, R.drawable.topcard_bg));

        View currentTopCard = getGridView().getHeaderView();
        String identifier = "Unknown";

        if (topCardObj != null) {
            identifier = topCardObj.optString("Identifier", "Unknown");
            // only send event if we show a different card than last time
            if (!(currentTopCard instanceof TopCardView) || !((TopCardView) currentTopCard).getKey().equals(identifier)) {
                EventLogger.logEvent("TOP_CARD_CREATED", "CardIdentifier", topCardObj.optString("Identifier", "Unknown"));
            }
        }
        // The header is set with a padding from a dimension resource, and the grid is reloaded so
        // the change shows.
        getGridView().setHeaderView(topCardView, (int) ctx.getResources().getDimension(R.dimen.album_title_padding));
        getGridView().reload();

        // Animates the removal and insertion in the empty view that follow.
        TransitionManager.beginDelayedTransition(mEmptyView);
        if (mTopCardContainer.getChildAt(0) instanceof TopCardView) {
            mTopCardContainer.removeViewAt(0);
        }
        if ((mAnnotatedQuads == null || mAnnotatedQuads.size() == 0) && topCardView != null) {
            // A second card is built because the first one is now the grid header, and an Android
            // view can have only one parent.
            topCardView = UIUtils.createTopCard(topCardObj, (BaseMainActivity) getActivity(), this);
            if (topCardView!=null)
                topCardView.setBackground(ctx.getDrawable(R.drawable.topcard_bg));
            mTopCardContainer.addView(topCardView, 0);
        }
    }

    /**
     * With zero photos, it leaves selection mode, hides the album and the right toolbar buttons,
     * shows the empty view and plays the video. Otherwise it does the reverse and only then runs
     * the base class logic, so the base step is skipped for an empty album.
     */
    protected void afterAlbumLoaded() {
        if (mAnnotatedQuads.size() == 0) {
            onSelectPhotos(false);
            mAlbumView.setVisibility(View.GONE);
            if (mToolbarRightViews != null) {
                for (View v : mToolbarRightViews) {
                    v.setVisibility(View.GONE);
                }
            }
            mEmptyView.setVisibility(View.VISIBLE);
            startEmptyVideo();
        } else {
            mEmptyView.setVisibility(View.GONE);
            stopEmptyVideo();
            mAlbumView.setVisibility(View.VISIBLE);
            if (mToolbarRightViews != null) {
                for (View v : mToolbarRightViews) {
                    v.setVisibility(View.VISIBLE);
                }
            }
            super.afterAlbumLoaded();
        }
    }

    @Override
    protected DrawableView createToolBarLeftButton() {
        BaseActivity activity = getActivity();
        DrawableView settings = DrawableView.createWithIcon(activity, "navigation/hamburger", StyleGuide.COLOR.TITLE);
        settings.setBackground(StyleGuide.createTouchIndicator(true));
        int padding = UIUtils.dpToPxi(4, activity);
        settings.setPadding(padding, padding, padding, padding);
        settings.setClickable(true);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseMainActivity.openSideMenu(activity);
            }
        });
        return settings;
    }

    @Override
    protected List<View> createToolbarRightButtons() {
        List<View> buttons = super.createToolbarRightButtons();
        if (buttons == null) {
            buttons = new LinkedList<>();
        }
        mNotifView = new ImageView(getActivity());
        updateNotificationIcon();

        int iconSize = UIUtils.dpToPxi(40, Application.get());
        mNotifView.setLayoutParams(new ViewGroup.LayoutParams(iconSize, iconSize));
        int padding = UIUtils.dpToPxi(6, Application.get());
        mNotifView.setPadding(padding, padding, padding, padding);
        mNotifView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        mNotifView.setBackgroundResource(R.drawable.search_box_bg);
        mNotifView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NotificationCenterDialog nc = new NotificationCenterDialog(getActivity());
                nc.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        fetchNewTopCards();
                    }
                });
                nc.show(getActivity().getSupportFragmentManager(), "NotificationCenter");
            }
        });

        buttons.add(mNotifView);
        return buttons;
    }

    /**
     * Shows the dot variant while the uploader reports notifications; postInvalidate lets this be
     * called from any thread.
     */
    private void updateNotificationIcon() {
        if (mNotifView != null) {
            mNotifView.setImageResource(CloudUploader.getInstance().hasNotifications() ? R.drawable.notification_dot : R.drawable.notification);
            mNotifView.postInvalidate();
        }
    }

    /**
     * Does nothing without an album, and returns after a warning if the menu JSON asset cannot be
     * loaded.
     */
    protected void onShowOtherOptions() {
        if (mAlbum == null)
            return;

        EventLogger.logEvent("ALBUM_OPTIONS");
        String json = AssetsUtils.loadJsonFromAssets(getActivity(), "album_menu_actions.json");
        if (json == null) {
            Log.w("AlbumController", "Unable to load json for album menu");
            return;
        }

        NataliTaliMemo memo = new NataliTaliMemo(getActivity(), json, new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(String title) {
                // Pops the top of the controller stack before acting. Titles are matched
                // case-insensitively, and the delete action enters selection mode with a confirm
                // bar that requires at least 1 selected photo.
                getActivity().getControllerStack().pop();
                if (title.equalsIgnoreCase("REORDER"))
                    onPhotoReorder();
                if (title.equalsIgnoreCase("DELETE_PHOTOS")) {
                    onSelectPhotos(true, new DeleteConfirmActionProvider(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final List<AnnotatedQuad> annotatedQuads = getSelectedPhotos();
                            MiniAppAlbumController.this.onDelete(annotatedQuads);
                        }
                    }, 1));
                }
                if (title.equalsIgnoreCase("DORDANOR"))
                    Utils.openDordanorPromotionPage(getActivity());
            }
        });
        PopupMessageController.showFromBottom(getActivity(), memo);
    }

    @Override
    public void onSelectPhotos(boolean select, ConfirmBar.ConfirmActionProvider confirmActionProvider, boolean animated) {
        super.onSelectPhotos(select, confirmActionProvider, animated);
        mSelectMode = select;
        if (!select) {
            mToolbar.setCenterViews(mLogoView);
        }
        GridView gridView = getGridView();
        View header = gridView != null ? gridView.getHeaderView() : null;
        if (header != null) {
            header.setForeground(select ? new ColorDrawable(0xaaffffff) : null);
            header.setEnabled(!select);
        }
    }

    /**
     * Default label for the empty-state button; createView localizes it, and subclasses can
     * override it.
     */
    protected String getStartScanningText() {
        return "Start scanning";
    }

    @Override
    public void willDisappear() {
        super.willDisappear();
        // Pausing here saves the video position, and unregistering keeps notification updates from
        // arriving while hidden.
        stopEmptyVideo();
        LocalBroadcastManager.getInstance(Application.get()).unregisterReceiver(mNotificationUpdatedReceiver);
    }

    @Override
    public void willAppear() {
        super.willAppear();
        // This start and stop pair, together with the pause and resume pair below, keeps the video
        // running only while the screen is visible and in the foreground.
        startEmptyVideo();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopEmptyVideo();
    }

    @Override
    public void onResume() {
        super.onResume();
        startEmptyVideo();
    }

    /**
     * Returns without action if setupGetStarted has not run yet and there is no video view.
     */
    private void startEmptyVideo() {
        if (mVideoView == null) {
            return;
        }
        // Resumes from the position saved by stopEmptyVideo, so pause/resume and disappear/appear
        // do not restart the clip.
        mVideoView.seekTo(mSeekTime);
        mVideoView.start();
    }

    private void stopEmptyVideo() {
        if (mVideoView == null) {
            return;
        }
        // The position is saved before pausing so the next startEmptyVideo seeks back to it.
        mSeekTime = mVideoView.getCurrentPosition();
        mVideoView.pause();
    }

    /**
     * Selection state tracked by this class; onSelectPhotos writes it and refreshSyncState reads
     * it.
     */
    private boolean mSelectMode;

    /**
     * Builds two actions: reorder, which calls onPhotoReorder, and the shared delete action from
     * ActionGridView.
     */
    public List<ActionGridView.ActionItem> buildActionButtons() {
        BaseMainActivity activity = (BaseMainActivity) getActivity();
        List<ActionGridView.ActionItem> actions = new ArrayList<>();
        actions.add(new ActionGridView.ActionItem(StringsLocalizer.Localize("Reorder"), IconFactory.getIconDrawable("menu/reorder"), new ActionGridView.ActionItemClickListener() {
            @Override
            public void performAction(List<AnnotatedQuad> annotatedQuads) {
                onPhotoReorder();
            }
        }));
        actions.add(ActionGridView.createDeleteAction(this));
        return actions;
    }

    @Override
    public void beforePop() {
        super.beforePop();
        // Without unregistering and cancelling here, the receiver and the one-second timer would
        // keep calling into views after the controller is gone.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRefreshAlbumsReceiver);
        clearSyncTimer();
    }

    @Override
    public boolean allowDefaultPopups() {
        return true;
    }

    /**
     * Confirm bar provider for deleting; the minimum selection count goes to the base class. The
     * text is singular for exactly 1 and otherwise formats the count, so 3 gives the localized
     * "Delete 3 photos".
     */
    private static class DeleteConfirmActionProvider extends ConfirmBar.MinMaxConfirmActionProvider {
        private DeleteConfirmActionProvider(View.OnClickListener onClickListener, int minSelect) {
            super(onClickListener, minSelect);
        }

        @Override
        public String getConfirmText(int nQuads) {
            return nQuads == 1 ? StringsLocalizer.localize("Delete photo") : String.format(StringsLocalizer.localize("Delete %d photos"), nQuads);
        }
    }
}
