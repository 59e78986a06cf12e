/*
 * Builds a one-line summary from an AppDetails: the size from SizeUtils.toMegabytes with up to two
 * decimals, plus the download count when one exists. Without a count it shows the size alone, and
 * it returns an empty string when there is no count and the size formats to "0", or when
 * appDetails is null. Numeric counts use ten-thousand and hundred-million units when
 * RtlUtils.useTenThousandUnits() is true, otherwise a digit-grouped number.
 */
package com.norrinix.activities.details.utils;

import android.content.Context;
import android.text.TextUtils;

import com.norrinix.aidl.AppDetails;
import com.norrinix.loader.R;

import java.text.DecimalFormat;

public class AppActiveFormatter {

    /**
     * Compared with the formatted size, so a size that rounds to "0" under "#.##" leaves the text
     * empty when there is no count.
     */
    private static final String ZERO_TEXT = "0";

    /**
     * 根据下载次数和包大小生成展示文案
     */
    public static String formatDownloadInfo(Context context, AppDetails appDetails) {
        String downloadInfo = "";
        if (appDetails != null) {
            DecimalFormat decimalFormat = new DecimalFormat("#.##");
            double sizeM = SizeUtils.toMegabytes(appDetails.getPkgSize());
            String formatSize = decimalFormat.format(sizeM);

            String downloadTimes = appDetails.getDownloadTimes();
            //优先展示下载次数
            if (!TextUtils.isEmpty(downloadTimes)) {
                long times = 0;
                boolean isNumber = true;
                // A count that Long.parseLong rejects is shown as given, through
                // app_active_original_download_times.
                try {
                    times = Long.parseLong(downloadTimes);
                } catch (Exception e) {
                    isNumber = false;
                }
                if (isNumber) {
                    if (RtlUtils.useTenThousandUnits()) {
                        // Example: 52000 is below HUNDRED_MILLION, so 52000 / 10000 = 5.2 rounds
                        // to 5 for app_active_million; 250000000 gives 2.5 for app_active_billion.
                        if (times < TEN_THOUSAND) {
                            downloadInfo = String.format(context.getString(R.string.app_active), formatSize, String.valueOf(times));
                        } else if (times < HUNDRED_MILLION) {
                            downloadInfo = String.format(context.getString(R.string.app_active_million), formatSize, String.valueOf(Math.round(times / TEN_THOUSAND)));
                        } else {
                            downloadInfo = String.format(context.getString(R.string.app_active_billion), formatSize, decimalFormat.format(times / HUNDRED_MILLION));
                        }
                    } else {
                        // "#,###" groups digits, e.g. 1234567 becomes "1,234,567" in a locale that
                        // uses commas.
                        downloadInfo = String.format(context.getString(R.string.app_active), formatSize, new DecimalFormat("#,###").format(times));
                    }
                } else {
                    downloadInfo = String.format(context.getString(R.string.app_active_original_download_times), formatSize, downloadTimes);
                }
            } else if (!ZERO_TEXT.equals(formatSize)) {
                downloadInfo = String.format(context.getString(R.string.app_active_pkg_size), formatSize);
            }
        }
        return downloadInfo;
    }

    /**
     * Doubles, so the divisions above keep their fractions before rounding or formatting.
     */
    private static final double TEN_THOUSAND = 10000;
    private static final double HUNDRED_MILLION = 100000000;
}
