/*
 * Formats a playback position as minutes and seconds with no hour field, so 3,725,000 ms shows as
 * 62:05.
 */
package com.velvodex.seventeen;

import java.util.Locale;

public final class TimeFormatter {

	private TimeFormatter() {
	}

	/** Milliseconds as m:ss, for example 75000 as 1:15. */
	public static String format(int millis) {
		// Negative input is clamped and shows 0:00.
		int seconds = Math.max(millis, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
