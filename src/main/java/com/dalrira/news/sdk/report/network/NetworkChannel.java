/*
 * Contract for a transport that posts an encoded report payload and exposes its numeric channel
 * id.
 */
package com.dalrira.news.sdk.report.network;

import android.content.Context;

import java.io.IOException;

/**
 * 网络通道接口
 */
public interface NetworkChannel {

    public SendResult send(Context context, String s) throws IOException;

    public int getNetworkId();
}
