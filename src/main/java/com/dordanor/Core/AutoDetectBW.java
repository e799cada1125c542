package com.dordanor.Core;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Tells black-and-white (or sepia-toned monochrome) photos from colour ones, so the viewer can
 * offer colorization.
 */
public class AutoDetectBW
{
    // Sampled pixels are at most this many per axis.
    private static final int SAMPLES_PER_AXIS = 64;

    // A pixel whose max-min channel spread is above this counts as coloured.
    private static final int CHROMA_THRESHOLD = 40;

    // Above this share of coloured pixels the photo is a colour photo.
    private static final float COLOURED_SHARE = 0.05f;

    // A uniform tint (sepia) is removed before measuring: this is how far the mean spread may be
    // from each pixel's spread for the photo to still count as monochrome.
    private static final int TINT_TOLERANCE = 18;

    /**
     * Returns 1 for a black-and-white photo, 0 for a colour photo, -1 when there is no photo.
     */
    public static int detectIsBW(Bitmap photo)
    {
        if (photo == null || photo.isRecycled() || photo.getWidth() == 0 || photo.getHeight() == 0)
        {
            return -1;
        }

        int width = photo.getWidth();
        int height = photo.getHeight();
        int stepX = Math.max(1, width / SAMPLES_PER_AXIS);
        int stepY = Math.max(1, height / SAMPLES_PER_AXIS);

        // mean tint of the photo: average (r - g) and (b - g)
        long sumRG = 0;
        long sumBG = 0;
        int count = 0;
        for (int y = stepY / 2; y < height; y += stepY)
        {
            for (int x = stepX / 2; x < width; x += stepX)
            {
                int c = photo.getPixel(x, y);
                sumRG += Color.red(c) - Color.green(c);
                sumBG += Color.blue(c) - Color.green(c);
                count++;
            }
        }
        int tintRG = (int) (sumRG / count);
        int tintBG = (int) (sumBG / count);

        int coloured = 0;
        for (int y = stepY / 2; y < height; y += stepY)
        {
            for (int x = stepX / 2; x < width; x += stepX)
            {
                int c = photo.getPixel(x, y);
                int r = Color.red(c);
                int g = Color.green(c);
                int b = Color.blue(c);
                int spread = Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b));
                int tintDistance = Math.abs((r - g) - tintRG) + Math.abs((b - g) - tintBG);
                if (spread > CHROMA_THRESHOLD && tintDistance > TINT_TOLERANCE)
                {
                    coloured++;
                }
            }
        }

        return coloured > count * COLOURED_SHARE ? 0 : 1;
    }
}
