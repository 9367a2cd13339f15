package com.melnevo.index.usage_data;

/** Represents the total amount of active users for a certain time period. */
public class UserCounts {
	private final int lastWeek;
	private final int lastMonth;
	private final int lastYear;

	/**
	 * Each count is stored as given; no ordering between week, month and year is enforced.
	 */
	public UserCounts(int lastWeek, int lastMonth, int lastYear) {
		this.lastWeek = lastWeek;
		this.lastMonth = lastMonth;
		this.lastYear = lastYear;
	}
}
