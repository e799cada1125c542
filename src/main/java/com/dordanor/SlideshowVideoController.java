package com.dordanor;

import androidx.fragment.app.FragmentManager;

import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.LoadingScreen.LoadingFragment;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.PopupMessageDialogFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks the server for a video slideshow of 5 to 100 photos. Each photo goes into the request as its
 * cloud key, "<album folder>/<file name>", the key the share link uses too, and is queued for upload
 * so the server finds it. The server makes the video on its own time and sends it to the user, so
 * the result shown here is whether it took the request.
 */
public class SlideshowVideoController {
    private SlideshowVideoController() {
    }

    /**
     * @param activity The activity that shows the loader and the result
     * @param photoPaths The extracted files of the chosen photos, in slideshow order
     */
    public static void createSlideshow(final BaseMainActivity activity, final List<String> photoPaths) {
        final FragmentManager fm = activity.getSupportFragmentManager();
        final JSONArray photosData = new JSONArray();
        ArrayList<File> files = new ArrayList<>();
        for (String path : photoPaths) {
            File file = new File(path);
            files.add(file);
            JSONObject photo = new JSONObject();
            try {
                photo.put("Key", file.getParentFile().getName() + "/" + file.getName());
            } catch (JSONException ignored) {
            }
            photosData.put(photo);
        }
        CloudUploader.getInstance().addPriorityUploads(files, false);

        LoadingFragment.showLoading(fm);
        new Promise<Boolean>() {
            @Override
            protected Boolean execute() {
                return CloudUploader.getInstance().generateSlideshow(photosData);
            }
        }.runAsync().onSuccess(new Promise.SuccessCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean requested) {
                LoadingFragment.closeLoading(fm);
                if (requested) {
                    EventLogger.logEvent("SLIDESHOW_CREATED", "Count", photoPaths.size());
                    PopupMessageDialogFragment.show(fm, "main/movie", "Video slideshow",
                            "Your video slideshow is being made. We will send you a link to it when it is ready.",
                            null, "Close", null);
                } else {
                    EventLogger.logEvent("SLIDESHOW_FAILED", "Count", photoPaths.size());
                    PopupMessageDialogFragment.showErrorMessage(activity, StringsLocalizer.Localize("Video slideshow failed. Please try again later."));
                }
            }
        });
    }
}
