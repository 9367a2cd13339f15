/*
 * Serves reads and edits of the finding blacklist for one project, keyed by finding ID. Each
 * request checks read permission, opens the blacklist and tracked-findings indexes into instance
 * fields that every later helper reads, then dispatches on the target and HTTP method. Edits never
 * write the blacklist index directly: PUT and DELETE turn the IDs into added or removed events,
 * store them as one commit in the blacklist staging index under a timestamp not yet used for that
 * branch, and then trigger the change retriever. Timestamp choice and storing run under a shared
 * lock so concurrent edits get distinct commits.
 */
package com.melnevo.service.findings;

import com.melnevo.index.blacklisting.FindingBlacklistChangeRetriever;
import com.melnevo.index.blacklisting.FindingBlacklistCommit;
import com.melnevo.index.blacklisting.FindingBlacklistEvent;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistStagingIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.index.run.SchedulerCommunicator;
import org.solmerio.engine.index.run.progress.AnalysisState;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Service for managing blacklisted findings. */
@ASolmeRioService(id = "finding-blacklist", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Allows to manage (i.e. CRUD)" + " blacklisted findings by ID.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "String[], a list of elements or one" + " element", description = "If this service is called without arguments, the names of all available elements are returned."
				+ " In case the boolean parameter detail is set, all elements are returned."
				+ "If the service is followed by a slash and the element name, the named"
				+ " element is returned."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.DELETE, returnValue = "The string 'success'.", description = "Deletes the element provided as parameter after a slash."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "The string 'success'.", description = "Updates the element provided as parameter after a slash. The"
				+ " new element must be provided in the body of the method call. If the"
				+ " element with the name did not yet exist, if will be created.") })
public class FindingBlacklistService extends SolmeRioServiceBase {

	/** The index */
	private FindingBlacklistIndex blacklistIndex;

	/** The findings per id index. */
	private TrackedFindingsByIdIndex trackedFindingsByIdIndex;

	/** Value marking an invalid timestamp. */
	private static final int INVALID_TIMESTAMP = -1;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Read permission is required for every method; PUT and DELETE additionally check
		// per-finding edit permissions further down.
		getPermissions().checkReadCurrentProject();
		// Must run before any helper below, since they read the blacklistIndex and
		// trackedFindingsByIdIndex fields this sets.
		openIndexes(query);

		String target = query.getTarget();
		// A missing or empty target means a listing request, which is only valid for GET.
		if (StringUtils.isEmpty(target)) {
			return processGetAllQuery(query);
		}

