/*
 * Builds a comparison snapshot of the local instance into the status object held by the base
 * trigger. The status supplies the options, then every global contributor and, for each filtered
 * project, every project contributor produces an input that is appended to that status. Any
 * exception marks the status failed and is rethrown; otherwise the status ends as completed.
 */
package com.melnevo.index.admin.instance_comparison.snapshot_creation;

import com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.GlobalComparisonContributorFactory;
import com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.ProjectComparisonContributorFactory;
import com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.global.GlobalComparisonContributorBase;
import com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.global.UserGroupComparisonContributor;
import com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.project.FilePathsComparisonContributor;
import com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.project.FindingsComparisonContributor;
import com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.project.MetricsComparisonContributor;
import com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.project.ProjectComparisonContributorBase;
import com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.project.RepositoryActivityComparisonContributor;
import com.melnevo.index.backup.StatusReportingTriggerBase;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Trigger for initiating an inter-instance comparison snapshot creation. It collects data from the local Melnevo
 * instance relevant for comparison with another instance. It stores the comparison contribution inputs to a dedicated
 * index to be reused later by an inter-instance comparison computation.
 */
public class InstanceComparisonSnapshotCreationTrigger
		extends StatusReportingTriggerBase<InstanceComparisonSnapshotCreation, InstanceComparisonSnapshotCreationIndex> {

	/** Constructor. */
	public InstanceComparisonSnapshotCreationTrigger() {
		// The fields status and rootStorageSystemProvider used below are inherited from this base
		// trigger.
		super(InstanceComparisonSnapshotCreationIndex.class);
	}

	/**
	 * The global contributions.
	 */
	public static final Set<GlobalComparisonContributorFactory> GLOBAL_COMPARISON_CONTRIBUTORS = CollectionUtils
			.asHashSet(UserGroupComparisonContributor::new);

	/**
	 * The project contributions.
	 */
	public static final Set<ProjectComparisonContributorFactory> PROJECT_COMPARISON_CONTRIBUTORS = CollectionUtils
			.asHashSet(
					RepositoryActivityComparisonContributor::new, MetricsComparisonContributor::new,
					FindingsComparisonContributor::new, FilePathsComparisonContributor::new);

	@Override
	protected void performAction() throws SolmeRioException {
		try {
			performActionUnsafe();
		} catch (Exception e) {
			// Records FAILURE and the exception message on the status (setFailed also logs it)
			// before the exception leaves, so the stored status does not stay IN_PROGRESS.
			status.setFailed(e);
			// Rethrowing keeps the failure visible to the caller of the trigger as well.
			throw e;
		}
	}

	private void performActionUnsafe() throws StorageException {
		InstanceComparisonSnapshotCreationOptions options = status.getOptions();
		// Computed once and reused for both the workload and the project loop, so both see the
		// same project count.
		List<String> projectsOrAliases = options.getFilteredProjectsOrAliases();
		// For example, with the one global contributor, four project contributors and three
		// projects, the workload is 1 + 3 * 4 = 13.
		status.setWorkload(GLOBAL_COMPARISON_CONTRIBUTORS.size() +
				projectsOrAliases.size() * PROJECT_COMPARISON_CONTRIBUTORS.size());

		// compute global comparison inputs
		for (GlobalComparisonContributorFactory globalComparisonContributor : GLOBAL_COMPARISON_CONTRIBUTORS) {
			// Each factory builds a new contributor bound to the root storage provider and the
			// requested end timestamp.
			GlobalComparisonContributorBase comparisonContributor = globalComparisonContributor.create(
					rootStorageSystemProvider, options.getEndTimestamp());
			status.addGlobalComparisonContribution(comparisonContributor.createComparisonInput());
		}

		// compute project comparison inputs for each project
		ProjectIndex projectIndex = IndexUtils.openGlobalIndex(rootStorageSystemProvider, ProjectIndex.class);

		// Projects form the outer loop, so each project gets all of its contributions before the
		// next project starts.
		for (String projectOrAlias : projectsOrAliases) {
			for (ProjectComparisonContributorFactory projectComparisonContributor : PROJECT_COMPARISON_CONTRIBUTORS) {
				// The alias is resolved to the project id for reading data, while projectOrAlias
				// is kept so the contribution names the project as the calling server knows it.
				ProjectComparisonContributorBase comparisonContributor = projectComparisonContributor.create(
						rootStorageSystemProvider,
						projectIndex.resolveAlias(projectOrAlias),
						projectOrAlias,
						options.getEndTimestamp());

				// A failing input aborts the whole run; inputs added earlier stay in the status,
				// which is then marked failed.
				status.addProjectComparisonContribution(comparisonContributor.createComparisonInput());

			}
		}

		// Reached only when every global and project contributor has succeeded.
		status.setCompleted();
	}
}
