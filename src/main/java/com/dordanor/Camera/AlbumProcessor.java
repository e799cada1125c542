package com.dordanor.Camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordanor.Application;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Core.ColorAdjuster;
import com.dordanor.Core.TurboJpeg;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Utilities.Utils;
import com.dordanor.base.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The photo pipeline of the camera: finds the photos on a shot of an album page, straightens each
 * into its own picture and writes it with its thumbnails.
 *
 * An instance serves one camera session: every fixAlbum() queues a fix of the album folder (see
 * Album.fixAlbum) on one worker thread, so shots are processed in order while the user goes on
 * shooting; terminate() reports back once the queued work is done.
 *
 * Detection works on the page's pixels, scaled down: the page colour is taken from the image's
 * border, pixels far enough from it form the photos' mask, the mask is cleaned (opening, closing,
 * hole filling) and each large connected blob that fills its quadrilateral well is a photo. The
 * quadrilateral is the blob hull's minimum-area rectangle, with each corner moved to the nearest
 * hull point so that photos seen at an angle keep their own corners.
 */
public class AlbumProcessor
{
    private static final String TAG = "AlbumProcessor";

    public interface Callbacks
    {
        void onProgress(String progress);

        void onTerminated(File root);
    }

    // Long side of the image detection runs on
    private static final int DETECTION_SIZE = 400;
    // Long side of the shot's thumbnail
    private static final int SHOT_THUMB_SIZE = 512;
    // Short side of a photo's grid thumbnail
    private static final int THUMB_SIZE = 320;
    // Long side of a photo's screen-sized copy
    private static final int THUMB2_SIZE = 1024;
    // Long side limit of an extracted photo
    private static final int MAX_EXTRACTED_SIZE = 4096;
    private static final int JPEG_QUALITY = 92;

    // A photo covers at least this share of the page
    private static final float MIN_PHOTO_AREA = 0.01f;
    // A blob is a photo only when it covers this share of its quadrilateral
    private static final float MIN_FILL = 0.8f;
    // A photo's short side is at least this share of the page's short side
    private static final float MIN_PHOTO_SIDE = 0.05f;
    // Smallest colour distance (|dr| + |dg| + |db|) from the page that counts as photo
    private static final int MIN_DISTANCE = 60;

