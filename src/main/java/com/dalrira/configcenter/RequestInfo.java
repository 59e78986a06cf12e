/*
 * Holds what one registration sends to ConfigManager: app name, version, per-API filter Bundles
 * keyed by API name, and two flags, and carries them across processes as a Parcelable. The setters
 * for name, version and filter key reject null or empty strings with IllegalArgumentException, but
 * the no-argument constructor leaves name and version null until they are set.
 */
package com.dalrira.configcenter;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/*
 *  向服务器端注册信息，包含appName， version， 存在必须信息，需要进行校验
 */
public class RequestInfo implements Parcelable{
	private String appName; 
	private String version; //for example:5.1.2, 7.1.0
	private Bundle apiFilters;
	private boolean isInstant;
	/**
	 * When true, ConfigManager sends a last-sync time of 0 and, on updateRequestInfo, refetches at
	 * once instead of merging filters.
	 */
	private boolean needSync; 
	
	public RequestInfo() {
		apiFilters = new Bundle();
	}
	
	/**
	 * appName  必须
	 */
	public void setAppName(String appName) {
		checkParamters(appName);
		this.appName = appName;
	}
	
	/**
	 * version 必须
	 */
	public void setVersion(String version) {
		checkParamters(version);
		this.version = version;
	}
	
	/**
	 * 设置对应api接口的过滤条件
	 * 每个api接口的过滤条件 放入到bundle中，例如对api2表进行过滤，对应的条件对api2名做为key存入apiFilters中
	 * 不作为注册的必要条件
	 */
	public void setApiFilters(String key, Bundle apiFilters) {
		checkParamters(key);
		// A second call with the same key replaces the earlier Bundle; a null Bundle is accepted.
		this.apiFilters.putBundle(key, apiFilters);
	}
	
	/**
	 * 是否同步全部数据
	 * true 表示忽略上次同步时间，从服务器拉取全部数据
	 * false 表示只拉取上次同步时间之后的数据
	 */
	public void setSyncAllData(boolean needSync) {
		this.needSync = needSync; 
	}
	
	/**
	 * 设置是否为即时请求
	 */
	public void setInstantRequest(boolean instant) {
		this.isInstant = instant;
	}
	
	public String getAppName() {
		return this.appName;
	}
	
	public String getVersion() {
		return this.version;
	}
	
	public Bundle getApiFilters() {
		return this.apiFilters;
	}
	
	public boolean needSyncAllData() {
		return this.needSync;
	}
	
	public boolean isInstantRequest() {
		return this.isInstant;
	}
	
	/*
	 * 参数检测，为空时抛出异常
	 */
	private void checkParamters(String params) {
		if(TextUtils.isEmpty(params)) {
			throw new IllegalArgumentException("Parameter must not be empty.");
		}
	}

	public static final Parcelable.Creator<RequestInfo> CREATOR = new Parcelable.Creator<RequestInfo>() { @Override
		public RequestInfo createFromParcel(Parcel source) { 
			return new RequestInfo(source);} 
		@Override 
		public RequestInfo[] newArray(int size) { 
			return new RequestInfo[size];
	} 
	};
	
	/**
	 * Reads fields in the exact order writeToParcel writes them; changing one order without the
	 * other assigns values to the wrong fields. Booleans travel as ints, 1 meaning true.
	 */
	public RequestInfo(Parcel in) {
		appName = in.readString();
		version = in.readString();
		isInstant = in.readInt() == 1 ? true : false;
		needSync = in.readInt() == 1 ? true : false;
		apiFilters = in.readBundle();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(appName);
		dest.writeString(version);
		dest.writeInt(isInstant ? 1: 0);
		dest.writeInt(needSync ? 1: 0);
		dest.writeBundle(apiFilters);
	}
}
