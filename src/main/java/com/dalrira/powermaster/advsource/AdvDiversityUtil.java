/*
 * Binds a delivered ad held in BackupData into a RecyclerViewHolder's views, turns taps on the big
 * image into ad clicks, and reports shows and clicks to the stats agent. initAdv fills the images,
 * mark, icon, description, button and title, then attaches a touch listener that feeds a gesture
 * detector built around MyGestureListener. reportAdvEvent is the show path: it notifies the ad,
 * clears the stored ad id that AdvBusinessDelegate checks on the next lock-screen delivery, and
 * logs the show. isAdvExpired uses the ad's expire_time extra and BackupData's download time to
 * decide whether held data is too old.
 */
package com.dalrira.powermaster.advsource;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.view.e;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.a.a.t;
import com.norrinix.loader.AdInfo;
import com.qihoo.sdk.report.QHStatAgent;
import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.recyclerview.RecyclerViewHolder;
import com.dalrira.powermaster.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;

public class AdvDiversityUtil {

    /**
     * Any exception while binding, such as a non-String extra or a missing holder view, is logged
     * and stops the rest of the binding, click wiring included.
     */
    public static void initAdv(Activity activity, RecyclerViewHolder holder,
            BackupData adData) {
        try {
            AdInfo adInfo = adData.getAdInfo();

            // Load the full picture
            File imgFile = adInfo.getImgFile();
            populateImageView(activity, holder.adImageView, adInfo.getImgUrl(), imgFile);

            // we should set this flag according the ad platform
            String adSource;
            Object objTmp = adInfo.getExtra("adName");
            adSource = objTmp == null ? null : (String)objTmp;

            // GDT platform : 官方推广
            if (!TextUtils.isEmpty(adSource) && adSource.equals("gdt")) {
                objTmp = adInfo.getExtra("smallImgFile");
                File sImgFile = objTmp == null ? null : new File((String)objTmp);
                objTmp = adInfo.getExtra("smallImgUrl");
                String sImgUrl = objTmp == null ? null : (String)objTmp;

                populateImageView(activity, holder.adIconView, sImgUrl, sImgFile);

                holder.advMark.setText("");
                holder.advMark.setBackgroundResource(R.drawable.gdt_mark);
            } else {
                holder.advMark.setBackgroundResource(R.drawable.water_maker);
                holder.advMark.setText(R.string.adv_marker_text);

                String appIconUrl = adInfo.getAppIconUrl();
                if (TextUtils.isEmpty(appIconUrl)) {
                    if (Constants.DBG) {
                        Log.d(Constants.TAG, "The app icon url is null, use default icon");
                    }
                    holder.adIconView.setImageResource(R.drawable.icon_default);
                } else {
                    if (holder.adIconView != null) {
                        t.a(activity).a(adInfo.getAppIconUrl())
                            .a(R.drawable.icon_default).a(holder.adIconView);
                    }
                }
            }

            if (holder.adDescView != null) {
                // Description, button and title are each hidden when their text is empty and
                // skipped when the holder lacks that view.
                if (TextUtils.isEmpty(adInfo.getDesc())) {
                    holder.adDescView.setVisibility(View.GONE);
                } else {
                    holder.adDescView.setText(adInfo.getDesc());
                    holder.adDescView.setVisibility(View.VISIBLE);
                }
            }

            if (holder.adBtnView != null) {
                objTmp = adInfo.getExtra("btnText");
                String btnText = objTmp == null ? null : (String)objTmp;
                if (TextUtils.isEmpty(btnText)) {
                    holder.adBtnView.setVisibility(View.GONE);
                } else {
                    holder.adBtnView.setVisibility(View.VISIBLE);
                    holder.adBtnView.setText(btnText);
                }
            }

            if (holder.adTitleView != null) {
                // Visibility follows getTitle even on skin 0, where the app name is shown instead
                // of the title.
                if (TextUtils.isEmpty(adInfo.getTitle())) {
                    holder.adTitleView.setVisibility(View.GONE);
                } else {
                    holder.adTitleView.setVisibility(View.VISIBLE);
                    if (Utils.getCurrentSkin(activity) == 0) {
                        holder.adTitleView.setText(adInfo.getAppName());
                    } else {
                        holder.adTitleView.setText(adInfo.getTitle());
                    }
                }
            }

            // Click event
            setClickEvent(activity, holder, adData);
        } catch (Exception e) {
            Log.e(Constants.TAG, e.toString());
        }
    }

