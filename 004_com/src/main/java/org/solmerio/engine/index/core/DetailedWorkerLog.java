package org.solmerio.engine.index.core;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.core.driver.instance.EInstanceState;
import org.solmerio.engine.core.logging.LoggingEventTransport;

/**
 * Class representing a detailed SolmeRio worker log. Does not contain delta
 * information since that is available in the log for the corresponding project
 * date.
 */
public class DetailedWorkerLog extends DetailedLogEntryBase {

	/** {@usesSerializabilityDecoration} */
	private static final long serialVersionUID = 1L;

	/**
	 * Final processor state for this worker (ERROR, RUN_OK, ...). Will be
	 * null, if the final processor state was not reached when writing this
	 * log.
	 */
	@JsonProperty("processorState")
	private final EInstanceState processorState;

	/**
	 * The keys in the added/changed section of all deltas. We keep keys in
	 * this list directly since lists are serializable in contrast to streams
	 * and iterators. We cannot use {@link TreeSet}s or similar
	 * sorted arrays here since the keys, in general, are not sortable (e.g.,
	 * projects in {@link ProjectDeltaManager}).
	 */
	@JsonProperty("inputDeltaAddedChangedKeys")
	private final List<String> inputDeltaAddedChangedKeys = new ArrayList<>();

	/**
	 * The keys in the deleted section of all deltas. See
	 * {@link #inputDeltaAddedChangedKeys}.
	 */
	@JsonProperty("inputDeltaDeletedKeys")
	private final List<String> inputDeltaDeletedKeys = new ArrayList<>();

	/**
	 * Reason, why the scheduler scheduled this worker.
	 */
	@JsonProperty("schedulingReason")
	private final String schedulingReason;

	/**
	 * Default constructor.
	 *
	 * @param inputDeltas
	 *            can be {@code null}. This will be the case if the delta size
	 *            exceed certain maximum values.
	 */
	public DetailedWorkerLog(long timestamp, Collection<LoggingEventTransport> loggingEvents,
			EInstanceState processorState, List<KeyDelta> inputDeltas, String schedulingReason) {
		super(timestamp, loggingEvents);
		// Stored as given; null means the final processor state had not been reached when the log
		// was written.
		this.processorState = processorState;

		// A null delta list leaves both key lists empty, so empty key lists do not prove that the
		// input had no changes.
		if (inputDeltas != null) {
			for (KeyDelta delta : inputDeltas) {
				// Keys of all deltas are appended in delta order without removing duplicates, so a
				// key changed in two deltas appears twice.
				inputDeltaAddedChangedKeys.addAll(delta.getAddedOrChangedKeysAsStrings());
				inputDeltaDeletedKeys.addAll(delta.getDeletedKeysAsStrings());
			}
		}

		this.schedulingReason = schedulingReason;
	}

	/** Getter. */
	public EInstanceState getProcessorState() {
		return processorState;
	}

	/**
	 * Returns the schedulingReason.
	 * 
	 * @see #schedulingReason
	 */
	public String getSchedulingReason() {
		return schedulingReason;
	}

}
