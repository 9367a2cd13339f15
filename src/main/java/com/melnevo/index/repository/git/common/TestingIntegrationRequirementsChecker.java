/*
 * Decides whether test-gap line comments, test-gap voting or test-coverage voting may run for a
 * merge request, and gives a reason when they may not. Each public check builds an ordered stream
 * of requirements, each pairing a predicate with the result to return if it fails, and hands it to
 * checkRequirements. That method returns the first failing result or SUCCESS. The predicates read
 * project storage through index suppliers set up in the constructor, so storage is only opened
 * when a check reaches a storage-backed requirement.
 */
package com.melnevo.index.repository.git.common;

import com.google.common.base.Preconditions;
import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.merge_request.MergeRequestAnnotationInput;
import org.solmerio.engine.index.resource.TokenElementIndex;
import com.melnevo.index.testcoverage.LineCoverageIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.function.BiPredicateWithException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.jetbrains.annotations.VisibleForTesting;

/** A helper class to check for the requirements for testing integrations. */
public class TestingIntegrationRequirementsChecker {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Each storage handle is held as a supplier rather than an opened index, so building the
	 * checker does not touch storage and StorageException surfaces only from the checks.
	 */
	private final SupplierWithException<ExternalResultsPartitionLastUpdateIndex, StorageException> externalResultsPartitionLastUpdateIndex;
	private final SupplierWithException<LineCoverageIndex, StorageException> lineCoverageIndex;
	private final SupplierWithException<IBranchingLayer, StorageException> tokenElementBranchingLayer;
	private final ExternalUploadsVotingCondition externalUploadsVotingCondition;
	private final SupplierWithException<ExternalAnalysisPartitionIndex, StorageException> externalAnalysisPartitionIndex;

	/**
	 * A null externalUploadsVotingCondition means voting never waits for external uploads; see
	 * waitingForExternalUploads.
	 */
	public TestingIntegrationRequirementsChecker(ProjectStorageSystem projectStorage,
												 CommitDescriptor schedulingCommit,
												 @Nullable ExternalUploadsVotingCondition externalUploadsVotingCondition) {
		this.externalUploadsVotingCondition = externalUploadsVotingCondition;

		// The coverage and last-update indices are read at the head of the scheduling commit's
		// branch, so later checks see the newest stored state of that branch rather than the state
		// at the commit.
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readHead(schedulingCommit.getBranchName());
		this.externalResultsPartitionLastUpdateIndex = SupplierWithException.memoize(
				() -> projectStorage.openProjectIndex(ExternalResultsPartitionLastUpdateIndex.class,
						historyAccessOption));
		this.lineCoverageIndex = SupplierWithException.memoize(
				() -> projectStorage.openProjectIndex(LineCoverageIndex.class, historyAccessOption));
		// The content branching layer gives the timestamp of the latest code commit, which
		// coveragePartitionHasBeenUpdated compares against coverage upload times.
		this.tokenElementBranchingLayer = SupplierWithException.memoize(
				() -> projectStorage.openBranchingLayer("content", TokenElementIndex.class));
		// Unlike the two indices above, this one is opened with a null history access option.
		this.externalAnalysisPartitionIndex = SupplierWithException.memoize(
				() -> projectStorage.openProjectIndex(ExternalAnalysisPartitionIndex.class, null));
	}

	/** Checks the requirements for adding line comments to the given input. */
	public ETestingIntegrationRequirementsCheckerResult checkLineCommentsRequirements(
			CommitVotingTriggerBase.SchedulingParameters schedulingParameters, MergeRequestAnnotationInput input) throws StorageException {
		// Line comments need the two test-gap enablement checks, the TGA data checks and the
		// common requirements, in that order.
		return checkRequirements(schedulingParameters, input,
				getTestGapLineCommentsRequirements(), "Skipping adding test gap line comments");
	}

	/** Checks the requirements for voting on test gaps to the given input. */
	public ETestingIntegrationRequirementsCheckerResult checkTestGapVotingRequirements(CommitVotingTriggerBase.SchedulingParameters schedulingParameters,
																					   MergeRequestAnnotationInput input)
			throws StorageException {
		return checkRequirements(schedulingParameters, input,
				getTestGapVotingRequirements(), "Skipping voting on test gaps");
	}

	/** Checks the requirements for voting on test coverage to the given input. */
	public ETestingIntegrationRequirementsCheckerResult checkTestCoverageVotingRequirements(CommitVotingTriggerBase.SchedulingParameters schedulingParameters,
																							MergeRequestAnnotationInput input)
			throws StorageException {
		// Coverage voting uses its own requirement list, so the test-gap checks (TGA data present,
		// relevant TGA changes) do not apply to it.
		return checkRequirements(schedulingParameters, input,
				getTestCoverageVotingRequirements(), "Skipping voting on test coverage");
	}

