/*
 * Sends info-level logs tagged with the given object's simple class name.
 */
package cn.galvomex.utils;

import android.util.Log;

/**
 * Log output tagged with the simple class name of the caller's object.
 */
public class LogUtil {

	public static void i(Object obj, String msg) {
		Log.i(obj.getClass().getSimpleName(), msg);
	}
}
