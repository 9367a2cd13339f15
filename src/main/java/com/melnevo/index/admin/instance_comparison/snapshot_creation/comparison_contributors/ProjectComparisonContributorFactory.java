package com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors;

import com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.project.ProjectComparisonContributorBase;

import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Factory for {@link ProjectComparisonContributorBase}.
 */
public interface ProjectComparisonContributorFactory {

	/**
	 * Tries to create a {@link ProjectComparisonContributorBase} based on the given parameters.
	 *
	 * @param rootStorageSystemProvider provider for the index
	 * @param projectId                 the id of the project the contributor is working on
	 * @param projectOrAlias            identifies the project, as it is known by the calling server at this instance
	 * @param endTimestamp              the timestamp up to which data should be considered
	 */
	ProjectComparisonContributorBase create(IStorageSystemProvider rootStorageSystemProvider,
											String projectId, String projectOrAlias, long endTimestamp)
			throws StorageException;

}
