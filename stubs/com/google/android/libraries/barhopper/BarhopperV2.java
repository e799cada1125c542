// Stand-in for ML Kit's native barcode decoder (com.google.mlkit:barcode-scanning 16.1.1: the Java
// side of libbarhopper_v2.so, which can't be loaded on this machine). Everything around it, from
// BarcodeScanning.getClient to the Barcode results, is ML Kit's own code. This class decodes the
// luminance of the image with ZXing (com.google.zxing:core) instead; it reads the QR and Aztec codes
// the app asks for, one code per image. Only the members ML Kit calls.
package com.google.android.libraries.barhopper;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import java.io.Closeable;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class BarhopperV2 implements Closeable {

    public BarhopperV2() {
    }

    public void create() {
    }

    @Override
    public void close() {
    }

    /**
     * data starts with the width x height luminance plane (a gray or NV21 image).
     */
    public Barcode[] recognize(int width, int height, byte[] data, RecognitionOptions options) {
        return decode(new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false), options);
    }

    public Barcode[] recognize(int width, int height, ByteBuffer data, RecognitionOptions options) {
        byte[] bytes = new byte[width * height];
        data.duplicate().get(bytes);
        return recognize(width, height, bytes, options);
    }

    public Barcode[] recognize(Bitmap bitmap, RecognitionOptions options) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return decode(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels), options);
    }

    private static Barcode[] decode(LuminanceSource source, RecognitionOptions options) {
        List<BarcodeFormat> formats = new ArrayList<>();
        if ((options.getBarcodeFormats() & RecognitionOptions.QR_CODE) != 0) {
            formats.add(BarcodeFormat.QR_CODE);
        }
        if ((options.getBarcodeFormats() & RecognitionOptions.AZTEC) != 0) {
            formats.add(BarcodeFormat.AZTEC);
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

        Result result;
        try {
            result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (ReaderException e) {
            return new Barcode[0];
        }

        Barcode barcode = new Barcode();
        barcode.isRecognized = true;
        barcode.format = result.getBarcodeFormat() == BarcodeFormat.AZTEC ? Barcode.AZTEC : Barcode.QR_CODE;
        barcode.rawValue = result.getText();
        barcode.displayValue = result.getText();
        barcode.rawBytes = result.getText().getBytes(StandardCharsets.UTF_8);
        barcode.valueFormat = Barcode.TEXT;

        // the corners of the box around the points the decoder found
        float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = 0, bottom = 0;
        for (ResultPoint point : result.getResultPoints()) {
            left = Math.min(left, point.getX());
            top = Math.min(top, point.getY());
            right = Math.max(right, point.getX());
            bottom = Math.max(bottom, point.getY());
        }
        barcode.cornerPoints = new Point[] { new Point((int) left, (int) top), new Point((int) right, (int) top),
                new Point((int) right, (int) bottom), new Point((int) left, (int) bottom) };
        return new Barcode[] { barcode };
    }
}
