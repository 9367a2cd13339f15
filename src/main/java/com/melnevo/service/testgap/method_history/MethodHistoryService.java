package com.melnevo.service.testgap.method_history;

import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.AssociatedMethodTimestamp;
import com.melnevo.index.testgap.ExecutedMethodIndex;
import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.service.testgap.TgaServiceUtils;
import com.melnevo.service.testgap.index.CrossAnnotator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EMethodChangeType;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.LineOffsetUtils;

/**
 * Service that provides filtered information from the {@link MethodInfoIndex}, {@link MethodLastTestedIndex} and other
 * sources (which may not be stored in an index). It determines if a method was added, removed, modified or renamed and
 * returns the last times it has been tested.
 */
@ASolmeRioService(id = MethodHistoryService.SERVICE_NAME, scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Returns the method history entries including changes, renamings or movements "
		+ "and points in time where method has been tested.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET,
		returnValue = "List<UserResolvedMethodHistoryEntry>", description = "The method for which the method history "
		+ "should be returned is identified by its uniform path, its character-based start and end offset "
		+ "and a optionally a commit that holds for which branch the history " + "should be generated and "
		+ "until when.")
@ASolmeRioServiceParameterDocs({@ASolmeRioServiceParameterDoc(name = "t", description =
		"This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for "
				+ "which the data should be provided. This can optionally be prefixed by the name of the branch, "
				+ "followed by a colon.", required = false),
		@ASolmeRioServiceParameterDoc(name = MethodHistoryService.START_OFFSET_PARAMETER_NAME, description = "The character-based offset "
				+ "in file on which the method starts (at the specified time).", required = true),
		@ASolmeRioServiceParameterDoc(name = MethodHistoryService.END_OFFSET_PARAMETER_NAME, description = "The character-based offset "
				+ "in file on which the method ends (at the specified time).", required = true),
		@ASolmeRioServiceParameterDoc(name = "excludeExternalUploads", description = "Whether"
				+ " to exclude external uploads (e.g. coverage uploads) from the " + "result."),
		@ASolmeRioServiceParameterDoc(name = "partitions", description =
				"The partitions from which coverage uploads should be retrieved. " + "If not set, all partitions in"
						+ " the project are used."),
		@ASolmeRioServiceParameterDoc(name = MethodHistoryService.CROSS_ANNOTATION_PROJECTS_PARAMETER_NAME, description = "The " + ""
				+ "cross-annotation projects to retrieve execution information from.")})
public class MethodHistoryService extends SolmeRioServiceBase {

	/** The name of the service */
	public static final String SERVICE_NAME = "method-history";

	/** Parameter used for passing cross-annotation projects to the service. */
	public static final String CROSS_ANNOTATION_PROJECTS_PARAMETER_NAME = "crossAnnotationProjects";

	/** Contains the repository log entries of the entries that were tested */
	private RepositoryLogIndex repositoryLogIndex;

	/** Maps user alias to canonical ID */
	private UserAliasLookup userAliasLookup;

	/** External statement coverage partitions */
	private List<String> partitions;

	/** Set of branches that might contain conflicting test data */
	private Set<String> branchesThatMightContainTestUpload;

	/** Character-based offset in file on which the method starts. */
	public static final String START_OFFSET_PARAMETER_NAME = "startOffset";

	/** Character-based offset in file on which the method ends. */
	public static final String END_OFFSET_PARAMETER_NAME = "endOffset";

	/** The CrossAnnotator used for retrieving execution data */
	private CrossAnnotator crossAnnotator;

	/** The indexes from which execution data is retrieved */
	private PairList<String, ExecutedMethodIndex> projectToCrossAnnotationIndex;

	// Requires both offsets, resolves the commit from "t" or the head of the default branch, and
	// walks the method's history backwards from that commit.
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.requireParameter(START_OFFSET_PARAMETER_NAME);
		query.requireParameter(END_OFFSET_PARAMETER_NAME);

