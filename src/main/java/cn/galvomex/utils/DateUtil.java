/*
 * Formats the current time, and turns server durations in seconds or server timestamps into
 * display text.
 */
package cn.galvomex.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date and duration texts. Durations come from the server as strings of whole seconds.
 */
public class DateUtil {

	/** Now as "yyyy-MM-dd HH:mm:ss", the form JsonTask parses back. */
	public static String getCurrentDate() {
		// A new formatter on every call, so no SimpleDateFormat instance is shared between
		// threads.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return df.format(new Date());
	}

	public static long getTimeMillis() {
		return System.currentTimeMillis();
	}

	/**
	 * Seconds as a duration text, leading zero units left out: "3725" gives "1小时2分5秒",
	 * "125" gives "2分5秒", "5" gives "5秒".
	 */
	public static String getTime(String seconds) {
		// A non-numeric or empty string throws NumberFormatException; nothing here catches it.
		int total = Integer.parseInt(seconds);
		int hour = total / 3600;
		// For 3725, 3725 % 3600 = 125 and 125 / 60 = 2 minutes, while 3725 % 60 = 5 seconds.
		int min = total % 3600 / 60;
		int sec = total % 60;
		if (hour > 0) {
			return hour + "小时" + min + "分" + sec + "秒";
		} else if (min > 0) {
			return min + "分" + sec + "秒";
		} else {
			return sec + "秒";
		}
	}

	/** Seconds as whole minutes: "899" gives "14分钟". */
	public static String getTimeMin(String seconds) {
		int total = Integer.parseInt(seconds);
		// Integer division drops the leftover seconds, so "59" gives "0分钟".
		return total / 60 + "分钟";
	}

	/**
	 * A server time "yyyy-MM-dd HH:mm:ss" shown to the minute, "yyyy-MM-dd HH:mm". A text of
	 * another form is returned unchanged.
	 */
	public static String getTimeLine(String time) {
		SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		try {
			// parse reads from the start of the text and ignores anything left over after a match.
			return out.format(in.parse(time));
		} catch (ParseException e) {
			return time;
		}
	}
}
