// Stand-in for the ThinkAndroid library (com.ta): log lines tagged with the caller's class name.
package com.ta.util;

import android.util.Log;

public class TALogger {

	public static void i(Object tag, String message) {
		Log.i(tag.getClass().getSimpleName(), message);
	}
}