    /**
     * Uses the SDK-cached file when there is one and falls back to imgUrl only if opening it
     * throws FileNotFoundException; a null imageView just skips display.
     */
    private static void populateImageView(Activity activity, ImageView imageView,
            String imgUrl, File imgFile) {
        if (imgFile != null) {
            if (Constants.DBG) {
                Log.d(Constants.TAG, "%%% The image has been cached in sdk");
            }
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(imgFile));
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            } catch (FileNotFoundException e) {
                if (Constants.DBG) {
                    Log.d(Constants.TAG, "Can not decode the cached image");
                }

                // Can not decode the cached image, then request it
                requestImg(activity, imageView, imgUrl);
            }
        } else {
            if (Constants.DBG) {
                Log.d(Constants.TAG, "The image is not cached by sdk, request it");
            }

            // The image is not cached by sdk, then request it
            requestImg(activity, imageView, imgUrl);
        }
    }

    /**
     * The touch listener returns whatever the gesture detector returns, so click handling runs
     * through MyGestureListener's callbacks rather than an OnClickListener.
     */
    private static void setClickEvent(final Activity activity,
            final RecyclerViewHolder holder, final BackupData data) {
        final e detectGesture = new e(activity,
                new MyGestureListener(activity, holder, data));

        holder.bigImageAdv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detectGesture.a(event);
            }
        });
    }

    /**
     * Raw screen coordinates are recorded at touch-down and tap-up so onAdClicked receives both
     * points; a tap is acted on only once the detector confirms it.
     */
    private static class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        private int downX = 0;
        private int downY = 0;
        private int upX = 0;
        private int upY = 0;
        private Activity mContext;
        private RecyclerViewHolder holder;
        private BackupData backupData;

        public MyGestureListener(Activity activity,
                RecyclerViewHolder holder, BackupData data) {
            mContext = activity;
            this.holder = holder;
            this.backupData = data;
        }

        @Override
        public boolean onDown(MotionEvent event) {
            downX = (int) event.getRawX();
            downY = (int) event.getRawY();
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            upX = (int) event.getRawX();
            upY = (int) event.getRawY();
            return super.onSingleTapUp(event);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // On skin 0 a tap counts only when the adv_board_light layer is visible and the tap
            // lands on some other leaf view inside bigImageAdv; on any other skin every confirmed
            // tap counts.
            boolean isClicked = true;
            if (Utils.getCurrentSkin(mContext) == 0) {
                View background = holder.bigImageAdv.findViewById(R.id.adv_board_light);

                if (background.getVisibility() != View.VISIBLE) {
                    isClicked = false;
                } else {
                    View view = findTouchedView((ViewGroup) holder.bigImageAdv, e);

                    if (view == null) {
                        isClicked = false;
                    }
                }
            }

            if (isClicked) {
                AdInfo adInfo = backupData.getAdInfo();
                String advSource = backupData.getAdvSource();
                String advMid = backupData.getAdvMid();

                if (Constants.DBG) {
                    Log.d(Constants.TAG, "Report Adv Click -> Adv source: " + advSource
                            + ", mid: " + advMid);
                }

                // The keyguard-dismiss flag is added before the click is forwarded, so whatever
                // the ad opens is not left behind a non-secure lock screen.
                mContext.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                adInfo.onAdClicked(mContext, holder.bigImageAdv, downX, downY, upX, upY);

                reportAdvClick(mContext, advMid, advSource);
            }

            // Returns true even for a tap that was not counted, so the tap is consumed either way.
            return true;
        }
    }

    /**
     * Call when the ad is shown: it notifies the ad with bigImageAdv, then empties the stored ad
     * id so AdvBusinessDelegate will not count this ad as unshown.
     */
    public static void reportAdvEvent(Activity activity,
            RecyclerViewHolder holder, BackupData data) {
        AdInfo adInfo = data.getAdInfo();
        String advMid = data.getAdvMid();
        String advSource = data.getAdvSource();

        if (Constants.DBG) {
            Log.d(Constants.TAG, "Report Adv Show -> Adv source: " + advSource + " mid: " + advMid);
        }
        adInfo.onAdShow(holder.bigImageAdv);
        Utils.setAdvId(activity, "");

        reportAdvShow(activity, advMid, advSource);
    }

    private static void reportAdvClick(Activity activity, String mid, String source) {
        HashMap<String, Object> info = new HashMap<>();
        // openWay is 1 when Utils.isSecureLock reports a secure lock and 0 otherwise.
        info.put("openWay", Utils.isSecureLock(activity) ? 1:0);
        info.put("AdSource", source);
        info.put("mid", mid);

        QHStatAgent.a(activity,
                "AdClickNew", info);
    }

    private static void reportAdvShow(Activity activity, String mid, String source) {
        HashMap<String, Object> info = new HashMap<>();
        info.put("AdSource", source);
        info.put("mid", mid);

        QHStatAgent.a(activity,
                "AdShowNew", info);
    }

    /**
     * With no view nothing happens; an empty URL shows photo_default directly, otherwise the URL,
     * photo_default and view go through t's call chain.
     */
    private static void requestImg(Context context, ImageView imgView, String imgUrl) {
        if (imgView != null) {
            if (TextUtils.isEmpty(imgUrl)) {
                imgView.setImageResource(R.drawable.photo_default);
            } else {
                t.a(context).a(imgUrl).a(R.drawable.photo_default).a(imgView);
            }
        }
    }

    /**
     * Null data or a null ad counts as expired. expire_time is taken in seconds from an Integer,
     * Long or numeric String, defaulting to 900; a parse failure is logged and keeps the default.
     * For example, an ad downloaded at 10,000 ms with expire_time 900 expires once elapsedRealtime
     * reaches 910,000 ms. Because elapsedRealtime is used, wall-clock changes have no effect and
     * deep sleep counts toward age.
     */
    public static boolean isAdvExpired(BackupData data) {
        boolean result = true;
        long dataExpiredTime = 900L;
        long currentTime;

        if (data != null) {
            AdInfo adInfo = data.getAdInfo();
            if (adInfo != null) {
                try {
                    Object objTmp = adInfo.getExtra("expire_time");

                    if (objTmp != null) {
                        if (objTmp instanceof Integer) {
                            dataExpiredTime = ((Integer)objTmp).intValue();
                        } else if (objTmp instanceof Long) {
                            dataExpiredTime = ((Long)objTmp).longValue();
                        } else if (objTmp instanceof String) {
                            dataExpiredTime = Long.valueOf((String) objTmp);
                        }
                    }
                } catch (Exception e) {
                    Log.i(Constants.TAG, e.toString());
                }
                currentTime = data.getDownloadTime();
                if (SystemClock.elapsedRealtime() - currentTime >= dataExpiredTime * 1000) {
                    result = true;
                } else {
                    result =  false;
                }
            }
        }

        return result;
    }

    /**
     * Subtracts the parent's screen position from the raw coordinates to get parent-local
     * coordinates, which match the parent-relative bounds getHitRect gives. For example, a parent
     * at (100,200) and a tap at (130,260) give (30,60). Children are tested last to first so the
     * topmost drawn child wins.
     */
    private static View findTouchedView(ViewGroup parent, MotionEvent event) {
        Rect rect = new Rect();
        int count = parent.getChildCount();
        int []location = new int[2];

        parent.getLocationOnScreen(location);
        int xInScreen = (int) event.getRawX() - location[0];
        int yInScreen = (int) event.getRawY() - location[1];

        for (int i = count - 1; i >= 0; --i) {
            View childView = parent.getChildAt(i);

            childView.getHitRect(rect);
            if (rect.contains(xInScreen, yInScreen)) {
                // Inside a containing group the search goes only into that group and returns its
                // result, null included, without trying lower siblings; a leaf with the
                // adv_board_light id is passed over and the loop goes on.
                if (childView instanceof ViewGroup) {
                    return findTouchedView((ViewGroup) childView, event);
                } else if (childView.getId() != R.id.adv_board_light) {
                    if (Constants.DBG) {
                        Log.i(Constants.TAG, "findTouchedView " + childView);
                    }
                    return childView;
                }
            }
        }

        return null;
    }
}
