package org.solmerio.engine.index.run;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Set;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * The current status of the scheduler.
 */
@ExportToJavaScript
public class SchedulerStatusSummary extends ProcessStatusBase implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/** The current job queue size. */
	@JsonProperty("jobQueueSize")
	private final int jobQueueSize;
	
	/** Constructor. */
	SchedulerStatusSummary(SchedulerState state, Set<String> liveProjects) {
		super(state);
		// Computed once here, so the summary is a snapshot; later changes to the job queue are not
		// reflected in it.
		jobQueueSize = state.getJobQueueSize(liveProjects);
	}
	
	/** Returns the current job queue size. */
	public int getJobQueueSize() {
		return jobQueueSize;
	}

}
