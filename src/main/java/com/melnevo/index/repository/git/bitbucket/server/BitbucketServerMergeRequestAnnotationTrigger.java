package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.index.comments.IReviewComment;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestAnnotationInput;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestAnnotationUtils;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.merge_request.voting.VotingRecord.EVotingState;
import com.melnevo.index.repository.git.bitbucket.CommitStatus;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudMergeRequestAnnotationTrigger;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerCodeInsightAnnotation.CodeInsightAnnotation;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerPullRequestComment.PullRequestComment;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerPullRequestComment.PullRequestInlineComment;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerClient;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerCodeStatus.CodeStatus;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerCodeStatus.ECodeStatus;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerPullRequest;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerPullRequest.PullRequest;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerPullRequestChanges.DiffPath;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerPullRequestChanges.PullRequestChanges;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerPullRequestDiffs.PullRequestDiffs;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase.SchedulingParameters;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.EnumSet;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.version.Version;

/**
 * MergeRequestAnnotationTrigger to add comments to the diff & Voting
 */
public class BitbucketServerMergeRequestAnnotationTrigger
        extends MergeRequestAnnotationTriggerBase<BitbucketServerPullRequest.PullRequest> {

    private static final Logger LOGGER = LogManager.getLogger();
    /** The start part of the melnevo marker */
    public static final String MARKER_START = "[//]: # (Melnevo start)";
    /** The end part of the melnevo marker */
    public static final String MARKER_END = "[//]: # (Melnevo end)";

    /** The error message displayed when a pull request is outdated */
    private static final String OUTDATED_PULL_REQUEST_MESSAGE = "You are attempting to add a comment on an out-of-date " +
            "pull request";

    /** The error message displayed when a comment has replies and cannot be deleted */
    private static final String DELETE_COMMENTS_FIRST_MESSAGE = "This comment has replies which must be deleted first";

    /**
     * String that is added to comments that could not be deleted because they have replies.
     */
    private static final String COMMENT_OUTDATED_TEXT = "This comment is potentially outdated! It could not be deleted " +
            "because" + " someone " + "replied to it.";

    /** The client for interacting with the Bitbucket Server API */
    private BitbucketServerClient client;
    /** The credentials to access Bitbucket Server */
    private ExternalCredentials credentials;

    @Override
    protected MergeRequestProvider<BitbucketServerPullRequest.PullRequest> createMergeRequestProvider(
            SchedulingParameters schedulingParameters) throws StorageException {
        // The credentials and client are kept in fields that every later method uses. This must
        // therefore run before any other override here.
        credentials = MergeRequestUpdateTriggerBase.extractCredentials(schedulingParameters.connector,
                indexLayer.openGlobalStorageSystem());
        client = new BitbucketServerClient(credentials.uri, credentials.username, credentials.password);
        return new BitBucketServerMergeRequestProvider(getBitbucketRepositoryName(schedulingParameters.connector),
                client);
    }

    @Override
    protected void addLineCommentLimitWarningToDescription(SchedulingParameters schedulingParams,
                                                           MergeRequestAnnotationInput input,
                                                           String commentLimitWarningExceededMessage)
            throws ServiceCallException {
        String repositoryName = getBitbucketRepositoryName(schedulingParams.connector);
        PullRequest pullRequest = client.getPullRequest(input.mergeRequest.getId(), repositoryName);
        String newDescription =
                MergeRequestAnnotationUtils.compileDescriptionWithLimitCommentWarning(commentLimitWarningExceededMessage,
                        pullRequest.getDescription(), MARKER_START,
                        MARKER_END, isBadgeSetToTopPosition(schedulingParams.connector));


        // A 409 here means the pull request version changed since it was fetched. The trigger is
        // rescheduled and the exception is still rethrown.
        try {
            client.putPullRequestDescription(repositoryName, input.mergeRequest.getId(), pullRequest.getVersion(),
                    newDescription, pullRequest.getReviewers());
        } catch (ServiceCallException e) {
            rescheduleTriggerIfNecessary(e, input);
        }

    }

    @Override
    protected void removeExistingMelnevoMarkersFromDescription(SchedulingParameters schedulingParams,
                                                                 MergeRequestAnnotationInput input)
            throws ServiceCallException, StorageException {
        String repositoryName = getBitbucketRepositoryName(schedulingParams.connector);
        PullRequest pullRequest = client.getPullRequest(input.mergeRequest.getId(), repositoryName);
        String currentDescription = pullRequest.getDescription();
        // The description is rewritten only when both markers are present. A description holding
        // just one marker is left as it is.
        if (currentDescription.contains(MARKER_START) && currentDescription.contains(MARKER_END)) {
            try {
                MergeRequestAnnotationUtils.cutMelnevoMarkersFromDescription(currentDescription, MARKER_START,
                        MARKER_END,
                        newDescription -> client.putPullRequestDescription(repositoryName, input.mergeRequest.getId(),
                                pullRequest.getVersion(),
                                newDescription, pullRequest.getReviewers()));

            } catch (ServiceCallException e) {
                rescheduleTriggerIfNecessary(e, input);
            }
        }
    }


    @Override
    protected EnumSet<MergeRequestAnnotationMechanism> getMergeRequestAnnotationMechanisms()
            throws ServiceCallException {
        // Servers older than 5.15 fall back to plain inline comments; newer ones get Code Insights
        // annotations.
        Version minimumVersion = new Version(5, 15);
        if (BitbucketServerRepositoryConnectorDescriptor.isOutdatedServerVersion(minimumVersion,
                client.getServerVersion())) {
            return EnumSet.of(MergeRequestAnnotationMechanism.INLINE_COMMENTS);
        }
        // Exactly one mechanism is ever returned, so addInlineComments posts through a single
        // path.
        return EnumSet.of(MergeRequestAnnotationMechanism.PLATFORM_SPECIFIC);
    }

    @Override
    protected void deleteInlineCommentsAfterCommentLimitExceeded(SchedulingParameters schedulingParams,
                                                                 MergeRequestAnnotationInput input)
            throws ServiceCallException {
        String repositoryName = getBitbucketRepositoryName(schedulingParams.connector);
        List<DiffPath> changes =
                client.getPullRequestChanges(repositoryName, input.mergeRequest.getId()).getValues();
        deleteExistingPullRequestComments(changes, repositoryName, input.mergeRequest);
    }

    @Override
    protected void addBadgesToMergeRequest(SchedulingParameters schedulingParams,
                                           MergeRequestAnnotationInput input, String badgeAsMarkdown)
            throws ServiceCallException, StorageException {
        String repositoryName = getBitbucketRepositoryName(schedulingParams.connector);
        PullRequest pullRequest = client.getPullRequest(input.mergeRequest.getId(), repositoryName);
        try {
            MergeRequestAnnotationUtils.updateDescription(pullRequest.getDescription(), badgeAsMarkdown, MARKER_START,
                    MARKER_END,
                    isBadgeSetToTopPosition(schedulingParams.connector),
                    newDescription -> client.putPullRequestDescription(repositoryName,
                            input.mergeRequest.getId(),
                            pullRequest.getVersion(), newDescription, pullRequest.getReviewers()));
        } catch (ServiceCallException e) {
            rescheduleTriggerIfNecessary(e, input);
        }
    }

    @Override
    protected EVotingState createCommitStatus(SchedulingParameters schedulingParams,
                                              MergeRequestAnnotationInput input)
            throws ServiceCallException {
        String repositoryName = getBitbucketRepositoryName(schedulingParams.connector);
        reviewPullRequest(schedulingParams, repositoryName, input);
        return postBuildStatus(schedulingParams, input);
    }

    /**
     * Creates a review for the pull request
     */
    private void reviewPullRequest(SchedulingParameters schedulingParams, String repositoryName,
                                   MergeRequestAnnotationInput input)
            throws ServiceCallException {
        if (!isVotingReviewEnabled(schedulingParams.connector)) {
            return;
        }

        CodeStatus codeStatus;
        // Any added finding relevant to voting means NEEDS_WORK; none means APPROVED.
        if (input.getAddedFindingsForVoting().size() == 0) {
            codeStatus = ECodeStatus.APPROVED.getStatus();
        } else {
            codeStatus = ECodeStatus.NEEDS_WORK.getStatus();
        }

        // The review is posted as the user from the stored credentials, so those credentials must
        // belong to a reviewer-capable account.
        client.putPullRequestReview(repositoryName, input.mergeRequest.getId(), credentials.username, codeStatus);
    }

    /**
     * Posts a new commit build status to the pull request. Depending on the input's findings, either a successful or
     * failed build status will be posted.
     */
    private EVotingState postBuildStatus(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input)
            throws ServiceCallException {
        // With build status voting off the state is VOTED. The review above may still have been
        // posted.
        if (!isVoteAsBuildStatusEnabled(schedulingParams.connector)) {
            return EVotingState.VOTED;
        }

        CommitStatus status =
                BitbucketCloudMergeRequestAnnotationTrigger.createCommitStatus(input, schedulingParams.linkProvider);
        client.postNewCommitStatus(status, input.mergeRequest.sourceHead);
        // The commit status is built by the Bitbucket Cloud trigger, so this check depends on its
        // state string being exactly "SUCCESSFUL".
        if(status.getState().equals("SUCCESSFUL")) {
            return EVotingState.VOTED_POSITIVE;
        } else {
            return EVotingState.VOTED_NEGATIVE;
        }
    }

    @Override
    protected void addInlineComments(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input,
                                     List<IReviewComment> reviewComments) throws ServiceCallException {
        String repositoryName = getBitbucketRepositoryName(schedulingParams.connector);
        // delete all pull request comments created by the Melnevo service user before posting the new one(s)
        PullRequestChanges changes = client.getPullRequestChanges(repositoryName, input.mergeRequest.getId());
        // Old Melnevo comments are removed before new ones are posted, on both annotation paths,
        // so a rerun does not leave duplicates.
        deleteExistingPullRequestComments(changes.getValues(), repositoryName, input.mergeRequest);
        PullRequestDiffs diffs = client.getPullRequestDiff(repositoryName, input.mergeRequest.getId());
        for (MergeRequestAnnotationMechanism annotationMechanism : getMergeRequestAnnotationMechanisms()) {
            switch (annotationMechanism) {
                case PLATFORM_SPECIFIC:
                    postCodeInsightAnnotations(schedulingParams, input, reviewComments, repositoryName, diffs);
                    break;
                case INLINE_COMMENTS:
                    postInlineComments(input, reviewComments, repositoryName, changes, diffs);
                    break;
                default:
                    // This is reached only if a new mechanism value is added without a branch for
                    // it here.
                    throw new IllegalArgumentException("Unknown enum value " + annotationMechanism);
            }
        }
    }

    /**
     * Adds the inline comments to the pull request
     */
    private void postInlineComments(MergeRequestAnnotationInput input, List<IReviewComment> reviewComments,
                                    String repositoryName, PullRequestChanges changes, PullRequestDiffs diffs) {
        List<PullRequestInlineComment> commentsToBeAdded =
                BitbucketServerUtils.createInlineCommentsFromFindings(changes, reviewComments,
                        diffs);
        for (PullRequestInlineComment comment : commentsToBeAdded) {
            try {
                client.postPullRequestComment(repositoryName, input.mergeRequest.getId(), comment);
            } catch (ServiceCallException e) {
                logServiceCallFailures(e);
            } catch (UnsupportedEncodingException e) {
                LOGGER.error("Posting pull request comment failed: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Creates a code insight report for the analyzed commit as well as the associated annotations and adds the
     * inline comments to the pull request
     */
    private void postCodeInsightAnnotations(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input,
                                            List<IReviewComment> reviewComments, String repositoryName,
                                            PullRequestDiffs diffs)
            throws ServiceCallException {
        List<CodeInsightAnnotation> commentsToBeAdded =
                BitbucketServerUtils.createCodeInsightAnnotationsFromFindings(reviewComments, diffs);

        // There is one report per source head commit. An existing report is deleted first so that
        // stale annotations from an earlier run go away.
        if (client.hasReport(repositoryName, input.mergeRequest.sourceHead)) {
            client.deleteReport(repositoryName, input.mergeRequest.sourceHead);
        }

        client.createReport(repositoryName, input.mergeRequest.sourceHead,
                schedulingParams.linkProvider.createMergeRequestDetailsLink(input.mergeRequest.identifier),
                schedulingParams.linkProvider.createMelnevoLogoLink());

        // Each annotation is posted on its own, so a failure is logged and the remaining
        // annotations are still sent.
        for (CodeInsightAnnotation codeInsightAnnotation : commentsToBeAdded) {
            try {
                client.postCodeInsightAnnotation(repositoryName, input.mergeRequest.getId(), codeInsightAnnotation,
                        input.mergeRequest.sourceHead);
            } catch (ServiceCallException e) {
                logServiceCallFailures(e);
            } catch (UnsupportedEncodingException e) {
                LOGGER.error("Posting code insight annotation failed: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Logs service call failed that occurred during commenting pull requests.
     */
    private void logServiceCallFailures(ServiceCallException e) {
        // A 409 whose body carries the outdated-pull-request text is logged as a warning and the
        // commit is skipped; every other failure is logged as an error. Either way the caller goes
        // on with the next comment, so one failed post never stops the loop.
        if (e.getStatusCode() == 409 && e.getRequestBody().contains(OUTDATED_PULL_REQUEST_MESSAGE)) {
            LOGGER.warn("Pull request became outdated while commenting. This can happen if new commits are pushed " +
                    "while voting on an older commit. " +
                            "Melnevo will comment on the new latest commit instead and " +
                            "skip commit " +
                            jobDescriptor.getSchedulingCommit(),
                    e);
            return;
        }
        LOGGER.error("Posting pull request comment failed: " + e.getMessage(), e);
    }


    /**
     * Delete the comments created by the Melnevo service user, from all changed paths
     */
    private void deleteExistingPullRequestComments(List<DiffPath> diffChangedPaths, String repositoryName,
                                                   MergeRequest mergeRequest) throws ServiceCallException {
        try {
            for (DiffPath diffPath : diffChangedPaths) {
                List<PullRequestComment> pullRequestComments =
                        client.getPullRequestCommentsForPath(repositoryName, mergeRequest.getId(), diffPath.getPath());
                pullRequestComments = CollectionUtils.filter(pullRequestComments,
                        pullRequestComment -> isMelnevoFindingsComment(pullRequestComment.getText()));

                // When reply deletion is not disabled, a comment with replies is deleted together
                // with its replies. Otherwise it only gets an outdated-reply, because it cannot be
                // deleted.
                boolean melnevoIsAdmin = !BitbucketServerRepositoryConnectorDescriptor.DISABLE_COMMENT_WITH_REPLY_DELETION;

                for (PullRequestComment comment : pullRequestComments) {
                    deleteOrReplyToComment(comment, melnevoIsAdmin, repositoryName, mergeRequest);
                }
            }
        } catch (ServiceCallException serviceCallException) {
            // On a 409 saying the comment has replies, the whole deletion restarts from the first
            // path, with no limit on the number of retries. Comments already deleted are gone by
            // then, so the retry only sees what is left. Any other failure is swallowed and the
            // method returns normally.
            if (serviceCallException.getStatusCode() == 409 &&
                    serviceCallException.getRequestBody().contains(DELETE_COMMENTS_FIRST_MESSAGE)) {
                //We can only delete comments without replies if we are not an admin. Therefore we just retry deleting
                deleteExistingPullRequestComments(diffChangedPaths, repositoryName, mergeRequest);
            }
            //Otherwise just give up
        }
    }

    /**
     * Calls the api to either declare a comment potentially outdated or to delete the comment depending on
     * the permission model.
     */
    private void deleteOrReplyToComment(PullRequestComment comment, boolean melnevoIsAdmin, String repositoryName,
                                        MergeRequest mergeRequest) throws ServiceCallException {
        // Without admin rights only comments with no replies can be deleted, so a comment with
        // replies gets an outdated note instead.
        if (!comment.getReplies().isEmpty() && !melnevoIsAdmin) {
            // We need a reply to the comment as we cannot delete.
            declareCommentPotentiallyOutdated(comment, repositoryName, mergeRequest);
        } else {
            // We are an admin or the comment has no replies and can therefore be deleted
            deleteComment(comment, repositoryName, mergeRequest);
        }
    }

    /**
     * Replies to the given comment that it is potentially outdated, unless such a reply exists already.
     */
    private void declareCommentPotentiallyOutdated(PullRequestComment comment, String repositoryName,
                                                   MergeRequest mergeRequest) throws ServiceCallException {
        // The reply check looks only one level deep, so the outdated note is posted at most once
        // per top-level comment. This relies on the note text staying exactly
        // COMMENT_OUTDATED_TEXT.
        for (PullRequestComment reply : comment.getReplies()) {
            if (reply.getText().contains(COMMENT_OUTDATED_TEXT)) {
                //If someone already marked a comment as outdated, that is enough
                return;
            }
        }

        BitbucketServerPullRequestComment.PullRequestComment newReply =
                new PullRequestComment(null, COMMENT_OUTDATED_TEXT, null, comment.getId());
        client.postPullRequestComment(repositoryName, mergeRequest.getId(), newReply);
    }

    /**
     * Delete the given comment together with its replies.
     */
    private void deleteComment(BitbucketServerPullRequestComment.PullRequestComment comment, String repositoryName,
                               MergeRequest mergeRequest) throws ServiceCallException {
        // Replies are deleted depth-first before their parent, because the server refuses to
        // delete a comment that still has replies.
        if (!comment.getReplies().isEmpty()) {
            for (PullRequestComment reply : comment.getReplies()) {
                deleteComment(reply, repositoryName, mergeRequest);
            }
        }

        // The comment version goes with the request, so a comment edited since it was fetched can
        // make this call fail.
        client.deletePullRequestComment(repositoryName, mergeRequest.getId(), comment.getId(), comment.getVersion());
    }

    private static String getBitbucketRepositoryName(ConnectorConfiguration connector) {
        // The first slash becomes "/repos/" and the whole name is lowercased. For example,
        // "Proj/Repo" becomes "proj/repos/repo".
        return getRepositoryName(connector).replaceFirst("/", "/repos/").toLowerCase();
    }

    @Override
    protected ERepositoryConnector getRepositoryConnector() {
        return ERepositoryConnector.BITBUCKET_SERVER;
    }


    /**
     * Applies retry logic when the provided exception contains an HTTP status code of
     * {@link HttpURLConnection#HTTP_CONFLICT}. This status code indicates that the commit the trigger is currently
     * computing was already superseded by a newer commit. In that case we recreate the scheduler to re-attempt
     * the voting with the latest revision (while skipping all previous ones).
     *
     * @param serviceCallException the exception encountered during the voting process
     * @throws ServiceCallException always: the given {@code serviceCallException} is rethrown (after rescheduling
     *                              if it contains the {@link HttpURLConnection#HTTP_CONFLICT} status code), or a new
     *                              one if rescheduling failed
     */
    private void rescheduleTriggerIfNecessary(ServiceCallException serviceCallException,
                                              MergeRequestAnnotationInput input) throws ServiceCallException {
        // Only HTTP 409 leads to rescheduling; any other status is rethrown unchanged.
        if (serviceCallException.getStatusCode() != HttpURLConnection.HTTP_CONFLICT) {
            throw serviceCallException;
        }
        try {
            // A null second argument builds a parameter from the merge request alone, so the
            // rescheduled update picks up the newest state rather than a fixed commit.
            String parameter = MergeRequestUpdateTriggerBase.buildJobParameter(input.mergeRequest.identifier, null);
            // if the latest commit was superseded by a newer commit, we have to recreate the scheduler to re-attempt
            // voting with the latest state
            JobDescriptor job = new JobDescriptor(jobDescriptor.getInternalProjectId(),
                    jobDescriptor.getPublicProjectId(),
                    BitbucketServerMergeRequestUpdateTrigger.class, null, parameter,
                    "Reschedule trigger created with reason '" + jobDescriptor.getSchedulingReason() +
                            "' because we tried to update a pull request with outdated information.");
            SchedulerCommunicator.scheduleExternalJob(getIndexLayer(), job);
        } catch (StorageException exception) {
            throw new ServiceCallException(
                    "Could not reschedule trigger after pull request description update failed", exception);
        }
        // Even after a successful reschedule the original exception is rethrown, so this method
        // never returns normally.
        throw serviceCallException;
    }
}
