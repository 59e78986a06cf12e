/*
 * Sends one encoded report payload by HTTP POST and turns the response into a SendResult. A static
 * flag in ReportSender chooses between the primary and the fallback address. The first 2xx
 * response clears that flag, so later sends go to the fallback address, and caches the host's
 * resolved address under "LastIP". After a success, or on a fresh instance, the next failure
 * starts an asynchronous NetworkChecker check. Further failures stay quiet until another success
 * re-arms it. One instance is created lazily and shared.
 */
package com.dalrira.news.sdk.report.network;

import android.content.Context;
import android.os.Build;

import com.dalrira.news.sdk.report.util.CodecUtil;
import com.dalrira.news.sdk.report.util.KeyValueCache;
import com.dalrira.news.sdk.report.util.SdkConfig;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

public class HttpNetwork implements NetworkChannel {

    private static HttpNetwork instance = null;
    /**
     * This field is static and overwritten by every getInstance call, so getNetworkId returns the
     * id passed most recently, not the one the instance was first created with.
     */
    private static int networkId = 0;
    /**
     * Gate for the network check: true means the next failure starts a check. It is set false once
     * a check starts and true again after a successful post.
     */
    private boolean useFallback; //@description: 发送失败时是否触发网络检测

    private HttpNetwork() {
        useFallback = true;
        // Below Froyo, keep-alive is switched off for every HttpURLConnection in the process
        // through this system property.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    public static NetworkChannel getInstance(int networkId) {
        HttpNetwork.networkId = networkId;
        if (HttpNetwork.instance == null) {
            HttpNetwork.instance = new HttpNetwork();
        }
        return HttpNetwork.instance;
    }

    //@description: 数据发送和解析结果
    public SendResult send(Context context, String payload) throws IOException {
        SendResult result = new SendResult();
        String targetUrl = null;

        if (ReportSender.primaryUrlEnabled) {
            targetUrl = SdkConfig.primaryUrl; //@description: 主网地址
        } else {
            targetUrl = SdkConfig.fallbackUrl; //@description: 备用地址
        }

        HttpURLConnection connection = null;
        try {
            connection = CodecUtil
                    .openConnection(targetUrl, "POST", payload, "UTF-8");
            int responseCode = connection.getResponseCode();
            CodecUtil.log("Network", "post:" + responseCode);

            // Any 2xx counts as success. The error text is always the status code as a string,
            // e.g. 503 gives "503", which ReportSender stores as Network_ER when the send fails.
            result.setSuccess(responseCode >= 200 && responseCode < 300);
            result.setErrorMessage("" + responseCode);

            if (result.isSuccess()) {
                ReportSender.primaryUrlEnabled = false;
                URL url = new URL(targetUrl);
                // The InetSocketAddress constructor resolves the host name. Port 80 only fills the
                // address, and no connection is made. An unresolved host gives a null address, so
                // nothing is cached.
                InetSocketAddress addr = new InetSocketAddress(url.getHost(), 80);
                if (addr.getAddress() != null) {
                    KeyValueCache.put(context, "LastIP",
                            addr.getAddress().getHostAddress());
                }
                useFallback = true;
            } else if (useFallback) {
                NetworkChecker.checkNetworkAsync(context, targetUrl);
                useFallback = false;
            }
            return result;
        } catch (AssertionError e) {
            if (!isSocketNameError(e)) {
                throw e;
            }
            throw new IOException(e.getMessage());
        } catch (Throwable e) {
            result.setErrorMessage(e.getMessage());
            CodecUtil.logError("QHStatAgent", "上传数据出错: " + payload, e);
            if (useFallback) {
                NetworkChecker.checkNetworkAsync(context, targetUrl);
                useFallback = false;
            }
        } finally {
            if (connection != null) {
                try {
                    // getInputStream throws for error status codes, so this close can fail. That
                    // failure is ignored so that disconnect still runs.
                    connection.getInputStream().close();
                } catch (Throwable t) {
                }
                connection.disconnect();
            }
        }

        return result;
    }

    private static boolean isSocketNameError(AssertionError e) {
        return e.getCause() != null && e.getMessage() != null
                && e.getMessage().contains("getsockname failed");
    }

    public int getNetworkId() {
        return HttpNetwork.networkId;
    }

}
