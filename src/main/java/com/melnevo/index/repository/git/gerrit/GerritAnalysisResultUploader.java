/*
 * Posts an analysis verdict to a Gerrit change. execute builds a REST client from the external
 * credentials, stops unless the scheduling commit's branch is a Gerrit branch, and then chooses
 * the log entry of a Gerrit revision to review. Findings added across the branch's commits are
 * netted out from churn lists and then trimmed in turn: to files Gerrit reports as changed, to
 * files still present after replaying the branch's file history, and to IDs that are not
 * blacklisted, with optional red-only views for votes and comments. An empty vote view yields
 * RECOMMEND and any remaining finding yields DISLIKE. The review is uploaded with line comments
 * and a message linking to the delta perspective, or with a single comment when a blacklisting
 * event string was given. The REST client field is set only in execute, so the private upload path
 * depends on execute running first.
 */
package com.melnevo.index.repository.git.gerrit;

import com.melnevo.index.blacklisting.FindingBlacklistEvent;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.repository.git.gerrit.data.CommentInput;
import com.melnevo.index.repository.git.gerrit.data.ReviewInput;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.utils.LinkCreationUtils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileHistoryEntry;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.repository.RepositoryLogFileUtils;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

public class GerritAnalysisResultUploader {

	/**
	 * Upper bound on the length of the commit title quoted in the review message;
	 * formatGerritMessage truncates longer titles with an ellipsis.
	 */
	private static final int MAX_LENGTH_OF_COMMIT_MESSAGE_IN_REVIEW_COMMENT = 100;

	/** Timeout in seconds used by the Gerrit REST client. */
	public static final int UPLOAD_TIMEOUT_SECONDS = 360;

	private final CommitDescriptorIndex commitDescriptorIndex;
	private final RepositoryLogIndex repositoryLogIndex;
	private final RepositoryLogFileIndex repositoryLogFileIndex;
	private final TrackedFindingsByIdIndex trackedFindingsByIdIndex;
	private final FindingChurnListIndex findingChurnListIndex;
	private final FindingBlacklistIndex findingBlacklistIndex;
	/**
	 * Raw element history store, opened as of each commit's branch and timestamp in
	 * calculateFilesInPatchset to tell which files exist.
	 */
	private final IStore rawElementHistoryStore;
	/**
	 * Empty when no base URL is configured; both link builders then return a hint text instead of
	 * a link.
	 */
	private final Optional<String> melnevoBaseUrl;
	/**
	 * When set, only RED findings count toward the vote.
	 */
	private final boolean isIgnoreYellowFindingsForVotesEnabled;
	/**
	 * When set, only RED findings receive line comments.
	 */
	private final boolean isIgnoreYellowFindingsForCommentsEnabled;
	/**
	 * When unset, createComments returns no comments, so the review carries only the vote and the
	 * message.
	 */
	private final boolean isDetailedLineCommentsEnabled;
	/**
	 * Commit that triggered the upload; its branch decides whether anything is uploaded and which
	 * commits are inspected.
	 */
	private final CommitDescriptor schedulingCommit;

	private final ILogger logger;

	private final ExternalCredentials externalCredentials;

	private final String projectAlias;

	/**
	 * Non-empty only for uploads caused by a blacklisting event. FindingBlacklistEvent.fromString
	 * parses it, and it switches createReviewInput to a single-comment review.
	 */
	private final String findingBlacklistEventString;

	/**
	 * Gerrit label that the vote is cast on; it is passed into every ReviewInput built here.
	 */
	public final String reviewLabel;

	public final ERestClientAuthenticationMode restClientAuthenticationMode;

	/** The Gerrit REST client. */
	private GerritRestClient gerritRestClient;

	/**
	 * Include/exclude patterns checked against the changed files; the review is skipped unless at
	 * least one changed file matches.
	 */
	private final IncludeExcludeAntPatternSupport includePatterns;

	/**
	 * Repository identifier a log entry must carry for isGerritCommit to accept it.
	 */
	private String gerritRepositoryConnectorId;

