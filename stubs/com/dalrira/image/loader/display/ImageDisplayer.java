/*
 * Stand-in (not part of the product): puts a loaded image into its view for the image loader (see ImageLoaderCore).
 */
package com.dalrira.image.loader.display;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface ImageDisplayer {
    void display(Bitmap bitmap, ImageView view);
}
