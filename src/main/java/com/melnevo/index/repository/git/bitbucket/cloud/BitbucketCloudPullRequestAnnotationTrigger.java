/*
 * Supplies the Bitbucket Cloud hooks of the shared pull request annotation base. The commit status
 * hook opens three global indexes and links to the delta view only when a server base URL is set.
 * It then posts a status built from the added findings count. The inline comment hook does
 * nothing, and the connector kind reported is BITBUCKET.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.core.authenticate.bitbucket.BitbucketUtils;
import com.melnevo.core.authenticate.bitbucket.util.CommitStatus;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.repository.git.common.MergeRequestIndex;
import com.melnevo.index.repository.git.common.PullRequestAnnotationTriggerBase;
import com.melnevo.index.utils.LinkCreationUtils;

import java.io.UnsupportedEncodingException;
import java.util.List;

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
 * This processor executes the main logic behind voting for Bitbucket Cloud. It expects a pre-calculated number of
 * added findings in the latest analysis of a configured analysis group.
 * <p>
 * It marks the analyzed commit with a commit status built from the number of added findings. Inline comments are not
 * created.
 */
public class BitbucketCloudPullRequestAnnotationTrigger extends PullRequestAnnotationTriggerBase {

	@Override
	protected void createCommitStatus(int addedFindingsCountForVoting, CommitDescriptor analysisCommit,
			CommitDescriptor targetCommit, MergeRequestIndex.MergeRequestInfo mergeRequestInfo,
			RepositoryLogEntry repositoryLogEntry, ConnectorConfiguration connector) throws StorageException {

		// All three indexes come from the global partition; the installation index holds
		// server-wide data, and the token and option indexes are opened the same way.
		SchemaAwareStorageSystem globalPartition = IndexUtils.getGlobalPartition(rootStorageSystemProvider);
		BitbucketCloudClientHelper clientHelper = new BitbucketCloudClientHelper(getRepositoryName(connector),
				globalPartition.openGlobalIndex(
						BitbucketCloudInstallationIndex.class, null),
				globalPartition.openGlobalIndex(AccessTokenIndex.class, null));
		ServerOptionIndex serverOptionIndex = globalPartition.openGlobalIndex(
				ServerOptionIndex.class, null);
		String baseUrl = BaseUrlOption.getBaseUrl(serverOptionIndex);

		// Without a configured base URL the status carries an empty target URL instead of a link,
		// and it is still built and posted.
		String targetUrl = "";
		if (baseUrl != null) {
			targetUrl = LinkCreationUtils.createDeltaPerspectiveLink(baseUrl, analysisCommit, targetCommit,
					getProjectAlias(), true);
		}

		CommitStatus status = BitbucketUtils.buildCommitStatus(addedFindingsCountForVoting, targetUrl);
		try {
			// The status is attached to the revision of the log entry, while analysisCommit and
			// targetCommit serve only to build the link.
			clientHelper.postNewCommitStatus(status, repositoryLogEntry.getRevision());
		} catch (UnsupportedEncodingException | ServiceCallException e) {
			getLogger().error("Voting failed: " + e.getMessage(), e);
		}
	}

	@Override
	protected void addInlineComments(ConnectorConfiguration connector, List<TrackedFinding> addedFindings,
			MergeRequestIndex.MergeRequestInfo mergeRequestInfo, CommitDescriptor analysisCommit)
			throws ServiceCallException {

		// inline comments are not created for Bitbucket Cloud
	}

	@Override
	protected ERepositoryConnector getRepositoryConnector() {
		return ERepositoryConnector.BITBUCKET;
	}

}
