/*
 * Builds a news feed request for one of three screens (power saving, cooling, power usage detail)
 * and hands it to a NewsListView. loadNews asks getAdMid for that screen's two ad ids and its news
 * source id, puts them into a NewsRequest along with fixed settings, and passes the request
 * through DiversityTool.getNewsReaperApi before loading it. Any type other than the three
 * constants yields no ids, and nothing is loaded.
 */
package com.dalrira.powermaster.clean;

import android.content.Context;
import android.widget.Toast;

import com.dalrira.news.NewsRequest;
import com.dalrira.news.common.ToastProvider;
import com.dalrira.news.view.NewsListView;
import com.dalrira.powermaster.DiversityTool;
import com.dalrira.powermaster.R;

public class NewsHelper {

    // 省电
    public static final int TYPE_POWER_SAVE = 1;
    // 降温
    public static final int TYPE_TEMPERATURE_COOLING = 2;
    // 耗电详情：
    public static final int TYPE_POWER_USAGE_DETAIL = 3;

    public static void loadNews(Context context, NewsListView newsListView, int type) {
        // Holds two ad ids and one source id, or null when type matches none of the TYPE_
        // constants; in that case the view is left untouched.
        String[] newsMids = getAdMid(context, type);
        if (newsMids != null) {
            newsListView.loadNews(DiversityTool.getNewsReaperApi(new NewsRequest.Builder(context.getApplicationContext())
                    .channelName(DiversityTool.getChannel(context))
                    .showPageTitle(false)
                    .loadAd(true)
                    .adSource(NewsRequest.SOURCE_REAPER)
                    .putExtra("toutiao_qid", "TOUTIAO_QID_PLACEHOLDER")
                    .putExtra("toutiao_typeid", "TOUTIAO_TYPEID_PLACEHOLDER")
                    .addAdMid(newsMids[0])
                    .addAdMid(newsMids[1])
                    .newsSourceId(newsMids[2])
                    .setImageMemCacheSize(20 * 1024 * 1024)
                    .newsPageSize(50)
                    .debug(true)
                    .autoRefresh(false)
                    .setToastProvider(new ToastProvider() {Toast mCurrToast;
                        // The provider holds the last toast it made, so each new message first
                        // cancels the one still on screen.
                        @Override
                        public Toast createToast(Context context, String text) {
                            // Cancel the previous toast so only the latest text is shown
                            if(mCurrToast != null) {
                                mCurrToast.cancel();
                            }
                            mCurrToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
                            return mCurrToast;
                        }
                    }))
                    .build());
        }
    }

    /**
     * Maps a screen type to string resource ids and turns them into an array of the form ad id 1,
     * ad id 2, source id. For example, TYPE_TEMPERATURE_COOLING gives the two temperature strings
     * and "1".
     */
    private static String[] getAdMid(Context context, int type) {
        String[] ads = null;
        int adMid1 = 0;
        int adMid2 = 0;
        String newsMid = null;
        switch (type) {
            case TYPE_POWER_SAVE:
                adMid1 = R.string.battery_news_mid;
                adMid2 = R.string.battery_news_mid2;
                newsMid = "0";
                break;
            case TYPE_TEMPERATURE_COOLING:
                adMid1 = R.string.temperature_news_mid;
                adMid2 = R.string.temperature_news_mid2;
                newsMid = "1";
                break;
            case TYPE_POWER_USAGE_DETAIL:
                adMid1 = R.string.power_usage_news_mid;
                adMid2 = R.string.power_usage_news_mid2;
                newsMid = "2";
                break;
        }
        // adMid1 stays 0 only when no case matched, because generated resource ids are positive.
        // This test therefore separates known from unknown types.
        if (adMid1 > 0) {
            ads = new String[]{context.getResources().getString(adMid1), context.getResources().getString(adMid2), newsMid};
        }
        return ads;
    }
}
