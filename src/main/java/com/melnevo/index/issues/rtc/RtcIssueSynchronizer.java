package com.melnevo.index.issues.rtc;

import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Synchronizes the work items of an RTC server (given by the URL of the account) into the issue indexes. The
 * projects of the connector are the RTC project areas to read (all if none is given); work items in the state group
 * "closed" count as closed. Only the current state of each changed work item is stored.
 */
@ASolmeRioProcessor(description = "Synchronizes the work items of an RTC server.")
public class RtcIssueSynchronizer extends IssueTrackerSynchronizerBase {

	/** The state group of closed work items. */
	private static final String CLOSED_STATE_GROUP = "closed";

	/** Additional filter expression for the work items, sent to the Reportable REST API. */
	@ASolmeRioFieldParameter(parameter = "field-filter", attribute = "expression", optional = true, description = "A filter expression of the Reportable REST API for the work items; combined with AND with the other filters.")
	public String additionalFieldFilter = null;

	@Override
	protected void init() throws BugTrackerException {
		if (!customFields.isEmpty()) {
			getLogger().warn("Custom fields are not synchronized from RTC; ignoring " + customFields.extractFirstList());
		}
	}

	@Override
	protected void retrieveAndReportUpdatedIssues(long lastScanTimestamp) throws BugTrackerException, StorageException {
		long since = Math.max(lastScanTimestamp, initialTimestamp);
		List<RtcWorkItemApi.WorkItem> workItems;
		try (RtcWorkItemApi api = new RtcWorkItemApi(url, userName, password, getLogger())) {
			workItems = api.fetchModifiedWorkItems(projects, since, additionalFieldFilter);
		} catch (URISyntaxException e) {
			throw new BugTrackerException("Invalid URL provided: " + url, e);
		} catch (IOException e) {
			throw new BugTrackerException("Failed to close the connection to the RTC server: " + e.getMessage(), e);
		}

		List<MelnevoIssue> issues = new ArrayList<>();
		for (RtcWorkItemApi.WorkItem workItem : workItems) {
			issues.add(new MelnevoIssue(workItem.id, workItem.summary, workItem.owner, workItem.creator,
					workItem.description, workItem.created, workItem.modified, workItem.stateName,
					CLOSED_STATE_GROUP.equals(workItem.stateGroup), workItem.url, Collections.emptyList(),
					Collections.emptyList(), null));
		}
		reportNewIssues(issues);
	}
}
