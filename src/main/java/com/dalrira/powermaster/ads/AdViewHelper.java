/*
 * Fills a RecyclerViewHolder from an AdData's AdInfo and decides whether an item should be hidden.
 * bindAdView picks default images by skin mode, loads the main image from the SDK's cached file or
 * through Glide, then sets the mark, icon, description, button and title by ad source and mode.
 * Any exception is logged and binding stops partway. reportShow tells the SDK the view was shown,
 * clears the saved ad id and reports the show. isHidden combines the forced flag, a fail count of
 * 3 or more, and age past the expiry.
 */
package com.dalrira.powermaster.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.norrinix.loader.AdInfo;
import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.clean.PowerMasterUtils;
import com.dalrira.powermaster.clean.StatsReporter;
import com.dalrira.powermaster.recyclerview.RecyclerViewHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AdViewHelper {
    public static void bindAdView(Activity activity, RecyclerViewHolder holder, AdData data) {
        try {
            int mode = PowerMasterUtils.getMode();
            AdInfo adInfo = data.getAdInfo();
            // A null AdInfo throws here and is caught below, leaving the holder unchanged.
            File imgFile = adInfo.getImgFile();

            // Mode 0 uses its own defaults; every other mode uses the photo and icon defaults.
            int defaultBgImg = mode == 0 ? R.drawable.default_adv_image
                    : R.drawable.photo_default;
            int defaultIcon = mode == 0 ? R.drawable.ic_app
                    : R.drawable.icon_default;
            loadImage(activity, holder.adImage, adInfo.getImgUrl(), imgFile, defaultBgImg);

            Object object = adInfo.getExtra("adName");
            String adName = object == null ? null : (String) object;
            // For the "gdt" source, the icon comes from the "smallImgFile" path and "smallImgUrl"
            // extras, and the mark shows only as a background.
            if (!TextUtils.isEmpty(adName) && adName.equals("gdt")) {
                object = adInfo.getExtra("smallImgFile");
                // Extras are cast to String. A value of another type throws and ends binding at
                // this point.
                File smallImgFile = object == null ? null : new File((String) object);
                object = adInfo.getExtra("smallImgUrl");
                String smallImgUrl = object == null ? null : (String) object;
                if (holder.adIcon != null) {
                    holder.adIcon.setVisibility(View.VISIBLE);
                }
                loadImage(activity, holder.adIcon, smallImgUrl, smallImgFile, defaultIcon);

                if (holder.adMarkText != null) {
                    // Clear the marker text, show the gdt mark image only.
                    holder.adMarkText.setText("");
                    holder.adMarkText.setBackgroundResource(R.drawable.gdt_mark);
                }
            } else {
                if (holder.adMarkText != null) {
                    holder.adMarkText.setBackgroundResource(R.drawable.water_maker);
                    holder.adMarkText.setText(R.string.adv_marker_text);
                }

                // Load the app icon, maybe default app icon
                if (holder.adIcon != null) {
                    holder.adIcon.setVisibility(View.VISIBLE);
                    // With no icon URL, mode 0 shows ic_app and any other mode hides the icon
                    // entirely.
                    if (TextUtils.isEmpty(adInfo.getAppIconUrl())) {
                        if (Constants.DBG) {
                            Log.d(Constants.TAG, "The app icon url is null, use default icon");
                        }
                        if (mode == 0) {
                            holder.adIcon.setImageResource(R.drawable.ic_app);
                        } else {
                            holder.adIcon.setVisibility(View.GONE);
                        }
                    } else {
                        RequestOptions options = new RequestOptions()
                                .placeholder(defaultIcon)
                                .error(defaultIcon);
                        Glide.with(activity)
                                .load(adInfo.getAppIconUrl())
                                .apply(options)
                                .into(holder.adIcon);
                    }
                }
            }

            if (holder.adDesc != null) {
                if (TextUtils.isEmpty(adInfo.getDesc())) {
                    holder.adDesc.setVisibility(View.GONE);
                } else {
                    holder.adDesc.setText(adInfo.getDesc());
                    holder.adDesc.setVisibility(View.VISIBLE);
                }
            }
            if (holder.adButton != null) {
                // With no text the button becomes INVISIBLE and keeps its space, whereas the
                // description and title use GONE.
                object = adInfo.getExtra("btnText");
                String btnText = object == null ? null : (String) object;
                if (TextUtils.isEmpty(btnText)) {
                    holder.adButton.setVisibility(View.INVISIBLE);
                } else {
                    holder.adButton.setVisibility(View.VISIBLE);
                    holder.adButton.setText(btnText);
                }
            }

            if (holder.adTitle != null) {
                // Without a title, skin 1 shows a default one.
                // Skin 0 shows the app name first, and then the title.
                if (TextUtils.isEmpty(adInfo.getTitle())) {
                    if (mode == 1) {
                        holder.adTitle.setVisibility(View.VISIBLE);
                        holder.adTitle.setText(R.string.adv_default_title);
                    } else {
                        holder.adTitle.setVisibility(View.GONE);
                    }
                } else {
                    holder.adTitle.setVisibility(View.VISIBLE);
                    if (mode == 0) {
                        String appName = adInfo.getAppName();
                        if (!TextUtils.isEmpty(appName)) {
                            holder.adTitle.setText(appName);
                        } else {
                            holder.adTitle.setText(adInfo.getTitle());
                        }
                    } else {
                        holder.adTitle.setText(adInfo.getTitle());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(Constants.TAG, e.toString());
        }
    }

    /**
     * Prefers the SDK's cached file and falls back to the URL only when that file cannot be
     * opened. An undecodable file sets a null bitmap. An IOException while closing is just logged.
     */
    private static void loadImage(Activity activity, ImageView imageView, String url, File file,
                                  int drawableId) {
        if (file != null) {
            if (Constants.DBG) {
                Log.d(Constants.TAG, "%%% The image has been cached in sdk");
            }
            try {
                FileInputStream fis = new FileInputStream(file);
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(fis);
                    if (imageView != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                } finally {
                    fis.close();
                }
            } catch (FileNotFoundException e) {
                if (Constants.DBG) {
                    Log.e(Constants.TAG, "Can not decode the cached image");
                }
                loadImageWithFallback(activity, imageView, url, drawableId);
            } catch (IOException e) {
                if (Constants.DBG) {
                    Log.e(Constants.TAG, "Close stream fail.");
                }
            }
        } else {
            if (Constants.DBG) {
                Log.d(Constants.TAG, "The image is not cached by sdk, request it");
            }
            loadImageWithFallback(activity, imageView, url, drawableId);
        }
    }

    public static void reportShow(Activity activity, RecyclerViewHolder holder, AdData data) {
        AdInfo adInfo = data.getAdInfo();
        String mid = data.getMid();
        String source = data.getSource();
        if (Constants.DBG) {
            Log.d(Constants.TAG, "Report Adv Show -> Adv source: " + source + " mid: " + mid);
        }
        // The SDK's show callback receives the holder's root view.
        adInfo.onAdShow(holder.rootView);

        // Clearing the saved id means AdRequestManager's next delivery will not send its "showAD"
        // 2 report.
        PowerMasterUtils.saveAdvId(activity, "");
        StatsReporter.reportAdShow(activity, mid, source);
    }

    private static void loadImageWithFallback(Context context, ImageView view,
                                              String url, int defaultResId) {
        if (view != null) {
            // An empty URL always uses photo_default, whatever defaultResId is.
            if (TextUtils.isEmpty(url)) { // no url, use the local default image
                view.setImageResource(R.drawable.photo_default);
            } else {
                RequestOptions options = new RequestOptions()
                        .placeholder(defaultResId)
                        .error(defaultResId);
                Glide.with(context)
                        .load(url)
                        .apply(options)
                        .into(view);
            }
        }
    }

    public static boolean isHidden(AdData data) {
        // Short-circuits in order, so the expiry check runs only when the item is neither forced
        // nor over the fail limit.
        return isForced(data) || isOverRetryLimit(data) || isExpired(data);
    }

    // 20 minutes default
    public static boolean isExpired(AdData data) {
        // Items with the "toutiaonews" or "operation_data" source, or with type 2017, never
        // expire.
        if ("toutiaonews".equals(data.getSource())
                || "operation_data".equals(data.getSource())
                || data.getAdType() == 2017) {
            // Ad from Toutiao or operation DB, never expired
            return false;
        }

        boolean result = true;
        AdInfo adInfo = data.getAdInfo();
        // An item without AdInfo keeps result true and is treated as expired.
        if (adInfo == null) {
            Log.i(Constants.TAG, "Data source: " + data.getSource());
        } else {
            // Example: an "expire_time" extra of "300" gives 300000 ms. A non-numeric or
            // non-String value is caught and leaves the 20-minute default.
            long expire = 20 * 60 * 1000;
            // Use default 20 minutes
            Object object = adInfo.getExtra("expire_time");
            if (object != null) {
                try {
                    String timeStr = (String) object;
                    // The expire time is given in seconds
                    expire = Long.valueOf(timeStr) * 1000;
                } catch (Exception e) {
                    Log.e(Constants.TAG, e.toString());
                }
            }

            long createdTime = data.getCreatedTime();
            // Example: created at 1,000,000 ms and checked at 2,200,000 ms, the difference of
            // 1,200,000 equals the default and counts as expired.
            result = SystemClock.elapsedRealtime() - createdTime >= expire;
        }

        return result;
    }

    private static boolean isOverRetryLimit(AdData data) {
        return data.getFailCount() >= 3;
    }

    private static boolean isForced(AdData data) {
        return data.isForced();
    }
}
