/*
 * Sends HTTP POST requests and turns the reply into either a JSONObject or an int status where 0
 * marks success and -1 failure. Bodies built from a RequestBean or a caller string go through
 * HttpURLConnection, which setHttpURLConnection configures and connects before the body is
 * written. Key-value maps go through an Apache HttpClient as a UTF-8 form body, and getHttpClient
 * adds a proxy when isCmwapNet sees a cmwap network. Every public method first checks the URL with
 * isUrlCorrect and returns null or -1 when it fails. Both paths share the same connect and read
 * timeouts.
 */
package com.ck.sdk.utils.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ck.sdk.bean.RequestBean;
import com.ck.sdk.utils.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpPostUtil {

	private final static String TAG = HttpPostUtil.class.getSimpleName();

	/**
	 * Read timeout of 6000 ms, used as the read timeout on HttpURLConnection and as SO_TIMEOUT on
	 * the HttpClient.
	 */
	private final static int SOCKET_TIME_OUT = 1000 * 6;

	/**
	 * Connect timeout of 10000 ms, applied on both the HttpURLConnection and the HttpClient path.
	 */
	private final static int CONNECTION_TIME_OUT = 1000 * 10;

	/**
	 * Proxy host, used together with port 80 below only when isCmwapNet returns true.
	 */
	public final static String CmwapNet_IP = "10.0.0.172";

	public final static int CmwapNet_Port = 80;

	/**
	 * A value callers can pass as contentType to the four-argument doHttpPostReturnStatus.
	 */
	public final static String Content_Type_XML = "application/xml; charset=UTF-8";

	/**
	 * Posts requestBean.toJson() to requestBean.getApiUrl(). A 200 reply is parsed and returned;
	 * any other code gives resultCode -1 with a server-error errMsg; an unparsable body gives
	 * resultCode -1 with a parse-error errMsg; a bad URL or an IO failure gives null.
	 */
	public static JSONObject doHttpPostReturnJsonObject(Context context, RequestBean requestBean) {
		if (!isUrlCorrect(requestBean.getApiUrl())) {
			return null;
		}

		StringBuilder builder = new StringBuilder();
		HttpURLConnection uRLConnection;
		try {
			URL url = new URL(requestBean.getApiUrl());
			HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
			setHttpURLConnection(httpURLConnection);
			// The body is written and closed before getResponseCode is called, because once the
			// response is read the output stream can no longer be obtained. The writer uses the
			// platform default charset.
			OutputStreamWriter out = new OutputStreamWriter(httpURLConnection.getOutputStream());
			String data = requestBean.toJson();
			LogUtil.iT("请求data", data);
			out.write(data);
			out.flush();
			out.close();
			uRLConnection = httpURLConnection;
			LogUtil.iT("uRLConnection.getResponseCode()", uRLConnection.getResponseCode());
			if (HttpURLConnection.HTTP_OK == uRLConnection.getResponseCode()) {
				InputStreamReader responseReader = new InputStreamReader(uRLConnection.getInputStream());
				BufferedReader aReader = new BufferedReader(responseReader, 2048);
				// readLine drops line terminators, so a body of {"a":<newline>1} is joined as
				// {"a":1}, which is still valid JSON.
				String line = aReader.readLine();
				while (line != null) {
					builder.append(line);
					line = aReader.readLine();
				}
				// A body that is not a JSON object, such as an empty reply or an HTML page, throws
				// here and is turned into the parse-error object below instead of null.
				JSONObject responseJSON = new JSONObject(builder.toString());
				LogUtil.iT("responseJSON", responseJSON.toString());
				return responseJSON;
			} else {
				JSONObject serviceFailJSON = new JSONObject();
				serviceFailJSON.put("resultCode", -1);
				serviceFailJSON.put("errMsg", "服务器异常");
				return serviceFailJSON;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// The inner try is needed because JSONObject.put declares JSONException; if it fails,
			// control falls through to the final return null.
			try {
				JSONObject serviceFailJSON = new JSONObject();
				serviceFailJSON.put("resultCode", -1);
				serviceFailJSON.put("errMsg", "数据解析异常");
				return serviceFailJSON;
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Sends the map as a form body through HttpClient. Only a 200 reply with a parsable body
	 * yields a JSONObject. A non-200 code, an unparsable body or an IO failure all return null,
	 * with no error object.
	 */
	public static JSONObject doHttpPostReturnJsonObject(Context context, String url, HashMap<String, String> requestParam) {
		if (!isUrlCorrect(url)) {
			return null;
		}
		LogUtil.iT("doHttpPostReturnJsonObject.requestParam", String.valueOf(requestParam));
		HttpClient client = getHttpClient(context);
		HttpEntity entity;
		HttpResponse responseEntity;
		StringBuilder builder = new StringBuilder();
		HttpPost post = new HttpPost(url);
		List<BasicNameValuePair> data = new ArrayList<BasicNameValuePair>();
		// A null map leaves the list empty, which is handled the same way as an empty map.
		if (null != requestParam) {
			for (Map.Entry<String, String> entey : requestParam.entrySet()) {
				data.add(new BasicNameValuePair(entey.getKey(), entey.getValue()));
			}
		}
		InputStreamReader responseReader = null;
		BufferedReader aReader = null;
		try {
			// With no pairs, no entity is set, so the POST goes out with an empty body.
			if (0 != data.size()) {
				// Form-encodes the pairs as UTF-8, so a map {"a":"x y"} is sent as a=x+y.
				UrlEncodedFormEntity uentity = new UrlEncodedFormEntity(data, "UTF-8");
				entity = uentity;
				post.setEntity(entity);
			}
			responseEntity = client.execute(post);
			if (HttpStatus.SC_OK == responseEntity.getStatusLine().getStatusCode()) {
				responseReader = new InputStreamReader(responseEntity.getEntity().getContent());
				aReader = new BufferedReader(responseReader, 2048);
				String line = aReader.readLine();
				while (line != null) {
					builder.append(line);
					line = aReader.readLine();
				}
				try {
					JSONObject responseJSON = new JSONObject(builder.toString());
					LogUtil.iT("doHttpPostReturnJsonObject.responseJSON", responseJSON.toString());
					return responseJSON;
				} catch (JSONException e) {
					// A parse failure only prints the stack trace, then runs the finally block and
					// reaches the final return null.
					e.printStackTrace();
				}
			} else {
				return null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The readers are still null when the status was not 200 or execute failed, hence the
			// null checks.
			try {
				if (null != responseReader)
					responseReader.close();
				if (null != aReader)
					aReader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Like the RequestBean variant, but it posts a caller-built string.
	 */
	public static JSONObject doHttpPostReturnJsonObjects(Context context, String url, String postData) {

		// Failures here use the key errormsg rather than errMsg, so callers must read the key that
		// matches the method they call.
		if (!isUrlCorrect(url)) {
			return null;
		}
		StringBuilder builder = new StringBuilder();
		HttpURLConnection uRLConnection;
		InputStreamReader responseReader = null;
		BufferedReader aReader = null;
		try {
			URL _URL = new URL(url);
			HttpURLConnection httpURLConnection = (HttpURLConnection) _URL.openConnection();
			setHttpURLConnection(httpURLConnection);
			OutputStreamWriter out = new OutputStreamWriter(httpURLConnection.getOutputStream());
			out.write(postData);
			out.flush();
			out.close();
			uRLConnection = httpURLConnection;
			LogUtil.iT("uRLConnection.getResponseCode()", uRLConnection.getResponseCode());
			if (HttpURLConnection.HTTP_OK == uRLConnection.getResponseCode()) {
				responseReader = new InputStreamReader(uRLConnection.getInputStream());
				aReader = new BufferedReader(responseReader, 2048);
				String line = aReader.readLine();
				while (line != null) {
					builder.append(line);
					line = aReader.readLine();
				}
				JSONObject responseJSON = new JSONObject(builder.toString());
				LogUtil.iT("responseJSON", responseJSON.toString());
				// The connection is disconnected only after a successful parse; the other exits
				// leave it to the stream cleanup in finally.
				httpURLConnection.disconnect();
				return responseJSON;
			} else {
				JSONObject serviceFailJSON = new JSONObject();
				serviceFailJSON.put("resultCode", -1);
				serviceFailJSON.put("errormsg", "服务器异常");
				return serviceFailJSON;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			try {
				JSONObject json = new JSONObject();
				json.put("resultCode", -1);
				json.put("errormsg", "数据解析异常");
				return json;
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (null != responseReader) {
					responseReader.close();
				}
				if (null != aReader) {
					aReader.close();
				}
				if (null != responseReader) {
					responseReader.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * 
	 * @param context
	 * @param url
	 * @param postData
	 *            注意postData的编码问题
	 * @return
	 */
	public static int doHttpPostReturnStatus(Context context, String url, String postData) {
		// Only the status code is checked and the body is never read. A 200 gives 0; any other
		// code, a bad URL or an IO failure gives -1, so for example 201 or 204 also yields -1.
		try {
			if (!isUrlCorrect(url)) {
				return -1;
			}
			HttpURLConnection uRLConnection;
			URL _URL = new URL(url);
			HttpURLConnection httpURLConnection = (HttpURLConnection) _URL.openConnection();
			setHttpURLConnection(httpURLConnection);
			// The writer encodes postData with the platform default charset, while
			// setHttpURLConnection declares UTF-8 in the Content-Type header.
			OutputStreamWriter out = new OutputStreamWriter(httpURLConnection.getOutputStream());
			out.write(postData);
			out.flush();
			out.close();
			uRLConnection = httpURLConnection;
			LogUtil.iT("uRLConnection.getResponseCode()", uRLConnection.getResponseCode());
			if (HttpURLConnection.HTTP_OK == uRLConnection.getResponseCode()) {
				httpURLConnection.disconnect();
				return 0;
			} else {
				httpURLConnection.disconnect();
				return -1;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * 
	 * @param context
	 * @param url
	 * @param postData
	 *            注意postData的编码问题
	 * @return
	 */
	public static int doHttpPostReturnStatus(Context context, String url, String postData, String contentType) {
		try {
			if (!isUrlCorrect(url)) {
				return -1;
			}
			HttpURLConnection uRLConnection;
			URL _URL = new URL(url);
			HttpURLConnection httpURLConnection = (HttpURLConnection) _URL.openConnection();
			setHttpURLConnection(httpURLConnection, contentType);
			OutputStreamWriter out = new OutputStreamWriter(httpURLConnection.getOutputStream());
			out.write(postData);
			out.flush();
			out.close();
			uRLConnection = httpURLConnection;
			// Logs the whole request body after it has been sent.
			LogUtil.iT("data", postData);
			LogUtil.iT("uRLConnection.getResponseCode()", uRLConnection.getResponseCode());
			if (HttpURLConnection.HTTP_OK == uRLConnection.getResponseCode()) {
				httpURLConnection.disconnect();
				return 0;
			} else {
				httpURLConnection.disconnect();
				return -1;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Sends the map as a UTF-8 form body and never reads the response body, only its status line.
	 */
	public static int doHttpPostReturnStatus(Context context, String url, HashMap<String, String> requestParam) {
		if (!isUrlCorrect(url)) {
			return -1;
		}
		HttpClient client = getHttpClient(context);
		HttpEntity entity;
		HttpResponse responseEntity;
		HttpPost post = new HttpPost(url);
		List<BasicNameValuePair> data = new ArrayList<BasicNameValuePair>();
		if (null != requestParam) {
			for (String key : requestParam.keySet()) {
				data.add(new BasicNameValuePair(key, requestParam.get(key)));
			}
		}
		try {
			if (0 != data.size()) {
				UrlEncodedFormEntity uentity = new UrlEncodedFormEntity(data, "UTF-8");
				entity = uentity;
				post.setEntity(entity);
			}
			responseEntity = client.execute(post);
			LogUtil.iT("getStatusCode()", responseEntity.getStatusLine().getStatusCode() + "");
			// Every status except 400 counts as success, so 200, 404 and 500 all return 0; only a
			// 400 reply or an IO failure returns -1.
			if (HttpStatus.SC_BAD_REQUEST != responseEntity.getStatusLine().getStatusCode()) {
				return 0;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;
	}

	private static boolean isUrlCorrect(String apiUrl) {
		return null != apiUrl && apiUrl.startsWith("http");
	}

	/**
	 * Both the connect timeout and SOCKET_TIME_OUT are set on this client.
	 */
	private static DefaultHttpClient getHttpClient(Context context) {
		// A new client is built on every call, so no connections or settings are shared between
		// requests.
		DefaultHttpClient client = new DefaultHttpClient();
		client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECTION_TIME_OUT);
		client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, SOCKET_TIME_OUT);
		if (isCmwapNet(context)) {
			// 如果处于CMWAP网络下，需要开启代理等特殊处理
			HttpHost proxy = new HttpHost(CmwapNet_IP, CmwapNet_Port);
			// The proxy applies to every request this client executes.
			client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		}
		return client;
	}

	/**
	 * Sets up a POST with JSON Accept and Content-Type headers, then connects. Every request
	 * property must be set before connect(), because properties cannot be changed once the
	 * connection is open. Redirects are not followed, so a 3xx reply reaches callers as a non-200
	 * code. Exceptions here are only printed and do not reach the caller.
	 */
	private static void setHttpURLConnection(HttpURLConnection conn) {
		try {
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(CONNECTION_TIME_OUT);
			conn.setReadTimeout(SOCKET_TIME_OUT);
			conn.setUseCaches(false);
			conn.setInstanceFollowRedirects(false);
			conn.setRequestProperty("Accept", "application/json;charset=UTF-8");
			conn.setRequestProperty("Pragma", "no-cache");
			conn.setRequestProperty("Cache-Control", "no-cache");
			conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			conn.connect();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void setHttpURLConnection(HttpURLConnection conn, String contentType) {
		try {
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(CONNECTION_TIME_OUT);
			conn.setReadTimeout(SOCKET_TIME_OUT);
			conn.setUseCaches(false);
			conn.setInstanceFollowRedirects(false);
			conn.setRequestProperty("Accept", "*/*");
			conn.setRequestProperty("Pragma", "no-cache");
			conn.setRequestProperty("Cache-Control", "no-cache");
			conn.addRequestProperty("Content-Type", contentType);
			conn.connect();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only when the active network's extra info equals cmwap, ignoring case. With no
	 * active network or no extra info, the comparison fails and no proxy is used.
	 */
	private static boolean isCmwapNet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		String extraInfo = (networkInfo != null && networkInfo.getExtraInfo() != null) ? networkInfo.getExtraInfo().toLowerCase() : "";
		return extraInfo.equalsIgnoreCase("cmwap");
	}
}
