/*
 * Moves images and videos out of the app into the device's shared media storage, and turns camera
 * frames into JPEG bytes. savePhotos and shareToZip show a save-options dialog. Its LOCAL choice,
 * or read-only mode, hands the quads to QuadsSaver. savePhoto takes a single file path: it asks
 * for storage permissions before Android Q, downloads the file through CloudUploader when it is
 * not on disk, and copies it out with saveImageToExternalStorage. The three save*ToExternalStorage
 * methods share one pattern. From Q on they insert a pending MediaStore row, write it, then clear
 * IS_PENDING and broadcast a media scan. Before Q they write a file under Pictures/<save folder>
 * and broadcast a scan for it. The ImageProxy helpers at the end turn YUV_420_888 or JPEG frames
 * into byte arrays.
 */
package com.dordanor.Utilities;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.ImageProxy;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordanor.Account.AccountView;
import com.dordanor.Album.QuadsSaver;
import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.BaseMainActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Core.FileUtils;
import com.dordanor.LoadingScreen.LoadingFragment;
import com.dordanor.PermissionsRequester;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.UIUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Objects;

public class PhotoUtils {

    private PhotoUtils() {}

    /**
     * An empty list returns at once, so no dialog is shown.
     */
    public static void savePhotos(final BaseMainActivity mainController, List<AnnotatedQuad> quads)
    {
        if (quads.size() == 0)
            return;

        shareToZip(mainController, quads);
    }

    /**
     * Uses the quad's extracted file path, so the download-if-missing handling of the path-based
     * savePhoto applies to it.
     */
    private static void savePhoto(BaseActivity activity, AnnotatedQuad quad) {
        savePhoto(activity, quad.getExtractedFile());
    }

