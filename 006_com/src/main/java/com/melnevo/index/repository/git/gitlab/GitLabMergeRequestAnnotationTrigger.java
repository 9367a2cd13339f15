/*
 * Keeps a GitLab merge request annotated with Melnevo findings: inline discussions are created,
 * updated in place or resolved, and a marked block in the description carries badges or a
 * comment-limit warning. createMergeRequestProvider builds a GitLabClient and stores it in a field
 * that every other override reads, so those overrides depend on it having run first. Each finding
 * is matched to an existing discussion by the id captured after the first "id=" in a note body.
 * Matching by id lets one run tell new, changed and vanished findings apart without keeping a
 * finding list. Description edits go through MergeRequestAnnotationUtils with the begin and end
 * HTML comment markers.
 */
package com.melnevo.index.repository.git.gitlab;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.comments.IReviewComment;
import com.melnevo.index.comments.ReviewCommentResolutionReasonProvider;
import com.melnevo.index.merge_request.MergeRequestAnnotationInput;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestAnnotationUtils;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.merge_request.voting.VotingRecord;
import com.melnevo.index.repository.git.gitlab.data.GitLabDiscussion;
import com.melnevo.index.repository.git.gitlab.data.GitLabMergeRequest;
import com.melnevo.index.repository.git.gitlab.data.GitLabNote;

import java.io.UnsupportedEncodingException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Trigger updating the markdown description of the GitLab merge request with Melnevo violations.
 */
