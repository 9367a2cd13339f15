/*
 * Answers an administrative debug request with a pretty-printed JSON dump of one git connector's
 * repository state, for tracing branch-labeling results. process picks the git connector whose
 * "Repository identifier" option equals the query target, loads it, opens a connection, and reads
 * every commit at or after the connection's start timestamp into graph nodes. A second pass links
 * parents and fills branch names from the repository's commit tree index. The nodes are then
 * sorted, and a path-building labeler supplies the branch head pointers. The repositoryId field
 * set at the start of process is read by openGitInfoIndex and resolveParentsAndBranchNames, so
 * both must run after it is set.
 */
package com.melnevo.service.debug;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.git.GitMainRepository;
import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryConnector;
import com.melnevo.index.repository.git.GitRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.GitRepositoryInfoIndex;
import com.melnevo.index.repository.git.labeling.PathBuildingBranchLabeler;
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
 * Collects information from git repositories.
 */
@ASolmeRioService(id = "debug-dump-git-information", scopes = {
		ESolmeRioServiceScope.PROJECT, }, type = ESolmeRioServiceType.DEBUG)
@ASolmeRioServiceDoc(description = "Dumps all git repository information regarding one connector so easily debug labeling problems.")
public class DebugGitInformationDumpService extends SolmeRioServiceBase {

	/** Id of the connector. */
	@JsonProperty("repositoryId")
	private String repositoryId;

	// Project configuration, repository and engine exceptions are rethrown as a
	// BadRequestException that names the requested repository id.
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The permission check runs before any index is opened, so callers without administrative
		// access touch no storage.
		getPermissions().checkAccessAdministrativeServices();

		// The target goes into a field rather than a local because the helper methods read it
		// later to name the indexes they open.
		repositoryId = query.getTarget();

		MetaIndex metaIndex = openProjectIndex(MetaIndex.class, null);

		// Only connectors registered under git's readable name are candidates; an empty list ends
		// in the not-found BadRequestException below.
		ProjectConfiguration projectConfiguration = metaIndex.getValue(ProjectConfiguration.class);
		List<ConnectorConfiguration> connectors = projectConfiguration
				.getConnectorsByName(ERepositoryConnector.GIT.getReadableName());

