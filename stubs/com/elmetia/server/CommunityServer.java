/*
 * Answers the client's API paths from in-memory state, with each handler registered under its path
 * in the constructor. serve parses the query and body into a Req, then holds the server's lock
 * while it returns a stored upload under files/ or runs the matching handler. A Fail becomes its
 * status and code, and any other exception becomes 400. One counter, nextId, numbers users,
 * topics, replies, messages, uploads, friend requests and chat messages, so no two of them share
 * an id. Nothing is kept after the process ends.
 */
package com.elmetia.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the community SDK's own backend (the server behind com.elmetia's API classes),
 * which can't be had here. One HTTP server on 127.0.0.1 answers every path those classes build,
 * from what it holds in memory: users and their tokens, profiles, topics, replies, likes,
 * favourites, reports, the message box, rewards and redeem codes, friends and friend requests.
 * Seed data (base info, games, redeem codes, messages, interstitials) comes from seed.json beside
 * this file. main starts it on its own (README).
 * <p>
 * Requests: GET with a query string, or POST form-urlencoded or multipart/form-data (files as file
 * parts). A call that needs a user reads the login token from the parameter user_token. A success
 * is HTTP 200 with the JSON object the client's success class reads; a failure is 400, 401 or 404
 * with {"code", "description"}. SMS codes and mails are not sent: lastSmsCode / lastMail tell them.
 * Chat (chat/...) has no push: the client asks chat/message/new for the messages after the last it has.
 */
public class CommunityServer {

	/** One path: reads the request, changes what is held, returns the reply. */
	interface Handler {
		JSONObject handle(Req r) throws Exception;
	}

	static class Fail extends RuntimeException {
		final int status, code;

		Fail(int status, int code, String description) {
			super(description);
			this.status = status;
			this.code = code;
		}
	}

	static class Req {
		final Map<String, String> p = new HashMap<>();
		final Map<String, byte[]> files = new LinkedHashMap<>();

		String s(String k) {
			String v = p.get(k);
			return v == null ? "" : v;
		}

		String need(String k) {
			if (s(k).isEmpty()) {
				throw new Fail(400, 400, k + " is missing");
			}
			return s(k);
		}

