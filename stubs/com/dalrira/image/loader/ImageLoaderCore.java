/*
 * Stand-in (not part of the product) for the image loader under the maker's names, which no registry serves. It
 * hands the loading, decoding and caching on to Glide 4.9.0 and reports each load to the caller's LoadListener.
 */
package com.dalrira.image.loader;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.dalrira.image.loader.assist.LoadFailure;
import com.dalrira.image.loader.listener.LoadListener;

public class ImageLoaderCore {
    /** The singleton; the news SDK's ImageLoader.destroy clears it by this name, "e", to init again. */
    private static volatile ImageLoaderCore e;
    private volatile LoaderConfiguration configuration;

    public static ImageLoaderCore getInstance() {
        if (e == null) {
            synchronized (ImageLoaderCore.class) {
                if (e == null) {
                    e = new ImageLoaderCore();
                }
            }
        }
        return e;
    }

    /** The first configuration stays until destroy. */
    public synchronized void init(LoaderConfiguration configuration) {
        if (this.configuration == null) {
            this.configuration = configuration;
        }
    }

    public boolean isInitialized() {
        return configuration != null;
    }

    public void clearMemoryCache() {
        Glide.get(configuration.context).clearMemory();
    }

    public void destroy() {
        configuration = null;
    }

    public void pause() {
        requests().pauseRequests();
    }

    public void resume() {
        requests().resumeRequests();
    }

    /** Loads the image for the listener alone. */
    public void loadImage(final String uri, final DisplayOptions options, final LoadListener listener) {
        final LoaderConfiguration config = configuration;
        onMain(new Runnable() {
            @Override
            public void run() {
                request(config, uri, options).into(new CustomTarget<Bitmap>(config.width, config.height) {
                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                        listener.onLoadingStarted(uri, null);
                    }

                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                        log(config, uri, "loaded");
                        listener.onLoadingComplete(uri, null, bitmap);
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        log(config, uri, "failed");
                        listener.onLoadingFailed(uri, null, new LoadFailure());
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                        listener.onLoadingCancelled(uri, null);
                    }
                });
            }
        });
    }

    /** Shows the loading image, then the loaded one through the options' displayer, or the failure image. */
    public void displayImage(final String uri, final ImageView view, final DisplayOptions options,
                             final LoadListener listener) {
        final LoaderConfiguration config = configuration;
        onMain(new Runnable() {
            @Override
            public void run() {
                request(config, uri, options).into(new CustomViewTarget<ImageView, Bitmap>(view) {
                    @Override
                    protected void onResourceLoading(Drawable placeholder) {
                        showPlaceholder(placeholder);
                        listener.onLoadingStarted(uri, view);
                    }

                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                        log(config, uri, "displayed");
                        view.setScaleType(options.scaleType);
                        options.displayer.display(bitmap, view);
                        listener.onLoadingComplete(uri, view, bitmap);
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        log(config, uri, "failed");
                        showPlaceholder(errorDrawable);
                        listener.onLoadingFailed(uri, view, new LoadFailure());
                    }

                    @Override
                    protected void onResourceCleared(Drawable placeholder) {
                        showPlaceholder(placeholder);
                        listener.onLoadingCancelled(uri, view);
                    }

                    private void showPlaceholder(Drawable drawable) {
                        view.setScaleType(options.placeholderScaleType);
                        view.setImageDrawable(drawable);
                    }
                });
            }
        });
    }

    private RequestManager requests() {
        return Glide.with(configuration.context);
    }

    private static RequestBuilder<Bitmap> request(LoaderConfiguration config, String uri, DisplayOptions options) {
        RequestOptions requestOptions = new RequestOptions()
                .placeholder(drawable(config, options.loadingImage))
                .error(drawable(config, options.failureImage))
                .skipMemoryCache(!options.cacheInMemory)
                .diskCacheStrategy(options.cacheOnDisk ? DiskCacheStrategy.AUTOMATIC : DiskCacheStrategy.NONE);
        if (config.width != Target.SIZE_ORIGINAL || config.height != Target.SIZE_ORIGINAL) {
            // the configured width and height bound the decoded image; a smaller one is not scaled up
            requestOptions = requestOptions.override(config.width, config.height)
                    .downsample(DownsampleStrategy.CENTER_INSIDE);
        }
        return Glide.with(config.context).asBitmap().load(uri).apply(requestOptions);
    }

    /** Glide looks a resource id up through the appcompat library, which this app does not ship. */
    private static Drawable drawable(LoaderConfiguration config, int id) {
        return id == 0 ? null : config.context.getResources().getDrawable(id, null);
    }

    private static void onMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }

    private static void log(LoaderConfiguration config, String uri, String what) {
        if (config.debugLogs) {
            Log.d("ImageLoaderCore", what + ": " + uri);
        }
    }
}
