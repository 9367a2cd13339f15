package org.solmerio.engine.index.run;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * The status of a single worker instance. Contains the worker ID and the
 * project, trigger and commit of the job that was assigned to it.
 */
public class WorkerStatus extends ProcessStatusBase implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The process ID */
	@JsonProperty("processId")
	private final String processId;

	/** The associated worker ID */
	@JsonProperty("workerId")
	private final String workerId;

	/**
	 * The time the current job was started as {@link System#currentTimeMillis()},
	 * or 0 if no job is running.
	 */
	@JsonProperty("startTimestamp")
	private long startTimestamp = 0;

	/** Actual runtime of job. */
	@JsonProperty("jobRuntime")
	private long jobRuntime = 0;

	/** The name of the assigned project */
	@JsonProperty("projectName")
	private String projectName;

	/** The name of the assigned trigger */
	@JsonProperty("triggerName")
	private String triggerName;

	/** The commit assigned to this job. */
	@JsonProperty("commit")
	private CommitDescriptor commit;

	/** Constructor */
	public WorkerStatus(String processId, String workerId) {
		this.processId = processId;
		this.workerId = workerId;
	}

	/** Return the generated ID of this process */
	public String getProcessId() {
		return processId;
	}

	/** Return the ID of the worker instance */
	public String getWorkerId() {
		return workerId;
	}

	/** Returns the current job name */
	public String getJobName() {
		// A missing trigger name means no job is assigned. This case yields null rather than a
		// "null: null" label.
		if (getTriggerName() == null) {
			return null;
		}
		return getProjectName() + ": " + getTriggerName();
	}

	/** Returns the trigger name of the currently running job */
	private String getTriggerName() {
		return triggerName;
	}

	/** Sets the start status for a new {@link JobDescriptor} */
	public void setJobStarted(JobDescriptor job) {
		// A null job resets all job fields, returning the worker to the idle state where
		// startTimestamp is 0.
		if (job != null) {
			startTimestamp = System.currentTimeMillis();
			triggerName = job.getTriggerName();
			projectName = job.getProjectName();
			commit = job.getSchedulingCommit();
		} else {
			triggerName = null;
			projectName = null;
			startTimestamp = 0;
			commit = null;
		}
		// Runtime is reset in both branches. It is recomputed only by calculateJobRuntime.
		jobRuntime = 0;
	}

	/** Returns the start timestamp of the running job. */
	public long getStartTimestamp() {
		return startTimestamp;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "Job: " + getJobName() + ", " + getLastRefreshed();
	}

	/** Calculates the current and last known runtime. */
	public void calculateJobRuntime() {
		// A startTimestamp of 0 marks an idle worker. The last computed runtime is kept rather
		// than measured against the epoch.
		if (startTimestamp == 0) {
			return;
		}
		// Elapsed wall-clock milliseconds. For example, a start at 1,000 and a current time of
		// 4,500 give 3,500.
		jobRuntime = System.currentTimeMillis() - startTimestamp;
	}

	/**
	 * Returns the name of the assigned project.
	 */
	public String getProjectName() {
		return projectName;
	}

}