	/** Checks the common requirements for annotating/voting on test gaps/coverage to the given input. */
	@VisibleForTesting
	ETestingIntegrationRequirementsCheckerResult checkCommonRequirements(CommitVotingTriggerBase.SchedulingParameters schedulingParameters,
																		 MergeRequestAnnotationInput input)
			throws StorageException {
		// Only the common requirements are checked here, and they are logged under a different
		// message prefix.
		return checkRequirements(schedulingParameters, input,
				getCommonRequirements(), "Missing external data");
	}

	/**
	 * The first requirement whose predicate is false ends the loop, so its result is the only one
	 * logged and returned, and later predicates never run. For example, if the build is
	 * incomplete, the common list returns BUILD_INCOMPLETE without opening any storage index.
	 */
	private static ETestingIntegrationRequirementsCheckerResult checkRequirements(CommitVotingTriggerBase.SchedulingParameters schedulingParameters,
																				  MergeRequestAnnotationInput input,
																				  Stream<TestingIntegrationRequirement> requirementsToCheckStream,
																				  String messageStart) throws StorageException {
		// A stream cannot be looped over with checked exceptions in forEach, so the stream is
		// adapted to an Iterable through its iterator; a StorageException thrown by a predicate
		// then propagates straight out of this method.
		Iterable<TestingIntegrationRequirement> requirementsToCheck = requirementsToCheckStream::iterator;
		for (TestingIntegrationRequirement requirement : requirementsToCheck) {
			if (!requirement.checkerFunction()
					.test(schedulingParameters, input)) {
				// NO_TGA_CHANGES and NO_COVERABLE_LINES are also returned and logged as skips
				// here, although their isRequirementsFulfilled reports true, so callers must tell
				// them apart from real failures.
				ETestingIntegrationRequirementsCheckerResult failedCheckResult = requirement.resultIfNotFulfilled();
				LOGGER.info(LoggingUtils.INTERACTION, "{} for commit {}: {}", messageStart,
						schedulingParameters.schedulingCommit(),
						failedCheckResult.getFailureReason());
				return failedCheckResult;
			}
		}
		// An empty requirement stream also yields SUCCESS.
		return ETestingIntegrationRequirementsCheckerResult.SUCCESS;
	}

	/** Returns a stream of requirements to check for common testing integration. */
	protected Stream<TestingIntegrationRequirement> getCommonRequirements() {
		// Ordered from cheapest to costliest: the in-memory build flag first, then the three
		// checks that read project storage or the uploads condition.
		return Stream.of(
				new TestingIntegrationRequirement((param, in) -> !in.isBuildIncomplete(),
						ETestingIntegrationRequirementsCheckerResult.BUILD_INCOMPLETE),
				new TestingIntegrationRequirement((param, in) -> projectHasTestCoveragePartitions(),
						ETestingIntegrationRequirementsCheckerResult.NO_TEST_COVERAGE),
				new TestingIntegrationRequirement((param, in) -> coveragePartitionHasBeenUpdated(param.schedulingCommit()),
						ETestingIntegrationRequirementsCheckerResult.OUTDATED_TEST_COVERAGE),
				new TestingIntegrationRequirement((param, in) -> !waitingForExternalUploads(param),
						ETestingIntegrationRequirementsCheckerResult.WAITING_EXTERNAL_UPLOADS));
	}

	/**
	 * TGA data presence is checked before relevant changes, so a missing testGapInfo is reported
	 * as ERROR_CALCULATING_TGA_DATA before hasRelevantTgaChanges is ever called on it.
	 */
	private Stream<TestingIntegrationRequirement> getTestGapRequirements() {
		List<TestingIntegrationRequirement> testGapRequirements = new ArrayList<>();
		testGapRequirements.add(
				new TestingIntegrationRequirement((param, in) -> in.testGapInfo != null,
						ETestingIntegrationRequirementsCheckerResult.ERROR_CALCULATING_TGA_DATA));
		testGapRequirements.add(
				new TestingIntegrationRequirement((param, in) -> in.hasRelevantTgaChanges(),
						ETestingIntegrationRequirementsCheckerResult.NO_TGA_CHANGES));
		// The common requirements come last, so TGA-specific results take precedence over build or
		// coverage state.
		testGapRequirements.addAll(getCommonRequirements().toList());
		return testGapRequirements.stream();
	}

