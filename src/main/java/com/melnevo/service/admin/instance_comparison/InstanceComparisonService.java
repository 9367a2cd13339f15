/*
 * Exposes REST endpoints under api/instance-comparison for snapshots of this instance and for
 * comparisons between a local and a remote snapshot. Each kind of record is kept in its own global
 * index, keyed by a random UUID. Creating a record stores it first and then schedules a
 * maintenance job that carries its ID, and a snapshot keeps the IDs of the comparisons linked to
 * it. On request, snapshot creation sends the same end timestamp and project patterns to a remote
 * instance and records a comparison against the remote snapshot ID it gets back. Reads, and
 * deletes of existing records, are limited to records whose options name the logged-in user.
 */
package com.melnevo.service.admin.instance_comparison;

import com.google.common.collect.Iterables;
import com.melnevo.ide.commons.client.IdeServiceClient;
import com.melnevo.index.admin.instance_comparison.EInstanceComparisonStatus;
import com.melnevo.index.admin.instance_comparison.comparison_computation.InstanceComparisonComputation;
import com.melnevo.index.admin.instance_comparison.comparison_computation.InstanceComparisonComputationIndex;
import com.melnevo.index.admin.instance_comparison.comparison_computation.InstanceComparisonComputationOptions;
import com.melnevo.index.admin.instance_comparison.comparison_computation.InstanceComparisonComputationTrigger;
import com.melnevo.index.admin.instance_comparison.snapshot_creation.InstanceComparisonSnapshotCreation;
import com.melnevo.index.admin.instance_comparison.snapshot_creation.InstanceComparisonSnapshotCreationIndex;
import com.melnevo.index.admin.instance_comparison.snapshot_creation.InstanceComparisonSnapshotCreationOptions;
import com.melnevo.index.admin.instance_comparison.snapshot_creation.InstanceComparisonSnapshotCreationTrigger;
import com.melnevo.index.admin.instance_import.InstanceCredentials;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.http.Consts;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.run.SchedulerCommunicator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.authentication.AccessKeyIndex;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.XmlSerializationUtils;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClient;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Creates snapshots of this instance and compares them with snapshots of a remote instance. */
@Path("api/instance-comparison")
public class InstanceComparisonService extends ApiBase {

	/**
	 * Returns the list of all available snapshots created by the logged-in user.
	 */
	@GET
	@Path("/snapshots")
	@Operation(summary = "Get all snapshots", description = "Returns the list of all available snapshots created by "
			+ "the logged-in user.", tags = { "Instance Comparison" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.TEXT_XML, MediaType.APPLICATION_XML })
	public List<InstanceComparisonSnapshotCreation> getAllSnapshots() throws StorageException {
		InstanceComparisonSnapshotCreationIndex snapshotIndex =
				openGlobalIndex(InstanceComparisonSnapshotCreationIndex.class, null);
		// Every user's snapshots are loaded and then filtered in memory, so the work grows with
		// the total number of stored snapshots, not just the caller's.
		PairList<String, InstanceComparisonSnapshotCreation> allSnapshots = snapshotIndex.getAllEntries();
		String username = getUser().getUsername();
		// Ownership is an exact match on the username stored in the snapshot options at creation,
		// so snapshots created by other users never appear in this list.
		List<InstanceComparisonSnapshotCreation> snapshotsOfThisUser =
				CollectionUtils.filter(allSnapshots.extractSecondList(),
						(InstanceComparisonSnapshotCreation snapshot) -> snapshot.getOptions().getUsername().equals(username));
		// The reversed comparator puts the newest first. For example, createdOn values 100, 300
		// and 200 come back ordered 300, 200, 100.
		return CollectionUtils.sort(snapshotsOfThisUser, Comparator.comparingLong(InstanceComparisonSnapshotCreation::getCreatedOn).reversed());
	}

