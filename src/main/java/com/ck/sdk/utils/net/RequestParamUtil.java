/*
 * Builds the requests the SDK sends to its server. Login and payment calls come back as
 * RequestBean objects carrying an action code, an endpoint URL made from CKSDK's switch URL plus a
 * Constants suffix, and named parameters. The pay-way and base requests come back as plain string
 * maps. The V1 and by-sdkName variants all delegate to getLoginRequestBean or getPayRequestBean,
 * then change the URL or add payNotifyUrl. Every builder reads from the CKSDK singleton, so its
 * context and SDK params must be set before any of these methods runs.
 */
package com.ck.sdk.utils.net;

import android.provider.Settings;
import android.text.TextUtils;

import com.ck.sdk.CKSDK;
import com.ck.sdk.Constants;
import com.ck.sdk.PayParams;
import com.ck.sdk.bean.CellInfo;
import com.ck.sdk.bean.RequestBean;
import com.ck.sdk.utils.CellLocationUtil;
import com.ck.sdk.utils.DeviceUtil;
import com.ck.sdk.utils.files.SPUtil;

import java.util.HashMap;

/**
* 
*          获取网络请求参数
*/
public class RequestParamUtil {

	/**
	 * Action codes stored on each bean so login and pay requests can be told apart: 1001 marks
	 * login and 1002 marks payment.
	 */
	private static final int ACTION_LOGIN = 1001;
	private static final int ACTION_PAY = 1002;
	
	public static RequestBean getLoginRequesBeanV1(Object obj){
		// Fixes the protocol version at "10001"; obj is passed through unchanged and sent as
		// verifyInfo.
		return getLoginRequestBean("10001", obj);
	}

	public static RequestBean getLoginRequestBean(String version, Object obj){
		RequestBean bean = new RequestBean();
		bean.setAction(ACTION_LOGIN);
		bean.setApiUrl(CKSDK.getInstance().getSdkSwichUrl()+Constants.getloginAuthSuffix());
		bean.addParam("version", version);
		bean.addParam("verifyInfo", obj);
		// Every login build prints the whole serialized request, verifyInfo included, to standard
		// output.
		System.out.println(bean.toJson());
		return bean;
	}

	//请求指定sdkname的支付参数
	public static RequestBean getPayRequesBeanBySdkName(int payType, PayParams param, String sdkName){
		// Passes null for both verifyInfo and version, so those parameters are added with null
		// values. The default pay URL is then replaced by one ending in the by-sdkName suffix, the
		// sdkName and a trailing slash.
		RequestBean bean = getPayRequestBean(null, null, param.getProductId(), payType, param.getExtension(), param.getPrice());
		bean.setApiUrl(CKSDK.getInstance().getSdkSwichUrl()+Constants.getPayParamSuffixBySdkName()+sdkName+"/");
		// payNotifyUrl is added only by the PayParams-based builders; the overload that takes
		// separate fields leaves it out.
		bean.addParam("payNotifyUrl", param.getPayNotifyUrl());
		return bean;
	}

	public static RequestBean getPayRequesBeanV1(Object obj, int payType, PayParams param){
		RequestBean bean = getPayRequestBean(obj, "10001", param.getProductId(), payType, param.getExtension(), param.getPrice());
		bean.addParam("payNotifyUrl", param.getPayNotifyUrl());
		return bean;
	}

	public static RequestBean getPayRequesBeanV1(Object obj, String productId, int payType, String extension, int price){
		return getPayRequestBean(obj, "10001", productId, payType, extension, price);
	}

	public static RequestBean getPayRequestBean(Object obj, String version, String productId, int payType, String extension, int price){
		RequestBean bean = new RequestBean();
		bean.setAction(ACTION_PAY);
		bean.setApiUrl(CKSDK.getInstance().getSdkSwichUrl()+Constants.getPayParamSuffix());
		// userId falls back to "unknow" when no USER_ID has been saved in preferences, and
		// gameOnline falls back to 0 when game_type is absent.
		bean.addParam("userId", SPUtil.getString(CKSDK.getInstance().getContext(),"USER_ID", "unknow"));
		bean.addParam("mmAppId", CKSDK.getInstance().getSDKParams().getString("AppID"));
		bean.addParam("gameOnline", SPUtil.getInt(CKSDK.getInstance().getContext(),"game_type", 0));
		bean.addParam("version", version);
		bean.addParam("price", price);
		bean.addParam("productId", productId);
		// payType is sent as a string while price stays an int, so the two numbers are serialized
		// with different types.
		bean.addParam("payType", payType + "");
		bean.addParam("verifyInfo", obj);
		bean.addParam("extension", extension);
		bean.addParam("verifyInfo", obj);
		return bean;
	}
	public static HashMap<String, String> getPayWayRequest(){
		HashMap<String, String> map = new HashMap<String,String>();
		String channelId = CKSDK.getInstance().getSDKParams().getString("CK_CHANNELID");
		// Uses only the first four characters of the carriers suffix, or null when the suffix is
		// empty or null.
		map.put("carriers", TextUtils.isEmpty(CKSDK.getInstance().getCarriersSubfix()) ? null:CKSDK.getInstance().getCarriersSubfix().substring(0, 4));
		map.put("ckappId",CKSDK.getInstance().getCKAppID()+"");
		// Joins the two app IDs with a semicolon, e.g. "123;456".
		map.put("appIds", CKSDK.getInstance().getSDKParams().getString("AppID")+";"+CKSDK.getInstance().getSDKParams().getString("ANDGAME_APPID"));
		map.put("channelId", channelId);
		map.put("version", DeviceUtil.getVersionName(CKSDK.getInstance().getContext()));
		map.put("osVersion", DeviceUtil.getMobileOSLevel());
		map.put("osVersionName", DeviceUtil.getMobileOS());
		map.put("androidId", Settings.Secure.getString(CKSDK.getInstance().getContext().getContentResolver(),Settings.Secure.ANDROID_ID));
		map.put("imei", DeviceUtil.getIMEI(CKSDK.getInstance().getContext()));
		map.put("imsi", DeviceUtil.getIMSI(CKSDK.getInstance().getContext()));
		map.put("simNO", DeviceUtil.getSIM(CKSDK.getInstance().getContext()));
		// All seven cell fields below come from this one CellInfo snapshot, so they describe the
		// same moment.
		CellInfo info = CellLocationUtil.getCellInfo(CKSDK.getInstance().getContext());
		map.put("mcc", info.getMobileCountryCode());
		map.put("mnc", info.getMobileNetworkCode());
		map.put("lac", info.getLocationAreaCode());
		map.put("ci", info.getCellId());
		map.put("sid", info.getSid());
		map.put("nid", info.getNid());
		map.put("bid", info.getBid());
		return map;
		
	}
	
	/**
	 * Minimal parameter map holding the app ID, the current channel converted to text, and the
	 * caller's url under the key "url".
	 */
	public static  HashMap<String, String> getRequestBaseMap(String url){
		HashMap<String, String> map = new HashMap<String,String>();
		map.put("ckAppId", CKSDK.getInstance().getCKAppID()+"");
		map.put("ckChannelId",CKSDK.getInstance().getCurrChannel()+"");
		map.put("url", url);
		return map;
	}
	
}
