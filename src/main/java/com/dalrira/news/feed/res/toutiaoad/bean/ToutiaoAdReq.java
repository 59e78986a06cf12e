/*
 * Builds ad request parameters: each setter both stores its field and records the value in an
 * insertion-ordered map under a fixed key, and build() joins the map's non-empty values into one
 * tab-separated string. Output order follows the first call of each setter, not the field order;
 * calling a setter again replaces the value but keeps its place. Keys are not written into the
 * output, so only the values and their order reach the result.
 */
package com.dalrira.news.feed.res.toutiaoad.bean;

import android.text.TextUtils;

import com.dalrira.news.annotation.KeepClass;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 广告请求参数
 */
@KeepClass
public class ToutiaoAdReq {
	private String softtype; //软件类型
	private String softname; //软件名称
	private String ime; //IMEI码
	private String appqid;//广告接口appqid参数
	private String apptypeid;//广告接口appTypeId参数
	private String ver; //软件版本
	private String os; //操作系统
	private String ttaccid; //ttaccid参数
	private String appver; //appver参数
	private String deviceid; //deviceid参数
	private String lat; //纬度
	private String lng; //经度
	/**
	 * LinkedHashMap keeps first-insertion order, which build() relies on; keys are not always the
	 * field names, as setIme stores under imei.
	 */
	private Map<String, String> params = new LinkedHashMap<String, String>();
	public String getSofttype() {
		return softtype;
	}
	public ToutiaoAdReq setSofttype(String softtype) {
		this.softtype = softtype;
		params.put("softtype",softtype);
		return this;
	}
	public String getSoftname() {
		return softname;
	}
	public ToutiaoAdReq setSoftname(String softname) {
		params.put("softname",softname);
		this.softname = softname;
		return this;
	}
	public String getIme() {
		return ime;
	}
	public ToutiaoAdReq setIme(String ime) {
		this.ime = ime;
		params.put("imei",ime);
		return this;
	}
	public String getAppqid() {
		return appqid;
	}
	public ToutiaoAdReq setAppqid(String appqid) {
		this.appqid = appqid;
		params.put("appqid",appqid);
		return this;
	}
	public String getApptypeid() {
		return apptypeid;
	}
	public ToutiaoAdReq setApptypeid(String apptypeid) {
		this.apptypeid = apptypeid;
		params.put("apptypeid",apptypeid);
		return this;
	}
	public String getVer() {
		return ver;
	}
	public ToutiaoAdReq setVer(String ver) {
		this.ver = ver;
		params.put("ver",ver);
		return this;
	}
	public String getOs() {
		return os;
	}
	public ToutiaoAdReq setOs(String os) {
		this.os = os;
		params.put("os",os);
		return this;
	}
	public String getTtaccid() {
		return ttaccid;
	}
	public ToutiaoAdReq setTtaccid(String ttaccid) {
		this.ttaccid = ttaccid;
		params.put("ttaccid",ttaccid);
		return this;
	}
	public String getAppver() {
		return appver;
	}
	public ToutiaoAdReq setAppver(String appver) {
		this.appver = appver;
		params.put("appver",appver);
		return this;
	}
	public String getDeviceid() {
		return deviceid;
	}
	public ToutiaoAdReq setDeviceid(String deviceid) {
		this.deviceid = deviceid;
		params.put("deviceid",deviceid);
		return this;
	}
	public String getLat() {
		return lat;
	}
	public ToutiaoAdReq setLat(String lat) {
		this.lat = lat;
		params.put("lat",lat);
		return this;
	}
	public String getLng() {
		return lng;
	}
	public ToutiaoAdReq setLng(String lng) {
		this.lng = lng;
		params.put("lng",lng);
		return this;
	}
	
	/**
	 * For example, setSofttype("a").setOs("").setVer("3") yields "a\t3\t": the empty os value is
	 * skipped, and each kept value is followed by a tab, including the last.
	 */
	public String build(){
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			String value = entry.getValue();
			// TextUtils.isEmpty is true for null as well as "", so null values are dropped too; a
			// skipped entry leaves no empty slot, which shifts the positions of the values after
			// it.
			if(!TextUtils.isEmpty(value)) {//排除无效值
				sb.append(value).append("\t");
			}
		}
		return sb.toString();
	}
}