	/**
	 * Returns the list of all available comparisons created by the logged-in user.
	 */
	@GET
	@Path("/comparisons")
	@Operation(summary = "Get all comparisons", description = "Returns the list of all available comparisons created by "
			+ "the logged-in user.", tags = { "Instance Comparison" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.TEXT_XML, MediaType.APPLICATION_XML })
	public List<InstanceComparisonComputation> getAllComparisons() throws StorageException {
		InstanceComparisonComputationIndex comparisonIndex =
				openGlobalIndex(InstanceComparisonComputationIndex.class, null);
		PairList<String, InstanceComparisonComputation> allComparisons = comparisonIndex.getAllEntries();
		// Filtering by owner and sorting newest first are shared with getAssociatedComparisons
		// through filterAndSortComparisons, so both endpoints order results the same way.
		return filterAndSortComparisons(allComparisons.extractSecondList());
	}

	/**
	 * Returns the list of IDs of all available snapshots created by the logged-in user.
	 */
	@GET
	@Path("/snapshots/ids")
	@Operation(summary = "Get snapshot IDs", description = "Returns the list of IDs of all available snapshots created by "
			+ "the logged-in user. ", tags = { "Instance Comparison" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.TEXT_XML, MediaType.APPLICATION_XML })
	public List<String> getAllSnapshotIds() throws StorageException {
		// Built on getAllSnapshots, so the IDs keep its owner filter and newest-first order.
		return CollectionUtils.map(getAllSnapshots(), InstanceComparisonSnapshotCreation::getId);
	}

	/**
	 * Returns the list of IDs of all available comparisons created by the logged-in user.
	 */
	@GET
	@Path("/comparisons/ids")
	@Operation(summary = "Get comparison IDs", description = "Returns the list of IDs of all available comparisons "
			+ "created by the logged-in user.", tags = { "Instance Comparison" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.TEXT_XML, MediaType.APPLICATION_XML })
	public List<String> getAllComparisonIds() throws StorageException {
		// Built on getAllComparisons, so the IDs keep its owner filter and newest-first order.
		return CollectionUtils.map(getAllComparisons(), InstanceComparisonComputation::getId);
	}

	/**
	 * Returns a single snapshot identified by the given ID or ID prefix.
	 */
	@GET
	@Path("/snapshots/{id}")
	@Operation(summary = "Get a snapshot", description = "Returns a single snapshot identified by the given ID or ID "
			+ "prefix. The ID (prefix) must not be empty, but can be as short as one character, as long as it "
			+ "unambiguously identifies the snapshot to be returned. Only snapshots created by the logged-in user "
			+ "are considered for this operation.", tags = { "Instance Comparison" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.TEXT_XML, MediaType.APPLICATION_XML })
	public InstanceComparisonSnapshotCreation getSnapshot(
			@Parameter(description = "The ID of the snapshot to get. May be an incomplete prefix, "
					+ "as long as it is unambiguous.") @PathParam("id") String snapshotId) throws StorageException {
		InstanceComparisonSnapshotCreationIndex snapshotIndex =
				openGlobalIndex(InstanceComparisonSnapshotCreationIndex.class, null);
		// Index keys are the full snapshot IDs given to writeSnapshot, so a key-prefix match here
		// amounts to an ID-prefix match.
		PairList<String, InstanceComparisonSnapshotCreation> snapshotMatches =
				snapshotIndex.getEntriesStartingWith(snapshotId);
		String username = getUser().getUsername();
		// The owner filter runs before the ambiguity check. If the caller owns "a1…" and another
		// user owns "a2…", the prefix "a" still resolves to the caller's single snapshot instead
		// of failing as ambiguous.
		List<InstanceComparisonSnapshotCreation> snapshotsOfThisUser =
				CollectionUtils.filter(snapshotMatches.extractSecondList(),
						(InstanceComparisonSnapshotCreation snapshot) -> snapshot.getOptions().getUsername().equals(username));
		// With no match after filtering, the response is 404, whether no key starts with the
		// prefix or only other users' snapshots do.
		if (snapshotsOfThisUser.isEmpty()) {
			throw new NotFoundException("Snapshot with ID " + snapshotId + " was not found.");
		}
		if (snapshotsOfThisUser.size() > 1) {
			throw new BadRequestException("More than one snapshot with ID prefix " + snapshotId + " found.");
		}
		// getOnlyElement cannot fail here, because the two checks above leave exactly one element.
		return Iterables.getOnlyElement(snapshotsOfThisUser);
	}

