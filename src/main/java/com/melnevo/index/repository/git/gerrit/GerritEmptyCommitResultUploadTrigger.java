package com.melnevo.index.repository.git.gerrit;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.repository.git.common.VoteSupportingGitRepositoryConnectorDescriptorBase;
import com.melnevo.index.utils.ProjectUtils;

import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ShadowModeOption;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Triggered on every commit for a Gerrit project, but will trigger it's analysis, if there are no items to be processed
 * (aka if the commit is "empty")
 */
@ASolmeRioProcessor(description = "Triggered on every commit for a Gerrit project, becomes active if commit is empty")
public class GerritEmptyCommitResultUploadTrigger extends GerritTriggerBase {

	/**
	 * The pattern that the input key must match. Only groups named "branchName" and "commitHash" will be extracted from
	 * it.
	 */
	private static final Pattern KEY_PATTERN = Pattern.compile("^(?<branchName>[^:]+):(?<commitHash>[^:]+)$");

	/** The server option index. To get the shadow mode from */
	@ASolmeRioFieldParameter(parameter = "server-options", attribute = "r-global")
	public ServerOptionIndex serverOptionIndex;

	/** The index of commit trees to map the keys in the delta (branch names and commit hashes) to the affected nodes. */
	public CommitTreeIndex commitTreeIndex;

	/** The key delta, which represents the changes to be processed. */
	public KeyDelta commitTreeDelta;

	/** The project index to access project meta data with. */
	@ASolmeRioFieldParameter(parameter = "projects", attribute = "r-global")
	public ProjectIndex projectIndex;

	/** For accessing the current project's Gerrit connectors. */
	@ASolmeRioFieldParameter(parameter = "_meta", attribute = "r-index")
	public MetaIndex projectMetaIndex;

	/** The commit tree index. */
	@ASolmeRioParameter(name = "commit-tree", minOccurrences = 1, maxOccurrences = 1)
	public void setContentIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The index.") CommitTreeIndex treeIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		commitTreeIndex = treeIndex;
		commitTreeDelta = delta;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		// Nothing is posted in shadow mode or outside the analysis states in which voting is
		// relevant.
		if (ShadowModeOption.isShadowModeEnabled(serverOptionIndex)
				|| !VoteSupportingGitRepositoryConnectorDescriptorBase.VOTING_RELEVANT_STATES
						.contains(analysisProgressIndex.getAnalysisState())) {
			return null;
		}

		List<String> addedOrChangedKeysAsStrings = commitTreeDelta.getAddedOrChangedKeysAsStrings();
		String projectAlias = ProjectUtils.resolveProjectAlias(projectName, projectIndex);
		String gerritRepositorIdentifier = getGerritRepositoryConnectorId(projectMetaIndex);

		// Only keys of the form "branch:hash" with exactly one colon are handled; other keys are
		// skipped silently.
		for (String key : addedOrChangedKeysAsStrings) {
			Matcher matcher = KEY_PATTERN.matcher(key);
			if (!matcher.matches()) {
				continue;
			}
			String branchName = matcher.group("branchName");
			String commitHash = matcher.group("commitHash");
			// Only Gerrit branches can carry a review to post results to.
			if (!GerritRepositoryConnection.isGerritBranch(branchName)) {
				continue;
			}

			// The tree is loaded again for every key that passes the filters.
			ICommitTreeNode node = commitTreeIndex.loadTree().getNodeByRevision(
					new CommitTreeRevision(commitHash, branchName));
			// Commits with items to process are handled by the regular upload path; this trigger
			// acts only on empty commits, which would otherwise never report results.
			if (node.getState() != ECommitTreeNodeState.EMPTY) {
				continue;
			}

			GerritConfigurationParameters gerritConfigurationParameters = new GerritConfigurationParameters(
					/* isIgnoreYellowFindingsForVotesEnabled */this.isIgnoreYellowFindingsForVotesEnabled,
					/* isIgnoreYellowFindingsForCommentsEnabled */ this.isIgnoreYellowFindingsForCommentsEnabled,
					/* isDetailedLineCommentsEnabled */ this.isDetailedLineCommentsEnabled);
			GerritAnalysisResultUploader gerritAnalysisResultUploader = new GerritAnalysisResultUploader(
					new CommitDescriptor(node.getRevision().getBranchName(), node.getAdjustedTimestamp()
							.getAsLong()),
					/* projectName */projectAlias,
					/* activeFindingBlacklistEvent */"",
					/* reviewLabel */ this.reviewLabel,
					/* restClientAuthenticationModeName */ ERestClientAuthenticationMode
							.fromId(this.restClientAuthenticationModeName),
					/* commitDescriptorIndex */ this.commitDescriptorIndex,
					/* repositoryLogIndex */ this.repositoryLogIndex,
					/* repositoryFileLogIndex */ this.repositoryLogFileIndex,
					/* trackedFindingsById */ getTrackedFindingsByIdIndex(branchName),
					/* findingChurnListIndex */ this.findingChurnListIndex,
					/* findingBlacklistIndex */ this.findingBlacklistIndex,
					/* rawElementHistoryStore */ this.rawElementHistoryStore,
					/* gerritConfigurationParameters */gerritConfigurationParameters,
					/* baseUrl */ Optional.ofNullable(BaseUrlOption.getBaseUrl(serverOptionIndex)),
					/* gerritCredentials */ getAccountCredentials(),
					/* voteIncludeSupport */ this.voteIncludeSupport,
					/* gerritRepositorIdentifier */ gerritRepositorIdentifier,
					/* logger */ getLogger());

			gerritAnalysisResultUploader.execute();
		}
		return null;
	}

	/**
	 * Returns the identifier of the Gerrit connector configuration attached to this analysis project, or throws an
	 * {@link AssertionError}, if more than one exist.
	 */
	public static String getGerritRepositoryConnectorId(MetaIndex projectMetaIndex) throws StorageException,
			AssertionError {
		List<ConnectorConfiguration> connectors = GerritAnalysisResultUploadTrigger
				.getAllGerritConnectors(projectMetaIndex);
		// Exactly one Gerrit connector is expected; more than one fails the assertion.
		CCSMAssert.isFalse(connectors.size() > 1,
				"Only ever works for a single gerrit connector per project. Using more than one is not supported.");
		// With no connector at all, the list is empty and the outcome depends on the utility's
		// handling of an empty collection.
		return CollectionUtils.getAny(connectors).getIdentifier();
	}
}
