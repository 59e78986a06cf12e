/*
 * Stand-in (not part of the product): what the image loader (see ImageLoaderCore) tells its caller about one
 * load. The view is null for a load without a view.
 */
package com.dalrira.image.loader.listener;

import android.graphics.Bitmap;
import android.view.View;

import com.dalrira.image.loader.assist.LoadFailure;

public interface LoadListener {
    void onLoadingStarted(String imageUri, View view);

    void onLoadingFailed(String imageUri, View view, LoadFailure failReason);

    void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);

    void onLoadingCancelled(String imageUri, View view);
}