	/**
	 * Returns a single comparison identified by the given ID or ID prefix.
	 */
	@GET
	@Path("/comparisons/{id}")
	@Operation(summary = "Get a comparison", description = "Returns a single comparison identified by the given ID or "
			+ "ID prefix. The ID (prefix) must not be empty, but can be as short as one character, as long as it "
			+ "unambiguously identifies the comparison to be returned. Only comparisons created by the logged-in user "
			+ "are considered for this operation.", tags = { "Instance Comparison" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.TEXT_XML, MediaType.APPLICATION_XML })
	public InstanceComparisonComputation getComparison(
			@Parameter(description = "The ID of the snapshot to get. May be an incomplete prefix, "
					+ "as long as it is unambiguous.") @PathParam("id") String comparisonId) throws StorageException {
		InstanceComparisonComputationIndex comparisonIndex =
				openGlobalIndex(InstanceComparisonComputationIndex.class, null);
		// Resolution works the same way as getSnapshot. Keys are the comparison IDs, and the owner
		// filter is applied before counting matches.
		PairList<String, InstanceComparisonComputation> comparisonMatches =
				comparisonIndex.getEntriesStartingWith(comparisonId);
		String username = getUser().getUsername();
		List<InstanceComparisonComputation> comparisonsOfThisUser =
				CollectionUtils.filter(comparisonMatches.extractSecondList(),
						(InstanceComparisonComputation comparison) -> comparison.getOptions().getUsername().equals(username));
		// Zero owned matches give 404 and more than one give 400, so the caller must lengthen an
		// ambiguous prefix.
		if (comparisonsOfThisUser.isEmpty()) {
			throw new NotFoundException("Comparison with ID " + comparisonId + " was not found.");
		}
		if (comparisonsOfThisUser.size() > 1) {
			throw new BadRequestException("More than one comparison with ID prefix " + comparisonId + " found.");
		}
		return Iterables.getOnlyElement(comparisonsOfThisUser);
	}

	/**
	 * Returns the status of a single snapshot identified by the given ID or ID prefix.
	 */
	@GET
	@Path("/snapshots/{id}/status")
	@Operation(summary = "Get a snapshot status", description = "Returns the status (IN_PROGRESS, SUCCESS or FAILURE)"
			+" of a single status identified by the given ID or ID prefix. The ID (prefix) must not be empty, but can "
			+ "be as short as one character, as long as it unambiguously identifies a status. Only snapshots "
			+ "created by the logged-in user are considered for this operation.", tags = { "Instance Comparison" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.TEXT_XML, MediaType.APPLICATION_XML })
	public EInstanceComparisonStatus getSnapshotStatus(
			@Parameter(description = "The ID of the snapshot. May be an incomplete prefix, "
					+ "as long as it is unambiguous.") @PathParam("id") String snapshotId) throws StorageException {
		// Resolving through getSnapshot means the prefix rules, the owner filter and the 404 and
		// 400 responses all apply before the status is read.
		return getSnapshot(snapshotId).getStatus();
	}

	/**
	 * Returns the status of a single comparison identified by the given ID or ID prefix.
	 */
	@GET
	@Path("/comparisons/{id}/status")
	@Operation(summary = "Get a comparison status", description = "Returns the status (IN_PROGRESS, SUCCESS or FAILURE)"
			+" of a single comparison identified by the given ID or ID prefix. The ID (prefix) must not be empty, "
			+ "but can be as short as one character, as long as it unambiguously identifies a comparison. "
			+ "Only comparisons created by the logged-in user are considered for this operation.",
			tags = { "Instance Comparison" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.TEXT_XML, MediaType.APPLICATION_XML })
	public EInstanceComparisonStatus getComparisonStatus(
			@Parameter(description = "The ID of the comparison. May be an incomplete prefix, "
					+ "as long as it is unambiguous.") @PathParam("id") String comparisonId) throws StorageException {
		// Resolving through getComparison means the prefix rules, the owner filter and the 404 and
		// 400 responses all apply before the status is read.
		return getComparison(comparisonId).getStatus();
	}

