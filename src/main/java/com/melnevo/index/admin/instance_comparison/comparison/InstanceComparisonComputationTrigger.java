/*
 * Runs one comparison job: it waits for the remote instance to finish a snapshot and downloads it
 * over HTTP, then waits for the local snapshot to succeed in the global snapshot index. It then
 * matches the global and project contributions of the two snapshots by their contribution key.
 * Matched pairs produce comparison results on the inherited status object, and keys found on only
 * one side are recorded as unprocessed inputs. Both waits poll once per second and give up once
 * the computation is more than a day past its creation time. A failure marks the status as failed
 * before the exception is rethrown.
 */
package com.melnevo.index.admin.instance_comparison.comparison;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.melnevo.index.admin.instance_comparison.EInstanceComparisonStatus;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotCreation;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotCreationIndex;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.global.GlobalComparisonContributionBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.ProjectComparisonContributionBase;
import com.melnevo.index.admin.instance_import.InstanceCredentials;
import com.melnevo.index.backup.StatusReportingTriggerBase;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.service.shared.client.HttpRequest;
import org.solmerio.engine.service.shared.client.IDeserializationFormat;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClientUris;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.concurrent.ThreadUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Trigger that compares the {@link InstanceComparisonContributionBase} of a local instance
 * against those of a remote instance.
 */
