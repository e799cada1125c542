package com.dordanor.Core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * JPEG decoding and encoding for the photo pipeline. This build has no native JPEG library: it
 * decodes and encodes through Android's own codec (BitmapFactory and Bitmap.compress).
 */
public class TurboJpeg
{
    /**
     * Decodes the whole file at full size. Returns null when the file is missing or not an image.
     */
    public static Bitmap decodeFile(File file)
    {
        return decodeFile(file, 1);
    }

    /**
     * Decodes the file at 1/sampleSize of its size (the codec rounds sampleSize down to a power of
     * two). Returns null when the file is missing or not an image.
     */
    public static Bitmap decodeFile(File file, int sampleSize)
    {
        if (file == null || !file.exists())
        {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(1, sampleSize);
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return decode(file, options);
    }

    /**
     * Returns {width, height} of the image without decoding its pixels, or null if unreadable.
     */
    public static int[] getImageSize(File file)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(file, options);
        if (options.outWidth <= 0 || options.outHeight <= 0)
        {
            return null;
        }
        return new int[]{options.outWidth, options.outHeight};
    }

    private static Bitmap decode(File file, BitmapFactory.Options options)
    {
        try (InputStream in = new BufferedInputStream(new FileInputStream(file)))
        {
            return BitmapFactory.decodeStream(in, null, options);
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /**
     * Encodes the bitmap as JPEG and writes it atomically.
     */
    public static boolean compressToFile(Bitmap bitmap, File file, int quality)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out))
        {
            return false;
        }
        return FileUtils.atomicWriteFile(out.toByteArray(), file);
    }
}
