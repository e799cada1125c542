package com.dordanor.Core;

import android.graphics.Bitmap;

import java.io.File;

/**
 * Image helpers of the photo pipeline.
 */
public class Algo
{
    /**
     * Decodes an image file at full size. Returns null when it is missing or can't be decoded.
     */
    public static Bitmap loadBitmap(File file)
    {
        return TurboJpeg.decodeFile(file);
    }

    public static Bitmap loadBitmap(String path)
    {
        if (path == null)
        {
            return null;
        }
        return loadBitmap(new File(path));
    }
}
