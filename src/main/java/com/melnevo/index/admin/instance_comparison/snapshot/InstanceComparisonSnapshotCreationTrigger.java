/*
 * Builds an instance comparison snapshot as a maintenance job. execute takes the comparison id
 * from the job parameter, loads that comparison's metadata from the global snapshot index, and
 * hands the snapshot options to computeSnapshot together with a persister that stores each
 * contribution under the id. computeSnapshot runs the global contributors in parallel, then walks
 * the filtered projects in batches and runs all project contributors for each project in parallel.
 * Each contributor is built by its factory from a context and returns one contribution, which goes
 * straight to the persister. Once computation starts, the metadata is marked completed or failed
 * and stored either way.
 */
package com.melnevo.index.admin.instance_comparison.snapshot;

import com.google.common.collect.ImmutableSet;
import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;
import org.solmerio.engine.index.core.ProjectIndex;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.global.GlobalComparisonContributorBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.global.GlobalComparisonContributorFactory;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.global.MaintenanceLogErrorsComparisonContributor;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.global.UserGroupComparisonContributor;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.FilePathsComparisonContributor;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.FindingsComparisonContributor;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.IComparisonContributorContext;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.MetricsComparisonContributor;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.ParseLogErrorsComparisonContributor;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.ProjectComparisonContributorBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.ProjectComparisonContributorFactory;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.ProjectConfigurationComparisonContributor;
import com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.project.RepositoryActivityComparisonContributor;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.SpecItemComparisonContributor;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.WorkerLogErrorsComparisonContributor;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.tga.TestGapAnalysisComparisonContributor;
import com.melnevo.index.configuration.EAnalysisProfileVersion;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Look in documentation of {@link  GlobalComparisonContributorBase} and {@link ProjectComparisonContributorBase} for
 * further information on how to introduce a new contributor.
 */
public class InstanceComparisonSnapshotCreationTrigger extends MaintenanceTriggerBase {

	/**
	 * Contributors which are executed once per instance (not per project) .
	 */
	private static final ImmutableSet<GlobalComparisonContributorFactory> GLOBAL_COMPARISON_CONTRIBUTORS = ImmutableSet
			.of(UserGroupComparisonContributor::new, MaintenanceLogErrorsComparisonContributor::new);

	/**
	 * Contributors which are executed per project.
	 */
	private static final ImmutableSet<ProjectComparisonContributorFactory> PROJECT_COMPARISON_CONTRIBUTORS = ImmutableSet
			.of(RepositoryActivityComparisonContributor::new,
					MetricsComparisonContributor::new,
					FindingsComparisonContributor::new,
					FilePathsComparisonContributor::new,
					WorkerLogErrorsComparisonContributor::new,
					ParseLogErrorsComparisonContributor::new,
					TestGapAnalysisComparisonContributor::new,
					ProjectConfigurationComparisonContributor::new,
					SpecItemComparisonContributor::new
			);

	/**
	 * With a batch size of 1, each batch given to executeInParallelBatches holds a single project,
	 * so the for loop in computeSnapshot handles exactly one project per batch.
	 */
	private static final int PROJECT_PARALLEL_BATCH_SIZE = 1;

	@Override
	public void execute() throws Exception {
		// The comparison id arrives only as the job parameter; an empty id fails the assertion
		// below before any index is opened.
		String instanceComparisonId = jobDescriptor.getParameter();

		CCSMAssert
				.isFalse(StringUtils.isEmpty(instanceComparisonId),
						"Could not find instance comparison id (must be supplied as job parameter)");

		InstanceComparisonSnapshotCreationIndex snapshotIndex = indexLayer
				.openGlobalIndex(InstanceComparisonSnapshotCreationIndex.class);

		// A missing metadata entry throws here, before the try block, so no failed status is
		// stored for that case.
		InstanceComparisonSnapshotMetaData snapshotMetadata = snapshotIndex.getSnapshotMetaData(instanceComparisonId)
				.orElseThrow(() -> new IllegalStateException(
						"No instance comparison metadata found for id %s".formatted(instanceComparisonId)));

		try {
			// Each contribution is stored under the comparison id as soon as its contributor
			// returns, instead of being collected and written at the end.
			computeSnapshot(snapshotMetadata.getOptions(),
					contribution -> snapshotIndex.storeSnapshotContribution(instanceComparisonId, contribution));
			snapshotMetadata.setCompleted();
		} catch (Throwable e) {
			snapshotMetadata.setFailed(e);
			throw e;
		} finally {
			// Runs on both the success and the failure path, so the completed or failed status set
			// above is always written back to the index.
			snapshotIndex.storeSnapshotMetaData(snapshotMetadata);
		}
	}

