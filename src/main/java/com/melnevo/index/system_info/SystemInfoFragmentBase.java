package com.melnevo.index.system_info;

import org.solmerio.engine.index.run.ProcessIdManager;

import java.io.Serializable;
import java.time.Instant;
import java.util.List;

import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Abstract base class for fragments added to our {@link SystemInfoIndex}.
 */
@IndexValueClass
public abstract class SystemInfoFragmentBase implements Serializable {

	private static final long serialVersionUID = 1L;

	/** @see ProcessIdManager */
	private String processId = ProcessIdManager.getProcessId();

	private final Instant createdAt = DateTimeUtils.now();

	private final long updateIntervalMillis;

	SystemInfoFragmentBase(long updateIntervalMillis) {
		this.updateIntervalMillis = updateIntervalMillis;
	}

	/**
	 * @return The interval in which this fragment is updated (at most).
	 */
	public long getUpdateIntervalMillis() {
		return updateIntervalMillis;
	}

	/**
	 * Checks whether this fragment should be updated at least daily. If not (i.e.
	 * for one-time values) the analysis should do a "best-effort" update but not
	 * technically indicate that the value is outdated.
	 */
	public boolean isUpdatedAtLeastDaily() {
		// The constant is one day in milliseconds (86,400,000), computed in int without overflow.
		return getUpdateIntervalMillis() < 24 * 60 * 60 * 1000;
	}

	/**
	 * A fragment is considered outdated if two update cycles have passed since its
	 * creation.
	 * 
	 * @param timestamp
	 *            An instance in time to compare against we update intervals to
	 *            evaluate dirty state.
	 */
	public boolean isUpToDate(Instant timestamp) {
		// Fragments updated less often than daily never report themselves as outdated.
		if (!isUpdatedAtLeastDaily()) {
			return true;
		}
		// Doubling the interval tolerates one missed cycle, e.g. a one-minute fragment created at
		// 12:00 stays current until just before 12:02.
		return createdAt.plusMillis(2 * getUpdateIntervalMillis()).isAfter(timestamp);
	}

	public Instant getCreatedAt() {
		return createdAt;
	}

	/**
	 * @return A human-readable denomination of this fragment.
	 */
	public abstract String getFragmentCaption();

	/**
	 * @return Defines in which order the individual fragments are rendered in the
	 *         system info table. The lower the number, the greater the precedence
	 *         is of this fragment versus fragments with a higher order number.
	 *         System info fragments with the same order number are displayed in
	 *         the order in which they were added to the index.
	 */
	public int getFragmentOrder() {
		return 10;
	}

	/**
	 * @return The entry rows of this fragment.
	 */
	public abstract List<SystemInfoEntry> convertToKeyValuePairs();

	public String getProcessId() {
		return processId;
	}

	@VisibleForTesting
	public void setProcessId(String processId) {
		this.processId = processId;
	}
}
