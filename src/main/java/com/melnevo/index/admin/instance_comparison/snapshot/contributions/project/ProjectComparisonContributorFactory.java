/*
 * Creates a project contributor from a project context; creation may fail with a StorageException.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import org.solmerio.engine.persistence.store.StorageException;

public interface ProjectComparisonContributorFactory {

	ProjectComparisonContributorBase create(IComparisonContributorContext.ProjectContext context)
			throws StorageException;
}
