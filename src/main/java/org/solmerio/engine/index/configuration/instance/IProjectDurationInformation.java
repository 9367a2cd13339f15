package org.solmerio.engine.index.configuration.instance;

import java.util.Date;

/**
 * Provides information about the project duration in terms of a start and end
 * date.
 */
public interface IProjectDurationInformation {

	/**
	 * Returns the date the timespan of the project begins at. The date might be
	 * <code>null</code>.
	 */
	Date getStartDate();

	/**
	 * Returns the date the timespan of the project ends at. The date might be
	 * <code>null</code>.
	 */
	Date getEndDate();

	/**
	 * Returns <code>true</code> if the start and end dates are set (with inclusive
	 * these dates).
	 */
	boolean areStartAndEndDateSet();

}