		try {
			// If several git connectors carry the same identifier, the first one in configuration
			// order is used.
			ConnectorConfiguration connectorInfo = connectors.stream()
					.filter(candidate -> candidate.getOptionValue("Repository identifier")
							.equals(repositoryId))
					.findFirst()
					.orElseThrow(() -> new BadRequestException("Could not find connector with name " + repositoryId));

			SchemaAwareStorageSystem globalStorageSystem = getGlobalStorageSystem();
			// The connector is resolved with the requesting user, the global storage system and
			// the external credentials index as initialization context.
			ConnectorDescriptorBase loadedConnector = ConnectorUtils.loadConnector(connectorInfo,
					new ConfigurationInitializationContext(Optional.of(getUser().getUsername()),
							globalStorageSystem,
							globalStorageSystem.openGlobalIndex(ExternalCredentialsIndex.class, null),
							ConfigurationInitializationContext.EInitializationReason.OTHER),
					info.getProjectName());

			// The instanceof test also rejects a null result, so the cast below cannot fail.
			if (!(loadedConnector instanceof GitRepositoryConnectorDescriptor)) {
				throw new BadRequestException("Connector with id " + repositoryId + " is not a git connector!");
			}

			GitRepositoryConnectorDescriptor gitConnector = (GitRepositoryConnectorDescriptor) loadedConnector;

			// The same info index goes to the connector and is later read for branch names by
			// commit, so the dump shows what the connector itself sees.
			GitRepositoryInfoIndex gitInfoIndex = openGitInfoIndex();
			GitRepositoryConnector connector = new GitRepositoryConnector((GitRepositoryConnectorDescriptor) loadedConnector,
					gitInfoIndex, openGlobalIndex(ServerOptionIndex.class, null));
			// The credentials index is set on the connector before createConnection, which runs
			// next.
			connector.externalCredentialsIndex = openGlobalIndex(ExternalCredentialsIndex.class, null);

			GitRepositoryConnection connection = connector.createConnection(getLogger());
			GitMainRepository repository = connection.getMainRepository();

			Map<String, TestCommitGraphNode> idToCommitGraphNode = getCommitsFromRepository(connection, repository);

			ArrayList<TestCommitGraphNode> sortedCommits = new ArrayList<>(idToCommitGraphNode.values());
			// Sorting uses the nodes' own natural ordering, so the JSON lists commits in that
			// order rather than in hash-map order.
			Collections.sort(sortedCommits);

			// The labeler gets the stored branch names per commit, a commit graph built from them,
			// the default branch name and a filter for included branches. Only its head-commit
			// extraction is used here.
			PathBuildingBranchLabeler labeler = new PathBuildingBranchLabeler(gitInfoIndex.getBranchNamesByCommitName(),
					connection.buildCommitGraph(gitInfoIndex.getBranchNamesByCommitName()),
					gitConnector.getDefaultBranchName(), branch -> connection.isBranchNameIncludedOrDefaultBranch(branch),
					repository);

			// The dump combines the sorted nodes, the stored commit-to-branch pairs, the labeler's
			// branch head pointers and the connector's default branch.
			GitDebugInformation debugInformation = new GitDebugInformation(sortedCommits,
					new PairList<>(gitInfoIndex.getBranchNamesByCommitName()), labeler.extractBranchesWithHeadCommit(),
					connector.defaultBranchName);

			return createTextResult(JsonUtils.serializeToJSONPrettyPrinted(debugInformation));

		} catch (ProjectConfigurationException | RepositoryException | SolmeRioException e) {
			throw new BadRequestException("Could not load connector " + repositoryId, e);
		}
	}

	/** Get all relevant commit nodes from git repository */
	private Map<String, TestCommitGraphNode> getCommitsFromRepository(GitRepositoryConnection connection,
			GitMainRepository repository) throws RepositoryException, StorageException {
		Map<String, TestCommitGraphNode> idToCommitGraphNode = new HashMap<>();
		for (RevCommit revCommit : repository.getAllCommits()) {
			// Commit time is in seconds and is scaled to milliseconds for comparison. The 1000L
			// makes the product a long: 1,700,000,000 s becomes 1,700,000,000,000 ms, which would
			// overflow int arithmetic.
			if (revCommit.getCommitTime() * 1000L < connection.getStartTimestamp()) {
				continue;
			}

			TestCommitGraphNode testCommit = new TestCommitGraphNode(revCommit.getName(),
					revCommit.getFullMessage(), revCommit.getCommitTime());
			// Nodes are keyed by commit name, so a commit returned twice keeps only its last node.
			idToCommitGraphNode.put(testCommit.getName(), testCommit);
		}

		// Parents are linked in a separate pass because a parent's node must already exist in the
		// map before it can be attached.
		resolveParentsAndBranchNames(connection, repository, idToCommitGraphNode);

		return idToCommitGraphNode;
	}

	/** Resolve parent and branch attributes for all commit nodes */
	private void resolveParentsAndBranchNames(GitRepositoryConnection connection, GitMainRepository repository,
			Map<String, TestCommitGraphNode> idToCommitGraphNode) throws RepositoryException, StorageException {
		CommitTreeIndex commitTree = openProjectIndex(CommitTreeIndex.class,
				CommitTreeIndex.getIndexNameForRepository(repositoryId), null);
		// Collectors.toMap throws IllegalStateException if two tree nodes carry the same revision.
		Map<String, String> commitNameToBranchMapping = commitTree.loadTree().getAllNodes().stream()
				.collect(Collectors.toMap(node -> node.getRevision().getRevision(),
						node -> node.getRevision().getBranchName()));

		for (RevCommit revCommit : repository.getAllCommits()) {
			// The same start-timestamp filter as the first pass guarantees that every commit
			// visited here has a node in the map.
			if (revCommit.getCommitTime() * 1000L < connection.getStartTimestamp()) {
				continue;
			}

			TestCommitGraphNode commitNode = idToCommitGraphNode.get(revCommit.getName());
			for (RevCommit parent : revCommit.getParents()) {
				TestCommitGraphNode parentNode = idToCommitGraphNode.get(parent.getName());
				// Parents older than the start timestamp have no node and are skipped, so the
				// oldest kept commits appear as roots.
				if (parentNode != null) {
					commitNode.addParent(parentNode);
				}
			}

			// A commit absent from the commit tree gets a null branch name.
			commitNode.setBranchName(commitNameToBranchMapping.get(commitNode.getName()));
		}
	}

	private GitRepositoryInfoIndex openGitInfoIndex() throws StorageException {
		// The index name is the repository id followed by "-git-repository-infos".
		return openProjectIndex(GitRepositoryInfoIndex.class, repositoryId + "-" + "git-repository-infos", null);
	}

	/** All data to be collected for one connector */
	public static class GitDebugInformation {

		@JsonProperty("commitNodes")
		public final List<TestCommitGraphNode> commitNodes;

		@JsonProperty("gitCommitInfos")
		public final PairList<String, String> gitCommitInfos;

		@JsonProperty("gitBranchPointers")
		public final PairList<String, String> gitBranchPointers;

		@JsonProperty("defaultBranch")
		public final String defaultBranch;

		public GitDebugInformation(List<TestCommitGraphNode> commitNodes,
								   PairList<String, String> gitCommitInfos, PairList<String, String> gitBranchPointers, String defaultBranch) {
			this.commitNodes = commitNodes;
			this.gitCommitInfos = gitCommitInfos;
			this.gitBranchPointers = gitBranchPointers;
			this.defaultBranch = defaultBranch;
		}
	}

}
