package com.dalrira.powermaster.activities.lockscreen;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.clean.ImageBrightness;
import com.dalrira.powermaster.widgets.AdImageDrawable;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Supplies lock screen backgrounds in rotation. It tries magazine provider rows first, then a scan
 * of the image directory, and falls back to four built-in images.
 */
public class LocalBackgroundProvider {

    private static final String IMAGE_DIR = "/storage/emulated/0/.360MagazineScreen/image/";
    /**
     * Minimum scanned file size: 10 * 1024 * 5 = 51200 bytes. Smaller files are skipped.
     */
    private static final int MIN_FILE_SIZE = 10 * 1024 * 5;
    /**
     * Upper bound on files taken from one directory scan.
     */
    private static final int MAX_IMAGE_COUNT = 50;
    private static final Uri CONTENT_URI = Uri
            .parse("content://com.dalrira.magazine.utils.provider.MagazineContentProvider/t_imgs");
    private static final String PROJECTION[] = { "url_local", "title", "content" };

    private Context context;
    private ArrayList<MagazineImageInfo> imageList = new ArrayList<MagazineImageInfo>();
    private int imageIndex;
    private int defaultIndex;

    public LocalBackgroundProvider(Context context) {
        this.context = context;
    }

    /**
     * Fills the list only when it is empty, and scans the directory only if the provider gave no
     * rows. Exceptions and OutOfMemoryError are logged, and the partly filled info is still
     * returned.
     */
    BackgroundInfo loadBackground() {
        BackgroundInfo info = null;
        try {
            info = new BackgroundInfo();
            if (imageList.size() == 0) {
                loadMagazineInfo();
                if (imageList.size() == 0) {
                    scanImageDirectory();
                }
            }
            int imageCount = imageList.size();
            if (imageCount > 0) {
                // Round-robin over the current list. With 3 images, successive calls pick 0, 1, 2,
                // 0. imageIndex is never reset, so removing an entry shifts the next pick.
                MagazineImageInfo imageInfo = imageList.get(imageIndex++
                        % imageCount);
                long time = SystemClock.elapsedRealtime();
                Bitmap bitmap = BitmapFactory.decodeFile(imageInfo.localUrl);
                if (Constants.DBG) {
                    Log.i(Constants.TAG, "Decode bitmap time is "
                            + (SystemClock.elapsedRealtime() - time));
                }
                time = SystemClock.elapsedRealtime();
                if (bitmap != null) {
                    // 1: magazine image
                    info.sourceType = 1;
                    info.skin = new AdImageDrawable(context,
                            context.getResources(), bitmap);
                    info.light = ImageBrightness.isDark(bitmap);
                    info.title = imageInfo.title;
                    info.summary = imageInfo.content;
                } else {
                    // Drops a file that fails to decode so it is not retried. Once the list is
                    // empty, the next call reloads from the provider.
                    imageList.remove(imageInfo);
                    setDefaultImage(info);
                }
                if (Constants.DBG) {
                    Log.i(Constants.TAG, "Blur bitmap time  is "
                            + (SystemClock.elapsedRealtime() - time));
                }
            } else {
                setDefaultImage(info);
            }
        } catch (Exception e) {
            Log.e(Constants.TAG, e.toString());
        } catch (OutOfMemoryError ex) {
            Log.e(Constants.TAG, ex.getMessage());
        }
        return info;
    }

