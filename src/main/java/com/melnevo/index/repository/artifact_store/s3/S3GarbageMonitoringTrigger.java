/*
 * Scheduled task that estimates, per project, how many bytes in S3 artifact stores belong to
 * commits that no longer exist in any checked git repository, and records that figure. For each
 * project it gathers the S3 stores to check: each S3 connector in the project configuration, plus
 * the project's external storage backend when it uses the S3 protocol. For each store it lists all
 * items, pulls a revision out of each item path with the repository's extraction pattern, and
 * loads every commit name from the relevant git connectors. Items whose revision is not among
 * those commits are summed, and the total is written into the S3ArchiveIndex named after the
 * connector. Only stores whose timestamp interpretation starts with the CONNECTOR prefix produce a
 * figure; the rest are skipped.
 */
package com.melnevo.index.repository.artifact_store.s3;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.accounts.IExternalCredentialsProvider;
import org.solmerio.engine.core.core.IProfilingMonitor;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;
import com.melnevo.index.repository.git.github.GitHubInstallationIndex;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.option.ServerOptionIndex;
import com.melnevo.core.runtime.impl.rollback.PostponedRollbackIndex;
import com.melnevo.core.utils.ProjectUtils;
import com.melnevo.index.external.input.external_storage.EExternalStorageBackendProtocol;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackend;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackendIndex;
import com.melnevo.index.external.input.external_storage.ExternalStorageLookup;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.artifact_store.ArchiveIndexBase;
import com.melnevo.index.repository.artifact_store.ArtifactStoreUtils;
import com.melnevo.index.repository.artifact_store.ExtractionFailedException;
import com.melnevo.index.repository.artifact_store.PatternBasedItemPathExtractor;
import com.melnevo.index.repository.artifact_store.SimpleArtifactStoreClientBase;
import com.melnevo.index.repository.artifact_store.external_storage.S3ExternalStorageConfigurator;
import com.melnevo.index.repository.artifact_store.revision_interpretation.ERevisionInterpretationFactory;
import com.melnevo.index.repository.git.GitBranchPointerIndex;
import com.melnevo.index.repository.git.GitIndices;
import com.melnevo.index.repository.git.GitMainRepository;
import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryConnector;
import com.melnevo.index.repository.git.GitRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.GitRepositoryInfoIndex;
import com.melnevo.index.repository.git.autogc.PendingGarbageCollectionIndex;
import com.melnevo.index.repository.git.azure_devops.AzureDevOpsGitRepositoryConnector;
import com.melnevo.index.repository.git.azure_devops.AzureDevOpsGitRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudRepositoryConnector;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerRepositoryConnector;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranchesIndex;
import com.melnevo.index.repository.git.gitea.GiteaRepositoryConnector;
import com.melnevo.index.repository.git.gitea.GiteaRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.github.GitHubRepositoryConnector;
import com.melnevo.index.repository.git.github.GitHubRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.gitlab.GitLabRepositoryConnector;
import com.melnevo.index.repository.git.gitlab.GitLabRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.scm_manager.ScmManagerRepositoryConnector;
import com.melnevo.index.repository.git.scm_manager.ScmManagerRepositoryConnectorDescriptor;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.revwalk.RevCommit;

