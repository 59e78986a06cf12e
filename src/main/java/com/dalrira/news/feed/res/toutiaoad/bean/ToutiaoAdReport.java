/*
 * Carries one ad report: the click and display report URLs, the ad id, app and device identifiers,
 * the slot's batch size and order, and the finger's down and up coordinates. It is a data bean
 * only, and every field is set and read through accessors with no validation. Ordinary setters
 * return void, while the four touch-coordinate setters return this, so a caller can chain
 * setDownX(...).setDownY(...).setUpX(...).setUpY(...) after setting the rest.
 */
package com.dalrira.news.feed.res.toutiaoad.bean;

import com.dalrira.news.annotation.KeepClass;

/**
 * 广告上报
 */
@KeepClass
public class ToutiaoAdReport {
	/**
	 * The field name is capitalised, so reflection-based access sees Status, while the accessors
	 * still use getStatus and setStatus.
	 */
	private int Status; //消息的状态码，默认为0，表示成功的包， 1表示失败的包
	private String softtype; //软件类型
	private String softname; //软件名称
	private String frUrl; //点击广告上报URL
	private String ggUrl; //显示广告上报URL
	private String ggId; //广告id
	private String ime; //通过广告包返回的ime
	private String appqid;//广告接口appqid参数
	private String appTypeId;//广告接口appTypeId参数
	private String ver; //软件版本
	private String os; //操作系统
	private String ttaccid; //ttaccid参数
	private String appver; //appver参数
	private String deviceid; //deviceid参数
	private String pgtype; //点击上报广告pgtype参数
	/**
	 * An int, so an unset count reads 0; adidx beside it is a String and is not checked against
	 * this count.
	 */
	private int adpgnum; //同一广告位一次请求个数
	private String adidx; //一次请求多个广告的时候，这个标识前后广告顺序
	
	
	/**
	 * Touch coordinates default to 0, so a report sent without a recorded touch carries (0,0) for
	 * both points and cannot be told apart from a real touch at that point.
	 */
	private int downX;
	private int downY;
	private int upX;
	private int upY;

	public int getStatus() {
		return Status;
	}
	/**
	 * Writes the capitalised field directly; the parameter differs from it in case, so no this.
	 * prefix is needed.
	 */
	public void setStatus(int status) {
		Status = status;
	}
	public String getSofttype() {
		return softtype;
	}
	public void setSofttype(String softtype) {
		this.softtype = softtype;
	}
	public String getSoftname() {
		return softname;
	}
	public void setSoftname(String softname) {
		this.softname = softname;
	}
	public String getFrUrl() {
		return frUrl;
	}
	public void setFrUrl(String frUrl) {
		this.frUrl = frUrl;
	}
	public String getGgUrl() {
		return ggUrl;
	}
	public void setGgUrl(String ggUrl) {
		this.ggUrl = ggUrl;
	}
	public String getGgId() {
		return ggId;
	}
	public void setGgId(String ggId) {
		this.ggId = ggId;
	}
	public String getIme() {
		return ime;
	}
	public void setIme(String ime) {
		this.ime = ime;
	}
	public String getAppqid() {
		return appqid;
	}
	public void setAppqid(String appqid) {
		this.appqid = appqid;
	}
	public String getAppTypeId() {
		return appTypeId;
	}
	public void setAppTypeId(String appTypeId) {
		this.appTypeId = appTypeId;
	}
	public String getVer() {
		return ver;
	}
	public void setVer(String ver) {
		this.ver = ver;
	}
	public String getOs() {
		return os;
	}
	public void setOs(String os) {
		this.os = os;
	}
	public String getTtaccid() {
		return ttaccid;
	}
	public void setTtaccid(String ttaccid) {
		this.ttaccid = ttaccid;
	}
	public String getAppver() {
		return appver;
	}
	public void setAppver(String appver) {
		this.appver = appver;
	}
	public String getDeviceid() {
		return deviceid;
	}
	public void setDeviceid(String deviceid) {
		this.deviceid = deviceid;
	}
	public String getPgtype() {
		return pgtype;
	}
	public void setPgtype(String pgtype) {
		this.pgtype = pgtype;
	}
	public int getAdpgnum() {
		return adpgnum;
	}
	public void setAdpgnum(int adpgnum) {
		this.adpgnum = adpgnum;
	}
	public String getAdidx() {
		return adidx;
	}
	public void setAdidx(String adidx) {
		this.adidx = adidx;
	}
	/**
	 * 触摸事件按下时x坐标
	 */
	public int getDownX() {
		return downX;
	}

	/**
	 * 触摸事件按下时x坐标
	 */
	public ToutiaoAdReport setDownX(int downX) {
		this.downX = downX;
		// Returning this is what lets the coordinate setters be chained; the other setters in this
		// class return void and end a chain.
		return this;
	}

	/**
	 * 触摸事件按下时y坐标
	 */
	public int getDownY() {
		return downY;
	}

	/**
	 * 触摸事件按下时y坐标
	 */
	public ToutiaoAdReport setDownY(int downY) {
		this.downY = downY;
		return this;
	}

	/**
	 * 触摸事件离开时x坐标
	 */
	public int getUpX() {
		return upX;
	}

	/**
	 * 触摸事件离开时x坐标
	 */
	public ToutiaoAdReport setUpX(int upX) {
		this.upX = upX;
		return this;
	}

	/**
	 * 触摸事件离开时y坐标
	 */
	public int getUpY() {
		return upY;
	}

	/**
	 * 触摸事件离开时y坐标
	 */
	public ToutiaoAdReport setUpY(int upY) {
		this.upY = upY;
		return this;
	}
	
	
}