	public GerritAnalysisResultUploader(CommitDescriptor schedulingCommit, String projectAlias,
                                        String findingBlacklistEventString, String reviewLabel,
                                        ERestClientAuthenticationMode restClientAuthentication, CommitDescriptorIndex commitDescriptorIndex,
                                        RepositoryLogIndex repositoryLogIndex, RepositoryLogFileIndex repositoryLogFileIndex,
                                        TrackedFindingsByIdIndex trackedFindingsByIdIndex, FindingChurnListIndex findingChurnListIndex,
                                        FindingBlacklistIndex findingBlacklistIndex, IStore rawElementHistoryStore,
                                        GerritConfigurationParameters gerritConfigurationParameters, Optional<String> melnevoBaseUrl,
                                        ExternalCredentials externalCredentials, IncludeExcludeAntPatternSupport voteIncludeSupport,
                                        String gerritRepositoryConnectorId, ILogger logger) {
		this.schedulingCommit = schedulingCommit;
		this.projectAlias = projectAlias;
		this.findingBlacklistEventString = findingBlacklistEventString;
		this.reviewLabel = reviewLabel;
		this.restClientAuthenticationMode = restClientAuthentication;
		this.commitDescriptorIndex = commitDescriptorIndex;
		this.repositoryLogIndex = repositoryLogIndex;
		this.repositoryLogFileIndex = repositoryLogFileIndex;
		this.trackedFindingsByIdIndex = trackedFindingsByIdIndex;
		this.findingChurnListIndex = findingChurnListIndex;
		this.findingBlacklistIndex = findingBlacklistIndex;
		this.rawElementHistoryStore = rawElementHistoryStore;
		this.includePatterns = voteIncludeSupport;
		this.gerritRepositoryConnectorId = gerritRepositoryConnectorId;
		// The passed pattern support object itself is modified: without include patterns it
		// receives "**", so every file counts unless an exclude pattern drops it.
		if (includePatterns.getIncludePatterns().isEmpty()) {
			includePatterns.addIncludePattern("**");
		}
		this.isIgnoreYellowFindingsForVotesEnabled = gerritConfigurationParameters.isIgnoreYellowFindingsForVotesEnabled;
		this.isIgnoreYellowFindingsForCommentsEnabled = gerritConfigurationParameters.isIgnoreYellowFindingsForCommentsEnabled;
		this.isDetailedLineCommentsEnabled = gerritConfigurationParameters.isDetailedLineCommentsEnabled;
		this.melnevoBaseUrl = melnevoBaseUrl;
		this.externalCredentials = externalCredentials;
		this.logger = logger;
	}

	/**
	 * Will upload a review for the scheduling job if the gerrit commit is a patchset commit coming from gerrit.
	 * If it's a branch-wide review the corresponding patchset commit on the gerrit instance will be determined and the
	 * last available of those will be used as the basis for the review upload.
	 */
	public void execute() {
		// The client is built before the branch check, so a malformed URI is logged and ends the
		// run even for branches that would not be reviewed.
		try {
			gerritRestClient = new GerritRestClient(externalCredentials.uri,
					externalCredentials.username, externalCredentials.password,
					Collections.emptyList(), UPLOAD_TIMEOUT_SECONDS, restClientAuthenticationMode, logger);
		} catch (URISyntaxException e) {
			logger.error("Problem uploading review to Gerrit", e);
			return;
		}

		// Only branches recognised as Gerrit branches get a review; other branches return without
		// logging.
		if (!GerritRepositoryConnection.isGerritBranch(schedulingCommit.getBranchName())) {
			return;
		}

		uploadAnalysisResult();
	}

	/**
	 * Returns the log entry of the scheduling commit if it comes from Gerrit, otherwise the log entry of the latest
	 * Gerrit commit on the reviewed branch.
	 */
	private RepositoryLogEntry getCommitRevision() throws StorageException {
		// The scheduling commit itself is preferred when it carries a Gerrit revision.
		RepositoryLogEntry logEntry = repositoryLogIndex.getEntry(schedulingCommit);
		if (isGerritCommit(logEntry)) {
			return logEntry;
		}

		List<ParentedCommitDescriptor> commitsOnReviewedBranch = getCommitsOnReviewedBranch();
		// Scans the branch commits from the last list element backwards, so the Gerrit entry
		// nearest the end of the list is returned.
		for (int i = commitsOnReviewedBranch.size() - 1; i >= 0; i--) {
			logEntry = repositoryLogIndex.getEntry(commitsOnReviewedBranch.get(i));
			if (isGerritCommit(logEntry)) {
				return logEntry;
			}
		}

		CCSMAssert.fail("No commit revision found");
		return null;
	}