	/**
	 * Returns the associated comparisons of a single snapshot identified by the given ID or ID prefix.
	 */
	@GET
	@Path("/snapshots/{id}/comparisons")
	@Operation(summary = "Get associated comparisons", description = "Returns the associated comparisons of a single "
			+ "snapshot identified by the given ID or ID prefix. The ID (prefix) must not be empty, but can be as "
			+ "short as one character, as long as it unambiguously identifies a snapshot. Only snapshots created by "
			+ "the logged-in user are considered for this operation.", tags = { "Instance Comparison" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.TEXT_XML, MediaType.APPLICATION_XML })
	public List<InstanceComparisonComputation> getAssociatedComparisons(
			@Parameter(description = "The ID of the snapshot. May be an incomplete prefix, "
					+ "as long as it is unambiguous.") @PathParam("id") String snapshotId) throws StorageException {
		// Only IDs whose comparisons still exist in the index are passed on. The loaded
		// comparisons are then filtered by owner again and sorted newest first, regardless of the
		// order stored in the snapshot.
		List<String> associatedComparisonIds = getAssociatedComparisonIds(snapshotId);
		InstanceComparisonComputationIndex comparisonIndex =
				openGlobalIndex(InstanceComparisonComputationIndex.class, null);
		return filterAndSortComparisons(comparisonIndex.getValues(associatedComparisonIds));
	}

	/**
	 * Returns the associated comparisons' IDs of a single snapshot identified by the given ID or ID prefix.
	 */
	@GET
	@Path("/snapshots/{id}/comparisons/ids")
	@Operation(summary = "Get associated comparison IDs", description = "Returns the IDs of the associated comparisons "
			+ "of a single snapshot identified by the given ID or ID prefix. "
			+ "The ID (prefix) must not be empty, but can be as short as one character, "
			+ "as long as it unambiguously identifies a snapshot. "
			+ "Only snapshots created by the logged-in user are considered for this operation.",
			tags = { "Instance Comparison" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.TEXT_XML, MediaType.APPLICATION_XML })
	public List<String> getAssociatedComparisonIds(
			@Parameter(description = "The ID of the snapshot. May be an incomplete prefix, "
					+ "as long as it is unambiguous.") @PathParam("id") String snapshotId) throws StorageException {
		InstanceComparisonComputationIndex comparisonIndex =
				openGlobalIndex(InstanceComparisonComputationIndex.class, null);
		List<String> existingComparisonIds = new ArrayList<>();
		// The snapshot's list of comparison IDs is not updated when a comparison is removed
		// through deleteComparison, so it can hold IDs whose records are gone.
		for (String comparisonId : getSnapshot(snapshotId).getAssociatedComparisonComputationIds()) {
			// One index lookup is made per stored ID. IDs with no record are skipped, and the
			// remaining IDs keep the snapshot's stored order.
			if (comparisonIndex.getValue(comparisonId) != null) {
				existingComparisonIds.add(comparisonId);
			}
		}
		return existingComparisonIds;
	}

