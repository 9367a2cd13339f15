package com.melnevo.index.backup;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Base class for triggers that periodically write their status to a status
 * index while performing their action. The ID of the status is taken from the
 * job parameter.
 *
 * @param <STATUS_CLASS> The type of the status class the index should store.
 * @param <INDEX>        The type of the index that will hold the status values.
 */
public abstract class StatusReportingTriggerBase<STATUS_CLASS extends Serializable, INDEX extends ValueIndexBase<STATUS_CLASS>
		& IGlobalIndex> extends PrivilegedTriggerBase {

	/** How often the trigger will report its progress to the status index. */
	private static final long STATUS_UPDATE_PERIOD_MILLIS = 5000;

	/** The class object of the {@link INDEX}. */
	private final Class<INDEX> indexClass;

	/** The status index that saves key-value pairs. */
	private INDEX statusIndex;

	/** The ID of the status that will be the key in the statusIndex. */
	private String statusId;

	/** The current status object provided by deserialization. */
	protected STATUS_CLASS status;

	/** The status that was last updated to the status index. */
	private byte[] previousSerializedStatus = new byte[0];

	protected StatusReportingTriggerBase(Class<INDEX> indexClass) {
		this.indexClass = indexClass;
	}

	/**
	 * The job parameter is the key of the status; with no key or no stored status, the action is
	 * logged as an error and not run.
	 */
	public void execute() throws SolmeRioException {
		statusIndex = IndexUtils.openGlobalIndex(rootStorageSystemProvider, indexClass);

		statusId = jobDescriptor.getParameter();

		if (StringUtils.isEmpty(statusId)) {
			getLogger().error("Could not find status id for this job!");
			return;
		}

		status = statusIndex.getValue(statusId);
		if (status == null) {
			getLogger().error("Could not find status description for id " + statusId);
			return;
		}

		// A daemon timer, so a timer that was not cancelled does not keep the JVM alive.
		Timer timer = new Timer(true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				updateStatus();
			}
		}, STATUS_UPDATE_PERIOD_MILLIS, STATUS_UPDATE_PERIOD_MILLIS);
		// The timer is cancelled even when the action throws, and the final update after the
		// action records the finished state.
		try {
			performAction();
		} finally {
			timer.cancel();
		}
		updateStatus();
	}

	/** Writes the status to the given index. */
	private void updateStatus() {
		try {
			// Comparing serialized bytes skips index writes when nothing changed since the last
			// update.
			byte[] serialized = StorageUtils.serialize(status);
			if (Arrays.equals(serialized, previousSerializedStatus)) {
				// Nothing to do.
				return;
			}
			previousSerializedStatus = serialized;
			statusIndex.setValue(statusId, status);
		} catch (StorageException e) {
			// Storage errors are only logged, so a failing update neither stops the timer nor the
			// action.
			getLogger().error("Failed to update status: " + e.getMessage(), e);
		}
	}

	/** Performs the action (subclasses may narrow the thrown exception, e.g. to {@link StorageException}). */
	protected abstract void performAction() throws SolmeRioException;

}
