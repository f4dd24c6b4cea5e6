package com.lanvotec.net;

import android.os.Handler;
import android.os.Looper;

import com.lanvotec.net.multipart.ByteArrayPart;
import com.lanvotec.net.multipart.Encoder;
import com.lanvotec.net.multipart.FilePart;
import com.lanvotec.net.multipart.Part;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP request to a URL with parameters. GET puts the parameters in the query; POST sends
 * them form-encoded, or as multipart/form-data together with the files added. A reply with a 2xx
 * status is parsed as a JSON object into the success object, or into a new instance of the success
 * class, through its public method fromJSON(JSONObject json, String key) (key null: the whole
 * reply); any other status fails with an HttpException holding the status and the reply's body.
 * The listener hears the outcome on the main thread.
 */
public class KTNetRequest {

	/**
	 * Bound to the main looper, so results reach the listener on the UI thread whichever thread
	 * started the request.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	private final String url;
	private final KTNetRequestListener listener;
	/**
	 * Parameters are sent in the order added; a repeated name replaces the value but keeps its
	 * first place.
	 */
	private final LinkedHashMap<String, String> parameters = new LinkedHashMap<String, String>();
	private final ArrayList<Part> files = new ArrayList<Part>();
	private final HashMap<String, Boolean> extras = new HashMap<String, Boolean>();
	private int httpMethod;
	private Object successObject;
	private Class<?> successClass;
	/**
	 * Read on the main thread when the result is delivered.
	 */
	private volatile boolean cancelled;

	/** The failure of a reply whose status is not 2xx: its status and body. */
	public static class HttpException extends IOException {
		public final int status;
		public final String body;

		HttpException(int status, String message, String body) {
			super("HTTP " + status + " " + message);
			this.status = status;
			this.body = body;
		}
	}

	/** listener may be null. */
	public KTNetRequest(String url, KTNetRequestListener listener) {
		this.url = url;
		this.listener = listener;
	}

	/** Sends value as text; a null value is not sent. */
	public void addParameter(String name, Object value) {
		if (value != null) {
			parameters.put(name, String.valueOf(value));
		}
	}

	/** Sends data as a file named name; files make the request a multipart POST. Null data is not sent. */
	public void addFile(String name, byte[] data) {
		if (data != null) {
			files.add(new FilePart(name, new ByteArrayPart(name, data)));
		}
	}

	/** 0: GET (the default), 1: POST. */
	public void setHttpMethod(int httpMethod) {
		this.httpMethod = httpMethod;
	}

	public void setSuccessObject(Object successObject) {
		this.successObject = successObject;
	}

	public void setSuccessClass(Class<?> successClass) {
		this.successClass = successClass;
	}

	/** A flag for whoever sends the request; it is not sent. */
	public void putExtra(String name, boolean value) {
		extras.put(name, value);
	}

	public boolean getExtra(String name) {
		Boolean value = extras.get(name);
		return value != null && value;
	}

	/** Sends the request on a new thread. */
	public void start() {
		new Thread() {
			@Override
			public void run() {
				Object result = null;
				Exception error = null;
				try {
					// Any failure, whether network, HTTP status, JSON or reflection, is caught and
					// delivered as error, never thrown.
					result = parse(send());
				} catch (Exception e) {
					error = e;
				}
				final Object finalResult = result;
				final Exception finalError = error;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// Checked at delivery time, so a cancel takes effect up to the moment the
						// listener would be called.
						if (!cancelled && listener != null) {
							listener.onNetRequestComplete(KTNetRequest.this, finalError == null, finalResult,
									finalError);
						}
					}
				});
			}
		}.start();
	}

	/** The listener will not hear of this request any more. */
	public void cancel() {
		// Only silences the listener: the connection still runs to its end.
		cancelled = true;
	}

	private String send() throws IOException {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> entry : parameters.entrySet()) {
			if (query.length() > 0) {
				query.append('&');
			}
			query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		// Files force a POST even when GET was set.
		boolean post = httpMethod == 1 || !files.isEmpty();
		// A url that already has a query gets '&': "x?a=1" with b=2 becomes "x?a=1&b=2".
		String target = post || query.length() == 0 ? url : url + (url.indexOf('?') < 0 ? '?' : '&') + query;
		HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
		try {
			// 15 s to connect, 30 s for each read.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (post) {
				conn.setDoOutput(true);
				if (files.isEmpty()) {
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					OutputStream out = conn.getOutputStream();
					out.write(query.toString().getBytes(StandardCharsets.UTF_8));
					out.close();
				} else {
					// A new boundary for every request, from the nanosecond clock in hex.
					String boundary = "KTNetRequest" + Long.toHexString(System.nanoTime());
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
					ArrayList<Part> parts = new ArrayList<Part>();
					for (Map.Entry<String, String> entry : parameters.entrySet()) {
						// A source without a name makes a plain form field.
						parts.add(new FilePart(entry.getKey(), new ByteArrayPart(null,
								entry.getValue().getBytes(StandardCharsets.UTF_8)), "text/plain", "UTF-8"));
					}
					// Parameters come before the files in the body.
					parts.addAll(files);
					OutputStream out = conn.getOutputStream();
					Part.sendParts(out, parts.toArray(new Part[parts.size()]), Encoder.toBytes(boundary));
					out.close();
				}
			}
			int status = conn.getResponseCode();
			// HttpURLConnection gives a non-2xx body only through getErrorStream, which can be
			// null when there is none.
			InputStream in = status / 100 == 2 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while (in != null && (len = in.read(buffer)) >= 0) {
				body.write(buffer, 0, len);
			}
			if (in != null) {
				in.close();
			}
			// Decoded as UTF-8 whatever charset the reply names.
			String text = new String(body.toByteArray(), StandardCharsets.UTF_8);
			if (status / 100 != 2) {
				throw new HttpException(status, conn.getResponseMessage(), text);
			}
			return text;
		} finally {
			conn.disconnect();
		}
	}

	private Object parse(String reply) throws Exception {
		// A success object takes precedence over a success class. The class needs an accessible
		// no-argument constructor, or the request fails.
		Object target = successObject != null ? successObject
				: successClass != null ? successClass.getDeclaredConstructor().newInstance() : null;
		if (target == null) {
			return reply;
		}
		// fromJSON is looked up on the target's runtime class and must be public. A reply that is
		// not a JSON object throws JSONException and fails the request.
		target.getClass().getMethod("fromJSON", JSONObject.class, String.class)
				.invoke(target, new JSONObject(reply), null);
		return target;
	}
}