	/** checks that the given commit is from gerrit if it's a Git repository */
	private boolean isGerritCommit(RepositoryLogEntry logEntry) {
		// An entry with a null revision, or one recorded by a different repository connector, does
		// not count as a Gerrit commit.
		return logEntry.getRevision() != null
				&& logEntry.getRepositoryIdentifier().equals(gerritRepositoryConnectorId);
	}

	/** Upload assessments for a commit. */
	private void uploadAnalysisResult() {
		try {
			RepositoryLogEntry logEntry = getCommitRevision();
			// True when the reviewed Gerrit revision is not the scheduling commit, i.e. the lookup
			// fell back to another commit on the branch. Comments are then limited to findings the
			// scheduling commit added, and an upload without comments is skipped.
			boolean onlyCommentCommitDela = !logEntry.getCommit().equals(schedulingCommit);
			// The change ID comes from the branch name, e.g. branch "gerrit-change-1234" gives
			// "1234", which is used for both REST calls.
			String changeId = StringUtils.stripPrefix(logEntry.getCommit().getBranchName(), "gerrit-change-");
			// Only the file paths, the keys of the returned map, are used further on.
			Set<String> changedFiles = gerritRestClient.getChangedFiles(changeId, logEntry.getRevision()).keySet();
			// remove two special fields that Gerrit lists when performing commits but that's not a real file in the
			// VCS
			changedFiles.remove("/COMMIT_MSG");
			changedFiles.remove("/MERGE_LIST");

			// Nothing is posted when none of the changed files passes the include/exclude
			// patterns, e.g. when only excluded files were touched.
			if (!CollectionUtils.anyMatch(changedFiles, includePatterns::isIncluded)) {
				return;
			}

			ReviewInput reviewInput = createReviewInput(changedFiles, onlyCommentCommitDela);
			// A fallback review with no comments would add nothing new, so it is dropped. A direct
			// review is uploaded even without comments, so its vote still gets posted.
			if (onlyCommentCommitDela && !reviewInput.hasComments()) {
				return;
			}

			gerritRestClient.uploadReview(changeId, logEntry.getRevision(), reviewInput);
		} catch (SolmeRioException | IOException e) {
			logger.error("Problem uploading review to Gerrit", e);
			return;
		}
	}

	/** Creates the comment that gets added when a finding is blacklisted. */
	private static CommentInput createBlacklistingComment(TrackedFinding finding,
                                                          Optional<FindingBlacklistInfo> findingBlacklistInfo, String blackListingEvent) {
		// The comment is anchored at the finding's uniform path and range; its text is the event
		// message followed by the optional user and rationale suffix.
		return new CommentInput(finding.getLocation().getUniformPath(),
				blackListingEvent + formatBlacklistInfo(findingBlacklistInfo),
				CommentInput.createCommentRange(finding), false);
	}

	private static String formatBlacklistInfo(Optional<FindingBlacklistInfo> findingBlacklistInfo) {
		// For user u and rationale r this yields " by u, rationale: \"r\"". An empty Optional
		// yields an empty suffix.
		return findingBlacklistInfo.map(
						info -> " by " + info.getUser() + ", rationale: \"" + info.getRationale() + "\"")
				.orElse("");
	}

