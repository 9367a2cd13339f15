package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** Short version of a {@link WorkerLog}. */
@ExportToJavaScript
public class ShortWorkerLog extends ShortLogEntryBase {

	/** */
	private static final long serialVersionUID = 1L;

	/** The identifier of the worker. */
	@JsonProperty("workerId")
	private final String workerId;

	/**
	 * The name (identifying) name of the trigger configuration which triggered the
	 * worker.
	 */
	@JsonProperty("triggerName")
	private final String triggerName;

	/** The end time of the analysis (unix epoch). */
	@JsonProperty("finishTime")
	private final long finishTime;

	/** Contains the number of failed processors. */
	@JsonProperty("failedProcessors")
	private final int failedProcessors;

	/** The commit which was analyzed. */
	@JsonProperty("analyzedCommit")
	private final CommitDescriptor analyzedCommit;

	/** Number of non-deleted artifacts in input delta. */
	@JsonProperty("inputDeltaSize")
	private final int inputDeltaSize;

	/** Constructor. */
	public ShortWorkerLog(String workerId, String projectName,
			String triggerName, long startTime, long finishTime,
			int failedProcessors, int errorCount, int warningCount,
			CommitDescriptor analyzedCommit, int inputDeltaSize) {
		// The start time becomes the base timestamp, so getStartTime and getTimestamp always
		// return the same value. The finish time is stored separately.
		super(startTime, errorCount, warningCount, projectName);
		this.workerId = workerId;
		this.triggerName = triggerName;
		this.finishTime = finishTime;
		this.failedProcessors = failedProcessors;
		this.analyzedCommit = analyzedCommit;
		this.inputDeltaSize = inputDeltaSize;
	}

	/** Getter for workerId. */
	public String getWorkerId() {
		return workerId;
	}

	/** Getter for triggerName. */
	public String getTriggerName() {
		return triggerName;
	}

	/** Getter for the start time - is equal to {@link #getTimestamp()} */
	public long getStartTime() {
		// There is no separate start time field; this reads the inherited timestamp.
		return getTimestamp();
	}

	/** Getter for finishTime. */
	public long getFinishTime() {
		return finishTime;
	}

	/** Getter for failedProcessors */
	public int getFailedProcessors() {
		return failedProcessors;
	}

	/** Returns the {@link CommitDescriptor}. */
	public CommitDescriptor getAnalyzedCommit() {
		return analyzedCommit;
	}

	/** Returns the size of the input delta for this analysis. */
	public int getInputDeltaSize() {
		return inputDeltaSize;
	}

	/** Returns the string representation of this object. */
	@Override
	public String toString() {
		// The string omits the start time, the counts, failedProcessors and inputDeltaSize.
		return "ShortWorkerLog [workerId=" + workerId + ", projectName="
				+ getProjectName() + ", triggerName=" + triggerName
				+ ", finishTime=" + finishTime + ", analyzedCommit="
				+ analyzedCommit + "]";
	}
}
