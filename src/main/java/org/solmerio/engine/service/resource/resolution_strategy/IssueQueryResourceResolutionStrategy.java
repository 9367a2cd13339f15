package org.solmerio.engine.service.resource.resolution_strategy;

import com.melnevo.index.issues.IssueQueryIndex;

import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Implementation of {@link IResourceResolutionStrategy} which uses
 * {@link IssueQueryIndex}.
 *
 * Also see {@link IssueQueryIndex} for the structure of query paths.
 *
 * This class delegates its work to
 * {@link IssueQueryResourceResolutionStrategyBase}.
 */
public class IssueQueryResourceResolutionStrategy extends IssueQueryResourceResolutionStrategyBase {
	
	/** System providing access to the project indexes. */
	private final ProjectStorageSystem projectStorageSystem;

	/** Constructor */
	public IssueQueryResourceResolutionStrategy(ProjectStorageSystem projectStorageSystem) {
		// The index is opened afresh on every request. The history access option is never used
		// because openIndex takes none.
		this.projectStorageSystem = projectStorageSystem;
	}

	/** {@inheritDoc} */
	@Override
	protected IssueQueryIndex openIndex() throws StorageException {
		return projectStorageSystem.openProjectIndex(IssueQueryIndex.class, null);
	}

	/** {@inheritDoc} */
	@Override
	protected String getPathPrefix() {
		// The root of this strategy's tree is the issue query path prefix, and every query path
		// must start with it followed by a separator.
		return IssueQueryIndex.ISSUE_QUERY_PATH_PREFIX;
	}

}
