/*
 * Lets the user pick a tiled background pattern for a website theme and preview it. onCreateView
 * builds a toolbar with back and done buttons, a preview picture loaded from assets, and a
 * horizontal list filled by PatternAdapter. PatternAdapter decodes each file in the Patterns asset
 * folder, enlarges it and puts Classic.jpg first. Tapping a thumbnail tiles its bitmap behind the
 * preview and stores its file name in mSelectedTheme. Done dismisses the dialog and passes that
 * name to the callback given at construction, while back only dismisses, so the callback never
 * hears of the choice.
 */
package com.dordanor.Family;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordanor.BaseActivity;
import com.dordanor.Core.FileUtils;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.Label;
import com.dordanor.Views.DordanorDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

public class FamilyWebsiteThemeController extends DordanorDialogFragment {

    public static final String FAMILY_THEME_FRAGMENT_TAG = "THEME";

    /**
     * Used by the framework when it recreates the dialog (e.g. the screen turns). The callback can't
     * be recreated with it, so such a dialog closes at once; the picker is opened anew.
     */
    public FamilyWebsiteThemeController() {
    }

    /**
     * currentTheme is compared, ignoring case, with the pattern file names to preselect a
     * thumbnail, and it is what save reports if the user taps nothing.
     */
    public FamilyWebsiteThemeController(String currentTheme, OnThemeChangedCallback callback) {
        mCallback = callback;
        mSelectedTheme = currentTheme;
    }