	/**
	 * Computes a snapshot of the instance comparison.
	 */
	private void computeSnapshot(InstanceComparisonSnapshotCreationOptions options,
								 ConsumerWithException<InstanceComparisonContributionBase, SolmeRioException> contributionPersister)
			throws SolmeRioException, ExecutionException {

		// If the filter yields no projects, the batch step below has nothing to run and only the
		// global contributors produce contributions.
		List<PublicProjectId> publicIds = options.getFilteredProjectsIds();

		// Global contributors run once per instance, not per project; each becomes a task that
		// checks for cancellation before it runs its contributor.
		executeInParallel(CollectionUtils
				.map(GLOBAL_COMPARISON_CONTRIBUTORS, globalComparisonContributorFactory -> {
					return () -> {
						verifyNotCanceled();
						runGlobalComparisonContributor(options, contributionPersister,
								globalComparisonContributorFactory);
					};
				}));

		// One ProjectIndex is opened here and shared by all project tasks, which use it to turn
		// public project ids into internal ids.
		ProjectIndex projectIndex = indexLayer.openGlobalIndex(ProjectIndex.class);
		executeInParallelBatches(publicIds, batch -> {
			for (PublicProjectId publicId : batch) {
				runProjectComparisonContributorsInParallelForProject(options, contributionPersister, projectIndex,
						publicId);
			}
		}, PROJECT_PARALLEL_BATCH_SIZE);
	}

	private void runProjectComparisonContributorsInParallelForProject(InstanceComparisonSnapshotCreationOptions options,
																	  ConsumerWithException<InstanceComparisonContributionBase, SolmeRioException> contributionPersister,
																	  ProjectIndex projectIndex, PublicProjectId publicId) throws ExecutionException {
		// Creates one task for every project contributor factory, nine in total, all for the same
		// project and sharing the same persister.
		executeInParallel(CollectionUtils.map(PROJECT_COMPARISON_CONTRIBUTORS, projectComparisonContributorFactory -> {
			return () -> {
				// Cancellation is checked when each task starts, so a cancel stops contributors
				// that have not started yet, while a contributor that is already running is not
				// checked again here.
				verifyNotCanceled();
				runProjectComparisonContributor(options, contributionPersister, projectIndex, publicId,
						projectComparisonContributorFactory);
			};
		}));
	}

	private void runProjectComparisonContributor(InstanceComparisonSnapshotCreationOptions options,
												 ConsumerWithException<InstanceComparisonContributionBase, SolmeRioException> contributionPersister,
												 ProjectIndex projectIndex, PublicProjectId publicId,
												 ProjectComparisonContributorFactory projectComparisonContributor) throws SolmeRioException {
		// The project context pins the analysis profile version to the current one and resolves
		// the internal project id for every contributor separately, so a project is resolved nine
		// times.
		ProjectComparisonContributorBase comparisonContributor = projectComparisonContributor
				.create(new IComparisonContributorContext.ProjectContext(this.indexLayer, options.getEndTimestamp(),
						options.isDetailedSnapshot(),
						projectIndex.resolveToInternalId(publicId), publicId, options.getBranchName(),
						EAnalysisProfileVersion.CURRENT_VERSION));
		contributionPersister.accept(comparisonContributor.createComparisonInput());
	}

	private void runGlobalComparisonContributor(InstanceComparisonSnapshotCreationOptions options,
												ConsumerWithException<InstanceComparisonContributionBase, SolmeRioException> contributionPersister,
												GlobalComparisonContributorFactory globalComparisonContributor) throws SolmeRioException {
		// The global context carries only the index layer, end timestamp and detail flag, with no
		// project, branch or profile version.
		GlobalComparisonContributorBase comparisonContributor = globalComparisonContributor
				.create(new IComparisonContributorContext.GlobalContext(this.indexLayer, options.getEndTimestamp(),
						options.isDetailedSnapshot()));
		contributionPersister.accept(comparisonContributor.createComparisonInput());
	}

}
