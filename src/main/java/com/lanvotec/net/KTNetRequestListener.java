package com.lanvotec.net;

/**
 * Hears the end of a KTNetRequest, on the main thread.
 */
public interface KTNetRequestListener {

	/**
	 * On success, result is the request's success object or a new instance of its success class,
	 * filled from the reply (the reply's text when neither is set), and error is null. On failure,
	 * result is null and error is the Exception that ended the request.
	 */
	void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error);
}