	/** Create the review info containing all comments for given findings and the score on the Gerrit review. */
	private ReviewInput createReviewInput(Set<String> changedFiles, boolean onlyCommentDeltaCommits) throws SolmeRioException {

		List<ParentedCommitDescriptor> commitsOnBranch = getCommitsOnReviewedBranch();
		// Without analyzed commits there are no findings to judge, so a fixed RECOMMEND vote with
		// no comments is returned.
		if (commitsOnBranch.isEmpty()) {
			logger.warn("No analyzed commits found on branch " + schedulingCommit.getBranchName()
					+ ". Falling back to default +1 vote.");
			return new ReviewInput(reviewLabel, EGerritReviewVote.RECOMMEND,
					Collections.emptyList(),
					"Melnevo Review. No analyzed commits were found for this changeset.");
		}

		ParentedCommitDescriptor firstCommit = commitsOnBranch.get(0);
		// The delta perspective starts at the first commit's first parent. When there is none, a
		// copy of the first commit with a decremented timestamp is used instead.
		CommitDescriptor firstParentCommit = Optional.ofNullable(firstCommit.getFirstParentCommit())
				.orElse(firstCommit.cloneWithDecrementedTimestamp());
		Optional<ParentedCommitDescriptor> optionalLastCommit = GerritUtils.getLastCommitOnBranch(commitsOnBranch,
				repositoryLogIndex);
		// GerritUtils decides which commit counts as last. If none qualifies, the exception aborts
		// the upload and uploadAnalysisResult logs it.
		ParentedCommitDescriptor lastCommit = optionalLastCommit.orElseThrow(() -> new SolmeRioException("No viable commit found!"));
		RepositoryLogEntry logEntryForLastCommit = repositoryLogIndex.getEntry(lastCommit);

		Set<String> blacklistedIds = getBlacklistedIds();
		FilteredFindings filteredFindings = filterFindings(commitsOnBranch, blacklistedIds, changedFiles);

		String linkToDeltaPerspective = buildLinkToDeltaPerspective(firstParentCommit, lastCommit, melnevoBaseUrl,
				projectAlias);

		// The vote is computed before any narrowing to the scheduling commit, so even in a
		// fallback review it reflects every relevant finding added on the branch.
		EGerritReviewVote gerritVote = evaluateFindings(filteredFindings.findingsRelevantForVotes);

		// A blacklisting event replaces the normal line comments with one comment for the affected
		// finding, while keeping the vote computed above.
		if (isUploadForBlacklistingEvent()) {
			return createReviewInputForBlacklisting(logEntryForLastCommit, linkToDeltaPerspective, gerritVote);
		}

		if (onlyCommentDeltaCommits) {
			// Narrows both views in place, but only the comment view matters here because the vote
			// is already fixed.
			filterFindingsToSchedulingCommit(filteredFindings);
		}

		return new ReviewInput(reviewLabel, gerritVote,
				createComments(lastCommit, melnevoBaseUrl, projectAlias,
						filteredFindings.findingsRelevantForComments),
				formatGerritMessage(logEntryForLastCommit.getMessage(), Optional.empty(), linkToDeltaPerspective));
	}

	/** Restricts the filtered findings to those added in the {@link #schedulingCommit}. */
	private void filterFindingsToSchedulingCommit(FilteredFindings filteredFindings)
			throws StorageException {
		// The churn of the scheduling commit alone decides which findings remain.
		FindingChurnList churn = findingChurnListIndex.getEntry(schedulingCommit);
		if (churn == null) {
			// This is an empty delta in Melnevo for this commit, so we don't upload findings
			filteredFindings.applyFilter(finding -> false);
		} else {
			// IDs go into a set so that checking each finding is a hash lookup.
			HashSet<String> addedFindingIds = new HashSet<>(
					CollectionUtils.map(churn.getAddedFindings(), TrackedFinding::getId));
			filteredFindings.applyFilter(finding -> addedFindingIds.contains(finding.getId()));
		}
	}

	/** Checks whether the webhook was triggered by a blacklisting event. */
	private boolean isUploadForBlacklistingEvent() {
		// Any non-empty event string selects blacklisting mode; an empty one means a normal
		// review.
		return !StringUtils.isEmpty(findingBlacklistEventString);
	}

