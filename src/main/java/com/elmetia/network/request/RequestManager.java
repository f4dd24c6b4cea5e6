package com.elmetia.network.request;

import android.os.Handler;
import android.os.Looper;

import com.elmetia.community.CategoryRegistry;
import com.elmetia.community.FriendModel;
import com.elmetia.login.LoginManager;
import com.elmetia.open.KTError;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notify.NotificationCenter;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.WeakHashMap;

/**
 * Builds, sends and cancels the community server's requests. While a user is logged in, every
 * request carries the login user's token as user_token; needsToken marks the calls that only a
 * logged-in user can make. The listener gets, on success, the parsed success
 * object, or the reply as a JSONObject when the request has none; on failure a KTError: the
 * server's code and description, or NETWORK_ERROR for a request that got no readable reply. A 401
 * (token missing or no longer valid) is posted as "kt.token.expired" after the listener has heard
 * of it. While the portal has switched the SDK off (base info "enabled": "off"), requests are
 * refused with PORTAL_DISABLED, but those with the extra "skip-ktenabled-check".
 */
public class RequestManager {

	public static final int NETWORK_ERROR = 11001, PORTAL_DISABLED = 11002;

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Maps a tag to its request for cancel; the entry goes when the request completes or is
	 * canceled.
	 */
	private static final HashMap<Integer, KTNetRequest> sent = new HashMap<Integer, KTNetRequest>();
	/**
	 * Weak keys, so a request that is built but never completes does not hold its listener
	 * forever. The refusal path below reads its listener from here.
	 */
	private static final WeakHashMap<KTNetRequest, KTNetRequestListener> listeners = new WeakHashMap<KTNetRequest, KTNetRequestListener>();
	private static int lastTag;

	/** listener may be null. */
	public static KTNetRequest createRequest(String url, boolean needsToken, final KTNetRequestListener listener) {
		KTNetRequest request = new KTNetRequest(url, new KTNetRequestListener() {

			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
				complete(request, success, result, error, listener);
			}
		});
		FriendModel user = LoginManager.getLoginUser();
		if (user != null) {
			request.addParameter("user_token", user.userToken);
		}
		// The lock on sent also guards listeners.
		synchronized (sent) {
			listeners.put(request, listener);
		}
		return request;
	}

	/** Starts the request; returns its tag, for cancel. */
	public static int send(final KTNetRequest request) {
		final int tag;
		synchronized (sent) {
			tag = ++lastTag;
			sent.put(tag, request);
		}
		// Before any base info is loaded the switch is unknown, so requests go out.
		if (request.getExtra("skip-ktenabled-check") || !CategoryRegistry.isInitialized() || CategoryRegistry.isEnabled()) {
			request.start();
		} else {
			// The refusal is posted to the main thread, so the listener never hears of it inside
			// send, before the caller holds the tag.
			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					synchronized (sent) {
						// A cancel made before this runs drops the refusal.
						if (!sent.containsKey(tag)) {
							return;
						}
					}
					// The refusal is only delivered while the request still has an entry in
					// listeners.
					complete(request, false, null, error(PORTAL_DISABLED, "ElmeTia Feature is disabled in portal side"),
							listeners.get(request));
				}
			});
		}
		return tag;
	}

	/** The request's listener will not hear of it any more. */
	public static void cancel(int tag) {
		KTNetRequest request;
		synchronized (sent) {
			request = sent.remove(tag);
		}
		if (request != null) {
			request.cancel();
		}
	}

	private static void complete(KTNetRequest request, boolean success, Object result, Object error,
			KTNetRequestListener listener) {
		synchronized (sent) {
			// Removed by value because the tag is not known here.
			sent.values().remove(request);
			listeners.remove(request);
		}
		// A string reply is parsed as JSON; text that will not parse turns success into a failure
		// carrying the JSONException, which is reported as NETWORK_ERROR.
		if (success && result instanceof String) {
			try {
				result = new JSONObject((String) result);
			} catch (JSONException e) {
				success = false;
				error = e;
			}
		}
		KTError ktError = success ? null : error instanceof KTError ? (KTError) error : toError(error);
		if (listener != null) {
			listener.onNetRequestComplete(request, success, success ? result : null, ktError);
		}
		// Checked on the raw error and posted after the listener, so the caller's own handling
		// runs first.
		if (error instanceof KTNetRequest.HttpException && ((KTNetRequest.HttpException) error).status == 401) {
			NotificationCenter.postNotification("kt.token.expired");
		}
	}

	private static KTError toError(Object error) {
		if (error instanceof KTNetRequest.HttpException) {
			KTNetRequest.HttpException failure = (KTNetRequest.HttpException) error;
			try {
				JSONObject body = new JSONObject(failure.body);
				// The body's code and description win over the HTTP status and message. For
				// example, a 403 whose body is {"code":2001} reports 2001 with the exception
				// message.
				return error(body.optInt("code", failure.status), body.optString("description", failure.getMessage()));
			} catch (JSONException e) {
				// A body that is not JSON falls back to the HTTP status and message.
				return error(failure.status, failure.getMessage());
			}
		}
		return error(NETWORK_ERROR, "Network error: " + error);
	}

	private static KTError error(int code, String description) {
		// KTError's three texts all get the same description.
		KTError error = new KTError(description, description, description);
		error.code = code;
		return error;
	}
}