	/**
	 * Triggers creation of a snapshot of this instance and returns the ID of the created snapshot.
	 */
	@POST
	@Path("/snapshots")
	@Operation(summary = "Create snapshot", description = "Triggers creation of a snapshot of this instance and returns "
			+ "the ID of the created snapshot. Additionally, a remote snapshot with the same parameters can be created "
			+ "and a comparison between the two scheduled.", tags = { "Instance Comparison" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.TEXT_XML, MediaType.APPLICATION_XML })
	public String createSnapshot(@Parameter(description = "The timestamp used to determine when to cut off comparison. "
			+ "Useful when one instance has an ongoing analysis, and the other does not.") @FormParam("end-timestamp") String endTimestampString,
								 @Parameter(description = "Optional regex pattern to specify which projects should "
			+ "be included in the snapshot. "
			+ "If a project has an alias, that will be used instead of its name.") @FormParam(
			"project-inclusion-pattern") String projectInclusionPattern,
								 @Parameter(description = "Optional regex pattern to specify which projects should "
			+ "be excluded from the snapshot. If a project has an alias, that will be used instead of its name.") @FormParam("project-exclusion-pattern") String projectExclusionPattern,
								 @Parameter(description = "Whether to schedule a comparison with a remote instance "
			+ "that uses the same parameters.") @FormParam("schedule-remote-comparison") String shouldScheduleRemoteComparison,
								 @Parameter(description = "URL of the remote instance") @FormParam(
										 "remote-url") String remoteUrl, @Parameter(description =
			"User name for the remote instance. May be empty, in this case locally logged in user is assumed.") @FormParam("remote-user") String remoteUserName, @Parameter(description =
			"Access token for the remote instance. May be empty, in this case access token of locally logged in user is assumed.") @FormParam("remote-access-token") String remoteAccessToken) throws BadRequestException, SolmeRioException {
		// The random UUID becomes both the snapshot's ID and its index key, and it is the value
		// that prefix lookups match against.
		String snapshotId = UUID.randomUUID().toString();
		// Without an end-timestamp parameter, the cutoff is the current time in milliseconds. A
		// supplied value must be a decimal long, or Long.parseLong throws NumberFormatException.
		long endTimestamp = System.currentTimeMillis();
		if (!StringUtils.isEmpty(endTimestampString)) {
			endTimestamp = Long.parseLong(endTimestampString);
		}
		// The options capture the requesting user and the projects visible to that user at request
		// time. The inclusion and exclusion patterns are passed as received and may be null.
		InstanceComparisonSnapshotCreationOptions options =
				new InstanceComparisonSnapshotCreationOptions(getUser().getUsername(),
						getPermissions().getVisibleProjectsIdsOrAliases(), projectInclusionPattern,
						projectExclusionPattern, endTimestamp);
		InstanceComparisonSnapshotCreation snapshot =
				new InstanceComparisonSnapshotCreation(snapshotId, options, getInstanceName());
		// The record is stored before the job is scheduled, so it already exists under the ID the
		// job is handed.
		writeSnapshot(snapshotId, snapshot);
		scheduleInstanceComparisonSnapshotCreationTrigger(snapshotId);
		// Only the exact form value "on" turns on the remote step. Any other value, such as
		// "true", skips it.
		if (!StringUtils.isEmpty(shouldScheduleRemoteComparison) && shouldScheduleRemoteComparison.equals("on")) {
			// This step runs after the local snapshot is stored and scheduled. If the remote
			// request then fails with 400, the local snapshot stays in place.
			requestRemoteComparison(snapshotId, options,
					getRemoteInstanceCredentials(remoteUrl, remoteUserName, remoteAccessToken));
		}
		// The response is the local snapshot ID. A remote snapshot ID, if one was created, is only
		// recorded in the comparison's options.
		return snapshotId;
	}

	/**
	 * Triggers computation of the comparison between two snapshots and returns the ID of the new comparison.
	 */
	@POST
	@Path("/comparisons")
	@Operation(summary = "Trigger comparison computation", description = "Triggers computation of the comparison "
			+ "between two snapshots and returns the ID of the new comparison. One of the snapshots is stored "
			+ "locally, the other fetched from a remote instance.", tags = { "Instance Comparison" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.TEXT_XML, MediaType.APPLICATION_XML })
	public String createComparison(@Parameter(description = "The ID of the local snapshot.") @FormParam("local-snapshot-id") String localSnapshotId,
								   @Parameter(description = "The ID of the remote snapshot. May be empty or an "
			+ "incomplete prefix, as long as exactly one remote snapshot is uniquely identified.") @FormParam(
			"remote-snapshot-id") String remoteSnapshotId, @Parameter(description = "URL of the remote instance") @FormParam(
			"remote-url") String remoteUrl, @Parameter(description =
			"User name for the remote instance. May be empty, in this case locally logged in user is assumed.") @FormParam("remote-user") String remoteUserName, @Parameter(description =
			"Access token for the remote instance. May be empty, in this case access token of locally logged in user is assumed.") @FormParam("remote-access-token") String remoteAccessToken) throws SolmeRioException {
		// Credentials are resolved before anything is stored, so missing or inconsistent
		// credential parameters are rejected with 400 and create no record.
		return createComparison(localSnapshotId, remoteSnapshotId,
				getRemoteInstanceCredentials(remoteUrl, remoteUserName, remoteAccessToken));
	}

