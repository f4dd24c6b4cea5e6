/*
 * Sends blocking HTTP GET and form-encoded POST requests over HttpURLConnection and returns the
 * response body as one string. The Map overloads copy each entry into a NameValuePair list and
 * pass it to the List overloads. Those encode the pairs as UTF-8, read the body line by line, and
 * return null whenever an exception is thrown. On both success and failure, the connection is
 * disconnected and the reader closed in finally.
 */
package com.ck.sdk.utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/***
 * http工具库 HTTPUrlConnection
 * 
 */
public class CKHttpUtils {

	/**
	 * Pairs follow the map's own iteration order. A null map yields an empty list, which the List
	 * overload encodes as an empty query.
	 */
	public static String httpGet(String path, Map<String, String> params) {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		if(params!=null) {
			for (String key : params.keySet()) {
				String value = params.get(key);
				list.add(new BasicNameValuePair(key, value));
			}
		}
		return httpGet(path, list);
	}

	/***
	 * 通过GET请求方式提交
	 * 
	 * @param path
	 *            请求路径
	 * @param params
	 *            参数名:参数值
	 * @return 成功的返回消息，失败时为null
	 */
	public static String httpGet(String path, List<NameValuePair> params) {
		String value = "";
		if(params!=null) {
			value = URLEncodedUtils.format(params, "UTF-8");
		}
		// The '?' is always appended, so null or empty params still send a path ending in '?'.
		path += "?" + value;
		HttpURLConnection conn = null;
		BufferedReader br = null;
		InputStreamReader isr = null;
		String result = null;
		try {
			conn = (HttpURLConnection) new URL(path).openConnection();
			isr = new InputStreamReader(conn.getInputStream());
			br = new BufferedReader(isr);
			StringBuffer strBuffer = new StringBuffer();
			String line = null;
			// readLine strips line terminators, so a multi-line body comes back joined with no
			// separator; a body of "a\nb" returns "ab".
			while ((line = br.readLine()) != null) {
				strBuffer.append(line);
			}
			result = strBuffer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}

			if (isr != null) {
				try {
					isr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/***
	 * 通过POST请求方式提交(application/x-www-form-urlencoded)
	 * 
	 * @param path
	 *            请求路径
	 * @param params
	 *            参数名:参数值
	 * @return 成功的返回消息，失败时为null
	 */
	public static String httpPost(String path, List<NameValuePair> params) {
		String value = "";
		
		if(params!=null) {
			value = URLEncodedUtils.format(params, "UTF-8");
		}
		HttpURLConnection conn = null;
		InputStreamReader isr = null;
		BufferedReader br = null;

		String result = null;
		try {
			// With null params the POST is still sent, with an empty body.
			conn = (HttpURLConnection) new URL(path).openConnection();
			// 运行输入
			conn.setDoInput(true);
			// 运行输出
			conn.setDoOutput(true);
            // 设置请求方式
            conn.setRequestMethod("POST");
            // application/x-javascript text/xml->xml数据 application/x-javascript->json对象
            // application/octet-stream ->二进制流数据（如常见的文件下载）
            // application/x-www-form-urlencoded -> post表单数据
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Charset", "utf-8");
			DataOutputStream dos = new DataOutputStream(
					conn.getOutputStream());
			// writeBytes keeps only the low byte of each char. That is enough here because
			// URL-encoded form data is ASCII.
			dos.writeBytes(value);
			
			// 通知数据到底
			dos.flush();
			// 关闭流输出
			dos.close();

			isr = new InputStreamReader(conn.getInputStream());
			br = new BufferedReader(isr);
			StringBuffer strBuffer = new StringBuffer();
			String line = null;
			while ((line = br.readLine()) != null) {
				strBuffer.append(line);
			}
			result = strBuffer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			if (isr != null) {
				try {
					isr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		}
		return result;
	}
	
	/**
	 * 使用application/x-www-form-urlencoded方式提交
	 * @param path 地址
	 * @param params
	 * @return
	 */
	public static String httpPost(String path, Map<String, String> params) {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		if(params!=null) {
			for (String key : params.keySet()) {
				String value = params.get(key);
				list.add(new BasicNameValuePair(key, value));
			}
		}
		// The List overload returns null on any failure, so this one does too.
		return httpPost(path, list);
	}
	

}
