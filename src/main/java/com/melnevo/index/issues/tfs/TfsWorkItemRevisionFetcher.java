package com.melnevo.index.issues.tfs;

import com.melnevo.core.rest.RestClientUtils;
import com.melnevo.core.tfs.IWorkItemRestClient;
import com.melnevo.core.tfs.TfsWorkItem;
import com.melnevo.index.issues.BugTrackerException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches all revisions of a given work item id
 */
public class TfsWorkItemRevisionFetcher {

	/** The work item rest client for retrieving work item revisions with */
	private final IWorkItemRestClient workItemRestClient;

	public TfsWorkItemRevisionFetcher(IWorkItemRestClient workItemRestClient) {
		this.workItemRestClient = workItemRestClient;
	}

	/**
	 * Retrieves all revisions of the work item with the given work item id. The
	 * revisions are fetched page by page until an empty page is returned.
	 */
	public List<TfsWorkItem> getRevisionsForIssue(String id, String expandOption) throws BugTrackerException {
		List<TfsWorkItem> revisions = new ArrayList<TfsWorkItem>();
		try {
			int skip = 0;
			while (true) {
				List<TfsWorkItem> result = RestClientUtils
						.execute(workItemRestClient.getWorkItemRevision(id, skip, expandOption)).getWorkItems();
				// The empty page is added before the check, so an empty first page yields an empty
				// list rather than an error.
				revisions.addAll(result);

				if (result.isEmpty()) {
					break;
				}
				// Advancing by the page size, not a fixed step, keeps paging correct whatever page
				// size the server returns.
				skip += result.size();
			}
		} catch (IOException e) {
			throw new BugTrackerException(String.format(
					"Fetching the revisions of the work item with the id %s failed", id), e);
		}
		return revisions;
	}
}