    private final File mAlbumDir;
    private final Callbacks mCallbacks;
    private final ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(1, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final AtomicInteger mPendingFixes = new AtomicInteger();
    private boolean mTerminated;

    private final Album.ProgressListener mProgressListener = new Album.ProgressListener()
    {
        @Override
        public void onProgress(final ProgressStage stage, final float progress)
        {
            mMainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    String title;
                    switch (stage)
                    {
                        case DETECTION:
                            title = StringsLocalizer.Localize("Detecting");
                            break;
                        case SAVING:
                            title = StringsLocalizer.Localize("Saving");
                            break;
                        default:
                            title = StringsLocalizer.Localize("Cropping");
                            break;
                    }
                    mCallbacks.onProgress(String.format("%s %d%%...", title, (int) (progress * 100)));
                }
            });
        }

        @Override
        public boolean shouldCancel()
        {
            return false;
        }
    };

    public AlbumProcessor(File albumDir, Callbacks callbacks)
    {
        mAlbumDir = albumDir;
        mCallbacks = callbacks;
        // the worker ends when idle, so a camera closed without terminate() leaves no thread behind
        mExecutor.allowCoreThreadTimeOut(true);
    }

    /**
     * Queues a fix of the album: the new shots are processed in the background.
     */
    public void fixAlbum()
    {
        if (mTerminated)
        {
            return;
        }

        mPendingFixes.incrementAndGet();
        mExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Context context = Application.get();
                    boolean negative = context.getResources().getBoolean(R.bool.shootingNegative);
                    boolean justOne = context.getResources().getBoolean(R.bool.shootingJustOne);
                    Album.fixAlbum(context, mAlbumDir, negative, justOne, mProgressListener);
                }
                catch (Exception e)
                {
                    Log.e(TAG, "Error fixing album " + mAlbumDir, e);
                }
                finally
                {
                    mPendingFixes.decrementAndGet();
                }
            }
        });
    }

    public boolean hasPendingFixes()
    {
        return mPendingFixes.get() > 0;
    }

    /**
     * Lets the queued fixes finish, then calls onTerminated on the main thread. Later fixAlbum
     * calls are ignored.
     */
    public void terminate()
    {
        if (mTerminated)
        {
            return;
        }

        mTerminated = true;
        mExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                mMainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mCallbacks.onTerminated(mAlbumDir);
                    }
                });
            }
        });
        mExecutor.shutdown();
    }

    /**
     * Tells the camera that a shot shows no photo.
     */
    public static void reportWrongMedia(Context context)
    {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(Utils.BROADCAST_INTENT_WRONG_MEDIA));
    }

    // ======================
    // Detection
    // ======================

    /**
     * Finds the photos on the shot, in reading order (rows from the top, left to right). An image
     * that can't be decoded has none. negative marks the photos for inversion; justOne keeps only
     * the largest.
     */
    public static List<AnnotatedQuad> detectPhotos(File shot, boolean negative, boolean justOne)
    {
        List<AnnotatedQuad> quads = new ArrayList<>();
        int[] size = TurboJpeg.getImageSize(shot);
        if (size == null)
        {
            Log.w(TAG, "Can't read shot " + shot);
            return quads;
        }

        int sample = 1;
        while (Math.max(size[0], size[1]) / (sample * 2) >= DETECTION_SIZE)
        {
            sample *= 2;
        }
        Bitmap decoded = TurboJpeg.decodeFile(shot, sample);
        if (decoded == null)
        {
            Log.w(TAG, "Can't decode shot " + shot);
            return quads;
        }

        Bitmap small = scaleToLongSide(decoded, DETECTION_SIZE);
        int w = small.getWidth();
        int h = small.getHeight();
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        if (small != decoded)
        {
            small.recycle();
        }
        decoded.recycle();

        float scaleX = (float) size[0] / w;
        float scaleY = (float) size[1] / h;
        for (float[] corners : findQuads(pixels, w, h, justOne))
        {
            int[] full = new int[8];
            for (int i = 0; i < 4; i++)
            {
                full[i * 2] = Math.round(Math.min(corners[i * 2] * scaleX, size[0]));
                full[i * 2 + 1] = Math.round(Math.min(corners[i * 2 + 1] * scaleY, size[1]));
            }
            AnnotatedQuad quad = new AnnotatedQuad(shot, full);
            if (negative)
            {
                quad.setColorAdjuster(new ColorAdjuster(0, 1, 1, true));
            }
            quads.add(quad);
        }
        return quads;
    }

    /**
     * Finds the photos on a page given as ARGB pixels (row by row, width w). Each result holds the
     * corners x1, y1 .. x4, y4 (top-left, top-right, bottom-right, bottom-left) in pixel edge
     * coordinates (0..w, 0..h), in reading order.
     */
    static List<float[]> findQuads(int[] argb, int w, int h, boolean justOne)
    {
        int n = w * h;
        int minSide = Math.min(w, h);

        // the page colour: the median of the border ring
        int ring = Math.max(2, minSide / 50);
        int[][] histograms = new int[3][256];
        int ringCount = 0;
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w; x++)
            {
                if (x >= ring && x < w - ring && y >= ring && y < h - ring)
                {
                    continue;
                }
                int c = argb[y * w + x];
                histograms[0][(c >> 16) & 0xff]++;
                histograms[1][(c >> 8) & 0xff]++;
                histograms[2][c & 0xff]++;
                ringCount++;
            }
        }
        int pageR = median(histograms[0], ringCount);
        int pageG = median(histograms[1], ringCount);
        int pageB = median(histograms[2], ringCount);

        // distance of each pixel from the page colour; the ring's median distance is the page's
        // own noise (texture, uneven light)
        int[] distance = new int[n];
        int[] ringHistogram = new int[766];
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w; x++)
            {
                int i = y * w + x;
                int c = argb[i];
                int d = Math.abs(((c >> 16) & 0xff) - pageR) + Math.abs(((c >> 8) & 0xff) - pageG) + Math.abs((c & 0xff) - pageB);
                distance[i] = d;
                if (x < ring || x >= w - ring || y < ring || y >= h - ring)
                {
                    ringHistogram[d]++;
                }
            }
        }
        int threshold = Math.max(MIN_DISTANCE, 3 * median(ringHistogram, ringCount) + 20);

        boolean[] mask = new boolean[n];
        for (int i = 0; i < n; i++)
        {
            mask[i] = distance[i] > threshold;
        }

        // opening drops specks and thin lines (text, page patterns), closing bridges small gaps
        // inside the photos
        int open = Math.max(1, minSide / 200);
        int close = Math.max(2, minSide / 100);
        mask = dilate(erode(mask, w, h, open), w, h, open);
        boolean[] closed = erode(dilate(mask, w, h, close), w, h, close);
        for (int i = 0; i < n; i++)
        {
            closed[i] |= mask[i];
        }
        mask = closed;
        fillHoles(mask, w, h);

        List<float[]> quads = new ArrayList<>();
        List<Integer> areas = new ArrayList<>();
        int[] labels = new int[n];
        int[] queue = new int[n];
        int label = 0;
        for (int start = 0; start < n; start++)
        {
            if (!mask[start] || labels[start] != 0)
            {
                continue;
            }

            // one blob, by breadth-first flood fill; per row its leftmost and rightmost pixel
            label++;
            int[] rowMin = new int[h];
            int[] rowMax = new int[h];
            Arrays.fill(rowMin, Integer.MAX_VALUE);
            Arrays.fill(rowMax, -1);
            int head = 0;
            int tail = 0;
            queue[tail++] = start;
            labels[start] = label;
            while (head < tail)
            {
                int i = queue[head++];
                int x = i % w;
                int y = i / w;
                rowMin[y] = Math.min(rowMin[y], x);
                rowMax[y] = Math.max(rowMax[y], x);
                if (x > 0 && mask[i - 1] && labels[i - 1] == 0)
                {
                    labels[i - 1] = label;
                    queue[tail++] = i - 1;
                }
                if (x < w - 1 && mask[i + 1] && labels[i + 1] == 0)
                {
                    labels[i + 1] = label;
                    queue[tail++] = i + 1;
                }
                if (y > 0 && mask[i - w] && labels[i - w] == 0)
                {
                    labels[i - w] = label;
                    queue[tail++] = i - w;
                }
                if (y < h - 1 && mask[i + w] && labels[i + w] == 0)
                {
                    labels[i + w] = label;
                    queue[tail++] = i + w;
                }
            }

            int area = tail;
            if (area < MIN_PHOTO_AREA * n)
            {
                continue;
            }

            float[] quad = fitQuad(rowMin, rowMax, area, w, h);
            float quadArea = polygonArea(quad);
            if (quadArea <= 0 || area < MIN_FILL * quadArea)
            {
                continue;
            }
            float shortSide = Math.min(Math.min(dist(quad, 0, 1), dist(quad, 1, 2)), Math.min(dist(quad, 2, 3), dist(quad, 3, 0)));
            if (shortSide < MIN_PHOTO_SIDE * minSide)
            {
                continue;
            }

            quads.add(quad);
            areas.add(area);
        }

        if (justOne && quads.size() > 1)
        {
            int largest = areas.indexOf(Collections.max(areas));
            float[] kept = quads.get(largest);
            quads.clear();
            quads.add(kept);
        }

        sortReadingOrder(quads);
        return quads;
    }

    private static int median(int[] histogram, int count)
    {
        int seen = 0;
        for (int v = 0; v < histogram.length; v++)
        {
            seen += histogram[v];
            if (seen * 2 >= count)
            {
                return v;
            }
        }
        return histogram.length - 1;
    }

    /**
     * Minimum over a (2r+1) square, done as a row pass and a column pass with running counts.
     * Outside the image counts as unset, so a blob near the border isn't joined to it.
     */
    private static boolean[] erode(boolean[] mask, int w, int h, int r)
    {
        boolean[] inverted = new boolean[mask.length];
        for (int i = 0; i < mask.length; i++)
        {
            inverted[i] = !mask[i];
        }
        boolean[] grown = dilate(inverted, w, h, r);
        for (int i = 0; i < grown.length; i++)
        {
            grown[i] = !grown[i] && i % w >= r && i % w < w - r && i / w >= r && i / w < h - r;
        }
        return grown;
    }

    /**
     * Maximum over a (2r+1) square, done as a row pass and a column pass with running counts.
     */
    private static boolean[] dilate(boolean[] mask, int w, int h, int r)
    {
        boolean[] rows = new boolean[mask.length];
        for (int y = 0; y < h; y++)
        {
            int count = 0;
            int base = y * w;
            for (int x = 0; x < Math.min(r, w); x++)
            {
                if (mask[base + x])
                {
                    count++;
                }
            }
            for (int x = 0; x < w; x++)
            {
                if (x + r < w && mask[base + x + r])
                {
                    count++;
                }
                if (x - r - 1 >= 0 && mask[base + x - r - 1])
                {
                    count--;
                }
                rows[base + x] = count > 0;
            }
        }

        boolean[] result = new boolean[mask.length];
        for (int x = 0; x < w; x++)
        {
            int count = 0;
            for (int y = 0; y < Math.min(r, h); y++)
            {
                if (rows[y * w + x])
                {
                    count++;
                }
            }
            for (int y = 0; y < h; y++)
            {
                if (y + r < h && rows[(y + r) * w + x])
                {
                    count++;
                }
                if (y - r - 1 >= 0 && rows[(y - r - 1) * w + x])
                {
                    count--;
                }
                result[y * w + x] = count > 0;
            }
        }
        return result;
    }

    /**
     * Sets every unset pixel that the page around the blobs can't reach (holes inside photos:
     * light skies, white clothes).
     */
    private static void fillHoles(boolean[] mask, int w, int h)
    {
        boolean[] outside = new boolean[mask.length];
        int[] queue = new int[mask.length];
        int tail = 0;
        for (int x = 0; x < w; x++)
        {
            tail = seed(mask, outside, queue, tail, x);
            tail = seed(mask, outside, queue, tail, (h - 1) * w + x);
        }
        for (int y = 0; y < h; y++)
        {
            tail = seed(mask, outside, queue, tail, y * w);
            tail = seed(mask, outside, queue, tail, y * w + w - 1);
        }

        int head = 0;
        while (head < tail)
        {
            int i = queue[head++];
            int x = i % w;
            int y = i / w;
            if (x > 0)
            {
                tail = seed(mask, outside, queue, tail, i - 1);
            }
            if (x < w - 1)
            {
                tail = seed(mask, outside, queue, tail, i + 1);
            }
            if (y > 0)
            {
                tail = seed(mask, outside, queue, tail, i - w);
            }
            if (y < h - 1)
            {
                tail = seed(mask, outside, queue, tail, i + w);
            }
        }

        for (int i = 0; i < mask.length; i++)
        {
            if (!outside[i])
            {
                mask[i] = true;
            }
        }
    }

    private static int seed(boolean[] mask, boolean[] outside, int[] queue, int tail, int i)
    {
        if (!mask[i] && !outside[i])
        {
            outside[i] = true;
            queue[tail++] = i;
        }
        return tail;
    }

    /**
     * The quadrilateral of a blob given by its rows' extents and area: the minimum-area rectangle
     * around its convex hull, each corner then moved to the nearest hull point (unless the
     * quadrilateral that gives no longer covers the blob, as with round blobs), clamped to the
     * image. Corners start top-left and go clockwise.
     */
    private static float[] fitQuad(int[] rowMin, int[] rowMax, int area, int w, int h)
    {
        List<float[]> points = new ArrayList<>();
        for (int y = 0; y < rowMin.length; y++)
        {
            if (rowMax[y] < 0)
            {
                continue;
            }
            points.add(new float[]{rowMin[y], y});
            points.add(new float[]{rowMin[y], y + 1});
            points.add(new float[]{rowMax[y] + 1, y});
            points.add(new float[]{rowMax[y] + 1, y + 1});
        }
        List<float[]> hull = convexHull(points);

        // minimum-area rectangle: one of its sides lies on a hull edge
        float bestArea = Float.MAX_VALUE;
        float[] rect = null;
        for (int e = 0; e < hull.size(); e++)
        {
            float[] a = hull.get(e);
            float[] b = hull.get((e + 1) % hull.size());
            double len = Math.hypot(b[0] - a[0], b[1] - a[1]);
            if (len == 0)
            {
                continue;
            }
            double ux = (b[0] - a[0]) / len;
            double uy = (b[1] - a[1]) / len;
            double minU = Double.MAX_VALUE, maxU = -Double.MAX_VALUE, minV = Double.MAX_VALUE, maxV = -Double.MAX_VALUE;
            for (float[] p : hull)
            {
                double u = p[0] * ux + p[1] * uy;
                double v = -p[0] * uy + p[1] * ux;
                minU = Math.min(minU, u);
                maxU = Math.max(maxU, u);
                minV = Math.min(minV, v);
                maxV = Math.max(maxV, v);
            }
            float rectArea = (float) ((maxU - minU) * (maxV - minV));
            if (rectArea < bestArea)
            {
                bestArea = rectArea;
                rect = new float[]{
                        (float) (minU * ux - minV * uy), (float) (minU * uy + minV * ux),
                        (float) (maxU * ux - minV * uy), (float) (maxU * uy + minV * ux),
                        (float) (maxU * ux - maxV * uy), (float) (maxU * uy + maxV * ux),
                        (float) (minU * ux - maxV * uy), (float) (minU * uy + maxV * ux)};
            }
        }

        float[] quad = new float[8];
        for (int c = 0; c < 4; c++)
        {
            float[] nearest = null;
            double nearestDistance = Double.MAX_VALUE;
            for (float[] p : hull)
            {
                double d = Math.hypot(p[0] - rect[c * 2], p[1] - rect[c * 2 + 1]);
                if (d < nearestDistance)
                {
                    nearestDistance = d;
                    nearest = p;
                }
            }
            quad[c * 2] = nearest[0];
            quad[c * 2 + 1] = nearest[1];
        }
        if (polygonArea(quad) < 0.95f * area)
        {
            quad = rect;
        }

        for (int c = 0; c < 4; c++)
        {
            quad[c * 2] = Math.max(0, Math.min(w, quad[c * 2]));
            quad[c * 2 + 1] = Math.max(0, Math.min(h, quad[c * 2 + 1]));
        }
        return orderCorners(quad);
    }

    /**
     * Andrew's monotone chain; the hull comes back counter-clockwise in y-up terms.
     */
    private static List<float[]> convexHull(List<float[]> points)
    {
        Collections.sort(points, new Comparator<float[]>()
        {
            @Override
            public int compare(float[] a, float[] b)
            {
                return a[0] != b[0] ? Float.compare(a[0], b[0]) : Float.compare(a[1], b[1]);
            }
        });

        List<float[]> hull = new ArrayList<>();
        for (int pass = 0; pass < 2; pass++)
        {
            int start = hull.size();
            for (int k = 0; k < points.size(); k++)
            {
                float[] p = points.get(pass == 0 ? k : points.size() - 1 - k);
                while (hull.size() >= start + 2 && cross(hull.get(hull.size() - 2), hull.get(hull.size() - 1), p) <= 0)
                {
                    hull.remove(hull.size() - 1);
                }
                hull.add(p);
            }
            hull.remove(hull.size() - 1);
        }
        return hull;
    }

    private static float cross(float[] o, float[] a, float[] b)
    {
        return (a[0] - o[0]) * (b[1] - o[1]) - (a[1] - o[1]) * (b[0] - o[0]);
    }

    /**
     * Puts the corners clockwise on screen (y down), starting at the top-left one.
     */
    private static float[] orderCorners(float[] quad)
    {
        final float cx = (quad[0] + quad[2] + quad[4] + quad[6]) / 4;
        final float cy = (quad[1] + quad[3] + quad[5] + quad[7]) / 4;
        List<float[]> corners = new ArrayList<>();
        for (int c = 0; c < 4; c++)
        {
            corners.add(new float[]{quad[c * 2], quad[c * 2 + 1]});
        }
        Collections.sort(corners, new Comparator<float[]>()
        {
            @Override
            public int compare(float[] a, float[] b)
            {
                return Double.compare(Math.atan2(a[1] - cy, a[0] - cx), Math.atan2(b[1] - cy, b[0] - cx));
            }
        });

        int first = 0;
        for (int c = 1; c < 4; c++)
        {
            if (corners.get(c)[0] + corners.get(c)[1] < corners.get(first)[0] + corners.get(first)[1])
            {
                first = c;
            }
        }
        float[] ordered = new float[8];
        for (int c = 0; c < 4; c++)
        {
            float[] p = corners.get((first + c) % 4);
            ordered[c * 2] = p[0];
            ordered[c * 2 + 1] = p[1];
        }
        return ordered;
    }

    private static float polygonArea(float[] quad)
    {
        float sum = 0;
        for (int c = 0; c < 4; c++)
        {
            int d = (c + 1) % 4;
            sum += quad[c * 2] * quad[d * 2 + 1] - quad[d * 2] * quad[c * 2 + 1];
        }
        return Math.abs(sum) / 2;
    }

    private static float dist(float[] quad, int a, int b)
    {
        return (float) Math.hypot(quad[a * 2] - quad[b * 2], quad[a * 2 + 1] - quad[b * 2 + 1]);
    }

    /**
     * Rows from the top (a photo whose centre is above the middle of the row's first photo's
     * height belongs to that row), then left to right.
     */
    private static void sortReadingOrder(List<float[]> quads)
    {
        Collections.sort(quads, new Comparator<float[]>()
        {
            @Override
            public int compare(float[] a, float[] b)
            {
                return Float.compare(centreY(a), centreY(b));
            }
        });

        List<float[]> sorted = new ArrayList<>();
        int rowStart = 0;
        while (rowStart < quads.size())
        {
            float[] first = quads.get(rowStart);
            float limit = centreY(first) + (Math.max(first[5], first[7]) - Math.min(first[1], first[3])) / 2;
            int rowEnd = rowStart + 1;
            while (rowEnd < quads.size() && centreY(quads.get(rowEnd)) < limit)
            {
                rowEnd++;
            }
            List<float[]> row = new ArrayList<>(quads.subList(rowStart, rowEnd));
            Collections.sort(row, new Comparator<float[]>()
            {
                @Override
                public int compare(float[] a, float[] b)
                {
                    return Float.compare(a[0] + a[2] + a[4] + a[6], b[0] + b[2] + b[4] + b[6]);
                }
            });
            sorted.addAll(row);
            rowStart = rowEnd;
        }
        quads.clear();
        quads.addAll(sorted);
    }

    private static float centreY(float[] quad)
    {
        return (quad[1] + quad[3] + quad[5] + quad[7]) / 4;
    }

    // ======================
    // Extraction
    // ======================

    /**
     * Writes what the shot's files miss: the shot's thumbnail, and for each photo without its
     * three files the extracted photo and its thumbnails. Returns whether it wrote anything.
     */
    public static boolean extractPhotos(File shot, List<AnnotatedQuad> quads)
    {
        Bitmap shotBitmap = null;
        boolean wrote = false;
        try
        {
            for (AnnotatedQuad quad : quads)
            {
                File thumb = new File(quad.getShotThumbFile());
                boolean complete = new File(quad.getExtractedFile()).exists()
                        && new File(quad.getExtractedThumbFile()).exists()
                        && new File(quad.getExtractedThumb2File()).exists();
                if (complete && thumb.exists())
                {
                    continue;
                }

                if (shotBitmap == null)
                {
                    shotBitmap = TurboJpeg.decodeFile(shot);
                    if (shotBitmap == null)
                    {
                        Log.w(TAG, "Can't decode shot " + shot);
                        return false;
                    }
                }
                if (!thumb.exists())
                {
                    Bitmap shotThumb = scaleToLongSide(shotBitmap, SHOT_THUMB_SIZE);
                    wrote |= TurboJpeg.compressToFile(shotThumb, thumb, JPEG_QUALITY);
                    if (shotThumb != shotBitmap)
                    {
                        shotThumb.recycle();
                    }
                }
                if (!complete)
                {
                    Bitmap extracted = extractQuad(shotBitmap, quad);
                    wrote |= saveExtracted(quad, extracted);
                    extracted.recycle();
                }
            }
        }
        catch (OutOfMemoryError e)
        {
            Log.e(TAG, "Out of memory extracting photos of " + shot);
        }
        finally
        {
            if (shotBitmap != null)
            {
                shotBitmap.recycle();
            }
        }
        return wrote;
    }

    /**
     * The photo straightened to a rectangle, turned upright by its rotation and colour-corrected.
     * Its size follows the lengths of the quadrilateral's sides.
     */
    public static Bitmap extractQuad(Bitmap shot, AnnotatedQuad quad)
    {
        float[] src = {quad.x1, quad.y1, quad.x2, quad.y2, quad.x3, quad.y3, quad.x4, quad.y4};
        float width = (float) ((Math.hypot(src[2] - src[0], src[3] - src[1]) + Math.hypot(src[4] - src[6], src[5] - src[7])) / 2);
        float height = (float) ((Math.hypot(src[6] - src[0], src[7] - src[1]) + Math.hypot(src[4] - src[2], src[5] - src[3])) / 2);
        float scale = Math.min(1, MAX_EXTRACTED_SIZE / Math.max(width, height));
        int outW = Math.max(1, Math.round(width * scale));
        int outH = Math.max(1, Math.round(height * scale));

        float[] dst = {0, 0, outW, 0, outW, outH, 0, outH};
        Matrix warp = new Matrix();
        warp.setPolyToPoly(src, 0, dst, 0, 4);

        Bitmap straight = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(straight);
        canvas.drawBitmap(shot, warp, new Paint(Paint.FILTER_BITMAP_FLAG));

        Bitmap result = straight;
        int rotation = ((quad.getIntRotation() % 360) + 360) % 360;
        if (rotation != 0)
        {
            // the rotation is counter-clockwise, Matrix turns clockwise
            Matrix rotate = new Matrix();
            rotate.postRotate(-rotation);
            result = Bitmap.createBitmap(straight, 0, 0, outW, outH, rotate, true);
            straight.recycle();
        }

        ColorAdjuster adjuster = quad.getColorAdjuster();
        if (adjuster != null)
        {
            Bitmap adjusted = adjuster.apply(result);
            result.recycle();
            result = adjusted;
        }
        return result;
    }

    /**
     * Writes the extracted photo, its screen-sized copy and its grid thumbnail.
     */
    public static boolean saveExtracted(AnnotatedQuad quad, Bitmap extracted)
    {
        boolean saved = TurboJpeg.compressToFile(extracted, new File(quad.getExtractedFile()), JPEG_QUALITY);

        Bitmap thumb2 = scaleToLongSide(extracted, THUMB2_SIZE);
        saved &= TurboJpeg.compressToFile(thumb2, new File(quad.getExtractedThumb2File()), JPEG_QUALITY);
        if (thumb2 != extracted)
        {
            thumb2.recycle();
        }

        float shortSide = Math.min(extracted.getWidth(), extracted.getHeight());
        Bitmap thumb = scaleBy(extracted, Math.min(1, THUMB_SIZE / shortSide));
        saved &= TurboJpeg.compressToFile(thumb, new File(quad.getExtractedThumbFile()), JPEG_QUALITY);
        if (thumb != extracted)
        {
            thumb.recycle();
        }
        return saved;
    }

    private static Bitmap scaleToLongSide(Bitmap bitmap, int longSide)
    {
        return scaleBy(bitmap, Math.min(1, (float) longSide / Math.max(bitmap.getWidth(), bitmap.getHeight())));
    }

    /**
     * Returns the bitmap itself when scale is 1.
     */
    private static Bitmap scaleBy(Bitmap bitmap, float scale)
    {
        if (scale >= 1)
        {
            return bitmap;
        }
        int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }
}
