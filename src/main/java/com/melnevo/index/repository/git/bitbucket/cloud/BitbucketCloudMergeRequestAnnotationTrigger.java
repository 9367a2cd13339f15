/*
 * Reports merge request analysis results to Bitbucket Cloud pull requests.
 * createMergeRequestProvider builds the shared client helper, and every other method here talks to
 * Bitbucket through it. A voting run in performVoting first builds a PENDING report and then runs
 * the base voting logic. createCommitStatus sets the report's state and details, and
 * addInlineComments stores annotations instead of posting them. sendReport then posts the report
 * and those annotations to the source head commit. Badges and warnings go into the pull request
 * description, between "---" markers, via read-modify-write updates.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.commons.links.MelnevoCommitLinkProvider;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.comments.IReviewComment;
import com.melnevo.index.merge_request.MergeRequestAnnotationInput;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestAnnotationUtils;
import com.melnevo.index.merge_request.voting.VotingException;
import com.melnevo.index.merge_request.voting.VotingRecord;
import com.melnevo.index.merge_request.voting.VotingRecord.EVotingState;
import com.melnevo.index.repository.git.bitbucket.CommitStatus;
import com.melnevo.index.repository.git.bitbucket.cloud.client.BitbucketCloudClientHelper;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest.BitbucketCloudPullRequest;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.report.BitbucketCloudCommitReport;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.report.BitbucketCloudCommitReport.EBitbucketCloudReportState;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.report.BitbucketCloudCommitReportAnnotation;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase.SchedulingParameters;
import com.melnevo.index.repository.git.common.VotingConnectorUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * Report and annotations are fields that each run overwrites, so one run's data flows between the
 * hook methods through this instance.
 */
public class BitbucketCloudMergeRequestAnnotationTrigger extends MergeRequestAnnotationTriggerBase<BitbucketCloudPullRequest> {

	/**
	 * Start and end markers are the same string, so the patterns that find old badges rely on the
	 * text between the markers ("Open in Melnevo" or "(Melnevo)") rather than on telling the
	 * two markers apart.
	 */
	private static final String MARKER_START = "---";
	/**
	 * Calling trim() on either marker leaves it unchanged, because "---" has no surrounding
	 * whitespace.
	 */
	private static final String MARKER_END = "---";

	/**
	 * Helper that communicates with Bitbucket Cloud.
	 */
	private BitbucketCloudClientHelper clientHelper;

	/**
	 * Used only to report a failed MetaIndex lookup while building badge markdown.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Generated report to be shown in the pull request
	 */
	private BitbucketCloudCommitReport report;

	/**
	 * List of annotations contained in the {@link #report}
	 */
	private List<BitbucketCloudCommitReportAnnotation> annotations;

	/**
	 * Order matters: the report must exist before the base run, because createCommitStatus writes
	 * its state and details into it. Without prepareReport first, the first run would hit a null
	 * report and later runs would reuse the previous run's report. Sending comes last, so the
	 * posted report carries the final state.
	 */
	@Override
	protected EVotingState performVoting(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input)
			throws StorageException, VotingException {

		// Starts every run from a fresh report.
		prepareReport(schedulingParams, input);
		EVotingState state = super.performVoting(schedulingParams, input);

		try {
			sendReport(input);
		} catch (ServiceCallException e) {
			// Only service failures while sending are turned into a voting error tied to the
			// scheduling commit; StorageException propagates unchanged.
			throw new VotingException.Error(schedulingParams.schedulingCommit, e);
		}

		return state;
	}

	/**
	 * The report is posted before the annotations, both against the pull request's source head
	 * commit. The field is then replaced with the report Bitbucket returns.
	 */
	private void sendReport(MergeRequestAnnotationInput input) throws ServiceCallException, StorageException {

		report = clientHelper.postCommitReport(input.mergeRequest.sourceHead, report);
		clientHelper.postAnnotations(input.mergeRequest.sourceHead, annotations);
	}

