/*
 * Describes a request for cached ads: the slot and its size, the device, its network and operator,
 * app and feed identifiers, location, user agent and the current cache count. It is a plain bean
 * with getters and setters and no checks. The public static int codes at the top name slot types,
 * network kinds, operators and device types, matching the int fields slottype, network,
 * operatortype and devicetype. Nothing enforces that only those codes are stored: any int is
 * accepted, and an unset field reads 0.
 */
package com.dalrira.news.feed.res.toutiaoad.bean;

import com.dalrira.news.annotation.KeepClass;

@KeepClass
public class ToutiaoCacheAdReq {

	/**
	 * Slot type codes run from 100 to 106, so a slottype left at its default 0 matches none of
	 * them.
	 */
	public static int SLOT_TYPE_OPEN = 100; //开屏
	public static int SLOT_TYPE_LIST = 101; //信息流
	public static int SLOT_TYPE_INSERT = 102; //插屏
	public static int SLOT_TYPE_BANNER = 103; //banner
	public static int SLOT_TYPE_NATIVE = 104; //原生
	public static int SLOT_TYPE_REWARD = 105; //激励视频
	public static int SLOT_TYPE_VEDIO = 106; //视频贴片

	/**
	 * Network codes are not contiguous: cellular kinds take 1 to 5, while the remaining kinds jump
	 * to 100, 101 and 999, so a cellular range check covers 1 to 5 only. NET_UNKNOWN equals the
	 * int default, so an unset network reads as unknown.
	 */
	public static int NET_UNKNOWN = 0; //未知网络
	public static int NET_CELL_UNKNOWN = 1; //未知蜂窝网络
	public static int NET_CELL_2G = 2; //2g
	public static int NET_CELL_3G = 3; //3g
	public static int NET_CELL_4G = 4; //4g
	public static int NET_CELL_5G = 5; //5g
	public static int NET_WIFI = 100; //WIFI
	public static int NET_ETHERNET = 101; //以太网
	public static int NET_NEW_TYPE = 999; //新类型网络

	/**
	 * UNKNOWN_OPERATOR is 0, the int default, so a request whose operatortype is never set reports
	 * an unknown operator, a value the field's own note leaves out.
	 */
	public static int UNKNOWN_OPERATOR = 0; //未知运营商
	public static int CHINA_MOBILE = 1; //中国移动
	public static int CHINA_TELECOM = 2; //中国电信
	public static int CHINA_UNICOM = 3; //中国联通
	public static int OTHER_OPERATOR = 99; //其它运营商

	/**
	 * Device type codes start at 1, so a devicetype left at 0 matches neither phone nor tablet.
	 */
	public static int DEVICE_TYPE_PHONE = 1; //手机
	public static int DEVICE_TYPE_TABLET = 2; //平板

	private String slotid;
	private int slottype;
	/**
	 * Slot height and width are Strings while devicewidth and deviceheight are ints; nothing here
	 * parses or checks them.
	 */
	private String slotheight;
	private String slotwidth;

	private String deviceid;
	private int devicetype;
	private String vendor; //设备厂商 SOC
	private String model;
	private int devicewidth;
	private int deviceheight;
	private String imei;
	private String os; //操作系统名称 Android
	private String osver; //Android 执行系统版本 8.0
	private String mac; //接入网卡的物理地址
	private int network; //接入网络类型(0=未知网络，1=未知蜂窝网络，2=2g，3=3g，4=4g，5=5g，100=wifi，101=以太网，999=新类型网络)
	private int operatortype; //网络运营商类型(1=移动，2=电信，3=联通，99=其他)

	private String softtype;
	private String softname;
	private String position;
	private String srcurl;
	private String qid;
	private String typeid;
	private String appver;
	private String ttaccid;

	/**
	 * Doubles default to 0.0, so a request without a location reads as latitude 0, longitude 0;
	 * unlike the String lat and lng in the report classes, there is no empty value.
	 */
	private double lat; //纬度
	private double lng; //经度
	/**
	 * A long whose unit this class does not fix; it is 0 if never set.
	 */
	private long coordtime; //坐标时间戳

	private String useragent; //用户代理
	/**
	 * Shares its name and type with currentcache on ToutiaoAdOvertimeReport; any int is accepted,
	 * including negative values.
	 */
	private int currentcache; //当前缓存量

	public String getSlotid() {
		return slotid;
	}

	public void setSlotid(String slotid) {
		this.slotid = slotid;
	}

	public int getSlottype() {
		return slottype;
	}

	public void setSlottype(int slottype) {
		this.slottype = slottype;
	}

	public String getSlotheight() {
		return slotheight;
	}

	public void setSlotheight(String slotheight) {
		this.slotheight = slotheight;
	}

	public String getSlotwidth() {
		return slotwidth;
	}

	public void setSlotwidth(String slotwidth) {
		this.slotwidth = slotwidth;
	}

	public String getDeviceid() {
		return deviceid;
	}

	public void setDeviceid(String deviceid) {
		this.deviceid = deviceid;
	}

	public int getDevicetype() {
		return devicetype;
	}

	public void setDevicetype(int devicetype) {
		this.devicetype = devicetype;
	}

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public int getDevicewidth() {
		return devicewidth;
	}

	public void setDevicewidth(int devicewidth) {
		this.devicewidth = devicewidth;
	}

	public int getDeviceheight() {
		return deviceheight;
	}

	public void setDeviceheight(int deviceheight) {
		this.deviceheight = deviceheight;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public String getOsver() {
		return osver;
	}

	public void setOsver(String osver) {
		this.osver = osver;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public int getNetwork() {
		return network;
	}

	public void setNetwork(int network) {
		this.network = network;
	}

	public int getOperatortype() {
		return operatortype;
	}

	public void setOperatortype(int operatortype) {
		this.operatortype = operatortype;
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

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getSrcurl() {
		return srcurl;
	}

	public void setSrcurl(String srcurl) {
		this.srcurl = srcurl;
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

	public String getAppver() {
		return appver;
	}

	public void setAppver(String appver) {
		this.appver = appver;
	}

	public String getTtaccid() {
		return ttaccid;
	}

	public void setTtaccid(String ttaccid) {
		this.ttaccid = ttaccid;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public long getCoordtime() {
		return coordtime;
	}

	public void setCoordtime(long coordtime) {
		this.coordtime = coordtime;
	}

	public String getUseragent() {
		return useragent;
	}

	public void setUseragent(String useragent) {
		this.useragent = useragent;
	}

	public int getCurrentcache() {
		return currentcache;
	}

	/**
	 * Stored as given with no range check; setters in this class return void, so calls cannot be
	 * chained.
	 */
	public void setCurrentcache(int currentcache) {
		this.currentcache = currentcache;
	}
}
