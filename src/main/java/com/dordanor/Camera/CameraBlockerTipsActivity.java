/*
 * A dialog fragment that shows a sequence of tips read from a JSON asset, one step at a time.
 * onCreateView reads the asset's "Title" format string and "Tips" array, wires the continue arrow,
 * the begin button and the back button, and then calls loadStep to render the entry at mStep.
 * Forward clicks advance mStep and dismiss once it passes the last entry. onBack steps back but
 * stops at zero. Each step first removes the views listed in mStepSpecificViews, which the assets
 * provider fills for the new step in a runnable posted to the container.
 */
package com.dordanor.Camera;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dordanor.Application;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.Label;
import com.dordanor.Views.DordanorButton;
import com.dordanor.Views.DordanorDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.base.R;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraBlockerTipsActivity extends DordanorDialogFragment {
    private static final String TIPS_ASSET     = "camera_new_tips.json";
    /**
     * Format string from the asset's "Title" key, localized with the 1-based step number to label
     * each step.
     */
    private String mStepFormat;
    /**
     * Stays null when the asset is missing or fails to parse; onCreateView then dismisses instead
     * of building the UI.
     */
    private JSONArray mTipsArr;

    /**
     * Zero-based index into mTipsArr. Continue dismisses as soon as it reaches the array length,
     * so loadStep only sees valid indexes.
     */
    private int mStep = 0;
    /**
     * Views the assets provider adds for the current step; loadStep removes them from mContainer
     * before the next step is drawn.
     */
    private final List<View> mStepSpecificViews = new LinkedList<>();

    private ConstraintLayout mContainer;
    private TextView mTitleView;
    private ImageView        mBgImage;
    private Label            mStepView;
    private DordanorButton  mBeginBtn;
    private DrawableView     mContinueArrow;
    private ImageView        mBackBtn;


    public
    CameraBlockerTipsActivity(DialogInterface.OnDismissListener dismissListener) {
        // The listener also runs when the fragment closes itself, both on a missing tips array and
        // after the last tip.
        setOnDismissListener(dismissListener);
    }

    @Override
    public
    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.camera_new_tip, container, false);
        mContainer = root.findViewById(R.id.container);

        {
            String assetStr = AssetsUtils.loadJsonFromAssets(Application.get(), TIPS_ASSET);
            try {
                // A null asset string becomes an empty object, so getJSONArray("Tips") throws and
                // the missing asset ends in the same catch with mTipsArr left null.
                JSONObject jsonRoot = assetStr == null ? new JSONObject() : new JSONObject(assetStr);
                mStepFormat = jsonRoot.optString("Title");
                mTipsArr = jsonRoot.getJSONArray("Tips");
            } catch (JSONException e) {
                Log.w("NewCameraTipsActivity", " Unable to load tips json: " + e.getMessage());
                e.printStackTrace();
            }
        }

        if (mTipsArr == null) {
            dismiss();
            return null;
        }

        mBgImage = root.findViewById(R.id.background);
        mStepView = root.findViewById(R.id.step);
        mTitleView = root.findViewById(R.id.title);
        mBeginBtn = root.findViewById(R.id.beginBtn);

        mBeginBtn.setText(StringsLocalizer.localize("Let's begin"));
        mBeginBtn.setElevation(getResources().getDimension(R.dimen.elevation_tip_btn));

        mContinueArrow = root.findViewById(R.id.next_arrow);
        mContinueArrow.setDrawable(IconFactory.getIconDrawable("navigation/top_bar/continue", StyleGuide.COLOR.TITLE));

        // Shared by the arrow and the begin button. With 3 tips, a click at mStep 2 makes mStep 3,
        // and 3 >= 3 dismisses instead of loading.
        final View.OnClickListener continueListener = new View.OnClickListener() {
            @Override
            public
            void onClick(View v) {
                mStep++;
                if (mStep >= mTipsArr.length()) {
                    dismiss();
                } else {
                    loadStep();
                }
            }
        };

        mContinueArrow.setOnClickListener(continueListener);
        mBeginBtn.setOnClickListener(continueListener);

        mBackBtn = root.findViewById(R.id.back);
        mBackBtn.setImageDrawable(IconFactory.getIconDrawable("navigation/back"));
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public
            void onClick(View v) {
                onBack();
            }
        });

        loadStep();

        return root;
    }

    private
    void loadStep() {
        // Old step views are removed first so that views from earlier steps do not pile up in the
        // container.
        for (View stepView : mStepSpecificViews) {
            mContainer.removeView(stepView);
        }
        mStepSpecificViews.clear();

        // Back is hidden on the first step because onBack does nothing at step 0.
        mBackBtn.setVisibility(mStep == 0 ? View.GONE : View.VISIBLE);

        final JSONObject step = mTipsArr.optJSONObject(mStep);
        // A non-object entry leaves the step blank of extra views, while the image and texts from
        // the previous step stay as they were.
        if (step == null) {
            return;
        }

        mBgImage.setImageResource(AssetsUtils.getDrawableIdFromName(step.optString("Image")));
        mStepView.setText(StringsLocalizer.localize(mStepFormat, mStep + 1));
        // The step's "Text" is localized with its optional "TextArg", and both default to empty.
        updateTitle(StringsLocalizer.localize(step.optString("Text", ""), step.optString("TextArg", "")));

        // Only the last step shows the begin button in place of the arrow; its click goes through
        // the same listener and so dismisses.
        if (mStep == mTipsArr.length() - 1) {
            mBeginBtn.setVisibility(View.VISIBLE);
            mContinueArrow.setVisibility(View.GONE);
        } else {
            mBeginBtn.setVisibility(View.GONE);
            mContinueArrow.setVisibility(View.VISIBLE);
        }

        // Runs later on the container's thread and reads mStep at that time, so a step change made
        // before it runs sets up the newer step.
        mContainer.post(new Runnable() {
            @Override
            public
            void run() {
                Application.get().getAssetsProvider().setUpCameraTipStage(
                        Application.get(),
                        mStep,
                        mContainer,
                        mStepSpecificViews
                );
            }
        });
    }

    private
    void updateTitle(String text) {
        // The text is localized again, and <b> tags are swapped for <r> before StyleGuide formats
        // it as an h2 title.
        text = StringsLocalizer.localize(text).replaceAll("<b>", "<r>").replaceAll("</b>", "</r>");
        mTitleView.setText(StyleGuide.formatString(Application.get(), text, "h2", StyleGuide.COLOR.TITLE));
    }

    @Override
    protected
    boolean onBack() {
        // Returns true at every step, including step 0, where nothing changes.
        if (mStep > 0) {
            mStep--;
            loadStep();
        }
        return true;
    }
}