	/**
	 * Creates a ReviewInput specific to blacklisting a finding containing a comment indicating user and rationale and
	 * a message with a link to the delta perspective.
	 */
	private ReviewInput createReviewInputForBlacklisting(RepositoryLogEntry logEntryForLastCommit,
                                                         String linkToDeltaPerspective, EGerritReviewVote gerritVote)
			throws SolmeRioException, StorageException {
		// The parsed event supplies the message text through its type, plus the finding ID and
		// optional blacklist info.
		FindingBlacklistEvent findingBlacklistEvent = FindingBlacklistEvent.fromString(findingBlacklistEventString);
		String blackListingEventMessage = findingBlacklistEvent.getType().getMessage();

		String blacklistedFindingId = findingBlacklistEvent.getFindingId();
		TrackedFinding blackListedFinding = trackedFindingsByIdIndex.getValue(blacklistedFindingId);
		// An ID unknown to the tracked-findings index aborts the upload with an exception that
		// uploadAnalysisResult logs.
		if (blackListedFinding == null) {
			throw new SolmeRioException("Could not retrieve finding " + blacklistedFindingId);
		}

		Optional<FindingBlacklistInfo> blacklistInfo = findingBlacklistEvent.getBlacklistInfo();

		CommentInput blackListComment = createBlacklistingComment(blackListedFinding, blacklistInfo,
				blackListingEventMessage);
		// The event text and info follow the commit title in parentheses, e.g. " (message by u,
		// rationale: \"r\")".
		String blackListMessage = formatGerritMessage(logEntryForLastCommit.getMessage(),
				Optional.of(" (" + blackListingEventMessage + formatBlacklistInfo(blacklistInfo) + ")"),
				linkToDeltaPerspective);
		return new ReviewInput(reviewLabel, gerritVote, blackListComment,
				blackListMessage);
	}

	/**
	 * Filter findings that
	 * <ul>
	 * <li>are relevant: depends on {@link #isIgnoreYellowFindingsForVotesEnabled} and
	 * {@link #isIgnoreYellowFindingsForCommentsEnabled} config parameters</li>
	 * <li>on the branch as well as commit we want to upload the review for</li>
	 * <li>in files that exist in the commit the review shall be uploaded for</li>
	 * </ul>
	 */
	private FilteredFindings filterFindings(List<ParentedCommitDescriptor> commitsOnBranch,
                                            Collection<String> blacklistedIds, Set<String> changedFiles) throws SolmeRioException {
		Collection<TrackedFinding> findingsAddedOnBranch = getFindingsAddedInCommits(commitsOnBranch);
		// Each finding located in a file Gerrit does not list as changed is removed and logged as
		// a warning before any other filtering.
		findingsAddedOnBranch.removeIf(finding -> {
			if (!changedFiles.contains(finding.getLocation().getUniformPath())) {
				logger.warn(
						"Wanted to vote for finding '" + finding.getId() + "' in file '"
								+ finding.getLocation().getUniformPath()
								+ "' but that file was not actually changed in " + schedulingCommit.toString());
				return true;
			}
			return false;
		});

		// Both views start from the same findings; the red-only filters below replace one or both
		// with filtered collections.
		FilteredFindings filteredFindings = new FilteredFindings(findingsAddedOnBranch);
		// Keeps only RED assessments. For example, with the votes flag on and the comments flag
		// off, a YELLOW finding is still commented on but does not turn the vote into DISLIKE.
		Predicate<? super TrackedFinding> keepOnlyRedFindingsFilter = finding -> finding
				.getAssessment() == ETrafficLightColor.RED;
		if (isIgnoreYellowFindingsForVotesEnabled) {
			filteredFindings.findingsRelevantForVotes = CollectionUtils.filter(findingsAddedOnBranch,
					keepOnlyRedFindingsFilter);
		}
		if (isIgnoreYellowFindingsForCommentsEnabled) {
			filteredFindings.findingsRelevantForComments = CollectionUtils.filter(findingsAddedOnBranch,
					keepOnlyRedFindingsFilter);
		}

		// Paths that exist after replaying every commit on the branch; findings in files deleted
		// or renamed away by then are dropped below.
		Set<String> existingPaths = calculateFilesInPatchset(commitsOnBranch);

		filteredFindings
				.applyFilter(finding -> existingPaths.contains(finding.getLocation().getUniformPath()));

		// Blacklisted IDs are removed last from both views; applyFilter returns the same object,
		// so it can be returned directly.
		return filteredFindings
				.applyFilter(finding -> !blacklistedIds.contains(finding.getId()));
	}

