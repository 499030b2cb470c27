// Stand-in for the WeChat SDK (a pay and sign-in service): makes the handle on WeChat, a StandInWXAPI.
// The context is not touched (the app creates the handle in a field initializer).
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new StandInWXAPI(appId);
	}
}
