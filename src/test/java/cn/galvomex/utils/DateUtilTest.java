/*
 * Pins the texts DateUtil gives for counts of seconds and for server timestamps.
 */
package cn.galvomex.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The duration and time texts of the record, order and ride screens. */
public class DateUtilTest {

	@Test
	public void durationsInSecondsLeaveOutLeadingZeroUnits() {
		// 3605 s is 1 h 0 min 5 s, so once a larger unit shows, a zero unit below it is still
		// written.
		assertEquals("1小时0分5秒", DateUtil.getTime("3605"));
		assertEquals("2分0秒", DateUtil.getTime("120"));
		assertEquals("0秒", DateUtil.getTime("0"));
		// 899 s is 14 min 59 s, so the expected 14 shows the leftover seconds are dropped, not
		// rounded up.
		assertEquals("14分钟", DateUtil.getTimeMin("899"));
	}

	@Test
	public void serverTimesAreShownToTheMinuteAndOtherTextsAsTheyAre() {
		assertEquals("2026-01-10 09:05", DateUtil.getTimeLine("2026-01-10 09:05:59"));
		assertEquals("0", DateUtil.getTimeLine("0"));
	}
}
