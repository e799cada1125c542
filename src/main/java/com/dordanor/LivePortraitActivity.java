/*
 * Detects faces in a photo whose path arrives in the launching intent, lets the user pick one face
 * (or takes the only large enough face at once), and has a remote service turn that face into a
 * looping mp4 that is cached, played, saved or shared. onCreate runs ML Kit face detection; its
 * success path either crops a preview and calls showPreviewLayout, livePortraitLocation and
 * showLivePortrait in that order, or fills a grid whose taps run the same three calls.
 * livePortraitLocation must run before showLivePortrait, because it sets mLivePortraitFile, which
 * the cache check, download, playback, save and share all read. getLivePortrait works on a
 * background thread: it may prepare and poll a sharpy URL, asks Grease to create the animation,
 * polls its status once a second, downloads the result and then plays it on the UI thread. A
 * counter in shared preferences limits how many animations one device can create in a 12 hour
 * window.
 */
package com.dordanor;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.util.IOUtils;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Cloud.Grease;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.PhotoUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.LoadingButterfly;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class LivePortraitActivity extends AppCompatActivity {

    public static final String INTENT_EXTRA = "imagePath";
    /**
     * Half of this value is used both as the grid padding and as each item's offset. Two
     * neighbouring items are therefore 28 + 28 = 56 pixels apart, and an edge item sits 28 + 28 =
     * 56 pixels from the list edge.
     */
    private static final int SPACES_BETWEEN_FACES = 56;
    /**
     * Upper bound for checkSharpy's polling. The elapsed time is checked only after each request,
     * with a 1 second sleep between requests, so the real wait can run a little past 30 seconds.
     */
    private static final int SHARPIE_TIMEOUT = 30 * 1000;     //30 seconds

    private static final String TAG = "lena";
    private static final boolean DEBUG = false;

    /**
     * Request code that ties the storage permission result back to the save action in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_SAVE = 1998;
    private static final String DISK_CACHE_SUBDIR = "live-portrait";

    /**
     * Minimum bounding box width and height, in bitmap pixels. A smaller single face goes to the
     * grid instead of the automatic path, and a smaller face in the grid is shown blocked and
     * cannot be animated.
     */
    private static final int MIN_FACE_SIZE = 200;

    /**
     * Shared preference key for the number of animations created in the current 12 hour window.
     */
    public static final String ANIMATION_COUNTER_KEY_PREFS = "animationCounter";
    /**
     * Shared preference key for the time, in milliseconds, when the current 12 hour window
     * started.
     */
    public static final String FIRST_ANIMATION_CREATED_KEY_PREFS = "firstAnimationCreated";


    /**
     * isAbuse blocks new animations once the counter reaches this value while the window is still
     * under 12 hours old.
     */
    public static final int RANGE_OF_ABUSE = 50;

    private LinearLayout mChooseFaceLayout;
    private ConstraintLayout mAnimationScreenLayout;
    private VideoView mVideoView;
    private ImageView mPreview;

    /**
     * Root folder for cached videos. Each video sits in a subfolder named after the album.
     */
    private File mCache;
    private String mPhoto;
    private String mAlbum;

    /**
     * Cache path of the video for the chosen face, set by livePortraitLocation. Save and share
     * read it, and their buttons only become visible at the end of showAnimation, after this path
     * holds a downloaded file.
     */
    private File mLivePortraitFile;

    /**
     * Detection result, set before the adapter is created. The adapter indexes into it by position
     * and uses its size as the item count.
     */
    private List<Face> mFaces;
    private Bitmap mOriginalBitmap;

    private LoadingButterfly mButterfly;

    private ConstraintLayout mBottomButtons;

    private SharedPreferences mPreferences;
    /**
     * True from showPreviewLayout until the reveal in showAnimation finishes or an error dialog
     * shows. onStop uses it to tell an interrupted generation from a normal close.
     */
    private boolean mLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.live_portrait_root);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        mChooseFaceLayout = findViewById(R.id.choose_face_layout);
        mAnimationScreenLayout = findViewById(R.id.live_portrait_layout);
        mAnimationScreenLayout.setVisibility(View.GONE);
        mVideoView = findViewById(R.id.live_portrait_vv);
        TextView header = findViewById(R.id.live_portrait_tv);

        mPreview = findViewById(R.id.live_portrait_iv);

        mButterfly = findViewById(R.id.loading_v);



        TextView chooseFaceTitle = findViewById(R.id.live_header_tv);

        mBottomButtons = findViewById(R.id.bottom_btns);
        // The save and share buttons stay hidden, while still taking their space, until the reveal
        // animation in showAnimation ends.
        mBottomButtons.setVisibility(View.INVISIBLE);
        ConstraintLayout saveBtn = findViewById(R.id.save_btn);
        String saveString = StringsLocalizer.localize("Save");
        Spannable saveTxt = StyleGuide.formatString(getApplicationContext(),"<title>" + saveString + "</title>", StyleGuide.COLOR.TITLE);

        BtnWithBottomLabel.setNewBtn(getApplicationContext(), saveBtn,
                "menu/save", saveTxt, view -> handleOnSave(view));


        ConstraintLayout shareBtn = findViewById(R.id.share_btn);
        String shareString = StringsLocalizer.localize("Share");
        Spannable shareTxt = StyleGuide.formatString(getApplicationContext(),"<title>" + shareString + "</title>", StyleGuide.COLOR.TITLE);

        BtnWithBottomLabel.setNewBtn(getApplicationContext(), shareBtn,
                "menu/share", shareTxt, view -> handleOnShare(view));

        Spannable chooseFaceSpan = StyleGuide.formatString(this,
                StringsLocalizer.localize("Choose someone to animate"),
                "h5", 0);
        chooseFaceTitle.setText(chooseFaceSpan);

        header.setText(StringsLocalizer.localize("Live Portrait"));


        TextView cardTitle = findViewById(R.id.live_card_title_tv);
        cardTitle.setText(StringsLocalizer.localize("Animating your photo"));


        TextView cardText =  findViewById(R.id.live_card_sub_tv);
        cardText.setText(StringsLocalizer.localize("Please keep the app open until animation is complete - it may take up to 30 seconds."));

        RecyclerView facesList = findViewById(R.id.faces_list_rv);
        // Three faces per row.
        facesList.setLayoutManager(new GridLayoutManager(getApplicationContext(), 3));
        facesList.setPadding(SPACES_BETWEEN_FACES / 2, SPACES_BETWEEN_FACES / 2, SPACES_BETWEEN_FACES / 2, SPACES_BETWEEN_FACES /2);
        facesList.setClipToPadding(false);
        facesList.setClipChildren(false);

        facesList.addItemDecoration(new RecyclerView.ItemDecoration() {

            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                outRect.set(SPACES_BETWEEN_FACES / 2, SPACES_BETWEEN_FACES / 2, SPACES_BETWEEN_FACES / 2 , SPACES_BETWEEN_FACES / 2);
            }
        });



        ImageView close = findViewById(R.id.close_ib);
        close.setImageDrawable(IconFactory.getIconDrawable("navigation/close", StyleGuide.COLOR.TITLE));
        close.setBackground(UIUtils.createRippleBackground(null));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });



        // mkdirs also returns false when the folder already exists, so the result is only logged.
        mCache = new File(getExternalCacheDir(), DISK_CACHE_SUBDIR);
        if (!mCache.mkdirs()) {
            Log.d(TAG, "onCreate: cache dir doesn't created");
        }

        String path = getIntent().getStringExtra(INTENT_EXTRA);
        mOriginalBitmap = BitmapFactory.decodeFile(path);

        File photoAsFile = new File(path);
        // Takes the text from the last "album" up to one character before the last "Photo". For a
        // path ending in ".../album12/Photo5.jpg" this gives "album12". Together with mPhoto it
        // forms the key sent to the service and the cache subfolder.
        mAlbum = path.substring(path.lastIndexOf("album"),path.lastIndexOf("Photo")-1);
        mPhoto = photoAsFile.getName();

        // Rotation 0, so faces are found in the bitmap exactly as decoded, and the boxes can be
        // used directly to crop it.
        InputImage image = InputImage.fromBitmap(mOriginalBitmap, 0);

        // Fast mode, and faces as small as one tenth of the image width are still reported.
        FaceDetectorOptions options =
            new FaceDetectorOptions.Builder()
                    .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                    .setMinFaceSize(0.1f)
                    .build();

        FaceDetector detector = FaceDetection.getClient(options);

        // A one-element array so that the anonymous success listener can set a flag that the
        // complete listener later reads.
        final boolean[] successCalled = {false};
        detector.process(image).addOnSuccessListener(new OnSuccessListener<List<Face>>() {
            @Override
            public void onSuccess(List<Face> faces) {
                successCalled[0] = true;
                LoadingButterfly facesLoading = findViewById(R.id.loading_faces_butterfly);
                facesLoading.setVisibility(View.GONE);

                // With no faces, closing the popup dismisses it, and the dismiss listener ends the
                // activity.
                if (faces.size() == 0) {
                    PopupMessageDialogFragment.show(getSupportFragmentManager()
                            , "NO_FACES", "main/scan_the_back", null, "Sorry, we couldn't detect any faces in this photo.", null,
                            "Close", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            finish();
                        }
                    });
                } else {
                    mFaces = faces;
                    Face onlyFace = mFaces.get(0);
                    Rect faceBound = onlyFace.getBoundingBox();

                    // The automatic path needs exactly one face whose box is at least 200 pixels
                    // in both directions. Several faces, or one small face, go to the grid.
                    if (faces.size() == 1 && faceBound.width() >= MIN_FACE_SIZE && faceBound.height() >= MIN_FACE_SIZE) {
                        EventLogger.logEvent("DID_SINGLE_FACE");

                        int availableMargin = getAvailableMargin(mOriginalBitmap, faceBound);
                        // The margin is 20% of the face height, capped by the room left around the
                        // box. Example: a 300x300 box at left 100 and top 50 in a 1000x800 bitmap
                        // has room min(50, 100, 450, 600) = 50, and 20% of 300 is 60, so the
                        // margin is 50 and the crop is 400x400 starting at (50, 0).
                        int margin = Math.min(availableMargin, (int) (faceBound.height() * 0.2));

                        Bitmap previewBitmap = Bitmap.createBitmap(mOriginalBitmap,
                                faceBound.left - margin,
                                faceBound.top - margin,
                                faceBound.width() + (2 * margin),
                                faceBound.height() + (2 * margin));

                        showPreviewLayout(previewBitmap);

                        // The box's right and top edges become part of the cache file name, so
                        // this same face in this photo maps back to the same cached video.
                        livePortraitLocation(mAlbum, mPhoto, onlyFace.getBoundingBox().right, onlyFace.getBoundingBox().top);

                        showLivePortrait(faceBound);
                    } else {
                        EventLogger.logEvent("DID_SELECT_FACE");
                        FacesListAdapter adapter = new FacesListAdapter();
                        facesList.setAdapter(adapter);
                    }
                }
            }
        }).addOnCanceledListener(new OnCanceledListener() {
            @Override
            public void onCanceled() {
                Log.d(TAG, "onCanceled: ");
                showErrorDialog();
            }
        }).addOnCompleteListener(new OnCompleteListener<List<Face>>() {
            @Override
            public void onComplete(@NonNull Task<List<Face>> task) {
                Log.d(TAG, "onComplete: " + successCalled[0]);
                // A failure or a cancel shows the error through its own listener.
                if (!successCalled[0] && task.isSuccessful()) {
                    showErrorDialog();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.e(TAG, "onFailure: " + e.getMessage());
                showErrorDialog();
            }
        });

        // Task listeners run on the main thread, so the detection callbacks can only run after
        // onCreate returns. This value is therefore set before isAbuse or updateAbuse read it.
        mPreferences = getSharedPreferences(Application.get().getUnLocalizedName(),MODE_PRIVATE);
    }

    /**
     * From Android Q on, the video is saved with no runtime permission. On older versions the
     * storage permission is requested when it is missing, and the save then continues in
     * onRequestPermissionsResult.
     */
    public void handleOnSave(View v) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            saveLivePortraitOnDevice();
        } else {
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            requestPermissions(permissions, PERMISSION_REQUEST_SAVE);
        }

    }

    /**
     * Hands the cached video to PhotoUtils and shows a short message that disappears by itself,
     * together with a log event, for both success and failure.
     */
    private void saveLivePortraitOnDevice() {

        if (PhotoUtils.saveVideoToExternalStorage(mLivePortraitFile)) {
            EventLogger.logEvent("DID_SAVED");
            PopupMessageDialogFragment.showAutoDisappearingMessage(this, "main/done", "Saved");
        } else {
            EventLogger.logEvent("DID_SAVE_FAILED");
            PopupMessageDialogFragment.showAutoDisappearingMessage(this, "main/error", "Not saved");
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_SAVE)
        {
            // Only one permission is requested, so a granted save needs exactly one granted
            // result. An empty result, as from a cancelled request, counts as denied and shows the
            // permission dialog.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                saveLivePortraitOnDevice();
            }
            else
            {
                EventLogger.logEvent("DID_SAVE_NO_PERMISSIONS_ALERT");
                UIUtils.showPermissionDialog(this, true);
            }
        }
    }

    /**
     * Shares the cached mp4 through a FileProvider whose authority is the package name plus
     * ".provider". The read grant flag lets the receiving app open the content URI.
     */
    public void handleOnShare(View v) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        Uri uri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider" ,mLivePortraitFile );
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION );
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

        shareIntent.setType("video/mp4");


        startActivity(Intent.createChooser(shareIntent, "Share Live Portrait"));

        EventLogger.logEvent("DID_SHARE");
    }



    /**
     * Shows the cropped face under a dark translucent filter, stretched to fill the view, as the
     * backdrop while the animation is made. The swap from the face chooser to the animation screen
     * is animated over 500 ms.
     */
    public void showPreviewLayout(Bitmap previewBitmap) {
        mPreview.setImageDrawable(new BitmapDrawable(getResources(), previewBitmap));
        mPreview.setColorFilter(Color.parseColor("#6F000000"));
        mPreview.setScaleType(ImageView.ScaleType.FIT_XY);

        AutoTransition transition = new AutoTransition();
        transition.setDuration(500);
        TransitionManager.beginDelayedTransition((ViewGroup) mChooseFaceLayout.getParent(), transition);
        mChooseFaceLayout.setVisibility(View.GONE);
        mAnimationScreenLayout.setVisibility(View.VISIBLE);

        mLoading = true;
    }

    /**
     * Returns the smallest distance from the box to any edge of the bitmap. A uniform margin no
     * larger than this keeps the crop inside the bitmap on all four sides.
     */
    public int getAvailableMargin(Bitmap bitmap, Rect faceBound) {
        int bottomMargin = bitmap.getHeight() - faceBound.bottom;
        int rightMargin = bitmap.getWidth() - faceBound.right;

        return Math.min(faceBound.top, Math.min(faceBound.left,
                Math.min(bottomMargin, rightMargin)));
    }

    /**
     * Sends PrepareSharpy with the photo key, the box's left and top, a square size equal to the
     * larger box side, and the paid flag. Returns the URL in the response's "Key" field, or null
     * if the request fails, "Key" is missing or the URL does not parse, logging each case
     * separately. A null result makes getLivePortrait fall back to the key-based request.
     */
    private URL createSharpy(Rect faceBound) {

        JSONObject response;
        String sharpiesUrl;
        try {
            response = Grease.executeCommand("api/vision/","PrepareSharpy",
                    new Object[] { "Key", mAlbum + "/" + mPhoto,
                            "Left", faceBound.left,
                            "Top", faceBound.top,
                            "Size", Math.max(faceBound.width(), faceBound.height()),
                            "Paid" , CloudUploader.eventOccuredToUser("PURCHASE_EFFECT_PURCHASE_OK")});
        } catch (Exception e) {
            Log.e(TAG, "createSharpy: post error", e);
            EventLogger.logEvent("SHARPY_POST_ERROR");
            return null;
        }
        EventLogger.logEvent("SHARPY_POST_SENT");
        try {
            sharpiesUrl = response.getString("Key");
        } catch (Exception e) {
            Log.e(TAG, "createSharpy: 'Key' isn't in response", e);
            EventLogger.logEvent("SHARPY_GREASE_ERROR");
            return null;
        }

        URL sharpieOnS3;
        try {
            sharpieOnS3 = new URL(sharpiesUrl);
        } catch (MalformedURLException e) {
            Log.e(TAG, "createSharpy: Couldn't parse sharpie's url", e);
            EventLogger.logEvent("SHARPY_GREASE_ERROR");
            return null;
        }
        EventLogger.logEvent("SHARPY_POST_SUCCESS");
        return sharpieOnS3;
    }

    /**
     * Sends a GET every second until the URL answers 200, which returns true, or until 30 seconds
     * have passed, which returns false. Any other status code keeps the polling going, and any
     * exception, including an interrupted sleep, returns false.
     */
    private boolean checkSharpy(URL sharpieOnS3) {

        //check if sharpie is ready to use
        try {

            long startTime = System.currentTimeMillis();


            while (true) {
                HttpURLConnection s3Connection = (HttpURLConnection) sharpieOnS3.openConnection();
                s3Connection.setRequestMethod("GET");
                s3Connection.connect();

                int s3ResponseCode = s3Connection.getResponseCode();
                s3Connection.disconnect();

                if (s3ResponseCode == HttpURLConnection.HTTP_OK) {
                    EventLogger.logEvent("SHARPY_CREATED");
                    return true;
                } else if (System.currentTimeMillis() - startTime >= SHARPIE_TIMEOUT) {

                    EventLogger.logEvent("SHARPY_TIMEOUT");
                    return false;
                }

                Thread.sleep(1000);
            }
        } catch (Exception e) {
            Log.e(TAG, "run: Unable to get sharpy", e);
            return false;
        }
    }

    /**
     * Runs the whole generation off the UI thread, because every step below blocks on network
     * calls or sleeps.
     */
    public void getLivePortrait(Rect faceBound) {
        new Thread(() -> {

            URL sharpieOnS3 = createSharpy(faceBound);
            String didId;

            boolean usedSharpy;
            if (sharpieOnS3 != null) {
                usedSharpy = checkSharpy(sharpieOnS3);
            } else {
                usedSharpy = false;
            }


            JSONObject animation;
            EventLogger.logEvent("DID_POST_SENT", "paid", CloudUploader.eventOccuredToUser("PURCHASE_EFFECT_PURCHASE_OK") ? 1 : 0);
            JSONObject response;
            try {
                // Without a ready sharpy, the request names the photo key and box, as in
                // createSharpy. With one, it sends only the sharpy URL and the paid flag.
                if (!usedSharpy) {

                    response = Grease.executeCommand("api/vision/","CreateDid",
                            new Object[] { "Key", mAlbum + "/" + mPhoto,
                                    "Left", faceBound.left,
                                    "Top", faceBound.top,
                                    "Size", Math.max(faceBound.width(), faceBound.height()),
                                    "Paid" , CloudUploader.eventOccuredToUser("PURCHASE_EFFECT_PURCHASE_OK")});
                }
                else {
                    response = Grease.executeCommand("api/vision/","CreateDid",
                            new Object[] { "Presign", sharpieOnS3,
                                           "Paid", CloudUploader.eventOccuredToUser("PURCHASE_EFFECT_PURCHASE_OK")});
                }
            } catch (Exception e) {
                // Logging is wrapped on its own, so that a failure while building the log event
                // still lets the error dialog show.
                try {
                    EventLogger.logEvent("DID_POST_ERROR", "message", e.getMessage());
                } catch (Exception ignored) {
                }
                e.printStackTrace();
                showErrorDialog();
                return;
            }
            try {
                didId = response.getString("id");
            } catch (JSONException e) {
                EventLogger.logEvent("DID_GREASE_ERROR");
                e.printStackTrace();
                showErrorDialog();
                return;
            }
            EventLogger.logEvent("DID_POST_SUCCESS");

            Log.d(TAG, "Api: 2. pulling from did server");

            // The status starts empty, so the first poll runs without sleeping and each later poll
            // waits 1 second. Polling goes on only while the status is "started", and any other
            // value ends the loop.
            String status = "";
            do {
                if (!status.equals("")) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    animation = fetchDid(didId);
                } catch (Exception e) {
                    e.printStackTrace();
                    EventLogger.logEvent("DID_GET_ANIMATION_ERROR");
                    showErrorDialog();
                    return;
                }
                try {
                    status = animation.getString("status");
                } catch (JSONException e) {
                    e.printStackTrace();
                    showErrorDialog();
                    return;
                }
            } while (status.equals("started"));

            // Only "done" counts toward the limit. The result is downloaded into the cache file
            // and played with no extra delay, because the preview has only just appeared.
            if (status.equals("done")) {
                updateAbuse(System.currentTimeMillis());
                EventLogger.logEvent("DID_ANIMATION_CREATED");
                String resultUrl;
                try {
                    resultUrl = animation.getString("result_url");
                } catch (JSONException e) {
                    e.printStackTrace();
                    showErrorDialog();
                    return;
                }

                if (saveMp4ToDevice(resultUrl, mLivePortraitFile)) {
                    EventLogger.logEvent("DID_ANIMATION_DOWNLOADED");
                    runOnUiThread(() -> showAnimation(false));
                } else {
                    EventLogger.logEvent("DID_DOWNLOAD_ERROR_RESPONSE");
                    showErrorDialog();
                    return;
                }

            } else {
                // Every status other than "done" ends with the error dialog, but only "error" gets
                // its own log event.
                if (status.equals("error")) {
                    EventLogger.logEvent("DID_CREATING_ANIMATION_ERROR");

                }
                showErrorDialog();
            }
        }).start();
    }

    /**
     * Counts a finished animation. Within 12 hours of the window start, the counter goes up by
     * one. Otherwise a new window starts now with a count of 1. A missing start time reads as 0,
     * so the first call always opens a new window.
     */
    private void updateAbuse(long now) {

        SharedPreferences.Editor editor = mPreferences.edit();
        if (now - mPreferences.getLong(FIRST_ANIMATION_CREATED_KEY_PREFS, 0) < TimeUnit.HOURS.toMillis(12)) {
            int animationCounter = mPreferences.getInt(ANIMATION_COUNTER_KEY_PREFS, 0);
            Log.d(TAG, "updateAbuse: " + animationCounter);
            editor.putInt(ANIMATION_COUNTER_KEY_PREFS, animationCounter +1);
        } else {
            Log.d(TAG, "updateAbuse: start abuse counter again");
            editor.putLong(FIRST_ANIMATION_CREATED_KEY_PREFS, now);
            editor.putInt(ANIMATION_COUNTER_KEY_PREFS, 1);
        }

        editor.apply();
    }

    /**
     * Plays the cached video in a loop, fades out the preview and the loading view over 1 second,
     * and drops the balloon by one screen height. When the drop ends, the bottom buttons slide up
     * from their own height and loading ends. A true argument means a cached video is being
     * replayed, and it adds a 2 second delay so the preview is seen first.
     */
    public void showAnimation(boolean isAvailableOnAutoStart) {
        Log.d(TAG, "showAnimation: ");
        mVideoView.setVisibility(View.VISIBLE);

        mVideoView.setVideoPath(mLivePortraitFile.getAbsolutePath());
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setLooping(true);
                mediaPlayer.start();

                int delay = isAvailableOnAutoStart ? 2*1000 : 0;

                mPreview.animate().setStartDelay(delay).alpha(0.0f).setDuration(1000).withEndAction(() -> {
                    mPreview.setVisibility(View.GONE);
                }).start();

                mButterfly.animate().setStartDelay(delay).alpha(0.0f).setDuration(1000).withEndAction(() -> {
                    mButterfly.setVisibility(View.GONE);
                }).start();

                ConstraintLayout balloon = findViewById(R.id.balloon_container);
                balloon.animate().translationY(getScreenHeight()).setStartDelay(delay).setDuration(1000).setInterpolator(new AccelerateInterpolator()).withEndAction(() -> {
                    balloon.setVisibility(View.GONE);
                    mBottomButtons.setVisibility(View.VISIBLE);
                    int height = mBottomButtons.getHeight();
                    mBottomButtons.setTranslationY(height);
                    mBottomButtons.animate().translationY(0).setDuration(500).start();
                    mLoading = false;
                }).start();
            }
        });
        // Deletes the cached file, so the next try for this face makes a new video instead of
        // replaying one that cannot play. Returning true marks the error as handled, so VideoView
        // shows no dialog of its own.
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                Log.d(TAG, "onError: " + what + ", " + extra);
                if (mLivePortraitFile.delete()) {
                    Log.d(TAG, "onError: live portrait file deleted");
                } else {
                    Log.d(TAG, "onError: Couldn't delete live portrait file");
                }
                showErrorDialog();
                return true;
            }
        });
    }

    /**
     * Stops the loading view and shows an error message. Both the button and a dismissal end the
     * activity.
     */
    private void showErrorDialog() {
        mButterfly.stopAnimation();
        mLoading = false;
        PopupMessageDialogFragment.showErrorMessage(this, StringsLocalizer.Localize("Something went wrong, please try again later."), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                finish();
            }
        }, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finish();
            }
        });
    }

    private class FacesListAdapter extends RecyclerView.Adapter<FacesListAdapter.ViewHolder>{

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View liveItem = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.face_image_item, parent, false);
            return new ViewHolder(liveItem);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            Face face = mFaces.get(position);
            Rect faceBound = face.getBoundingBox();

            // Crops each grid item the same way as the single-face path, with up to 20% margin
            // kept inside the bitmap.
            int availableMargin = getAvailableMargin(mOriginalBitmap, faceBound);

            int margin = Math.min(availableMargin, (int)(faceBound.height() * 0.2));

            Bitmap faceBitmap = Bitmap.createBitmap(mOriginalBitmap,
                    faceBound.left - margin,
                    faceBound.top - margin,
                    faceBound.width() + (2 * margin),
                    faceBound.height() + (2 *margin));

            holder.faceIV.setImageBitmap(faceBitmap);
            holder.faceIV.setScaleType(ImageView.ScaleType.FIT_XY);


            // A face under the size limit gets the no-access overlay and a pale filter, and a tap
            // only explains that it cannot be animated.
            if (faceBound.width() < MIN_FACE_SIZE || faceBound.height() < MIN_FACE_SIZE) { // Checking face width and height pixels
                holder.noAccessIV.setImageDrawable(IconFactory.getIconDrawable("item/no_access"));
                holder.noAccessIV.setBackgroundColor(Color.WHITE);
                holder.faceIV.setColorFilter(Color.parseColor("#55FFFFFF"));
                holder.faceIV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventLogger.logEvent("DID_LOW_RES");
                        PopupMessageDialogFragment.show(getSupportFragmentManager(),
                                "main/no_access", "Try again", StringsLocalizer.localize("Oops - we\u2019re having " +
                                        "trouble animating this face.  Please select a higher quality photo " +
                                        "and try again."), null, "Close", null);
                    }
                });
            } else {
                // A large enough face hides the overlay, and a tap runs the same preview, location
                // and generation steps as the automatic single-face path.
                holder.noAccessIV.setVisibility(View.GONE);
                holder.faceIV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventLogger.logEvent("DID_FACE_TAPPED");
                        showPreviewLayout(faceBitmap);
                        livePortraitLocation(mAlbum, mPhoto, face.getBoundingBox().right, face.getBoundingBox().top);
                        showLivePortrait(faceBound);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return mFaces.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder{
            ImageView faceIV, noAccessIV;
            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                faceIV = itemView.findViewById(R.id.face_iv);
                noAccessIV = itemView.findViewById(R.id.no_access_iv);
            }
        }
    }

    /**
     * When the cache file for this face already exists, it is replayed with the delayed reveal.
     * Otherwise a new one is generated, unless isAbuse blocks it, in which case isAbuse has
     * already shown the error dialog.
     */
    private void showLivePortrait(Rect faceBound) {

        if (!mLivePortraitFile.exists()) {
            if (!isAbuse()) {
                getLivePortrait(faceBound);
            }
        } else {
            showAnimation(true);
        }
    }

    private boolean isAbuse() {
        Log.d(TAG, "getLivePortrait: abuse counter: " + mPreferences.getInt(ANIMATION_COUNTER_KEY_PREFS, 0) );
        // Blocks only when both hold. Example: the window starts at time T and the 50th animation
        // finishes at T+11h; further requests fail until T+12h, and the next finished animation
        // after that starts a new window.
        if (mPreferences.getInt(ANIMATION_COUNTER_KEY_PREFS, 0) >= RANGE_OF_ABUSE &&
                System.currentTimeMillis() - mPreferences.getLong(FIRST_ANIMATION_CREATED_KEY_PREFS, 0) < TimeUnit.HOURS.toMillis(12)) {
            EventLogger.logEvent("DID_ABUSE");
            showErrorDialog();
            return true;
        }
        return false;
    }

    /**
     * Full display height in pixels, used as the distance the balloon falls so that it leaves the
     * screen.
     */
    private int getScreenHeight(){
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        return outMetrics.heightPixels;
    }

    /**
     * Builds the cache path from the album, the photo name without its extension, and the box's
     * right and top edges. Example: album "album12", photo "Photo5.jpg", right 420 and top 80 give
     * <cache>/album12/Photo5_420_80.mp4.
     */
    private void livePortraitLocation(String album, String photo, int left, int top) {

        int dotIndex = photo.lastIndexOf(".");
        String photoWithoutExtension = photo.substring(0, dotIndex);
        String liveLocation = mCache + "/" + album + "/" + photoWithoutExtension + "_" + left + "_" + top + ".mp4";
        mLivePortraitFile = new File(liveLocation);
    }

    /**
     * Opens the result URL, makes sure the album folder and target file exist, then copies the
     * response into the file in 1 KB chunks. Returns true only when the whole stream has been
     * copied, and false on any IOException.
     */
    private boolean saveMp4ToDevice(String mp4Uri, File liveFile) {
        final int BUFFER_SIZE = 1024;
        boolean status = false;
        try {
            final URL url = new URL(mp4Uri);
            final URLConnection connection = url.openConnection();
            connection.connect();

            File cacheAlbumFolder = new File(mCache, mAlbum);
            if (!cacheAlbumFolder.exists()) {
                if (!cacheAlbumFolder.mkdirs()) {
                    Log.d(TAG, "saveMp4ToDevice: album dir is not created");
                }
            }
            if (!liveFile.exists()) {
                if (!liveFile.createNewFile()) {
                    Log.d(TAG, "saveMp4ToDevice: mp4 file is not created");
                }
            }
            try (FileOutputStream fileOutputStream = new FileOutputStream(liveFile);
                 InputStream inputStream = connection.getInputStream()) {

                final byte[] buffer = new byte[BUFFER_SIZE];

                int bytesRead;
                while ( (bytesRead = inputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, bytesRead);
                }
            }
            status = true;
        } catch (final IOException e) {
            e.printStackTrace();
            Log.d(TAG, "saveMp4ToDevice: failed to save mp4 to cache -> " + e.getMessage());
        }
        return status;
    }

    /**
     * Fetches the animation status as JSON. The base URL and the Basic authorization value come
     * from system properties when set, otherwise from string resources.
     */
    private JSONObject fetchDid(String animationId) throws IOException, JSONException {

        String service = System.getProperty("dordanor.animation.url", getString(R.string.animation_service_url));
        // The regex turns any run of trailing slashes into exactly one, so "base//" and "base"
        // both become "base/" before "animations/" is added.
        HttpURLConnection didResultConnection = (HttpURLConnection) new URL(service.replaceFirst("/*$", "/") + "animations/" + animationId).openConnection();
        didResultConnection.setRequestMethod("GET");
        didResultConnection.setRequestProperty("Authorization","Basic " + System.getProperty("dordanor.animation.key", getString(R.string.animation_service_key)));
        didResultConnection.setRequestProperty("Content-Type", "application/json");

        // HttpURLConnection throws an IOException here for an error status, and getLivePortrait
        // turns that into its error dialog.
        InputStream didResultResponse = didResultConnection.getInputStream();
        String responseString = IOUtils.toString(didResultResponse);

        return new JSONObject(responseString);
    }

    @Override
    protected void onStop() {
        // Logs whether the user left while an animation was still being made or after it was done.
        if (mLoading) {
            EventLogger.logEvent("DID_INTERRUPTED");
        } else {
            EventLogger.logEvent("DID_CLOSED");
        }
        super.onStop();
    }
}
