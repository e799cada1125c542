/*
 * Edits several photos' details in one dialog, reusing the single-photo editor's layout, Done
 * button and number parsing but changing what is shown and what is saved. The heading counts the
 * entries under the models key, and showModel adds a note to each hint and fills a row of square
 * thumbnails from the paths under the thumbs key. On Done, saveModel writes only the non-empty
 * fields into the same dictionary, next to those two keys, and removes nothing, so the caller can
 * tell which fields to apply.
 */
package com.dordanor.Metadata.Controllers;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dd.plist.NSArray;
import com.dordanor.Core.Algo;
import com.dordanor.Utilities.MetadataUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.base.R;

import java.util.List;

/**
 * Edits the details of several photos at once. The model holds the photos' metadata under
 * "Models" and their thumbnail paths under "Thumbs"; the thumbnails are shown in a row. The
 * fields start empty, and only the fields filled in are put into the model, so the caller applies
 * just those to every photo.
 */
public class MultiPhotoDetailsController extends PhotoDetailsController {

    private static final String KEY_MODELS = "Models";
    private static final String KEY_THUMBS = "Thumbs";

    public MultiPhotoDetailsController() {
    }

    @Override
    protected String getHeading() {
        // This also runs from the inherited onCreateView, possibly before setModel, so a missing
        // model or array counts as 0; showModel sets the heading again once the model is known.
        NSArray models = mModel != null ? (NSArray) mModel.get(KEY_MODELS) : null;
        return StringsLocalizer.localize("Edit %d photos", models != null ? models.count() : 0);
    }

    @Override
    protected void showModel() {
        // The fields are not filled from the model, so the hints tell the user that a field left
        // empty keeps each photo's own value.
        String keep = StringsLocalizer.Localize("Leave empty to keep each photo's own");
        mTitleField.setHint(StringsLocalizer.Localize("Title") + " - " + keep);
        mPlaceField.setHint(StringsLocalizer.Localize("Place") + " - " + keep);
        mPeopleField.setHint(StringsLocalizer.Localize("People, separated by commas") + " - " + keep);
        ((TextView) mContentView.findViewById(R.id.details_heading)).setText(getHeading());
        setFieldsEnabled(!mReadOnly);

        LinearLayout thumbs = mContentView.findViewById(R.id.details_thumbs);
        // The row is cleared first because showModel runs again on every setModel while the view
        // exists, and the thumbnails would otherwise be added twice.
        thumbs.removeAllViews();
        NSArray paths = (NSArray) mModel.get(KEY_THUMBS);
        if (paths == null)
            return;
        int size = getResources().getDimensionPixelSize(R.dimen.details_thumb_size);
        for (int i = 0; i < paths.count(); i++) {
            Bitmap thumb = Algo.loadBitmap(paths.objectAtIndex(i).toJavaObject().toString());
            // A path that loads no bitmap is skipped, so the row can show fewer pictures than
            // there are photos.
            if (thumb == null)
                continue;
            ImageView view = new ImageView(getContext());
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Each thumbnail is scaled to a size-by-size square, whatever its aspect ratio.
            view.setImageBitmap(Bitmap.createScaledBitmap(thumb, size, size, true));
            thumb.recycle();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            // The gap after each thumbnail is an eighth of its side, e.g. 8 px for 64 px
            // thumbnails.
            params.setMarginEnd(size / 8);
            thumbs.addView(view, params);
        }
        ((View) thumbs.getParent()).setVisibility(View.VISIBLE);
    }

    /**
     * Puts only the filled-in fields; nothing is removed.
     */
    @Override
    protected void saveModel() {
        String title = mTitleField.getText().toString().trim();
        if (!title.isEmpty())
            mModel.put(MetadataUtils.KEY_TITLE, title);
        // With removeIfEmpty false, an empty or out-of-range number leaves the key untouched, so a
        // day of "32" is ignored rather than clearing each photo's day.
        putNumber(MetadataUtils.KEY_DAY, mDayField, 31, false);
        putNumber(MetadataUtils.KEY_MONTH, mMonthField, 12, false);
        putNumber(MetadataUtils.KEY_YEAR, mYearField, 9999, false);
        String place = mPlaceField.getText().toString().trim();
        if (!place.isEmpty())
            mModel.put(MetadataUtils.KEY_PLACE, placeFor(place));
        List<String> people = peopleIn(mPeopleField);
        if (!people.isEmpty())
            mModel.put(MetadataUtils.KEY_FRIENDS, friendsFor(people));
    }
}
