package com.dordanor.Core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;

/**
 * The colour correction of one extracted photo (a filter): brightness, contrast and saturation,
 * plus inversion for photos taken from film negatives. It is kept per photo in the shot's quads
 * file and applied each time the photo is extracted.
 */
public class ColorAdjuster
{
    private static final String KEY_BRIGHTNESS = "Brightness";
    private static final String KEY_CONTRAST = "Contrast";
    private static final String KEY_SATURATION = "Saturation";
    private static final String KEY_INVERT = "Invert";

    // -1..1, 0 leaves the photo as it is
    private final float mBrightness;
    // 0..2, 1 leaves the photo as it is
    private final float mContrast;
    // 0 (grey) .. 2, 1 leaves the photo as it is
    private final float mSaturation;
    private final boolean mInvert;

    public ColorAdjuster(float brightness, float contrast, float saturation, boolean invert)
    {
        mBrightness = brightness;
        mContrast = contrast;
        mSaturation = saturation;
        mInvert = invert;
    }

    private ColorMatrix getColorMatrix()
    {
        ColorMatrix matrix = new ColorMatrix();
        if (mInvert)
        {
            matrix.set(new float[]{
                    -1, 0, 0, 0, 255,
                    0, -1, 0, 0, 255,
                    0, 0, -1, 0, 255,
                    0, 0, 0, 1, 0});
        }

        ColorMatrix saturation = new ColorMatrix();
        saturation.setSaturation(mSaturation);
        matrix.postConcat(saturation);

        // contrast around mid grey, then the brightness offset
        float offset = 128 * (1 - mContrast) + 255 * mBrightness;
        matrix.postConcat(new ColorMatrix(new float[]{
                mContrast, 0, 0, 0, offset,
                0, mContrast, 0, 0, offset,
                0, 0, mContrast, 0, offset,
                0, 0, 0, 1, 0}));
        return matrix;
    }

    /**
     * Returns a new bitmap with the correction applied; the source is left as it is.
     */
    public Bitmap apply(Bitmap source)
    {
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(getColorMatrix()));
        new Canvas(result).drawBitmap(source, 0, 0, paint);
        return result;
    }

    public NSDictionary toDictionary()
    {
        NSDictionary dict = new NSDictionary();
        dict.put(KEY_BRIGHTNESS, (double) mBrightness);
        dict.put(KEY_CONTRAST, (double) mContrast);
        dict.put(KEY_SATURATION, (double) mSaturation);
        dict.put(KEY_INVERT, mInvert);
        return dict;
    }

    public static ColorAdjuster fromDictionary(NSDictionary dict)
    {
        return new ColorAdjuster(
                floatValue(dict, KEY_BRIGHTNESS, 0),
                floatValue(dict, KEY_CONTRAST, 1),
                floatValue(dict, KEY_SATURATION, 1),
                dict.containsKey(KEY_INVERT) && ((NSNumber) dict.get(KEY_INVERT)).boolValue());
    }

    private static float floatValue(NSDictionary dict, String key, float defaultValue)
    {
        NSObject value = dict.get(key);
        return value instanceof NSNumber ? ((NSNumber) value).floatValue() : defaultValue;
    }
}
