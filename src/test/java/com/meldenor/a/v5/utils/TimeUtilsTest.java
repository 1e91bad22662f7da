/*
 * Checks TimeUtils' two formats: seconds shown as m:ss below an hour and h:mm:ss from an hour up,
 * and a past Date shown as a phrase relative to the current clock.
 */
package com.meldenor.a.v5.utils;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

public class TimeUtilsTest {

	@Test
	public void timePlayedIsMinutesSecondsOrHoursMinutesSeconds() {
		assertEquals("0:05", TimeUtils.formatSecondsTimeForDisplay(5));
		assertEquals("12:34", TimeUtils.formatSecondsTimeForDisplay(12 * 60 + 34));
		assertEquals("2:03:04", TimeUtils.formatSecondsTimeForDisplay(2 * 3600 + 3 * 60 + 4));
	}

	@Test
	public void topicDatesReadAsHowLongAgo() {
		long now = System.currentTimeMillis();
		assertEquals("just now", TimeUtils.GetPrettyDate(new Date(now - 10 * 1000L)));
		assertEquals("5 minutes ago", TimeUtils.GetPrettyDate(new Date(now - 5 * 60 * 1000L)));
		assertEquals("3 hours ago", TimeUtils.GetPrettyDate(new Date(now - 3 * 3600 * 1000L)));
		// Thirty hours back reads "yesterday", not "30 hours ago". Fifteen days back reads "2
		// weeks ago".
		assertEquals("yesterday", TimeUtils.GetPrettyDate(new Date(now - 30 * 3600 * 1000L)));
		assertEquals("2 weeks ago", TimeUtils.GetPrettyDate(new Date(now - 15 * 86400 * 1000L)));
	}
}
