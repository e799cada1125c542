// Stand-in for ML Kit face detection's FaceDetector (com.google.mlkit:face-detection, not served here;
// its model can't be had). Only the member the app calls. It finds faces by a simple real method: on a
// grid of at most 160 samples along the longer side, it marks skin-toned pixels (the usual YCbCr skin
// range), joins them into 4-connected blobs and keeps the blobs shaped like a face: at least the
// minimum face width, roughly as tall as wide or taller, mostly filled, and not the whole picture.
// It reads images with rotation 0 (the app passes no other). As in ML Kit, the work runs off the main
// thread and the listeners are called on the main thread.
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FaceDetector {
    private static final int GRID_SIZE = 160;
    private static final float MIN_HEIGHT_TO_WIDTH = 0.6f;
    private static final float MAX_HEIGHT_TO_WIDTH = 2.2f;
    private static final float MIN_FILL = 0.45f;
    private static final float MAX_SHARE_OF_IMAGE = 0.8f;

    private static final Executor sExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "FaceDetector");
        thread.setDaemon(true);
        return thread;
    });

    private final FaceDetectorOptions mOptions;

    FaceDetector(FaceDetectorOptions options) {
        mOptions = options;
    }

    public Task<List<Face>> process(InputImage image) {
        final Bitmap bitmap = image.getBitmapInternal();
        return Tasks.call(sExecutor, () -> findFaces(bitmap));
    }

    private List<Face> findFaces(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int step = Math.max(1, (int) Math.ceil(Math.max(width, height) / (double) GRID_SIZE));
        int gridWidth = Math.max(1, width / step);
        int gridHeight = Math.max(1, height / step);

        boolean[] skin = new boolean[gridWidth * gridHeight];
        int[] row = new int[width];
        for (int gy = 0; gy < gridHeight; gy++) {
            bitmap.getPixels(row, 0, width, 0, gy * step, width, 1);
            for (int gx = 0; gx < gridWidth; gx++) {
                skin[gy * gridWidth + gx] = isSkin(row[gx * step]);
            }
        }

        List<Face> faces = new ArrayList<>();
        boolean[] seen = new boolean[skin.length];
        int[] stack = new int[skin.length];
        for (int start = 0; start < skin.length; start++) {
            if (!skin[start] || seen[start]) {
                continue;
            }
            // Flood fill one blob and collect its bounds and pixel count.
            int minX = gridWidth, minY = gridHeight, maxX = -1, maxY = -1, count = 0;
            int top = 0;
            stack[top++] = start;
            seen[start] = true;
            while (top > 0) {
                int cell = stack[--top];
                int x = cell % gridWidth;
                int y = cell / gridWidth;
                count++;
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
                if (x > 0 && skin[cell - 1] && !seen[cell - 1]) { seen[cell - 1] = true; stack[top++] = cell - 1; }
                if (x < gridWidth - 1 && skin[cell + 1] && !seen[cell + 1]) { seen[cell + 1] = true; stack[top++] = cell + 1; }
                if (y > 0 && skin[cell - gridWidth] && !seen[cell - gridWidth]) { seen[cell - gridWidth] = true; stack[top++] = cell - gridWidth; }
                if (y < gridHeight - 1 && skin[cell + gridWidth] && !seen[cell + gridWidth]) { seen[cell + gridWidth] = true; stack[top++] = cell + gridWidth; }
            }

            int blobWidth = maxX - minX + 1;
            int blobHeight = maxY - minY + 1;
            float heightToWidth = blobHeight / (float) blobWidth;
            float fill = count / (float) (blobWidth * blobHeight);
            float share = (blobWidth * blobHeight) / (float) (gridWidth * gridHeight);
            if (blobWidth * step < mOptions.getMinFaceSize() * width
                    || heightToWidth < MIN_HEIGHT_TO_WIDTH || heightToWidth > MAX_HEIGHT_TO_WIDTH
                    || fill < MIN_FILL || share > MAX_SHARE_OF_IMAGE) {
                continue;
            }
            faces.add(new Face(new Rect(minX * step, minY * step,
                    Math.min(width, (maxX + 1) * step), Math.min(height, (maxY + 1) * step))));
        }

        Collections.sort(faces, (a, b) -> Integer.compare(a.getBoundingBox().left, b.getBoundingBox().left));
        return faces;
    }

    private static boolean isSkin(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        double y = 0.299 * r + 0.587 * g + 0.114 * b;
        double cb = 128 - 0.168736 * r - 0.331264 * g + 0.5 * b;
        double cr = 128 + 0.5 * r - 0.418688 * g - 0.081312 * b;
        return y > 40 && cb >= 77 && cb <= 127 && cr >= 133 && cr <= 173;
    }
}
