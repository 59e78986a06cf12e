package com.dalrira.powermaster.activities.lockscreen;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.ads.AdHelper;
import com.dalrira.powermaster.app.PowerMasterApplication;
import com.dalrira.powermaster.clean.ImageBrightness;
import com.dalrira.powermaster.clean.PowerMasterUtils;
import com.dalrira.powermaster.data.AppDatabase;
import com.dalrira.powermaster.data.db.entity.OperationData2;
import com.dalrira.powermaster.widgets.AdImageDrawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Builds a lock screen entry from the operation data stored for the current mode.
 */
public class OperationBackgroundProvider {
    private PowerMasterApplication app;

    public OperationBackgroundProvider(PowerMasterApplication app) {
        this.app = app;
    }

    /**
     * Returns null when there is no data, when the picked entry is invalid, when the adCount
     * rule below applies, or when the entry's image fails to download or decode.
     */
    BackgroundInfo loadBackground(int adCount) {
        BackgroundInfo result = null;
        int mode = PowerMasterUtils.getMode();
        List<OperationData2> dataList = AppDatabase.getInstance(app).operationDataDao().getOperationData(mode);
        if (dataList != null && dataList.size() != 0) {
            int key = app.getKeyValue(mode);
            // The stored key per mode wraps over the list. For example, key 7 with 3 entries gives
            // index 1.
            int index = key % dataList.size();
            // With adCount 4, this returns null whenever the stored key is already below the list
            // size.
            if (adCount == 4 && index == app.getKeyValue(mode)) {
                Log.i(Constants.TAG, "Already show operation data");
                return null;
            } else {
                OperationData2 data = dataList.get(index);
                if (!AdHelper.isAdValid(app, data)) {
                    // Advances the stored key so the next call tries the following entry.
                    app.putKeyValue(mode, (index + 1) % dataList.size());
                    Log.i(Constants.TAG, "Operation data is invalid.");
                    return null;
                } else {
                    try {
                        DisplayMetrics dm = PowerMasterUtils.getRealMetrics2(app);
                        // target.get() blocks until Glide finishes the download, so this must not
                        // run on the main thread.
                        FutureTarget<File> target = Glide.with(app)
                                .load(data.getImgUrl()).downloadOnly(dm.widthPixels, dm.heightPixels);
                        FileInputStream fis = new FileInputStream(target.get());
                        try {
                            Bitmap bitmap = BitmapFactory.decodeStream(fis);
                            if (bitmap == null) {
                                return null;
                            }
                            result = new BackgroundInfo();
                            result.skin = new AdImageDrawable(app, app.getResources(), bitmap);
                            result.operationData = data;
                            result.cacheValue = index;
                            result.light = ImageBrightness.isDark(bitmap);
                        } finally {
                            // Closed even if decoding throws.
                            fis.close();
                        }
                    } catch (IOException e) {
                        Log.e(Constants.TAG, e.toString());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            Log.i(Constants.TAG, "No operation data");
        }
        return result;
    }
}
