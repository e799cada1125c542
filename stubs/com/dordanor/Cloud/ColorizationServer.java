// Stands in for the colorization server, which colours a photo when the colorization network is not
// on the device (its Play asset pack, "colorize_network", is still being fetched or can't be had).
// No such server can be reached here, so the photo is coloured in-process by the ColorizeCNN
// stand-in's method, as the server's network would.
package com.dordanor.Cloud;

import android.graphics.Bitmap;

import com.dordanor.Core.ColorizeCNN;

public class ColorizationServer
{
    public static Bitmap colorize(Bitmap photo)
    {
        return ColorizeCNN.colorize(photo);
    }
}
