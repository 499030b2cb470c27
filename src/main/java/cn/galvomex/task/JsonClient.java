/*
 * Holds one lazily created async HTTP client that every caller of getInstance shares, with the
 * server timeout applied when it is first built.
 */
package cn.galvomex.task;

import cn.galvomex.constant.Constant;

import com.ta.util.http.AsyncHttpClient;

/**
 * 网络异步加载类
 */
class JsonClient extends AsyncHttpClient {

	private static JsonClient mJsonClient = null;

	private JsonClient() {
	}

	public static JsonClient getInstance() {

		if (mJsonClient == null) {
			mJsonClient = new JsonClient();
			mJsonClient.setTimeout(Constant.SERVER_TIMEOUT);
		}
		return mJsonClient;
	}

}
