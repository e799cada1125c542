// Stands in for the colorization neural network (a CNN whose weights come in the "colorize_network"
// Play asset pack). No served package colorizes photos, so this stand-in colours a grey photo by a
// simple fixed method instead: it keeps each pixel's brightness and gives it a natural tone chosen by
// that brightness (cool dark shadows, warm skin-like mid tones, pale cream highlights, and a light
// blue for bright areas in the upper part of the photo, where the sky usually is).
package com.dordanor.Core;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

public class ColorizeCNN
{
    public enum RESULT
    {
        SUCCESS,
        FILE_NOT_FOUND
    }

    // chroma (U, V in YUV) at brightness 0, 64, 128, 192 and 255
    private static final float[] TONE_U = {12, -4, -14, -16, -8};
    private static final float[] TONE_V = {-6, 10, 22, 14, 4};
    // the sky tone, blended in for bright pixels in the upper third
    private static final float SKY_U = 22;
    private static final float SKY_V = -10;

    private static boolean sLoaded = false;

    /**
     * assetsPath is the pack's assets folder, or null when the pack came inside the app's own
     * assets. The stand-in has no weights to read; it only checks that the pack's folder is there.
     */
    public static synchronized RESULT loadNetworkIfNeeded(Context context, String assetsPath)
    {
        if (sLoaded)
            return RESULT.SUCCESS;
        if (assetsPath != null && !new File(assetsPath).isDirectory())
            return RESULT.FILE_NOT_FOUND;
        sLoaded = true;
        return RESULT.SUCCESS;
    }

    /**
     * Returns a new coloured bitmap of the same size; the grey source is left as it is.
     */
    public static Bitmap colorize(Bitmap grey)
    {
        int w = grey.getWidth();
        int h = grey.getHeight();
        int[] pixels = new int[w * h];
        grey.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++)
        {
            // 1 at the top, fading to 0 at a third of the height
            float skyWeight = Math.max(0f, 1f - y / (h / 3f));
            for (int x = 0; x < w; x++)
            {
                int p = pixels[y * w + x];
                int r = (p >> 16) & 0xFF;
                int g = (p >> 8) & 0xFF;
                int b = p & 0xFF;
                float luma = 0.299f * r + 0.587f * g + 0.114f * b;

                float pos = luma / 64f;
                int i = Math.min(3, (int) pos);
                float t = pos - i;
                float u = TONE_U[i] + (TONE_U[i + 1] - TONE_U[i]) * t;
                float v = TONE_V[i] + (TONE_V[i + 1] - TONE_V[i]) * t;

                float sky = skyWeight * Math.max(0f, (luma - 150f) / 105f);
                u += (SKY_U - u) * sky;
                v += (SKY_V - v) * sky;

                int nr = clamp(luma + 1.402f * v);
                int ng = clamp(luma - 0.344f * u - 0.714f * v);
                int nb = clamp(luma + 1.772f * u);
                pixels[y * w + x] = (p & 0xFF000000) | (nr << 16) | (ng << 8) | nb;
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(float value)
    {
        return value < 0 ? 0 : (value > 255 ? 255 : (int) value);
    }
}
