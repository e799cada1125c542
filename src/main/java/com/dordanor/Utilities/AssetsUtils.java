package com.dordanor.Utilities;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.AssetPackStates;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.RuntimeExecutionException;
import com.google.android.play.core.tasks.Task;
import com.dordanor.Application;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Core.ColorizeCNN;
import com.dordanor.Core.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Perform asset-related utilities
 */

@SuppressWarnings("unused")
public class AssetsUtils {

    // String of break point (used by extractStringArrFromJson to get single-string from json-array)
    private final static String STRING_BR = "<br>";

    // Set once fetchColorizationAsset has registered its state listener on the shared manager.
    private static boolean sStateListenerRegistered;

    /**
     * AssetsUtils to hold definitions of common json field names.
     */
    public static class JsonKeys {

        // Json key for this asset-item icon.
        public static final String ICON = "Icon";
        // Json key for a title of this json element
        public static final String TITLE = "Title";
        // Json key for the style of this element
        public static final String STYLE = "Style";
        // Json key for the text of this element
        public static final String TEXT = "Text";
        // Json key for the first arg to the text of this element
        public static final String TEXT_ARG = "TextArg";
        // Json key for the tag of this element
        public static final String TAG = "Tag";
        // Json key for the image of this element
        public static final String IMAGE  = "Image";
        // Json key for the video of this element
        public static final String VIDEO = "Video";
        // Json key for the height of this element
        public static final String HEIGHT = "Height";
        // Json key for the padding of this element
        public static final String PADDING = "Padding";
        // Json key for the color of this element
        public static final String COLOR = "Color";
        // Json key for a tip of this element
        public static final String TIP = "Tip";
        // Json key for a list of tips of this element
        public static final String TIPS = "Tips";
        // Json key for scroll behaviour of this element
        public static final String SCROLL = "Scroll";
        // Json key for whether this element is collapsed or not
        public static final String COLLAPSED = "Collapsed";
        // Json key for a list of captions of this element
        public static final String CAPTIONS = "Captions";

        private JsonKeys() {}
    }

    private AssetsUtils() {}

    /**
     * Loads a json file from assets as text, formatted with the given args.
     * @param path path to file (".json" is appended if missing).
     * @return the json text, or null if the file could not be read.
     */
    public static String loadJsonFromAssets(Context context, String path, Object... args) {
        // A ".json" suffix is added when missing, so "intro" and "intro.json" open the same asset.
        String fileName = path;
        boolean endsWithJson = fileName.endsWith(".json");
        if (!endsWithJson) {
            fileName += ".json";
        }
        // The whole asset is read as UTF-8 text; a missing asset gives null.
        String json = FileUtils.loadStringAsset(fileName, context);
        if (json == null) {
            return null;
        }
        // Formatting only runs when args are given, so an asset loaded with args must write
        // literal percent signs as "%%"; without args the text is returned raw.
        if ((args != null) && (args.length > 0)) {
            json = String.format(json, args);
        }
        return json;
    }

    public static String loadJsonFromAssets(Context context, String path,  Map<String, String> replacementsMap) {
        // Called with no format args, so the text is not passed through String.format.
        String json = loadJsonFromAssets(context, path);
        if (json == null) {
            return null;
        }

        for (Map.Entry<String, String> item : replacementsMap.entrySet()) {
            // replaceAll treats each key as a regex and each value as a replacement string, where
            // "$" and "\" are special; entries apply in map iteration order, each on the previous
            // result.
            json = json.replaceAll(item.getKey(), item.getValue());
        }

        return json;
    }

    public static Bitmap loadImageFromAssets(Context context, String path) {
        return loadImageFromAssets(context, path, null);
    }

