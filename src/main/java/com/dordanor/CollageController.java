package com.dordanor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.LoadingScreen.LoadingController;
import com.dordanor.LoadingScreen.LoadingFragment;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Utilities.Utils;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.base.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes a collage of 2 to 6 photos: rows of up to three photos (four make a 2x2 grid), each photo
 * cropped to fill its cell, on white with white gaps. A short last row spreads its photos over the
 * whole width. The collage is written into the album of the first photo as a new shot holding one
 * photo, and the album fix cuts that photo out, so the album gets one more photo.
 */
public class CollageController {
    private static final int COLLAGE_WIDTH = 2048;
    private static final int JPEG_QUALITY = 90;

    private CollageController() {
    }

    /**
     * @param activity The activity whose controller stack shows the album fix
     * @param photoPaths The extracted files of the chosen photos, in collage order
     */
    public static void afterCollagePhotoSelect(final BaseMainActivity activity, final List<String> photoPaths) {
        final FragmentManager fm = activity.getSupportFragmentManager();
        final File albumDir = new File(photoPaths.get(0)).getParentFile();

        LoadingFragment.showLoading(fm);
        new Promise<File>() {
            @Override
            protected File execute() throws Throwable {
                return saveCollage(createCollage(photoPaths), albumDir);
            }
        }.runAsync().onError(new Promise.ErrorCallback<File>() {
            @Override
            public void onError(Throwable e) {
                LoadingFragment.closeLoading(fm);
                EventLogger.logEvent("COLLAGE_FAILED", "Message", e.getMessage());
                PopupMessageDialogFragment.showErrorMessage(activity, StringsLocalizer.Localize("Could not create the collage"));
            }
        }).onSuccess(new Promise.SuccessCallback<File>() {
            @Override
            public void onSuccess(File collage) {
                LoadingFragment.closeLoading(fm);
                EventLogger.logEvent("COLLAGE_CREATED", "Count", photoPaths.size());
                // The flags are the app's, for any other shot of the album still to be detected;
                // the collage shot already has its quads file and is only cut out.
                LoadingController.fixAlbum(albumDir, activity.getControllerStack(),
                        activity.getResources().getBoolean(R.bool.shootingNegative),
                        activity.getResources().getBoolean(R.bool.shootingJustOne), false).onSuccess(new Promise.SuccessCallback<Album>() {
                    @Override
                    public void onSuccess(Album album) {
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(Utils.BROADCAST_REFRESH_ALBUM));
                        PopupMessageDialogFragment.showAutoDisappearingMessage(activity, "main/collage", "Collage saved to your album");
                    }
                });
            }
        });
    }

    private static Bitmap createCollage(List<String> photoPaths) throws IOException {
        int count = photoPaths.size();
        int columns = count == 4 ? 2 : Math.min(count, 3);
        int rows = (count + columns - 1) / columns;
        int gap = COLLAGE_WIDTH / 100;
        // Cells of full rows are square
        int cellHeight = (COLLAGE_WIDTH - gap) / columns - gap;

        Bitmap collage = Bitmap.createBitmap(COLLAGE_WIDTH, gap + rows * (cellHeight + gap), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(collage);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

        for (int i = 0; i < count; i++) {
            int row = i / columns;
            int rowStart = row * columns;
            int photosInRow = Math.min(columns, count - rowStart);
            int cellWidth = (COLLAGE_WIDTH - gap) / photosInRow - gap;
            int left = gap + (i - rowStart) * (cellWidth + gap);
            int top = gap + row * (cellHeight + gap);
            Rect cell = new Rect(left, top, left + cellWidth, top + cellHeight);

            Bitmap photo = loadPhoto(photoPaths.get(i), cell.width(), cell.height());
            canvas.drawBitmap(photo, cropToFill(photo, cell), cell, paint);
            photo.recycle();
        }
        return collage;
    }

    /**
     * Decodes the photo at the smallest power-of-two reduction that still covers the cell. A photo
     * that is only in the cloud is downloaded first.
     */
    private static Bitmap loadPhoto(String path, int cellWidth, int cellHeight) throws IOException {
        if (!new File(path).exists()) {
            CloudUploader.getInstance().downloadFileSync(path, null, false);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= cellWidth && options.outHeight / (sampleSize * 2) >= cellHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap photo = BitmapFactory.decodeFile(path, options);
        if (photo == null) {
            throw new IOException("Unable to load photo: " + path);
        }
        return photo;
    }

    /**
     * The centred part of the photo with the cell's aspect ratio.
     */
    private static Rect cropToFill(Bitmap photo, Rect cell) {
        float scale = Math.max((float) cell.width() / photo.getWidth(), (float) cell.height() / photo.getHeight());
        int width = Math.min(photo.getWidth(), Math.round(cell.width() / scale));
        int height = Math.min(photo.getHeight(), Math.round(cell.height() / scale));
        int left = (photo.getWidth() - width) / 2;
        int top = (photo.getHeight() - height) / 2;
        return new Rect(left, top, left + width, top + height);
    }

    /**
     * Writes the collage as a new shot of the album, with a quads file that holds one photo: the
     * whole shot. Photo detection is not run on it, as it would find the photos inside the collage.
     */
    private static File saveCollage(Bitmap collage, File albumDir) throws IOException {
        File shot = Library.newPhotoFile(albumDir);
        try (FileOutputStream out = new FileOutputStream(shot)) {
            collage.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        }
        int width = collage.getWidth();
        int height = collage.getHeight();
        collage.recycle();

        List<AnnotatedQuad> quads = new ArrayList<>();
        quads.add(new AnnotatedQuad(shot, new int[]{0, 0, width, 0, width, height, 0, height}));
        if (!AnnotatedQuad.saveQuadsToFile(new File(quads.get(0).getQuadFile()), quads)) {
            throw new IOException("Unable to save the collage quads file");
        }
        return shot;
    }
}
