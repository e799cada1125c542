/*
 * Shows a list of recommended accessories read from a local JSON file, with one header row
 * followed by one card per accessory. onCreate loads and parses the file, then starts a background
 * thread that queues image downloads into an external cache folder on a four-thread pool. The
 * adapter binds cards and decodes each card's first image from that cache, and a handler loop
 * every two seconds crossfades a fully visible card to its next cached image. The cache folder,
 * the accessory list, the pool and the list of bound holders are shared by these paths. Adapter
 * positions are one ahead of list indices because the header takes position 0.
 */
package com.dordanor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordanor.Cloud.EventLogger;
import com.dordanor.Core.FileUtils;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.Label;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccessoriesActivity extends AppCompatActivity {

    public static final String ACCESSORIES_FILENAME = "accessories.json";
    public static final String KEY_ACCESSORIES_LAST_UPDATE = "accessoriesJsonDate";
    File mCacheDir;
    private ExecutorService mExecutorService;
    Handler mHandler ;
    /**
     * Reversed order of the JSON items; index i is shown at adapter position i + 1.
     */
    ArrayList<Accessory> mAccessoriesData;
    /**
     * Card holders that are currently bound, added in onBindViewHolder and removed in
     * onViewRecycled; download callbacks read it on the UI thread to find the card for a finished
     * image.
     */
    private ArrayList<AccessoriesListAdapter.ViewHolder> mBoundViews = new ArrayList<>();
    private static final int DEFAULT_THREAD_POOL_SIZE = 4;
    /**
     * At 1500 ms the fade ends before the next 2000 ms tick, so one card's fade is done before the
     * loop can pick that card again.
     */
    private static final int FADE_IN_DURATION = 1500;
    private static final int ANIMATION_START_INTERVAL = 2000;
    private static final String ACCESSORIES_CACHE_SUBDIR = "accessories";
    private static final float HEIGHT_TO_WIDTH_IMAGE_RATIO = 0.4F; // height = width * 0.4
    private static final String TAG = "rowan";
    private static final boolean SHOW_ERROR = false;
    private static final boolean CLEAN_CACHE_AT_START = false;
    private static final String HEADER_TEXT = StringsLocalizer.localize("Scan like a pro with Dordanor recommended accessories");
    /**
     * View types returned by getItemViewType: HEADER only for position 0, CARD for every other
     * position.
     */
    private static final int HEADER = 1;
    private static final int CARD = 2;
    private static final String AMAZON_BTN_TEXT = StringsLocalizer.Localize("Get it on Amazon");
    private static final String ERROR_MESSAGE = StringsLocalizer.localize("An error occurred when loading this page.. Try again later.");

    private LinearLayoutManager mLinearLayoutManager;
    private RecyclerView mRecyclerView;
    private String mLang;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accessories);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        getWindow().setStatusBarColor(Color.WHITE);
        EventLogger.logEvent("AMAZON_SHOW_LIST");

        mRecyclerView = findViewById(R.id.accessories_list_rv);
        ImageView backIv = findViewById(R.id.back_btn);
        backIv.setOnClickListener((View v) -> AccessoriesActivity.this.finish());
        backIv.setBackground(UIUtils.createRippleBackground(null));
        backIv.setImageDrawable(IconFactory.getIconDrawable("navigation/back", Color.BLACK));
        ImageView oopsIv = findViewById(R.id.oops_iv);
        oopsIv.setImageDrawable(IconFactory.getIconDrawable("main/oops.svg", StyleGuide.COLOR.TEXT_SECONDARY));
        mLang = StringsLocalizer.getLang();
        String appName = Application.getInternalAppName();
        // Keeps the part of the app name before its first space, which names the folder under the
        // external files dir that holds the JSON file.
        String baseAppName = appName.substring(0, appName.indexOf(" "));
        File accessoriesLocalDir = new File(getExternalFilesDir(null), baseAppName);
        String accessoriesFileContentStr = FileUtils.loadString(new File(accessoriesLocalDir, ACCESSORIES_FILENAME));
        Log.d(TAG, "onCreate: " + accessoriesFileContentStr);
        // On failure the method returns before the pool, layout manager and handler are created,
        // which is why onDestroy checks mHandler for null.
        if (accessoriesFileContentStr == null) {
            Log.d(TAG, "onCreate: error loading json file");
            showError();
            return;
        }
        mAccessoriesData = parseAccessoriesData(accessoriesFileContentStr);
        // An empty list is also an error, since the list would then show only the header.
        if (mAccessoriesData == null || mAccessoriesData.size() == 0) {
            Log.d(TAG, "onCreate: error parsing json");
            showError();
            return;
        }

        // The cache folder and the pool must be assigned before loadImagesToCache starts, because
        // that thread reads both.
        mCacheDir = getDiskCacheDir(this);
        mExecutorService = Executors.newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE);
        new loadImagesToCache().start();

        // Kept in a field because getCompletelyVisibleCards asks it which positions are fully on
        // screen.
        mLinearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        AccessoriesListAdapter adapter = new AccessoriesListAdapter();
        mRecyclerView.setAdapter(adapter);

        // The handler is created on the main thread, so the crossfade runnable runs there and can
        // touch views; the runnable reposts itself on every path until onDestroy clears it.
        mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ArrayList<AccessoriesListAdapter.ViewHolder> cards = getCompletelyVisibleCards();
                // Before layout, or when only the header fits, there is no card to animate, so the
                // loop just waits for the next tick.
                if (cards.size() == 0) {
                    mHandler.postDelayed(this, ANIMATION_START_INTERVAL);
                    return;
                }

                AccessoriesListAdapter.ViewHolder selectedViewHolder;
                if (cards.size() == 1 ) {
                    selectedViewHolder = cards.get(0);
                } else {
                    int randomPosition = new Random().nextInt(cards.size());
                    selectedViewHolder = cards.get(randomPosition);
                }
                int accessoryPosition = selectedViewHolder.getAdapterPosition();
                // Subtracts the header row; for example, adapter position 3 maps to list index 2.
                Accessory accessory = mAccessoriesData.get(accessoryPosition - 1);

                // curImageIndex grows without bound and the modulo wraps it; with 3 images and
                // curImageIndex 5, the next index is 6 % 3 = 0.
                int newImageIndex = (selectedViewHolder.curImageIndex + 1) % accessory.imagesUrl.size();
                String newImageUrl = accessory.imagesUrl.get(newImageIndex);
                File tempFile = new File(mCacheDir, getFileNameFromUrl(newImageUrl));
                // If the next image has not been downloaded yet, this tick is skipped and the
                // index is left as is, so the same image is tried on a later tick.
                if (!tempFile.exists()) {
                    mHandler.postDelayed(this, ANIMATION_START_INTERVAL);
                    return;
                }
                Bitmap bitmap = BitmapFactory.decodeFile(tempFile.getPath());
                // The replacement view sits over the current one and fades from transparent to
                // opaque; at the end the bitmap moves into the current view, the overlay is hidden
                // again and the index advances.
                ImageView newImageView = selectedViewHolder.replacementImageView;
                newImageView.setImageBitmap(bitmap);
                newImageView.setVisibility(View.VISIBLE);
                newImageView.setAlpha(0f);
                newImageView.invalidate();
                newImageView.animate()
                        .alpha(1f)
                        .setDuration(FADE_IN_DURATION)
                        .withEndAction(() -> {
                            selectedViewHolder.curImageView.setImageBitmap(bitmap);
                            selectedViewHolder.replacementImageView.setVisibility(View.GONE);
                            selectedViewHolder.curImageIndex++;
                        })
                        .start();
                mHandler.postDelayed(this, ANIMATION_START_INTERVAL);
            }
        }, ANIMATION_START_INTERVAL);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the crossfade loop, which reposts itself.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Hides the list and shows the error layout with localized title and message.
     */
    private void showError() {
        mRecyclerView.setVisibility(View.GONE);
        LinearLayout errorLayout = findViewById(R.id.accessories_error_layout);
        errorLayout.setVisibility(View.VISIBLE);
        Label errorTV = findViewById(R.id.accessories_error_text);
        errorTV.setText(ERROR_MESSAGE);
        Label errorTitle = findViewById(R.id.accessories_error_title);
        errorTitle.setText(StringsLocalizer.localize("Oops!"));
    }

    /**
     * Collects holders for the fully visible positions, skipping the header by view type, and
     * stops at the first position with no bound holder, returning the cards found until then.
     */
    final ArrayList<AccessoriesListAdapter.ViewHolder> getCompletelyVisibleCards() {
        ArrayList<AccessoriesListAdapter.ViewHolder> visibleCards = new ArrayList<>();
        int firstVisibleItemPosition = mLinearLayoutManager.findFirstCompletelyVisibleItemPosition();
        int lastVisibleItemPosition = mLinearLayoutManager.findLastCompletelyVisibleItemPosition();
        for (int i = firstVisibleItemPosition; i <= lastVisibleItemPosition; i++) {
            AccessoriesListAdapter.ViewHolder vh = (AccessoriesListAdapter.ViewHolder) mRecyclerView.findViewHolderForAdapterPosition(i);
            if (vh == null) {  // view not bound yet
                return visibleCards;
            }
            if (vh.getItemViewType() == CARD) {
                visibleCards.add(vh);
            }
        }
        return visibleCards;
    }

    private
    File getDiskCacheDir(Context context) {
        String cachePath = context.getExternalCacheDir().getPath();
        File dir = new File(cachePath, ACCESSORIES_CACHE_SUBDIR);
        dir.mkdirs();
        return dir;
    }

    /**
     * Queues one download only when the cached file is missing; a failed download writes no file,
     * so the crossfade keeps skipping that image.
     */
    private void urlToCache(String imageUrl) {
        String filename = getFileNameFromUrl(imageUrl);
        File destFile = new File(mCacheDir, filename);

        if (!destFile.exists()) {
            mExecutorService.execute(() -> {
                Bitmap bitmap = getBitmapFromURL(imageUrl);
                if (bitmap == null) {
                    return;
                }
                saveBitmapToDisk(bitmap, destFile);
            });
        }
    }
    /**
     * The cache file name is the text after the last slash, e.g. "a/b/c.png" gives "c.png"; with
     * no slash the whole string is used, and two URLs ending in the same name share one file.
     */
    final String getFileNameFromUrl(String imageUrl) {
        return imageUrl.substring(imageUrl.lastIndexOf('/')+1);
    }

    /**
     * Runs on a pool thread; returns null on an IOException, and decodeStream also returns null
     * when the data is not an image, so callers treat null as a failed download.
     */
    private Bitmap getBitmapFromURL(String imageUrl) {
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            } finally {
                // Disconnects after the stream is closed, on both success and failure paths.
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.d(TAG, "getBitmapFromURL: failed");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The PNG format is lossless, so the quality argument of 100 has no effect. A failed write
     * (compress reports it by returning false) deletes the partial file, so it is not taken as
     * cached.
     */
    private void saveBitmapToDisk(Bitmap bitmap, File destFile) {
        try (OutputStream stream = new FileOutputStream(destFile)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                throw new IOException("compress failed");
            }
            stream.flush();
        } catch (IOException e) {
            Log.d(TAG, "saveBitmapToDisk: failed");
            e.printStackTrace();
            destFile.delete();
        }
    }

    /**
     * Expects a root object with an "Items" array whose entries have AccessoryId, Title and
     * Subtitle (objects keyed by language code), AffiliateUrl and an ImagesUrl array; any missing
     * key throws and the whole parse returns null rather than a partial list.
     */
    private ArrayList<Accessory> parseAccessoriesData(String accessoriesFileContentStr) {
        ArrayList<Accessory> accessories;
        try {
            JSONObject root = new JSONObject(accessoriesFileContentStr);
            JSONArray allAccessories = root.getJSONArray("Items");
            accessories = new ArrayList<>();
            for (int i = 0; i < allAccessories.length(); i++) {
                JSONObject curAccessory = allAccessories.getJSONObject(i);
                String accessoryId = curAccessory.getString("AccessoryId");
                JSONObject titleObj = curAccessory.getJSONObject("Title");
                JSONObject subtitleObj = curAccessory.getJSONObject("Subtitle");
                String title, subtitle;
                // Falls back to "en" for both strings unless both have the current language, so
                // title and subtitle always come from the same language.
                if (!titleObj.has(mLang) || !subtitleObj.has(mLang)) {
                    title = titleObj.getString("en");
                    subtitle = subtitleObj.getString("en");
                } else {
                    title = titleObj.getString(mLang);
                    subtitle = subtitleObj.getString(mLang);
                }
                String affiliateUrl = curAccessory.getString("AffiliateUrl");
                JSONArray imagesUrlArr = curAccessory.getJSONArray("ImagesUrl");
                ArrayList<String> imagesUrl = new ArrayList<>();
                for (int j = 0; j < imagesUrlArr.length(); j++) {
                    imagesUrl.add(imagesUrlArr.getString(j));
                }
                Accessory curAccessoryObject = new Accessory(accessoryId, title, subtitle, imagesUrl, affiliateUrl);
                accessories.add(curAccessoryObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        // Reversed so the last item in the file is shown first, right under the header.
        Collections.reverse(accessories);
        return accessories;
    }

    /**
     * Data for one card; the order of imagesUrl is the crossfade order, and index 0 is both the
     * image shown at bind time and the one downloaded first.
     */
    static class Accessory {
        public Accessory(String id, String title, String subtitle, ArrayList<String> imagesUrl, String affiliateUrl) {
            this.id = id;
            this.title = title;
            this.subtitle = subtitle;
            this.imagesUrl = imagesUrl;
            this.affiliateUrl = affiliateUrl;
        }

        String id;
        String title;
        String subtitle;
        ArrayList<String> imagesUrl;
        String affiliateUrl;
    }
    /**
     * Serves one header row plus one card per accessory.
     */
    class AccessoriesListAdapter extends RecyclerView.Adapter<AccessoriesListAdapter.ViewHolder> {
        private AccessoriesListAdapter() {}

        /**
         * One holder class serves both layouts; curImageIndex counts finished crossfades and is
         * read modulo the image count.
         */
        class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            Label headTextView;
            String affiliateUrl;
            Label descTextView;
            Label linkTextView;
            TextView listFirstTextView;
            ImageView curImageView;
            ImageView replacementImageView;
            LinearLayout layoutAroundFirstTextView;
            LinearLayout bottomCardLayout;
            int curImageIndex;
            String accessoryId;


            public ViewHolder(View view) {
                super(view);
                curImageView = view.findViewById(R.id.accessory_item_iv);
                replacementImageView = view.findViewById(R.id.accessory_item_iv_rep);
                headTextView = view.findViewById(R.id.accessory_item_head_label);
                descTextView = view.findViewById(R.id.accessory_item_desc_label);
                linkTextView = view.findViewById(R.id.accessory_item_link_label);
                curImageIndex = 0;
                listFirstTextView = view.findViewById(R.id.accessories_first_tv);
                layoutAroundFirstTextView = view.findViewById(R.id.accessories_first_tv_layout);
                bottomCardLayout = view.findViewById(R.id.bottom_card_layout);
                accessoryId = "";
                // The click listener covers the whole row, including the header, which onClick
                // then ignores.
                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                if (getItemViewType() != CARD) {
                    return;
                }
                // Opens the affiliate link with ACTION_VIEW and logs the click with the accessory
                // id.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(affiliateUrl));
                EventLogger.logEvent("AMAZON_CLICK_ITEM", "Item", accessoryId);
                view.getContext().startActivity(intent);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            if (viewType == HEADER) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.accessory_header_item, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.accessory_item,parent,false);
            }
            return new ViewHolder(view);
        }

        @Override
        public void onViewRecycled(@NonNull ViewHolder holder) {
            // Dropping the holder here keeps download callbacks from writing a bitmap into a view
            // that no longer shows that accessory.
            mBoundViews.remove(holder);
            super.onViewRecycled(holder);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            Log.d(TAG, "onBindViewHolder: " + position);
            if (holder.getItemViewType() == CARD) {
                LinearLayout rootLayout = findViewById(R.id.accessories_root);
                int newWidth = rootLayout.getWidth();
                // Image size follows the root layout's width, e.g. a 1080 px wide root gives 1080
                // * 0.4 = 432 px high images.
                int newHeight = (int) (newWidth * HEIGHT_TO_WIDTH_IMAGE_RATIO);
                mBoundViews.add(holder);
                Accessory accessory = mAccessoriesData.get(position - 1);
                holder.headTextView.setText(accessory.title);
                holder.descTextView.setText(accessory.subtitle);
                holder.linkTextView.setText(AMAZON_BTN_TEXT);
                holder.affiliateUrl = accessory.affiliateUrl;
                // Clears the image so a recycled holder does not show the previous accessory's
                // picture while the new one loads.
                holder.curImageView.setImageDrawable(null);
                holder.curImageView.getLayoutParams().width = newWidth;
                holder.curImageView.getLayoutParams().height = newHeight;
                holder.replacementImageView.getLayoutParams().width = newWidth;
                holder.replacementImageView.getLayoutParams().height = newHeight;
                if (StyleGuide.isRTLLanguage()) {
                    holder.bottomCardLayout.setGravity(Gravity.RIGHT);
                    holder.descTextView.setGravity(Gravity.RIGHT);
                }
                holder.accessoryId = accessory.id;
                // Decodes the cached first image off the UI thread and only sets it on the UI
                // thread, unless the holder was rebound meanwhile. If the file is missing, the
                // download path in loadImagesToCache fills it in later.
                class loadFirstBitmap extends Thread {
                    @Override
                    public void run() {
                        if (accessory.imagesUrl.size() == 0) {
                            return;
                        }
                        String filename = getFileNameFromUrl(accessory.imagesUrl.get(0));
                        File file = new File(mCacheDir, filename);
                        if (!file.exists()) {
                            return;
                        }
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                        runOnUiThread(() -> {
                            // The position check drops the bitmap if the holder was rebound to
                            // another row while the file was being decoded.
                            if (holder.getBindingAdapterPosition() == position) {
                                holder.curImageView.setImageBitmap(bitmap);
                            }
                        });
                    }
                }
                new loadFirstBitmap().start();
            } else if (holder.getItemViewType() == HEADER) {
                // The header text is formatted through StyleGuide with the "h3" style.
                holder.listFirstTextView.setText(StyleGuide.formatString(getApplicationContext(), HEADER_TEXT, "h3", 0));
                if (StyleGuide.isRTLLanguage()) {
                    holder.layoutAroundFirstTextView.setGravity(Gravity.RIGHT);
                }
            }
        }

        @Override
        public int getItemCount() {
            // One extra row for the header.
            return mAccessoriesData.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return HEADER;
            } else {
                return CARD;
            }
        }
    }

    /**
     * Queues every download in two passes: first each accessory's first image, then all the
     * others. The pool takes tasks in order, so first images start ahead of the rest.
     */
    class loadImagesToCache extends Thread {
        private loadImagesToCache() {}

        @Override
        public void run() {
            if (!mCacheDir.exists()) {
                mCacheDir.mkdirs();
            }
            Log.d(TAG, "run: ");
            for (int i = 0; i < mAccessoriesData.size(); i++) {
                String imageUrl = mAccessoriesData.get(i).imagesUrl.get(0);
                String filename = getFileNameFromUrl(imageUrl);
                File file = new File(mCacheDir, filename);
                // Already cached first images are skipped, since loadFirstBitmap decodes those at
                // bind time.
                if (!file.exists()) {
                    int finalI = i;
                    mExecutorService.execute(() -> {
                        Log.d(TAG, "run: download url " + finalI);
                        Bitmap bitmap = getBitmapFromURL(imageUrl);
                        if (bitmap == null) {
                            return;
                        }
                        saveBitmapToDisk(bitmap, file);
                        // Pushes the new bitmap to a card that was bound before the file existed.
                        // That card's own loadFirstBitmap found no file and left the image empty.
                        // The holders are walked on the UI thread, which binds and recycles them.
                        runOnUiThread(() -> {
                            for (AccessoriesListAdapter.ViewHolder holder : mBoundViews) {
                                // Maps the holder's adapter position back to a list index by
                                // subtracting the header row.
                                if (holder.getBindingAdapterPosition() - 1 == finalI) {
                                    Log.d(TAG, "run: set bitmap " + finalI);
                                    holder.curImageView.setImageBitmap(bitmap);
                                    break;
                                }
                            }
                        });
                    });
                }
            }
            // The second pass starts at image 1 and relies on urlToCache to skip files already on
            // disk.
            for (int i = 0; i < mAccessoriesData.size(); i++) {
                ArrayList<String> imagesUrl = mAccessoriesData.get(i).imagesUrl;
                    for (int j = 1; j < imagesUrl.size(); j++){
                    String imageUrl = imagesUrl.get(j);
                    urlToCache(imageUrl);
                }
            }
            // Every download is queued: the pool's threads end once they are done.
            mExecutorService.shutdown();
        }
    }
}
