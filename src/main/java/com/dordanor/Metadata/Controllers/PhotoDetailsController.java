/*
 * Edits one photo's metadata dictionary through six text fields and a Done button. The caller
 * gives the model with setModel and a picture with setPhoto, in any order before or after the view
 * exists; each one shows itself at once if the view is there, else onCreateView shows it.
 * showModel turns the model's values into field text, and saveModel, run only from Done on an
 * editable dialog, turns the text back into keys. putNumber, peopleIn, placeFor and friendsFor are
 * shared with the multi-photo subclass, which overrides the heading, showModel and saveModel.
 */
package com.dordanor.Metadata.Controllers;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dordanor.BaseActivity;
import com.dordanor.Utilities.MetadataUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.base.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits the details of one photo: title, date (day, month, year), place and people. The model is
 * the photo's metadata dictionary and is changed in place only when Done is tapped; back closes
 * without changes. Keys of empty fields are removed, and the place and people entries are
 * rewritten only when their names changed, so their other keys survive.
 */
public class PhotoDetailsController extends BaseController {

    /**
     * This is the caller's dictionary, edited in place rather than copied, so the caller sees the
     * changes once the dialog is popped.
     */
    protected NSDictionary mModel;
    protected boolean mReadOnly;
    private Bitmap mPhoto;
    /**
     * This stays null until onCreateView runs; setModel and setPhoto test it to decide whether to
     * update the views now or leave that to onCreateView.
     */
    protected View mContentView;
    protected EditText mTitleField;
    protected EditText mDayField;
    protected EditText mMonthField;
    protected EditText mYearField;
    protected EditText mPlaceField;
    protected EditText mPeopleField;

