/*
 * Checks KTNetRequest against a local HTTP server whose handler records each request's raw query
 * and Content-Type and echoes its method and body back as JSON. The server answers 500 on /fail
 * and 200 elsewhere. Each test builds a request, then starts it through run, which idles the main
 * looper until the listener has filled the three-slot answer array with success, result and error.
 * Between them the tests cover GET query encoding, POST form bodies, multipart file upload and the
 * error path.
 */
package com.lanvotec.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class KTNetRequestTest {

	/** A reply model as the community SDK writes them. */
	public static class Reply {
		public String method;
		public String body;

		/**
		 * Only method and body are read, and key is not used; a missing field gives an empty
		 * string.
		 */
		public void fromJSON(JSONObject json, String key) {
			method = json.optString("method");
			body = json.optString("body");
		}
	}

	private HttpServer server;
	private String base;
	/**
	 * The handler thread sets these on each request, and the test reads them after the listener
	 * has fired. query stays null when the request has no query string.
	 */
	private String query, contentType;

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, which is read back after start to build base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			query = exchange.getRequestURI().getRawQuery();
			contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in.transferTo(body);
			// A /fail request still gets the echo body, but with status 500, so the request must
			// report an error.
			boolean fail = exchange.getRequestURI().getPath().equals("/fail");
			byte[] reply;
			try {
				reply = new JSONObject().put("method", exchange.getRequestMethod())
						.put("body", body.toString("UTF-8")).toString().getBytes(StandardCharsets.UTF_8);
			} catch (Exception e) {
				// JSONObject.put declares JSONException on Android, so it is wrapped here because
				// the handler may throw only IOException.
				throw new IOException(e);
			}
			exchange.sendResponseHeaders(fail ? 500 : 200, reply.length);
			OutputStream out = exchange.getResponseBody();
			out.write(reply);
			out.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Sends request and waits for the listener, which must run on the main thread. */
	private Object[] run(KTNetRequest request, Object[] answer) throws InterruptedException {
		request.start();
		// Waits up to 500 rounds of 10 ms, about 5 s. answer[0] holds the boxed success flag and
		// stays null until the listener runs.
		for (int i = 0; i < 500 && answer[0] == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("listener not called", answer[0] != null);
		return answer;
	}

	private KTNetRequestListener listener(final Object[] answer) {
		return new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
				// Fails if the callback runs on any thread other than the main looper's.
				assertSame(Looper.getMainLooper(), Looper.myLooper());
				answer[0] = success;
				answer[1] = result;
				answer[2] = error;
			}
		};
	}

	@Test
	public void getSendsQueryAndFillsSuccessClass() throws Exception {
		Object[] answer = new Object[3];
		KTNetRequest request = new KTNetRequest(base + "/list", listener(answer));
		request.addParameter("last_msg_id", "a b&c");
		request.addParameter("count", 10);
		// The null value is dropped, and the space and ampersand in the first value are
		// form-encoded, giving last_msg_id=a+b%26c&count=10.
		request.addParameter("skipped", null);
		request.setSuccessClass(Reply.class);
		run(request, answer);
		assertEquals(true, answer[0]);
		assertEquals("last_msg_id=a+b%26c&count=10", query);
		assertEquals("GET", ((Reply) answer[1]).method);
	}

	@Test
	public void postSendsFormAndFillsSuccessObject() throws Exception {
		Object[] answer = new Object[3];
		Reply holder = new Reply();
		KTNetRequest request = new KTNetRequest(base + "/delete", listener(answer));
		request.addParameter("msg_id", "12");
		request.addParameter("time", 1700000000000L);
		// 1 selects POST, which sends the parameters as a form body instead of a query, so the
		// recorded query stays null.
		request.setHttpMethod(1);
		// With a success object set, the reply fills that same instance instead of a new one.
		request.setSuccessObject(holder);
		run(request, answer);
		assertSame(holder, answer[1]);
		assertNull(query);
		assertEquals("POST", holder.method);
		assertEquals("msg_id=12&time=1700000000000", holder.body);
	}

	@Test
	public void fileIsSentAsMultipartAndRawReplyIsText() throws Exception {
		Object[] answer = new Object[3];
		KTNetRequest request = new KTNetRequest(base + "/profile", listener(answer));
		request.addParameter("nickname", "Kai");
		// Adding a file switches the request to multipart form data even though no method was set.
		// With no success class, the result is the raw reply text.
		request.addFile("headdata", new byte[] { 'J', 'P', 'G' });
		run(request, answer);
		assertTrue(contentType.startsWith("multipart/form-data; boundary="));
		// The boundary is whatever follows the first '=' in the header, and the body must close
		// with --boundary--.
		String boundary = contentType.substring(contentType.indexOf('=') + 1);
		String body = new JSONObject((String) answer[1]).getString("body");
		assertTrue(body, body.contains("Content-Disposition: form-data; name=\"nickname\"\r\n"
				+ "Content-Type: text/plain; charset=UTF-8\r\nContent-Transfer-Encoding: binary\r\n\r\nKai\r\n"));
		assertTrue(body, body.contains("Content-Disposition: form-data; name=\"headdata\"; filename=\"headdata\"\r\n"
				+ "Content-Type: application/octet-stream; charset=ISO-8859-1\r\n"
				+ "Content-Transfer-Encoding: binary\r\n\r\nJPG\r\n--" + boundary + "--\r\n"));
	}

	@Test
	public void failedReplyReachesListenerAsError() throws Exception {
		Object[] answer = new Object[3];
		KTNetRequest request = new KTNetRequest(base + "/fail", listener(answer));
		// A success class is set so the test shows that a failed status fills nothing, even though
		// the reply body is valid JSON.
		request.setSuccessClass(Reply.class);
		run(request, answer);
		assertFalse((Boolean) answer[0]);
		assertNull(answer[1]);
		assertTrue(answer[2] instanceof IOException);
		assertTrue(((IOException) answer[2]).getMessage().startsWith("HTTP 500"));
	}
}
