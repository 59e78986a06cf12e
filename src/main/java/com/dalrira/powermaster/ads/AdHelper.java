/*
 * Binds operation (ad) records to list view holders and handles their shows and clicks. bindAdView
 * fills the image, icon, marker, description, button and title, with defaults that depend on skin
 * mode 0 or 1. onAdClick branches on record type: type 1 opens an installed app and starts
 * DownloadService, or on a non-wifi network asks through DownloadDialog when shouldStartDownload
 * finds no usable file; other types open a resolvable deep link or else NewsBrowserActivity with
 * the apk url. isAdValid makes the same split to decide whether a record can be acted on, and
 * shows and clicks are reported through StatsReporter.
 */
package com.dalrira.powermaster.ads;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.activities.web.NewsBrowserActivity;
import com.dalrira.powermaster.clean.PowerMasterUtils;
import com.dalrira.powermaster.clean.StatsReporter;
import com.dalrira.powermaster.data.AppDatabase;
import com.dalrira.powermaster.data.db.entity.OperationData;
import com.dalrira.powermaster.data.db.entity.OperationData2;
import com.dalrira.powermaster.download.DownloadDialog;
import com.dalrira.powermaster.download.DownloadService;
import com.dalrira.powermaster.recyclerview.RecyclerViewHolder;

import java.io.File;
import java.util.List;

public class AdHelper {

    private static final int CLICK_TYPE_LANDING = 0;
    private static final int CLICK_TYPE_DOWNLOAD = 1;

