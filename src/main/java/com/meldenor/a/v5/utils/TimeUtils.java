package com.meldenor.a.v5.utils;

import java.text.DateFormat;
import java.util.Date;

public class TimeUtils {

	/**
	 * Seconds as m:ss, or h:mm:ss from an hour up.
	 */
	public static String formatSecondsTimeForDisplay(int seconds) {
		int hours = seconds / 3600;
		int minutes = (seconds % 3600) / 60;
		int secs = seconds % 60;
		if (hours > 0) {
			return hours + ":" + (minutes < 10 ? "0" : "") + minutes + ":" + (secs < 10 ? "0" : "") + secs;
		}
		return minutes + ":" + (secs < 10 ? "0" : "") + secs;
	}

	/**
	 * How long ago the date was ("just now", "5 minutes ago", "yesterday", "2 weeks ago"),
	 * or the date itself when it is a month or more ago.
	 */
	public static String GetPrettyDate(Date date) {
		long diffSeconds = (new Date().getTime() - date.getTime()) / 1000;
		long dayDiff = diffSeconds / 86400;
		if (diffSeconds < 0 || dayDiff >= 31) {
			return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
		}
		if (dayDiff == 0) {
			if (diffSeconds < 60) {
				return "just now";
			} else if (diffSeconds < 120) {
				return "1 minute ago";
			} else if (diffSeconds < 3600) {
				return (diffSeconds / 60) + " minutes ago";
			} else if (diffSeconds < 7200) {
				return "1 hour ago";
			}
			return (diffSeconds / 3600) + " hours ago";
		}
		if (dayDiff == 1) {
			return "yesterday";
		} else if (dayDiff < 7) {
			return dayDiff + " days ago";
		}
		long weeks = dayDiff / 7;
		return weeks == 1 ? "1 week ago" : weeks + " weeks ago";
	}
}
