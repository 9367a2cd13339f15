package org.solmerio.lib.commons.date;

import java.time.ZoneId;

/** Utility methods for dates and times. */
public final class DateTimeUtils {

	private DateTimeUtils() {
		// utility class
	}

	/** Returns the time zone used for dates, which is the default time zone of the system. */
	public static ZoneId getZone() {
		return ZoneId.systemDefault();
	}

	/** Returns the current time in milliseconds since the epoch. */
	public static long millisNow() {
		return System.currentTimeMillis();
	}
}
