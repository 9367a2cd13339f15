/*
 * Reports merge request analysis results back to GitLab by rewriting a marked section of the merge
 * request description instead of setting a commit status. createCommitStatus resolves the
 * connector's credentials, fetches the current merge request, reads the server base URL from the
 * global option index and builds a Markdown findings badge. It then hands the old description and
 * the badge to the base class's updateDescription, whose callback sends the new text to GitLab.
 * The repository connector reported is always GitLab.
 */
package com.melnevo.index.repository.git.gitlab;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.repository.git.common.MergeRequestIndex;
import com.melnevo.index.repository.git.common.PullRequestAnnotationTriggerBase;

import java.util.List;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * Trigger plugin, which reports pull request based commit status information
 * back to a host repository.
 */
public class GitLabMergeRequestAnnotationTrigger extends PullRequestAnnotationTriggerBase {

	/**
	 * These HTML comments delimit the trigger's own section of the description; both are passed to
	 * updateDescription together with the badge.
	 */
	private static final String MARKER_START = "<!-- Melnevo begin -->";
	private static final String MARKER_END = "<!-- Melnevo end -->";

	@Override
	protected void createCommitStatus(List<TrackedFinding> addedFindingsForVoting, int addedFindings,
			int inChangedCodeFindings, int removedFindings,
			CommitDescriptor sourceCommit, CommitDescriptor targetCommit,
			MergeRequestIndex.MergeRequestInfo mergeRequestInfo, RepositoryLogEntry repositoryLogEntry,
			ConnectorConfiguration connector) throws StorageException, ServiceCallException {

		// Credentials come from the update trigger's shared helper, looked up for this connector
		// in the global storage system.
		ExternalCredentials credentials = GitLabMergeRequestUpdateTrigger.extractCredentials(connector,
				IndexUtils.getGlobalStorageSystemFromProvider(rootStorageSystemProvider));

		// The credentials' URI and password serve as the GitLab endpoint and access secret for
		// both client calls below.
		GitLabClient client = new GitLabClient(credentials.uri, credentials.password);
		GitLabClient.GitLabMergeRequest mergeRequest = client.getMergeRequest(getRepositoryName(connector),
				mergeRequestInfo.getId());

		SchemaAwareStorageSystem globalPartition = IndexUtils.getGlobalPartition(rootStorageSystemProvider);
		ServerOptionIndex serverOptionIndex = globalPartition.openGlobalIndex(ServerOptionIndex.class, null);
		String baseUrl = BaseUrlOption.getBaseUrl(serverOptionIndex);
		// The badge reflects the added, in-changed-code and removed finding counts and links
		// against the source and target commits.
		String melnevoSlug = buildMarkdownPullRequestFindingsBadge(baseUrl, getProjectAlias(),
				addedFindings, inChangedCodeFindings, removedFindings, sourceCommit, targetCommit);

		updateDescription(mergeRequest.getDescription(), melnevoSlug, MARKER_START, MARKER_END,
				newDescription -> client.updateMergeRequestDescription(getRepositoryName(connector),
						mergeRequestInfo.getId(), newDescription));
	}

	@Override
	protected void addInlineComments(ConnectorConfiguration connector, List<TrackedFinding> addedFindings,
			MergeRequestIndex.MergeRequestInfo mergeRequestInfo, CommitDescriptor sourceCommit) {
		// TODO addInlineComments not implemented
	}

	@Override
	protected ERepositoryConnector getRepositoryConnector() {
		return ERepositoryConnector.GITLAB;
	}

}
