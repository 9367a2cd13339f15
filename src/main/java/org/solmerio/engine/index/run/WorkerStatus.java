package org.solmerio.engine.index.run;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Represents a worker status.
 * 
 */
@ExportToJavaScript
public class WorkerStatus extends ProcessStatusBase {

	/**
	 * Version number.
	 */
	private static final long serialVersionUID = 1L;

	/** The ID of the process running the worker. */
	@JsonProperty("processId")
	private final String processId;

	/** The worker ID. */
	@JsonProperty("workerId")
	private final String workerId;

	/**
	 * The time since the epoch when the job of this worker was started
	 * (milliseconds). It should not be changed directly other than through
	 * {@link #setJobStarted(JobDescriptor)}.
	 */
	@JsonProperty("startTimestamp")
	protected long startTimestamp = 0;

	/**
	 * The project name processed in the current job.
	 */
	@JsonProperty("projectName")
	@Nullable
	private String projectName;

	/**
	 * The trigger name used for the current job or {@code null} if no job is
	 * running.
	 */
	@JsonProperty("triggerName")
	@Nullable
	private String triggerName;

	/** The commit of the current job. */
	@JsonProperty("commit")
	@Nullable
	private CommitDescriptor commit;

	/** Constructor. */
	public WorkerStatus(String processId, String workerId) {
		this.processId = processId;
		this.workerId = workerId;
	}

	/**
	 * Copy constructor.
	 */
	protected WorkerStatus(WorkerStatus workerStatus) {
		// WorkerStatusCache uses this to snapshot a status. The commit reference is shared, not
		// copied.
		super(workerStatus);
		this.processId = workerStatus.processId;
		this.workerId = workerStatus.workerId;
		this.startTimestamp = workerStatus.startTimestamp;
		this.triggerName = workerStatus.triggerName;
		this.projectName = workerStatus.projectName;
		this.commit = workerStatus.commit;

	}

	/** Getter. */
	public String getProcessId() {
		return processId;
	}

	/** Getter. */
	public String getWorkerId() {
		return workerId;
	}

	/**
	 * Returns the currently executing job or {@code null} if the worker is
	 * idle.
	 */
	public String getJobName() {
		// A null trigger name means idle, which is the same test isActive uses.
		if (getTriggerName() == null) {
			return null;
		}

		// For example, project "p" with trigger "t" gives "p: t".
		return getProjectName() + ": " + getTriggerName();
	}

	/** Getter. */
	private String getTriggerName() {
		return triggerName;
	}

	/** Sets the trigger and project name, as well as the job start timestamp. */
	public void setJobStarted(JobDescriptor job) {
		if (job != null) {
			// The start time is in epoch milliseconds. A value of 0 means no job, and
			// WorkerStatusCache checks for that.
			startTimestamp = System.currentTimeMillis();
			triggerName = job.getTriggerName();
			projectName = job.getProjectName();
			commit = job.getSchedulingCommit();
		} else {
			// avoid inconsistent states
			triggerName = null;
			// All four fields are reset together so that isActive, the job name and the start
			// timestamp agree.
			projectName = null;
			startTimestamp = 0;
			commit = null;
		}
	}

	/** Returns the start time when the job was started. */
	public long getStartTimestamp() {
		return startTimestamp;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "Job: " + getJobName() + ", " + getLastRefreshed();
	}

	/**
	 * The project name processed in the current job.
	 */
	public String getProjectName() {
		return projectName;
	}

	/** Returns whether a job is active or not */
	public boolean isActive() {
		// Depends only on triggerName, which setJobStarted sets or clears together with the other
		// job fields.
		return triggerName != null;
	}

}
