/*
 * Performs blocking HTTP GET requests with Apache HttpClient and returns the body as a string or
 * as a parsed JSON object. Each call builds a fresh client with fixed timeouts and, on a cmwap
 * access point, a fixed proxy. Query parameters are encoded from a map and appended to the URL.
 * Errors are logged and reported as a null result, and the calls must run off the main thread.
 * getContentCharSet reads the charset from an entity's Content-Type header.
 */
package com.ck.sdk.utils.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ParseException;
import android.text.TextUtils;

import com.ck.sdk.utils.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpGetUtil {


	/**
	 * In milliseconds; both the connection timeout and SOCKET_TIME_OUT are applied to the
	 * client.
	 */
	private static final int CONNECTION_TIME_OUT = 10000;

	/**
	 * Read timeout in milliseconds, shorter than the connect timeout.
	 */
	private static final int SOCKET_TIME_OUT = 6000;

	private static final String TAG = HttpPostUtil.class.getSimpleName();
	
	
	/**
	 * Proxy address and port, used only when isCmwapNet reports a cmwap access point.
	 */
	public static final String CmwapNet_IP = "10.0.0.172";
	public static final int CmwapNet_Port = 80;

	/**
	 * A new client is made for each call, so no connection state is shared between requests.
	 */
	private static DefaultHttpClient getHttpClient(Context mContext) {
		DefaultHttpClient httpClient = new DefaultHttpClient(); // 阻塞式httpjar包
		HttpParams params = httpClient.getParams();
		params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECTION_TIME_OUT);
		params.setParameter(CoreConnectionPNames.SO_TIMEOUT, SOCKET_TIME_OUT);

		//处理wap
		boolean isWap = isCmwapNet(mContext);
		if (isWap) {
			httpClient.getParams().setParameter(
					ConnRoutePNames.DEFAULT_PROXY, 
					new HttpHost(CmwapNet_IP, CmwapNet_Port));
		}
		return httpClient;
	}
	
	private static boolean isCmwapNet(Context context) {
		boolean bResult = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		String apn = "";
		// With no active network, or one without extra info, apn stays empty and the result is
		// false.
		if (networkInfo != null && networkInfo.getExtraInfo() != null) {
			apn = networkInfo.getExtraInfo().toLowerCase();
		}
		if (apn.equalsIgnoreCase("cmwap")) {
			bResult = true;
		}
		return bResult;
	}
	
	public static String doHttpGetReturnContentString(Context mContext,String url,HashMap<String, String> content) {
		DefaultHttpClient httpclient = getHttpClient(mContext);
		InputStreamReader isr = null;
		BufferedReader rd = null;
		HttpResponse r_response;
		StringBuilder builder = new StringBuilder();
		String paramsStr = url;
		LogUtil.iT("url", url);
		// Example: {a=1, b=2} gives url?a=1&b=2 or url?b=2&a=1, since HashMap order is not
		// insertion order. An empty map still appends "?", and a null map leaves url unchanged.
		if (content != null) {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> entry : content.entrySet()) {
				if (sb.length() != 0) sb.append('&');
				sb.append(Utils.encode(entry.getKey())).append('=').append(Utils.encode(entry.getValue()));
			}
			paramsStr  = sb.toString();
			paramsStr = url + "?" + paramsStr;
		}
		try {
			HttpGet r_request = new HttpGet(paramsStr);
			LogUtil.iT("get拼接后地址", paramsStr);

			r_response = httpclient.execute(r_request);
			// Only a 200 response returns a body; any other status falls through to null.
			if (HttpStatus.SC_OK == r_response.getStatusLine().getStatusCode()) {
				isr = new InputStreamReader(r_response.getEntity().getContent());
				rd = new BufferedReader(isr, 2048);
				String line = rd.readLine();
				// readLine drops line breaks, so a multi-line body comes back joined into one
				// line.
				while (line != null) {
					builder.append(line);
					line = rd.readLine();
				}
				
				LogUtil.iT("builder.toString()", builder.toString());
				return builder.toString();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			// Close errors are only logged, so they never replace the value already chosen for
			// return.
			try {
				if(isr != null){
				    isr.close();
				}
				if(rd != null){
					rd.close();
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}

		return null;
	}
	
	public static JSONObject doHttpGetReturnJsonObject(Context mContext,String url,HashMap<String, String> content) {
		DefaultHttpClient httpclient = getHttpClient(mContext);
		InputStreamReader isr = null;
		BufferedReader rd = null;
		HttpResponse r_response;
		StringBuilder builder = new StringBuilder();
		String paramsStr = url;
		LogUtil.iT("360登录url", url);
		if (content != null) {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> entry : content.entrySet()) {
				if (sb.length() != 0) sb.append('&');
				sb.append(Utils.encode(entry.getKey())).append('=').append(Utils.encode(entry.getValue()));
			}
			paramsStr  = sb.toString();
			paramsStr = url + "?" + paramsStr;
		}
		try {
			HttpGet r_request = new HttpGet(paramsStr);
			LogUtil.iT("360登录get拼接后地址", paramsStr);

			r_response = httpclient.execute(r_request);
			// Unlike doHttpGetReturnContentString, this reads the body before the status check, so
			// an error body is read in full and then discarded.
			isr = new InputStreamReader(r_response.getEntity().getContent());
			rd = new BufferedReader(isr, 2048);
			String line = rd.readLine();
			while (line != null) {
				builder.append(line);
				line = rd.readLine();
			}
			// A non-200 status and a body that is not a JSON object both end in null.
			if (HttpStatus.SC_OK == r_response.getStatusLine().getStatusCode()) {
				try {
					LogUtil.iT("builder.toString()", builder.toString());

					JSONObject responseJSON = new JSONObject(builder.toString());
					LogUtil.iT("360_responseJSON", responseJSON.toString());
					return responseJSON;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				if(isr != null){
				    isr.close();
				}
				if(rd != null){
					rd.close();
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Example: "text/html; charset=GBK" gives "GBK", while "application/json" with no charset, or
	 * no Content-Type at all, gives UTF-8. Only the charset parameter of the first header element
	 * is read. A null entity throws IllegalArgumentException.
	 */
	public static String getContentCharSet(final HttpEntity entity) throws ParseException {
		if (entity == null) {
			throw new IllegalArgumentException("HTTP entity may not be null");
		}
		String charset = null;
		if (entity.getContentType() != null) {
			HeaderElement values[] = entity.getContentType().getElements();
			if (values.length > 0) {
				NameValuePair param = values[0].getParameterByName("charset");
				if (param != null) {
					charset = param.getValue();
				}
			}
		}
		if(TextUtils.isEmpty(charset)){
			charset = HTTP.UTF_8;
		}
		return charset;
	}
}
