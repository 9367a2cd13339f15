/*
 * Writes an analysis summary for a GitLab merge request into the top of that merge request's
 * description. createCommitStatus resolves credentials from the connector, fetches the merge
 * request, and builds a label from the count of added findings. It links that label to a delta
 * view between the analysis and target commits, removes any earlier marked block, and puts the new
 * block in front. The description is written back only when the text differs, so a repeat run with
 * the same result makes no update call.
 */
package com.melnevo.index.repository.git.gitlab;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.repository.git.common.MergeRequestIndex;
import com.melnevo.index.repository.git.common.PullRequestAnnotationTriggerBase;
import com.melnevo.index.utils.LinkCreationUtils;

import java.util.List;
import java.util.regex.Pattern;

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
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Annotates GitLab merge requests by putting a Melnevo summary into the merge request description.
 */
public class GitLabMergeRequestAnnotationTrigger extends PullRequestAnnotationTriggerBase {

	/**
	 * The begin and end markers bracket the Melnevo block so a later run can find and replace it
	 * without touching the rest of the description.
	 */
	private static final String MARKER_START = "<!-- Melnevo begin -->";
	/**
	 * Both markers are also placed unescaped into a regular expression below; they hold no regex
	 * metacharacters, so they match literally, and any change that adds such characters would
	 * alter the match.
	 */
	private static final String MARKER_END = "<!-- Melnevo end -->";

	@Override
	protected void createCommitStatus(int addedFindingsCountForVoting, CommitDescriptor analysisCommit,
			CommitDescriptor targetCommit, MergeRequestIndex.MergeRequestInfo mergeRequestInfo,
			RepositoryLogEntry repositoryLogEntry, ConnectorConfiguration connector)
			throws StorageException, ServiceCallException {

		// Uses the public static helper of the update trigger, which reads the connector's
		// "Account" option and looks it up in the global credentials index; a missing account or
		// credential surfaces as ServiceCallException.
		ExternalCredentials credentials = GitLabMergeRequestUpdateTrigger.extractCredentials(connector,
				IndexUtils.getGlobalStorageSystemFromProvider(rootStorageSystemProvider));
		GitLabClient client = new GitLabClient(credentials.uri, credentials.password);

		// Always fetch the merge request fresh instead of caching it.
		GitLabClient.GitLabMergeRequest mergeRequest = client.getMergeRequest(getRepositoryName(connector),
				mergeRequestInfo.getId());

		// GitLab Markdown renders [+ +] as added (green) text and [- -] as removed (red) text, so
		// a zero count shows green and any positive count shows red.
		String melnevoSlug = "[+ No new findings +]";
		if (addedFindingsCountForVoting > 0) {
			// For example, a count of 3 yields "[- Added 3 new " followed by the word as pluralize
			// returns it for 3, then " -]".
			melnevoSlug = "[- Added " + addedFindingsCountForVoting + " new " + StringUtils.pluralize("finding",
					addedFindingsCountForVoting) + " -]";
		}

		SchemaAwareStorageSystem globalPartition = IndexUtils.getGlobalPartition(rootStorageSystemProvider);
		ServerOptionIndex serverOptionIndex = globalPartition.openGlobalIndex(ServerOptionIndex.class,
				null);
		String baseUrl = BaseUrlOption.getBaseUrl(serverOptionIndex);
		// Turns the label into a Markdown link whose target is the delta perspective between the
		// analysis commit and the target commit, built on the configured server base URL.
		melnevoSlug = "[Melnevo: " + melnevoSlug + "](" +
				LinkCreationUtils.createDeltaPerspectiveLink(baseUrl, analysisCommit, targetCommit, getProjectAlias(),
						true) + ")";

		String oldDescription = mergeRequest.getDescription();

		// DOTALL lets .* span line breaks, and the greedy match removes everything from the first
		// start marker to the last end marker plus trailing whitespace. For example, old "Intro"
		// becomes the block, a blank line, then "Intro". A rerun strips that block and blank line
		// and rebuilds the identical text, so the check below skips the update.
		String newDescription = MARKER_START + melnevoSlug + MARKER_END + "\n\n"
				+ Pattern.compile(MARKER_START + ".*" + MARKER_END + "\\s*", Pattern.DOTALL).matcher(oldDescription)
						.replaceAll("");

		// only update mr if the description changed
		if (!newDescription.equals(oldDescription)) {
			client.updateMergeRequestDescription(getRepositoryName(connector), mergeRequestInfo.getId(), newDescription);
		}
	}

	@Override
	protected void addInlineComments(ConnectorConfiguration connector, List<TrackedFinding> addedFindings,
			MergeRequestIndex.MergeRequestInfo mergeRequestInfo, CommitDescriptor analysisCommit)
			throws ServiceCallException {
		// not needed for GitLab since we voted on the MR description
	}

	@Override
	protected ERepositoryConnector getRepositoryConnector() {
		return ERepositoryConnector.GITLAB;
	}
}
