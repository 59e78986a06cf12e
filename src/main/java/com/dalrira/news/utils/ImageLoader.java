/*
 * Wraps the shared ImageLoaderCore singleton so callers can load images with one fixed set of
 * display options. Call getInstance, then init with a Builder, before any display call. Until the
 * core reports itself initialized, display, pause, resume and clearCache do nothing. Each display
 * call builds fresh DisplayOptions from a 0–7 scale code, using the same stub drawable, memory and
 * disk caching, and one shared displayer. The shared default listener paints a placeholder
 * background while an image loads and removes it when loading completes. destroy tears the core
 * down and clears both singletons, so a later init starts from scratch.
 */
package com.dalrira.news.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import com.dalrira.image.loader.DisplayOptions;
import com.dalrira.image.loader.ImageLoaderCore;
import com.dalrira.image.loader.LoaderConfiguration;
import com.dalrira.image.loader.assist.LoadFailure;
import com.dalrira.image.loader.display.DefaultImageDisplayer;
import com.dalrira.image.loader.display.ImageDisplayer;
import com.dalrira.image.loader.listener.LoadListener;
import com.dalrira.news.R;

import java.lang.reflect.Field;

public class ImageLoader {
    /**
     * Holds the Context passed to init, which is why the lint warning is suppressed; destroy sets
     * it back to null.
     */
    @SuppressLint("StaticFieldLeak")
    private static ImageLoader instance;
    /**
     * Read only inside init, so it must be set before init to turn on the core's debug logs.
     */
    public static boolean debugMode = false;

    private ImageDisplayer displayOptions = new DefaultImageDisplayer();
    private Context context;
    private boolean paused;
    private LoadListener defaultListener;
    private int placeholderColor;