    /**
     * Cycles through the four default images. enabled is cleared only on the first four calls,
     * because index equals defaultIndex only while defaultIndex is below 4.
     */
    private void setDefaultImage(BackgroundInfo info) {
        // 2: built-in default image
        info.sourceType = 2;
        // Modulo 4 keeps the index within the cases getDefaultResId maps. For example,
        // defaultIndex 5 gives index 1.
        int index = defaultIndex % 4;
        // Only during the first pass over the four default images
        if (index == defaultIndex) {
            info.animate = false;
        }
        defaultIndex++;
        long time = SystemClock.elapsedRealtime();
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
                getBackgroundResId(index, false));
        if (Constants.DBG) {
            Log.i(Constants.TAG, "Decode bitmap time is "
                    + (SystemClock.elapsedRealtime() - time));
        }
        time = SystemClock.elapsedRealtime();
        info.skin = new AdImageDrawable(context, context.getResources(),
                bitmap);
        info.light = ImageBrightness.isDark(bitmap);
        if (Constants.DBG) {
            Log.i(Constants.TAG, "Blur bitmap time  is "
                    + (SystemClock.elapsedRealtime() - time));
        }
    }

    /**
     * Appends one entry per provider row. The cursor is always closed. A failure is logged, and
     * any rows read before it stay in the list.
     */
    private void loadMagazineInfo() {
        Cursor cursor;
        try {
            cursor = context.getContentResolver().query(CONTENT_URI,
                    PROJECTION, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            MagazineImageInfo imageInfo = new MagazineImageInfo();
                            imageInfo.localUrl = cursor.getString(0);
                            imageInfo.title = cursor.getString(1);
                            imageInfo.content = cursor.getString(2);
                            imageList.add(imageInfo);
                        }
                    }
                } finally {
                    cursor.close();
                }
            } else {
                Log.i(Constants.TAG, "Cursor is null");
            }
        } catch (Exception e) {
            Log.e(Constants.TAG, "No magazine info.");
        }
    }

    private void scanImageDirectory() {
        File dir = new File(IMAGE_DIR);
        if (dir.exists() && dir.canRead() && dir.isDirectory()) {
            File[] images = dir.listFiles();
            if (images != null) {
                // Arrays.asList is backed by the array, so the sort below reorders it in place.
                List<File> files = Arrays.asList(images);
                // Newest files first
                Collections.sort(files, new Comparator() {

                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareFiles((File) o1, (File) o2);
                    }

                    public int compareFiles(File o1, File o2) {
                        // Compares whole seconds, newest first. Files modified within the
                        // same whole second compare equal.
                        long t1 = o1.lastModified() / 1000;
                        long t2 = o2.lastModified() / 1000;
                        return t2 < t1 ? -1 : (t2 == t1 ? 0 : 1);
                    }
                });
                int imageCount = 0;
                for (File temp : files) {
                    String url = temp.getAbsolutePath();
                    // Text and temporary files sit beside the images and are never decoded.
                    if (url.endsWith(".txt") || url.endsWith(".tmp")) {
                        continue;
                    }
                    if (temp.length() < MIN_FILE_SIZE) {
                        continue;
                    }
                    // Only files that pass the filters are counted. The 51st accepted file ends
                    // the loop, leaving at most 50.
                    imageCount++;
                    if (imageCount > MAX_IMAGE_COUNT) {
                        break;
                    }
                    MagazineImageInfo info = new MagazineImageInfo();
                    info.localUrl = url;
                    imageList.add(info);
                }
            }
        }
        if (Constants.DBG) {
            Log.i(Constants.TAG, "Magazine image info, can read "
                    + dir.canRead() + ",exist " + dir.exists() + ",size is "
                    + imageList.size());
        }
    }

    /**
     * With reset, the next default image shown starts from index. An index outside 0..3 returns 0.
     */
    int getBackgroundResId(int index, boolean reset) {
        if (reset) {
            defaultIndex = index;
        }
        int resId = 0;
        switch (index) {
        case 0:
            resId = R.drawable.default_bg_1;
            break;
        case 1:
            resId = R.drawable.default_bg_2;
            break;
        case 2:
            resId = R.drawable.default_bg_3;
            break;
        case 3:
            resId = R.drawable.default_bg_4;
            break;
        default:
            break;
        }
        return resId;
    }

    private static class MagazineImageInfo {
        String localUrl;
        String title;
        String content;
    }
}
