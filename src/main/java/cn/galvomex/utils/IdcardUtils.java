/*
 * Validates an 18-character ID number in three steps: format, then birth date, then the check
 * character computed from the weighted digits.
 */
package cn.galvomex.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Checks of the 18-character resident ID number (GB 11643-1999).
 */
public class IdcardUtils {

	/** Weights of the first 17 digits. */
	private static final int[] POWER = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
	/** Check character for each remainder of the weighted sum modulo 11. */
	private static final char[] CHECK_CODE = { '1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2' };

	/**
	 * True when the number has 17 digits and a check character ('X' in either case), the digits
	 * 7 to 14 are a real birth date from 1900 to today, and the check character matches the
	 * weighted sum of the 17 digits.
	 */
	public static boolean validateIdCard18(String idCard) {
		// Any length other than 18 fails before the other checks run.
		if (idCard.length() != 18) {
			return false;
		}
		String code17 = idCard.substring(0, 17);
		if (!code17.matches("[0-9]{17}")) {
			return false;
		}
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		// Strict parsing rejects impossible dates such as month 13 or February 30 instead of
		// rolling them over.
		df.setLenient(false);
		Date birth;
		try {
			// The characters at index 6 to 13 are the birth date as yyyyMMdd.
			birth = df.parse(code17.substring(6, 14));
		} catch (ParseException e) {
			return false;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(birth);
		if (cal.get(Calendar.YEAR) < 1900 || birth.after(new Date())) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (code17.charAt(i) - '0') * POWER[i];
		}
		// The weighted sum modulo 11 picks the expected character; a sum of 189 leaves 2, so the
		// last character must be 'X' or 'x'.
		return CHECK_CODE[sum % 11] == Character.toUpperCase(idCard.charAt(17));
	}
}
