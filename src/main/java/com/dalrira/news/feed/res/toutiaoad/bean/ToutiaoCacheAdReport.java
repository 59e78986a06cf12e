/*
 * Holds a report on a cached ad: values identifying the ad, its place in the feed and the device,
 * plus the request kind, location, user agent and touch coordinates. It is a plain bean with no
 * checks on any value. Most setters return void; only the four touch-coordinate setters return
 * this and can be chained.
 */
package com.dalrira.news.feed.res.toutiaoad.bean;

import com.dalrira.news.annotation.KeepClass;

@KeepClass
public class ToutiaoCacheAdReport {
	private String softtype;
	private String softname;
	private String position;//广告位置索引（iids）
	private String advId;//广告id
	private String imei;
	private String qid;//信息流Appqid
	private String typeid;//信息流Apptypeid
	private String ver;//软件版本号
	private String ttaccid;
	private String deviceid;
	private String os;
	private String newstype;
	private String from;
	private String to;
	/**
	 * Kept as a String although its note describes a zero-based number; nothing here parses or
	 * checks it, and an unset value is null rather than 0.
	 */
	private String idx;//广告顺位（第几个广告，从0开始）
	/**
	 * An int, so an unset page reads 0; nothing ties it to idx.
	 */
	private int pgnum;//页码
	private String refer;
	private String reporturl;//点击链接的上报地址
	/**
	 * The code accepts any int here, and a report never given a type holds 0, which is none of the
	 * three kinds the note names.
	 */
	private int reqtype;//请求类型（ three：点击 two：曝光 one：加载）
	/**
	 * Location and its time are Strings here, while ToutiaoCacheAdReq holds lat and lng as doubles
	 * and the time as a long, so values moved between the two need conversion; the time field is
	 * spelled coortime here and coordtime there.
	 */
	private String lat;
	private String lng;
	private String coortime;
	private String useragent;
	/**
	 * An int flag with no named values in this class; unset reads 0.
	 */
	private int isclientreport;//广告是否由本地上报
	/**
	 * Touch coordinates default to 0, so a report with none recorded carries (0,0) for both the
	 * down and up points.
	 */
	private int downX;
	private int downY;
	private int upX;
	private int upY;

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

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getAdvId() {
		return advId;
	}

	public void setAdvId(String advId) {
		this.advId = advId;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getQid() {
		return qid;
	}

	public void setQid(String qid) {
		this.qid = qid;
	}

	public String getTypeid() {
		return typeid;
	}

	public void setTypeid(String typeid) {
		this.typeid = typeid;
	}

	public String getVer() {
		return ver;
	}

	public void setVer(String ver) {
		this.ver = ver;
	}

	public String getTtaccid() {
		return ttaccid;
	}

	public void setTtaccid(String ttaccid) {
		this.ttaccid = ttaccid;
	}

	public String getDeviceid() {
		return deviceid;
	}

	public void setDeviceid(String deviceid) {
		this.deviceid = deviceid;
	}

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public String getNewstype() {
		return newstype;
	}

	public void setNewstype(String newstype) {
		this.newstype = newstype;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getIdx() {
		return idx;
	}

	public void setIdx(String idx) {
		this.idx = idx;
	}

	public int getPgnum() {
		return pgnum;
	}

	public void setPgnum(int pgnum) {
		this.pgnum = pgnum;
	}

	public String getRefer() {
		return refer;
	}

	public void setRefer(String refer) {
		this.refer = refer;
	}

	public String getReporturl() {
		return reporturl;
	}

	public void setReporturl(String reporturl) {
		this.reporturl = reporturl;
	}

	public int getReqtype() {
		return reqtype;
	}

	public void setReqtype(int reqtype) {
		this.reqtype = reqtype;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLng() {
		return lng;
	}

	public void setLng(String lng) {
		this.lng = lng;
	}

	public String getCoortime() {
		return coortime;
	}

	public void setCoortime(String coortime) {
		this.coortime = coortime;
	}

	public String getUseragent() {
		return useragent;
	}

	public void setUseragent(String useragent) {
		this.useragent = useragent;
	}

	public int getIsclientreport() {
		return isclientreport;
	}

	public void setIsclientreport(int isclientreport) {
		this.isclientreport = isclientreport;
	}
	/**
	 * 触摸事件按下时x坐标
	 */
	public int getDownX(){
		return downX;
	}

	/**
	 * 触摸事件按下时x坐标
	 */
	public ToutiaoCacheAdReport setDownX(int downX){
		this.downX = downX;
		// Returning this allows chaining, e.g.
		// report.setDownX(10).setDownY(20).setUpX(12).setUpY(22); the other setters in this class
		// return void.
		return this;
	}

	/**
	 * 触摸事件按下时y坐标
	 */
	public int getDownY(){
		return  downY;
	}

	/**
	 * 触摸事件按下时y坐标
	 */
	public ToutiaoCacheAdReport setDownY(int downY){
		this.downY = downY;
		return this;
	}

	/**
	 * 触摸事件离开时x坐标
	 */
	public int getUpX(){
		return upX;
	}

	/**
	 * 触摸事件离开时x坐标
	 */
	public ToutiaoCacheAdReport setUpX(int upX){
		this.upX = upX;
		return this;
	}

	/**
	 * 触摸事件离开时y坐标
	 */
	public int getUpY(){
		return upY;
	}

	/**
	 * 触摸事件离开时y坐标
	 */
	public ToutiaoCacheAdReport setUpY(int upY){
		this.upY = upY;
		return this;
	}
}
