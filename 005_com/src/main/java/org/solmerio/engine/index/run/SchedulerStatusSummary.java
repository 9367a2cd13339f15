package org.solmerio.engine.index.run;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Set;

/**
 * Short job queue related scheduler status information, for web API use.
 */
public class SchedulerStatusSummary extends ProcessStatusBase implements Serializable {

    /** Serial version UID. */
    private static final long serialVersionUID = 1;

    /** Size of the job queue. */
    @JsonProperty("jobQueueSize")
    private final int jobQueueSize;

    /** Constructor. */
    /* package */ SchedulerStatusSummary(SchedulerState state, Set<String> liveProjects) {
        // Copies the shared process status from the scheduler state.
        super(state);
        // Computed once at construction and not updated later. Includes the maintenance project's
        // jobs.
        jobQueueSize = state.getJobQueueSize(liveProjects);
    }

    /** {@link #jobQueueSize}. */
    public int getJobQueueSize() {
        return jobQueueSize;
    }

}
