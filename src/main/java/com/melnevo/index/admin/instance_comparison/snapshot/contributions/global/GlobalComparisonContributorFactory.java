package com.melnevo.index.admin.instance_comparison.snapshot.contributions.global;

import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.IComparisonContributorContext;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Factory for {@link GlobalComparisonContributorBase}s.
 */
public interface GlobalComparisonContributorFactory {

	/**
	 * Creates the contributor for the given context.
	 */
	GlobalComparisonContributorBase create(IComparisonContributorContext.GlobalContext context)
			throws StorageException;

}