	/**
	 * Fixed values are written once per run. Details and state are placeholders:
	 * createCommitStatus replaces details with the status description and PENDING with PASSED or
	 * FAILED.
	 */
	private void prepareReport(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input) {

		this.report = new BitbucketCloudCommitReport();

		this.report.setReporter("Melnevo");
		this.report.setLink(schedulingParams.linkProvider.createMergeRequestDetailsLink(input.mergeRequest.identifier));
		this.report.setLogoUrl(schedulingParams.linkProvider.createMelnevoNotificationLogoLink());
		this.report.setData(new ArrayList<>());

		this.report.setReportState(EBitbucketCloudReportState.PENDING);
		// A constant external id, so every run posts its report under the same id.
		this.report.setExternalId("melnevo-insights");
		this.report.setReportType(BitbucketCloudCommitReport.EBitBucketCloudReportType.BUG);

		this.report.setDetails("Melnevo");
		this.report.setTitle("Melnevo Insights  ");
	}

	/**
	 * Besides returning the provider, this sets the clientHelper field that every other method
	 * here uses, so it has to run before them.
	 */
	@Override
	protected BitbucketCloudMergeRequestProvider createMergeRequestProvider(SchedulingParameters schedulingParameters)
			throws StorageException {
		GlobalStorageSystem globalPartition = indexLayer.openGlobalStorageSystem();
		// The repository name comes from the scheduling connector, and the installation and token
		// indexes come from global storage.
		clientHelper = new BitbucketCloudClientHelper(getRepositoryName(schedulingParameters.connector),
				globalPartition.openGlobalIndex(BitbucketCloudInstallationIndex.class),
				globalPartition.openGlobalIndex(AccessTokenIndex.class));
		return new BitbucketCloudMergeRequestProvider(clientHelper);
	}

	@Override
	protected String buildMergeRequestMarkdownContent(MergeRequestAnnotationInput input, MelnevoCommitLinkProvider linkProvider) {
		boolean projectHasRequirementsConnector;
		try {
			// Needed because the badge table differs depending on whether the project has a
			// requirements connector.
			projectHasRequirementsConnector = VotingConnectorUtils.projectHasRequirementsConnector(openIndexInProject(MetaIndex.class), LOGGER);
		} catch (StorageException e) {
			// A storage failure does not stop the badges; they are built as if no requirements
			// connector existed, and the error is logged.
			projectHasRequirementsConnector = false;
			LOGGER.error("Error opening MetaIndex for project, assuming no requirements connector enabled", e);
		}
		return input.buildMergeBadgesAsMarkdownTableBitbucketCloud(linkProvider, projectHasRequirementsConnector);
	}

	@Override
	protected void addBadgesToMergeRequest(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input, String badgeAsMarkdown) throws ServiceCallException, StorageException {
		// The pull request is fetched fresh so the description edit starts from its current text.
		BitbucketCloudPullRequest pullRequest = clientHelper.getPullRequest(input.mergeRequest.getId());

		// The lazy quantifiers match the shortest block from a marker through "Open in Melnevo"
		// to the next marker, so user text between separate "---" lines outside the badge block is
		// kept.
		Pattern oldBadgesPattern = Pattern.compile(Pattern.quote(MARKER_START.trim()) + "[\\S\\n\\r\\s]*?"
				+ Pattern.quote("Open in Melnevo") + "[\\S\\n\\r\\s]*?"
				+ Pattern.quote(MARKER_END.trim()), Pattern.DOTALL);

		// isBadgeSetToTopPosition decides where the badge block goes. The callback writes any new
		// description back with a PUT of the whole pull request.
		MergeRequestAnnotationUtils.updateDescription(pullRequest.getDescription(), badgeAsMarkdown, MARKER_START,
				MARKER_END, oldBadgesPattern, isBadgeSetToTopPosition(schedulingParams.connector), newDescription -> {
					pullRequest.setDescription(newDescription);
					clientHelper.putUpdatePullRequest(pullRequest);
				});
	}

