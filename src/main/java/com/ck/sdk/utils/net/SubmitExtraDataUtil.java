/*
 * Reports a player's role data to the server in the background. submitExtraData builds a JSON body
 * with a version object and a role object whose fields use single-letter keys, then posts it from
 * a new thread. The call returns at once and gives the caller no result.
 */
package com.ck.sdk.utils.net;

import com.ck.sdk.CKSDK;
import com.ck.sdk.bean.UserExtraData;
import com.ck.sdk.utils.DeviceUtil;
import com.ck.sdk.utils.LogUtil;
import com.ck.sdk.utils.files.SPUtil;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * 
 * 		统计接口
 *
 */
public class SubmitExtraDataUtil {
	
	
	/**
	 *   统计接口
	 * @param data 角色数据
	 */
	public static void  submitExtraData(final UserExtraData data){
		// The URL is resolved on the calling thread, so the switch URL in effect at call time is
		// used even if it changes before the thread runs.
		final String url = CKSDK.getInstance().getSdkSwichUrl()+"/ck/user/app/10/0/0";
		Thread submitExtraDataThread = new Thread(){
			
			@Override
			public void run() {
				
				JSONObject json = new JSONObject();
				try {
					JSONObject rolejson = new JSONObject();
					rolejson.put("a", CKSDK.getInstance().getCKAppID());
					rolejson.put("b", CKSDK.getInstance().getCurrChannel());
					rolejson.put("c",SPUtil.getString(CKSDK.getInstance().getContext(),"USER_ID", "unknow"));
					rolejson.put("d", data.getRoleID());
					rolejson.put("e", DeviceUtil.getIMEI(CKSDK.getInstance().getContext()));
					rolejson.put("f", data.getRoleName());
					rolejson.put("g", data.getServerID());
					rolejson.put("h", data.getServerName());
					rolejson.put("i", data.getRoleLevel());

					JSONObject jsonver = new JSONObject();
					jsonver.put("a", "1.1.0");
					json.put("version", jsonver);
					json.put("role", rolejson);
					LogUtil.iT("submitExtraData",json.toString());

				} catch (JSONException e) {
					// A JSON failure is only printed; the post below still runs with whatever
					// fields were added before the exception.
					e.printStackTrace();
				}
				
				
				// The response returned by the post is ignored.
				HttpPostUtil.doHttpPostReturnJsonObjects(CKSDK.getInstance().getContext(), url, json.toString());
				
			}
		};
		
		submitExtraDataThread.start();
				
	}

}
