/*
 * Posts analysis results back to a Bitbucket Server pull request: a commit status that votes on
 * the number of added findings, and inline comments on the changed files. createCommitStatus reads
 * the server base URL and project alias, builds the HTTP client and posts the status.
 * addInlineComments then reuses that client and those fields, so it depends on createCommitStatus
 * having run first on the same instance. Inline commenting fetches the pull request diff, deletes
 * comments left by an earlier run, groups the added findings by path and then by start line, and
 * posts one Markdown comment per line.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.core.authenticate.bitbucket.BitbucketUtils;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketPullRequestChanges.DiffPath;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketPullRequestChanges.PullRequestChanges;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketServerPullRequestComment.PullRequestComment;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketServerPullRequestComment.PullRequestInlineComment;
import com.melnevo.core.authenticate.bitbucket.util.CommitStatus;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.repository.git.common.MergeRequestIndex;
import com.melnevo.index.repository.git.common.PullRequestAnnotationTriggerBase;
import com.melnevo.index.repository.git.gitlab.GitLabMergeRequestUpdateTrigger;
import com.melnevo.index.utils.LinkCreationUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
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
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

public class BitbucketServerPullRequestAnnotationTrigger extends PullRequestAnnotationTriggerBase {

	/**
	 * Set by createCommitStatus and then read by the inline-comment methods; baseUrl stays null
	 * when no base URL option is configured.
	 */
	private BitbucketServerClient client;
	private String baseUrl;
	private String projectAlias;

	/**
	 * Every comment line this class writes starts with one of these prefixes, which is also how
	 * deleteExistingPullRequestComments recognises its own earlier comments.
	 */
	private static final String YELLOW_FINDING_EMOJI = ":warning: ";
	private static final String RED_FINDING_EMOJI = ":no_entry: ";

	@Override
	protected void createCommitStatus(int addedFindingsCountForVoting, CommitDescriptor analysisCommit,
			CommitDescriptor targetCommit, MergeRequestIndex.MergeRequestInfo mergeRequestInfo,
			RepositoryLogEntry repositoryLogEntry, ConnectorConfiguration connector) throws StorageException,
			ServiceCallException {

		SchemaAwareStorageSystem globalPartition = IndexUtils.getGlobalPartition(rootStorageSystemProvider);
		ServerOptionIndex serverOptionIndex = globalPartition.openGlobalIndex(ServerOptionIndex.class, null);
		baseUrl = BaseUrlOption.getBaseUrl(serverOptionIndex);
		projectAlias = getProjectAlias();

		// If base url is not specified, no deeplinks can be created
		String targetUrl = "";
		// Without a base URL the status is still posted, just with an empty target link.
		if (baseUrl != null) {
			targetUrl = LinkCreationUtils.createDeltaPerspectiveLink(baseUrl, analysisCommit, targetCommit,
					projectAlias, true);
		}

		ExternalCredentials credentials = GitLabMergeRequestUpdateTrigger.extractCredentials(connector,
				IndexUtils.getGlobalStorageSystemFromProvider(rootStorageSystemProvider));
		client = new BitbucketServerClient(credentials.uri, credentials.username, credentials.password);

		CommitStatus status = BitbucketUtils.buildCommitStatus(addedFindingsCountForVoting, targetUrl);
		// A failed post is logged rather than rethrown, so a voting error does not abort the
		// caller.
		try {
			client.postNewCommitStatus(status, repositoryLogEntry.getRevision());
		} catch (UnsupportedEncodingException | ServiceCallException e) {
			getLogger().error("Voting failed: " + e.getMessage(), e);
		}
	}

	@Override
	protected void addInlineComments(ConnectorConfiguration connector, List<TrackedFinding> addedFindings,
			MergeRequestIndex.MergeRequestInfo mergeRequestInfo, CommitDescriptor analysisCommit)
			throws ServiceCallException {
		String repositoryName = getRepositoryName(connector);
		// Turns a configured name such as "PRJ/app" into the REST path form "prj/repos/app"; only
		// the first slash is replaced and the whole result is lowercased.
		repositoryName = repositoryName.replaceFirst("/", "/repos/").toLowerCase();

		PullRequestChanges changes = client.getPullRequestChanges(repositoryName, mergeRequestInfo.getId());
		// Old finding comments are removed before new ones are posted, so repeated analyses of the
		// same pull request do not pile up duplicates; only paths present in the current diff are
		// cleaned.
		deleteExistingPullRequestComments(changes.getValues(), repositoryName, mergeRequestInfo);

		List<PullRequestInlineComment> commentsToBeAdded = createInlineCommentsFromFindings(changes, addedFindings,
				analysisCommit);

		// Each comment is posted on its own, so one failure is logged and the rest are still
		// attempted.
		for (PullRequestInlineComment comment : commentsToBeAdded) {
			try {
				client.postPullRequestComment(repositoryName, mergeRequestInfo.getId(), comment);
			} catch (UnsupportedEncodingException | ServiceCallException e) {
				getLogger().error("Posting pull request comment failed: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Keeps comments whose text lacks a finding prefix and deletes the rest, passing each
	 * comment's version as returned by the server.
	 */
	private void deleteExistingPullRequestComments(List<DiffPath> diffChangedPaths, String repositoryName,
			MergeRequestIndex.MergeRequestInfo mergeRequestInfo) throws ServiceCallException {
		for (DiffPath diffPath : diffChangedPaths) {
			List<PullRequestComment> pullRequestComments = client.getPullRequestCommentsForPath(repositoryName,
					mergeRequestInfo.getId(), diffPath.getPath());
			pullRequestComments = CollectionUtils.filter(pullRequestComments,
					existingComment -> StringUtils.startsWithOneOf(existingComment.getText(),
							new String[]{RED_FINDING_EMOJI, YELLOW_FINDING_EMOJI}));

			for (PullRequestComment comment : pullRequestComments) {
				client.deletePullRequestComment(repositoryName, mergeRequestInfo.getId(), comment.getId(),
						comment.getVersion());
			}
		}
	}

	private List<PullRequestInlineComment> createInlineCommentsFromFindings(PullRequestChanges changes,
			List<TrackedFinding> addedFindings, CommitDescriptor analysisCommit) {
		List<PullRequestInlineComment> commentsToBeAdded = new ArrayList<>();
		// Collectors.toMap without a merge function requires each path to appear only once in the
		// diff.
		Map<String, String> pathToSrcPath = changes.getValues().stream()
				.collect(Collectors.toMap(DiffPath::getPath, DiffPath::getSrcPath));
		// A finding whose uniform path is absent from the diff gets a null source path from the
		// map lookup below.
		Map<String, List<TrackedFinding>> pathToFindings = addedFindings.stream()
				.collect(Collectors.groupingBy(finding -> finding.getLocation().getUniformPath()));

		pathToFindings.forEach((path, findingsList) -> commentsToBeAdded
				.addAll(getInlineCommentsForPath(path, pathToSrcPath.get(path), findingsList, changes.getToHash(),
						changes.getFromHash(), analysisCommit)));

		return commentsToBeAdded;
	}

	private List<PullRequestInlineComment> getInlineCommentsForPath(String path, String srcPath,
			List<TrackedFinding> findingsList, String toHash, String fromHash, CommitDescriptor analysisCommit) {
		List<PullRequestInlineComment> fileComments = new ArrayList<>();
		Map<Integer, List<TrackedFinding>> lineToFindingsMap = findingsList.stream()
				.collect(Collectors.groupingBy(finding -> {
					ElementLocation loc = finding.getLocation();
					if (loc instanceof TextRegionLocation) {
						return ((TextRegionLocation) loc).getRawStartLine();
					}
					return 1;
				}));

		lineToFindingsMap.forEach((line, findings) -> {
			String text = createInlineComment(findings, analysisCommit);
			fileComments.add(new PullRequestInlineComment(text, fromHash, toHash, path, srcPath, line));
		});

		return fileComments;
	}

	/**
	 * Builds one Markdown line per finding: a prefix, the message and a link to the finding's
	 * detail page for the analysed commit. YELLOW findings get the warning prefix; every other
	 * assessment gets the no-entry prefix.
	 */
	private String createInlineComment(List<TrackedFinding> findings, CommitDescriptor analysisCommit) {
		StringBuilder sb = new StringBuilder();
		for (TrackedFinding finding : findings) {
			if (finding.getAssessment() == ETrafficLightColor.YELLOW) {
				sb.append(YELLOW_FINDING_EMOJI);
			} else {
				sb.append(RED_FINDING_EMOJI);
			}
			sb.append(finding.getMessage()).append(" [(view in Melnevo)]")
					.append("(").append(LinkCreationUtils.createFindingsDetailLink(baseUrl, projectAlias,
							finding.getId(), analysisCommit)).append(")")
					.append("\n");
		}
		return sb.toString();
	}

	@Override
	protected ERepositoryConnector getRepositoryConnector() {
		return ERepositoryConnector.BITBUCKET_SERVER;
	}
}