	@Override
	protected EVotingState createCommitStatus(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input) throws StorageException, ServiceCallException {
		// The status is posted to the source head commit before its outcome is copied into the
		// report.
		CommitStatus status = createCommitStatus(input, schedulingParams.linkProvider);
		clientHelper.postNewCommitStatus(status, input.mergeRequest.sourceHead);

		report.setDetails(status.getDescription());
		// Only the exact state "SUCCESSFUL" counts as passing. For example, 0 added findings
		// giving "SUCCESSFUL" yields PASSED and VOTED_POSITIVE; any other state yields FAILED and
		// VOTED_NEGATIVE.
		if (status.getState().equals("SUCCESSFUL")) {
			report.setReportState(EBitbucketCloudReportState.PASSED);
			return VotingRecord.EVotingState.VOTED_POSITIVE;
		}

		report.setReportState(EBitbucketCloudReportState.FAILED);
		return VotingRecord.EVotingState.VOTED_NEGATIVE;
	}

	/**
	 * Returns a commit status with the given properties
	 */
	public static CommitStatus createCommitStatus(MergeRequestAnnotationInput input, MelnevoCommitLinkProvider linkProvider) {
		// The status depends only on how many added findings count for voting and on the details
		// link for the merge request.
		return BitbucketCloudUtils.buildCommitStatus(input.getAddedFindingsForVoting().size(),
				input.createMergeRequestDetailsLink(linkProvider));
	}

	@Override
	protected void addInlineComments(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input, List<IReviewComment> reviewComments) {
		// Nothing is sent here; the review comments are only converted to report annotations,
		// which sendReport posts after the base run.
		annotations = reviewComments.stream().map(BitbucketCloudCommitReportAnnotation::fromReviewComment).toList();
	}

	@Override
	protected void addLineCommentLimitWarningToDescription(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input, String commentLimitWarningExceededMessage) throws ServiceCallException, StorageException {
		// Read-modify-write: fetch the current description, add the limit warning between the
		// markers, then PUT the whole pull request back.
		BitbucketCloudPullRequest pullRequest = clientHelper.getPullRequest(input.mergeRequest.getId());

		String newDescription = MergeRequestAnnotationUtils.compileDescriptionWithLimitCommentWarning(commentLimitWarningExceededMessage, pullRequest.getDescription(), MARKER_START, MARKER_END, isBadgeSetToTopPosition(schedulingParams.connector));

		pullRequest.setDescription(newDescription);
		clientHelper.putUpdatePullRequest(pullRequest);
	}

	@Override
	protected void removeExistingMelnevoMarkersFromDescription(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input) throws ServiceCallException, StorageException {
		BitbucketCloudPullRequest pullRequest = clientHelper.getPullRequest(input.mergeRequest.getId());
		String currentDescription = pullRequest.getDescription();

		// Both markers are "---", so this check really only asks whether the description contains
		// "---" at all.
		if (currentDescription.contains(MARKER_START) && currentDescription.contains(MARKER_END)) {
			// The greedy ".*" runs to the last "(Melnevo)", so everything from the first marker
			// up to the marker after it is removed.
			Pattern oldBadgesPattern = Pattern.compile(Pattern.quote(MARKER_START.trim())
					+ ".*" + Pattern.quote("(Melnevo)") + ".*?"
					+ Pattern.quote(MARKER_END.trim()), Pattern.DOTALL);

			// Only the callback writes back to Bitbucket, using the same PUT of the whole pull
			// request as badge updates.
			MergeRequestAnnotationUtils.cutMelnevoMarkersFromDescription(currentDescription, MARKER_START, MARKER_END,
					oldBadgesPattern, newDescription -> {
						pullRequest.setDescription(newDescription);
						clientHelper.putUpdatePullRequest(pullRequest);
					});
		}
	}

	@Override
	protected EnumSet<MergeRequestAnnotationMechanism> getMergeRequestAnnotationMechanisms() throws ServiceCallException {
		// Reports a single mechanism, PLATFORM_SPECIFIC.
		return EnumSet.of(MergeRequestAnnotationMechanism.PLATFORM_SPECIFIC);
	}

	@Override
	protected void deleteInlineCommentsAfterCommentLimitExceeded(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input) throws ServiceCallException, StorageException {
		// Inline comments exist here only as annotations of the report, so the whole report at the
		// source head is deleted.
		clientHelper.deleteReport(input.mergeRequest.sourceHead);
	}

	@Override
	protected ERepositoryConnector getRepositoryConnector() {
		return ERepositoryConnector.BITBUCKET;
	}
}
