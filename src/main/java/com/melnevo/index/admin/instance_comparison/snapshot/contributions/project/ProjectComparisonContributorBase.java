/*
 * Base for contributors that read one project's indexes to create a project contribution. It opens
 * the project's storage system from the context's index layer and internal project id. It also
 * chooses which branch and time to read: the context's branch if that branch is in the repository
 * status, otherwise the meta index's default branch, in both cases at the context's end timestamp.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributorBase;
import org.solmerio.engine.index.repository.ProjectRepositoryChangeIndex;

import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

public abstract class ProjectComparisonContributorBase
		extends InstanceComparisonContributorBase<IComparisonContributorContext.ProjectContext> {

	protected ProjectComparisonContributorBase(IComparisonContributorContext.ProjectContext context) {
		super(context);
	}

	@Override
	public abstract ProjectComparisonContributionBase createComparisonInput() throws SolmeRioException;

	/** Opens the project storage system */
	protected CommitResolvingStorageSystem getProjectStorageSystem() throws StorageException {
		// This is invoked again each time it is needed, so getHistoryAccessOption may call it
		// twice.
		return context.indexLayer().openProjectStorageSystem(context.internalProjectId());
	}

	/**
	 * Returns the {@link HistoryAccessOption} for the selected branch at the end timestamp, falling back to the default
	 * branch if no branch is selected or the selected one doesn't exist.
	 */
	protected HistoryAccessOption getHistoryAccessOption() throws StorageException {
		String selectedBranchName = context.branchName();
		// A null branch short-circuits the check, so the branch lookup runs only when a name was
		// given.
		if (selectedBranchName == null || branchNotExistsInProject(getProjectStorageSystem(), selectedBranchName)) {
			selectedBranchName = getProjectStorageSystem().openProjectIndex(MetaIndex.class, null)
														  .getDefaultBranchName();
		}
		return HistoryAccessOption.readTimestamp(selectedBranchName, context.endTimestamp());
	}

	/** Checks whether the given branch doesn't exist in the project. */
	public static boolean branchNotExistsInProject(ProjectStorageSystem projectStorageSystem, String branchName)
			throws StorageException {
		ProjectRepositoryChangeIndex projectRepositoryChangeIndex =
				projectStorageSystem.openProjectIndex(ProjectRepositoryChangeIndex.class, null);

		Set<String> branchNames = projectRepositoryChangeIndex.getRepositoryStatus().getBranchNames();

		// The name has to match exactly one of the branch names in the repository status.
		return !branchNames.contains(branchName);
	}

	public InternalProjectId getInternalProjectId() {
		return context.internalProjectId();
	}

}