		// When excluding external uploads, the cross-annotation project list is not reported at
		// all.
		boolean excludeExternalUploads = query.getBooleanParameter("excludeExternalUploads");
		String uniformPath = query.getTarget();
		CommitDescriptor commit = getCommitFromQuery(query);
		userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		partitions = query.getStringListParameter("partitions");
		initializeCrossAnnotator(query);

		// Both offsets are required above, so the default of 0 is only a fallback of the parameter
		// API.
		OffsetBasedRegion region = new OffsetBasedRegion(query.getIntParameter(START_OFFSET_PARAMETER_NAME, 0),
				query.getIntParameter(END_OFFSET_PARAMETER_NAME, 0));

		try {
			// Filled by collectMethodHistoryEntries with the cross-annotation indexes that
			// actually hold execution data for this method.
			Set<ExecutedMethodIndex> crossAnnotationIndexes = new HashSet<>();
			SortedSet<UserResolvedMethodHistoryEntry> entries = collectMethodHistoryEntries(uniformPath, commit, region,
					crossAnnotationIndexes);
			if (excludeExternalUploads) {
				// A descending view keeps the newest entries first, matching the ordering of the
				// unfiltered result.
				SortedSet<UserResolvedMethodHistoryEntry> result =
						new TreeSet<UserResolvedMethodHistoryEntry>().descendingSet();
				result.addAll(CollectionUtils.filterToSet(entries,
						entry -> !entry.getRepositoryIdentifier().equals("external analysis")));

				return serializeObjectToHttp(new MethodHistoryEntriesWrapper(result), query);
			}
			// Only projects whose index contributed data for this method are reported, not every
			// requested project.
			List<String> crossAnnotationExecutionProjects =
					projectToCrossAnnotationIndex.filter((name, index) -> crossAnnotationIndexes.contains(index))
							.extractFirstList();
			return serializeObjectToHttp(new MethodHistoryEntriesWrapper(entries, crossAnnotationExecutionProjects),
					query);
		} catch (SolmeRioException e) {
			throw new InternalServiceException(e.getMessage(), e);
		}
	}

	/** Opens the indexes used for cross-annotating coverage */
	private void initializeCrossAnnotator(HttpQuery query) throws ServiceException, StorageException {
		List<String> crossAnnotationProjects = query.getStringListParameter(CROSS_ANNOTATION_PROJECTS_PARAMETER_NAME);
		// A missing parameter is treated as an empty list so the cross annotator is still created.
		if (crossAnnotationProjects == null) {
			crossAnnotationProjects = new ArrayList<>();
		}

		projectToCrossAnnotationIndex =
				TgaServiceUtils.getCrossAnnotationIndexes(crossAnnotationProjects, ExecutedMethodIndex.class,
						this.getServiceInfo());

		List<ExecutedMethodIndex> crossAnnotationIndexes = projectToCrossAnnotationIndex.extractSecondList();
		crossAnnotator = CrossAnnotator.createForNonIssueRequest(crossAnnotationIndexes, getProjectStorageSystem());
	}

	private SortedSet<UserResolvedMethodHistoryEntry> collectMethodHistoryEntries(String uniformPath,
																				  CommitDescriptor commit,
																				  OffsetBasedRegion region,
																				  Set<ExecutedMethodIndex> crossAnnotationIndexes)
			throws ServiceException, AssertionError, SolmeRioException {
		// Architecture artifact paths carry a prefix that the method info index does not use, so
		// it is removed before lookup.
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);
		}

		AssociatedMethodInfo methodInfo = getMethodInfoAtCommit(uniformPath, region, commit);
		// The offsets must match a method region known at the commit; anything else is a client
		// error.
		if (methodInfo == null) {
			throw new BadRequestException("No method found for given region.");
		}

		// Opened without history access option, and stored in a field because the recursive
		// history walk and entry builders share it.
		repositoryLogIndex = openProjectIndex(RepositoryLogIndex.class, null);
		// Reset per request; getTestInfoEntries accumulates every branch visited so later lookups
		// can resolve upload timestamps against them.
		branchesThatMightContainTestUpload = new HashSet<>();

		SortedSet<UserResolvedMethodHistoryEntry> entries =
				new TreeSet<UserResolvedMethodHistoryEntry>().descendingSet();
		// Relies on crossAnnotator having been set up by initializeCrossAnnotator earlier in
		// process.
		crossAnnotationIndexes.addAll(crossAnnotator.getCrossAnnotationExecutedIndexesFor(methodInfo));
		// The request commit's timestamp is the upper bound for test uploads on the newest segment
		// of history.
		addMethodHistoryEntries(uniformPath, region, commit.getBranchName(), commit.getTimestamp(), methodInfo,
				entries);
		return entries;
	}

	/**
	 * Adds {@link UserResolvedMethodHistoryEntry} to the given set. The set will then contain all modifications or
	 * renamings and tests that happened in the method's history following branch-connections and starting with the
	 * given {@link AssociatedMethodInfo}.
	 * <p>
	 * For each history entry found for the given {@link AssociatedMethodInfo}, this method looks for
	 * {@link UserResolvedMethodHistoryEntry}s. In order to prevent the discovery of duplicate
	 * {@link UserResolvedMethodHistoryEntry}s it uses the timeframes <i>lookForTestsSince</i> and
	 * <i>lookForTestsUntil</i>.
	 *
	 * @param uniformPath         to start the search, MUST be uniformPath at endCommit
	 * @param region              to start the search, MUST be region at endCommit
	 * @param branchName          to which the method info belongs to
	 * @param lookForTestsUntil   timestamp until which test information is fetched
	 * @param methodInfo          which should be used to analyze for history entries
	 * @param entries             methodHistoryEntries which is updated with new entries
	 */
	private void addMethodHistoryEntries(String uniformPath, OffsetBasedRegion region, String branchName,
										 long lookForTestsUntil, AssociatedMethodInfo methodInfo,
										 SortedSet<UserResolvedMethodHistoryEntry> entries)
			throws AssertionError, SolmeRioException, ServiceException {
		// Recurses from newest to oldest along predecessors in the same branch; each level covers
		// the time window between the predecessor's commit and lookForTestsUntil.
		Pair<CommitDescriptor, String> predecessorInBranch = methodInfo.extractPredecessorInBranch(branchName);
		String predecessorInBranchKey = "";
		AssociatedMethodInfo predecessorInBranchMethodInfo = null;
		// With no predecessor, 0 means tests are searched from the start of time.
		long lookForTestsSince = 0;

		if (predecessorInBranch != null) {
			predecessorInBranchKey = predecessorInBranch.getSecond();
			predecessorInBranchMethodInfo = getMethodInfoAtCommit(
					MethodInfoIndex.getUniformPath(predecessorInBranchKey),
					MethodInfoIndex.getRegion(predecessorInBranchKey),
					predecessorInBranch.getFirst());
			lookForTestsSince = predecessorInBranch.getFirst().getTimestamp();
		} else {
			entries.addAll(getTestInfoEntries(uniformPath, region, branchName, lookForTestsSince,
					methodInfo.getLastInfoUpdateCommit().getTimestamp(),
					methodInfo));
			lookForTestsSince = methodInfo.getLastInfoUpdateCommit().getTimestamp();
		}

		EMethodChangeType methodChangeType = getMethodChangeType(methodInfo, predecessorInBranchMethodInfo);
		// Unchanged methods that were neither renamed nor moved produce no entry, so their tests
		// are merged into an older, changed segment by leaving lookForTestsUntil as is.
		if (methodChangeType != EMethodChangeType.UNCHANGED ||
				methodRenamedOrMoved(uniformPath, methodInfo, predecessorInBranch, predecessorInBranchMethodInfo)) {
			addTestAndRepoChangeMethodHistoryEntries(uniformPath, region, branchName, lookForTestsUntil, methodInfo,
					entries, predecessorInBranch, predecessorInBranchMethodInfo, lookForTestsSince, methodChangeType);

			// Narrows the window passed to the predecessor so tests already reported for this
			// segment are not reported again.
			lookForTestsUntil = lookForTestsSince;
		}

		// Recursion stops once no predecessor in the same branch exists.
		if (predecessorInBranchMethodInfo != null) {
			addMethodHistoryEntries(MethodInfoIndex.getUniformPath(predecessorInBranchKey),
					MethodInfoIndex.getRegion(predecessorInBranchKey), branchName, lookForTestsUntil,
					predecessorInBranchMethodInfo, entries);
		}
	}

	/**
	 * Adds the test and change information from the repository for the given commit and time frame. If the method does
	 * not have neither tests nor repository changes for this time frame, then there won't be history entries added.
	 */
	private void addTestAndRepoChangeMethodHistoryEntries(String uniformPath, OffsetBasedRegion region,
														  String branchName, long lookForTestsUntil,
														  AssociatedMethodInfo methodInfo,
														  SortedSet<UserResolvedMethodHistoryEntry> entries,
														  Pair<CommitDescriptor, String> predecessorInBranch,
														  AssociatedMethodInfo predecessorMethodInfo,
														  long lookForTestsSince, EMethodChangeType methodChangeType)
			throws SolmeRioException, ServiceException {
		entries.addAll(
				getTestInfoEntries(uniformPath, region, branchName, lookForTestsSince, lookForTestsUntil, methodInfo));

		// The repository log entry of the commit in which this method info was last updated.
		RepositoryLogEntry commitDetails = repositoryLogIndex.getEntry(methodInfo.getLastInfoUpdateCommit());

		entries.add(
				createMethodHistoryEntry(uniformPath, region, methodInfo, predecessorInBranch, predecessorMethodInfo,
						methodChangeType, commitDetails));
		addBranchExternMethodOrigin(methodInfo, entries, methodChangeType);
	}

	/**
	 * For branched commits, the origin which is extern to the branch needs to be added as origin.
	 */
	private void addBranchExternMethodOrigin(AssociatedMethodInfo methodInfo,
											 SortedSet<UserResolvedMethodHistoryEntry> entries,
											 EMethodChangeType methodChangeType) throws StorageException {
		if (methodChangeType == EMethodChangeType.BRANCHED_MODIFIED
				|| methodChangeType == EMethodChangeType.BRANCHED_UNCHANGED) {
			// Assumes the first calculated predecessor is the origin outside the branch; an empty
			// list would fail here.
			AssociatedMethodInfo branchExternMethodOrigin =
					methodInfo.calculatePredecessors(getProjectStorageSystem()).get(0);
			entries.add(
					createMethodHistoryEntry(branchExternMethodOrigin.getUniformPath(),
							branchExternMethodOrigin.getAssociatedRegion(), branchExternMethodOrigin, null, null,
							EMethodChangeType.BRANCH_ORIGIN, repositoryLogIndex.getEntry(
									methodInfo.extractFirstPredecessorCommit()
											.get())));
		}
	}

	private UserResolvedMethodHistoryEntry createMethodHistoryEntry(String uniformPath, OffsetBasedRegion region,
																	AssociatedMethodInfo methodInfo,
																	Pair<CommitDescriptor, String> predecessorInBranch,
																	AssociatedMethodInfo predecessorMethodInfo,
																	EMethodChangeType methodChangeType,
																	RepositoryLogEntry commitDetails)
			throws StorageException {
		// Only the start line is shown in the entry, computed from the file content at the method
		// info's commit.
		int startLine = getLineBasedRegion(uniformPath, region, methodInfo.getLastInfoUpdateCommit()).getStart();
		// Filter fake origin commits in case method was artificially created by branch connection
		ParentedCommitDescriptor commit = new ParentedCommitDescriptor(methodInfo.getLastInfoUpdateCommit(),
				CollectionUtils.filter(methodInfo.extractPredecessorCommits(),
						parentCommit -> !MethodInfo.isDummyCommit(parentCommit)));
		// These types have no predecessor in the branch, so no origin path or name is set.
		if (methodChangeType == EMethodChangeType.ADDED
				|| methodChangeType == EMethodChangeType.BRANCHED_MODIFIED
				|| methodChangeType == EMethodChangeType.BRANCHED_UNCHANGED
				|| methodChangeType == EMethodChangeType.BRANCH_ORIGIN) {
			return new UserResolvedMethodHistoryEntryBuilder(commit, uniformPath, region, startLine,
					methodInfo.getMethodName(), commitDetails, methodChangeType).build(userAliasLookup);
		}
		// For the other types predecessorInBranch and predecessorMethodInfo must be non-null,
		// since both are dereferenced.
		return new UserResolvedMethodHistoryEntryBuilder(commit, uniformPath, region, startLine,
				methodInfo.getMethodName(), commitDetails, methodChangeType)
				.setOriginPath(MethodInfoIndex.getUniformPath(predecessorInBranch.getSecond()))
				.setOriginMethodName(predecessorMethodInfo.getMethodName())
				.build(userAliasLookup);
	}

	/** Returns true if the method's name has changed or if the method was moved to a new path. */
	private static boolean methodRenamedOrMoved(String uniformPath, AssociatedMethodInfo methodInfo,
												Pair<CommitDescriptor, String> predecessorInBranch,
												AssociatedMethodInfo predecessorMethodInfo) {
		// Both predecessor arguments are dereferenced, so this may only be called with a
		// same-branch predecessor present.
		boolean methodWasRenamed = !predecessorMethodInfo.getMethodName().equals(methodInfo.getMethodName());
		boolean methodWasMoved =
				!MethodInfoIndex.getUniformPath(predecessorInBranch.getSecond()).equals(uniformPath);
		return methodWasRenamed || methodWasMoved;
	}

	/**
	 * Retrieves all {@link UserResolvedMethodHistoryEntry} for executed method test information for a certain method
	 * and branch in history of its repository commit.
	 *
	 * @param lookForTestsSince Unix timestamp in milliseconds after (exclusive) which test uploads can be examined.
	 * @param lookForTestsUntil Unix timestamp in milliseconds before (inclusive) which test uploads can be examined.
	 */
	private List<UserResolvedMethodHistoryEntry> getTestInfoEntries(String uniformPath, OffsetBasedRegion region,
																	String branchName, long lookForTestsSince,
																	long lookForTestsUntil,
																	AssociatedMethodInfo methodInfo)
			throws SolmeRioException, ServiceException {
		// The hint set only grows during one request, so branches from newer history segments
		// remain hints for older ones.
		branchesThatMightContainTestUpload.add(branchName);
		methodInfo.extractPredecessorCommits().forEach(commit -> {
			if (!MethodInfo.isDummyCommit(commit)) {
				branchesThatMightContainTestUpload.add(commit.getBranchName());
			}
		});

		return getMethodTestInfo(lookForTestsSince, lookForTestsUntil, branchName,
				MethodInfoIndex.makeKeyFromPathAndRegion(uniformPath, region),
				methodInfo.getMethodName(), branchesThatMightContainTestUpload);
	}

	/**
	 * Determines the {@link EMethodChangeType} by analyzing if the given lastInfoUpdateCommit and the
	 * predecessorCommits are included in the branch
	 * <p>
	 * <b>No branch connection present: </b> If only one predecessor exists and its {@link UniformPath} and
	 * {@link OffsetBasedRegion} are not null, then the changeType can either be {@link EMethodChangeType#MODIFIED}
	 * (highChange-Timestamp of the commit > lastChanged-Timestamp of predecessor) or {@link EMethodChangeType#UNCHANGED}
	 * (otherwise). If the predecessor is a dummy, then the changeType is {@link EMethodChangeType#ADDED}.
	 * <p>
	 * <b>Branch connection present: </b> If no connection to the same branch exists (either because a dummy entry exists
	 * or no predecessor of the same branch as the lastInfoUpdateCommit exist), then the changeType is:
	 * {@link EMethodChangeType#BRANCHED_MODIFIED} (highChange-Timestamp of the commit = lastChanged-Timestamp of
	 * predecessor) or {@link EMethodChangeType#BRANCHED_UNCHANGED} (otherwise).
	 *
	 * @param methodInfo                    of the commit which occurred last
	 * @param predecessorInBranchMethodInfo connected methodInfo in the same branch
	 * @return a {@link EMethodChangeType} corresponding to the given parameters
	 */
	private static EMethodChangeType getMethodChangeType(AssociatedMethodInfo methodInfo,
														 AssociatedMethodInfo predecessorInBranchMethodInfo) {
		// Dummy commits mark artificial origins from branch connections and do not count as real
		// predecessors.
		boolean hasPredecessorInAnyBranch = methodInfo.getPredecessorCommitsWithKeys().stream()
				.anyMatch(predecessor -> !MethodInfo.isDummyCommit(predecessor.getFirst()));

		// A real predecessor exists but only in another branch: the method entered this branch by
		// a branch connection.
		if (hasPredecessorInAnyBranch && predecessorInBranchMethodInfo == null) {
			// Equal timestamps mean the method content changed in the commit that brought it into
			// the branch.
			if (methodInfo.getLastChangedTimestamp() == methodInfo.getLastInfoUpdateCommit().getTimestamp()) {
				return EMethodChangeType.BRANCHED_MODIFIED;
			}
			return EMethodChangeType.BRANCHED_UNCHANGED;
		}

		if (predecessorInBranchMethodInfo == null) {
			return EMethodChangeType.ADDED;
		}

		// Only the last-changed timestamps are compared; a rename or move with equal timestamps
		// still counts as UNCHANGED here.
		if (methodInfo.getLastChangedTimestamp() != predecessorInBranchMethodInfo.getLastChangedTimestamp()) {
			return EMethodChangeType.MODIFIED;
		}
		return EMethodChangeType.UNCHANGED;
	}

	/**
	 * Returns the method info for the given {@link UniformPath} and {@link OffsetBasedRegion} at the given commit.
	 */
	private AssociatedMethodInfo getMethodInfoAtCommit(String uniformPath, OffsetBasedRegion region,
													   CommitDescriptor commit) throws StorageException {
		MethodInfoIndex methodInfoIndex =
				openProjectIndex(MethodInfoIndex.class,
						HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
		return methodInfoIndex.getAssociatedMethodInfo(uniformPath, region);
	}

	/**
	 * Returns information about the last time a method has been tested with external coverage (uploaded by coverage
	 * collectors).
	 */
	private List<UserResolvedMethodHistoryEntry> getMethodTestInfo(long startTimestamp, long endTimestamp,
																   String branchName, String key, String methodName,
																   Set<String> branchHintsForTestUploads)
			throws SolmeRioException {
		List<UserResolvedMethodHistoryEntry> result = new ArrayList<>();
		// Restricted to the partitions from the request, if any were given.
		List<String> partitions = getAllPartitions(branchName);
		// Both indexes are read as of endTimestamp, so uploads after the window's upper bound are
		// not visible.
		HistoryAccessOption historyAccess = HistoryAccessOption.readTimestamp(branchName, endTimestamp);
		MethodLastTestedIndex methodLastTestedIndex = openProjectIndex(
				MethodLastTestedIndex.class, historyAccess);
		Map<String, Long> latestTimestampByPartition = openProjectIndex(
				ExternalResultsPartitionLastUpdateIndex.class, historyAccess).getPartitionToLastUpdateMap();
		List<AssociatedMethodTimestamp> testInfos = methodLastTestedIndex
				.getTestInfosForPartitionsAndExactPath(partitions, MethodInfoIndex.getUniformPath(key),
						latestTimestampByPartition);

		OffsetBasedRegion region = MethodInfoIndex.getRegion(key);

		// Retrieve entry with the newest timestamp for each partition
		List<AssociatedMethodTimestamp> executedMethods = testInfos
				.stream()
				.filter(info -> info.getAssociatedRegion().overlaps(region) && info.getTimestamp() > startTimestamp)
				.sorted((e1, e2) -> Long.compare(e2.getTimestamp(), e1.getTimestamp()))
				.collect(Collectors.toList());

		// At most one TESTED entry per partition and window.
		for (String partition : partitions) {
			AssociatedMethodTimestamp executedMethod = executedMethods.stream()
					.filter(e -> e.getPartition().equals(partition))
					.findFirst()
					.orElse(null);
			if (executedMethod != null) {
				RepositoryLogEntry entry = getRepositoryLogEntryForTestUpload(repositoryLogIndex,
						executedMethod.getTimestamp(), branchHintsForTestUploads);
				// A missing or ambiguous log entry for an upload time fails here as an assertion,
				// not a bad request.
				CCSMAssert.isNotNull(entry,
						"Could not find entry for test upload in the repository log for timestamp "
								+ executedMethod.getTimestamp() + ".");

				// Line 0 is used because a tested entry does not carry a line position.
				result.add(new UserResolvedMethodHistoryEntryBuilder(entry.getCommit(),
						executedMethod.getUniformPath(),
						region, 0, methodName, entry, EMethodChangeType.TESTED)
						.setTestPartition(executedMethod.getPartition())
						.build(userAliasLookup));
			}
		}

		return result;
	}

	/**
	 * Finds the repository log entry for a test coverage upload at the given time. If no entry is found, returns null.
	 * If more than one entry is found, returns the first one whose branch is one of the given branch hints.
	 */
	static RepositoryLogEntry getRepositoryLogEntryForTestUpload(RepositoryLogIndex repositoryLogIndex, long timestamp,
																 Set<String> branchHintsForConflicts)
			throws StorageException {
		// The queried range covers exactly one millisecond, the upload's own timestamp.
		List<RepositoryLogEntry> potentialLogEntries = repositoryLogIndex.getEntries(timestamp, timestamp + 1);
		if (potentialLogEntries.isEmpty()) {
			return null;
		} else if (potentialLogEntries.size() == 1) {
			return potentialLogEntries.get(0);
		} else {
			// With several commits at the same millisecond, only one on a hinted branch is
			// accepted; none matching yields null.
			return potentialLogEntries.stream()
					.filter(logEntry -> branchHintsForConflicts.contains(logEntry.getCommit().getBranchName()))
					.findFirst()
					.orElse(null);
		}
	}

	/**
	 * Returns all external coverage partitions of this project, unless the request parameter has specified a subset of
	 * these partitions.
	 */
	private List<String> getAllPartitions(String branchName) throws StorageException {
		MethodLastTestedIndex index = openProjectIndex(MethodLastTestedIndex.class, HistoryAccessOption.readHead(branchName));
		List<String> allPartitions = index.getPartitions();

		// A null parameter means all partitions; the requested list only filters and never adds
		// unknown partitions.
		if (partitions == null) {
			return allPartitions;
		}
		return allPartitions.stream().filter(partition -> partitions.contains(partition)).collect(Collectors.toList());
	}

	/**
	 * Retrieves the line number of the given region at commit.
	 *
	 * @param uniformPath Of the token element to find
	 * @param region      Character based region for which to find line numbers
	 * @return LineBasedRegion corresponding to the start and end line of the given region
	 */
	private LineBasedRegion getLineBasedRegion(String uniformPath, OffsetBasedRegion region,
											   CommitDescriptor commit) throws StorageException {

		TokenElementIndex tokenElementStore =
				openProjectIndex(TokenElementIndex.class,
						"content", HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));

		TokenElementInfo tokenElement = tokenElementStore.getValue(uniformPath);
		// Fails if the file has no token element at that commit.
		LineOffsetConverter lineOffsetConverter = new LineOffsetConverter(tokenElement.getText());
		return LineOffsetUtils.convertToLineRegion(region, lineOffsetConverter);
	}

	/**
	 * Returns the CommitDescriptor included in the query. If no timestamp is provided in the request, use the latest
	 * points in history of the default branch.
	 */
	private CommitDescriptor getCommitFromQuery(HttpQuery query) throws BadRequestException, StorageException {
		Map<String, String[]> parameters = query.getParameters();
		if (parameters.containsKey("t")) {
			// Only the first value of a repeated "t" parameter is used.
			return parseCommit(parameters.get("t")[0]);
		} else {
			// Long.MAX_VALUE reads the newest state of the default branch.
			return new CommitDescriptor(getDefaultBranchName(), Long.MAX_VALUE);
		}
	}

}
