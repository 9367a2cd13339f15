/*
 * Builds a JSON snapshot of one git connector's commit graph for debugging labeling. process finds
 * the git connector whose repository identifier equals the request target, loads it, opens a
 * connection and reads the main repository. getCommitsFromRepository makes one node per commit at
 * or after the connection's start timestamp. A second pass in resolveParentsAndBranchNames then
 * links parents and attaches branch names taken from the commit tree index. The sorted nodes, the
 * branch names per commit from the git info index, the branch head pointers and the default branch
 * are wrapped in GitDebugInformation and returned as pretty-printed JSON text.
 */
package com.melnevo.service.debug;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.git.GitMainRepository;
import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryConnector;
import com.melnevo.index.repository.git.GitRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.GitRepositoryInfoIndex;
import com.melnevo.index.repository.git.labeling.TestCommitGraphNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.collections.PairList;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Dumps all git repository information regarding one connector so easily debug labeling problems.
 */
@ASolmeRioService(id = "debug-dump-git-information", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.DEBUG)
@ASolmeRioServiceDoc(description = "Dumps all git repository information regarding one connector so easily debug labeling problems.")
public class DebugGitInformationDumpService extends SolmeRioServiceBase {

	/** The id of the repository to analyze */
	@JsonProperty("repositoryId")
	private String repositoryId;

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The check comes before any index or repository is opened, so callers without
		// administrative access get nothing.
		getPermissions().checkAccessAdministrativeServices();

		// Stored in a field because openGitInfoIndex and resolveParentsAndBranchNames read it
		// later in the same request.
		repositoryId = query.getTarget();
		MetaIndex metaIndex = openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = metaIndex.getValue(ProjectConfiguration.class);
		// Only connectors registered under the git connector's readable name are considered.
		List<ConnectorConfiguration> connectors = projectConfiguration.getConnectorsByName(
				ERepositoryConnector.GIT.getReadableName());

