/*
 * Stand-in for Yandex MapKit (no registry serves it): a map icon made from a bitmap.
 */
package com.yandex.runtime.image;

import android.graphics.Bitmap;

public abstract class ImageProvider {
    public static ImageProvider fromBitmap(Bitmap bitmap) {
        return new ImageProvider() { };
    }
}
