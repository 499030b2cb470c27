// Stand-in for the ThinkAndroid library (com.ta): the callbacks of AsyncHttpClient for a JSON reply,
// called on the main thread.
package com.ta.util.http;

import com.ta.util.TALogger;

import org.json.JSONObject;

public class JsonHttpResponseHandler {

	/** A 2xx reply whose body is a JSON object. */
	public void onSuccess(int statusCode, JSONObject response) {
	}

	/** A reply outside 2xx whose body is a JSON object. */
	public void onFailure(Throwable e, JSONObject errorResponse) {
		onFailure(e);
	}

	/** The request failed, or the body is not a JSON object (response is the body, or null). */
	public void onFailure(Throwable e, String response) {
		onFailure(e);
	}

	public void onFailure(Throwable e) {
		TALogger.i(this, "onFailure " + e);
	}
}
