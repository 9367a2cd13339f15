/*
 * Records one worker run: worker ID, trigger, start and finish times, failed processor count,
 * analyzed commit and input delta size. Jackson maps the "timestamp" property to the start time,
 * which is stored as the base timestamp. ShortLogEntryBase names this class as the default type,
 * so JSON without a type property is read into it. Filtering adds the worker, the trigger, a
 * commit key and the run duration. The formatted text shows the trigger, the worker and the
 * duration in milliseconds.
 */
package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Short version of a worker log.
 */
@ExportToJavaScript
public class ShortWorkerLog extends ShortLogEntryBase {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** We replace null commits by a fixed string. */
	private static final String NO_COMMIT_FILTER_STRING = "none";

	/** Property name */
	protected static final String WORKER_ID_PROPERTY_NAME = "workerId";

	/** Property name */
	protected static final String TRIGGER_NAME_PROPERTY_NAME = "triggerName";

	/** Property name */
	protected static final String FINISH_TIME_PROPERTY_NAME = "finishTime";

	/** Property name */
	protected static final String FAILED_PROCESSORS_PROPERTY_NAME = "failedProcessors";

	/** Property name */
	protected static final String ANALYZED_COMMIT_PROPERTY_NAME = "analyzedCommit";

	/** Property name */
	protected static final String INPUT_DELTA_SIZE_PROPERTY_NAME = "inputDeltaSize";

	/** @see #getWorkerId() */
	@JsonProperty(WORKER_ID_PROPERTY_NAME)
	private final String workerId;

	/** @see #getTriggerName() */
	@JsonProperty(TRIGGER_NAME_PROPERTY_NAME)
	private final String triggerName;

	/** @see #getFinishTime() */
	@JsonProperty(FINISH_TIME_PROPERTY_NAME)
	private final long finishTime;

	/** @see #getFailedProcessors() */
	@JsonProperty(FAILED_PROCESSORS_PROPERTY_NAME)
	private final int failedProcessors;

	/** @see #getAnalyzedCommit() */
	@JsonProperty(ANALYZED_COMMIT_PROPERTY_NAME)
	@Nullable
	private final CommitDescriptor analyzedCommit;

	/** @see #getInputDeltaSize() */
	@JsonProperty(INPUT_DELTA_SIZE_PROPERTY_NAME)
	private final int inputDeltaSize;

	/** Constructor. */
	@JsonCreator
	public ShortWorkerLog(
			@JsonProperty(WORKER_ID_PROPERTY_NAME) String workerId,
			@JsonProperty(PROJECT_NAME_PROPERTY_NAME) String projectName,
			@JsonProperty(TRIGGER_NAME_PROPERTY_NAME) String triggerName,
			@JsonProperty("timestamp") long startTime,
			@JsonProperty(FINISH_TIME_PROPERTY_NAME) long finishTime,
			@JsonProperty(FAILED_PROCESSORS_PROPERTY_NAME) int failedProcessors,
			@JsonProperty(ERROR_COUNT_PROPERTY_NAME) int errorCount,
			@JsonProperty(WARNING_COUNT_PROPERTY_NAME) int warningCount,
			@JsonProperty(ANALYZED_COMMIT_PROPERTY_NAME) CommitDescriptor analyzedCommit,
			@JsonProperty(INPUT_DELTA_SIZE_PROPERTY_NAME) int inputDeltaSize) {
		// The start time becomes the base timestamp, so getStartTime and getTimestamp return the
		// same value and base filtering and formatting both use it.
		super(startTime, errorCount, warningCount, projectName);
		this.workerId = workerId;
		this.triggerName = triggerName;
		this.finishTime = finishTime;
		this.failedProcessors = failedProcessors;
		// May be null when no commit was analyzed; getFilterCriteria then uses "none" in its
		// place.
		this.analyzedCommit = analyzedCommit;
		this.inputDeltaSize = inputDeltaSize;
	}

	/** Returns the worker-ID. */
	public String getWorkerId() {
		return workerId;
	}

	/** Returns the triggerName. */
	public String getTriggerName() {
		return triggerName;
	}

	/**
	 * Returns the start time.
	 *
	 * @see #getTimestamp()
	 */
	public long getStartTime() {
		// No separate start field exists; the start is read back from the base timestamp.
		return getTimestamp();
	}

	/** Returns the finish time. */
	public long getFinishTime() {
		return finishTime;
	}

	/** Returns the failed processors. */
	public int getFailedProcessors() {
		return failedProcessors;
	}

	/** The commit that was analyzed. May be <code>null</code>. */
	public CommitDescriptor getAnalyzedCommit() {
		return analyzedCommit;
	}

	/** Returns the input delta size. */
	public int getInputDeltaSize() {
		return inputDeltaSize;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Leaves out start time, counts, failed processors and input delta size; analyzedCommit is
		// printed through its own toString or as "null".
		return "ShortWorkerLog ["
				+ "workerId="
				+ workerId + ", projectName="
				+ getProjectName()
				+ ", triggerName="
				+ triggerName
				+ ", finishTime="
				+ finishTime
				+ ", analyzedCommit="
				+ analyzedCommit
				+ "]";
	}

	/** {@inheritDoc} */
	@Override
	protected Stream<String> getFilterCriteria() {
		// Adds the worker ID and trigger name, then a commit key and the duration as text. A
		// commit with timestamp 1700 on branch "main" gives "1700@main"; no commit gives "none",
		// so the pattern "none" finds runs without a commit. Start 1000 and finish 4500 give
		// "3500". Failed processors and input delta size are not searchable.
		return Stream.concat(
				super.getFilterCriteria(),
				Stream.of(workerId,
						triggerName,
						Optional.ofNullable(getAnalyzedCommit())
								.map(commit -> commit.getTimestamp() + "@" + commit.getBranchName())
								.orElse(NO_COMMIT_FILTER_STRING),
						Long.toString(finishTime - getStartTime())));
	}

	/** {@inheritDoc} */
	@Override
	protected void appendFields(StringBuilder stringBuilder) {
		super.appendFields(stringBuilder);
		stringBuilder.append(triggerName).append(" ");
		stringBuilder.append(workerId).append(" ");
		// The duration is finishTime minus the start, with no check, so a finish before the start
		// prints a negative value; e.g. start 1000 and finish 4500 give "took 3500ms ".
		stringBuilder.append("took ")
				.append(finishTime - getStartTime())
				.append("ms ");
	}
}