		long l(String k) {
			try {
				return Long.parseLong(s(k).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		int i(String k) {
			return (int) l(k);
		}
	}

	static class User {
		String id, token = "", username = "", nickname = "", email = "", city = "", headUrl = "", password = "";
		String phone = "", region = "", gameUserId = "", platformCode = UUID.randomUUID().toString();
		int gender;
		boolean chatActive;
		JSONObject sns = new JSONObject();
		Set<String> friends = new LinkedHashSet<>(), blocked = new LinkedHashSet<>(), groups = new HashSet<>();
	}

	static class FriendRequest {
		long id, time;
		User from, to;
	}

	static class Topic {
		long id, time;
		User creator;
		String content;
		int category;
		boolean topped, locked;
		JSONArray images;
		JSONObject shareReward;
		Map<String, Long> likes = new HashMap<>();
		Set<String> favs = new HashSet<>(), reporters = new HashSet<>(), rewarded = new HashSet<>();
		List<Reply> replies = new ArrayList<>();
	}

	static class Reply {
		long id, time;
		Topic topic;
		User creator;
		String content;
		JSONArray images;
		Map<String, Long> likes = new HashMap<>();
		Set<String> reporters = new HashSet<>();
	}

	static class Msg {
		long id, time;
		JSONObject data;
		String owner;
		Set<String> read = new HashSet<>(), claimed = new HashSet<>(), deleted = new HashSet<>();
	}

	/** A chat message; data holds its fields as the client's KTChatMessage reads them. */
	static class ChatMsg {
		long id;
		User sender;
		JSONObject data;
		Set<String> read = new HashSet<>();
	}

	private final JSONObject seed;
	private final JSONArray games, interstitials;
	private final Map<String, Handler> handlers = new HashMap<>();
	private final Map<String, User> users = new LinkedHashMap<>();
	private final Map<Long, Topic> topics = new LinkedHashMap<>();
	private final Map<Long, Msg> messages = new LinkedHashMap<>();
	private final Map<Long, FriendRequest> friendRequests = new LinkedHashMap<>();
	private final Map<Long, ChatMsg> chats = new LinkedHashMap<>();
	private final Map<String, JSONArray> redeemCodes = new HashMap<>(), rewards = new HashMap<>();
	private final Map<String, String> redeemedBy = new HashMap<>(), smsCodes = new HashMap<>(), mails = new HashMap<>();
	private final Map<String, Integer> searches = new HashMap<>();
	private final Map<String, Object[]> challenges = new HashMap<>();
	private final Map<String, byte[]> files = new HashMap<>();
	private final Random random = new Random();
	private long nextId = 10000;
	private int startups;
	private HttpServer http;
	private String base = "";

	/** Reads seed.json from the class path, else from stubs/com/elmetia/server/ under the working directory. */
	public CommunityServer() throws IOException {
		this(readSeed());
	}

	public CommunityServer(JSONObject seed) {
		this.seed = seed;
		games = seed.optJSONArray("games") != null ? seed.optJSONArray("games") : new JSONArray();
		interstitials = seed.optJSONArray("interstitials") != null ? seed.optJSONArray("interstitials") : new JSONArray();
		JSONObject codes = seed.optJSONObject("redeem_codes");
		for (Iterator<String> it = codes != null ? codes.keys() : Collections.<String>emptyIterator(); it.hasNext();) {
			String code = it.next();
			addRedeemCode(code, codes.optJSONArray(code));
		}
		JSONArray msgs = seed.optJSONArray("messages");
		for (int i = 0; msgs != null && i < msgs.length(); i++) {
			addMessage(msgs.optJSONObject(i));
		}
		accountPaths();
		topicPaths();
		messagePaths();
		otherPaths();
		friendPaths();
		chatPaths();
	}

	private static JSONObject readSeed() throws IOException {
		InputStream in = CommunityServer.class.getResourceAsStream("seed.json");
		byte[] text = in != null ? in.readAllBytes() : Files.readAllBytes(new File("stubs/com/elmetia/server/seed.json").toPath());
		try {
			return new JSONObject(new String(text, UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** Starts on a free port of 127.0.0.1 and returns the base URL, e.g. "http://127.0.0.1:40123/". */
	public String start() throws IOException {
		return start(0);
	}

	/** Starts on port of 127.0.0.1 (0: a free one) and returns the base URL. */
	public synchronized String start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		http.createContext("/", this::serve);
		http.start();
		base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		return base;
	}

	/** The start command: serves on the port given as the argument (none: a free one) until stopped, and prints its URL. */
	public static void main(String[] args) throws IOException {
		System.out.println(new CommunityServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
	}

	public void stop() {
		if (http != null) {
			http.stop(0);
			http = null;
		}
	}

	// ---- for tests and the start command ----

	/** The last SMS code sent to a phone number and not used yet, or null. */
	public synchronized String lastSmsCode(String phone) {
		return smsCodes.get(phone);
	}

	/** The text of the last mail sent to an address, or null. */
	public synchronized String lastMail(String address) {
		return mails.get(address);
	}

	public synchronized void addRedeemCode(String code, JSONArray contents) {
		redeemCodes.put(code, contents);
	}

	/**
	 * Puts a message in the message box (fields as the client's Notice reads them: type, title,
	 * content, image_url, action_url, deeplink, click_value, contents[] of rewards...). With
	 * "user_id" only that user sees it. Returns its msg_id.
	 */
	public synchronized long addMessage(JSONObject notice) {
		Msg m = new Msg();
		m.id = nextId++;
		m.time = now();
		m.data = notice;
		m.owner = notice.optString("user_id", null);
		messages.put(m.id, m);
		return m.id;
	}

	/** The rewards a user has been given (redeem codes, message rewards). */
	public synchronized JSONArray rewardsOf(String userId) {
		return rewards.containsKey(userId) ? rewards.get(userId) : new JSONArray();
	}

	/** What only the community's staff sets on a topic: topped, locked, its share reward ({contents, time}). */
	public synchronized void setTopicFlags(long topicId, boolean topped, boolean locked, JSONObject shareReward) {
		Topic t = topics.get(topicId);
		t.topped = topped;
		t.locked = locked;
		t.shareReward = shareReward;
	}

	// ---- HTTP ----

	private void on(String path, Handler handler) {
		handlers.put(path, handler);
	}

	private void serve(HttpExchange ex) throws IOException {
		int status = 200;
		byte[] out;
		String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
		try {
			Req r = parse(ex);
			synchronized (this) {
				if (path.startsWith("files/") && files.containsKey(path)) {
					out = files.get(path);
				} else if (handlers.containsKey(path)) {
					out = handlers.get(path).handle(r).toString().getBytes(UTF_8);
				} else {
					throw new Fail(404, 404, "no such path: " + path);
				}
			}
		} catch (Fail f) {
			status = f.status;
			out = obj("code", f.code, "description", f.getMessage()).toString().getBytes(UTF_8);
		} catch (Exception e) {
			status = 400;
			out = obj("code", 400, "description", String.valueOf(e)).toString().getBytes(UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", path.startsWith("files/") && status == 200
				? "application/octet-stream" : "application/json; charset=UTF-8");
		ex.sendResponseHeaders(status, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	private static Req parse(HttpExchange ex) throws IOException {
		Req r = new Req();
		form(r, ex.getRequestURI().getRawQuery());
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (type.startsWith("multipart/form-data")) {
			String boundary = type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
			for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + boundary))) {
				int head = part.indexOf("\r\n\r\n");
				Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head < 0 ? "" : part.substring(0, head));
				if (!name.find()) {
					continue;
				}
				byte[] data = part.substring(head + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0)).getBytes(ISO_8859_1);
				if (part.substring(0, head).contains("filename=")) {
					r.files.put(name.group(1), data);
				} else {
					r.p.put(name.group(1), new String(data, UTF_8));
				}
			}
		} else {
			form(r, new String(body, UTF_8));
		}
		return r;
	}

	private static void form(Req r, String text) {
		for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				r.p.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
			}
		}
	}

	// ---- helpers ----

	static JSONObject obj(Object... keysAndValues) {
		JSONObject json = new JSONObject();
		try {
			for (int i = 0; i < keysAndValues.length; i += 2) {
				json.put((String) keysAndValues[i], keysAndValues[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return json;
	}

	static JSONObject put(JSONObject json, String key, Object value) {
		try {
			return json.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/** The user whose token came with the request; 401 (150101, the client drops its login) without one. */
	private User me(Req r) {
		User u = viewer(r);
		if (u == null) {
			throw new Fail(401, 150101, "please log in: user_token is missing or expired");
		}
		return u;
	}

	private User viewer(Req r) {
		String token = r.s("user_token");
		return token.isEmpty() ? null : find(u -> token.equals(u.token));
	}

	private static String key(User u) {
		return u == null ? "" : u.id;
	}

	private User find(Predicate<User> test) {
		for (User u : users.values()) {
			if (test.test(u)) {
				return u;
			}
		}
		return null;
	}

	private User user(Req r) {
		User u = users.get(r.need("user_id"));
		if (u == null) {
			throw new Fail(404, 404, "no such user");
		}
		return u;
	}

	private User newUser() {
		User u = new User();
		u.id = String.valueOf(nextId++);
		users.put(u.id, u);
		return u;
	}

	/** A new token for u (an older one stops working) and u as the login user. */
	private JSONObject login(User u, boolean registered) {
		u.token = UUID.randomUUID().toString();
		return put(user(u, true), "new_registered", registered ? 1 : 0);
	}

	private JSONObject checkPassword(User u, String password) {
		if (u == null) {
			throw new Fail(404, 150104, "no such account");
		}
		if (!u.password.equals(password)) {
			throw new Fail(400, 150202, "wrong password");
		}
		return login(u, false);
	}

	private void checkSmsCode(Req r) {
		String sent = smsCodes.get(r.need("phone_number"));
		if (sent == null || !sent.equals(r.need("verifycode"))) {
			throw new Fail(400, 400, "wrong verify code");
		}
		smsCodes.remove(r.s("phone_number"));
	}

	private User byPhone(Req r) {
		return find(u -> u.phone.equals(r.s("phone_number")) && u.region.equals(r.s("phone_regioncode")));
	}

	private User bySns(Req r) {
		return find(u -> r.need("sns_user_id").equals(u.sns.optString(r.need("snstype"), null)));
	}

	private JSONObject user(User u, boolean self) {
		int topicCount = 0, replyCount = 0, liked = 0, favourites = 0, follows = 0;
		for (Topic t : topics.values()) {
			boolean follow = t.creator == u;
			topicCount += t.creator == u ? 1 : 0;
			liked += t.creator == u ? t.likes.size() : 0;
			favourites += t.favs.contains(u.id) ? 1 : 0;
			for (Reply re : t.replies) {
				follow |= re.creator == u;
				replyCount += re.creator == u ? 1 : 0;
				liked += re.creator == u ? re.likes.size() : 0;
			}
			follows += follow ? 1 : 0;
		}
		JSONObject json = obj("user_id", u.id, "username", u.username, "nickname", u.nickname, "gender", u.gender,
				"head_url", u.headUrl, "city", u.city, "official", 0, "require_nickname", u.nickname.isEmpty() ? 1 : 0,
				"topic_count", topicCount, "reply_count", replyCount, "topic_follow_count", follows,
				"be_liked_count", liked, "favorite_count", favourites, "sns_list", u.sns,
				"chat_active", u.chatActive ? 1 : 0, "friends", obj("count", u.friends.size()));
		if (self) {
			put(json, "user_token", u.token);
			put(json, "email", u.email);
			put(json, "password", u.password.isEmpty() ? 0 : 1);
			put(json, "phone_number", u.phone);
			put(json, "phone_regioncode", u.region);
			put(json, "login_user_id", u.gameUserId);
			put(json, "platform_login_code", u.platformCode);
		}
		return json;
	}

	private static int has(Map<String, Long> likes, User viewer) {
		return viewer != null && likes.containsKey(viewer.id) ? 1 : 0;
	}

	private static int has(Set<String> set, User viewer) {
		return viewer != null && set.contains(viewer.id) ? 1 : 0;
	}

	private static JSONArray images(JSONArray urls) {
		JSONArray out = new JSONArray();
		for (int i = 0; i < urls.length(); i++) {
			out.put(obj("url", urls.optString(i)));
		}
		return out;
	}

	private JSONObject topic(Topic t, User viewer) {
		JSONObject json = obj("type", "topic", "topic_id", t.id, "platform", "android", "category", t.category,
				"creator", user(t.creator, false), "title", t.content.split("\n", 2)[0], "content", t.content, "create_time", t.time, "modify_time", t.time,
				"topped", t.topped ? 1 : 0, "locked", t.locked ? 1 : 0, "images", images(t.images), "url", t.images.optString(0),
				"reply_count", t.replies.size(), "like_count", t.likes.size(), "favorite_count", t.favs.size(),
				"is_liked", has(t.likes, viewer), "is_favorited", has(t.favs, viewer), "is_reported", has(t.reporters, viewer));
		return t.shareReward == null ? json : put(json, "share_reward", t.shareReward);
	}

	private JSONObject reply(Reply re, User viewer) {
		return obj("reply_id", re.id, "topic_id", re.topic.id, "creator", user(re.creator, false), "content", re.content,
				"create_time", re.time, "like_count", re.likes.size(), "dislike_count", 0, "images", images(re.images),
				"is_liked", has(re.likes, viewer), "is_reported", has(re.reporters, viewer));
	}

	private Topic topic(Req r, String param) {
		Topic t = topics.get(r.l(param));
		if (t == null) {
			throw new Fail(404, 404, "no such topic");
		}
		return t;
	}

	private Reply reply(Req r) {
		for (Reply re : topic(r, "topic_id").replies) {
			if (re.id == r.l("reply_id")) {
				return re;
			}
		}
		throw new Fail(404, 404, "no such reply");
	}

	/** Newest first, filtered. */
	private List<Topic> topics(Predicate<Topic> test) {
		List<Topic> list = new ArrayList<>();
		for (Topic t : topics.values()) {
			if (test.test(t)) {
				list.add(0, t);
			}
		}
		return list;
	}

	/**
	 * A keyed list from item from (an item offset: a cursor, or a pageindex times the pagesize): "count" items
	 * in this reply, "total" items in all, "next" items from this one to the end, "time" the server time.
	 */
	private static <T> JSONObject page(String key, List<T> all, int from, int size, Function<T, JSONObject> f) {
		JSONArray items = new JSONArray();
		from = Math.max(0, from);
		for (int i = from; i < all.size() && (size <= 0 || i < from + size); i++) {
			items.put(f.apply(all.get(i)));
		}
		return obj(key, items, "count", items.length(), "total", all.size(), "next", Math.max(0, all.size() - from), "time", now());
	}

	/** Stores the uploaded files named prefix... and returns their URLs. */
	private JSONArray save(Req r, String prefix) {
		JSONArray urls = new JSONArray();
		for (Map.Entry<String, byte[]> file : r.files.entrySet()) {
			if (file.getKey().startsWith(prefix) && file.getValue().length > 0) {
				String path = "files/" + nextId++;
				files.put(path, file.getValue());
				urls.put(base + path);
			}
		}
		return urls;
	}

	private void grant(String userId, JSONArray contents) {
		JSONArray given = rewardsOf(userId);
		for (int i = 0; i < contents.length(); i++) {
			given.put(contents.opt(i));
		}
		rewards.put(userId, given);
	}

	private int appGameId() {
		JSONObject info = seed.optJSONObject("baseinfo");
		return info == null || info.optJSONObject("app_info") == null ? 0 : info.optJSONObject("app_info").optInt("game_id");
	}

	// ---- account: account/api/AccountApi ----

	private void accountPaths() {
		on("user/account/register_by_nickname", r -> {
			String name = r.need("username");
			if (find(u -> name.equalsIgnoreCase(u.username)) != null) {
				throw new Fail(400, 400, "this name is taken");
			}
			User u = newUser();
			u.username = name;
			u.nickname = name;
			u.password = r.need("password");
			return login(u, true);
		});
		on("user/account/login_by_nickname", r -> checkPassword(find(u -> r.need("username").equalsIgnoreCase(u.username)), r.need("password")));
		on("user/account/login_by_phone", r -> checkPassword(byPhone(r), r.need("password")));
		on("user/account/register_by_phone", r -> {
			checkSmsCode(r);
			if (byPhone(r) != null) {
				throw new Fail(400, 400, "this phone number is registered");
			}
			User u = newUser();
			u.phone = r.s("phone_number");
			u.region = r.s("phone_regioncode");
			u.password = r.need("password");
			return login(u, true);
		});
		on("user/account/bind_phone", r -> {
			User me = me(r);
			checkSmsCode(r);
			User other = byPhone(r);
			if (other != null && other != me) {
				throw new Fail(400, 400, "this phone number is bound to another account");
			}
			me.phone = r.s("phone_number");
			me.region = r.s("phone_regioncode");
			me.password = r.s("password").isEmpty() ? me.password : r.s("password");
			return user(me, true);
		});
		on("service/sms/verifycode", r -> {
			smsCodes.put(r.need("phone_number"), String.format("%06d", random.nextInt(1000000)));
			return obj("result", 1);
		});
		on("user/account/resetpwd", r -> {
			User me = me(r);
			if (!me.password.equals(r.s("password"))) {
				throw new Fail(400, 150202, "wrong password");
			}
			me.password = r.need("newpassword");
			return obj("result", 1);
		});
		on("user/account/resetpwd_by_sms_verifycode", r -> {
			checkSmsCode(r);
			User u = byPhone(r);
			if (u == null) {
				throw new Fail(404, 404, "no account has this phone number");
			}
			u.password = r.need("newpassword");
			return obj("result", 1);
		});
		on("user/account/forgetpwd", r -> {
			String email = r.need("email");
			User u = find(x -> email.equalsIgnoreCase(x.email));
			if (u == null) {
				throw new Fail(404, 404, "no account has this e-mail address");
			}
			mails.put(email, "A new password was asked for the account " + u.username + " (" + u.id + ").");
			return obj("email", email);
		});
		on("user/account/privacypolicy", r -> obj("content", seed.optString("privacy_policy")));
		on("user/account/login_by_game", r -> {
			User u = find(x -> r.need("login_user_id").equals(x.gameUserId));
			boolean registered = u == null;
			if (registered) {
				u = newUser();
				u.gameUserId = r.s("login_user_id");
			}
			return login(u, registered);
		});
		on("user/account/login_by_sns", r -> {
			User u = bySns(r);
			if (u == null) {
				throw new Fail(404, 150104, "no account has this social network user");
			}
			return login(u, false);
		});
		Handler registerBySns = r -> {
			if (bySns(r) != null) {
				throw new Fail(400, 400, "this social network user is registered");
			}
			User u = newUser();
			u.nickname = r.s("nickname");
			put(u.sns, r.s("snstype"), r.s("sns_user_id"));
			return login(u, true);
		};
		on("user/account/register_by_sns", registerBySns);
		on("user/account/login_register_by_sns", r -> bySns(r) != null ? login(bySns(r), false) : registerBySns.handle(r));
		on("user/account/profile", r -> user(user(r), false));
		on("user/profile/by_ids", r -> {
			List<User> found = new ArrayList<>();
			for (String id : r.s("ids").split(",")) {
				if (users.containsKey(id.trim())) {
					found.add(users.get(id.trim()));
				}
			}
			return page("users", found, 0, 0, u -> user(u, false));
		});
		on("user/account/modifyprofile", r -> {
			User me = me(r);
			String email = r.s("email");
			if (!email.isEmpty() && find(u -> u != me && email.equalsIgnoreCase(u.email)) != null) {
				throw new Fail(400, 400, "this e-mail address is bound to another account");
			}
			me.city = r.p.containsKey("city") ? r.s("city") : me.city;
			me.email = r.p.containsKey("email") ? email : me.email;
			me.gender = r.p.containsKey("gender") ? r.i("gender") : me.gender;
			me.nickname = r.s("platform_nickname").isEmpty() ? me.nickname : r.s("platform_nickname");
			me.password = r.s("password").isEmpty() ? me.password : r.s("password");
			JSONArray avatar = save(r, "headdata");
			me.headUrl = avatar.length() > 0 ? avatar.optString(0) : me.headUrl;
			return user(me, true);
		});
		on("game/user/modify_profile", r -> {
			User me = me(r);
			me.nickname = r.need("nickname");
			return user(me, true);
		});
		on("user/liker/list", r -> {
			User owner = user(r);
			List<Map<String, Long>> likes = new ArrayList<>();
			for (Topic t : topics.values()) {
				if (t.creator == owner) {
					likes.add(t.likes);
				}
				for (Reply re : t.replies) {
					if (re.creator == owner) {
						likes.add(re.likes);
					}
				}
			}
			Map<String, Long> last = new HashMap<>();
			for (Map<String, Long> like : likes) {
				like.forEach((id, time) -> last.merge(id, time, Math::max));
			}
			List<String> likers = new ArrayList<>(last.keySet());
			likers.sort((a, b) -> Long.compare(last.get(b), last.get(a)));
			return page("users", likers, r.i("pageindex") * r.i("pagesize"), r.i("pagesize"), id -> put(user(users.get(id), false), "last_like_date", last.get(id)));
		});
		on("user/topicfavorite/list", r -> {
			User u = user(r);
			return page("topics", topics(t -> t.favs.contains(u.id)), r.i("cursor"), r.i("count"), t -> topic(t, viewer(r)));
		});
		on("user/account/login_by_platform_game_query", r -> {
			User u = find(x -> r.need("platform_login_code").equals(x.platformCode));
			if (u == null) {
				throw new Fail(404, 150109, "this saved account is no longer valid");
			}
			// "Pick the game you played": the games in a shifted order; the right pick is this app's game.
			JSONArray shown = new JSONArray();
			int shift = random.nextInt(Math.max(1, games.length())), right = -1;
			for (int i = 0; i < games.length() && i < 8; i++) {
				JSONObject game = games.optJSONObject((i + shift) % games.length());
				right = game.optInt("id") == appGameId() ? i : right;
				shown.put(game);
			}
			String token = UUID.randomUUID().toString();
			challenges.put(token, new Object[] { u, right });
			return obj("accounts", shown, "select_token", token);
		});
		on("user/account/login_by_platform_game_access", r -> {
			User u = find(x -> r.need("platform_login_code").equals(x.platformCode));
			if (u == null) {
				throw new Fail(404, 150109, "this saved account is no longer valid");
			}
			Object[] challenge = challenges.remove(r.s("select_token"));
			if (challenge == null || challenge[0] != u || !challenge[1].equals(r.i("select_index"))) {
				throw new Fail(400, 150110, "that is not the game this account played");
			}
			return login(u, false);
		});
	}

	// ---- topics: api/topic/TopicApi ----

	private void topicPaths() {
		on("game/user/list", r -> {
			List<User> list = new ArrayList<>(users.values());
			Collections.reverse(list);
			return page("users", list, r.i("pageindex"), r.i("pagesize"), u -> user(u, false));
		});
		on("game/user/popularlist", r -> {
			List<User> list = new ArrayList<>(users.values());
			list.sort((a, b) -> user(b, false).optInt("be_liked_count") - user(a, false).optInt("be_liked_count"));
			return page("users", list, 0, 20, u -> user(u, false));
		});
		on("game/topic/list", r -> page("topics", topics(t -> (r.i("category") == 0 || t.category == r.i("category"))
				&& !(t.topped && r.i("exclude_topped") == 1)), r.i("pageindex") * r.i("pagesize"), r.i("pagesize"), t -> topic(t, viewer(r))));
		on("game/topic/list/topped", r -> page("topics", topics(t -> t.topped && (r.i("category") == 0 || t.category == r.i("category"))),
				r.i("pageindex") * r.i("pagesize"), r.i("pagesize"), t -> topic(t, viewer(r))));
		on("game/topic/search", r -> {
			String word = r.need("keyword").trim().toLowerCase();
			searches.merge(word, 1, Integer::sum);
			return page("topics", topics(t -> (r.i("category") == 0 || t.category == r.i("category")) && t.content.toLowerCase().contains(word)),
					r.i("pageindex") * r.i("pagesize"), r.i("pagesize"), t -> topic(t, viewer(r)));
		});
		on("game/keyword/hots", r -> {
			List<String> words = new ArrayList<>(searches.keySet());
			words.sort((a, b) -> searches.get(b) - searches.get(a));
			return page("hots", words, 0, r.i("count"), w -> obj("keyword", w, "count", searches.get(w)));
		});
		on("game/keyword/tips", r -> {
			String word = r.s("keyword").trim().toLowerCase();
			List<String> words = new ArrayList<>();
			for (String w : searches.keySet()) {
				if (w.contains(word)) {
					words.add(w);
				}
			}
			words.sort((a, b) -> searches.get(b) - searches.get(a));
			return page("suggestions", words, 0, r.i("count"), w -> obj("keyword", w));
		});
		on("game/topic/create", r -> {
			User me = me(r);
			JSONArray categories = seed.optJSONObject("baseinfo").optJSONObject("topic_config").optJSONArray("category_list");
			boolean known = r.i("category") == 0;
			for (int i = 0; i < categories.length(); i++) {
				known |= categories.optJSONObject(i).optInt("id") == r.i("category");
			}
			if (!known) {
				throw new Fail(400, 400, "no such category");
			}
			Topic t = new Topic();
			t.images = save(r, "images");
			t.content = r.s("content");
			if (t.content.trim().isEmpty() && t.images.length() == 0) {
				throw new Fail(400, 400, "a topic needs text or an image");
			}
			t.id = nextId++;
			t.time = now();
			t.creator = me;
			t.category = r.i("category");
			topics.put(t.id, t);
			return topic(t, me);
		});
		on("game/topic/detail", r -> topic(topic(r, "topic_id"), viewer(r)));
		on("game/topic/summaries", r -> {
			List<Topic> found = new ArrayList<>();
			for (String id : r.s("topic_ids").split(",")) {
				if (topics.containsKey(Long.valueOf(id.trim().isEmpty() ? "0" : id.trim()))) {
					found.add(topics.get(Long.valueOf(id.trim())));
				}
			}
			User viewer = viewer(r);
			return page("summaries", found, 0, 0, t -> {
				JSONArray last = new JSONArray();
				for (Reply re : t.replies.subList(Math.max(0, t.replies.size() - 3), t.replies.size())) {
					last.put(reply(re, viewer));
				}
				return obj("topic_id", t.id, "is_liked", has(t.likes, viewer), "is_favorited", has(t.favs, viewer), "replies", last);
			});
		});
		on("game/topic/delete", r -> {
			User me = me(r);
			Topic t = topic(r, "topic_id");
			if (t.creator != me) {
				throw new Fail(400, 400, "only its author can delete a topic");
			}
			topics.remove(t.id);
			return page("topics", Collections.singletonList(t), 0, 0, x -> topic(x, me));
		});
		on("game/topic/like", r -> {
			User me = me(r);
			Topic t = topic(r, "topic_id");
			t.likes.putIfAbsent(me.id, now());
			return page("topics", Collections.singletonList(t), 0, 0, x -> topic(x, me));
		});
		on("game/topic/like/delete", r -> {
			User me = me(r);
			Topic t = topic(r, "topic_id");
			t.likes.remove(me.id);
			return page("topics", Collections.singletonList(t), 0, 0, x -> topic(x, me));
		});
		on("game/topic/favorite", r -> {
			User me = me(r);
			Topic t = topic(r, "topic_id");
			t.favs.add(me.id);
			return topic(t, me);
		});
		on("game/topic/favorite/delete", r -> {
			User me = me(r);
			Topic t = topic(r, "topic_id");
			t.favs.remove(me.id);
			return topic(t, me);
		});
		on("user/topicfollow/list", r -> {
			User u = user(r);
			// The topics u wrote or replied to, latest activity first, each with u's last reply in it.
			Map<Topic, Reply> lastReply = new HashMap<>();
			List<Topic> follows = topics(t -> {
				for (Reply re : t.replies) {
					if (re.creator == u) {
						lastReply.put(t, re);
					}
				}
				return t.creator == u || lastReply.get(t) != null;
			});
			follows.sort((a, b) -> Long.compare(lastReply.containsKey(b) ? lastReply.get(b).time : b.time,
					lastReply.containsKey(a) ? lastReply.get(a).time : a.time));
			return page("topics", follows, r.i("pageindex") * r.i("pagesize"), r.i("pagesize"), t -> lastReply.get(t) == null ? topic(t, viewer(r))
					: put(topic(t, viewer(r)), "last_reply", reply(lastReply.get(t), viewer(r))));
		});
		on("topic/reply/list", r -> page("replies", topic(r, "topic_id").replies, r.i("pageindex") * r.i("pagesize"), r.i("pagesize"), re -> reply(re, viewer(r))));
		on("topic/reply/create", r -> {
			User me = me(r);
			Topic t = topic(r, "topic_id");
			if (t.locked) {
				throw new Fail(400, 400, "this topic is closed");
			}
			Reply re = new Reply();
			re.images = save(r, "images");
			re.content = r.s("content");
			if (re.content.trim().isEmpty() && re.images.length() == 0) {
				throw new Fail(400, 400, "a reply needs text or an image");
			}
			re.id = nextId++;
			re.time = now();
			re.topic = t;
			re.creator = me;
			t.replies.add(re);
			return page("replies", Collections.singletonList(re), 0, 0, x -> reply(x, me));
		});
		on("topic/reply/delete", r -> {
			User me = me(r);
			Reply re = reply(r);
			if (re.creator != me && re.topic.creator != me) {
				throw new Fail(400, 400, "only its author can delete a reply");
			}
			re.topic.replies.remove(re);
			return reply(re, me);
		});
		on("topic/reply/like", r -> {
			User me = me(r);
			Reply re = reply(r);
			re.likes.putIfAbsent(me.id, now());
			return reply(re, me);
		});
		on("topic/reply/like/delete", r -> {
			User me = me(r);
			Reply re = reply(r);
			re.likes.remove(me.id);
			return reply(re, me);
		});
		on("message/report/create", r -> {
			User me = me(r);
			boolean known = false;
			JSONArray types = seed.optJSONObject("baseinfo").optJSONArray("report_types");
			for (int i = 0; i < types.length(); i++) {
				known |= types.optJSONObject(i).optString("rtype").equals(r.s("rtype"));
			}
			if (!known) {
				throw new Fail(400, 400, "no such report reason");
			}
			if (r.i("type") == 1) {
				topic(r, "type_id").reporters.add(me.id);
				return obj("type", 1, "type_id", r.l("type_id"));
			}
			for (Topic t : topics.values()) {
				for (Reply re : t.replies) {
					if (r.i("type") == 3 && re.id == r.l("type_id")) {
						re.reporters.add(me.id);
						return obj("type", 3, "type_id", re.id);
					}
				}
			}
			throw new Fail(404, 404, "nothing to report by that id");
		});
	}

	// ---- message box, rewards, share: core/message/MessageApi ----

	private boolean visible(Msg m, User viewer) {
		return m != null && !m.deleted.contains(key(viewer)) && (m.owner == null || m.owner.equals(key(viewer)));
	}

	private Msg message(Req r, User viewer) {
		Msg m = messages.get(r.l("msg_id"));
		if (!visible(m, viewer)) {
			throw new Fail(404, 404, "no such message");
		}
		return m;
	}

	private List<Msg> box(User viewer, Predicate<Msg> test) {
		List<Msg> list = new ArrayList<>();
		for (Msg m : messages.values()) {
			if (visible(m, viewer) && test.test(m)) {
				list.add(0, m);
			}
		}
		return list;
	}

	/** A message as the client's Notice reads it; status "0" unread, "1" read, "2" reward claimed. */
	private JSONObject notice(Msg m, User viewer) {
		JSONObject json = obj("msg_id", String.valueOf(m.id), "time", m.time,
				"status", m.claimed.contains(key(viewer)) ? "2" : m.read.contains(key(viewer)) ? "1" : "0");
		for (Iterator<String> it = m.data.keys(); it.hasNext();) {
			String k = it.next();
			put(json, k, m.data.opt(k));
		}
		return json;
	}

	private void messagePaths() {
		on("game/general/baseinfo", r -> seed.optJSONObject("baseinfo"));
		on("game/msgbox/list", r -> {
			User viewer = viewer(r);
			List<Msg> list = box(viewer, m -> r.l("last_msg_id") <= 0 || m.id < r.l("last_msg_id"));
			JSONObject json = page("contents", list, 0, r.i("pagesize"), m -> notice(m, viewer));
			int shown = json.optInt("count");
			return put(json, "next_offset", String.valueOf(shown > 0 ? list.get(shown - 1).id : r.l("last_msg_id")));
		});
		on("game/msgbox/latest", r -> {
			User viewer = viewer(r);
			List<Msg> list = box(viewer, m -> m.id > r.l("last_msg_id"));
			return put(page("contents", list, 0, 0, m -> notice(m, viewer)), "next_offset", String.valueOf(list.isEmpty() ? r.l("last_msg_id") : list.get(0).id));
		});
		on("game/msgbox/read", r -> {
			User viewer = viewer(r);
			for (String id : r.s("msg_ids").split(",")) {
				Msg m = messages.get(Long.valueOf(id.trim().isEmpty() ? "0" : id.trim()));
				if (visible(m, viewer)) {
					m.read.add(key(viewer));
				}
			}
			return obj("msg_ids", r.s("msg_ids"), "contents", new JSONArray());
		});
		on("game/msgbox/validate", r -> {
			StringBuilder valid = new StringBuilder();
			for (String id : r.s("msg_ids").split(",")) {
				if (visible(messages.get(Long.valueOf(id.trim().isEmpty() ? "0" : id.trim())), viewer(r))) {
					valid.append(valid.length() > 0 ? "," : "").append(id.trim());
				}
			}
			return obj("msg_ids", valid.toString());
		});
		on("game/msgbox/delete", r -> {
			User me = me(r);
			message(r, me).deleted.add(me.id);
			return obj("msg_id", r.s("msg_id"));
		});
		on("game/msgbox/empty", r -> {
			User me = me(r);
			List<Msg> all = box(me, m -> true);
			for (Msg m : all) {
				m.deleted.add(me.id);
			}
			return obj("count", all.size());
		});
		on("game/msgbox/click", r -> {
			User viewer = viewer(r);
			Msg m = message(r, viewer);
			m.read.add(key(viewer));
			Topic t = topics.get(m.data.optLong("click_value"));
			if (t == null) {
				throw new Fail(404, 404, "the topic of this message is gone");
			}
			return topic(t, viewer);
		});
		on("game/message/promotion", r -> {
			Msg m = message(r, viewer(r));
			m.read.add(key(viewer(r)));
			return obj("msg_id", r.s("msg_id"), "promotion_text", m.data.optString("promotion_text"));
		});
		on("game/rewards/request", r -> {
			User me = me(r);
			Msg m = message(r, me);
			JSONArray contents = m.data.optJSONArray("contents");
			if (contents == null || contents.length() == 0) {
				throw new Fail(400, 400, "this message has no reward");
			}
			if (!m.claimed.add(me.id)) {
				throw new Fail(400, 400, "this reward was claimed already");
			}
			m.read.add(me.id);
			grant(me.id, contents);
			return obj("msg_id", r.s("msg_id"), "contents", contents);
		});
		on("game/deeplink/request", r -> {
			User viewer = viewer(r);
			Msg m = message(r, viewer);
			JSONArray contents = m.data.optJSONArray("contents") != null ? m.data.optJSONArray("contents") : new JSONArray();
			// A deep link's reward is given once per device.
			if (!m.claimed.add("device:" + r.need("open_udid"))) {
				throw new Fail(400, 400, "this reward was received on this device already");
			}
			m.claimed.add(key(viewer));
			grant(viewer != null ? viewer.id : "device:" + r.s("open_udid"), contents);
			return obj("msg_id", r.s("msg_id"), "deeplink", m.data.optString("deeplink"), "contents", contents);
		});
		on("query/state/messages", r -> {
			User me = me(r);
			long since = r.l("time") > 100000000000L ? r.l("time") / 1000 : r.l("time");
			return obj("time", now(), "new_messages", box(me, m -> m.time > since && !m.read.contains(me.id)).size());
		});
		on("game/share/shared", r -> {
			User viewer = viewer(r);
			Topic t = topic(r, "topic_id");
			JSONObject json = obj("game_id", appGameId(), "has_reward", 0);
			if (t.shareReward == null || !t.rewarded.add(key(viewer))) {
				return json;
			}
			// The reward waits in the message box until it is claimed (game/rewards/request).
			JSONObject notice = obj("type", "reward", "title", "Share reward", "content", t.content, "contents", t.shareReward.optJSONArray("contents"));
			long msgId = addMessage(viewer == null ? notice : put(notice, "user_id", viewer.id));
			return put(put(json, "has_reward", 1), "reward", obj("msg_id", String.valueOf(msgId), "contents", t.shareReward.optJSONArray("contents")));
		});
		on("game/user/randomlist", r -> {
			List<User> list = new ArrayList<>(users.values());
			Collections.shuffle(list, random);
			JSONArray played = new JSONArray().put(obj("game_id", appGameId(), "icon", "", "url", ""));
			return page("users", list, 0, Math.max(1, r.i("count")), u -> put(user(u, false), "authorized_games", played));
		});
		on("game/mainpage/content_v_1_3_4", r -> {
			User viewer = viewer(r);
			List<Topic> popular = topics(t -> true);
			popular.sort((a, b) -> b.likes.size() - a.likes.size());
			JSONObject json = page("topics", popular, 0, 5, t -> topic(t, viewer));
			put(json, "images", page("images", topics(t -> t.images.length() > 0), 0, 10, t -> topic(t, viewer)).optJSONArray("images"));
			return put(json, "games", games);
		});
		on("game/store/content", r -> obj("games", games));
		on("game/startup/upload", r -> obj("count", ++startups));
	}

	// ---- redeem codes and interstitials: redeem/api/RedeemApi, interstial/api/InterstitialApi ----

	private JSONArray redeemable(Req r) {
		JSONArray contents = redeemCodes.get(r.need("redeem_code"));
		if (contents == null) {
			throw new Fail(404, 404, "no such redeem code");
		}
		if (redeemedBy.containsKey(r.s("redeem_code"))) {
			throw new Fail(400, 400, "this redeem code was used already");
		}
		return contents;
	}

	private JSONObject interstitial(String key, String value) {
		for (int i = 0; i < interstitials.length(); i++) {
			if (interstitials.optJSONObject(i).optString(key).equals(value)) {
				return interstitials.optJSONObject(i);
			}
		}
		throw new Fail(404, 404, "no interstitial for " + value);
	}

	private void otherPaths() {
		on("game/redeem/check", r -> obj("redeem_code", r.s("redeem_code"), "contents", redeemable(r)));
		on("game/redeem/usage", r -> {
			User me = me(r);
			JSONArray contents = redeemable(r);
			redeemedBy.put(r.s("redeem_code"), me.id);
			grant(me.id, contents);
			// time is the client's request time, sent back so the reply matches that request.
			return obj("redeem_code", r.s("redeem_code"), "time", r.l("time"), "contents", contents);
		});
		on("game/intersitial/query", r -> interstitial("point", r.need("point")));
		on("game/intersitial/show", r -> {
			JSONObject ad = interstitial("intersitial_id", r.need("intersitial_id"));
			return put(ad, "shows", ad.optInt("shows") + 1);
		});
		on("game/intersitial/click", r -> {
			JSONObject ad = interstitial("intersitial_id", r.need("intersitial_id"));
			return put(ad, "clicks", ad.optInt("clicks") + 1);
		});
	}

	// ---- friends and chat: friends/api/FriendApi, chat/api/ChatApi ----

	/** The friend requests to u, newest first. */
	private List<FriendRequest> requestsTo(User u) {
		List<FriendRequest> list = new ArrayList<>();
		for (FriendRequest rq : friendRequests.values()) {
			if (rq.to == u) {
				list.add(0, rq);
			}
		}
		return list;
	}

	private FriendRequest friendRequest(Req r, User to) {
		FriendRequest rq = friendRequests.get(r.l("request_id"));
		if (rq == null || rq.to != to) {
			throw new Fail(404, 404, "no such friend request");
		}
		return friendRequests.remove(rq.id);
	}

	private void friendPaths() {
		on("game/friend/request/create", r -> {
			User me = me(r), u = user(r);
			if (u == me || me.friends.contains(u.id)) {
				throw new Fail(400, 400, "this user is you or your friend already");
			}
			for (FriendRequest rq : friendRequests.values()) {
				if (rq.from == me && rq.to == u) {
					throw new Fail(400, 400, "your friend request to this user waits already");
				}
			}
			FriendRequest rq = new FriendRequest();
			rq.id = nextId++;
			rq.time = now();
			rq.from = me;
			rq.to = u;
			friendRequests.put(rq.id, rq);
			return obj("request_id", String.valueOf(rq.id));
		});
		on("game/friend/request/list", r -> page("requests", requestsTo(me(r)), r.i("offset"), r.i("count"),
				rq -> obj("id", String.valueOf(rq.id), "user", user(rq.from, false), "time", rq.time)));
		on("game/friend/request/delete", r -> obj("request_id", String.valueOf(friendRequest(r, me(r)).id)));
		on("game/friend/request/accept", r -> {
			User me = me(r);
			FriendRequest rq = friendRequest(r, me);
			me.friends.add(rq.from.id);
			rq.from.friends.add(me.id);
			return obj("request_id", String.valueOf(rq.id), "target_user_id", rq.from.id, "target_chat_active", rq.from.chatActive ? 1 : 0);
		});
		on("game/friend/request/ignoreall", r -> {
			List<FriendRequest> list = requestsTo(me(r));
			for (FriendRequest rq : list) {
				friendRequests.remove(rq.id);
			}
			return obj("count", list.size());
		});
		on("game/friend/list", r -> {
			List<User> list = new ArrayList<>();
			for (String id : user(r).friends) {
				list.add(users.get(id));
			}
			return page("users", list, 0, 0, u -> user(u, false));
		});
		on("game/friend/sns/list", r -> {
			List<String> ids = Arrays.asList(r.s("sns_user_ids").split(","));
			String type = r.need("snstype");
			List<User> list = new ArrayList<>();
			for (User u : users.values()) {
				if (ids.contains(u.sns.optString(type, null))) {
					list.add(u);
				}
			}
			return page("users", list, 0, 0, u -> user(u, false));
		});
		on("game/friend/topic/list", r -> {
			User me = me(r);
			return page("feeds", topics(t -> me.friends.contains(t.creator.id)), r.i("offset"), r.i("count"),
					t -> obj("type", "topic", "time", t.time, "topic", topic(t, me), "user", user(t.creator, false)));
		});
		on("game/chat/user/active", r -> {
			User me = me(r);
			me.chatActive = true;
			return user(me, true);
		});
		// A game's guild chat group: one per game code in this app's game.
		on("game/chat/group/key", r -> {
			me(r);
			String code = r.need("game_code");
			return obj("chat_group_key", obj(code, "group-" + appGameId() + "-" + code));
		});
	}

	// ---- chat: chat/KTChat ----

	private static JSONObject chatUser(User u) {
		return obj("user_id", u.id, "username", u.username, "nickname", u.nickname, "head_url", u.headUrl, "gender", u.gender);
	}

	private JSONObject chat(ChatMsg m, User viewer) {
		JSONObject json = obj("msg_id", String.valueOf(m.id), "sender", chatUser(m.sender),
				"status", m.sender == viewer || m.read.contains(key(viewer)) ? 2 : 1);
		for (Iterator<String> it = m.data.keys(); it.hasNext();) {
			String k = it.next();
			put(json, k, m.data.opt(k));
		}
		return json;
	}

	/** Whether u sent or got m (to u, or to a group u joined), and m's sender is not one u blocked. */
	private static boolean delivered(ChatMsg m, User u) {
		String to = m.data.optString("receiver_id");
		boolean got = "group".equals(m.data.optString("receiver_type")) ? u.groups.contains(to) : to.equals(u.id);
		return (m.sender == u || got) && !u.blocked.contains(m.sender.id);
	}

	/** The game code of a group id that game/chat/group/key hands out, else 404. */
	private String groupCode(String id) {
		String prefix = "group-" + appGameId() + "-";
		if (!id.startsWith(prefix) || id.length() == prefix.length()) {
			throw new Fail(404, 404, "no such chat group");
		}
		return id.substring(prefix.length());
	}

	private void chatPaths() {
		on("chat/user/login", r -> {
			User me = me(r);
			if (!r.s("app_key").equals(seed.optJSONObject("baseinfo").optString("chat_app_key"))) {
				throw new Fail(400, 400, "wrong chat app key");
			}
			if (!me.id.equals(r.s("user_id"))) {
				throw new Fail(400, 400, "user_id is not the user of this token");
			}
			return chatUser(me);
		});
		on("chat/message/new", r -> {
			User me = me(r);
			List<ChatMsg> list = new ArrayList<>();
			for (ChatMsg m : chats.values()) {
				if (m.id > r.l("since") && delivered(m, me)) {
					list.add(m);
				}
			}
			return page("messages", list, 0, 0, m -> chat(m, me));
		});
		on("chat/message/send", r -> {
			User me = me(r);
			boolean toGroup = "group".equals(r.s("receiver_type"));
			String to = r.need("receiver_id");
			if (toGroup) {
				groupCode(to);
			} else if (!users.containsKey(to)) {
				throw new Fail(404, 404, "no such user");
			}
			ChatMsg m = new ChatMsg();
			m.id = nextId++;
			m.sender = me;
			m.data = obj("type", r.i("type"), "text", r.s("text"), "time", System.currentTimeMillis(), "receiver_id", to,
					"receiver_type", toGroup ? "group" : "user", "extras", new JSONObject(r.s("extras").isEmpty() ? "{}" : r.s("extras")),
					"media_url", save(r, "media").optString(0, ""), "duration", r.l("duration"));
			for (String k : new String[] { "extra", "user_data" }) {
				if (r.p.containsKey(k)) {
					put(m.data, k, r.s(k));
				}
			}
			chats.put(m.id, m);
			return chat(m, me);
		});
		on("chat/message/read", r -> {
			User me = me(r);
			for (String id : r.s("msg_ids").split(",")) {
				ChatMsg m = chats.get(Long.valueOf(id.trim().isEmpty() ? "0" : id.trim()));
				if (m != null && delivered(m, me)) {
					m.read.add(me.id);
				}
			}
			return obj("msg_ids", r.s("msg_ids"));
		});
		on("chat/block/list", r -> {
			List<User> list = new ArrayList<>();
			for (String id : me(r).blocked) {
				list.add(users.get(id));
			}
			return page("users", list, 0, 0, CommunityServer::chatUser);
		});
		on("chat/block/create", r -> {
			User me = me(r);
			me.blocked.add(user(r).id);
			return obj("user_id", r.s("user_id"));
		});
		on("chat/group/info", r -> {
			User me = me(r);
			String id = r.need("group_id"), code = groupCode(id);
			if (r.i("join") == 1) {
				me.groups.add(id);
			}
			List<ChatMsg> list = new ArrayList<>();
			for (ChatMsg m : chats.values()) {
				if (id.equals(m.data.optString("receiver_id")) && "group".equals(m.data.optString("receiver_type")) && !me.blocked.contains(m.sender.id)) {
					list.add(m);
				}
			}
			JSONObject game = new JSONObject();
			for (int i = 0; i < games.length(); i++) {
				game = games.optJSONObject(i).optInt("id") == appGameId() ? games.optJSONObject(i) : game;
			}
			// The latest 20, one page of the client's.
			JSONObject json = page("messages", list.subList(Math.max(0, list.size() - 20), list.size()), 0, 0, m -> chat(m, me));
			put(json, "group_id", id);
			put(json, "name", game.optString("name") + " " + code);
			return put(json, "head_url", game.optString("icon_url"));
		});
	}
}
