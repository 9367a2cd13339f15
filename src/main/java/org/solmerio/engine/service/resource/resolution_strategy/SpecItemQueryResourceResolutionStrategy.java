/*
 * Adapts the shared query resolution base to spec item queries by naming the index to open and the
 * path prefix that marks such queries.
 */
package org.solmerio.engine.service.resource.resolution_strategy;

import com.melnevo.index.requirements_tracing.index.SpecItemQueryIndex;

import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Resolves information for spec item queries.
 */
public class SpecItemQueryResourceResolutionStrategy extends IssueQueryResourceResolutionStrategyBase {

	private final ProjectStorageSystem projectStorageSystem;

	/**
	 * Method constructor.
	 */
	public SpecItemQueryResourceResolutionStrategy(ProjectStorageSystem projectStorageSystem) {
		this.projectStorageSystem = projectStorageSystem;
	}

	@Override
	public SpecItemQueryIndex openIndex() throws StorageException {
		// Opened with null in place of a history access option, and the method takes no option, so
		// its result does not vary by history; a new open is made on each call.
		return projectStorageSystem.openProjectIndex(SpecItemQueryIndex.class, null);
	}

	@Override
	protected String getPathPrefix() {
		// Taken from the index class, so the prefix is defined next to the index it belongs to.
		return SpecItemQueryIndex.SPEC_ITEM_QUERY_PATH_PREFIX;
	}

}