		try {
			// The first connector whose "Repository identifier" option equals the target wins; if
			// none matches, the request ends with a bad request.
			ConnectorConfiguration connectorInfo = connectors.stream()
					.filter(connector -> connector.getOptionValue("Repository identifier").equals(repositoryId))
					.findFirst()
					.orElseThrow(() -> new BadRequestException(
							"Could not find connector with name " + repositoryId));

			SchemaAwareStorageSystem globalStorageSystem = getGlobalStorageSystem();
			// The context carries the current user's name, the global storage system and its
			// credentials index, with the reason OTHER.
			ConfigurationInitializationContext context = new ConfigurationInitializationContext(
					Optional.of(getUser().getUsername()), globalStorageSystem,
					globalStorageSystem.openGlobalIndex(ExternalCredentialsIndex.class, null),
					ConfigurationInitializationContext.EInitializationReason.OTHER);
			ConnectorDescriptorBase loadedConnector = ConnectorUtils.loadConnector(connectorInfo, context,
					info.getProjectName());
			// This also rejects a null result, since instanceof is false for null.
			if (!(loadedConnector instanceof GitRepositoryConnectorDescriptor)) {
				throw new BadRequestException("Connector with id " + repositoryId + " is not a git connector!");
			}
			GitRepositoryConnectorDescriptor gitConnector = (GitRepositoryConnectorDescriptor) loadedConnector;
			GitRepositoryConnector connector = new GitRepositoryConnector(gitConnector, openGitInfoIndex(),
					openGlobalIndex(ServerOptionIndex.class, null));
			// Set on the connector before createConnection is called below.
			connector.externalCredentialsIndex = openGlobalIndex(ExternalCredentialsIndex.class, null);

			GitRepositoryConnection connection = (GitRepositoryConnection) connector.createConnection(getLogger());

			GitMainRepository repository = connection.getMainRepository();
			// The nodes come back in a HashMap with no set order, so they are copied into a list
			// and sorted by TestCommitGraphNode's natural order.
			Map<String, TestCommitGraphNode> idToCommitGraphNode = getCommitsFromRepository(connection, repository);
			ArrayList<TestCommitGraphNode> sortedCommits = new ArrayList<>(idToCommitGraphNode.values());
			Collections.sort(sortedCommits);
			// gitCommitInfos is built from the git info index's branch names by commit name, and
			// gitBranchPointers from the connection's branches with their head commits.
			GitDebugInformation debugInformation = new GitDebugInformation(sortedCommits,
					new PairList<>(openGitInfoIndex().getBranchNamesByCommitName()),
					connection.extractBranchesWithHeadCommit(), connector.defaultBranchName);
			return createTextResult(JsonUtils.serializeToJSONPrettyPrinted(debugInformation));

		} catch (ProjectConfigurationException | SolmeRioException e) {
			throw new BadRequestException("Could not load connector " + repositoryId, e);
		}
	}

	private Map<String, TestCommitGraphNode> getCommitsFromRepository(GitRepositoryConnection connection,
			GitMainRepository repository) throws RepositoryException, StorageException {
		Map<String, TestCommitGraphNode> idToCommitGraphNode = new HashMap<>();

		for (RevCommit revCommit : repository.getAllCommits()) {

			// getCommitTime is in seconds and the start timestamp is in milliseconds. The 1000L
			// makes the product a long, so large times cannot overflow int. For example, commit
			// time 5 becomes 5000 and is skipped when the start timestamp is 6000.
			if (revCommit.getCommitTime() * 1000L < connection.getStartTimestamp()) {
				continue;
			}

			TestCommitGraphNode testCommit = new TestCommitGraphNode(revCommit.getName(), revCommit.getFullMessage(),
					revCommit.getCommitTime());
			// Keyed by commit name, so the second pass can find each node and its parents.
			idToCommitGraphNode.put(testCommit.getName(), testCommit);
		}
		resolveParentsAndBranchNames(connection, repository, idToCommitGraphNode);
		return idToCommitGraphNode;
	}

	private void resolveParentsAndBranchNames(GitRepositoryConnection connection, GitMainRepository repository,
			Map<String, TestCommitGraphNode> idToCommitGraphNode) throws RepositoryException, StorageException {
		// The commit tree index stored for this repository id is the source of the branch names.
		CommitTreeIndex commitTree = openProjectIndex(CommitTreeIndex.class,
				CommitTreeIndex.getIndexNameForRepository(repositoryId), null);

		// If two tree nodes share a revision, for example the same commit on two branches, the
		// first branch name is kept.
		Map<String, String> commitNameToBranchMapping = commitTree.loadTree().getAllNodes().stream().collect(
				Collectors.toMap(node -> node.getRevision().getRevision(), node -> node.getRevision().getBranchName(),
						(first, second) -> first));

		// Linking runs as a separate pass so that every kept commit already has a node, whatever
		// order getAllCommits returns. The same start-timestamp filter ensures the lookup below
		// finds a node.
		for (RevCommit revCommit : repository.getAllCommits()) {

			if (revCommit.getCommitTime() * 1000L < connection.getStartTimestamp()) {
				continue;
			}

			TestCommitGraphNode commitNode = idToCommitGraphNode.get(revCommit.getName());

			for (RevCommit parent : revCommit.getParents()) {
				TestCommitGraphNode parentNode = idToCommitGraphNode.get(parent.getName());
				// Parents older than the start timestamp have no node and are left out, so the
				// oldest kept commits show no parents.
				if (parentNode != null) {
					commitNode.addParent(parentNode);
				}
			}
			// Null when the commit tree has no node for this commit.
			commitNode.setBranchName(commitNameToBranchMapping.get(commitNode.getName()));
		}
	}

	private GitRepositoryInfoIndex openGitInfoIndex() throws StorageException {
		// The index name is the repository id plus "-git-repository-infos", for example
		// "repo-git-repository-infos" for the id "repo", so repositoryId must already be set.
		return openProjectIndex(GitRepositoryInfoIndex.class, repositoryId + "-" + "git-repository-infos", null);
	}

	/** Keeps information for debugging git repositories. */
	public static class GitDebugInformation {
		/** List of all commit nodes in the repository */
		@JsonProperty("commitNodes")
		public final List<TestCommitGraphNode> commitNodes;

		/** List of commit hashes to indicate if a commit was already indexed */
		@JsonProperty("gitCommitInfos")
		public final PairList<String, String> gitCommitInfos;

		/** List of branch name pointers to the head commits of the given branch names */
		@JsonProperty("gitBranchPointers")
		public final PairList<String, String> gitBranchPointers;

		/** The default branch name of the connection */
		@JsonProperty("defaultBranch")
		public final String defaultBranch;

		/** Constructor. */
		public GitDebugInformation(List<TestCommitGraphNode> commitNodes, PairList<String, String> gitCommitInfos,
				PairList<String, String> gitBranchPointers, String defaultBranch) {
			this.commitNodes = commitNodes;
			this.gitCommitInfos = gitCommitInfos;
			this.gitBranchPointers = gitBranchPointers;
			this.defaultBranch = defaultBranch;
		}
	}
}
