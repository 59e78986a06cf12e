/*
 * Stand-in (not part of the product): the image loader's plain displayer: sets the bitmap on the view.
 */
package com.dalrira.image.loader.display;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class DefaultImageDisplayer implements ImageDisplayer {
    @Override
    public void display(Bitmap bitmap, ImageView view) {
        view.setImageBitmap(bitmap);
    }
}