	/**
	 * Shared by the comparison endpoint and requestRemoteComparison. The comparison is written,
	 * then linked to the local snapshot, then scheduled.
	 */
	private String createComparison(String localSnapshotId, String remoteSnapshotId,
									InstanceCredentials remoteInstanceCredentials) throws StorageException {
		String comparisonId = UUID.randomUUID().toString();
		InstanceComparisonComputation comparison =
				new InstanceComparisonComputation(comparisonId,
						new InstanceComparisonComputationOptions(remoteInstanceCredentials, localSnapshotId,
								remoteSnapshotId, getUser().getUsername()));
		writeComparison(comparisonId, comparison);
		// If no local snapshot has this exact ID, a StorageException is thrown here. The
		// comparison written on the line above stays in the index, and no job is scheduled for it.
		addComparisonComputationIdToSnapshot(localSnapshotId, comparisonId);
		// Scheduling comes last, so the job only starts once the comparison record exists and is
		// linked to its snapshot.
		scheduleInstanceComparisonComputationTrigger(comparisonId);
		return comparisonId;
	}

	/**
	 * Deletes the given snapshot and all associated comparisons permanently.
	 */
	@DELETE
	@Path("/snapshots/{id}")
	@Operation(summary = "Delete snapshot", description = "Permanently deletes the given snapshot "
			+ "and all associated comparisons.", tags = { "Instance Comparison" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void deleteSnapshot(@Parameter(description =
			"The ID of the snapshot to delete.") @PathParam("id") String snapshotId) throws BadRequestException, SolmeRioException {
		InstanceComparisonSnapshotCreationIndex snapshotIndex =
				openGlobalIndex(InstanceComparisonSnapshotCreationIndex.class, null);
		// Deletion looks up the exact ID, unlike the prefix lookup in getSnapshot, so a shortened
		// ID is reported as not found.
		InstanceComparisonSnapshotCreation snapshot = snapshotIndex.getValue(snapshotId);
		// A missing snapshot and a snapshot owned by another user produce the same 404 with the
		// same message.
		if (snapshot == null || !snapshot.getOptions().getUsername().equals(getUser().getUsername())) {
			throw new NotFoundException("Snapshot with ID " + snapshotId + " was not found.");
		}
		InstanceComparisonComputationIndex comparisonIndex =
				openGlobalIndex(InstanceComparisonComputationIndex.class, null);
		// The linked comparisons are removed before the snapshot. If a removal throws, the
		// snapshot and its list of comparison IDs are still stored.
		for (String comparisonId : snapshot.getAssociatedComparisonComputationIds()) {
			comparisonIndex.removeValue(comparisonId);
		}
		snapshotIndex.removeValue(snapshotId);
	}

	/**
	 * Deletes the given comparison permanently.
	 */
	@DELETE
	@Path("/comparisons/{id}")
	@Operation(summary = "Delete comparison", description = "Permanently deletes the given comparison.",
			tags = { "Instance Comparison" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void deleteComparison(@Parameter(description =
			"The ID of the comparison to delete.") @PathParam("id") String comparisonId) throws SolmeRioException {
		InstanceComparisonComputationIndex comparisonIndex = openGlobalIndex(InstanceComparisonComputationIndex.class, null);
		// The lookup uses the exact ID; no prefix resolution is done here.
		InstanceComparisonComputation comparison = comparisonIndex.getValue(comparisonId);
		// The owner check applies only when a comparison exists under the ID. For an unknown ID,
		// no exception is raised and the removal below is still called.
		if (comparison != null && !comparison.getOptions().getUsername().equals(getUser().getUsername())) {
			throw new NotFoundException("Comparison with ID " + comparisonId + " was not found.");
		}
		// The ID is not removed from the local snapshot's list of linked comparisons.
		// getAssociatedComparisonIds skips it later because its record is gone.
		comparisonIndex.removeValue(comparisonId);
	}

	private String getInstanceName() {
		// This name is stored in each new snapshot, alongside its ID and options.
		return getServiceInfo().getServerConfiguration().getInstanceName();
	}

	private InstanceCredentials getRemoteInstanceCredentials(String remoteUrl, String remoteUserName,
															 String remoteAccessToken) throws StorageException {
		// A username without a token is rejected. Cases are: username and token both given, both
		// used; only a token, local username plus that token; only a username, 400; neither, local
		// username plus local token.
		if (!StringUtils.isEmpty(remoteUserName) && StringUtils.isEmpty(remoteAccessToken)) {
			throw new BadRequestException(
					"Illegal configuration: If remote user name is supplied explicitly, access token must be supplied as well.");
		}
		if (StringUtils.isEmpty(remoteUserName)) {
			String localUserName = getUser().getUsername();
			remoteUserName = localUserName;
		}
		// Because of the check above, this branch is reached only when the remote username was
		// also empty, so the token lookup and the error message always concern the local user.
		if (StringUtils.isEmpty(remoteAccessToken)) {
			// The access key index is looked up by the local username. An empty or absent entry
			// leads to the 400 below.
			AccessKeyIndex accessKeyIndex = openGlobalIndex(AccessKeyIndex.class, null);
			String localAccessToken = accessKeyIndex.getValue(getUser().getUsername());
			if (StringUtils.isEmpty(localAccessToken)) {
				throw new BadRequestException("No remote access token given, and could not read local access token. "
						+ "Does user \"" + remoteUserName + "\" have one?");
			}
			remoteAccessToken = localAccessToken;
		}
		return new InstanceCredentials(remoteUrl, remoteUserName, remoteAccessToken);
	}

	private void requestRemoteComparison(String localSnapshotId, InstanceComparisonSnapshotCreationOptions options,
										 InstanceCredentials remoteInstanceCredentials) throws BadRequestException {
		String melnevoUrl = remoteInstanceCredentials.getMelnevoUrl();
		// Any URL beginning with "http" passes, which covers both http and https. A URL without a
		// scheme fails with 400 before any connection is tried.
		if (!melnevoUrl.startsWith("http")) {
			throw new BadRequestException("Remote Melnevo URL " + melnevoUrl + " doesn't have a valid protocol");
		}
		try {
			// Reachability is checked before any request is sent. A ServiceCallException becomes a
			// 400 naming the URL, and no comparison is recorded.
			IdeServiceClient.canConnect(remoteInstanceCredentials.toServerDetails());
		} catch (ServiceCallException e) {
			throw new BadRequestException("Remote Melnevo instance not reachable under URL " + melnevoUrl);
		}
		List<NameValuePair> params = new ArrayList<>();
		// The remote receives the same cutoff as the local snapshot, so both snapshots use the
		// same end time.
		params.add(new BasicNameValuePair("end-timestamp", "" + options.getEndTimestamp()));
		// The patterns are sent only when they are non-null. An empty-string pattern is still sent
		// as an empty value.
		Optional.ofNullable(options.getProjectInclusionPattern()).ifPresent(option -> params.add(new BasicNameValuePair("project-inclusion-pattern", option)));
		Optional.ofNullable(options.getProjectExclusionPattern()).ifPresent(option -> params.add(new BasicNameValuePair("project-exclusion-pattern", option)));
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, Consts.UTF_8);
		try {
			// The legacy check runs inside the try, so its ServiceCallException or IOException is
			// also turned into 400 by the catch below.
			if (InstanceComparisonComputationTrigger.isLegacyInstance(remoteInstanceCredentials)) {
				// legacy instances get a random remote snapshot ID instead of a requested remote snapshot
				createComparison(localSnapshotId, "legacy-" + UUID.randomUUID().toString(),
						remoteInstanceCredentials);
			} else {
				// The request goes to the same path as createSnapshot. On a remote running this
				// service, the remote snapshot's user and visible projects come from the user in
				// the credentials, and the response body is the remote snapshot ID as XML.
				String remoteSnapshotId =
						XmlSerializationUtils.deserializeFromXML(
								new ServiceClient().postMultiPartEntity("api/instance-comparison/snapshots", entity,
										remoteInstanceCredentials.toServerDetails()), String.class);
				// This BadRequestException is not one of the caught types, so it propagates as it
				// is rather than being wrapped by the catch below.
				if (StringUtils.isEmpty(remoteSnapshotId)) {
					throw new BadRequestException("Error during request of remote snapshot creation");
				}
				// Once a remote snapshot ID is received, the comparison is stored, linked to the
				// local snapshot and scheduled through the shared overload.
				createComparison(localSnapshotId, remoteSnapshotId, remoteInstanceCredentials);
			}
		} catch (ServiceCallException | SolmeRioException | IOException e) {
			// The listed failures all become 400 with the cause attached, so the caller sees one
			// message for a failure at any point of the remote request.
			throw new BadRequestException("Error during request of remote snapshot creation", e);
		}
	}

	private void writeSnapshot(String id, InstanceComparisonSnapshotCreation snapshot) throws StorageException {
		// setValue stores under the given key, and the key is the ID that prefix lookups and exact
		// lookups use later.
		openGlobalIndex(InstanceComparisonSnapshotCreationIndex.class, null).setValue(id, snapshot);
	}

	private void writeComparison(String id, InstanceComparisonComputation comparison) throws StorageException {
		// setValue stores under the given key, and the key is the comparison ID used by the
		// lookups and by the snapshot's list of linked comparisons.
		openGlobalIndex(InstanceComparisonComputationIndex.class, null).setValue(id, comparison);
	}

	private void scheduleInstanceComparisonSnapshotCreationTrigger(String snapshotId) {
		// The descriptor names the snapshot trigger class and carries the snapshot ID, with a
		// human-readable reason that repeats the ID. It is sent through the service's message
		// broker.
		SchedulerCommunicator.scheduleExternalJob(getServiceInfo().getMessageBroker(),
				new JobDescriptor("##maintenance##",
						InstanceComparisonSnapshotCreationTrigger.class, null, snapshotId,
						"Scheduled due to snapshot creation request '" + snapshotId + "'."));
	}

	private void scheduleInstanceComparisonComputationTrigger(String comparisonId) {
		// Same scheme as for snapshots, but with the computation trigger class and the comparison
		// ID.
		SchedulerCommunicator.scheduleExternalJob(getServiceInfo().getMessageBroker(),
				new JobDescriptor("##maintenance##",
						InstanceComparisonComputationTrigger.class, null, comparisonId,
						"Scheduled due to instance comparison request '" + comparisonId + "'."));
	}

	private void addComparisonComputationIdToSnapshot(String localSnapshotId, String comparisonId) throws StorageException {
		InstanceComparisonSnapshotCreationIndex snapshotIndex =
				openGlobalIndex(InstanceComparisonSnapshotCreationIndex.class, null);
		// The snapshot is read, changed and written back as a whole, so the updated list of linked
		// comparisons is kept only after setValue below.
		InstanceComparisonSnapshotCreation snapshot = snapshotIndex.getValue(localSnapshotId);
		if (snapshot == null) {
			// A missing snapshot is reported as a StorageException with no cause. createComparison
			// passes it on before scheduling the job.
			throw new StorageException("Did not find local snapshot for given ID " + localSnapshotId, null);
		} else {
			snapshot.addAssociatedComparisonComputationId(comparisonId);
			snapshotIndex.setValue(localSnapshotId, snapshot);
		}
	}

	private List<InstanceComparisonComputation> filterAndSortComparisons(List<InstanceComparisonComputation> comparisons) {
		// The username is read once and reused for every element the filter checks.
		String username = getUser().getUsername();
		List<InstanceComparisonComputation> comparisonsOfThisUser =
				CollectionUtils.filter(comparisons,
						(InstanceComparisonComputation comparison) -> comparison.getOptions().getUsername().equals(username));
		// The result is sorted newest first by createdOn, the same order getAllSnapshots uses for
		// snapshots.
		return CollectionUtils.sort(comparisonsOfThisUser, Comparator.comparingLong(InstanceComparisonComputation::getCreatedOn).reversed());
	}
}