	/**
	 * Uses the raw element history store to identify all files that actually exist in the last commit on the
	 * reviewed branch.
	 */
	private Set<String> calculateFilesInPatchset(List<ParentedCommitDescriptor> commitsOnBranch)
			throws StorageException {
		// Schema of ElementHistoryIndex, built from its Index annotation, needed to open a
		// timestamped view of the raw store.
		SchemaEntry schema = new SchemaEntry(ElementHistoryIndex.class,
				ElementHistoryIndex.class.getAnnotation(Index.class));
		Set<String> existingPaths = new HashSet<>();
		// Commits are replayed in list order, so a later delete or rename overrides an earlier add
		// of the same path.
		for (ParentedCommitDescriptor commit : commitsOnBranch) {
			List<RepositoryLogFileEntry> entries = repositoryLogFileIndex.getEntriesByCommit(commit);

			// Each commit's history is read as of that commit's own branch and timestamp.
			HistoryAccessOption accessOption = HistoryAccessOption
					.readTimestamp(commit.getBranchName(), commit.getTimestamp());
			IStore storeWithAccessOption = accessOption.createStore(rawElementHistoryStore, schema);
			ElementHistoryIndex historyIndex = new ElementHistoryIndex(storeWithAccessOption);
			List<RepositoryLogFileHistoryEntry> augmentedEntries = RepositoryLogFileUtils
					.augmentWithHistoryInformation(entries, historyIndex);
			for (RepositoryLogFileHistoryEntry repositoryLogFileHistoryEntry : augmentedEntries) {
				switch (repositoryLogFileHistoryEntry.getChangeType()) {
					case ADD:
					case EDIT:
						existingPaths.add(repositoryLogFileHistoryEntry.getUniformPath());
						break;
					case DELETE:
						existingPaths.remove(repositoryLogFileHistoryEntry.getUniformPath());
						break;
					// The origin path is dropped and the new path added, e.g. a change from a/X to
					// b/X leaves only b/X in the set.
					case ORIGIN_CHANGE:
						existingPaths.remove(repositoryLogFileHistoryEntry.getOriginPath());
						existingPaths.add(repositoryLogFileHistoryEntry.getUniformPath());
						break;
					// Other change types leave the set unchanged.
					default:
				}
			}
		}
		return existingPaths;
	}

	/**
	 * Two views of the branch findings, one deciding the vote and one producing comments. Every
	 * common filter is applied to both, so they differ only by the red-only choice.
	 */
	private static class FilteredFindings {

		/**
		 * As determined by {@link GerritConfigurationParameters#isIgnoreYellowFindingsForVotesEnabled}
		 */
		private Collection<TrackedFinding> findingsRelevantForVotes;

		/**
		 * As determined by {@link GerritConfigurationParameters#isIgnoreYellowFindingsForCommentsEnabled}
		 */
		private Collection<TrackedFinding> findingsRelevantForComments;

		private FilteredFindings(Collection<TrackedFinding> findingsAddedOnBranch) {
			findingsRelevantForVotes = findingsAddedOnBranch;
			findingsRelevantForComments = findingsAddedOnBranch;
		}

		/**
		 * Applies the predicate to both views and returns this object so calls can be chained, as
		 * filterFindings does.
		 */
		private FilteredFindings applyFilter(Predicate<TrackedFinding> filterPredicate) {
			findingsRelevantForVotes = CollectionUtils.filter(findingsRelevantForVotes,
					filterPredicate);
			findingsRelevantForComments = CollectionUtils.filter(findingsRelevantForComments,
					filterPredicate);
			return this;
		}
	}

	/** Creates line comments for the given findings if detailed line comments are enabled. */
	private Collection<CommentInput> createComments(ParentedCommitDescriptor lastCommit,
                                                    Optional<String> melnevoBaseUrl, String projectAlias,
                                                    Collection<TrackedFinding> relevantFindings) {
		if (!isDetailedLineCommentsEnabled) {
			return Collections.emptyList();
		}
		// One comment per finding, each carrying a link to the finding's detail page at the last
		// commit.
		return CollectionUtils.map(relevantFindings,
				finding -> new CommentInput(finding,
						buildLinkToFindingsDetail(melnevoBaseUrl, projectAlias, finding.getId(), lastCommit),
						lastCommit));
	}