	/**
	 * The enablement checks come first, so a disabled integration is reported as such even when
	 * the build is incomplete or coverage is outdated.
	 */
	private Stream<TestingIntegrationRequirement> getTestGapLineCommentsRequirements() {
		return Stream.concat(
				Stream.of(
						new TestingIntegrationRequirement((param, in) -> CcpIntegrationFeatureEnablements.isTestGapIntegrationEnabled(param.connector()),
								ETestingIntegrationRequirementsCheckerResult.TEST_GAP_INTEGRATION_DISABLED),
						new TestingIntegrationRequirement((param, in) -> CcpIntegrationFeatureEnablements.isAnyTestGapCommentOptionEnabled(param.connector()),
								ETestingIntegrationRequirementsCheckerResult.TEST_GAP_LINE_COMMENT_OPTIONS_DISABLED)
				),
				getTestGapRequirements()
		);
	}

	/**
	 * The second entry fails only when a test-gap comment option is enabled, the build is
	 * incomplete and testGapInfo exists with a non-zero total. Because the common requirements
	 * later reject any incomplete build anyway, this entry only decides whether BUILD_INCOMPLETE
	 * is reported ahead of the voting-enabled and TGA checks.
	 */
	private Stream<TestingIntegrationRequirement> getTestGapVotingRequirements() {
		return Stream.concat(
				Stream.of(
						new TestingIntegrationRequirement((param, in) -> CcpIntegrationFeatureEnablements.isTestGapIntegrationEnabled(param.connector()),
								ETestingIntegrationRequirementsCheckerResult.TEST_GAP_INTEGRATION_DISABLED),
						new TestingIntegrationRequirement(
								(param, in) -> !CcpIntegrationFeatureEnablements.isAnyTestGapCommentOptionEnabled(param.connector())
										|| !in.isBuildIncomplete()
										|| in.testGapInfo == null || in.testGapInfo.testGapStates().getTotal() == 0,
								ETestingIntegrationRequirementsCheckerResult.BUILD_INCOMPLETE),
						new TestingIntegrationRequirement((param, in) -> CcpIntegrationFeatureEnablements.isVotingForTestGapsEnabled(param.connector()),
								ETestingIntegrationRequirementsCheckerResult.TEST_GAP_VOTING_DISABLED)
				),
				getTestGapRequirements()
		);
	}

	/**
	 * The order is enablement, then coverable lines, then the common requirements, so a disabled
	 * vote or a change without coverable lines returns before storage is read.
	 */
	private Stream<TestingIntegrationRequirement> getTestCoverageVotingRequirements() {
		List<TestingIntegrationRequirement> testCoverageVotingRequirements = new ArrayList<>();
		testCoverageVotingRequirements
				.add(new TestingIntegrationRequirement(
						(param, in) -> CcpIntegrationFeatureEnablements.isVotingForTestCoverageEnabled(param.connector()),
						ETestingIntegrationRequirementsCheckerResult.TEST_COVERAGE_VOTING_DISABLED));
		testCoverageVotingRequirements.add(new TestingIntegrationRequirement((param, in) -> in.hasCoverableLines(),
				ETestingIntegrationRequirementsCheckerResult.NO_COVERABLE_LINES));
		testCoverageVotingRequirements.addAll(getCommonRequirements().toList());
		return testCoverageVotingRequirements.stream();
	}

	/** @return <code>true</code> iff voting requires external uploads and not all external uploads are already there.
	 * <code>false</code> otherwise.
	 */
	@VisibleForTesting
	public boolean waitingForExternalUploads(CommitVotingTriggerBase.SchedulingParameters schedulingParameters) throws StorageException {
		// Waiting only happens when a condition is configured and reports itself unfulfilled for
		// the connector; with no condition the result is false.
		return (externalUploadsVotingCondition != null && !externalUploadsVotingCondition.isFulfilledFor(
				schedulingParameters.connector()));
	}

	/** Returns whether the project has test coverage partitions. */
	@VisibleForTesting
	public boolean projectHasTestCoveragePartitions() throws StorageException {
		// Fails, and so yields NO_TEST_COVERAGE, when the partition index lists no coverage
		// partitions at all.
		return !externalAnalysisPartitionIndex.get().getCoveragePartitions().isEmpty();
	}

