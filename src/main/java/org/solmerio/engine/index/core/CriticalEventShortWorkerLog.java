/*
 * Holds a short worker log entry that also records why the worker run was scheduled, and is read
 * from JSON through the annotated constructor. All other fields go to ShortWorkerLog unchanged.
 * The scheduling reason is added after the superclass's filter criteria and after its formatted
 * field text, so it takes part in both.
 */
package org.solmerio.engine.index.core;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.stream.Stream;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * This class holds a critical event short worker log, i.e. a short worker log
 * extended by the reason for scheduling.
 */

@ExportToJavaScript
public class CriticalEventShortWorkerLog extends ShortWorkerLog {

	/** Unique id */
	private static final long serialVersionUID = 1;

	/** JSON property name */
	private static final String SCHEDULING_REASON_PROPERTY_NAME = "schedulingReason";

	/** The reason for scheduling. */
	@JsonProperty(SCHEDULING_REASON_PROPERTY_NAME)
	private String schedulingReason;

	/** Constructor. */
	@JsonCreator
	public CriticalEventShortWorkerLog(@JsonProperty("workerId") String workerId,
			@JsonProperty("projectName") String projectName,
			@JsonProperty("triggerName") String triggerName, @JsonProperty("timestamp") long startTime,
			@JsonProperty("finishTime") long finishTime,
			@JsonProperty("failedProcessors") int failedProcessors,
			@JsonProperty("errorCount") int errorCount, @JsonProperty("warningCount") int warningCount,
			@JsonProperty("analyzedCommit") CommitDescriptor analyzedCommitDescriptor,
			@JsonProperty("inputDeltaSize") int inputDeltaSize,
			@JsonProperty(SCHEDULING_REASON_PROPERTY_NAME) String schedulingReason) {

		// The JSON property "timestamp" is passed on as the start time; every other argument keeps
		// its order.
		super(workerId, projectName, triggerName, startTime, finishTime, failedProcessors, errorCount, warningCount,
				analyzedCommitDescriptor, inputDeltaSize);
		// Stays null when the JSON has no schedulingReason property.
		this.schedulingReason = schedulingReason;
	}

	/** Returns the reason for scheduling. */
	public String getSchedulingReason() {
		return schedulingReason;
	}

	/** {@inheritDoc} */
	@Override
	protected Stream<String> getFilterCriteria() {
		// The reason comes last in the stream, after all criteria from the superclass.
		return Stream.concat(super.getFilterCriteria(), Stream.of(schedulingReason));
	}

	/** {@inheritDoc} */
	@Override
	protected void appendFields(StringBuilder builder) {
		// Superclass fields are written first, so the reason always ends the text and is followed
		// by one space.
		super.appendFields(builder);
		builder.append(schedulingReason).append(" ");
	}

}
