/*
 * Holds one login's credentials and identity fields and persists them as a single preference
 * string: save writes the fields as JSON, encodes it as UTF-8 and stores it Base64-encoded under
 * kt_sso_login_user, and load reverses those steps into a new object.
 */
package com.elmetia.login;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.PreferenceUtil;

import org.json.JSONObject;

/**
 * 内部对象，用于单点登录
 */
public class LoginEvent {
	public int loginType;
	
	public String username;
	public String password;
	
	public String snsType;
	public String snsUserId;
		
	public String gameUserId;
	public String nickname;
	
	public String phone;
	public String countryCode;
	
	public LoginEvent(){}
	 
	/**
	 * Returns null when nothing is stored or when decoding or JSON parsing throws, after logging
	 * the error. Keys missing from the JSON come back as 0 for loginType and as an empty string
	 * for the text fields.
	 */
	public static final LoginEvent load(Context context){
		try{
			String content = PreferenceUtil.getPreferences(context).getString("kt_sso_login_user",null);
			if(TextUtils.isEmpty(content) == false){
				byte[] data = Base64.decode(content, Base64.DEFAULT);
				content = new String(data,"utf-8");
				JSONObject json = new JSONObject(content);
				LoginEvent event = new LoginEvent();
				event.loginType = json.optInt("loginType");
				event.username = json.optString("username");
				event.password = json.optString("password");
				event.snsType = json.optString("snsType");
				event.snsUserId = json.optString("snsUserId");
				event.gameUserId = json.optString("gameUserId");
				event.nickname = json.optString("nickname");
				event.phone = json.optString("phone");
				event.countryCode = json.optString("countryCode");
				return event;
			}
		}catch(Exception e){
			KTLog.e(LoginEvent.class.getSimpleName(),"",e);
		}
		return null;
	}
	
	public final void save(Context context){
		try{
			// org.json's put drops a key whose value is null, so a field saved as null is absent
			// from the JSON and reads back from load as "".
			JSONObject json = new JSONObject();
			json.put("loginType", loginType);
			json.put("username", username);
			json.put("password", password);
			json.put("snsType", snsType);
			json.put("snsUserId", snsUserId);
			json.put("gameUserId", gameUserId);
			json.put("nickname", nickname);
			json.put("phone", phone);
			json.put("countryCode", countryCode);
			String content = json.toString();
			byte[] data = content.getBytes("utf-8");
			data = Base64.encodeToString(data, Base64.DEFAULT).getBytes();
			PreferenceUtil.putString(context, "kt_sso_login_user", new String(data));
		}catch(Exception e){
			KTLog.e(LoginEvent.class.getSimpleName(),"",e);
		}
	}
}
