/*
 * Pulls the resultStatus value out of PayTask.pay's text by plain substring search rather than
 * full parsing.
 */
package cn.galvomex.alipay;

/**
 * The status of the text PayTask.pay returns, e.g.
 * "resultStatus={9000};result={...};memo={...}". The status stays null when the text has none.
 */
public class Result {
	public String resultStatus;

	public Result(String rawResult) {
		String key = "resultStatus={";
		int start = rawResult.indexOf(key);
		if (start >= 0) {
			start += key.length();
			// The search for the closing brace starts after the key, so "resultStatus={9000};..."
			// yields "9000".
			int end = rawResult.indexOf("}", start);
			if (end >= 0) {
				resultStatus = rawResult.substring(start, end);
			}
		}
	}
}