public class GitLabMergeRequestAnnotationTrigger
        extends MergeRequestAnnotationTriggerBase<GitLabMergeRequest> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The two HTML comments delimit the Melnevo-owned block in the merge request description, and
     * both are passed to every MergeRequestAnnotationUtils call here.
     */
    private static final String MARKER_START = "<!-- Melnevo begin -->";
    private static final String MARKER_END = "<!-- Melnevo end -->";
    /**
     * normalizeNote uses this to drop every whitespace run, so reflowed or re-indented notes still
     * compare equal.
     */
    private static final Pattern ALL_WHITESPACE = Pattern.compile(
            "\\s+", Pattern.DOTALL);

    /**
     * For every finding posted by Melnevo we embed a finding id in an HTML comment. If a finding is resolved, we
     * respond to the MR discussion using the same ID. Essentially, this allows us to map GitLab notes to findings
     * in Melnevo without ever storing the finding list locally.
     * <p>
     * For this to work, the ID in the generated notes must look the same as in Melnevo, though. So here's an
     * example on how the note format looks like:
     * <p>
     * <code>
     * The following problems were found by Melnevo:
     * Please address all problems before merging.
     * - **[New]** [Method should return at some point. (num_return_points)](findings#id=kem8ijh82d9o3c9pj9d2bfni3)<br />
     * Method already has 1 return point(s); consider restructuring
     * </code>
     * <p>
     */
    private static final Pattern FINDINGS_ID_PATTERN = Pattern.compile("id=([a-zA-z\\d]*)");

    /**
     * Assigned only in createMergeRequestProvider and then shared by all other overrides in this
     * class.
     */
    private GitLabClient client;

    @Override
    protected MergeRequestProvider<GitLabMergeRequest> createMergeRequestProvider(
            SchedulingParameters schedulingParameters) throws StorageException {
        // The connector's credentials are resolved against global storage. Their uri and password
        // then configure the client, so a wrong connector setting surfaces as failing API calls
        // rather than here.
        ExternalCredentials credentials = MergeRequestUpdateTriggerBase.extractCredentials(schedulingParameters.connector,
                indexLayer.openGlobalStorageSystem());
        client = new GitLabClient(credentials.uri, credentials.password);
        return new GitLabMergeRequestProvider(getRepositoryName(schedulingParameters.connector),
                client);
    }

    @Override
    protected void deleteInlineCommentsAfterCommentLimitExceeded(SchedulingParameters schedulingParams,
            MergeRequestAnnotationInput input) throws ServiceCallException {
        String repositoryName = getRepositoryName(schedulingParams.connector);
        GitLabUtils.MergeRequestSpecificGitLabClient helperClient = new GitLabUtils.MergeRequestSpecificGitLabClient(client,
                getRepositoryName(schedulingParams.connector), input.mergeRequest.getId());

        // The merge request is fetched again only to get the id passed to the note deletion below.
        GitLabMergeRequest gitLabMergeRequest = client.getMergeRequest(repositoryName, input.mergeRequest.getId());

        // Only discussions whose first note looks like a Melnevo findings comment are
        // considered, so comments started by users are never deleted here.
        for (GitLabDiscussion existingDiscussions : filterNonMelnevoDiscussions(
                helperClient.listOpenOrResolvedMergeRequestDiscussions())) {
            // A discussion qualifies when it is still unresolved and it either has no replies or
            // every note is a system note or comes from the same user as its first note.
            // Discussions that another user has answered are kept.
            if (!existingDiscussions.isResolved()
                    && (existingDiscussions.getNotes().size() == 1
                    || repliesOnlyByMelnevoOrSystemNotes(existingDiscussions.getNotes()))) {
                // Only the discussion's first note is deleted, identified by getFirstNoteId.
                client.deleteMergeRequestNote(repositoryName, gitLabMergeRequest.getId(),
                        existingDiscussions.getFirstNoteId());
            }
        }
    }

    /**
     * Returns true when each note is either a system note or written by the author of
     * notes.get(0). The list must be non-empty, because get(0) is called unconditionally.
     */
    private static boolean repliesOnlyByMelnevoOrSystemNotes(List<GitLabNote> notes) {
        String authorOfOriginalComment = notes.get(0).getUsername();
        return notes.stream()
                .allMatch(note -> note.isSystemNote() || note.getUsername().equals(authorOfOriginalComment));
    }

    @Override
    protected void addLineCommentLimitWarningToDescription(SchedulingParameters schedulingParams,
            MergeRequestAnnotationInput input, String commentLimitWarningExceededMessage)
            throws ServiceCallException {
        String repositoryName = getRepositoryName(schedulingParams.connector);
        GitLabMergeRequest gitLabMergeRequest = client.getMergeRequest(repositoryName, input.mergeRequest.getId());

        // The warning text is merged into the current description between the markers, and the
        // badge-position setting decides where the block goes.
        String newDescription = MergeRequestAnnotationUtils.compileDescriptionWithLimitCommentWarning(
                commentLimitWarningExceededMessage, gitLabMergeRequest.getDescription(), MARKER_START, MARKER_END,
                isBadgeSetToTopPosition(schedulingParams.connector));
        client.updateMergeRequestDescription(repositoryName, gitLabMergeRequest.getId(), newDescription);
    }

    @Override
    protected void removeExistingMelnevoMarkersFromDescription(SchedulingParameters schedulingParams,
            MergeRequestAnnotationInput input) throws ServiceCallException, StorageException {
        String repositoryName = getRepositoryName(schedulingParams.connector);
        GitLabMergeRequest gitLabMergeRequest = client.getMergeRequest(repositoryName, input.mergeRequest.getId());

        String currentDescription = gitLabMergeRequest.getDescription();

        // Both markers must be present. If either one is missing, the description is left as it is
        // and no update request is sent.
        if (currentDescription.contains(MARKER_START) && currentDescription.contains(MARKER_END)) {
            MergeRequestAnnotationUtils.cutMelnevoMarkersFromDescription(currentDescription, MARKER_START,
                    MARKER_END,
                    newDescription -> client.updateMergeRequestDescription(repositoryName, gitLabMergeRequest.getId(),
                            newDescription));
        }
    }

    @Override
    protected EnumSet<MergeRequestAnnotationMechanism> getMergeRequestAnnotationMechanisms() throws ServiceCallException {
        // Only inline comments are enabled for GitLab, so no other annotation mechanism is
        // reported.
        return EnumSet.of(MergeRequestAnnotationMechanism.INLINE_COMMENTS);
    }

    @Override
    protected void addBadgesToMergeRequest(SchedulingParameters schedulingParams,
            MergeRequestAnnotationInput input, String badgeAsMarkdown)
            throws ServiceCallException, StorageException {
        String repositoryName = getRepositoryName(schedulingParams.connector);
        GitLabMergeRequest gitLabMergeRequest = client.getMergeRequest(repositoryName, input.mergeRequest.getId());
        // The badge markdown replaces or inserts the marked block, and the resulting text is sent
        // back through the callback as the new description.
        MergeRequestAnnotationUtils.updateDescription(gitLabMergeRequest.getDescription(), badgeAsMarkdown, MARKER_START, MARKER_END,
                isBadgeSetToTopPosition(schedulingParams.connector), (newDescription ->
                        client.updateMergeRequestDescription(repositoryName, gitLabMergeRequest.getId(),
                                newDescription)));
    }

    @Override
    protected VotingRecord.EVotingState createCommitStatus(SchedulingParameters schedulingParams,
            MergeRequestAnnotationInput input) {
        // Returns VOTED for every merge request, whatever the input holds.
        return VotingRecord.EVotingState.VOTED;
    }

    @Override
    protected void addInlineComments(SchedulingParameters schedulingParams,
            MergeRequestAnnotationInput input, List<IReviewComment> reviewComments)
            throws ServiceCallException {
        GitLabUtils.MergeRequestSpecificGitLabClient helperClient = new GitLabUtils.MergeRequestSpecificGitLabClient(client,
                getRepositoryName(schedulingParams.connector), input.mergeRequest.getId());

        updateDiscussions(reviewComments, helperClient, input.sourceCommit);
    }

    private void updateDiscussions(List<IReviewComment> reviewComments, GitLabUtils.MergeRequestSpecificGitLabClient helperClient,
            CommitDescriptor sourceCommit) throws ServiceCallException {
        // Maps each finding id embedded in an existing Melnevo discussion to that discussion.
        // After new notes are processed, the entries left over are discussions whose finding is
        // gone.
        Map<String, GitLabDiscussion> existingDiscussionsByFindingId = new HashMap<>();
        // Only discussions that pass the Melnevo filter are indexed. A discussion whose first note
        // has no "id=" is skipped, so it can neither be updated nor resolved later.
        for (GitLabDiscussion discussion : filterNonMelnevoDiscussions(
                helperClient.listOpenOrResolvedMergeRequestDiscussions())) {
            Matcher findingsMatcher = FINDINGS_ID_PATTERN.matcher(discussion.getFirstNoteBody());
            if (findingsMatcher.find()) {
                // If two discussions carry the same id, the later one in the list overwrites the
                // earlier one in the map.
                existingDiscussionsByFindingId.put(findingsMatcher.group(1), discussion);
            }
        }

        // Each new note either updates or confirms its matching discussion and removes that
        // discussion from the map, or it creates a new discussion.
        for (GitLabNote note : buildNewComments(reviewComments, helperClient)) {
            updateOrCreateMergeRequestDiscussion(helperClient, existingDiscussionsByFindingId, note);
        }

        // This must run after the loop, because only discussions that no current note claimed are
        // left in the map.
        resolveMergeRequestDiscussions(helperClient, existingDiscussionsByFindingId, sourceCommit);
    }

    /**
     * Resolve all MR discussions which comes from Melnevo but no longer has a corresponding finding
     */
    private void resolveMergeRequestDiscussions(
            GitLabUtils.MergeRequestSpecificGitLabClient helperClient,
            Map<String, GitLabDiscussion> existingDiscussions,
            CommitDescriptor sourceCommit) {
        try {
            // A StorageException from building the provider or from any getMarkdownText call ends
            // the whole loop and is only logged. Discussions not yet reached stay open until the
            // next run.
            ReviewCommentResolutionReasonProvider commentResolutionProvider = new ReviewCommentResolutionReasonProvider(
                    createReviewCommentResolutionReasonParameters(sourceCommit));
            for (String findingId : existingDiscussions.keySet()) {
                resolveMergeRequestDiscussion(helperClient, existingDiscussions, findingId, commentResolutionProvider);
            }
        } catch (StorageException e) {
            LOGGER.error("Resolving outdated merge request comments failed: " + e.getMessage(), e);
        }
    }

    private static void resolveMergeRequestDiscussion(GitLabUtils.MergeRequestSpecificGitLabClient helperClient,
            Map<String, GitLabDiscussion> existingDiscussions, String findingId,
            ReviewCommentResolutionReasonProvider commentResolutionProvider)
            throws StorageException {
        GitLabDiscussion discussion = existingDiscussions.get(findingId);
        // Discussions that are already resolved are skipped, so no second resolution reply is
        // posted.
        if (!discussion.isResolved()) {
            try {
                // The discussion is resolved first and then the reason reply is posted. A
                // ServiceCallException on either call is logged per finding, and the remaining
                // findings are still processed.
                helperClient.resolveMergeRequestDiscussion(discussion);
                String message = commentResolutionProvider.getMarkdownText(findingId);
                helperClient.replyToMergeRequestDiscussion(discussion, message);
            } catch (ServiceCallException e) {
                LOGGER.warn(
                        "Resolving outdated merge request comment for finding " + findingId + " failed: "
                                + e.getMessage(), e);
            }
        }
    }

    /**
     * Update the merge request discussion of the given note, if existing using the Melnevo findings id. Otherwise,
     * create a new one.
     */
    private static void updateOrCreateMergeRequestDiscussion(GitLabUtils.MergeRequestSpecificGitLabClient helperClient,
            Map<String, GitLabDiscussion> existingDiscussionsByFindingId, GitLabNote note)
            throws ServiceCallException {
        String newBody = note.getBody();

        // A note without an "id=" never matches anything and always leads to a new discussion.
        Matcher findingsIdInNewBody = FINDINGS_ID_PATTERN.matcher(newBody);
        if (findingsIdInNewBody.find()) {
            String findingsId = findingsIdInNewBody.group(1);
            GitLabDiscussion existingDiscussion = existingDiscussionsByFindingId.get(findingsId);
            // Bodies are compared after normalizeNote. A note that differs only in whitespace or
            // in the "**[New]**" label therefore causes no update.
            if (existingDiscussion != null && !normalizeNote(newBody)
                    .equals(normalizeNote(existingDiscussion.getFirstNoteBody()))) {
                helperClient.updateMergeRequestDiscussion(existingDiscussion, newBody);
            }
            // Removing the entry marks the discussion as still current, so it is not resolved
            // later. When no entry existed for this id, control falls through and a new discussion
            // is created.
            if (existingDiscussionsByFindingId.remove(normalizeNote(findingsId)) != null) {
                return;
            }
        }

        // A failure while creating a discussion is logged and the remaining notes go on. A failure
        // in updateMergeRequestDiscussion above is not caught and propagates to the caller.
        try {
            helperClient.createMergeRequestDiscussion(note);
        } catch (ServiceCallException | UnsupportedEncodingException e) {
            LOGGER.error("Posting merge request comment for note: " + note + " failed: " + e.getMessage(), e);
        }
    }

    /**
     * Some parts of the note string may change when comparing the notes from the previous and current run. The changing
     * parts should be removed using this method, e.g, the new label.
     */
    private static String normalizeNote(String noteText) {
        // For example, "- **[New]** [Msg](findings#id=abc)\n  detail" becomes
        // "-[Msg](findings#id=abc)detail".
        noteText = noteText.replace("**[New]**", "");
        return ALL_WHITESPACE.matcher(noteText).replaceAll("");
    }

    private static List<GitLabNote> buildNewComments(List<IReviewComment> reviewComments,
            GitLabUtils.MergeRequestSpecificGitLabClient helperClient) throws ServiceCallException {
        // The merge request is loaded together with its changes so that comments can be checked
        // against the diff before any notes are built.
        GitLabMergeRequest mergeRequest = helperClient.getMergeRequestWithChanges();
        List<IReviewComment> relevantComments = GitLabUtils.filterCommentsNotInMergeRequest(reviewComments, mergeRequest);

        GitLabNoteBuilder builder = new GitLabNoteBuilder(mergeRequest);
        return builder.buildNotes(relevantComments);
    }

    @Override
    protected ERepositoryConnector getRepositoryConnector() {
        return ERepositoryConnector.GITLAB;
    }

    @VisibleForTesting
    public static List<GitLabDiscussion> filterNonMelnevoDiscussions(List<GitLabDiscussion> discussions) {
        // The filter keeps a discussion only when isMelnevoFindingsComment accepts the body of its
        // first note.
        return CollectionUtils.filter(discussions,
                discussion -> isMelnevoFindingsComment(discussion.getFirstNoteBody()));
    }

}
