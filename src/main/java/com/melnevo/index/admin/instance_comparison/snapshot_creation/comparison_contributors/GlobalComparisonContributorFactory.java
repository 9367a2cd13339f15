package com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors;

import com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.global.GlobalComparisonContributorBase;

import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Factory for {@link GlobalComparisonContributorBase}.
 */
public interface GlobalComparisonContributorFactory {

	/**
	 * Tries to create a {@link GlobalComparisonContributorBase} based on the given parameters.
	 *
	 * @param rootStorageSystemProvider provider for the index
	 * @param endTimestamp              the timestamp up to which data should be considered
	 */
	GlobalComparisonContributorBase create(IStorageSystemProvider rootStorageSystemProvider, long endTimestamp)
			throws StorageException;

}