    public PhotoDetailsController() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.photo_details, container, false);
        mTitleField = mContentView.findViewById(R.id.details_title);
        mDayField = mContentView.findViewById(R.id.details_day);
        mMonthField = mContentView.findViewById(R.id.details_month);
        mYearField = mContentView.findViewById(R.id.details_year);
        mPlaceField = mContentView.findViewById(R.id.details_place);
        mPeopleField = mContentView.findViewById(R.id.details_people);
        mTitleField.setHint(StringsLocalizer.Localize("Title"));
        mDayField.setHint(StringsLocalizer.Localize("Day"));
        mMonthField.setHint(StringsLocalizer.Localize("Month"));
        mYearField.setHint(StringsLocalizer.Localize("Year"));
        mPlaceField.setHint(StringsLocalizer.Localize("Place"));
        mPeopleField.setHint(StringsLocalizer.Localize("People, separated by commas"));
        ((TextView) mContentView.findViewById(R.id.details_heading)).setText(getHeading());

        Button done = mContentView.findViewById(R.id.details_done);
        done.setText(StringsLocalizer.Localize("Done"));
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only Done saves, and only when editable and a model was given; the dialog closes
                // in every case, which runs the after-pop listener from BaseController.
                if (!mReadOnly && mModel != null)
                    saveModel();
                dismiss();
            }
        });

        // Both the photo and the model may have been set before the view existed, so they are
        // shown here.
        showPhoto();
        if (mModel != null)
            showModel();
        return mContentView;
    }

    /**
     * May be called before or after the dialog's view exists (show only schedules it).
     */
    public void setModel(NSDictionary model, boolean readOnly) {
        // While the view exists, this shows the new model at once, so it also works after show.
        mModel = model;
        mReadOnly = readOnly;
        if (mContentView != null)
            showModel();
    }

    /**
     * Keeps its own small copy, so the caller may recycle its bitmap while the dialog is open. A
     * null photo leaves the picture empty.
     */
    public void setPhoto(BaseActivity activity, Bitmap photo) {
        if (photo == null || photo.isRecycled())
            return;
        int size = activity.getResources().getDimensionPixelSize(R.dimen.details_photo_size);
        // The photo is shrunk so that its longer side fits the dimen, and it is never enlarged.
        // For example, with a size of 300, a 1200x800 photo gives a factor of 0.25 and becomes
        // 300x200, while a 200x100 photo keeps a factor of 1.
        float factor = Math.min(1f, size / (float) Math.max(photo.getWidth(), photo.getHeight()));
        mPhoto = Bitmap.createScaledBitmap(photo, Math.max(1, (int) (photo.getWidth() * factor)),
                Math.max(1, (int) (photo.getHeight() * factor)), true);
        if (mContentView != null)
            showPhoto();
    }

    protected String getHeading() {
        return StringsLocalizer.Localize("Photo details");
    }

    /**
     * With no photo set, the picture view is hidden rather than left blank.
     */
    private void showPhoto() {
        ImageView photoView = mContentView.findViewById(R.id.details_photo);
        photoView.setImageBitmap(mPhoto);
        photoView.setVisibility(mPhoto != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the model's values in the fields.
     */
    protected void showModel() {
        // A missing title shows as an empty field; any other value shows as its string form.
        String title = mModel.containsKey(MetadataUtils.KEY_TITLE) ? mModel.get(MetadataUtils.KEY_TITLE).toJavaObject().toString() : "";
        mTitleField.setText(title);
        // A value of 0 shows as an empty field, matching putNumber, which treats 0 as empty.
        mDayField.setText(numberText(MetadataUtils.getInt(mModel, MetadataUtils.KEY_DAY)));
        mMonthField.setText(numberText(MetadataUtils.getInt(mModel, MetadataUtils.KEY_MONTH)));
        mYearField.setText(numberText(MetadataUtils.getInt(mModel, MetadataUtils.KEY_YEAR)));
        String place = MetadataUtils.getLocation(mModel);
        mPlaceField.setText(place != null ? place : "");
        List<String> people = MetadataUtils.getPeople(mModel);
        // People are joined with ", ", which peopleIn splits back on commas and trims, so "Ann,
        // Bob" round-trips unchanged.
        mPeopleField.setText(people != null ? TextUtils.join(", ", people) : "");
        setFieldsEnabled(!mReadOnly);
    }

    protected void setFieldsEnabled(boolean enabled) {
        mTitleField.setEnabled(enabled);
        mDayField.setEnabled(enabled);
        mMonthField.setEnabled(enabled);
        mYearField.setEnabled(enabled);
        mPlaceField.setEnabled(enabled);
        mPeopleField.setEnabled(enabled);
    }

    /**
     * Writes every field into the model; an empty field removes its key.
     */
    protected void saveModel() {
        String title = mTitleField.getText().toString().trim();
        if (title.isEmpty())
            mModel.remove(MetadataUtils.KEY_TITLE);
        else
            mModel.put(MetadataUtils.KEY_TITLE, title);
        putNumber(MetadataUtils.KEY_DAY, mDayField, 31, true);
        putNumber(MetadataUtils.KEY_MONTH, mMonthField, 12, true);
        putNumber(MetadataUtils.KEY_YEAR, mYearField, 9999, true);

        // If the place name is unchanged, the existing place entry is left alone, so its other
        // keys survive; a new name replaces it with a dictionary that holds only the name.
        String place = mPlaceField.getText().toString().trim();
        if (place.isEmpty())
            mModel.remove(MetadataUtils.KEY_PLACE);
        else if (!place.equals(MetadataUtils.getLocation(mModel)))
            mModel.put(MetadataUtils.KEY_PLACE, placeFor(place));

        List<String> people = peopleIn(mPeopleField);
        // The lists are compared in order, so reordering names alone, e.g. "Bob, Ann" for "Ann,
        // Bob", rewrites every person entry.
        if (people.isEmpty())
            mModel.remove(MetadataUtils.KEY_FRIENDS);
        else if (!people.equals(MetadataUtils.getPeople(mModel)))
            mModel.put(MetadataUtils.KEY_FRIENDS, friendsFor(people));
    }

    /**
     * A number outside 1..max counts as empty. With removeIfEmpty false an empty field leaves the
     * key as it is.
     */
    protected void putNumber(String key, EditText field, int max, boolean removeIfEmpty) {
        // Text that does not parse leaves 0, which falls outside 1..max and so counts as empty.
        int value = 0;
        try {
            value = Integer.parseInt(field.getText().toString().trim());
        } catch (NumberFormatException ex) {
        }
        // The value must lie in 1..max: a month of 13 or 0 counts as empty, and is removed here or
        // left alone in the multi-photo editor.
        if (value >= 1 && value <= max)
            mModel.put(key, value);
        else if (removeIfEmpty)
            mModel.remove(key);
    }

    /**
     * A new place holds only its name, so it is used only when the name changed.
     */
    protected static NSDictionary placeFor(String name) {
        NSDictionary place = new NSDictionary();
        place.put(MetadataUtils.KEY_PLACE_NAME, name);
        return place;
    }

    /**
     * A split on commas with blank pieces dropped, so "Ann, , Bob," gives [Ann, Bob] and an empty
     * field gives an empty list.
     */
    protected static List<String> peopleIn(EditText field) {
        List<String> people = new ArrayList<>();
        for (String name : field.getText().toString().split(",")) {
            if (!name.trim().isEmpty())
                people.add(name.trim());
        }
        return people;
    }

    /**
     * Each person becomes a dictionary holding the name under the same name key that places use,
     * stored at the same index as in the list.
     */
    protected static NSArray friendsFor(List<String> people) {
        NSArray friends = new NSArray(people.size());
        for (int i = 0; i < people.size(); i++) {
            NSDictionary friend = new NSDictionary();
            friend.put(MetadataUtils.KEY_PLACE_NAME, people.get(i));
            friends.setValue(i, friend);
        }
        return friends;
    }

    private static String numberText(int value) {
        return value != 0 ? Integer.toString(value) : "";
    }
}
