package org.solmerio.engine.index.run;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Additional worker information to be used in the UI.
 * 
 */
@ExportToJavaScript
public class WorkerStatusCache extends WorkerStatus {

	/** Duration of current job in milliseconds */
	@JsonProperty("jobRuntime")
	private long jobRuntime = 0;

	/** Constructor. */
	public WorkerStatusCache(WorkerStatus workerStatus) {
		super(workerStatus);
	}

	/**
	 * Updates {@link #jobRuntime} and clears worker job when worker has no
	 * update for 5 sec.
	 * */
	public void updateJobAndRuntimeForUi() {
		// Five seconds matches the persist period of WorkerStatusUpdater, so a status that missed
		// a refresh is shown as idle.
		if (isLastUpdateOlderThanFiveSeconds()) {
			setJobStarted(null);
		}
		calculateJobRuntime();
	}

	/** Check if last update is longer than 5 sec. in the past. */
	private boolean isLastUpdateOlderThanFiveSeconds() {
		return getLastRefreshed().toInstant()
				.isBefore(new Date(DateUtils.getNow().getTime()).toInstant().minusSeconds(5));
	}

	/** Updates duration of current job if a job has been started. */
	private void calculateJobRuntime() {
		// When no job has started, jobRuntime keeps its previous value.
		if (startTimestamp == 0) {
			return;
		}
		// For example, a start at 1000 ms and a current time of 4500 ms give 3500.
		jobRuntime = (System.currentTimeMillis() - startTimestamp);
	}

}