		// A target such as "/a , b,c" loses its leading slash and is split on commas with
		// surrounding whitespace, giving ["a", "b", "c"].
		String[] findingIds = StringUtils.stripPrefix(target, "/").split("\\s*,\\s*");
		switch (query.getMethod()) {
		case GET:
			// GET looks up a single entry, so "a,b" (length 2) is refused.
			if (findingIds.length != 1) {
				throw new BadRequestException("Expecting exactly one finding ID as target");
			}
			// When the ID has no blacklist entry, getBlacklistInfo yields null and that null is
			// what gets serialized.
			return serializeObjectToHttp(getBlacklistInfo(findingIds[0]), query);

		case PUT:
			// Permissions are checked before any event is built, so a refused user causes no
			// write; unknown IDs are skipped here and refused in blacklistFindings.
			checkEditBlacklistPermissions(findingIds);
			blacklistFindings(findingIds, query);
			return createSuccessResult();
		case DELETE:
			// Same check as for PUT, applied to the findings being removed from the blacklist.
			checkEditBlacklistPermissions(findingIds);
			unblacklistFindings(findingIds, query);
			return createSuccessResult();
		default:
			throw new MethodNotSupportedException(query);
		}

	}

	/** Processes queries without path. */
	private HttpResult processGetAllQuery(HttpQuery query) throws ServiceException, StorageException,
			MethodNotSupportedException {
		// Listing has no write form, so PUT or DELETE without a target ID is refused.
		if (query.getMethod() != EHttpMethod.GET) {
			throw new MethodNotSupportedException(query);
		}
		getPermissions().checkReadCurrentProject();
		// The boolean detail parameter selects full blacklist infos instead of just the IDs.
		if (query.getBooleanParameter("detail")) {
			return serializeObjectToHttp(getAllBlacklistedFindings(), query);
		}
		return serializeObjectToHttp(getAllBlacklistedFindingIds(), query);
	}

	/** Initializes (opens) the request's storages */
	private void openIndexes(HttpQuery query) throws StorageException, BadRequestException {
		// Both indexes use the history option taken from the query, so lookups and validation see
		// the state that option selects.
		blacklistIndex = openProjectIndex(FindingBlacklistIndex.class, determineHistoryOption(query));
		trackedFindingsByIdIndex = openProjectIndex(TrackedFindingsByIdIndex.class, determineHistoryOption(query));
	}

	/** Retrieves a specific blacklist info. */
	private FindingBlacklistInfo getBlacklistInfo(String elementName) throws StorageException {
		FindingBlacklistInfo info = blacklistIndex.getValue(elementName);
		if (info == null) {
			return null;
		}
		// Returns the stored info wrapped together with a user alias lookup over the global
		// storage system.
		return new UserResolvedFindingBlacklistInfo(info, UserAliasLookup.createInstance(getGlobalStorageSystem()));
	}

	/** Retrieves all blacklisted finding ids. */
	private String[] getAllBlacklistedFindingIds() throws StorageException {
		// IDs come from the first element of each index entry pair.
		return blacklistIndex.getAllEntries().extractFirstList().toArray(new String[0]);
	}

	/** Retrieves all blacklisted findings. */
	private FindingBlacklistInfo[] getAllBlacklistedFindings() throws StorageException {
		// Infos come from the second element of each entry pair, a separate read from the ID
		// listing.
		return blacklistIndex.getAllEntries().extractSecondList().toArray(new FindingBlacklistInfo[0]);
	}

	/** See {@link FindingBlacklistEvent#createRemovedEvent(String, String, String)}. */
	private void unblacklistFindings(String[] findingIds, HttpQuery query) throws StorageException, BadRequestException {
		List<FindingBlacklistEvent> blacklistEvents = new ArrayList<>();
		for (String findingId : findingIds) {
			// Every ID is validated before the commit is created, so one unknown ID rejects the
			// whole request and nothing is stored.
			if (trackedFindingsByIdIndex.getValue(findingId) == null) {
				throw new BadRequestException("Unknown finding ID: " + findingId);
			}
			// Each event records the current user's name and the uniform path of the finding's
			// location.
			blacklistEvents.add(FindingBlacklistEvent.createRemovedEvent(findingId, getUser().getUsername(),
					getFindingPath(findingId)));
		}

		createBlackListCommitAndSchedule(query, blacklistEvents);
	}

	/** See {@link FindingBlacklistEvent#createAddedEvent}. */
	private void blacklistFindings(String[] findingIds, HttpQuery query) throws StorageException, ServiceException {
		// The request body holds one blacklist info that is applied to all given IDs.
		FindingBlacklistInfo blacklistInfo = parseObjectFromHttpWithNullCheck(query, FindingBlacklistInfo.class);
		blacklistInfo = FindingBlacklistInfo.ensureBlacklistTypeSet(blacklistInfo);

		List<FindingBlacklistEvent> blacklistEvents = new ArrayList<>();
		for (String findingId : findingIds) {
			if (trackedFindingsByIdIndex.getValue(findingId) == null) {
				throw new BadRequestException("Unknown finding ID: " + findingId);
			}

			// The shared body info is cloned per ID so each added event carries its own finding
			// ID.
			blacklistEvents.add(FindingBlacklistEvent.createAddedEvent(findingId,
					blacklistInfo.cloneWithNewFindingId(findingId), getUser().getUsername(),
					getFindingPath(findingId)));
		}

		createBlackListCommitAndSchedule(query, blacklistEvents);
	}

	/** Creates a commit and schedules the retriever. */
	private void createBlackListCommitAndSchedule(HttpQuery query, List<FindingBlacklistEvent> blacklistEvents)
			throws BadRequestException, StorageException {
		String branchName = getBranchName(query);
		// A branch without any known commit cannot be blacklisted on, so the request fails before
		// the lock is taken.
		Optional<ParentedCommitDescriptor> latestCommit = openCommitDescriptorIndex()
				.getLatestCommitForBranch(branchName);
		if (!latestCommit.isPresent()) {
			throw new BadRequestException("Performing blacklisting on unknown branch: " + branchName);
		}

		// The lock name is the class's simple name, so edits from all requests serialize;
		// otherwise two requests could pick the same unused timestamp and both write that commit.
		Lock lock = getServiceInfo().getLockProvider().obtainLock(FindingBlacklistService.class.getSimpleName());
		lock.lock();
		try {
			// Computed inside the lock so the free-timestamp search and the store happen without
			// another edit in between.
			long timestamp = determineTimestamp(branchName);
			FindingBlacklistCommit findingBlacklistCommit = new FindingBlacklistCommit(new CommitDescriptor(branchName,
					timestamp), blacklistEvents);
			storeFindingBlacklistCommitAndScheduleChangeRetriever(findingBlacklistCommit);
		} finally {
			lock.unlock();
		}
	}

	/** Determines the next unused timestamp. */
	private long determineTimestamp(String branchName) throws StorageException {
		// Takes the later of the analysis head and the latest blacklist commit; only when both are
		// -1 is the current time used. For example analysis at 1000 and blacklist at 1005 give
		// 1005, which findNextUnusedTimestamp then moves past if 1005 is already a commit.
		long timestamp = Math.max(getAnalysisHeadTimestamp(branchName), getLatestBlacklistTimestamp(branchName));
		if (timestamp == INVALID_TIMESTAMP) {
			timestamp = DateUtils.getNow().getTime();
		}

		return findNextUnusedTimestamp(branchName, timestamp);
	}

	/** Determines the latest analysis timestamp for the specified branch. */
	private long getAnalysisHeadTimestamp(String branchName) throws StorageException {
		// Opened with a null history option and asked for the branch's analysis state, whose
		// timestamp is returned when present.
		BranchAnalysisStateIndex analysisStateIndex = openProjectIndex(BranchAnalysisStateIndex.class, null);
		AnalysisState analysisState = analysisStateIndex.getAnalysisState(branchName);
		if (analysisState != null) {
			return analysisState.getTimestamp();
		}
		return INVALID_TIMESTAMP;
	}

	/** Determines the latest blacklist timestamp for the specified branch. */
	private long getLatestBlacklistTimestamp(String branchName) throws StorageException {
		// Reads the staging index at the branch head, whose commit info is the most recent
		// blacklist commit for that branch.
		FindingBlacklistStagingIndex blacklistIndex = openProjectIndex(FindingBlacklistStagingIndex.class,
				HistoryAccessOption.readHead(branchName));
		FindingBlacklistCommit headCommit = blacklistIndex.getCommitInfo();
		if (headCommit != null) {
			return headCommit.getTimestamp();
		}
		return INVALID_TIMESTAMP;
	}

	/**
	 * Finds the next timestamp, starting from the given one, for which no commit exists in the blacklist staging
	 * store.
	 */
	private long findNextUnusedTimestamp(String branchName, long timestamp) throws StorageException {
		IStore blacklistStagingStore = openStoreInProject(
				"finding-blacklist-staging", FindingBlacklistStagingIndex.class);

		// Steps forward one unit at a time until the branch/timestamp commit name is free; with
		// 1005 and 1006 taken, starting at 1005 returns 1007.
		while (BranchedStoreUtils.commitExists(BranchedStoreUtils.createCommitName(branchName, timestamp),
				blacklistStagingStore)) {
			timestamp++;
		}
		return timestamp;
	}

	/**
	 * Saves the commit information to the {@link FindingBlacklistStagingIndex} and schedules the
	 * {@link FindingBlacklistChangeRetriever}.
	 */
	private void storeFindingBlacklistCommitAndScheduleChangeRetriever(FindingBlacklistCommit findingBlacklistCommit)
			throws StorageException {
		CommitDescriptor blackListCommit = findingBlacklistCommit.getCommit();
		// Writes at the chosen timestamp while reading the branch head.
		FindingBlacklistStagingIndex blacklistStagingIndex = openProjectIndex(FindingBlacklistStagingIndex.class,
				HistoryAccessOption.readHeadWriteTimestamp(blackListCommit.getBranchName(),
						blackListCommit.getTimestamp()));
		blacklistStagingIndex.setCommitInfo(findingBlacklistCommit);

		// Scheduled only after the commit info is stored, so the triggered retriever can find the
		// new commit.
		scheduleChangeRetriever();
	}

	/** Schedules the {@link FindingBlacklistChangeRetriever}. */
	private void scheduleChangeRetriever() {
		// The trigger is identified by the project name and the retriever's simple class name and
		// sent through the service's message broker.
		SchedulerCommunicator.scheduleExternallyStartedTrigger(getServiceInfo().getMessageBroker(),
				getServiceInfo().getProjectName(), FindingBlacklistChangeRetriever.class.getSimpleName());
	}

	/** Get the finding's path. */
	private String getFindingPath(String findingId) throws StorageException {
		// Dereferences the lookup result without a null check, so callers first confirm the ID
		// exists in the index.
		return trackedFindingsByIdIndex.getValue(findingId).getLocation().getUniformPath();
	}

	/** Checks whether the current user has permissions to edit the blacklist for the specified findings. */
	private void checkEditBlacklistPermissions(String[] findingIds) throws StorageException, UnauthorizedException {
		// Unknown IDs come back as null entries, which the loop skips.
		List<TrackedFinding> findings = trackedFindingsByIdIndex.getValues(Arrays.asList(findingIds));

		for (TrackedFinding finding : findings) {
			// Unknown IDs are refused as bad requests when the events are created.
			if (finding == null) {
				continue;
			}
			// RED and YELLOW findings each need their own edit permission; other assessments need
			// nothing beyond the read check done earlier.
			switch (finding.getAssessment()) {
			case RED:
				getPermissions().checkEditRedBlacklistFindings();
				break;
			case YELLOW:
				getPermissions().checkEditYellowBlacklistFindings();
				break;
			default:
				break;
			}
		}
	}
}