    /**
     * bind ad data to the views
     *
     * @param adData ad data
     * @param holder view holder which contain views
     */
    public static void bindAdView(final Activity activity, RecyclerViewHolder holder, AdData adData) {
        // Any exception stops the rest of the binding and is only logged, so views after the
        // failing step keep whatever they showed before.
        try {
            OperationData2 data = adData.getDbRecord();
            int skin = PowerMasterUtils.getMode();
            // Skin 0 gets default_adv_image and ic_app as fallbacks; every other skin gets
            // photo_default and icon_default.
            int photoDefault = skin == 0 ? R.drawable.default_adv_image : R.drawable.photo_default;
            int iconDefault = skin == 0 ? R.drawable.ic_app : R.drawable.icon_default;

            loadAdImage(activity, holder.adImage, data.getImgUrl(), photoDefault);

            if (holder.adMarkText != null) {
                holder.adMarkText.setBackgroundResource(R.drawable.water_maker);
                holder.adMarkText.setText(R.string.adv_marker_text);
            }

            if (holder.adIcon != null) {
                // Visibility is set in both directions because a recycled holder may have been
                // hidden by an earlier bind.
                holder.adIcon.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(data.getIconUrl())) {
                    if (Constants.DBG) {
                        Log.d(Constants.TAG, "The app icon url is null, use default icon");
                    }
                    // With no icon url, skin 0 shows the bundled app icon and other skins hide the
                    // icon view.
                    if (skin == 0) {
                        holder.adIcon.setImageResource(R.drawable.ic_app);
                    } else {
                        holder.adIcon.setVisibility(View.GONE);
                    }

                } else {
                    RequestOptions requestOptions = new RequestOptions().placeholder(iconDefault).error(iconDefault);
                    Glide.with(activity).load(data.getIconUrl()).apply(requestOptions).into(holder.adIcon);
                }

            }

            if (holder.adDesc != null) {
                if (TextUtils.isEmpty(data.getDescription())) {
                    holder.adDesc.setVisibility(View.GONE);
                } else {
                    holder.adDesc.setText(data.getDescription());
                    holder.adDesc.setVisibility(View.VISIBLE);
                }
            }

            if (holder.adButton != null) {
                String btnText = data.getBtnText();
                if (TextUtils.isEmpty(btnText)) {
                    // INVISIBLE keeps the button's layout space, unlike GONE used for the other
                    // fields.
                    holder.adButton.setVisibility(View.INVISIBLE);
                } else {
                    holder.adButton.setVisibility(View.VISIBLE);
                    holder.adButton.setText(btnText);
                }
            }

            if (holder.adTitle != null) {
                // An empty title shows a default string only on skin 1 and is hidden elsewhere. A
                // non-empty title on skin 0 is replaced by the apk name when that is set.
                if (TextUtils.isEmpty(data.getTitle())) {
                    if (skin == 1) {
                        holder.adTitle.setVisibility(View.VISIBLE);
                        holder.adTitle.setText(R.string.adv_default_title);
                    } else {
                        holder.adTitle.setVisibility(View.GONE);
                    }

                } else {
                    holder.adTitle.setVisibility(View.VISIBLE);
                    if (skin == 0) {
                        String apkName = data.getApkName();
                        if (!TextUtils.isEmpty(apkName)) {
                            holder.adTitle.setText(apkName);
                        } else {
                            holder.adTitle.setText(data.getTitle());
                        }

                    } else {
                        holder.adTitle.setText(data.getTitle());
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(Constants.TAG, e.toString());
        }

    }

    /**
     * Logs, then always delegates to Glide; it does no cache check of its own.
     */
    private static void loadAdImage(Activity activity, ImageView adImage, String imgUrl, int photoDefault) {
        if (Constants.DBG) {
            Log.d(Constants.TAG, "The image is not cached by sdk, request it");
        }
        loadImageWithGlide(activity, adImage, imgUrl, photoDefault);
    }

    private static void loadImageWithGlide(Context context, ImageView view, String url, int defaultId) {
        if (view != null) {
            // An empty url always gets photo_default, whatever defaultId is. Example: skin 0 with
            // no image url shows photo_default, not default_adv_image.
            if (TextUtils.isEmpty(url)) {
                view.setImageResource(R.drawable.photo_default);
            } else {
                RequestOptions requestOptions = new RequestOptions().placeholder(defaultId).error(defaultId);
                Glide.with(context).load(url).apply(requestOptions).into(view);
            }

        }
    }

    /**
     * report ad show state
     */
    public static void reportAdShow(Activity activity, AdData adData) {
        OperationData2 data = adData.getDbRecord();
        if (Constants.DBG) {
            Log.d(Constants.TAG, "Report Adv Show -> Skin id: " + PowerMasterUtils.getMode() + " operation id: " + data.getOperate_id());
        }
        // Sends the current skin mode with the record's operation id.
        StatsReporter.reportOperationShow(activity, PowerMasterUtils.getMode(), data.getOperate_id());
    }

    /**
     * ad click callback, execute download or deep link according to ad type
     *
     * @param activity context
     * @param data     ad data
     */
    public static void onAdClick(Activity activity, OperationData2 data) {
        if (data.getType() == 1) {
            String packageName = data.getPackageName();
            if (Constants.DBG) {
                Log.d(Constants.TAG, "Package name is " + packageName);
            }
            // An installed package is launched, and DownloadService is still started with the same
            // record.
            if (PowerMasterUtils.isPackageInstalled(activity, packageName)) {
                openInstalledApp(activity, data.getApkName(), packageName);
                startDownloadService(activity, data);

            } else {
                // On wifi download directly, on other networks confirm a new download with a dialog
                if (PowerMasterUtils.isWifiConnected(activity)) {
                    startDownloadService(activity, data);
                } else if (PowerMasterUtils.isNetworkConnected(activity)) {
                    // true means no usable download exists, so the user confirms in
                    // DownloadDialog. false means a stored record exists, so the service starts
                    // without asking.
                    if (shouldStartDownload(activity, data)) {
                        DownloadDialog dialog = new DownloadDialog(activity, data);
                        dialog.show();
                    } else {
                        startDownloadService(activity, data);
                    }

                } else {
                    // Without a network nothing is opened and nothing is reported.
                    Log.i(Constants.TAG, "No network connected");
                }
            }

        } else {
            openDeepLinkOrUrl(activity, data);

        }
    }

    /**
     * Looks up the download row by apk url on the calling thread. It returns true when there is no
     * row, or when the status is -3 and the local file is gone. Example: status -3 with the file
     * present gives false, and any other status also gives false.
     */
    private static boolean shouldStartDownload(Activity activity, OperationData2 data) {
        OperationData downloadData = AppDatabase.getInstance(activity)
                .downloadDataDao().getDownloadData(data.getApkUrl());

        boolean shouldDownload = false;
        if (downloadData == null) {
            shouldDownload = true;
        } else if (downloadData.getStatus() == -3) {
            File file = new File(downloadData.getLocalPath());
            if (!file.exists()) {
                shouldDownload = true;
            }

        }
        return shouldDownload;
    }

    private static void openInstalledApp(Activity activity, String name, String packageName) {
        PackageManager manager = activity.getPackageManager();
        Intent intent = manager.getLaunchIntentForPackage(packageName);
        if (intent != null) {
            // The keyguard is dismissed before the launch so the opened app is not hidden behind
            // the lock screen. A null launch intent only logs a warning.
            PowerMasterUtils.dismissKeyguard(activity);
            activity.startActivity(intent);
            StatsReporter.reportInstallFailure(activity, "OpenAppSuccess", name);
        } else {
            Log.w(Constants.TAG, "Open app failed.");
        }

    }

    private static void startDownloadService(Activity activity, OperationData2 data) {
        Intent intent = new Intent();
        intent.putExtra("package_name", data.getPackageName());
        intent.putExtra("download_url", data.getApkUrl());
        intent.putExtra("apk_name", data.getApkName());
        // Explicit component, so only DownloadService receives the package name, url and apk name
        // extras.
        intent.setClass(activity, DownloadService.class);
        activity.startService(intent);
    }

    private static void openDeepLinkOrUrl(Activity activity, OperationData2 data) {
        try {
            // reported click type: 2 for an opened deep link, 1 for the landing page
            int clickType;
            String deepLinkUrl = data.getDeepLinkUrl();
            String landingUrl = data.getApkUrl();
            if (Constants.DBG) {
                Log.i(Constants.TAG, String.format("Landing url is %s,deep link url is %s",
                        landingUrl, deepLinkUrl));
            }
            if (!TextUtils.isEmpty(deepLinkUrl)) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.setData(Uri.parse(deepLinkUrl));
                // The deep link is tried only if some activity resolves it; otherwise the apk url
                // is opened as a landing page in the in-app browser.
                if (canHandleIntent(activity, intent)) {
                    clickType = 2;
                    PowerMasterUtils.dismissKeyguard(activity);
                    activity.startActivity(intent);

                } else {
                    clickType = 1;
                    openNewsBrowser(activity, landingUrl);
                }
            } else {
                clickType = 1;
                openNewsBrowser(activity, landingUrl);
            }

            // Reached only when no ActivityNotFoundException was thrown, so a failed launch
            // reports no click.
            StatsReporter.reportOperationClick(activity, clickType, PowerMasterUtils.getMode(),
                    data.getOperate_id());
        } catch (ActivityNotFoundException e) {
            Log.e(Constants.TAG, e.toString());
        }
    }

    private static boolean canHandleIntent(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        // Flags 0 lists every matching activity; a null or empty list means the intent cannot be
        // opened.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        return activities != null && activities.size() > 0;
    }

    public static boolean isAdValid(Context context, OperationData2 data) {
        boolean isValid = false;
        // Type 1 needs both a package name and an apk url, because clicks on it launch or download
        // that package.
        if (data.getType() == 1) {
            if (TextUtils.isEmpty(data.getPackageName())
                    || TextUtils.isEmpty(data.getApkUrl())) {
                // no ad package name, nothing to download
                isValid = false;
            } else {
                isValid = true;
            }

        } else {
            isValid = true;
            String deepLinkUrl = data.getDeepLinkUrl();
            String landingUrl = data.getApkUrl();
            // A deep link no activity can resolve is acceptable only with a landing url to fall
            // back on. Example: an unresolvable link with a non-empty apk url is valid, and
            // onAdClick would open the browser.
            if (!TextUtils.isEmpty(deepLinkUrl)) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.setData(Uri.parse(deepLinkUrl));

                if (!canHandleIntent(context, intent)
                        && TextUtils.isEmpty(landingUrl)) {
                    isValid = false;
                }

            }
        }

        return isValid;
    }

    private static void openNewsBrowser(Context context, String url) {
        Intent intent = new Intent();
        // Explicit component with the url in the "url" extra; it is started from whatever context
        // is passed in.
        intent.setClass(context, NewsBrowserActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }
}
