package com.ck.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the CK server (the game SDK's vendor server), which can't be had here: a small HTTP
 * server on 127.0.0.1 (a free port) that answers the paths the SDK calls from what it is sent and
 * what it holds: the config in cfgparam.json beside it (rqType -> config; "payway": the pay ways,
 * with the carrier pay's daily limit), the users it logged in, the orders, events and roles it
 * received.
 */
public class CkServer {
	public static final String SEED = "stubs/com/ck/server/cfgparam.json";

	private final HttpServer server;
	private final JSONObject config;
	/** "ckAppId/userId" -> uid. */
	private final Map<String, String> users = new HashMap<>();
	/** uid -> the token of its last login. */
	private final Map<String, String> tokens = new HashMap<>();
	private final List<JSONObject> orders = new ArrayList<>();
	private final List<JSONObject> events = new ArrayList<>();
	private final List<JSONObject> roles = new ArrayList<>();
	/** Minutes the SDK waits between event uploads, sent back by /event. */
	private int eventInterval = 5;

	public CkServer() throws IOException, JSONException {
		config = new JSONObject(new String(Files.readAllBytes(Paths.get(SEED)), "UTF-8"));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
	}

	/**
	 * Starts it and returns its base URL.
	 */
	public String start() {
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void setEventInterval(int minutes) {
		eventInterval = minutes;
	}

	public synchronized List<JSONObject> getEvents() {
		return new ArrayList<>(events);
	}

	/**
	 * Sets the pay ways' carrier pay limit: money (0 = no carrier pay) and today's totalMoney (fen).
	 */
	public synchronized void setPayWay(int money, int totalMoney) throws JSONException {
		config.getJSONObject("payway").put("money", String.valueOf(money)).put("totalMoney", String.valueOf(totalMoney));
	}

	/**
	 * "ckAppId/userId" -> uid.
	 */
	public synchronized Map<String, String> getUsers() {
		return new HashMap<>(users);
	}

	public synchronized String getToken(String uid) {
		return tokens.get(uid);
	}

	public synchronized List<JSONObject> getRoles() {
		return new ArrayList<>(roles);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = read(exchange.getRequestBody());
		String reply;
		try {
			synchronized (this) {
				reply = answer(exchange.getRequestURI().getPath(), body);
			}
		} catch (JSONException e) {
			reply = error("bad request: " + e.getMessage()).toString();
		}
		if (reply == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] bytes = reply.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private String answer(String path, String body) throws JSONException {
		if (path.equals("/ck/app/getCfgparam")) {
			JSONObject reply = new JSONObject().put("resultCode", 0);
			for (String rqType : new JSONObject(body).getString("rqType").split(",")) {
				JSONObject held = config.optJSONObject(rqType);
				reply.put(rqType, held != null ? new JSONObject(held.toString()).put("resultCode", 0) : error("no config for " + rqType));
			}
			return reply.toString();
		}
		if (path.equals("/ck/online/app/login")) {
			JSONObject request = new JSONObject(body);
			String userId = request.getJSONObject("verifyInfo").optString("userId");
			if (userId.isEmpty()) {
				return error("userId missing").toString();
			}
			String key = request.optString("ckAppId") + "/" + userId;
			if (!users.containsKey(key)) {
				users.put(key, String.valueOf(10000 + users.size()));
			}
			tokens.put(users.get(key), UUID.randomUUID().toString());
			return ok(new JSONObject().put("uid", users.get(key)).put("token", tokens.get(users.get(key)))).toString();
		}
		if (path.equals("/ck/online/app/pay")) {
			JSONObject request = new JSONObject(body);
			if (request.optString("productId").isEmpty() || request.optInt("price") <= 0) {
				return error("productId and price are required").toString();
			}
			String orderId = "CK" + (orders.size() + 1);
			orders.add(request.put("orderId", orderId));
			return ok(new JSONObject().put("orderId", orderId).put("productId", request.getString("productId"))
					.put("price", request.getInt("price")).put("userId", request.optString("userId"))).toString();
		}
		if (path.equals("/ck/app/paymentway/payway")) {
			return ok(config.getJSONObject("payway")).toString();
		}
		if (path.equals("/event")) {
			JSONArray sent = new JSONArray(body);
			for (int i = 0; i < sent.length(); i++) {
				events.add(sent.getJSONObject(i));
			}
			return ok(new JSONObject().put("time", eventInterval)).toString();
		}
		if (path.equals("/ck/user/app/10/0/0")) {
			roles.add(new JSONObject(body).getJSONObject("role"));
			return ok(new JSONObject()).toString();
		}
		return null;
	}

	private static JSONObject ok(JSONObject result) throws JSONException {
		return new JSONObject().put("resultCode", 0).put("result", result);
	}

	private static JSONObject error(String message) {
		try {
			return new JSONObject().put("resultCode", -1).put("errMsg", message);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}
}
