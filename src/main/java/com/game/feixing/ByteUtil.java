package com.game.feixing;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class ByteUtil {
    /**
     * Encodes the bitmap as PNG, as WeChat takes thumbnails, and recycles it when asked.
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 is ignored.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        // Recycled only after compress, because a recycled bitmap can't be drawn.
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }
}
