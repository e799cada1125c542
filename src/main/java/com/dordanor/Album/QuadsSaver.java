/*
 * Saves the photos behind a list of quads to the device's public photo storage, optionally as a
 * captioned card that carries their details. saveQuads handles the storage permission before
 * Android Q, then saveQuadsWithPermissions may first show a popup asking whether to add details;
 * the chosen button sets mSaveWithMetadata and calls saveQuadsWithPermissions again. Each quad is
 * then saved on its own async Promise through saveQuad, which downloads a missing file and calls
 * saveQuadToPublicStorage. That method either copies the file, re-encodes it, or draws a card in
 * savePhotoWithMetadata. The joined promise drives a loading dialog that stays up at least one
 * second and is followed by a "Saved" message.
 */
package com.dordanor.Album;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dordanor.Account.AccountView;
import com.dordanor.Application;
import com.dordanor.BaseMainActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.Core.FileUtils;
import com.dordanor.Core.TurboJpeg;
import com.dordanor.LoadingScreen.LoadingFragment;
import com.dordanor.PermissionsRequester;
import com.dordanor.Utilities.Formatter;
import com.dordanor.Utilities.PhotoUtils;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class QuadsSaver {
    BaseMainActivity mContext;

    /**
     * Set just before the popup is shown and never cleared here, so each QuadsSaver shows the
     * popup at most once, and the popup's own re-entrant call to saveQuadsWithPermissions does not
     * show it again.
     */
    boolean mAddMetadataPopupAlreadyShown;
    /**
     * Only ever set to true here, by the ADDMETA button or the AlwaysSaveWithMeta preference, so
     * once on it stays on for this instance; it is read by the save tasks on background threads.
     */
    boolean mSaveWithMetadata;

    public QuadsSaver(BaseMainActivity context) {
        mContext = context;
    }

    /**
     * Only these four keys make a quad count as captioned; metadata holding other keys alone is
     * saved as a plain photo.
     */
    private boolean quadHasMetadata(NSDictionary metadata) {
        if (metadata == null) {
            return false;
        }

        return (metadata.containsKey("Title") || metadata.containsKey("Year") ||
                metadata.containsKey("Place") || metadata.containsKey("Friends"));
    }

    /**
     * Besides answering, this has a side effect: a stored AlwaysSaveWithMeta of 1 turns
     * mSaveWithMetadata on. That check only runs while the popup has not yet been shown.
     */
    private boolean needToShowAddMetadataPopup(List<AnnotatedQuad> quads) {
        if (mAddMetadataPopupAlreadyShown) {
            return false;
        }

        // the user chose to always save with metadata, we don't need to show popup
        if (Library.getDefaultUserPrefs().getInt("AlwaysSaveWithMeta", 0) == 1) {
            mSaveWithMetadata = true;
            return false;
        }

        for (AnnotatedQuad quad : quads) {
            if (quadHasMetadata(quad.getMetadata())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds a white card: the photo inside a thin border, the caption text below it, and the logo
     * in a bottom corner. For a 2000x1500 photo, min(w,h) is 1500, so the text size is 75 and the
     * border about 22.5. The bottom space is about 67.5, the card width about 2045 and the text
     * wrap width about 1910.
     */
    boolean savePhotoWithMetadata(Bitmap bitmap, String filename, NSDictionary metadata) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Every ".jpg" in the name is replaced; a name without ".jpg" keeps its name, so the
        // captioned copy gets no suffix.
        String filePath = filename.replace(".jpg", "_with_meta.jpg");
        float textSize = Math.min(w, h) / 20f;

        // The formatted date is computed first and then dropped when there is no Year, so a date
        // is shown only for metadata that has a Year.
        String dateString = Formatter.formatDate(metadata);
        if (!metadata.containsKey("Year")) {
            dateString = null;
        }

        String title = "";
        if (metadata.containsKey("Title")) {
            title = metadata.get("Title").toString();
        }
        // The length is taken before the date, place or people are appended, so the title colour
        // span covers only the Title text itself.
        int titleSpanLen = title.length();

        if (dateString != null) {
            if (title.length() > 0) {
                title = String.format("%s\n%s", title, dateString);
            } else {
                title = dateString;
            }
        }

        String locString = null;
        if (metadata.containsKey("Place")) {
            NSDictionary place = (NSDictionary) metadata.get("Place");
            if (place.containsKey("name")) {
                locString = place.get("name").toString();
            }
            // When a place has both fields, description overrides name.
            if (place.containsKey("description")) {
                locString = place.get("description").toString();
            }
        }
        // With a date present the place joins the date line, e.g. "Title\n1985・Paris"; without a
        // date it gets its own line.
        if (locString != null) {
            if (dateString != null) {
                // if there was a date, the location goes on the same line as the date
                title = String.format("%s・%s", title, locString);
            } else if (title.length() > 0) {
                title = String.format("%s\n%s", title, locString);
            } else {
                title = locString;
            }
        }

        String peopleString = null;
        if (metadata.containsKey("Friends")) {
            NSArray friends = (NSArray) metadata.get("Friends");
            // Gives one line such as "With Ann, Bob, Cy": the localized "With" before the first
            // name, then comma-separated names in array order. Each friend entry is cast to a
            // dictionary and read for "name".
            if (friends.count() > 0) {
                peopleString = (String) ((NSDictionary) friends.objectAtIndex(0)).get("name").toJavaObject();
                peopleString = StringsLocalizer.localize("With") + " " + peopleString;
                for (int i = 1; i < friends.count(); i++) {
                    String name = (String) ((NSDictionary) friends.objectAtIndex(i)).get("name").toJavaObject();
                    peopleString = String.format("%s, %s", peopleString, name);
                }
            }
        }
        if (peopleString != null) {
            if (title.length() > 0) {
                title = String.format("%s\n%s", title, peopleString);
            } else {
                title = peopleString;
            }
        }

        // The body span covers the whole caption, and the title span covers the first titleSpanLen
        // characters. The people line is always appended last, so its smaller span is placed over
        // the trailing peopleString characters.
        SpannableStringBuilder spStr = new SpannableStringBuilder(title);

        StyleGuide.CustomTypefaceSpan span = new StyleGuide.CustomTypefaceSpan(StyleGuide.TYPEFACE.DEFAULT, 0, StyleGuide.COLOR.TEXT_BODY, textSize, textSize * 0.5f);
        spStr.setSpan(span, 0, title.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        StyleGuide.CustomTypefaceSpan titleSpan = new StyleGuide.CustomTypefaceSpan(StyleGuide.TYPEFACE.DEFAULT, 0, StyleGuide.COLOR.TITLE, textSize, textSize * 0.5f);
        spStr.setSpan(titleSpan, 0, titleSpanLen, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        if (peopleString != null) {
            StyleGuide.CustomTypefaceSpan peopleSpan = new StyleGuide.CustomTypefaceSpan(StyleGuide.TYPEFACE.DEFAULT, 0, StyleGuide.COLOR.TEXT_BODY, textSize * 0.75f, textSize * 0.5f);
            spStr.setSpan(peopleSpan, spStr.length() - peopleString.length(), spStr.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        // All spacing scales with the photo's shorter side. The border is 1.5% of it, the gap
        // below the photo is three borders, and the logo is 1.25 times that gap.
        double borderWidth = Math.min(w, h) * (double) 0.015f;
        double bottomSpaceHeight = borderWidth * 3.0;
        double logoHeight = 1.25 * bottomSpaceHeight;

        Drawable logo = mContext.getDrawable(R.drawable.dordanor_logo_grey);
        // Keeps the logo's intrinsic aspect ratio at the chosen height.
        double logoWidth = logo.getIntrinsicWidth() * logoHeight / logo.getIntrinsicHeight();

        int textWidth = (int) (w + borderWidth * 2.0);

        TextPaint textPaint = new TextPaint();
        // The text is inset by bottomSpaceHeight on each side; this matches the x offset used in
        // the later translate.
        StaticLayout staticLayout = new StaticLayout(spStr, textPaint, (int) (textWidth - 2.0 * bottomSpaceHeight), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        int titleHeight = staticLayout.getHeight();

        // The text starts at border + h + bottomSpace and ends titleHeight later. Two more bottom
        // spaces remain below it, where the logo sits one border above the card's bottom edge.
        int captionedHeight = (int) (3.0 * bottomSpaceHeight + h + borderWidth + titleHeight);
        Bitmap captionedPhoto = Bitmap.createBitmap(textWidth, captionedHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(captionedPhoto);
        // DST_OVER paints white only behind existing pixels, and on the new transparent bitmap
        // that fills the whole card white before the photo is drawn.
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.DST_OVER);
        canvas.drawBitmap(bitmap, new Rect(0, 0, w, h), new Rect((int) borderWidth, (int) borderWidth, (int) (borderWidth + w), (int) (borderWidth + h)), new Paint());

        // In right-to-left languages the logo goes to the bottom-left, otherwise to the
        // bottom-right; either way it is inset bottomSpaceHeight from the side edge.
        if (StyleGuide.isRTLLanguage()) {
            double logoBottom = captionedHeight - borderWidth;
            logo.setBounds((int) bottomSpaceHeight, (int) (logoBottom - logoHeight), (int) (bottomSpaceHeight + logoWidth), (int) logoBottom);
        } else {
            double logoRight = textWidth - bottomSpaceHeight;
            double logoBottom = captionedHeight - borderWidth;
            logo.setBounds((int) (logoRight - logoWidth), (int) (logoBottom - logoHeight), (int) logoRight, (int) logoBottom);
        }
        logo.draw(canvas);
        // StaticLayout draws at the canvas origin, so the canvas is shifted to the caption's
        // top-left corner below the photo.
        canvas.translate((int) bottomSpaceHeight, (int) (bottomSpaceHeight + borderWidth + h));

        staticLayout.draw(canvas);

        boolean savedSuccessfully = PhotoUtils.saveBitmapToExternalStorage(captionedPhoto, filePath);
        // Only the card created here is recycled; the input bitmap belongs to the caller.
        captionedPhoto.recycle();

        return savedSuccessfully;
    }

    private void showAddMetadataPopup(List<AnnotatedQuad> quads) {
        // The JSON describes the popup layout for NataliTaliMemo; the buttons' Tag values are what
        // onAction receives. In read-only mode the Settings hint is left out.
        String memoText = "{ \"Scroll\" : [ { \"Type\" : \"BigSpace\" }, { \"Type\" : \"Icon\", \"Icon\" : \"main/save\" }," +
                "{ \"Type\" : \"MidSpace\" }," +
                "{ \"Type\" : \"Text\", \"Text\" : \"How photos with details should be saved?\", \"Style\" : \"h3\" }," +
                "{ \"Type\" : \"MidSpace\" }," +
                "{ \"Type\" : \"ButtonsTable\", \"ExtraSideMargins\" : \"YES\", \"BorderColor\" : \"SEPARATOR\", \"Vertical\" : \"YES\", \"Buttons\" : [" +
                "{ \"Type\" : \"Button\", \"ExtraHigh\" : \"YES\", \"IconColor\" : \"PRIMARY\", \"Text\" : \"Save with added details\", \"Icon\" : \"item/metadata\", \"Color\" : \"text_body\", \"BgColor\" : \"WHITE\", \"Style\" : \"item\", \"Tag\" : \"ADDMETA\" }," +
                "{ \"Type\" : \"Button\", \"ExtraHigh\" : \"YES\", \"IconColor\" : \"PRIMARY\", \"Text\" : \"Save without details\", \"Icon\" : \"item/no_metadata\", \"Color\" : \"text_body\", \"BgColor\" : \"WHITE\", \"Style\" : \"item\", \"Tag\" : \"NOMETA\" } ] }," +
                (Application.get().isReadOnly() ? "" : "{ \"Type\" : \"MidSpace\" }, { \"Type\" : \"Text\", \"Text\" : \"You can always change it later in Settings\" }, ") +
                "{ \"Type\" : \"BigSpace\" } ] }";

        // Set before the popup is shown, so the callback's call to saveQuadsWithPermissions skips
        // the popup and saves.
        mAddMetadataPopupAlreadyShown = true;

        NataliTaliMemo.OnActionListener listener = new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(String tag) {
                // The popup is dismissed on any tag; a tag other than ADDMETA or NOMETA only
                // closes it without saving.
                PopupMessageDialogFragment.dismiss(mContext.getSupportFragmentManager(), "ADDMETADATA");

                if (tag.equalsIgnoreCase("ADDMETA")) {
                    EventLogger.logEvent("SHARE_SAVEMETA_ON");
                    mSaveWithMetadata = true;
                    saveQuadsWithPermissions(quads);
                }
                if (tag.equalsIgnoreCase("NOMETA")) {
                    EventLogger.logEvent("SHARE_SAVEMETA_OFF");
                    saveQuadsWithPermissions(quads);
                }
            }
        };

        NataliTaliMemo memo = new NataliTaliMemo(mContext, memoText, listener);
        PopupMessageDialogFragment.showWithMemo(mContext.getSupportFragmentManager(), memo, "ADDMETADATA");

        EventLogger.logEvent("SHARE_SAVEMETA_POPUP");
    }

    /**
     * Expects the storage permission to be settled already, as saveQuads does. It may return early
     * after showing the popup, and saving then starts from the popup callback. Otherwise every
     * quad's save starts at once as an async task, and the tasks are joined for the loader.
     */
    public void saveQuadsWithPermissions(List<AnnotatedQuad> quads) {
        if (needToShowAddMetadataPopup(quads)) {
            showAddMetadataPopup(quads);
            return;
        }

        List<Promise> promises = new ArrayList<>();
        for (AnnotatedQuad quad : quads) {
            Promise<Boolean> newPromise = new Promise<Boolean>() {
                @Override
                protected Boolean execute() {
                    return saveQuad(quad);
                }
            }.runAsync();
            promises.add(newPromise);
        }

        // The log records quads.size(), the number of quads requested, not the result of each
        // save.
        Promise joinPromise = Promise.join(promises).onSuccess(new Promise.SuccessCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                Library.getDefaultUserPrefs().increment("SaveCount", 1);
                EventLogger.logEvent("SHARE_CAMERA_ROLL", quads.size());
            }
        });

        showSaveLoaderForPromise(joinPromise);
    }

    /**
     * Before Q saving needs WRITE_EXTERNAL_STORAGE. If it is denied, nothing is saved and a
     * permission dialog is shown. From Q on MediaStore needs no permission.
     */
    public void saveQuads(final List<AnnotatedQuad> quads) {
        // From Q on no permission request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveQuadsWithPermissions(quads);
            return;
        }
        mContext.requestPermissionsIfNeeded(new PermissionsRequester() {
            @Override
            public String[] requiredPermissions() {
                return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            }

            @Override
            public void onGrantedPermissions(boolean allGranted) {
                saveQuadsWithPermissions(quads);
            }

            @Override
            public void onDeniedPermissions(boolean allDenied) {
                UIUtils.showPermissionDialog(mContext, true);
            }
        });
    }

    private void showSaveLoaderForPromise(final Promise promise) {
        // create loader
        final LoadingFragment loadingFragment = new LoadingFragment();

        final String loadingTitle = StringsLocalizer.Localize("Saving...");
        final String finishTitle = StringsLocalizer.Localize("Saved");

        loadingFragment.setText(loadingTitle);
        // Back stays enabled, and pressing it cancels the joined promise.
        loadingFragment.setBackDisabled(false);
        loadingFragment.setBackListener(new LoadingFragment.BackListener() {
            @Override
            public void onBack() {
                promise.cancel();
            }
        });

        final long startTime = System.currentTimeMillis();

        // Showing a dialog after state is saved would throw, so the loader is skipped then. The
        // completion callback still runs, and its isAdded check avoids dismissing a loader that
        // was never shown.
        if (!mContext.getSupportFragmentManager().isStateSaved()) {
            loadingFragment.show(mContext.getSupportFragmentManager(), "SAVING");
        }

        promise.onCompletion(new Promise.Callback<Boolean>() {
            @Override
            public void run() {
                long endTime = System.currentTimeMillis();
                long timePast = endTime - startTime;

                // A Handler created with no arguments posts to the looper of the thread running
                // this completion callback.
                final Handler handler = new Handler();

                /*
                 * We always wait at least 1 second to dismiss loader,
                 * then we dismiss loader and show the finished message
                 */
                Runnable stopLoaderRunnable = new Runnable() {
                    public void run() {
                        if (loadingFragment.isAdded()) {
                            loadingFragment.dismissAllowingStateLoss();
                        }

                        if (finishTitle != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    PopupMessageDialogFragment.showAutoDisappearingMessage(mContext, "main/done", finishTitle).onSuccess(new Promise.SuccessCallback() {
                                        @Override
                                        public void onSuccess(Object result) {
                                            mContext.onSuccessfulExport(false);
                                        }
                                    });
                                }
                            }, 300);
                        }
                    }
                };

                // For example, if saving took 400 ms the loader is closed after another 600 ms.
                // The "Saved" message follows 300 ms later, and onSuccessfulExport runs once that
                // message succeeds.
                if (timePast >= 1000) {
                    stopLoaderRunnable.run();
                } else {
                    long restTime = 1000 - timePast;
                    new Handler().postDelayed(stopLoaderRunnable, restTime);
                }
            }
        });
    }

    /**
     * The fast path copies the extracted file as it is. Otherwise the file is decoded with
     * TurboJpeg and re-encoded, either plainly or as a captioned card.
     */
    public boolean saveQuadToPublicStorage(AnnotatedQuad quad, boolean allowFastSave) {
        if (quad == null) {
            return false;
        }

        File f = new File(quad.getExtractedFile());

        // A card is drawn only if the user chose details and this quad has at least one of the
        // four metadata keys; other quads in the same batch are saved plainly.
        boolean needMetadataOnPhoto = mSaveWithMetadata && quadHasMetadata(quad.getMetadata());

        if (allowFastSave && !needMetadataOnPhoto) {
            return PhotoUtils.saveImageToExternalStorage(f);
        }

        Bitmap bitmap = TurboJpeg.decodeFile(f);

        // Only the file name is passed on, and savePhotoWithMetadata derives its "_with_meta" name
        // from it.
        String filename = new File(quad.getExtractedFile()).getName();

        boolean savedSuccessfully;
        if (needMetadataOnPhoto) {
            savedSuccessfully = savePhotoWithMetadata(bitmap, filename, quad.getMetadata());
        } else {
            savedSuccessfully = PhotoUtils.saveBitmapToExternalStorage(bitmap, filename);
        }
        // The decoded bitmap is recycled after either branch, once the saving call has returned.
        bitmap.recycle();

        return savedSuccessfully;
    }

    // this method is called for each photo in saveQuadsWithPermissions
    private boolean saveQuad(AnnotatedQuad quad) {
        String path = quad.getExtractedFile();
        boolean success = FileUtils.pathExists(path);
        // When the full-resolution save is locked, fast save is turned off, so the photo goes
        // through decoding and re-encoding instead of a file copy.
        boolean saveLocked = AccountView.checkLocks(AccountView.LockType.SAVE_FULL_RES, mContext);
        if (!success) {
            success = CloudUploader.getInstance().downloadFileSync(path, null, false);
        }
        if (success) {
            return saveQuadToPublicStorage(quad, !saveLocked);
        }
        return false;
    }

}
