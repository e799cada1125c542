package com.dordanor.SingleShot;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.StrictMode;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;

import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.LocalQuad;
import com.dordanor.MultiSelect.ShareSelectionController;
import com.dordanor.Utilities.PhotoUtils;
import com.dordanor.Utilities.ShareUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Utilities.Utils;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Share Single Photo Controller is a subclass of Share Selection controller,
 * meant to show a single photo at the share view.
 *
 */
public class ShareSinglePhotoController extends ShareSelectionController implements ShareUtils.ShareProvider {
    /**
     * Path of the one image file this controller shares, previews and saves.
     */
    private final String mPhotoFilename;
    private final String mTag;
    private final String mTitle;
    /**
     * Always holds the single index 0, so the share flow sees exactly one selected photo.
     */
    private final Set<Integer> mDummySet = new HashSet<>(1);
    /**
     * Runs right after the share intent is started, not after the target app finishes.
     */
    private final Runnable mPostShareCallback;

    /**
     * Construct a new share single photo controller for the provided photo
     *
     * @param activity The activity hosting this controller
     * @param photoFilename The photo filepath
     * @param tag Controller tag (for analytics)
     * @param title The title to display when sharing (null for default title) (optional)
     */
    public ShareSinglePhotoController(BaseActivity activity, String photoFilename, String tag, String title) {
        this(activity, photoFilename, tag, title, null);
    }

    /**
     * Construct a new share single photo controller for the provided photo
     *
     * @param activity The activity hosting this controller
     * @param photoFilename The photo filepath
     * @param tag Controller tag (for analytics)
     * @param title The title to display when sharing (null for default title) (optional)
     * @param callback A callback to run when a share action takes place (optional)
     */
    public ShareSinglePhotoController(BaseActivity activity, String photoFilename, String tag, String title, Runnable callback) {
        super(activity, null);
        mPhotoFilename = photoFilename;
        mTag = tag;
        mTitle = title;
        setTitle(StringsLocalizer.Localize("Share photo"));
        mDummySet.add(0);
        mPostShareCallback = callback;
    }

    @Override
    public void didAppear(){
        // Logging uses mTag as a prefix, for example "_SHOW_SHARE" appended to it.
        super.didAppear();
        EventLogger.logEvent(mTag+"_SHOW_SHARE");
        // Screenshots stay blocked while the share page is visible; willDisappear must undo this.
        Utils.disableScreenshots(getActivity(), true);
    }

    @Override
    public void willDisappear(){
        super.willDisappear();
        // Pairs with didAppear so screenshots are allowed again once the page leaves.
        Utils.disableScreenshots(getActivity(), false);
    }

    @Override
    protected View createView(){
        // Hands the parent an empty quad list before it builds its view; the photo is shown by a
        // DrawableView instead of the grid.
        setQuads(new LinkedList<AnnotatedQuad>(), null);
        ViewGroup sharePage = (ViewGroup) super.createView();
        if (sharePage == null) {
            return null;
        }
        // The grid's layout params are read before the grid is removed so the photo view can take
        // over its slot and size.
        ViewGroup.LayoutParams layoutParams = getGridView().getLayoutParams();
        getContentLayout().removeView(getGridView());
        DrawableView displayPhotoView = new DrawableView(getActivity());
        displayPhotoView.setPadding(StyleGuide.SIZEI.PADDING_EDGE,
                StyleGuide.SIZEI.PADDING_EDGE,
                StyleGuide.SIZEI.PADDING_EDGE,
                StyleGuide.SIZEI.PADDING_EDGE);
        displayPhotoView.setLayoutParams(layoutParams);
        // decodeFile returns null if the file cannot be decoded, leaving the view with no bitmap.
        displayPhotoView.setBitmap(BitmapFactory.decodeFile(mPhotoFilename));
        displayPhotoView.setScaleType(UIUtils.ScaleType.AspectFillTop);
        // Index 0 puts the photo first in the content layout, where the grid was.
        getContentLayout().addView(displayPhotoView, 0);
        // Add back button
        DrawableView backButton = DrawableView.createBackButton(getActivity(), true);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performBack();
            }
        });
        getToolbar().setLeftView(backButton);
        // Set background color instead of photo preview
        sharePage.setBackgroundColor(Color.WHITE);
        return sharePage;
    }

    @Override
    protected long getShareGridAnimationDelay() {
        return 1250;
    }

    @Override
    protected boolean isSelectAllEnabled() {
        // Only one photo is ever offered, so select-all has nothing to act on.
        return false;
    }

    // Share Provider implementation

    @Override
    public Set<Integer> getSelectedIndexes() {
        return mDummySet;
    }

    @Override
    public String getShareTitle(int numberOfPhotos) {
        // A caller-supplied title wins regardless of numberOfPhotos.
        if (mTitle != null) {
            return mTitle;
        }
        return ShareUtils.getShareTitle(numberOfPhotos);
    }

    @Override
    public List<AnnotatedQuad> getSelectedPhotos() {
        // A new one-item list is built on every call, wrapping the same file.
        ArrayList<AnnotatedQuad> list = new ArrayList<>(1);
        list.add(new LocalQuad(mPhotoFilename));
        return list;
    }

    @Override
    public void shareToApp(String packageName, boolean animated, String filterName, String completeTitle) {
        Intent share = new Intent(Intent.ACTION_SEND);
        //Create a file instance with the path
        Uri imageUri = FileProvider.getUriForFile(Application.get(), Application.get().getPackageName() + ".provider", new File(mPhotoFilename));
        ContentResolver resolver = Application.get().getContentResolver();
        String mime = resolver.getType(imageUri);
        share.setDataAndType(imageUri, mime);
        share.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        share.setType("image/*");
        // With a null packageName no target is set and the system picks the handler.
        if (packageName != null) {
            // "send_as_email" is a reserved key, not a package: it targets mail apps with an empty
            // recipient list, overriding the image type set above.
            if (packageName.equalsIgnoreCase("send_as_email")) {
                share.setData(Uri.parse("mailto:"));
                share.putExtra(Intent.EXTRA_EMAIL, new String[0]);
                share.setType("message/rfc822");
            } else {
                share.setPackage(packageName);
            }
        }
        share.putExtra(Intent.EXTRA_STREAM, imageUri);
        // Lets the receiving app read the content URI without holding storage permission.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.putExtra(Intent.EXTRA_TEXT, Application.get().getAssetsProvider().getShareText(true));
        share.putExtra(Intent.EXTRA_SUBJECT, Application.get().getLocalizedString(R.string.share_subject));
        try {
            // Replaces the process-wide VM policy with one that has no checks enabled, affecting
            // the whole app from here on.
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        } catch (Exception e) {
        }
        // Logged before startActivity, so the event is recorded even if starting the target then
        // throws.
        EventLogger.logEvent(mTag + "_SHARED");
        getActivity().startActivity(share);
        if (mPostShareCallback != null) {
            mPostShareCallback.run();
        }
    }

    @Override
    public void save(List<AnnotatedQuad> quads) {
        // The quads argument is not used; the saved file is always mPhotoFilename.
        PhotoUtils.savePhoto(getActivity(), mPhotoFilename);
    }

    @Override
    public boolean isSaveAllowed() {
        return true;
    }
}
