// Stand-in for the WeChat SDK (a pay and sign-in service): the handle on WeChat. registerApp records the
// app id (on this handle, and as the id last registered with WeChat in this process); sendReq hands the
// request over by recording it and reports it sent. Nothing is ever paid and no answer ever comes back.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelpay.PayReq;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StandInWXAPI implements IWXAPI {

	private static String sLastRegisteredAppId;

	private String mAppId;
	private final List<PayReq> mSentRequests = new ArrayList<PayReq>();

	StandInWXAPI(String appId) {
		mAppId = appId;
	}

	@Override
	public boolean registerApp(String appId) {
		mAppId = appId;
		sLastRegisteredAppId = appId;
		return true;
	}

	@Override
	public boolean sendReq(PayReq req) {
		// Always true, while the WeChat SDK returns false when the request fails its argument
		// check or WeChat cannot take it.
		mSentRequests.add(req);
		return true;
	}

	/** The app id of this handle (given at creation or registered). */
	public String getAppId() {
		return mAppId;
	}

	/** The requests handed over through this handle, in order. */
	public List<PayReq> getSentRequests() {
		return Collections.unmodifiableList(mSentRequests);
	}

	/** The app id last registered with WeChat through any handle, or null. */
	public static String getLastRegisteredAppId() {
		return sLastRegisteredAppId;
	}
}
