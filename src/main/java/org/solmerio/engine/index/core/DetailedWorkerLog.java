/*
 * Holds the details of one processor run: its logging events, the processor state, the keys of its
 * input deltas as strings, and the scheduling reason. One constructor rebuilds the log from JSON.
 * The other flattens KeyDelta objects into the same two key lists, so both ways give the same
 * stored form. The state and the reason are added to the filter criteria, and the formatted text
 * also shows each event's processor name.
 */
package org.solmerio.engine.index.core;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import org.solmerio.engine.core.driver.instance.EInstanceState;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * This class holds the details of a processor run, i.e. logs and input deltas.
 * 
 */


@ExportToJavaScript
public class DetailedWorkerLog extends DetailedLogEntryBase {

	/** Unique id */
	private static final long serialVersionUID = 1;

	/** JSON property name */
	private static final String PROCESSOR_STATE_PROPERTY_NAME = "processorState";

	/** JSON property name */
	private static final String INPUT_DELTA_ADDED_CHANGED_KEYS_PROPERTY_NAME = "inputDeltaAddedChangedKeys";

	/** JSON property name */
	private static final String INPUT_DELTA_DELETED_KEYS_PROPERTY_NAME = "inputDeltaDeletedKeys";

	/** JSON property name */
	private static final String SCHEDULING_REASON_PROPERTY_NAME = "schedulingReason";

	/** The status of the processor. */
	@JsonProperty(PROCESSOR_STATE_PROPERTY_NAME)
	private final EInstanceState processorState;

	/** The added and changed keys. */
	@JsonProperty(INPUT_DELTA_ADDED_CHANGED_KEYS_PROPERTY_NAME)
	private final List<String> inputDeltaAddedChangedKeys = new ArrayList<>();

	/** The deleted keys. */
	@JsonProperty(INPUT_DELTA_DELETED_KEYS_PROPERTY_NAME)
	private final List<String> inputDeltaDeletedKeys = new ArrayList<>();

	/** The reason for scheduling. */
	@JsonProperty(SCHEDULING_REASON_PROPERTY_NAME)
	private final String schedulingReason;

	/**
	 * Constructor used for JSON parsing.
	 */
	@JsonCreator
	public DetailedWorkerLog(@JsonProperty("timestamp") long timestamp,
			@JsonProperty(LOGGING_EVENTS_PROPERTY_NAME) Collection<LoggingEventTransport> loggingEvents,
			@JsonProperty(PROCESSOR_STATE_PROPERTY_NAME) EInstanceState processorState,
			@JsonProperty(INPUT_DELTA_ADDED_CHANGED_KEYS_PROPERTY_NAME) List<String> inputDeltaAddedChangedKeys,
			@JsonProperty(INPUT_DELTA_DELETED_KEYS_PROPERTY_NAME) List<String> inputDeltaDeletedKeys,
			@JsonProperty(SCHEDULING_REASON_PROPERTY_NAME) String schedulingReason) {

		// The incoming key lists are copied into this object's own lists instead of being kept as
		// references.
		super(timestamp, loggingEvents);
		this.processorState = processorState;
		this.inputDeltaAddedChangedKeys.addAll(inputDeltaAddedChangedKeys);
		this.inputDeltaDeletedKeys.addAll(inputDeltaDeletedKeys);
		this.schedulingReason = schedulingReason;
	}

	/** Constructor. */
	public DetailedWorkerLog(long timestamp, Collection<LoggingEventTransport> loggingEvents, EInstanceState processorState,
			List<KeyDelta> inputDeltas, String schedulingReason) {

		super(timestamp, loggingEvents);
		this.processorState = processorState;

		// A null delta list leaves both key lists empty.
		if (inputDeltas != null) {
			// The keys of all deltas are joined in order and duplicates are kept; for example,
			// deltas with added keys [a, b] and [c] give [a, b, c].
			for (KeyDelta delta : inputDeltas) {
				// The keys are stored as strings so this log serializes the same way as one built
				// by the JSON constructor.
				inputDeltaAddedChangedKeys.addAll(delta.getAddedOrChangedKeysAsStrings());
				inputDeltaDeletedKeys.addAll(delta.getDeletedKeysAsStrings());
			}
		}

		this.schedulingReason = schedulingReason;
	}

	/** Returns the status of the processor. */
	public EInstanceState getProcessorState() {
		return processorState;
	}

	/** Returns the reason for scheduling. */
	public String getSchedulingReason() {
		return schedulingReason;
	}

	/** {@inheritDoc} */
	@Override
	protected Stream<String> getFilterCriteria() {
		// The state is matched by its enum name, and the reason comes after it; null criteria are
		// dropped by matches in the base class.
		return Stream.concat(super.getFilterCriteria(), Stream.of(processorState.name(), schedulingReason));
	}

	/** {@inheritDoc} */
	@Override
	protected void appendFields(StringBuilder builder) {
		// Replaces the base formatting completely without calling super. Each line has the level,
		// the processor name and the message. The processor state and the scheduling reason are
		// not part of this text.
		for (LoggingEventTransport event : getLoggingEvents()) {
			builder.append("  ").append(event.getLevel()).append(" ");
			builder.append("  ").append(event.getProcessorName()).append(" ");
			builder.append("  ").append(event.getMessage());
			builder.append("\n");
		}

	}
}
