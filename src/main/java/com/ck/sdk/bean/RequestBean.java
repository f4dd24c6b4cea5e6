/*
 * Collects the parameters for one SDK request and turns them into a JSON string. Callers set the
 * action and any extra parameters with addParam. toJson then adds the app, channel and action ids,
 * plus device and cell-network details read through the CKSDK context, and serializes the whole
 * map. The app and channel ids are read from the CKSDK singleton when the bean is built, so CKSDK
 * must be set up first.
 */
package com.ck.sdk.bean;

import android.provider.Settings;

import com.ck.sdk.CKSDK;
import com.ck.sdk.utils.CellLocationUtil;
import com.ck.sdk.utils.DeviceUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class RequestBean {
	/**
	 * request parameters
	 */
	private HashMap<String,Object> paramMaps = new HashMap<>();
	/**
	 * ckappid
	 */
	private int ckAppId = CKSDK.getInstance().getCKAppID();
	/**
	 * ck_channel
	 */
	private int ckChannelId = CKSDK.getInstance().getCurrChannel();


	/**
	 * Sent as the "act" parameter, converted to a string.
	 */
	private int action;

	/**
	 * Kept only for the caller; toJson never adds it to the JSON.
	 */
	private String apiUrl;

	public void addParam(String key,Object value){
		this.paramMaps.put(key, value);
	}
	
	public int getAction() {
		return action;
	}

	public String getApiUrl() {
		return apiUrl;
	}

	public int getCkAppId() {
		return ckAppId;
	}

	public int getCkChannelId() {
		return ckChannelId;
	}
	
	/**
	 * Returns null when the key was never added.
	 */
	public Object getParam(String key){
		return paramMaps.get(key);
	}

	public void setAction(int action) {
		this.action = action;
	}

	public void setApiUrl(String apiUrl) {
		this.apiUrl = apiUrl;
	}
	public void setCkAppId(int ckAppId) {
		this.ckAppId = ckAppId;
	}
	public void setCkChannelId(int ckChannelId) {
		this.ckChannelId = ckChannelId;
	}

	/**
	 * Writes into paramMaps itself, so each call refreshes the device fields and leaves them in
	 * the map afterwards.
	 */
	public String toJson() {
		paramMaps.put("ckAppId", String.valueOf(ckAppId));
		paramMaps.put("ckChannelId", String.valueOf(ckChannelId));
		paramMaps.put("act", String.valueOf(action));
		paramMaps.put("androidId", Settings.Secure.getString(CKSDK.getInstance().getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
		paramMaps.put("imei", DeviceUtil.getIMEI(CKSDK.getInstance().getContext()));
		paramMaps.put("imsi", DeviceUtil.getIMSI(CKSDK.getInstance().getContext()));
		paramMaps.put("simNo", DeviceUtil.getSIM(CKSDK.getInstance().getContext()));
		paramMaps.put("phone_model", DeviceUtil.getMobileModel());
		paramMaps.put("osVersion", DeviceUtil.getMobileOSLevel());
		paramMaps.put("osVersionName", DeviceUtil.getMobileOS());
		// The cell fields are added as the getters return them, not converted to strings like the
		// ids above.
		CellInfo cellInfo = CellLocationUtil.getCellInfo(CKSDK.getInstance().getContext());
		paramMaps.put("mcc", cellInfo.getMobileCountryCode());
		paramMaps.put("mnc", cellInfo.getMobileNetworkCode());
		paramMaps.put("lac", cellInfo.getLocationAreaCode());
		paramMaps.put("ci", cellInfo.getCellId());
		paramMaps.put("sid", cellInfo.getSid());
		paramMaps.put("nid", cellInfo.getNid());
		paramMaps.put("bid", cellInfo.getBid());
		return new JSONObject(paramMaps).toString();
	}
}
