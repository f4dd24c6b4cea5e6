/*
 * Gives channel adapters a shared abstract base: each ICKSDK entry point is an empty method to
 * override, and the helpers below turn login and payment outcomes into calls on the CKSDK
 * singleton. Login goes through loginToCKServer, which builds a RequestBean and runs
 * LoginHttpAsyncTask. That task's onPostExecute stores the returned uid and reports either a
 * LoginResult or a failure with code 5. The two order tasks post a request, flatten the JSON
 * result into a map and pass it to parseOrderInfo or parseOrderInfoRequestMap, which subclasses
 * override. Order failures are reported with code 11.
 */
package com.ck.sdk.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.ck.sdk.CKSDK;
import com.ck.sdk.LoginResult;
import com.ck.sdk.PayParams;
import com.ck.sdk.PayResult;
import com.ck.sdk.SDKParams;
import com.ck.sdk.bean.RequestBean;
import com.ck.sdk.bean.UserExtraData;
import com.ck.sdk.database.CkEventTool;
import com.ck.sdk.interfaces.ExitIAPListener;
import com.ck.sdk.interfaces.ICKSDK;
import com.ck.sdk.plugin.CKStat;
import com.ck.sdk.utils.CommonUtil;
import com.ck.sdk.utils.files.SPUtil;
import com.ck.sdk.utils.net.HttpAsyncTask;
import com.ck.sdk.utils.net.HttpAsyncTaskMapRequest;
import com.ck.sdk.utils.net.RequestParamUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CKSDKAdapter implements ICKSDK {

	@Override
	public void initSDK(Activity activity, SDKParams sdkParams,JSONObject jsonObject) {

	}

	@Override
	public void pay(PayParams params) {

	}

	@Override
	public void login() {

	}

	@Override
	public void exit(ExitIAPListener listener) {

	}

	@Override
	public void moreGame() {

	}

	@Override
	public void submitExtraData(UserExtraData userExtraData) {

	}


	protected void onLoginFail(String s) {
		// A null message is replaced by a default text, but an empty string is passed through
		// unchanged.
		CKSDK.getInstance().onResult(5,s == null ? "登录失败" : s);
	}

	protected void onPayFail(String s) {
		// Unlike onLoginFail, a null message is forwarded as it is.
		CKSDK.getInstance().onResult(11,s);
	}

	protected void onCKPayFail(PayParams payParams, String s, String s1) {
		// A null or empty pay SDK is set to 141 on the caller's own PayParams, so any later reads
		// of that object also see the filled value.
		if(TextUtils.isEmpty(payParams.getPaySdk())){
			payParams.setPaySdk(Integer.toString(141));
		}
		CkEventTool.setPayFail(payParams.getPaySdk(),s,s1);
		// Both s and s1 are recorded in the event, but only s1 reaches the listener.
		onPayFail(s1);
	}

	protected void onPaySuccess(final PayParams payParams) {
		if(TextUtils.isEmpty(payParams.getPaySdk())){
			payParams.setPaySdk(Integer.toString(141));
		}
		// The product id must parse as a long here and the pay SDK as an int below. If either
		// fails, a NumberFormatException is thrown before the result is handed to the listener.
		CkEventTool.setPaySuccess(payParams.getPaySdk(),Long.parseLong(payParams.getProductId()),1);
		PayResult payResult;
		payResult = new PayResult();
		payResult.setProductID(payParams.getProductId());
		payResult.setPaySdkType(Integer.parseInt(payParams.getPaySdk()));
		payResult.setPrice(payParams.getPrice());
		payResult.setProductName(payParams.getProductName());

		// The listener call goes through runOnMainThread, while the stat call below runs directly
		// on the calling thread.
		CKSDK.getInstance().runOnMainThread(new Runnable() {

			@Override
			public void run() {
				CKSDK.getInstance().onPayResult(payResult);
			}
		});

		CKStat.getInstance().paySucess(payParams);
	}

	protected void loginToCKServer(final JSONObject jsonObject, Context context) {
		// Builds the request with the V1 builder from the JSON alone, while the overload below
		// also passes a statistics SDK name.
		RequestBean requestBean = RequestParamUtil.getLoginRequesBeanV1(jsonObject);
		new LoginHttpAsyncTask(context).execute(requestBean);
	}

	protected void loginToCKServer(final JSONObject jsonObject, Context context, String statisticsSdk) {
		RequestBean requestBean = RequestParamUtil.getLoginRequestBean(statisticsSdk,jsonObject);
		new LoginHttpAsyncTask(context).execute(requestBean);
	}

	/**
	 * 登录ck服务器
	 */
	public class LoginHttpAsyncTask extends HttpAsyncTask<JSONObject> {

		private Context context;

		public LoginHttpAsyncTask(Context context) {
			super(context);
			this.context = context;
		}

		@Override
		protected void onPostExecute(JSONObject s) {
			super.onPostExecute(s);

			// A null response counts as a network failure. A negative resultCode shows errMsg and
			// reports it with code 5.
			if (s == null) {
				Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();
				CKSDK.getInstance().onResult(5 , "网络异常");
			} else {
				try {
					int resultCode = s.getInt("resultCode");
					if (resultCode < 0) {
						String message = s.getString("errMsg");
						Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
						CKSDK.getInstance().onResult(5 , message);
					} else {
						JSONObject jsonObject = s.getJSONObject("result");
						// optString turns missing uid or token keys into empty strings rather than
						// errors, so a login can succeed with an empty uid.
						String uid = jsonObject.optString("uid");
						String token = jsonObject.optString("token");
						//uid:客户端记录
						SPUtil.setString(context, "USER_ID", uid);
						//渠道类型:登录渠道
						//token:统一登录接口返回的token
						//客户端记录
						LoginResult loginResult = new LoginResult(uid + "", CKSDK.getInstance().getCurrChannel() + "", token, CKSDK.getInstance().getCKAppID() + "");
						// By this point the uid is already stored under USER_ID. The channel and
						// app id are read from CKSDK now and turned into strings by concatenation.
						CKSDK.getInstance().onLoginResult(loginResult);
					}

				} catch (JSONException e) {
					// A missing resultCode, errMsg or result key throws here and is reported with
					// code 5.
					CKSDK.getInstance().onResult(5 , "数据解析异常");
					e.printStackTrace();
				}

			}
		}
	}
	/**
	 * Subclasses override this hook to act on an order returned to GetOrderHttpAsyncTaskWithMap.
	 * It receives the original request map and the flattened result.
	 */
	public void parseOrderInfoRequestMap(HashMap<String,String> requestData, HashMap<String,String> responseData){

	};
	/**
	 * Subclasses override this hook for orders returned to GetOrderHttpAsyncTask. It receives the
	 * original RequestBean and the flattened result.
	 */
	public void parseOrderInfo(RequestBean requestBean,HashMap<String,String> responseData){

	};
	protected class GetOrderHttpAsyncTaskWithMap extends HttpAsyncTaskMapRequest<JSONObject> {
		HashMap<String,String> requestMap;
		public GetOrderHttpAsyncTaskWithMap(Context context, HashMap<String,String> requestMap) {
			super(context, true, true);
			this.requestMap = requestMap;
		}

		@Override
		protected void onPostExecute(JSONObject s) {

			super.onPostExecute(s);
			if (s == null) {
				CKSDK.getInstance().onResult(11,"网络异常");
			} else {
				try {
					int resultCode = s.getInt("resultCode");
					if (resultCode < 0) {
						String message = s.getString("errMsg");
						Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
						// The server's errMsg is only shown as a toast, and the listener gets a
						// fixed message with code 11.
						CKSDK.getInstance().onResult(11,"获取订单失败");
					} else {
						JSONObject jsonObject = s.getJSONObject("result");

						// The request map kept from the constructor is passed back with the reply,
						// so the hook can match the reply to its request.
						parseOrderInfoRequestMap(requestMap,CommonUtil.parseJSON2Map(jsonObject,new HashMap<String,String>()));

					}

				} catch (JSONException e) {
					CKSDK.getInstance().onResult(11,"订单解析异常");
					e.printStackTrace();
				}

			}

		}

	};
	public class GetOrderHttpAsyncTask extends HttpAsyncTask<JSONObject> {
		RequestBean requestBean;
		public GetOrderHttpAsyncTask(Context context, RequestBean requestBean) {
			super(context, true, true);
			this.requestBean = requestBean;
		}

		@Override
		protected void onPostExecute(JSONObject s) {

			super.onPostExecute(s);
			if (s == null) {
				CKSDK.getInstance().onResult(11,"网络异常");
			} else {
				try {
					int resultCode = s.getInt("resultCode");
					if (resultCode < 0) {
						String message = s.getString("errMsg");
						Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
						CKSDK.getInstance().onResult(11,"获取订单失败");
					} else {
						JSONObject jsonObject = s.getJSONObject("result");

						// The RequestBean kept from the constructor is handed back together with
						// the result map.
						parseOrderInfo(requestBean,CommonUtil.parseJSON2Map(jsonObject,new HashMap<String,String>()));

					}

				} catch (JSONException e) {
					CKSDK.getInstance().onResult(11,"订单解析异常");
					e.printStackTrace();
				}

			}

		}

	};

}