    /**
     * Before Q storage permissions are requested first. On denial only the permission dialog is
     * shown and nothing is saved. From Q on MediaStore needs no permission.
     */
    public static void savePhoto(final BaseActivity activity, final String filename) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            savePhotoWithPermissions(activity, filename);
            return;
        }

        activity.requestPermissionsIfNeeded(new PermissionsRequester() {
            @Override
            public String[] requiredPermissions() {
                return new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };
            }

            @Override
            public void onGrantedPermissions(boolean first) {
                savePhotoWithPermissions(activity, filename);
            }

            @Override
            public void onDeniedPermissions(boolean first) {
                UIUtils.showPermissionDialog(activity, true);
            }
        });
    }

    /**
     * The loading fragment is shown first because the file may need a download that finishes
     * asynchronously. The local-copy branch, a successful download and a failed download each
     * dismiss it themselves.
     */
    private static void savePhotoWithPermissions(AppCompatActivity activity, String filename) {

        final LoadingFragment loadingFragment = new LoadingFragment();
        loadingFragment.setText(StringsLocalizer.Localize("Saving..."));
        loadingFragment.show(activity.getSupportFragmentManager(), "SAVING");

        boolean saved = false;
        final File extractedFile = new File(filename);
        // The download callback copies extractedFile, the same path found missing here. The copy
        // therefore succeeds only if the download writes the file to that path. Otherwise the
        // FileInputStream fails and saveImageToExternalStorage returns false.
        if (!extractedFile.exists()) {
            CloudUploader.getInstance().downloadFile(filename, null, false, new CloudUploader.FileDownloadCallback() {
                @Override
                public void afterDownload(String filename, boolean downloadSucceeded) {
                    if (downloadSucceeded) {
                        boolean saved = saveImageToExternalStorage(extractedFile);

                        loadingFragment.dismiss();
                        if (saved) {
                            // The export broadcast is sent from the popup's success callback, not
                            // right after the copy. LocalBroadcastManager delivers it only to
                            // receivers in this process.
                            PopupMessageDialogFragment.showAutoDisappearingMessage(activity, "main/done", "Saved")
                                    .onSuccess(new Promise.SuccessCallback<Object>() {
                                        @Override
                                        public void onSuccess(Object result) {
                                            Intent intent = new Intent("CloudUploader.SUCCESSFUL_EXPORT");
                                            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                                        }
                                    });
                        } else {
                            // On a failed save the loading fragment is already gone and no popup
                            // is shown; the failure appears only in the log.
                            Log.e("PhotoUtils", "Error saving image (downloaded) " + filename);
                        }
                    } else {
                        Log.e("PhotoUtils", "Error downloading file " + filename);
                        loadingFragment.dismiss();
                    }
                }
            });
        }
        else {
            // The local-file branch runs synchronously on the calling thread, then follows the
            // same dismiss, popup and broadcast sequence as the download callback.
            saved = saveImageToExternalStorage(extractedFile);

            loadingFragment.dismiss();
            if (saved) {
                PopupMessageDialogFragment.showAutoDisappearingMessage(activity, "main/done", "Saved")
                        .onSuccess(new Promise.SuccessCallback<Object>() {
                            @Override
                            public void onSuccess(Object result) {
                                Intent intent = new Intent("CloudUploader.SUCCESSFUL_EXPORT");
                                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                            }
                        });
            } else {
                Log.e("PhotoUtils", "Error saving image " + filename);
            }
        }
    }

    /**
     * Passes a null album to the three-argument form.
     */
    public static void shareToZip(final BaseMainActivity mainController, List<AnnotatedQuad> quads) {
        shareToZip(mainController, null, quads);
    }

    public static void shareToZip(final BaseMainActivity mainController, Album album, List<AnnotatedQuad> quads) {

        // The lock state is read before the read-only check, and it decides which save buttons the
        // dialog offers.
        boolean fullResIsLocked = AccountView.checkLocks(AccountView.LockType.SAVE_FULL_RES, mainController);

        // In read-only mode the options dialog is skipped and the quads are saved directly, as if
        // LOCAL had been chosen.
        if (Application.get().isReadOnly()) {
            actualSavePhotos(mainController, quads);
            return;
        }

        // When full resolution is locked there are two buttons, LOCAL ("good quality") and
        // LOCAL_BEST carrying a lock badge. Otherwise there is a single LOCAL button. Either way
        // the string is a comma-separated list of JSON objects.
        String saveMenuItems = fullResIsLocked ?
                "{ \"Type\" : \"Button\", \"ExtraHigh\" : \"YES\", \"IconColor\" : \"PRIMARY\", \"Text\" : \"Save in good quality\", \"Icon\" : \"item/good_quality\", \"Color\" : \"text_body\", \"BgColor\" : \"WHITE\", \"Style\" : \"item\", \"Tag\" : \"LOCAL\" }," +
                        "{ \"Type\" : \"Button\", \"ExtraHigh\" : \"YES\", \"IconColor\" : \"PRIMARY\", \"Text\" : \"Save in best quality\", \"Icon\" : \"item/best_quality\", \"Color\" : \"text_body\", \"BgColor\" : \"WHITE\", \"Style\" : \"item\", \"Tag\" : \"LOCAL_BEST\", \"Badge\" : \"action/lock_big\" }" :
                "{ \"Type\" : \"Button\", \"ExtraHigh\" : \"YES\", \"IconColor\" : \"PRIMARY\", \"Text\" : \"Save to this device\", \"Icon\" : \"menu/device\", \"Color\" : \"text_body\", \"BgColor\" : \"WHITE\", \"Style\" : \"item\", \"Tag\" : \"LOCAL\" }";

        // The PC button is always appended. Its leading comma keeps the list valid for the Buttons
        // array it fills below.
        saveMenuItems = saveMenuItems + ",{ \"Type\" : \"Button\", \"ExtraHigh\" : \"YES\", \"IconColor\" : \"PRIMARY\", \"Text\" : \"Send to my computer\", \"Icon\" : \"item/pc_quality\", \"Color\" : \"text_body\", \"BgColor\" : \"WHITE\", \"Style\" : \"item\", \"Tag\" : \"PC\" }";

        if (fullResIsLocked) {
            EventLogger.logEvent("USER_LOCKED_SAVES");
        }

        // The %s slot receives the button list inside the ButtonsTable's Buttons array. The Close
        // text carries the tag CANCEL, which onAction does not match, so choosing it only
        // dismisses the dialog.
        String layoutJson = String.format("{ \"Scroll\" : [ { \"Type\" : \"BigSpace\" }, { \"Type\" : \"Icon\", \"Icon\" : \"main/save\" }," +
                "{ \"Type\" : \"MidSpace\" }," +
                "{ \"Type\" : \"Text\", \"Text\" : \"Choose one of these saving options\", \"Style\" : \"h3\" }," +
                "{ \"Type\" : \"MidSpace\" }," +
                "{ \"Type\" : \"ButtonsTable\", \"ExtraSideMargins\" : \"YES\", \"BorderColor\" : \"SEPARATOR\", \"Vertical\" : \"YES\", \"Buttons\" : [%s] }," +
                "{ \"Type\" : \"MidSpace\" }, { \"Type\" : \"Text\", \"Text\" : \"Close\", \"Style\" : \"f\", \"Tag\" : \"CANCEL\" }," +
                "{ \"Type\" : \"BigSpace\" } ] }", saveMenuItems);

        Handler handler = new Handler();

        final NataliTaliMemo memo = new NataliTaliMemo(mainController, layoutJson, new NataliTaliMemo.OnActionListener() {

            @Override
            public void onAction(String tag) {
                // The dialog is dismissed for every tag, CANCEL included, before any action runs.
                // It uses the same SAVE_OPTIONS tag the dialog is shown under.
                PopupMessageDialogFragment.dismiss(mainController.getSupportFragmentManager(), "SAVE_OPTIONS");
                // Tags are compared ignoring case. PC opens the deep link made of the app's scheme
                // followed by "desktopaccess".
                if (tag.equalsIgnoreCase("PC")) {
                    mainController.handleDordanorDeepLink(Application.getDeeplinkScheme() + "desktopaccess",
                            Application.getDeeplinkScheme());
                    EventLogger.logEvent("SENDTODESKTOP_SHOW_FROM_SHARE");
                }
                // LOCAL_BEST saves nothing here; it opens the account controller with "SAVEBEST".
                if (tag.equalsIgnoreCase("LOCAL_BEST")) {
                    mainController.gotoAccountController("SAVEBEST", true);
                }
                // LOCAL uses the same QuadsSaver path as read-only mode.
                if (tag.equalsIgnoreCase("LOCAL")) {
                    actualSavePhotos(mainController, quads);
                }
            }
        });

        PopupMessageDialogFragment.showWithMemo(mainController.getSupportFragmentManager(),
                memo, "SAVE_OPTIONS");
    }

    private static void actualSavePhotos(BaseMainActivity mainController, List<AnnotatedQuad> quads) {
        // A new QuadsSaver is created for each save.
        new QuadsSaver(mainController).saveQuads(quads);
    }

    public static void sendImageSavedIntent(Uri uri) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(uri);
        Application.get().sendBroadcast(mediaScanIntent);
    }

    /**
     * Copies source under its own file name into Pictures/<save folder>. For example, /a/b/abc.jpg
     * is saved as abc.jpg. It returns false if the folder cannot be created or if any step throws.
     * Exceptions are logged, not rethrown.
     */
    public static boolean saveImageToExternalStorage(File source) {
        String fileName = source.getName();
        String relativePath = Environment.DIRECTORY_PICTURES + "/" + Application.get().getSaveFolderName();

        boolean success = true;
        try {
            Uri uri = null;
            OutputStream outputStream;
            final Uri finalUri;
            Utils.GenericCallback lateAction = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver resolver = Application.get().getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg");
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
                // IS_PENDING = 1 keeps the new MediaStore entry hidden from other apps until
                // lateAction clears it after the bytes are written.
                contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);

                uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

                // If insert returns null, requireNonNull throws. The catch below turns that into a
                // false result.
                outputStream = resolver.openOutputStream(Objects.requireNonNull(uri));
                finalUri = uri;
                // lateAction runs only after the output stream is closed, so the entry is
                // published and scanned only once its data is complete.
                lateAction = new Utils.GenericCallback() {
                    @Override
                    public void run() {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
                        resolver.update(finalUri, contentValues, null, null);

                        sendImageSavedIntent(finalUri);
                    }
                };
            } else {
                // Before Q the file is written by direct path. That needs the storage permissions
                // that savePhoto requests first.
                File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/" + Application.get().getSaveFolderName());

                if (!FileUtils.createFolderIfNeeded(directory)) {
                    return false;
                }

                File file = new File(directory, fileName);
                outputStream = new FileOutputStream(file);

                finalUri = Uri.fromFile(file);
            }

            InputStream inputStream = new FileInputStream(source);
            int len;
            byte[] buf = new byte[1024];
            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            while ((len = inputStream.read(buf)) > 0) {
                outputStream.write(buf, 0, len);
            }


            inputStream.close();

            outputStream.flush();
            Objects.requireNonNull(outputStream).close();

            if (lateAction != null) {
                lateAction.run();
            } else
            {
                sendImageSavedIntent(finalUri);
            }
        } catch (Exception e) {
            success = false;
            Log.w("PhotoUtils", "Error saving image " + e.getMessage());
        }

        return success;
    }

    /**
     * Follows the same storage steps as saveImageToExternalStorage, but encodes the bitmap
     * straight into the output stream. The caller-supplied fileName is used as both the MediaStore
     * display name and the pre-Q file name.
     */
    public static boolean saveBitmapToExternalStorage(Bitmap bitmap, String fileName) {

        String relativePath = Environment.DIRECTORY_PICTURES + "/" + Application.get().getSaveFolderName();

        boolean success = true;
        try {
            Uri uri = null;
            OutputStream outputStream;
            final Uri finalUri;
            Utils.GenericCallback lateAction = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver resolver = Application.get().getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg");
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
                contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);

                uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

                outputStream = resolver.openOutputStream(Objects.requireNonNull(uri));
                finalUri = uri;
                lateAction = new Utils.GenericCallback() {
                    @Override
                    public void run() {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
                        resolver.update(finalUri, contentValues, null, null);

                        sendImageSavedIntent(finalUri);
                    }
                };
            } else {
                File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/" + Application.get().getSaveFolderName());

                if (!FileUtils.createFolderIfNeeded(directory)) {
                    return false;
                }

                File file = new File(directory, fileName);
                outputStream = new FileOutputStream(file);

                finalUri = Uri.fromFile(file);
            }

            // JPEG quality 90 on Bitmap.compress's 0–100 scale.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);

            outputStream.flush();
            Objects.requireNonNull(outputStream).close();

            if (lateAction != null) {
                lateAction.run();
            } else
            {
                sendImageSavedIntent(finalUri);
            }
        } catch (Exception e) {
            success = false;
            Log.w("PhotoUtils", "Error saving bitmap " + e.getMessage());
        }

        return success;
    }

    /**
     * Uses the same pending-then-publish pattern as the image savers, with the video collection
     * and video/mp4, while still targeting Pictures/<save folder>. The copy works like
     * saveImageToExternalStorage and returns false on any exception or folder failure.
     */
    public static boolean saveVideoToExternalStorage(File source) {
        String fileName = source.getName();

        boolean success = true;
        try {
            Uri uri = null;
            String relativePath = null;
            OutputStream outputStream;
            Runnable runnable;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                relativePath = Environment.DIRECTORY_PICTURES + "/" + Application.get().getSaveFolderName();
                ContentResolver resolver = Application.get().getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
                contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);

                try {
                    uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
                } catch (Exception e) {
                    // Fall back to the camera folder when the save folder is rejected
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Camera");
                    // If this second insert also throws, the outer catch logs it and the method
                    // returns false.
                    uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
                }

                outputStream = resolver.openOutputStream(Objects.requireNonNull(uri));
                final Uri finalVideoUri = uri;
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
                        resolver.update(finalVideoUri, contentValues, null, null);

                        sendImageSavedIntent(finalVideoUri);
                    }
                };
            } else {
                File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/" + Application.get().getSaveFolderName());

                if (!FileUtils.createFolderIfNeeded(directory)) {
                    return false;
                }

                File file = new File(directory, fileName);
                outputStream = new FileOutputStream(file);

                uri = Uri.fromFile(file);
                runnable = null;
            }

            // Copy video
            InputStream inputStream = new FileInputStream(source);
            int len;
            byte[] buf = new byte[1024];
            while ((len = inputStream.read(buf)) > 0) {
                outputStream.write(buf, 0, len);
            }

            inputStream.close();
            outputStream.flush();
            Objects.requireNonNull(outputStream).close();

            // runnable is null only on the pre-Q branch.
            if (runnable != null) {
                runnable.run();
            } else
            {
                sendImageSavedIntent(uri);
            }
        } catch (Exception e) {
            success = false;
            Log.w("PhotoUtils", "Error saving video " + e.getMessage());
        }

        return success;
    }

    /**
     * Accepts only YUV_420_888 frames and throws IllegalArgumentException for any other format. It
     * concatenates the three planes' remaining bytes in Y, V, U order into one array, which it
     * wraps as NV21.
     */
    public static YuvImage toYuvImage(ImageProxy image) {
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            throw new IllegalArgumentException("Invalid image format");
        }

        // Get the source buffers from each plane
        ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
        ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
        ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();

        // Number of valid bytes in each buffer
        int ySize = yBuffer.remaining();
        int uSize = uBuffer.remaining();
        int vSize = vBuffer.remaining();

        // The array size is exactly the sum of the three planes' remaining byte counts, so each
        // get below fills its slice with nothing left over.
        byte[] nv21 = new byte[ySize + uSize + vSize];

        // U and V are swapped
        yBuffer.get(nv21, 0, ySize);
        vBuffer.get(nv21, ySize, vSize);
        uBuffer.get(nv21, ySize + vSize, uSize);

        // With null strides, YuvImage uses its default row strides for the given width.
        return new YuvImage(nv21, ImageFormat.NV21, image.getWidth(), image.getHeight(), null);
    }

    /**
     * Compresses the whole frame (0,0 to width,height) at quality 0–100. It returns null if
     * compression throws, and throws IllegalArgumentException for non-YUV frames, the same as
     * toYuvImage.
     */
    public static byte[] toJpegImage(ImageProxy image, int quality) {
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            throw new IllegalArgumentException("Invalid image format");
        }

        YuvImage yuvImage = toYuvImage(image);
        // Convert to JPEG
        int width = image.getWidth();
        int height = image.getHeight();
        Rect rect = new Rect(0, 0, width, height);
        byte[] jpegBytes = null;
        ByteArrayOutputStream jpegStream = new ByteArrayOutputStream();
        try {
            yuvImage.compressToJpeg(rect, quality, jpegStream);
            jpegBytes = jpegStream.toByteArray();
        } catch (Exception e) {
            Log.e("PhotoUtils", "Unable to load image: " + e.getMessage());
        }
        return jpegBytes;
    }

    /**
     * YUV frames are converted to JPEG at quality 100. JPEG frames are returned as plane 0's
     * remaining bytes, already encoded. Any other format is logged and returns null, so callers
     * must handle null.
     */
    public static byte[] getImageBytes(ImageProxy image) {
        byte[] data = null;
        int format = image.getFormat();
        switch (format) {
            case ImageFormat.YUV_420_888:
                EventLogger.logEvent("GET_IMAGE_BYTES", "Format", "YUV_420_888");
                data = toJpegImage(image, 100);
                break;
            case ImageFormat.JPEG:
                EventLogger.logEvent("GET_IMAGE_BYTES", "Format", "JPEG");
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                data = new byte[buffer.remaining()];
                buffer.get(data);
                break;
            default:
                // The raw numeric format value is logged so that unsupported formats can be
                // identified.
                EventLogger.logEvent("GET_IMAGE_BYTES", "Format", "Unknown", "Value", format);
                Log.w("PhotoUtils", "Inavlid image format : " + format);
                break;
        }
        return data;
    }
}