/** Computes the garbage size for the S3 artifact store. */
public class S3GarbageMonitoringTrigger extends OptionScheduledTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Runs over every project known to the global ProjectIndex; there is no per-project catch, so
	 * an exception from one project ends the run for the projects after it.
	 */
	@Override
	public void execute() throws Exception {
		ProjectIndex projectIndex = indexLayer.openGlobalIndex(ProjectIndex.class);
		for (ProjectInfo project : projectIndex.getAllProjectInfos()) {
			computeGarbageForProject(project);
		}
	}

	/**
	 * Connector-based stores are measured first, then the external storage backend, both using the
	 * same loaded project configuration.
	 */
	private void computeGarbageForProject(ProjectInfo project) throws RepositoryException, RescheduleRequestedException,
			StorageException, ProjectConfigurationException, ExtractionFailedException {
		ProjectConfiguration projectConfiguration = ProjectUtils.retrieveProjectConfig(project,
				indexLayer);
		collectMetricsForConnectors(project, projectConfiguration);
		collectMetricsForExternalStorageBackend(project, projectConfiguration);
	}

	/**
	 * The external backend's figure is stored under the fixed identifier "external-analysis-data"
	 * rather than a connector identifier.
	 */
	private void collectMetricsForExternalStorageBackend(ProjectInfo project, ProjectConfiguration projectConfiguration) throws StorageException, RepositoryException, ProjectConfigurationException, RescheduleRequestedException, ExtractionFailedException {
		ExternalStorageBackendIndex externalStorageBackendIndex =
				indexLayer.openGlobalIndex(ExternalStorageBackendIndex.class);
		Optional<ExternalStorageBackend> optStorageBackend =
				ExternalStorageLookup.getStorageBackend(projectConfiguration, externalStorageBackendIndex);
		if (optStorageBackend.isEmpty()) {
			// No external storage project mapping assigned, no internal metrics stored
			return;
		}
		ExternalStorageBackend externalStorageBackend = optStorageBackend.get();
		// Only S3 backends can be listed through an S3ArtifactStore, so any other protocol ends
		// the method without storing anything.
		if (externalStorageBackend.backendProtocol() != EExternalStorageBackendProtocol.S3) {
			// Can not extract metrics from non-S3 backends
			return;
		}
		// A fresh initialization context with the reason OTHER is built here. The
		// ExternalCredentialsIndex is cast so it can serve as the credentials provider that
		// configuration loading needs.
		ConfigurationInitializationContext initializationContext =
				new ConfigurationInitializationContext(null, indexLayer,
						(IExternalCredentialsProvider) indexLayer.openGlobalIndex(ExternalCredentialsIndex.class),
						ConfigurationInitializationContext.EInitializationReason.OTHER);
		// Builds a repository description from the project id, the project's external storage
		// mapping id and the backend. The item listing and the revision extraction pattern come
		// from this description.
		S3RepositoryInfo repositoryInfo =
				S3ExternalStorageConfigurator.getGeneratedRepositoryInfo(project.getInternalId(),
						projectConfiguration.getExternalStorageProjectMappingId(),
						initializationContext, externalStorageBackend);
		String credentialsName = externalStorageBackend.credentialsName();
		ExternalCredentials externalCredentials =
				indexLayer.openGlobalIndex(ExternalCredentialsIndex.class).getExternalCredentials(credentialsName);
		// The client is looked up by backend protocol and cast to S3ArtifactStore, which holds
		// because the protocol was checked to be S3 above.
		S3ArtifactStore client =
				(S3ArtifactStore) ArtifactStoreUtils.getClientForProtocol(externalStorageBackend,
						externalCredentials,
						indexLayer);
		// Passing the bare CONNECTOR name as the timestamp interpretation means there is no
		// ":identifier" suffix. The revision check therefore runs against the commits of all
		// git-based connectors in the project.
		collectMetricsForS3Connection(project, "external-analysis-data", repositoryInfo, client, ERevisionInterpretationFactory.CONNECTOR.name(), projectConfiguration);
	}

	private void collectMetricsForConnectors(ProjectInfo project, ProjectConfiguration projectConfiguration)
			throws StorageException, ProjectConfigurationException, RepositoryException, RescheduleRequestedException,
			ExtractionFailedException {
		// Only connectors whose readable type resolves to S3 are measured; unknown types resolve
		// to null and are skipped.
		for (ConnectorConfiguration connector : projectConfiguration.getConnectors()) {
			ERepositoryConnector connectorType = ERepositoryConnector.findByReadableName(connector.getType());
			if (connectorType == null || connectorType != ERepositoryConnector.S3) {
				continue;
			}
			// The repository info supplies the item listing, the extraction pattern and the
			// timestamp interpretation, whose value decides whether this connector is measured at
			// all.
			S3RepositoryInfo repositoryInfo = ArtifactStoreUtils.createS3RepositoryInfo(connector, null);
			S3ArtifactStore client = getS3ClientForConnector(project, connector);
			collectMetricsForS3Connection(project, connector.getIdentifier(), repositoryInfo, client, repositoryInfo.getTimestampInterpretation(), projectConfiguration);
		}
	}

	/**
	 * Stores nothing when the size computation returns -1. Otherwise the byte count goes into the
	 * S3ArchiveIndex whose name is derived from connectorIdentifier, so each connector keeps its
	 * own garbage figure.
	 */
	private void collectMetricsForS3Connection(ProjectInfo project, String connectorIdentifier, S3RepositoryInfo repositoryInfo, S3ArtifactStore client, String timestampInterpretation, ProjectConfiguration projectConfiguration) throws StorageException, ProjectConfigurationException, RepositoryException, RescheduleRequestedException, ExtractionFailedException {
		long garbageSize = computeGarbageSizeForS3Connector(project, repositoryInfo, client, timestampInterpretation, projectConfiguration);
		// -1 marks a timestamp interpretation that is not CONNECTOR-based. A real total can be 0,
		// so only this exact value means "not computed".
		if (garbageSize == -1) {
			return;
		}
		ArchiveIndexBase archiveIndexBase = (ArchiveIndexBase) indexLayer.openProjectStorageSystem(project).openProjectIndex(
				S3ArchiveIndex.class,
				S3ArchiveIndex.createIndexName(connectorIdentifier), null);
		archiveIndexBase.storeGarbageSize(garbageSize);
	}

	/**
	 * Loads the connector's full descriptor to get its configured client. The cast to
	 * S3RepositoryConnectorDescriptor relies on the caller passing only connectors of S3 type.
	 */
	private S3ArtifactStore getS3ClientForConnector(ProjectInfo project, ConnectorConfiguration connector) throws StorageException, ProjectConfigurationException {
		ConfigurationInitializationContext initializationContext = new ConfigurationInitializationContext(null,
				indexLayer, (IExternalCredentialsProvider) indexLayer.openGlobalIndex(ExternalCredentialsIndex.class),
				ConfigurationInitializationContext.EInitializationReason.OTHER);
		ConnectorDescriptorBase loadedS3Connector =
				ConnectorUtils.loadConnector(connector, initializationContext, project.getInternalId());
		S3RepositoryConnectorDescriptor s3Connector = (S3RepositoryConnectorDescriptor) loadedS3Connector;
		return s3Connector.getClient();
	}

	/**
	 * Parses the timestamp interpretation and resolves which git connectors' commits count as
	 * existing. It then lists every item in the store and sums the sizes of those whose revision
	 * is unknown. The result is the byte count, or -1 when the interpretation is not
	 * CONNECTOR-based.
	 */
	private long computeGarbageSizeForS3Connector(ProjectInfo project, S3RepositoryInfo s3RepositoryInfo, S3ArtifactStore client, String timestampInterpretation, ProjectConfiguration projectConfiguration) throws StorageException, ProjectConfigurationException, RepositoryException, RescheduleRequestedException, ExtractionFailedException {
		// The limit of 2 splits only at the first colon. For example, "CONNECTOR:repo" gives
		// ["CONNECTOR", "repo"], "CONNECTOR:a:b" gives identifier "a:b", and "CONNECTOR" alone
		// gives a single element.
		String[] parts = timestampInterpretation.split(":", 2);
		// The prefix is compared ignoring case, so "connector:repo" is accepted as well.
		if (!ERevisionInterpretationFactory.CONNECTOR.name().equalsIgnoreCase(parts[0])) {
			// we can only compute garbage metrics for CONNECTOR Interpretation
			return -1;
		}
		String connectorIdentifier;
		// With no suffix the identifier stays null, which later widens the search to all git-based
		// connectors.
		if (parts.length < 2) {
			connectorIdentifier = null;
		} else {
			connectorIdentifier = parts[1];
		}

		Set<String> gitConnectorsToCheck = getGitConnectorsForRevisionResolution(projectConfiguration, connectorIdentifier);
		ConfigurationInitializationContext initializationContext = new ConfigurationInitializationContext(null,
				indexLayer, (IExternalCredentialsProvider) indexLayer.openGlobalIndex(ExternalCredentialsIndex.class),
				ConfigurationInitializationContext.EInitializationReason.OTHER);
		// Every commit of every selected git connector is loaded into memory as a name string
		// before the item listing starts.
		Set<String> allGitRevisions = getAllGitRevisionsForConnectors(project, projectConfiguration, gitConnectorsToCheck, initializationContext);

		String repositoryIdentifierForLogging;
		// An empty or absent identifier is logged as "external-analysis-data", the same label used
		// for the external storage backend.
		if (StringUtils.isEmpty(connectorIdentifier)) {
			repositoryIdentifierForLogging = "external-analysis-data";
		} else {
			repositoryIdentifierForLogging = connectorIdentifier;
		}
		// Lists all items of the store in one call; each item supplies the full path and content
		// length used below.
		SimpleArtifactStoreClientBase.ItemQueryResultData items = client.findItems(s3RepositoryInfo, 0);

		return calculateSizeOfUploadsForNoLongerExistingCommits(s3RepositoryInfo, items, allGitRevisions, project, repositoryIdentifierForLogging);
	}

	/**
	 * Returns a one-element immutable set when a connector identifier is given. Otherwise it
	 * returns a mutable set with the identifier of each git-based connector in the project. An
	 * empty string is treated like null, so it selects all git connectors.
	 */
	private static Set<String> getGitConnectorsForRevisionResolution(ProjectConfiguration projectConfiguration, @Nullable String connectorIdentifier) {
		if (!StringUtils.isEmpty(connectorIdentifier)) {
			return Set.of(connectorIdentifier);
		}

		Set<String> gitConnectorsToCheck = new HashSet<>();
		for (ConnectorConfiguration connector : projectConfiguration.getConnectors()) {
			ERepositoryConnector connectorType = ERepositoryConnector.findByReadableName(connector.getType());
			if (connectorType == null || !ERepositoryConnector.isGitBasedConnector(connectorType)) {
				continue;
			}
			gitConnectorsToCheck.add(connector.getIdentifier());
		}
		return gitConnectorsToCheck;
	}

	/**
	 * Groups the sizes of items whose extracted revision is not in allGitRevision and returns
	 * their sum. Revisions are matched by exact string equality, so the extracted text must be
	 * written the same way as the git commit names.
	 */
	private static long calculateSizeOfUploadsForNoLongerExistingCommits(S3RepositoryInfo repositoryInfo, SimpleArtifactStoreClientBase.ItemQueryResultData items, Set<String> allGitRevision, ProjectInfo project, String repositoryIdentifierForLogging) throws RepositoryException, ExtractionFailedException {
		// The extractor takes the capture named "revision" from the repository's timestamp
		// extraction pattern and applies it to each item's full path.
		PatternBasedItemPathExtractor revisionExtractor = PatternBasedItemPathExtractor.create(repositoryInfo.getTimestampExtractionPattern(), "revision");
		Map<String, Long> sizeByRevision = new HashMap<>();
		for (SimpleArtifactStoreClientBase.ItemData item : items) {
			String revision = revisionExtractor.extractFrom(item.getFullPath());
			long size = item.getContentLength();

			// Items for existing commits are never counted, so a store whose revisions all still
			// exist reports 0.
			if (allGitRevision.contains(revision)) {
				continue;
			}

			// Adds the size to the revision's running total. For example, items of 100 and 50
			// bytes for the missing revision r1 give r1 = 150, and a 30-byte item for r2 gives r2
			// = 30.
			sizeByRevision.compute(revision, (key, oldSize) -> oldSize == null ? size : oldSize + size);
		}

		// Continuing the example, the total is 150 + 30 = 180 bytes across two revisions, which
		// the log line reports as the revision count.
		long garbageSize = sizeByRevision.values().stream().mapToLong(l -> l).sum();
		LOGGER.warn("Garbage size for project '{}' connector '{}': '{}' bytes ('{}' commit revisions)", project.getPrimaryPublicId(),
				repositoryIdentifierForLogging, garbageSize, sizeByRevision.size());
		return garbageSize;
	}

	/**
	 * Loads each named connector's descriptor, opens its git repository and merges all commit
	 * names into one set. The set is never null and is empty when no identifiers are given.
	 */
	private @NonNull Set<String> getAllGitRevisionsForConnectors(ProjectInfo project, ProjectConfiguration projectConfiguration, Collection<String> gitConnectorIdentifiers, ConfigurationInitializationContext initializationContext) throws ProjectConfigurationException, StorageException, RepositoryException {
		Set<String> allGitRevisions = new HashSet<>();
		for (String codeConnectorIdentifier : gitConnectorIdentifiers) {
			ConnectorConfiguration codeConnector =
					projectConfiguration.getConnectorByIdentifier(codeConnectorIdentifier);
			ConnectorDescriptorBase loadedConnector =
					ConnectorUtils.loadConnector(codeConnector, initializationContext, project.getInternalId());

			// The cast assumes every identifier here names a git-based connector, which holds for
			// those chosen by getGitConnectorsForRevisionResolution.
			allGitRevisions.addAll(getAllGitRevisions(indexLayer.openProjectStorageSystem(project),
					(GitRepositoryConnectorDescriptor) loadedConnector));
		}

		return allGitRevisions;
	}

	/**
	 * Bundles the global and per-project indices a git connector needs. The cross-repository merge
	 * request index is opened under a name derived from the connector identifier.
	 */
	private GitIndices getGitIndices(GitRepositoryInfoIndex gitInfoIndex, String connectorIdentifier,
									 ProjectStorageSystem projectStorageSystem) throws StorageException {
		return new GitIndices(
				gitInfoIndex,
				indexLayer.openGlobalIndex(ServerOptionIndex.class),
				indexLayer.openGlobalIndex(AccessTokenIndex.class),
				projectStorageSystem.openProjectIndex(PostponedRollbackIndex.class, null),
				projectStorageSystem.openProjectIndex(RepositoryRevisionIndex.class, null),
				indexLayer.openGlobalIndex(PendingGarbageCollectionIndex.class),
				openCrossRepositoryMergeRequestSourceBranchesIndex(projectStorageSystem, connectorIdentifier));
	}

	private static CrossRepositoryMergeRequestSourceBranchesIndex openCrossRepositoryMergeRequestSourceBranchesIndex(ProjectStorageSystem projectStorageSystem,
																													String connectorIdentifier) throws StorageException {
		return projectStorageSystem
				.openProjectIndex(CrossRepositoryMergeRequestSourceBranchesIndex.class,
						CrossRepositoryMergeRequestSourceBranchesIndex.createIndexName(connectorIdentifier), null);
	}

	/**
	 * Builds the git connector matching the descriptor's concrete type, wiring in the shared
	 * indices and the connector's branch pointer branching layer.
	 */
	private GitRepositoryConnector buildRepositoryConnector(ProjectStorageSystem projectStorageSystem, GitRepositoryInfoIndex gitInfoIndex, GitRepositoryConnectorDescriptor repositoryConnectorDescriptor) throws StorageException, ProjectConfigurationException{
		GitIndices gitIndices = getGitIndices(gitInfoIndex, repositoryConnectorDescriptor.getConnectorIdentifier(),
				projectStorageSystem);
		IBranchingLayer branchPointerIndexBranchingLayer =
				openBranchPointerIndexBranchingLayer(projectStorageSystem,
						repositoryConnectorDescriptor.getConnectorIdentifier());

		// Cases are tried in order on the descriptor's runtime type. A descriptor matching none of
		// them gets the plain GitRepositoryConnector. Only the GitHub connector also takes the
		// installation, server option and access token indices and the logger.
		GitRepositoryConnector connector = switch (repositoryConnectorDescriptor) {
			case GitLabRepositoryConnectorDescriptor gitLabRepositoryConnectorDescriptor ->
					new GitLabRepositoryConnector(gitLabRepositoryConnectorDescriptor,
							gitIndices, branchPointerIndexBranchingLayer);
			case GitHubRepositoryConnectorDescriptor gitHubRepositoryConnectorDescriptor ->
					new GitHubRepositoryConnector(gitHubRepositoryConnectorDescriptor,
							indexLayer.openGlobalIndex(GitHubInstallationIndex.class),
							indexLayer.openGlobalIndex(ServerOptionIndex.class),
							indexLayer.openGlobalIndex(AccessTokenIndex.class),
							gitIndices, branchPointerIndexBranchingLayer,
							LOGGER);
			case BitbucketServerRepositoryConnectorDescriptor bitbucketServerRepositoryConnectorDescriptor ->
					new BitbucketServerRepositoryConnector(bitbucketServerRepositoryConnectorDescriptor,
							gitIndices, branchPointerIndexBranchingLayer);
			case BitbucketCloudRepositoryConnectorDescriptor bitbucketCloudRepositoryConnectorDescriptor ->
					new BitbucketCloudRepositoryConnector(bitbucketCloudRepositoryConnectorDescriptor,
							gitIndices, branchPointerIndexBranchingLayer);
			case ScmManagerRepositoryConnectorDescriptor scmManagerRepositoryConnectorDescriptor ->
					new ScmManagerRepositoryConnector(scmManagerRepositoryConnectorDescriptor,
							gitIndices, branchPointerIndexBranchingLayer);
			case AzureDevOpsGitRepositoryConnectorDescriptor azureDevOpsGitRepositoryConnectorDescriptor ->
					new AzureDevOpsGitRepositoryConnector(azureDevOpsGitRepositoryConnectorDescriptor, gitIndices,
							branchPointerIndexBranchingLayer);
			case GiteaRepositoryConnectorDescriptor giteaRepositoryConnectorDescriptor ->
					new GiteaRepositoryConnector(giteaRepositoryConnectorDescriptor, gitIndices, branchPointerIndexBranchingLayer);
			default -> new GitRepositoryConnector(repositoryConnectorDescriptor, gitIndices,
					branchPointerIndexBranchingLayer);
		};
		return connector;
	}

	/**
	 * The branching layer is opened by the GitBranchPointerIndex name for this connector, so each
	 * connector keeps its own branch pointers.
	 */
	private static IBranchingLayer openBranchPointerIndexBranchingLayer(ProjectStorageSystem projectStorageSystem,
																		String connectorIdentifier) throws StorageException {
		return projectStorageSystem.openBranchingLayer(GitBranchPointerIndex.createIndexName(connectorIdentifier),
				GitBranchPointerIndex.class);
	}

	/**
	 * Opens a connection to the connector's main repository and collects the name of every commit
	 * that repository returns.
	 */
	private Set<String> getAllGitRevisions(ProjectStorageSystem projectStorageSystem,
										   GitRepositoryConnectorDescriptor gitConnectorDescriptor)
			throws StorageException, ProjectConfigurationException, RepositoryException {
		GitRepositoryInfoIndex gitInfoIndex =
				openGitInfoIndex(projectStorageSystem, gitConnectorDescriptor.getConnectorIdentifier());
		GitRepositoryConnector connector = buildRepositoryConnector(projectStorageSystem, gitInfoIndex, gitConnectorDescriptor);
		// The credentials index is assigned on the connector before the connection is created on
		// the next line, so it is already set when connection creation runs.
		connector.externalCredentialsIndex = indexLayer.openGlobalIndex(ExternalCredentialsIndex.class);
		GitRepositoryConnection connection = getGitRepositoryConnection(connector);

		GitMainRepository repository = connection.getMainRepository();
		Set<String> allRevisions = new HashSet<>();
		// JGit's RevCommit.getName returns the full hexadecimal object id, so these names are what
		// extracted revisions are compared against.
		for (RevCommit commit : repository.getAllCommits()) {
			allRevisions.add(commit.getName());
		}
		return allRevisions;
	}

	/**
	 * The connection is created with an empty profiling monitor and a never-canceled token, so it
	 * cannot be canceled through this path. It uses the trigger's parallel task executor.
	 */
	private GitRepositoryConnection getGitRepositoryConnection(GitRepositoryConnector connector) throws RepositoryException {
		return connector.createConnection(IProfilingMonitor.EMPTY, ICancelable.neverCanceled(), getParallelTaskExecutor());
	}

	/**
	 * Each connector's git repository info lives in its own project index, named after the
	 * connector identifier.
	 */
	private static GitRepositoryInfoIndex openGitInfoIndex(ProjectStorageSystem projectStorageSystem,
														   String connectorIdentifier) throws StorageException {
		return projectStorageSystem.openProjectIndex(GitRepositoryInfoIndex.class,
				GitRepositoryInfoIndex.createIndexName(connectorIdentifier), null);
	}
}
