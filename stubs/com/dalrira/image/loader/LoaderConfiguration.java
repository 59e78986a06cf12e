/*
 * Stand-in (not part of the product): the image loader's configuration (see ImageLoaderCore): the context, the
 * size images are decoded to (their own size when unset) and debug logging.
 */
package com.dalrira.image.loader;

import android.content.Context;

import com.bumptech.glide.request.target.Target;

public class LoaderConfiguration {
    final Context context;
    final int width;
    final int height;
    final boolean debugLogs;

    private LoaderConfiguration(Builder builder) {
        context = builder.context;
        width = builder.width;
        height = builder.height;
        debugLogs = builder.debugLogs;
    }

    public static class Builder {
        private final Context context;
        private int width = Target.SIZE_ORIGINAL;
        private int height = Target.SIZE_ORIGINAL;
        private boolean debugLogs;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        public Builder enableDebugLogs() {
            debugLogs = true;
            return this;
        }

        public LoaderConfiguration build() {
            return new LoaderConfiguration(this);
        }
    }
}