    /**
     * Loads a bitmap from an absolute file path, or else from assets.
     * @param path path to file (".jpg" is appended if it has no .png/.jpg extension).
     * @return the decoded bitmap, or null if it could not be loaded.
     */
    public static Bitmap loadImageFromAssets(Context context, String path, BitmapFactory.Options opts) {
        Bitmap bitmap = null;
        try {
            File file = new File(path);
            // Absolute paths are tried as local files first; a failed decode falls through to the
            // assets lookup.
            if(file.isAbsolute()){
                // path is full local path:
                bitmap = BitmapFactory.decodeFile(path, opts);
            }
        }catch (Exception ignored){

        }
        if (bitmap == null) {
            try {
                // Names without ".png" or ".jpg" get ".jpg" appended, so "cover" opens
                // "cover.jpg".
                String fileName = (path.endsWith(".png") || path.endsWith(".jpg")) ? path : path + ".jpg";
                InputStream is = context.getResources().getAssets().open(fileName);
                // opts apply only to the absolute-file decode; the asset decode uses default
                // options.
                bitmap = BitmapFactory.decodeStream(is);
                is.close();
            } catch (Exception ex) {
                try {
                    ex.printStackTrace();
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return bitmap;
    }



    /**
     * Loads an image from assets and assigns it into an image-view.
     * @param context Context to use when getting assets.
     * @param imageView ImageView to be used for drawing the image on.
     * @param path path to file.
     */
    public static void loadAssetToImageView(Context context, ImageView imageView, String path) {
        InputStream is;
        try {
            is = context.getAssets().open(path);
            imageView.setImageDrawable(Drawable.createFromStream(is, null));
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the drawable id by name.
     * @param name asset name, with or without a .png extension.
     * @return the id, or 0 if none was found.
     */
    public static int getDrawableIdFromName(String name) {
        // Removes every ".png" occurrence, not only a trailing one.
        name = name.replace(".png", "");
        // getIdentifier returns 0 when no drawable of that name exists.
        return Application.get().getResources().getIdentifier(name, "drawable", Application.get().getPackageName());
    }

    public static int getRawIdFromName(String name) {
        name = FileUtils.removeExtension(name);
        return Application.get().getResources().getIdentifier(name, "raw", Application.get().getPackageName());
    }

    public static Drawable getTintedDrawableOrAsset(String assetName, int tintColor) {
        Drawable drawableIcon;
        // ".png" names resolve to drawable resources with no tint and no bounds; other names come
        // from IconFactory.
        if (assetName.endsWith(".png")) {
            int iconId = getDrawableIdFromName(assetName.replace(".png", ""));
            drawableIcon = ContextCompat.getDrawable(Application.get(), iconId);
        } else {
            drawableIcon = IconFactory.getIconDrawable(assetName);
            // A tintColor of 0 means leave the icon untinted.
            if (tintColor != 0) {
                drawableIcon.setTint(tintColor);
            }

            int iconHeight = drawableIcon.getIntrinsicHeight();
            // Bounds are set to the intrinsic size so the drawable can be drawn directly without a
            // later setBounds.
            drawableIcon.setBounds(0 , 0 , drawableIcon.getIntrinsicWidth() , iconHeight);
        }
        return drawableIcon;
    }

    public static String extractStringArrFromJson(JSONObject jsonElement, String key){
        return extractStringArrFromJson(jsonElement, key, STRING_BR);
    }

    // Extract a json object that could be simply a String or a JsonArray.
    // In case the json was a JsonArray, the function will try and join the elements into a single String
    public static String extractStringArrFromJson(JSONObject jsonElement, String key, String delimiter){
        try {

            Object extractedJsonValue = jsonElement.get(key);
            // A plain string value is returned as is, without localization.
            if(extractedJsonValue instanceof String){
                return (String)extractedJsonValue;
            } else if(extractedJsonValue instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray)extractedJsonValue;
                StringBuilder sb = new StringBuilder();
                for(int counter = 0; counter < jsonArray.length(); counter++){
                    // Each array element is localized before joining; for ["a","b"] with "<br>"
                    // the result is "a<br>b".
                    sb.append(StringsLocalizer.localize(jsonArray.optString(counter))).append(delimiter);
                }
                // Strips the trailing delimiter; skipped for an empty array, which yields "".
                if (jsonArray.length() > 0) {
                    sb.delete(sb.length() - delimiter.length(), sb.length());
                }
                return sb.toString();
            }
        } catch (JSONException ignored) {
        }
        // Reached for a missing key or a value that is neither a string nor an array; callers get
        // "" rather than null.
        Log.w("AssetUtils", "Unable to extract String for key '" + key + "' from json " + jsonElement.toString());
        return "";
    }

    public static int getSubtitleForPosition(JSONArray subtitleTiming, int position) {
        if ((subtitleTiming == null) || (position < 0)) {
            return -1;
        }

        for (int i = 0; i < subtitleTiming.length(); i++) {
            JSONObject subtitleItem = subtitleTiming.optJSONObject(i);
            if (subtitleItem == null) {
                continue;
            }

            // Entries lacking Start or End default to -1 and are skipped.
            int start = subtitleItem.optInt("Start", -1);
            int end = subtitleItem.optInt("End", -1);

            if ((start < 0) || (end < 0)) {
                continue;
            }

            // Intervals are half-open: with Start 0 and End 1500, position 1500 is not matched.
            // The first matching entry's index is returned.
            if ((start <= position) && (end > position)) {
                return i;
            }
        }

        return -1;
    }

    public static String[] getAllSubsequentImages(Context context, String image) {
        List<String> allImages = new ArrayList<>();
        allImages.add(image);

        // Append the subsequent images that exist in assets
        if (image.endsWith("_1.jpg")) {
            try {
                AssetManager assetManager = context.getResources().getAssets();
                // Probes "_2.jpg" through "_9.jpg" and stops at the first missing asset, because
                // open throws; at most 9 names are returned, without gaps.
                for (int i = 2; i < 10; ++i) {
                    String path = image.replace("_1.jpg", String.format(
                            Locale.US, "_%d.jpg", i));
                    InputStream stream = assetManager.open(path);
                    allImages.add(path);
                    stream.close();
                }
            } catch (IOException ex) {
                // nothing to do
            }
        }
        return allImages.toArray(new String[0]);
    }

    public static AssetPackLocation fetchColorizationAsset() {
        AssetPackManager assetPackManager = AssetPackManagerFactory.getInstance(Application.get());
        // Null while the "colorize_network" pack is not installed on the device.
        AssetPackLocation colorizationPackLocation = assetPackManager.getPackLocation("colorize_network");
        final Task<AssetPackStates> checkingTask = assetPackManager.getPackStates(Collections.singletonList("colorize_network"));

        // The state check only logs and reports status; it does not affect the returned location.
        checkingTask.addOnCompleteListener(new OnCompleteListener<AssetPackStates>() {
            @Override
            public void onComplete(@NonNull Task<AssetPackStates> task) {
                Log.d("ColorizeAsset", "getPackStates completed " + task.toString());
                try {
                    // getResult throws RuntimeExecutionException when the task failed, handled
                    // below.
                    AssetPackStates assetPackStates = task.getResult();
                    AssetPackState assetState = assetPackStates.packStates().get("colorize_network");
                    if (assetState != null) {
                        EventLogger.logEvent("COLORIZE_NETWORK_STATUS", "Status", assetState.status());
                        Log.d("ColorizeAsset", "Asset pack state " + assetState.name() + " / " + assetState.status() + " / " + assetState.toString());
                    }
                } catch (RuntimeExecutionException e) {
                    e.printStackTrace();
                    EventLogger.logEvent("COLORIZE_NETWORK_ERROR", "Error", e.getMessage());
                    Log.d("ColorizeAsset", e.getMessage());
                }

            }
        });

        // The download is started asynchronously; this call still returns null, and a later call
        // sees the location once installed.
        if (colorizationPackLocation == null) {
            EventLogger.logEvent("COLORIZE_NETWORK_FETCH");
            Log.d("ColorizeAsset", "Colorization network is not downloaded yet");
            // The manager is shared, so the logging listener is registered only once.
            if (!sStateListenerRegistered) {
                sStateListenerRegistered = true;
                assetPackManager.registerListener(new AssetPackStateUpdateListener() {
                  @Override
                  public void onStateUpdate(AssetPackState state) {
                      Log.d("ColorizeAsset", "onStateUpdate " + state);
                  }
                });
            }

            Log.i("ColorizeAsset", "Fetching colorization assets ");

            // Fetch the neural network asset pack
            assetPackManager
                    .fetch(Collections.singletonList("colorize_network"))
                    .addOnCompleteListener(new OnCompleteListener<AssetPackStates>() {
                        @Override
                        public void onComplete(@NonNull Task<AssetPackStates> task) {
                            Log.d("ColorizeAsset", "fetch.getPackStates completed " + task.toString());

                            try {
                                AssetPackStates assetPackStates = task.getResult();
                                AssetPackState assetState = assetPackStates.packStates().get("colorize_network");
                                if (assetState != null) {
                                    EventLogger.logEvent("COLORIZE_NETWORK_STATUS", "Status", assetState.status());
                                    Log.d("ColorizeAsset", "fetch.Asset pack state " + assetState.name() + " / " + assetState.status() + " / " + assetState.toString());
                                }
                            } catch (RuntimeExecutionException e) {
                                e.printStackTrace();
                                EventLogger.logEvent("COLORIZE_NETWORK_ERROR", "Error", e.getMessage());
                                Log.w("ColorizeAsset", "fetch exception : " + e.getMessage());
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            EventLogger.logEvent("COLORIZE_NETWORK_FAILURE", "Error", e.getMessage());
                            Log.d("ColorizeAsset", "Fetch failed : " + e.getMessage());
                        }
                    }).addOnSuccessListener(new OnSuccessListener<AssetPackStates>() {
                        @Override
                        public void onSuccess(AssetPackStates assetPackStates) {
                            try {
                                AssetPackState assetState = assetPackStates.packStates().get("colorize_network");
                                if (assetState != null) {
                                    EventLogger.logEvent("COLORIZE_NETWORK_SUCCESS", "Status", assetState.status());
                                }
                            } catch (RuntimeExecutionException e) {
                                EventLogger.logEvent("COLORIZE_NETWORK_ERROR", "Error", e.getMessage());
                            }
                            Log.d("ColorizeAsset", "Fetch succeeded " + assetPackStates.packStates());
                        }
                    });
        }

        // Reflects only the location known at call time, not the outcome of any fetch started
        // above.
        return colorizationPackLocation;
    }

    public static boolean loadColorizationAsset() {
        Log.d("ColorizeAsset", "loadColorizationAsset starting");
        AssetPackLocation assetPackPath = fetchColorizationAsset();
        ColorizeCNN.RESULT result;
        // Without an installed pack the network is not loaded and the result is FILE_NOT_FOUND, so
        // a first call on a fresh install returns false.
        if (assetPackPath != null) {
            result = ColorizeCNN.loadNetworkIfNeeded(Application.get(), assetPackPath.assetsPath());
        } else {
            result = ColorizeCNN.RESULT.FILE_NOT_FOUND;
        }

        boolean success = (result == ColorizeCNN.RESULT.SUCCESS);

        // Any result other than SUCCESS is logged as "Server".
        EventLogger.logEvent("COLORIZE_SEND_TO_SERVER", "Location", (success ? "Local" : "Server"));
        EventLogger.logEvent("COLORIZE_LOCAL_NETWORK", "Result", result.toString());

        return success;
    }
}
