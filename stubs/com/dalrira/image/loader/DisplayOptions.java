/*
 * Stand-in (not part of the product): how the image loader shows one image (see ImageLoaderCore): the scale type,
 * the loading and failure images with their scale type, the displayer and the caches used.
 */
package com.dalrira.image.loader;

import android.widget.ImageView;

import com.dalrira.image.loader.display.DefaultImageDisplayer;
import com.dalrira.image.loader.display.ImageDisplayer;

public class DisplayOptions {
    final ImageView.ScaleType scaleType;
    final int loadingImage;
    final int failureImage;
    final ImageView.ScaleType placeholderScaleType;
    final ImageDisplayer displayer;
    final boolean cacheInMemory;
    final boolean cacheOnDisk;

    private DisplayOptions(Builder builder) {
        scaleType = builder.scaleType;
        loadingImage = builder.loadingImage;
        failureImage = builder.failureImage;
        placeholderScaleType = builder.placeholderScaleType;
        displayer = builder.displayer;
        cacheInMemory = builder.cacheInMemory;
        cacheOnDisk = builder.cacheOnDisk;
    }

    public static class Builder {
        private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
        private int loadingImage;
        private int failureImage;
        private ImageView.ScaleType placeholderScaleType = ImageView.ScaleType.CENTER;
        private ImageDisplayer displayer = new DefaultImageDisplayer();
        private boolean cacheInMemory;
        private boolean cacheOnDisk;

        public Builder scaleType(ImageView.ScaleType scaleType) {
            this.scaleType = scaleType;
            return this;
        }

        public Builder loadingImage(int resId) {
            loadingImage = resId;
            return this;
        }

        public Builder failureImage(int resId) {
            failureImage = resId;
            return this;
        }

        public Builder placeholderScaleType(ImageView.ScaleType scaleType) {
            placeholderScaleType = scaleType;
            return this;
        }

        public Builder displayer(ImageDisplayer displayer) {
            this.displayer = displayer;
            return this;
        }

        public Builder cacheInMemory(boolean cache) {
            cacheInMemory = cache;
            return this;
        }

        public Builder cacheOnDisk(boolean cache) {
            cacheOnDisk = cache;
            return this;
        }

        public DisplayOptions build() {
            return new DisplayOptions(this);
        }
    }
}
