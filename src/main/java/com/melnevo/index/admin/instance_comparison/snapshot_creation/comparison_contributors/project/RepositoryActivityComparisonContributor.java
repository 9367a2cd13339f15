/*
 * Collects a project's repository log entries up to the end timestamp for the comparison, under
 * the name "Repository Activity". The storage path asks the log index for the range directly. The
 * legacy path fetches every entry from the server and filters and sorts them locally, so both
 * paths yield a list bounded by the same end timestamp.
 */
package com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.project;

import java.util.List;

import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClient;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * {@link ProjectComparisonContributorBase} implementation that compares the
 * repository log (the VCS commits) of a project up to the end timestamp.
 */
public class RepositoryActivityComparisonContributor extends ProjectComparisonContributorBase {

	/** Name of this contributor in the comparison results. */
	private static final String CONTRIBUTOR_NAME = "Repository Activity";

	/** Constructor. */
	public RepositoryActivityComparisonContributor(IStorageSystemProvider rootStorageSystemProvider, String projectId,
			String projectAlias, long endTimestamp) {
		super(rootStorageSystemProvider, endTimestamp, projectId, projectAlias);
	}

	@Override
	public RepositoryActivityComparisonContribution createComparisonInput() throws StorageException {
		// The index is opened with the branch-aware history option, so the entries follow the
		// branch selected in the base class.
		RepositoryLogIndex repositoryLogIndex = getProjectStorageSystem().openProjectIndex(RepositoryLogIndex.class,
				getHistoryAccessOption());
		// The range starts at 0, so entries from the start of the log up to endTimestamp are
		// requested.
		return new RepositoryActivityComparisonContribution(CONTRIBUTOR_NAME, projectAlias,
				repositoryLogIndex.getEntries(0, endTimestamp));
	}

	@Override
	public RepositoryActivityComparisonContribution createComparisonInputLegacy(ServerDetails serverDetails)
			throws ServiceCallException {
		List<RepositoryLogEntry> entries = new ServiceClient().getAllRepositoryLogEntries(getProjectId(),
				serverDetails);
		// The server has no range parameter here, so the cut is made locally and is inclusive:
		// with endTimestamp 1000 an entry at 1000 is kept and one at 1001 is dropped; sorting
		// afterwards gives an ordered list regardless of the order the server returned.
		return new RepositoryActivityComparisonContribution(CONTRIBUTOR_NAME, projectAlias,
				CollectionUtils.sort(CollectionUtils.filter(entries, entry -> entry.getTimestamp() <= endTimestamp)));
	}
}