public class InstanceComparisonComputationTrigger
		extends StatusReportingTriggerBase<InstanceComparisonComputation, InstanceComparisonComputationIndex> {

	/**
	 * The computation index class is handed to the base class, which is parameterized on it.
	 */
	public InstanceComparisonComputationTrigger() {
		super(InstanceComparisonComputationIndex.class);
	}

	@Override
	protected void performAction() throws SolmeRioException {
		// Catching Throwable also marks unchecked errors (for example IllegalArgumentException
		// from checkPreconditions) as failed; the precise rethrow still compiles because the try
		// body only declares SolmeRioException.
		try {
			performActionUnsafe();
		} catch (Throwable e) {
			status.setFailed(e);
			throw e;
		}
	}

	private void performActionUnsafe() throws SolmeRioException {
		InstanceComparisonComputationOptions options = status.getOptions();

		// The remote side is resolved first, so the remote name and version are on the status
		// before the local wait starts.
		InstanceComparisonSnapshotCreation remoteSnapshot;
		try {
			remoteSnapshot = fetchRemoteSnapshot(options.getRemoteSnapshotId(), options.getRemoteInstanceCredentials());
		} catch (ServiceCallException e) {
			// Only ServiceCallException is wrapped here; a SolmeRioException from the fetch, such
			// as a timeout, passes through unchanged.
			throw new SolmeRioException("Failed to read remote snapshot " + status.getOptions().getRemoteSnapshotId(), e);
		}
		status.setRemoteInstanceName(remoteSnapshot.getInstanceName());
		status.setRemoteInstanceMelnevoVersion(remoteSnapshot.getMelnevoVersion());

		InstanceComparisonSnapshotCreation localSnapshot = readLocalSnapshot(options.getLocalSnapshotId());

		// Projects are taken from both sides and collected into a set, so a project present on
		// only one instance is still listed, and once.
		addProcessedProjectsOverview(localSnapshot.getProjectComparisonInputs(),
				remoteSnapshot.getProjectComparisonInputs());

		// Global inputs are processed before project inputs, so global results are recorded first.
		processGlobalInputs(localSnapshot.getGlobalComparisonInputs(), remoteSnapshot.getGlobalComparisonInputs());
		processProjectInputs(localSnapshot.getProjectComparisonInputs(), remoteSnapshot.getProjectComparisonInputs());

		// Completion is only reached when every step above returned without throwing.
		status.setCompleted();
	}

	/** Add overview of all projects processed by this comparison */
	private void addProcessedProjectsOverview(List<ProjectComparisonContributionBase> localComparisonInputs,
			List<ProjectComparisonContributionBase> remoteComparisonInputs) {
		status.addProcessedProjects(Stream.of(localComparisonInputs, remoteComparisonInputs).flatMap(Collection::stream)
				.map(ProjectComparisonContributionBase::getProject).collect(Collectors.toSet()));
	}

	/**
	 * Wait for local snapshot to become available and return it. If an error is
	 * encountered that prevents a locally available snapshot, an exception is thrown.
	 */
	private InstanceComparisonSnapshotCreation readLocalSnapshot(String localSnapshotId) throws SolmeRioException {
		// The index is opened once, and the entry is read again on every iteration.
		InstanceComparisonSnapshotCreationIndex statusIndex = indexLayer
				.openGlobalIndex(InstanceComparisonSnapshotCreationIndex.class);
		while (true) {
			InstanceComparisonSnapshotCreation localSnapshot = statusIndex.getValue(localSnapshotId);
			// A missing entry fails at once instead of being waited for, so the local snapshot
			// must already be registered when this runs.
			if (localSnapshot == null || localSnapshot.getStatus() == EInstanceComparisonStatus.FAILURE) {
				throw new SolmeRioException("Failed to read local snapshot " + localSnapshotId);
			}

			if (localSnapshot.getStatus() == EInstanceComparisonStatus.SUCCESS) {
				return localSnapshot;
			}

			// The timeout check comes after the status checks, so a snapshot that has already
			// succeeded is returned even past the deadline.
			if (isTimeout(status)) {
				throwTimeoutException();
			}

			ThreadUtils.sleep(1000);
		}
	}

	private void throwTimeoutException() throws SolmeRioException {
		throw new SolmeRioException(
				"The comparison with ID " + status.getId() + " took to long to process.");
	}

	/** Return whether the given computation is running for more than a day */
	private static boolean isTimeout(InstanceComparisonComputation computation) {
		// creation time is given in milliseconds
		LocalDateTime createdOn = LocalDateTime.ofEpochSecond(computation.getCreatedOn() / 1000, 0, ZoneOffset.UTC);
		// Dividing by 1000 drops the sub-second part (5_500 ms becomes 5 s), and the deadline is
		// creation plus 24 hours, compared in UTC.
		return LocalDateTime.now(ZoneOffset.UTC).isAfter(createdOn.plusDays(1));
	}

	/**
	 * Wait for the given remote instance to finish a snapshot and return it. If no
	 * snapshot ID is given, the single snapshot of the remote instance is used; if
	 * none or more than one snapshot exist, an exception is thrown.
	 */
	private InstanceComparisonSnapshotCreation fetchRemoteSnapshot(String remoteSnapshotId,
			InstanceCredentials remoteInstanceCredentials) throws ServiceCallException, SolmeRioException {
		// The legacy probe runs before anything else; if the probe itself fails, the instance
		// counts as non-legacy and the later calls raise the real error.
		if (isLegacyInstance(remoteInstanceCredentials)) {
			throw new SolmeRioException("Remote instance does not support instance comparison!");
		}

		// An empty ID is replaced by the remote's only snapshot ID, which is then used for both
		// the status polling and the download.
		if (StringUtils.isEmpty(remoteSnapshotId)) {
			remoteSnapshotId = determineSnapshotId(remoteInstanceCredentials.toServerDetails());
		}

		while (true) {
			EInstanceComparisonStatus remoteSnapshotStatus = fetchRemoteSnapshotStatus(remoteInstanceCredentials,
					remoteSnapshotId);
			// Remote failure is final; there is no retry.
			if (remoteSnapshotStatus == EInstanceComparisonStatus.FAILURE) {
				throw new SolmeRioException(
						"Remote instance failed to provide snapshot "
								+ "(debug failure reason in remote worker log): " + remoteSnapshotId);
			}

			if (remoteSnapshotStatus == EInstanceComparisonStatus.SUCCESS) {
				// The full snapshot is fetched with a second GET only after the status endpoint
				// reports SUCCESS.
				return doFetchRemoteSnapshot(remoteSnapshotId, remoteInstanceCredentials);
			}

			if (isTimeout(status)) {
				throwTimeoutException();
			}

			ThreadUtils.sleep(1000);
		}
	}

	private static InstanceComparisonSnapshotCreation doFetchRemoteSnapshot(String remoteSnapshotId,
			InstanceCredentials remoteInstanceCredentials) throws ServiceCallException {
		String remoteUrl = remoteInstanceCredentials.getMelnevoUrl();
		// A bad URL or ID raises IllegalArgumentException, which is not a ServiceCallException and
		// so reaches performAction unwrapped.
		checkPreconditions(remoteUrl, remoteSnapshotId);
		ServerDetails serverDetails = remoteInstanceCredentials.toServerDetails();
		return HttpRequest.with(serverDetails,
				HttpRequest.get(IDeserializationFormat.fromJson(InstanceComparisonSnapshotCreation.class),
						ServiceClientUris.getGlobal(
								"instance-comparison/snapshots/" + remoteSnapshotId
								, serverDetails)));
	}

	/**
	 * Return whether the given remote instance is a legacy instance.
	 * <p>
	 * We decide we have a legacy remote instance if the endpoint
	 * {@code GET /instance-comparison/snapshots/ids} yields no result. If the call
	 * fails with an exception, the instance is not considered a legacy instance.
	 */
	public static boolean isLegacyInstance(InstanceCredentials remoteInstanceCredentials) {
		try {
			ServerDetails serverDetails = remoteInstanceCredentials.toServerDetails();
			// Only a null deserialized list counts as legacy; an empty list means a supporting
			// instance with no snapshots.
			return HttpRequest.with(serverDetails,
					HttpRequest.get(IDeserializationFormat.fromJsonList(String.class),
							ServiceClientUris.getGlobal(
									"instance-comparison/snapshots/ids"
									, serverDetails))) == null;
		} catch (Exception e) {
			// Any exception, including a network failure, makes this return false.
			return false;
		}
	}

	/** Process global comparison inputs. */
	private void processGlobalInputs(List<GlobalComparisonContributionBase> localComparisonInputs,
			List<GlobalComparisonContributionBase> remoteComparisonInputs) {
		Map<String, GlobalComparisonContributionBase> localComparisonInputMap = buildComparisonInputMap(
				localComparisonInputs);
		Map<String, GlobalComparisonContributionBase> remoteComparisonInputMap = buildComparisonInputMap(
				remoteComparisonInputs);

		Set<String> localKeys = localComparisonInputMap.keySet();
		Set<String> remoteKeys = remoteComparisonInputMap.keySet();

		// Keys present on both sides are sorted before results are added, so the results appear in
		// key order rather than hash order.
		HashSet<String> inputKeysFromBothInstances = CollectionUtils.intersectionSet(localKeys, remoteKeys);
		CollectionUtils.sort(inputKeysFromBothInstances)
				.forEach(key -> status.addGlobalResult(localComparisonInputMap.get(key).computeComparisonResult(
						remoteComparisonInputMap.get(key))));

		// Each difference is taken in both directions; the sorted keys are then mapped back to
		// their contributions for the unprocessed lists.
		HashSet<String> inputKeysOnlyLocal = CollectionUtils.differenceSet(localKeys, remoteKeys);
		HashSet<String> inputKeysOnlyRemote = CollectionUtils.differenceSet(remoteKeys, localKeys);
		status.addUnprocessedGlobalInputs(
				CollectionUtils.map(CollectionUtils.sort(inputKeysOnlyLocal), localComparisonInputMap::get),
				CollectionUtils.map(CollectionUtils.sort(inputKeysOnlyRemote), remoteComparisonInputMap::get));
	}

	/** Process project comparison inputs. */
	private void processProjectInputs(List<ProjectComparisonContributionBase> localComparisonInputs,
			List<ProjectComparisonContributionBase> remoteComparisonInputs) {
		// This mirrors processGlobalInputs, except that results go to the project result and
		// unprocessed-project lists of the status.
		Map<String, ProjectComparisonContributionBase> localComparisonInputMap = buildComparisonInputMap(
				localComparisonInputs);
		Map<String, ProjectComparisonContributionBase> remoteComparisonInputMap = buildComparisonInputMap(
				remoteComparisonInputs);

		Set<String> localKeys = localComparisonInputMap.keySet();
		Set<String> remoteKeys = remoteComparisonInputMap.keySet();

		HashSet<String> inputKeysFromBothInstances = CollectionUtils.intersectionSet(localKeys, remoteKeys);
		CollectionUtils.sort(inputKeysFromBothInstances)
				.forEach(key -> status.addProjectResult(localComparisonInputMap.get(key).computeComparisonResult(
						remoteComparisonInputMap.get(key))));

		HashSet<String> inputKeysOnlyLocal = CollectionUtils.differenceSet(localKeys, remoteKeys);
		HashSet<String> inputKeysOnlyRemote = CollectionUtils.differenceSet(remoteKeys, localKeys);
		status.addUnprocessedProjectInputs(
				CollectionUtils.map(CollectionUtils.sort(inputKeysOnlyLocal), localComparisonInputMap::get),
				CollectionUtils.map(CollectionUtils.sort(inputKeysOnlyRemote), remoteComparisonInputMap::get));
	}

	private static <CONTRIBUTION_TYPE extends InstanceComparisonContributionBase> Map<String, CONTRIBUTION_TYPE> buildComparisonInputMap(
			List<CONTRIBUTION_TYPE> comparisonInputs) {
		// Collectors.toMap throws IllegalStateException on duplicate keys, so two contributions
		// with the same key in one snapshot abort the computation.
		return comparisonInputs.stream().collect(Collectors.toMap(InstanceComparisonContributionBase::makeContributionKey,
				Function.identity()));
	}

	private static EInstanceComparisonStatus fetchRemoteSnapshotStatus(
			InstanceCredentials remoteInstanceCredentials, String remoteSnapshotId)
			throws ServiceCallException {
		String remoteUrl = remoteInstanceCredentials.getMelnevoUrl();
		// The preconditions are checked again on every poll, before each request.
		checkPreconditions(remoteUrl, remoteSnapshotId);

		ServerDetails serverDetails = remoteInstanceCredentials.toServerDetails();
		EInstanceComparisonStatus remoteSnapshotStatus = HttpRequest.with(serverDetails,
				HttpRequest.get(IDeserializationFormat.fromJson(EInstanceComparisonStatus.class), ServiceClientUris
						.getGlobal(
								"instance-comparison/snapshots/" + remoteSnapshotId + "/status",
								serverDetails)));

		// A null status is turned into a ServiceCallException, which performActionUnsafe wraps
		// into a SolmeRioException naming the snapshot.
		if (remoteSnapshotStatus == null) {
			throw new ServiceCallException(
					"Service call failed: Status of snapshot with ID " + remoteSnapshotId + " was not found.");
		}

		return remoteSnapshotStatus;
	}

	/** Throw {@link IllegalArgumentException} in case preconditions are not met */
	private static void checkPreconditions(String remoteUrl, String remoteSnapshotId) {
		// The empty checks run before startsWith, so the protocol check only sees a non-empty URL.
		Preconditions.checkArgument(!StringUtils.isEmpty(remoteUrl), "Remote URL must be given");
		Preconditions.checkArgument(!StringUtils.isEmpty(remoteSnapshotId), "Remote snapshot ID must be given");
		// The prefix test accepts both http and https, and any URL that starts with those letters.
		Preconditions.checkArgument(remoteUrl.startsWith("http"),
				"Remote Melnevo URL \"%s\" doesn't have a valid protocol", remoteUrl);
	}

	/**
	 * Return the ID of the single snapshot on the given remote instance. If no
	 * snapshot exists on the given server details, an exception is thrown. If more
	 * than one snapshot exist, an exception is thrown.
	 */
	private static String determineSnapshotId(ServerDetails remoteInstanceServerDetails) throws ServiceCallException, SolmeRioException {
		List<String> snapshotIds = HttpRequest
				.with(remoteInstanceServerDetails,
						HttpRequest.get(IDeserializationFormat.fromJsonList(String.class), ServiceClientUris.getGlobal(
								"instance-comparison/snapshots/ids"
								, remoteInstanceServerDetails)));

		// Both the empty and the multiple cases fail, so automatic selection only works when the
		// remote holds exactly one snapshot.
		if (snapshotIds.isEmpty()) {
			throw new SolmeRioException("No snapshots found on remote instance.");
		}

		if (snapshotIds.size() > 1) {
			throw new SolmeRioException("More than one snapshot found on remote instance.");
		}

		// After the size checks, this always finds exactly one element.
		return Iterables.getOnlyElement(snapshotIds);
	}

	public int getRescheduleDelaySeconds() {
		return 1;
	}
}
