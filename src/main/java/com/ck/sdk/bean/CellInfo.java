/*
 * Plain holder with no logic: each field stays null until its setter is called, so a reader must
 * expect null in whichever group the network left unset.
 */
package com.ck.sdk.bean;

/**
 * The serving cell: operator codes, and the GSM (lac, cell id) or CDMA (sid, nid, bid) station.
 */
public class CellInfo {
	/**
	 * Codes are kept as text, so a network code such as 00 keeps its leading zeros; country code
	 * followed by network code gives an operator code like those CarriersUtil compares.
	 */
	private String mobileCountryCode;//mcc
	private String mobileNetworkCode;//mnc
	private String locationAreaCode;//lac
	private String cellId;//ci
	private String sid;
	private String nid;
	private String bid;
	/**
	 * Expected to be gsm or cdma, telling which group of station fields is filled.
	 */
	private String signalType;//gsm, cdma

	public String getBid() {
		return bid;
	}

	public String getCellId() {
		return cellId;
	}

	public String getLocationAreaCode() {
		return locationAreaCode;
	}

	public String getMobileCountryCode() {
		return mobileCountryCode;
	}

	public String getMobileNetworkCode() {
		return mobileNetworkCode;
	}

	public String getNid() {
		return nid;
	}

	public String getSid() {
		return sid;
	}

	public void setBid(String bid) {
		this.bid = bid;
	}

	public void setCellId(String cellId) {
		this.cellId = cellId;
	}

	public void setLocationAreaCode(String locationAreaCode) {
		this.locationAreaCode = locationAreaCode;
	}

	public void setMobileCountryCode(String mobileCountryCode) {
		this.mobileCountryCode = mobileCountryCode;
	}

	public void setMobileNetworkCode(String mobileNetworkCode) {
		this.mobileNetworkCode = mobileNetworkCode;
	}

	public void setNid(String nid) {
		this.nid = nid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public void setSignalType(String signalType) {
		this.signalType = signalType;
	}
}
