package org.solmerio.lib.commons.date;

import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import java.time.format.DateTimeFormatter;

/** Utility methods for dates: the current date and conversions of time spans to milliseconds. */
public final class DateUtils {

	/** Utility class, not to be instantiated. */
	private DateUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the current date and time. */
	public static Date getNow() {
		return new Date(DateTimeUtils.millisNow());
	}

	/**
	 * Returns the date and time of the given timestamp (milliseconds since the epoch) in the time zone used for dates
	 * (see {@link DateTimeUtils#getZone()}).
	 */
	public static ZonedDateTime createZonedDateTimeForTimestamp(long timestamp) {
		return Instant.ofEpochMilli(timestamp).atZone(DateTimeUtils.getZone());
	}

	/** Returns the given number of days in milliseconds. */
	public static long daysToMilliseconds(long days) {
		return TimeUnit.DAYS.toMillis(days);
	}

	/** Returns the given number of hours in milliseconds. */
	public static long hoursToMilliseconds(long hours) {
		return TimeUnit.HOURS.toMillis(hours);
	}

	/** Returns the given number of minutes in milliseconds. */
	public static long minutesToMilliseconds(long minutes) {
		return TimeUnit.MINUTES.toMillis(minutes);
	}

	/** Returns the date (without time) of the given timestamp in the time zone of {@link DateTimeUtils#getZone()} in ISO format, e.g. 2024-01-31. */
	public static String formatTimestampToDate(long timestamp) {
		return DateTimeFormatter.ISO_LOCAL_DATE.format(Instant.ofEpochMilli(timestamp).atZone(DateTimeUtils.getZone()));
	}

	/**
	 * Formats the timestamp with the given {@link DateTimeFormatter} pattern
	 * (e.g. "yyyy-MM-dd" or "MMM") in the time zone of
	 * {@link DateTimeUtils#getZone()}.
	 */
	public static String formatDate(long timestamp, String pattern) {
		return DateTimeFormatter.ofPattern(pattern).format(Instant.ofEpochMilli(timestamp).atZone(DateTimeUtils.getZone()));
	}

	/**
	 * Formats the duration with the non-zero units from days down to milliseconds, e.g. "1d 2h 5m 30s" or "500ms";
	 * a zero duration gives "0s".
	 */
	public static String formatDurationHumanReadable(Duration duration) {
		long[] amounts = { duration.toDaysPart(), duration.toHoursPart(), duration.toMinutesPart(),
				duration.toSecondsPart(), duration.toMillisPart() };
		String[] units = { "d", "h", "m", "s", "ms" };
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < amounts.length; i++) {
			if (amounts[i] != 0) {
				if (result.length() > 0) {
					result.append(' ');
				}
				result.append(amounts[i]).append(units[i]);
			}
		}
		if (result.length() == 0) {
			return "0s";
		}
		return result.toString();
	}

	/**
	 * Returns the start of the day (midnight in the time zone of {@link DateTimeUtils#getZone()}) of the given
	 * date; null is returned unchanged.
	 */
	public static Date truncateToBeginOfDay(Date date) {
		if (date == null) {
			return null;
		}
		ZonedDateTime startOfDay = Instant.ofEpochMilli(date.getTime()).atZone(DateTimeUtils.getZone()).toLocalDate()
				.atStartOfDay(DateTimeUtils.getZone());
		return Date.from(startOfDay.toInstant());
	}

	/** Returns the start of the current day (see {@link #truncateToBeginOfDay(Date)}). */
	public static Date getNowWithoutTime() {
		return truncateToBeginOfDay(getNow());
	}


	/**
	 * Formats the timestamp for display in the UI, e.g. "Jan 31, 2024 14:05", in the time zone of
	 * {@link DateTimeUtils#getZone()}.
	 */
	public static String getUiFormattedDateString(long timestamp) {
		return formatDate(timestamp, "MMM d, yyyy HH:mm");
	}

	/** Returns the time from the first to the second date in the given unit (truncated). */
	public static long diff(Date from, Date to, TimeUnit unit) {
		return unit.convert(to.getTime() - from.getTime(), TimeUnit.MILLISECONDS);
	}

	/** Returns the number of (full) days from the first to the second date. */
	public static long diffDays(Date from, Date to) {
		return diff(from, to, TimeUnit.DAYS);
	}
}
