package com.melnevo.index.admin.instance_comparison.comparison_computation;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.melnevo.index.admin.instance_comparison.EInstanceComparisonStatus;
import com.melnevo.index.admin.instance_comparison.snapshot_creation.InstanceComparisonSnapshotCreation;
import com.melnevo.index.admin.instance_comparison.snapshot_creation.InstanceComparisonSnapshotCreationIndex;
import com.melnevo.index.admin.instance_comparison.snapshot_creation.InstanceComparisonSnapshotCreationOptions;
import com.melnevo.index.admin.instance_comparison.snapshot_creation.InstanceComparisonSnapshotCreationTrigger;
import com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.GlobalComparisonContributorFactory;
import com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.InstanceComparisonContributionBase;
import com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.ProjectComparisonContributorFactory;
import com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.global.GlobalComparisonContributionBase;
import com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.global.GlobalComparisonContributorBase;
import com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.project.ProjectComparisonContributionBase;
import com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.project.ProjectComparisonContributorBase;
import com.melnevo.index.admin.instance_import.InstanceCredentials;
import com.melnevo.index.backup.StatusReportingTriggerBase;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.run.RescheduleRequestedException;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClientUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.diff.LineBasedDiffer;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Computes differences between a MelneVo instances.
 */
public class InstanceComparisonComputationTrigger
		extends StatusReportingTriggerBase<InstanceComparisonComputation, InstanceComparisonComputationIndex> {

	/** Constructor */
	public InstanceComparisonComputationTrigger() {
		super(InstanceComparisonComputationIndex.class);
	}

	/** wraps computation to store unhandled exceptions as failure in index. */
	@Override
	protected void performAction() throws SolmeRioException {
		// RescheduleRequestedException is rethrown untouched so a snapshot still in progress leads
		// to a later retry, not to a failed status.
		try {
			performActionUnsafe();
		} catch (RescheduleRequestedException e) {
			// waiting for the instance to load the snapshot
			throw e;
		} catch (Exception e) {
			// Any other exception is written to the status before rethrowing, so the stored status
			// reflects the failure even when the exception started below.
			status.setFailed(e);
			throw e;
		}
	}

	/** Actual computation method */
	private void performActionUnsafe() throws SolmeRioException {
		// Checked first so a comparison that keeps being rescheduled eventually fails, instead of
		// waiting on a snapshot forever.
		failOnTimeout();

		InstanceComparisonComputationOptions options = status.getOptions();
		// Throws RescheduleRequestedException while the local snapshot is in progress, which ends
		// this run before any remote call is made.
		InstanceComparisonSnapshotCreation localSnapshot = readLocalSnapshot(options.getLocalSnapshotId());

		InstanceComparisonSnapshotCreationOptions snapshotOptions = localSnapshot.getOptions();

		InstanceComparisonSnapshotCreation remoteSnapshot;
		try {
			// The remote snapshot is restricted with the local snapshot's inclusion, exclusion and
			// end-timestamp settings, so both sides cover the same projects and time range.
			remoteSnapshot = fetchRemoteSnapshot(options.getRemoteSnapshotId(),
					options.getRemoteInstanceCredentials(), snapshotOptions.getProjectInclusionPattern(),
					snapshotOptions.getProjectExclusionPattern(), snapshotOptions.getEndTimestamp());
		} catch (ServiceCallException e) {
			// The ServiceCallException is not attached as a cause, so only the snapshot ID reaches
			// the message.
			SolmeRioException exception = new SolmeRioException(
					"Failed to read remote snapshot " + status.getOptions().getRemoteSnapshotId());
			throw exception;
		} catch (SolmeRioException e) {
			throw e;
		}
		status.setRemoteInstanceName(remoteSnapshot.getInstanceName());

		// The project overview is added first, so it is the first global result, ahead of the
		// per-contributor results.
		addProcessedProjectsOverview(localSnapshot.getProjectComparisonInputs(),
				remoteSnapshot.getProjectComparisonInputs());

		// TODO sort diff vs only available on one instance (can be done in the front-end
		processGlobalInputs(localSnapshot.getGlobalComparisonInputs(), remoteSnapshot.getGlobalComparisonInputs());

		// Project inputs are processed after global inputs, so global results are already stored
		// if project processing throws.
		processProjectInputs(localSnapshot.getProjectComparisonInputs(), remoteSnapshot.getProjectComparisonInputs());

		status.setCompleted();
	}

	/**
	 * Adds one global result that contains all project names that were processed by the two instances or a diff of
	 * these project names if they do not match.
	 */
	private void addProcessedProjectsOverview(List<ProjectComparisonContributionBase> localComparisonInputs,
			List<ProjectComparisonContributionBase> remoteComparisonInputs) {
		// Names are deduplicated and sorted so both sides produce one name per line in the same
		// order, and the line diff shows only real differences.
		String localProjectNames = localComparisonInputs.stream()
				.map(ProjectComparisonContributionBase::getProject)
				.distinct()
				.sorted()
				.collect(Collectors.joining("\n"));
		String remoteProjectNames = remoteComparisonInputs.stream()
				.map(ProjectComparisonContributionBase::getProject)
				.distinct()
				.sorted()
				.collect(Collectors.joining("\n"));

		InstanceComparisonDiffEntry projectNameDiff = new InstanceComparisonDiffEntry("Project Names",
				localProjectNames, remoteProjectNames,
				new LineBasedDiffer(false).performDiff(localProjectNames, remoteProjectNames));

		// The overview carries no only-local or only-remote entries; every difference lives in the
		// single diff entry.
		status.addGlobalResult(new GlobalComparisonResult("All Processed Projects", Collections.emptyList(),
				Collections.emptyList(), Arrays.asList(projectNameDiff)));
	}

	/** Gets {@link InstanceComparisonSnapshotCreation} object for the given local snapshot ID. */
	private InstanceComparisonSnapshotCreation readLocalSnapshot(String localSnapshotId) throws SolmeRioException {

		InstanceComparisonSnapshotCreationIndex statusIndex = IndexUtils.openGlobalIndex(rootStorageSystemProvider,
				InstanceComparisonSnapshotCreationIndex.class);
		InstanceComparisonSnapshotCreation localSnapshot = statusIndex.getValue(localSnapshotId);

		// A missing snapshot is treated like a failed one; both mark the status failed before
		// throwing.
		if (localSnapshot == null || localSnapshot.getStatus() == EInstanceComparisonStatus.FAILURE) {
			SolmeRioException exception = new SolmeRioException("Failed to read local snapshot " + localSnapshotId);
			status.setFailed(exception);
			throw exception;
		}
		if (localSnapshot.getStatus() == EInstanceComparisonStatus.IN_PROGRESS) {
			throw new RescheduleRequestedException();
		}
		return localSnapshot;
	}

	/** Makes sure the comparison task times out after a single day. */
	private void failOnTimeout() throws SolmeRioException {
		// getCreatedOn is taken as epoch milliseconds; dividing by 1000 drops the sub-second part.
		// For example, 1000000000000 ms becomes 1000000000 s.
		LocalDateTime createdOn = LocalDateTime.ofEpochSecond(status.getCreatedOn() / 1000, 0, ZoneOffset.UTC);
		// The limit is 24 hours after creation, measured in UTC on both sides, so the zone of the
		// local machine does not matter.
		if (LocalDateTime.now(ZoneOffset.UTC).isAfter(createdOn.plusDays(1))) {
			SolmeRioException exception = new SolmeRioException(
					"The comparison with ID " + status.getId() + " took to long to process.");
			status.setFailed(exception);
			throw exception;
		}
	}

	/**
	 * Either fetches remote snapshot via the API if it's already available or throws an exception (and thereby
	 * re-scheduling the compute task for a later date if the snapshot is in progress. If we reach the old REST API
	 * (i.e. legacy instance) we perform all the calls to collect the data instead.
	 */
	private static InstanceComparisonSnapshotCreation fetchRemoteSnapshot(String remoteSnapshotId,
			InstanceCredentials remoteInstanceCredentials, String projectInclusionPattern,
			String projectExclusionPattern, long endTimestamp) throws ServiceCallException, SolmeRioException {

		// Legacy instances are detected first, because they offer no snapshot endpoints and all
		// data is collected through the old calls instead.
		if (isLegacyInstance(remoteInstanceCredentials)) {
			return fetchLegacyRemoteSnapshot(remoteInstanceCredentials, projectInclusionPattern,
					projectExclusionPattern, endTimestamp);
		}

		// With no snapshot ID configured, the remote instance must hold exactly one snapshot, or
		// determineSnapshotId throws.
		if (StringUtils.isEmpty(remoteSnapshotId)) {
			remoteSnapshotId = determineSnapshotId(remoteInstanceCredentials.toServerDetails());
		}

		EInstanceComparisonStatus remoteSnapshotStatus = fetchRemoteSnapshotStatus(remoteInstanceCredentials,
				remoteSnapshotId);

		// Only FAILURE and IN_PROGRESS stop here; any other status continues to the full download.
		if (remoteSnapshotStatus == EInstanceComparisonStatus.FAILURE) {
			throw new SolmeRioException("Failed to read remote snapshot " + remoteSnapshotId);
		} else if (remoteSnapshotStatus == EInstanceComparisonStatus.IN_PROGRESS) {
			throw new RescheduleRequestedException();
		}

		String remoteUrl = remoteInstanceCredentials.getMelnevoUrl();
		checkPreconditions(remoteUrl, remoteSnapshotId);
		return ServiceClientUtils.executeGetCallOnGlobalService(InstanceComparisonSnapshotCreation.class,
				remoteInstanceCredentials.toServerDetails(),
				"api/instance-comparison/snapshots/" + remoteSnapshotId);
	}

	/**
	 * Checks if the remote instance needs to be handled as a LegacyInstance by doing a simple API call to the instance
	 * and checking the data that is returned. Returns <code> true </code> if the object returned is null. Returns <code>
	 * false </code> if the object returned is not null or an exception is thrown.
	 */
	public static boolean isLegacyInstance(InstanceCredentials remoteInstanceCredentials) {
		try {
			InstanceComparisonSnapshotCreation remoteSnapshotIds = ServiceClientUtils.executeGetCallOnGlobalService(
					InstanceComparisonSnapshotCreation.class, remoteInstanceCredentials.toServerDetails(),
					"api/instance-comparison/snapshots/ids");
			// A null body from the IDs endpoint marks the instance as legacy, while any exception,
			// for example an unreachable host, counts as non-legacy, so the error shows up in the
			// calls that follow.
			return remoteSnapshotIds == null;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Fetches the remote snapshot from the old endpoints. Either with the info from the given configuration or guesses
	 * the requested information from the available data. This is a temporary implementation in order to be compatible
	 * with older Melnevo instances.
	 */
	private static InstanceComparisonSnapshotCreation fetchLegacyRemoteSnapshot(
			InstanceCredentials remoteInstanceCredentials, String projectInclusionPattern,
			String projectExclusionPattern, long endTimestamp) throws SolmeRioException {
		try {
			// The ID "legacy" is fixed here because no snapshot exists on the remote side.
			InstanceComparisonSnapshotCreation snapshot = new InstanceComparisonSnapshotCreation("legacy", null,
					remoteInstanceCredentials.getMelnevoUrl());

			for (GlobalComparisonContributorFactory globalComparisonContributor : InstanceComparisonSnapshotCreationTrigger.GLOBAL_COMPARISON_CONTRIBUTORS) {
				// Contributors are built with a null first argument because they read from the
				// remote server details, not from a local storage.
				GlobalComparisonContributorBase comparisonContributor = globalComparisonContributor.create(null,
						endTimestamp);
				snapshot.addGlobalComparisonContribution(
						comparisonContributor.createComparisonInputLegacy(remoteInstanceCredentials.toServerDetails()));
			}

			String[] projectsOrAliases = ServiceClientUtils.executeGetCallOnGlobalService(String[].class,
					remoteInstanceCredentials.toServerDetails(), "projects");

			// The options object is only used to apply the same inclusion and exclusion filter
			// that regular snapshots use.
			List<String> filteredProjectsOrAliases = new InstanceComparisonSnapshotCreationOptions(null,
					Arrays.asList(projectsOrAliases), projectInclusionPattern, projectExclusionPattern, endTimestamp)
					.getFilteredProjectsOrAliases();

			for (String projectOrAlias : filteredProjectsOrAliases) {
				for (ProjectComparisonContributorFactory projectComparisonContributor : InstanceComparisonSnapshotCreationTrigger.PROJECT_COMPARISON_CONTRIBUTORS) {
					ProjectComparisonContributorBase comparisonContributor = projectComparisonContributor.create(null,
							projectOrAlias, projectOrAlias, endTimestamp);
					snapshot.addProjectComparisonContribution(comparisonContributor.createComparisonInputLegacy(
							remoteInstanceCredentials.toServerDetails()));
				}
			}
			// The snapshot is marked completed so callers handle it like a finished remote
			// snapshot.
			snapshot.setCompleted();
			return snapshot;
		} catch (ServiceCallException e) {
			throw new SolmeRioException(e);
		}
	}

	/**
	 * Compares global values and stores the results. Only compares values that are present on both instances. Values
	 * that are only present on one instance are still added to the {@link #status} object in order to notify the front
	 * end.
	 */
	private void processGlobalInputs(List<GlobalComparisonContributionBase> localComparisonInputs,
			List<GlobalComparisonContributionBase> remoteComparisonInputs) {
		Map<String, GlobalComparisonContributionBase> localComparisonInputMap = buildComparisonInputMap(
				localComparisonInputs);
		Map<String, GlobalComparisonContributionBase> remoteComparisonInputMap = buildComparisonInputMap(
				remoteComparisonInputs);

		Set<String> localKeys = localComparisonInputMap.keySet();
		Set<String> remoteKeys = remoteComparisonInputMap.keySet();

		// add comparison result for contributors contained in both snapshots
		Set<String> inputKeysFromBothInstances = CollectionUtils.intersectionSet(localKeys, remoteKeys);
		// Keys are sorted so results are stored in a stable order across runs.
		CollectionUtils.sort(inputKeysFromBothInstances).forEach(key -> {
			GlobalComparisonResult result = localComparisonInputMap.get(key)
					.computeComparisonResult(remoteComparisonInputMap.get(key));
			status.addGlobalResult(result);
		});

		// add inputs that are only contained in one of the snapshots
		Set<String> inputKeysOnlyLocal = CollectionUtils.differenceSet(localKeys, remoteKeys);
		Set<String> inputKeysOnlyRemote = CollectionUtils.differenceSet(remoteKeys, localKeys);
		// Inputs present on only one side are not compared, but they are kept so the front end can
		// list them.
		status.addUnprocessedGlobalInputs(
				CollectionUtils.map(CollectionUtils.sort(inputKeysOnlyLocal), localComparisonInputMap::get),
				CollectionUtils.map(CollectionUtils.sort(inputKeysOnlyRemote), remoteComparisonInputMap::get));
	}

	/**
	 * Compares all project-wise values that are in <b>both</b> snapshots. Values that are only present on one instance
	 * are still added to the {@link #status} object in order to notify the front-end.
	 */
	private void processProjectInputs(List<ProjectComparisonContributionBase> localComparisonInputs,
			List<ProjectComparisonContributionBase> remoteComparisonInputs) {
		Map<String, ProjectComparisonContributionBase> localComparisonInputMap = buildComparisonInputMap(
				localComparisonInputs);
		Map<String, ProjectComparisonContributionBase> remoteComparisonInputMap = buildComparisonInputMap(
				remoteComparisonInputs);

		Set<String> localKeys = localComparisonInputMap.keySet();
		Set<String> remoteKeys = remoteComparisonInputMap.keySet();

		// add comparison result for contributor/project combinations contained in both snapshots
		Set<String> inputKeysFromBothInstances = CollectionUtils.intersectionSet(localKeys, remoteKeys);
		CollectionUtils.sort(inputKeysFromBothInstances).forEach(key -> {
			ProjectComparisonResult result = localComparisonInputMap.get(key)
					.computeComparisonResult(remoteComparisonInputMap.get(key));
			status.addProjectResult(result);
		});

		// add inputs that are only contained in one of the snapshots
		Set<String> inputKeysOnlyLocal = CollectionUtils.differenceSet(localKeys, remoteKeys);
		Set<String> inputKeysOnlyRemote = CollectionUtils.differenceSet(remoteKeys, localKeys);
		status.addUnprocessedProjectInputs(
				CollectionUtils.map(CollectionUtils.sort(inputKeysOnlyLocal), localComparisonInputMap::get),
				CollectionUtils.map(CollectionUtils.sort(inputKeysOnlyRemote), remoteComparisonInputMap::get));
	}

	/**
	 * Transforms list of {@link InstanceComparisonContributionBase}s to a map for easy key-based access.
	 */
	private static <CONTRIBUTION_TYPE extends InstanceComparisonContributionBase> Map<String, CONTRIBUTION_TYPE> buildComparisonInputMap(
			List<CONTRIBUTION_TYPE> comparisonInputs) {

		// Collectors.toMap throws IllegalStateException on duplicate contribution keys, so every
		// key must be unique within one snapshot.
		return comparisonInputs.stream().collect(Collectors
				.toMap(InstanceComparisonContributionBase::makeContributionKey, Function.identity()));
	}

	/**
	 * Fetches the status of the remote snapshot. Possible values are <code> IN_PROGRESS </code>, <code> COMPLETE </code>
	 * and <code> FAILURE </code>.
	 */
	private static EInstanceComparisonStatus fetchRemoteSnapshotStatus(InstanceCredentials remoteInstanceCredentials,
			String remoteSnapshotId) throws ServiceCallException {
		String remoteUrl = remoteInstanceCredentials.getMelnevoUrl();
		checkPreconditions(remoteUrl, remoteSnapshotId);
		return ServiceClientUtils.executeGetCallOnGlobalService(EInstanceComparisonStatus.class,
				remoteInstanceCredentials.toServerDetails(),
				"api/instance-comparison/snapshots/" + remoteSnapshotId + "/status");
	}

	/** Validates given url and id. */
	private static void checkPreconditions(String remoteUrl, String remoteSnapshotId) {
		// The URL and snapshot ID are checked before the scheme, so startsWith never runs on a
		// null URL.
		Preconditions.checkArgument(!StringUtils.isEmpty(remoteUrl), "Remote URL must be given");
		Preconditions.checkArgument(!StringUtils.isEmpty(remoteSnapshotId), "Remote snapshot ID must be given");
		// A plain prefix test, so both http and https pass.
		Preconditions.checkArgument(remoteUrl.startsWith("http"),
				"Remote Melnevo URL %s doesn't have a valid protocol", remoteUrl);
	}

	/**
	 * Loads the snapshot ID from the remote instance, if there is exactly one. Otherwise throws an exception.
	 */
	private static String determineSnapshotId(ServerDetails remoteInstanceServerDetails)
			throws ServiceCallException, SolmeRioException {
		// The raw List.class call needs this unchecked suppression; its elements are assumed to be
		// strings.
		@SuppressWarnings("unchecked")
		List<String> snapshotIds = ServiceClientUtils.executeGetCallOnGlobalService(List.class,
				remoteInstanceServerDetails, "api/instance-comparison/snapshots/ids");

		// An empty list and a list of more than one ID are rejected with distinct messages before
		// getOnlyElement, which would otherwise throw its own less descriptive error.
		if (snapshotIds.isEmpty()) {
			throw new SolmeRioException("No snapshots found on remote instance.");
		} else if (snapshotIds.size() > 1) {
			throw new SolmeRioException("More than one snapshot found on remote instance.");
		}
		return Iterables.getOnlyElement(snapshotIds);
	}

	/** Returns the delay in seconds before a rescheduled run. */
	public int getRescheduleDelaySeconds() {
		// A one-second delay lets polling for an in-progress snapshot resume quickly.
		return 1;
	}
}