	private static String formatGerritMessage(String commitMessage, Optional<String> updateReason,
                                              String linkToDeltaPerspective) {
		// Use only the title of the Git commit message (everything before the first blank line)
		String commitTitle = commitMessage.replaceAll("(?s)\\n\\n.*", "").trim();
		// A title longer than the limit is cut and marked with "...", e.g. a multi-line message
		// "Fix parser\n\nDetails" is reduced to "Fix parser" before this step.
		commitTitle = StringUtils.truncate(commitTitle, MAX_LENGTH_OF_COMMIT_MESSAGE_IN_REVIEW_COMMENT, "...");
		// Result: the quoted title, the optional update reason, a blank line, and then the link or
		// the configuration hint.
		return "Melnevo Review for Commit: \"" + commitTitle
				+ "\"" + updateReason.orElse("") + "\n\n" + linkToDeltaPerspective;
	}

	/** Returns all commits on the branch of the scheduling commit. */
	private List<ParentedCommitDescriptor> getCommitsOnReviewedBranch()
			throws StorageException {
		// Every lookup of branch commits goes through here, keyed only by the scheduling commit's
		// branch name.
		String branchName = schedulingCommit.getBranchName();
		return commitDescriptorIndex.getCommitsForBranch(branchName);
	}

	/**
	 * The vote is binary: any relevant finding gives DISLIKE and none gives RECOMMEND; the number
	 * of findings is not weighed.
	 */
	private static EGerritReviewVote evaluateFindings(Collection<TrackedFinding> relevantFindings) {
		if (relevantFindings.isEmpty()) {
			return EGerritReviewVote.RECOMMEND;
		}
		return EGerritReviewVote.DISLIKE;
	}

	private Collection<TrackedFinding> getFindingsAddedInCommits(List<ParentedCommitDescriptor> commitsForBranch)
			throws StorageException {
		// One churn list per commit; a null result yields no findings.
		List<FindingChurnList> findingChurns = findingChurnListIndex.getEntries(commitsForBranch);
		if (findingChurns == null) {
			return Collections.emptyList();
		}
		return aggregateFindings(findingChurns);
	}

	private static String buildLinkToDeltaPerspective(CommitDescriptor firstCommit, ParentedCommitDescriptor lastCommit,
                                                      Optional<String> melnevoBaseUrl, String projectAlias) {
		if (!melnevoBaseUrl.isPresent()) {
			return "Please configure the Melnevo Base URL to display a direct link to the findings here.";
		}
		return LinkCreationUtils.createDeltaPerspectiveLink(melnevoBaseUrl.get(), firstCommit,
				lastCommit, projectAlias, false);
	}

	private static String buildLinkToFindingsDetail(Optional<String> melnevoBaseUrl, String projectAlias,
                                                    String findingsId, ParentedCommitDescriptor commit) {
		if (!melnevoBaseUrl.isPresent()) {
			return "Please configure the Melnevo Base URL to display a direct link to the finding here.";
		}
		return LinkCreationUtils.createFindingsDetailLink(melnevoBaseUrl.get(), projectAlias, findingsId,
				commit);
	}

	/**
	 * Returns the findings added in the given finding churns, excluding those that were removed again in one of the
	 * churns.
	 */
	private Collection<TrackedFinding> aggregateFindings(List<FindingChurnList> findingChurns)
			throws StorageException {
		// Order matters: within each churn, adds are applied before removals, and churns are
		// applied in list order. A finding added in the first commit and removed in the third is
		// dropped, while one removed and later re-added is kept.
		Set<String> findingIds = new HashSet<>();
		// Commits without a churn entry are skipped.
		for (FindingChurnList findingChurn : CollectionUtils.filterNullEntries(findingChurns)) {
			findingChurn.getAddedFindings().forEach(addedFinding -> findingIds.add(addedFinding.getId()));
			findingChurn.getRemovedFindings().forEach(removedFinding -> findingIds.remove(removedFinding.getId()));
		}

		// All surviving IDs are resolved to findings in one batch lookup.
		return trackedFindingsByIdIndex.getValues(new ArrayList<>(findingIds));
	}

	/** Returns a {@link Set} of all blacklisted finding IDs. */
	private Set<String> getBlacklistedIds() {
		try {
			// Builds a set so that the blacklist check in filterFindings is a hash lookup.
			return new HashSet<>(findingBlacklistIndex.getAllEntries().extractFirstList());
		} catch (StorageException e) {
			// A storage failure is treated as an empty blacklist, so the upload proceeds and
			// blacklisted findings can then count toward the vote and comments.
			logger.error("Could not retrieve blacklisted findings", e);
			return Collections.emptySet();
		}
	}
}