    /**
     * Reports only whether this wrapper exists; the core may still be uninitialized.
     */
    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * Lazily creates the wrapper; after destroy nulls the field, the next call creates a new one
     * that needs init again.
     */
    public static ImageLoader getInstance() {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ImageLoader();
                }
            }
        }
        return instance;
    }

    /**
     * The builder's context must be non-null, because it is used at once for the core
     * configuration and the color lookup.
     */
    public void init(Builder builder) {
        context = builder.getContext();

        LoaderConfiguration.Builder configBuilder = new LoaderConfiguration.Builder(context);
        // Width and height default to -1, and any negative value leaves the core's default in
        // place. Example: setWidth(720) passes 720, while an untouched builder passes nothing; 0
        // counts as set.
        if (builder.getWidth() >= 0) {
            configBuilder.width((int) builder.getWidth());
        }
        if (builder.getHeight() >= 0) {
            configBuilder.height((int)builder.getHeight());
        }
        if (debugMode) {
            configBuilder.enableDebugLogs();
        }
        getLoader().init(configBuilder.build());

        // The two-argument getColor overload with a theme exists only from API 23 (M); older
        // devices use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            placeholderColor = context.getResources().getColor(R.color.qk_news_sdk_common_image_bg_color, null);
        } else {
            placeholderColor = context.getResources().getColor(R.color.qk_news_sdk_common_image_bg_color);
        }

        // Clears the flag that destroy sets, so pause and resume reach the core again after a
        // re-init.
        paused = false;
    }

    /**
     * Does nothing unless init ran since the last successful destroy, because context is the
     * marker. paused is set first, so it stays true even if the teardown below throws.
     */
    public synchronized void destroy() {
        if (context != null) {
            paused = true;
            try {
                ImageLoaderCore loader = getLoader();
                if (loader.isInitialized()) {
                    loader.clearMemoryCache();
                    loader.destroy();
                }
                // Reset the loader's static singleton so that it can be initialized again
                Field instanceField = ImageLoaderCore.class.getDeclaredField("e");
                instanceField.setAccessible(true);
                instanceField.set(null, null);
                // Only reached when the reflective reset succeeds; otherwise the wrapper and
                // context stay set and the exception is just printed.
                instance = null;
                context = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static and null-tolerant: does nothing when the wrapper or the core has not been set up.
     */
    public static void clearCache() {
        if (isInitialized()) {
            if (instance.getLoader().isInitialized()) {
                instance.getLoader().clearMemoryCache();
            }
        }
    }

    /**
     * Skipped while paused, which is true only after destroy; pause() itself does not set the
     * flag.
     */
    public void resume() {
        if (!paused) {
            ImageLoaderCore loader = getLoader();
            if (loader.isInitialized()) {
                loader.resume();
            }
        }
    }

    public void pause() {
        if (!paused) {
            ImageLoaderCore loader = getLoader();
            if (loader.isInitialized()) {
                loader.pause();
            }
        }
    }

    /**
     * Loads without a target view, always with FIT_XY, so the result only reaches the caller's
     * listener. Exceptions are printed, not thrown.
     */
    public void displayImage(String url, LoadListener animateFirstDisplayListener) {
        try {
            ImageLoaderCore loader = getLoader();
            if (loader.isInitialized()) {
                loader.loadImage(url, buildOptions(ImageView.ScaleType.FIT_XY), animateFirstDisplayListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the context stored by init; code 6 maps to CENTER_CROP.
     */
    public void displayImage(String url, Object view) {
        displayImage(context, url, view,  false, 6);
    }

    public void displayImage(String url, Object view, int scaleType) {
        displayImage(context, url, view, false, scaleType);
    }

    /**
     * Codes 0–7 follow the ScaleType order, and any other value falls back to CENTER_CROP.
     * Example: 3 gives FIT_CENTER, 9 or -1 gives CENTER_CROP.
     */
    private ImageView.ScaleType toScaleType(int scaleType) {
        ImageView.ScaleType scale = ImageView.ScaleType.CENTER_CROP;
        switch (scaleType) {
            case 0: scale = ImageView.ScaleType.MATRIX; break;
            case 1: scale = ImageView.ScaleType.FIT_XY; break;
            case 2: scale = ImageView.ScaleType.FIT_START; break;
            case 3: scale = ImageView.ScaleType.FIT_CENTER; break;
            case 4: scale = ImageView.ScaleType.FIT_END; break;
            case 5: scale = ImageView.ScaleType.CENTER;break;
            case 6: scale = ImageView.ScaleType.CENTER_CROP; break;
            case 7: scale = ImageView.ScaleType.CENTER_INSIDE; break;
            default: break;
        }
        return scale;
    }

    /**
     * A null view returns at once. Any view that is not an ImageView fails the cast below; the
     * exception is caught and printed, and nothing loads.
     */
    public void displayImage(Context context, String url, Object view, boolean ignoreSetBackground, int scaleType) {
        if (view != null) {
            try {
                ImageLoaderCore loader = getLoader();
                if (loader.isInitialized()) {
                    ImageView.ScaleType scaleType_ = toScaleType(scaleType);
                    DisplayOptions options = buildOptions(scaleType_);
                    ImageView imageView = (ImageView) view;
                    loader.displayImage(url, imageView, options, getDefaultListener());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public ImageLoaderCore getLoader() {
        return ImageLoaderCore.getInstance();
    }

    /**
     * Created once and shared by every displayImage call that uses it. placeholderColor is read at
     * callback time, so it reflects the value set by the latest init.
     */
    private LoadListener getDefaultListener() {
        if (defaultListener == null) {
            defaultListener = new LoadListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // A color of 0, meaning init has not resolved one, leaves the background
                    // untouched.
                    if (placeholderColor != 0 && view != null) {
                        view.setBackgroundColor(placeholderColor);
                    }
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, LoadFailure failReason) {}

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImageView) {
                    if (view != null) {
                        // Removes the placeholder color set in onLoadingStarted so it does not
                        // remain behind the loaded bitmap.
                        view.setBackground(null);
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {}
            };
        }
        return defaultListener;
    }

    /**
     * The loading and failure stubs are the same drawable and are shown centered without scaling,
     * whatever scale type the real image uses.
     */
    private DisplayOptions buildOptions(ImageView.ScaleType stretchType) {
        return new DisplayOptions.Builder().scaleType(stretchType)
                .loadingImage(R.drawable.qk_news_sdk_stub_image_loading)
                .failureImage(R.drawable.qk_news_sdk_stub_image_loading)
                .placeholderScaleType(ImageView.ScaleType.CENTER)
                .displayer(displayOptions)
                .cacheInMemory(true).cacheOnDisk(true)
                .build();
    }
    
    /**
     * Collects init parameters; width and height stay at -1, meaning unset, unless a setter gives
     * a value.
     */
    public static class Builder {
        private Context context;
        private long width = -1;
        private long height = -1;
        private boolean enabled;

        public Context getContext() {
            return context;
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        long getWidth() {
            return width;
        }

        public Builder setWidth(long width) {
            this.width = width;
            return this;
        }

        long getHeight() {
            return height;
        }

        public Builder setHeight(long height) {
            this.height = height;
            return this;
        }

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }
    }
}