	/** Returns whether the coverage partition has been updated after the last code commit. */
	@VisibleForTesting
	public boolean coveragePartitionHasBeenUpdated(CommitDescriptor commit) throws StorageException {
		// Looks up the newest content commit at or before the given commit's timestamp on its
		// branch; a null result leaves the Optional empty.
		Optional<Long> latestCodeTimestamp = Optional.ofNullable(tokenElementBranchingLayer.get()
				.getNewestCommitBeforeOrAt(commit.getBranchName(), commit.getTimestamp())).map(
				IBranchCommitInfo::getTimestamp);

		// Without any code commit there is nothing to compare against, so coverage counts as not
		// updated.
		if (latestCodeTimestamp.isEmpty()) {
			return false;
		}

		List<String> testCoveragePartitions = lineCoverageIndex.get().getPartitions();

		if (testCoveragePartitions.isEmpty()) {
			return false;
		}

		// The list may contain null entries, presumably for partitions with no recorded update;
		// those entries are skipped below.
		List<@Nullable CommitDescriptor> testCoveragePartitionsLastUpdate =
				externalResultsPartitionLastUpdateIndex.get().getLastUpdatedCommits(testCoveragePartitions);

		// One sufficiently new partition is enough. Example: latest code commit at 1000;
		// partitions last updated at 900 and 1000 give true, because 1000 >= 1000; updates at 900
		// and null give false.
		for (CommitDescriptor lastUpdate : testCoveragePartitionsLastUpdate) {
			if (lastUpdate != null && lastUpdate.getTimestamp() >= latestCodeTimestamp.get()) {
				return true;
			}
		}
		return false;
	}

	/** Stores a problem checker function as well as a result object to return if the requirement is not fulfilled. */
	protected record TestingIntegrationRequirement(BiPredicateWithException<CommitVotingTriggerBase.SchedulingParameters, MergeRequestAnnotationInput, StorageException> checkerFunction,
												   ETestingIntegrationRequirementsCheckerResult resultIfNotFulfilled) {
	}

	/** The result of the checking the requirement of a voting or annotation build. */
	public enum ETestingIntegrationRequirementsCheckerResult {

		/** Indicates that the build pipeline is currently not complete. */
		BUILD_INCOMPLETE(false, "Melnevo is waiting for the pull request's build pipeline."),
		/** No test coverage partitions for the project. */
		NO_TEST_COVERAGE(false, "Test coverage information is not available for this project."),
		/** No calculation of the required data. */
		ERROR_CALCULATING_TGA_DATA(false, "Test coverage information could not be calculated due to an error."),
		/** The newest test coverage commits are older than the latest code commit in the pull request. */
		OUTDATED_TEST_COVERAGE(false, "Test coverage partitions have not been updated for the latest commit in this pull request."),
		/** Not all required external analysis partitions have been updated yet. */
		WAITING_EXTERNAL_UPLOADS(false, "There are required external upload partitions that have not been updated yet."),
		/** Test gap integration is disabled. */
		TEST_GAP_INTEGRATION_DISABLED(false, "Test gap integration is disabled."),
		/** Posting of test gap line comments is not enabled. */
		TEST_GAP_LINE_COMMENT_OPTIONS_DISABLED(false, "Posting of test gap line comments is not enabled."),
		/** Test gap voting is disabled. */
		TEST_GAP_VOTING_DISABLED(false, "Voting for test gaps is disabled"),
		/** Test coverage voting is disabled. */
		TEST_COVERAGE_VOTING_DISABLED(false, "Voting for test coverage is disabled"),
		/** No changes in the pull request are relevant for the Test Gap Analysis */
		NO_TGA_CHANGES(true, "No changes relevant for TGA."),
		/** No coverable lines have been changed or added in the pull request */
		NO_COVERABLE_LINES(true, "No coverable lines have been changed or added."),
		/** Indicates that the requirements are currently fulfilled, so the build pipeline can be started. */
		SUCCESS(true, "");

		private final String failureReason;
		private final boolean requirementsFulfilled;

		/**
		 * Preconditions.checkArgument throws IllegalArgumentException while the enum class
		 * initialises if an unfulfilled constant has a null or empty reason. Fulfilled constants
		 * may have an empty reason, as SUCCESS does.
		 */
		ETestingIntegrationRequirementsCheckerResult(boolean requirementsFulfilled, String failureReason) {
			if (!requirementsFulfilled) {
				Preconditions.checkArgument(failureReason != null && !failureReason.isEmpty(),
						"Parameter %s should not be null or empty if %s is false."
								.formatted("failureReason", "requirementsFulfilled"));
			}
			this.requirementsFulfilled = requirementsFulfilled;
			this.failureReason = failureReason;
		}

		public String getFailureReason() {
			return failureReason;
		}

		public boolean isRequirementsFulfilled() {
			return requirementsFulfilled;
		}
	}

}
