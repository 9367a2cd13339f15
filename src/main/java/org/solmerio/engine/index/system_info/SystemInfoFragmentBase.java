package org.solmerio.engine.index.system_info;

import java.io.Serializable;
import java.util.List;

import org.solmerio.engine.index.run.ProcessIdManager;
import org.solmerio.lib.commons.date.DateUtils;

/** Base class for a system information object to be stored in the global key-value map. */
public abstract class SystemInfoFragmentBase implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** ID of the process that generated this fragment. */
	private final String processId;

	/** Creation timestamp in milliseconds since unix epoch. */
	private final long createdAt;

	/** Default constructor. */
	public SystemInfoFragmentBase() {
		// Process ID and timestamp are fixed at construction, so a fragment's age runs from when
		// it was built, not from when it was stored.
		this.processId = ProcessIdManager.getProcessId();
		this.createdAt = DateUtils.getNow().getTime();
	}

	/**
	 * The update interval in milliseconds. If at least the double of this period passed and there is still
	 * no newer fragment from the same process, it is assumed that the process is no more active.
	 */
	public abstract long getUpdateIntervalMillis();

	/** Returns true iff this fragment is updated at least once per day. */
	public boolean isUpdatedAtLeastDaily() {
		// one day in milliseconds
		return getUpdateIntervalMillis() < 86400000L;
	}

	/**
	 * Returns true iff the fragment is not updated daily or its timestamp is less than 2 * update window old.
	 *
	 * @param timestamp
	 *            Current or reference date in milliseconds since epoch.
	 */
	public boolean isUpToDate(long timestamp) {
		// Fragments updated less than daily never expire. This check also keeps 2 * interval from
		// overflowing for Long.MAX_VALUE intervals.
		if (!isUpdatedAtLeastDaily()) {
			return true;
		}

		// Example: created at 1,000,000 with a 60,000 ms interval, it is up to date until
		// timestamp 1,119,999.
		return createdAt + 2 * getUpdateIntervalMillis() > timestamp;
	}

	/** Getter. */
	public long getCreatedAt() {
		return createdAt;
	}

	/**
	 * The fragment caption for displaying in the UI if it should be displayed as its own row.
	 *
	 * @return null if the fragment should not be displayed as a row and a string otherwise.
	 */
	public abstract String getFragmentCaption();

	/**
	 * The fragment order in the list of displayed fragments, lower order to be displayed first.
	 */
	public int getFragmentOrder() { return 10; }

	/** Converts this fragment into {@link SystemInfoEntry} rows for display in the user interface. */
	public abstract List<SystemInfoEntry> convertToKeyValuePairs();

	/**
	 * Returns the ID of the process that ran this index. This is  unique-ish identifier of a process. See
	 * {@link ProcessIdManager} for details.
	 */
	public String getProcessId() {
		return processId;
	}
}
