// Stand-in for the ThinkAndroid library (com.ta): POSTs with HttpURLConnection on a background thread
// and hands the reply to a JsonHttpResponseHandler on the main thread.
package com.ta.util.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class AsyncHttpClient {

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "AsyncHttpClient");
			thread.setDaemon(true);
			return thread;
		}
	});

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final Map<String, String> mHeaders = new LinkedHashMap<String, String>();
	private int mTimeout = 10 * 1000;

	/** Connect and read timeout in milliseconds. */
	public void setTimeout(int timeout) {
		mTimeout = timeout;
	}

	/** A header sent with every later request. */
	public void addHeader(String header, String value) {
		synchronized (mHeaders) {
			mHeaders.put(header, value);
		}
	}

	/**
	 * The context is never used here; in the library it ties the request to that context so
	 * cancelRequests can later stop it.
	 */
	public void post(Context context, final String url, final HttpEntity entity, final String contentType,
			final JsonHttpResponseHandler responseHandler) {
		final Map<String, String> headers;
		synchronized (mHeaders) {
			headers = new LinkedHashMap<String, String>(mHeaders);
		}
		final int timeout = mTimeout;
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				deliver(request(url, entity, contentType, headers, timeout), responseHandler);
			}
		});
	}

	private static class Reply {
		int status;
		String body;
		IOException error;
	}

	private static Reply request(String url, HttpEntity entity, String contentType, Map<String, String> headers, int timeout) {
		Reply reply = new Reply();
		HttpURLConnection conn = null;
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			entity.writeTo(body);
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			for (Map.Entry<String, String> header : headers.entrySet()) {
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
			conn.setRequestProperty("Content-Type", contentType);
			conn.setFixedLengthStreamingMode(body.size());
			OutputStream out = conn.getOutputStream();
			body.writeTo(out);
			out.close();
			reply.status = conn.getResponseCode();
			InputStream in = reply.status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			reply.body = in == null ? "" : read(in);
		} catch (IOException e) {
			reply.error = e;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return reply;
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return new String(out.toByteArray(), "UTF-8");
		} finally {
			in.close();
		}
	}

	private void deliver(final Reply reply, final JsonHttpResponseHandler handler) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (reply.error != null) {
					handler.onFailure(reply.error, (String) null);
					return;
				}
				Throwable error = reply.status >= 200 && reply.status < 300 ? null : new IOException("HTTP " + reply.status);
				JSONObject json = null;
				try {
					Object value = new JSONTokener(reply.body).nextValue();
					if (value instanceof JSONObject) {
						json = (JSONObject) value;
					} else if (error == null) {
						error = new JSONException("Response is not a JSON object: " + reply.body);
					}
				} catch (JSONException e) {
					if (error == null) {
						error = e;
					}
				}
				if (json == null) {
					handler.onFailure(error, reply.body);
				} else if (error == null) {
					handler.onSuccess(reply.status, json);
				} else {
					handler.onFailure(error, json);
				}
			}
		});
	}
}
