// Stand-in for the Alipay SDK (billing): answers unpaid. pay returns a result whose resultStatus is
// 6001 (the payment did not happen), checkAccountIfExist says no account, getVersion gives the stand-in's
// version text. Only a test's own call to setResultForTest can make pay answer otherwise.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	private static final String UNPAID = "resultStatus={6001};memo={支付未完成};result={}";

	private static volatile String sResultForTest;

	/**
	 * The activity is ignored here; the SDK opens its payment screen from it.
	 */
	public PayTask(Activity activity) {
	}

	public String pay(String orderInfo) {
		String result = sResultForTest;
		return result != null ? result : UNPAID;
	}

	public boolean checkAccountIfExist() {
		return false;
	}

	public String getVersion() {
		return "PayTask stand-in 1.0";
	}

	/** For tests only: the answer pay gives from now on; null returns to the unpaid answer. */
	public static void setResultForTest(String result) {
		sResultForTest = result;
	}
}
