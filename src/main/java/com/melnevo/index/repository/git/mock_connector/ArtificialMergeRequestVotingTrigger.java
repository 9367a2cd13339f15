package com.melnevo.index.repository.git.mock_connector;

import com.melnevo.index.comments.IReviewComment;
import com.melnevo.index.merge_request.MergeRequestAnnotationInput;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.merge_request.voting.VotingRecord;
import com.melnevo.index.repository.git.mock_connector.data.ArtificialMergeRequest;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.model.CollectionOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * Annotation trigger for artificial merge requests. Since these merge requests
 * don't actually exist, annotating them does nothing.
 */
public class ArtificialMergeRequestVotingTrigger
		extends MergeRequestAnnotationTriggerBase<ArtificialMergeRequest> {

	@Override
	protected MergeRequestProvider<ArtificialMergeRequest> createMergeRequestProvider(
			SchedulingParameters schedulingParameters) throws StorageException {
		// Only the URI of the credentials is used, as the parent directory of the local
		// repository.
		ExternalCredentials credentials = MergeRequestUpdateTriggerBase.extractCredentials(schedulingParameters.connector,
				indexLayer.openGlobalStorageSystem());
		// Option names must match the labels the connector descriptor exposes; a missing option
		// gives whatever getOptionValue returns for it.
		String repositoryIdentifier = schedulingParameters.connector.getOptionValue("Repository identifier");
		String repositoryName = schedulingParameters.connector.getOptionValue("Repository name");
		String defaultBranchName = schedulingParameters.connector.getOptionValue("Default branch name");

		List<String> branchNames = CollectionOptionDescriptorBase
				.parseStringToListOfStrings(schedulingParameters.connector
						.getOptionValue(ArtificialMergeRequestRepositoryConnectorDescriptor.BRANCHES_FOR_MERGE_REQUESTS_OPTION));
		try {
			// The repository path is the credential URI with the repository name appended. The
			// LinkedHashSet drops duplicate branch names and keeps the configured order, which sets
			// the merge request ids.
			return new ArtificialMergeRequestProvider(repositoryIdentifier,
					credentials.uri + "/" + repositoryName, defaultBranchName, new LinkedHashSet<>(branchNames));
		} catch (URISyntaxException | RepositoryException | IOException e) {
			// Construction failures are rethrown as StorageException, the only checked exception
			// this method may throw.
			throw new StorageException(e);
		}
	}

	@Override
	protected void deleteInlineCommentsAfterCommentLimitExceeded(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input) {
		// Don't delete anything as we don't have comments for this connector anyway
	}

	@Override
	protected void addLineCommentLimitWarningToDescription(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input, String commentLimitWarningExceededMessage) {
		// Don't do anything for this connector as the merge request don't actually
		// exist
	}

	@Override
	protected void removeExistingMelnevoMarkersFromDescription(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input) {
		// Don't do anything for this connector as we don't have a real pull request
	}

	@Override
	protected EnumSet<MergeRequestAnnotationMechanism> getMergeRequestAnnotationMechanisms() throws ServiceCallException {
		// Only inline comments are named, and addInlineComments does nothing, so no annotation
		// reaches anywhere.
		return EnumSet.of(MergeRequestAnnotationMechanism.INLINE_COMMENTS);
	}

	@Override
	protected void addInlineComments(
			SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input,
			List<IReviewComment> reviewComments) {
		// We just don't add inline comments here
	}

	@Override
	protected void addBadgesToMergeRequest(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input, String badgeAsMarkdown) {
		// The merge request doesn't exist, so there is nowhere to add the badge
	}

	@Override
	protected VotingRecord.EVotingState createCommitStatus(
			SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input) {
		// No need for voting for this connector
		return VotingRecord.EVotingState.VOTED;
	}

	@Override
	protected ERepositoryConnector getRepositoryConnector() {
		return ERepositoryConnector.ARTIFICIAL_MERGE_REQUEST;
	}
}