    /**
     * Looks the dialog up by FAMILY_THEME_FRAGMENT_TAG instead of dismissing this instance, so the
     * dialog must have been shown under that tag and the context must be a FragmentActivity, or
     * the cast or the dismiss call fails.
     */
    void performBack() {
        ((DialogFragment)((FragmentActivity)getContext()).getSupportFragmentManager().findFragmentByTag(FAMILY_THEME_FRAGMENT_TAG)).dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater li, ViewGroup container,
                           Bundle savedInstanceState) {
        // A restored instance has lost its callback, so it is dismissed, though the rest of the
        // method still builds the view.
        if (savedInstanceState != null && mCallback == null) {
            dismissAllowingStateLoss();
        }
        // Padding applied to the selected thumbnail's image, shrinking it inside its cell to mark
        // the choice.
        mSelectedPadding = UIUtils.dpToPxi(5.0F, getContext());
        Context ctx = getContext();
        LayoutInflater inflater = LayoutInflater.from(ctx);

        View view = inflater.inflate(R.layout.family_website_theme, null);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setDefaultPadding();
        toolbar.setBackgroundColor(StyleGuide.COLOR.PRIMARY);
        toolbar.setIncludeStatusBar(true);

        toolbar.setTitle(StringsLocalizer.localize("Website theme"), Color.WHITE);

        DrawableView backButton = DrawableView.createBackButton(getLifecycleActivity(), true);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performBack();
            }
        });
        toolbar.setLeftView(backButton);

        DrawableView doneButton = new DrawableView.DrawableViewAction(ctx);
        Drawable doneIcon = IconFactory.getIconDrawable("navigation/top_bar/done_stroke", Color.WHITE);
        doneButton.setDrawable(doneIcon);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed first, and save then reports whatever the last tap
                // stored in mSelectedTheme.
                performBack();
                save();
            }
        });
        toolbar.setRightView(doneButton);

        mDrawableView = view.findViewById(R.id.picture);
        Drawable d = null;
        // A missing or unreadable asset is swallowed, leaving d null and the preview without a
        // picture.
        try (InputStream ims = getLifecycleActivity().getAssets().open("Images/photo_site_theme_3.png")) {
            d = Drawable.createFromStream(ims, null);

        } catch(IOException ex) {
        }

        mDrawableView.setDrawable(d);
        mDrawableView.setScaleType(UIUtils.ScaleType.AspectFillTop);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getLifecycleActivity(), RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        PatternAdapter adapter = new PatternAdapter((BaseActivity)getLifecycleActivity());
        recyclerView.setAdapter(adapter);

        return view;
    }

    /**
     * Keeps the asset file name for matching and reporting, the name without its extension for the
     * label, and the bitmap enlarged by PATTERN_SCALE without filtering, so a 16x16 tile becomes
     * 64x64 with sharp pixels. The decoded original is recycled once scaled.
     */
    private class Pattern {
          private Pattern(String name, Bitmap bitmap) {
              mFullName = name;
              mDisplayName = FileUtils.removeExtension(name);
              Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * PATTERN_SCALE, bitmap.getHeight() * PATTERN_SCALE, false);
              bitmap.recycle();
              mBitmap = scaledBitmap;
          }

        String mFullName;
        String mDisplayName;

        Bitmap mBitmap;
    }

    private DrawableView mDrawableView;
    private int mSelectedPadding;
    private static final int PATTERN_SCALE = 4;

    private class PatternAdapter extends RecyclerView.Adapter<PatternViewHolder> {

        public PatternAdapter(BaseActivity activity) {
            mActivity = activity;


            // A LinkedList makes inserting the classic pattern at index 0 cheap.
            mPatterns = new LinkedList<>();

            AssetManager assetManager = mActivity.getAssets();

            try {
                // Getting all pattern files from the assets
                String[] files = assetManager.list(PATTERNS_PATH);

                // An asset folder that cannot be listed leaves the list empty, so the picker shows
                // no thumbnails.
                if(files == null) {
                    return;
                }

                for(String file: files) {
                    // An IOException on any file jumps to the outer catch and ends the loop, so
                    // patterns already read stay listed and later ones are skipped.
                    try (InputStream in = assetManager.open(PATTERNS_PATH + "/" + file)) {
                        // The classic pattern is always listed first
                        if (file.equalsIgnoreCase("Classic.jpg")) {
                            mPatterns.add(0, new Pattern(file, BitmapFactory.decodeStream(in)));
                        }
                        else {
                            mPatterns.add(new Pattern(file, BitmapFactory.decodeStream(in)));
                        }
                    }
                }
            }
            catch(IOException ex) {
                Log.w("PatternAdapter", "Exception loading pattern: " + ex.getLocalizedMessage());
                ex.printStackTrace();
            }
        }

        @Override
        public PatternViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            LayoutInflater inflater = LayoutInflater.from(mActivity);
            View v = inflater.inflate(R.layout.pattern_thumb, parent, false);
            // create ViewHolder

            return new PatternViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final PatternViewHolder holder, int position) {

            final Pattern pattern = mPatterns.get(position);

            holder.img.setImageBitmap(pattern.mBitmap);
            holder.name.setText(pattern.mDisplayName);

            // The preselection is found lazily. selectedPos is set only when a row whose file name
            // matches mSelectedTheme is first bound, so no row is selected until that row has been
            // bound.
            if(selectedPos == RecyclerView.NO_POSITION && pattern.mFullName.equalsIgnoreCase(mSelectedTheme)) {
                selectedPos = position;
            }
            boolean isSelected = selectedPos == position;

            holder.itemView.setSelected(isSelected);

            // Only the selected row gets the padding, and every other row is reset to 0 because
            // holders are reused.
            int padding = isSelected ? mSelectedPadding : 0;
            holder.img.setPadding(padding, padding, padding, padding);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Rebinds the previously selected row so it loses its highlight, then the
                    // tapped row so it gains one.
                    notifyItemChanged(selectedPos);
                    selectedPos = holder.getLayoutPosition();

                    notifyItemChanged(selectedPos);

                    // Tiles the enlarged bitmap in both directions as the preview's background,
                    // behind the picture set in onCreateView.
                    BitmapDrawable drawable = new BitmapDrawable(getLifecycleActivity().getResources(), pattern.mBitmap);

                    drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

                    mDrawableView.setBackground(drawable);

                    // Stores the full file name, extension included, which is the form save
                    // reports and binding compares against.
                    mSelectedTheme = pattern.mFullName;
                }
            });
        }

        @Override
        public int getItemCount() {
            return mPatterns.size();
        }

        private List<Pattern> mPatterns;
        private BaseActivity mActivity;
        /**
         * NO_POSITION means no row has been selected or matched yet.
         */
        private int selectedPos = RecyclerView.NO_POSITION;

        private static final String PATTERNS_PATH = "Patterns";
    }

    private class PatternViewHolder extends RecyclerView.ViewHolder {

        public PatternViewHolder(View itemView) {
            super(itemView);
            img = itemView.findViewById(R.id.pattern);
            name = itemView.findViewById(R.id.name);
        }
        public ImageView img;
        public Label name;
    }

    /**
     * Does nothing without a callback, as in a dialog restored by the framework.
     */
    private void save() {
        if(mCallback != null) {
            mCallback.OnThemeChanged(mSelectedTheme);
        }
    }

    private OnThemeChangedCallback mCallback;
    private String mSelectedTheme;
    public interface OnThemeChangedCallback {
        public void OnThemeChanged(String fileName);
    }
}
