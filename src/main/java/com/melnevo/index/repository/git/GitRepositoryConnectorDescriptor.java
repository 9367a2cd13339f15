package com.melnevo.index.repository.git;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Optional;

import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Ref;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.base.CredentialsBasedRepositoryConnectorDescriptorBase;
import org.solmerio.engine.index.shared.EGitProtocol;
import org.solmerio.engine.index.shared.GitUtils;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;

/**
 * Descriptor of the connector to a Git repository. The repository is given by the account (its URL and
 * credentials) and the path suffix; remote repositories are cloned into Melnevo's working directory. The
 * descriptors of hosted Git repositories (GitHub, GitLab, Bitbucket, Gerrit) extend this class.
 */
public class GitRepositoryConnectorDescriptor extends CredentialsBasedRepositoryConnectorDescriptorBase {

	/** The default for the maximal number of nested submodule levels. */
	public static final int DEFAULT_SUB_MODULE_RECURSION_DEPTH = 5;

	/** Name of the option holding the id of the SSH private key. */
	public static final String PRIVATE_KEY_ID_OPTION = "SSH Private Key ID";

	/** The id of the server option holding the SSH private key used for the SSH protocol. */
	@ConfigExposed(name = PRIVATE_KEY_ID_OPTION, visibility = EConfigVisibility.ADVANCED, description = "The id of the "
			+ "SSH private key (configured in the server options) that is used to access the repository via SSH.")
	protected String privateKeyId = "";

	/** Whether submodules are included in the analysis. */
	@ConfigExposed(name = "Include Submodules", visibility = EConfigVisibility.ADVANCED, description = "Whether the "
			+ "contents of the submodules referenced by the repository are analyzed as well.")
	protected boolean includeSubModules = false;

	/** The maximal number of nested submodule levels. */
	@ConfigExposed(name = "Submodule recursion depth", visibility = EConfigVisibility.EXPERT, description = "The "
			+ "maximal number of nested submodule levels that are analyzed.")
	protected int subModuleRecursionDepth = DEFAULT_SUB_MODULE_RECURSION_DEPTH;

	/** The server options (for reading the SSH private key); set in {@link #init}. */
	private ServerOptionIndex serverOptions;

	/** Constructor of the plain Git connector. */
	public GitRepositoryConnectorDescriptor() {
		this(ERepositoryConnector.GIT);
		autoExpose();
	}

	/** Constructor for the connectors of hosted Git repositories. */
	protected GitRepositoryConnectorDescriptor(ERepositoryConnector type) {
		super(type, GitUtils.MASTER_BRANCH);
	}

	/** {@inheritDoc} */
	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		super.init(context);
		try {
			serverOptions = context.getGlobalStorageSystem().openGlobalIndex(ServerOptionIndex.class, null);
		} catch (StorageException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected String getChangeRetrieverBlockName() {
		return GitChangeRetriever.class.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected String getContentUpdaterBlockName() {
		return GitContentUpdater.class.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		super.createIndexes(proxy);
		proxy.createProjectIndex(GitRepositoryInfoIndex.class,
				GitRepositoryInfoIndex.createIndexName(repositoryIdentifier));
	}

	/** {@inheritDoc} */
	@Override
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		trigger.renameIndex(GitRepositoryInfoIndex.BASE_NAME,
				GitRepositoryInfoIndex.createIndexName(repositoryIdentifier));
		trigger.addBlockParameter(GitRepositoryConnector.INCLUDE_SUB_MODULES_PARAMETER, "value",
				Boolean.toString(includeSubModules));
		trigger.addBlockParameter(GitRepositoryConnector.SUB_MODULE_RECURSION_DEPTH_PARAMETER, "value",
				Integer.toString(subModuleRecursionDepth));
		if (privateKeyId != null && !privateKeyId.trim().isEmpty()) {
			trigger.addBlockParameter(GitRepositoryConnector.PRIVATE_KEY_PARAMETER, "id", privateKeyId.trim());
		}
		super.setCommonParameters(trigger);
	}

	/** {@inheritDoc} Also checks that the repository can be reached. */
	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		if (subModuleRecursionDepth < 0) {
			throw new ConnectorValidationException("The submodule recursion depth must not be negative.");
		}
		try {
			LsRemoteGitProxy proxy = new LsRemoteGitProxy(GitUtils.createCredentialsProvider(username, password,
					getPrivateKey().map(key -> key.privateKey).orElse(null)));
			validateRemoteRepository(url, proxy);
		} catch (GitAPIException | IOException | RepositoryException | URISyntaxException e) {
			throw new ConnectorValidationException("Could not access the Git repository at " + url + ": "
					+ e.getMessage(), e);
		}
	}

	/**
	 * Checks that the repository at the given URL exists: a local repository (file protocol) must be a Git
	 * repository, a remote repository must be reachable with the credentials of the proxy and have branches.
	 */
	protected void validateRemoteRepository(String baseUrl, LsRemoteGitProxy proxy) throws GitAPIException,
			IOException, RepositoryException, URISyntaxException, ConnectorValidationException {
		URI repositoryUri = GitRepositoryConnector.getRepositoryURL(baseUrl, null);
		Optional<EGitProtocol> protocol = EGitProtocol.fromUrl(repositoryUri.toString());
		if (!protocol.isPresent()) {
			throw new ConnectorValidationException("Unknown or unsupported protocol in Git URL: " + baseUrl);
		}
		if (protocol.get() == EGitProtocol.FILE) {
			GitUtils.getExistingRepository(repositoryUri).close();
			return;
		}
		Collection<Ref> refs = proxy.lsRemote(repositoryUri.toString());
		if (refs.isEmpty()) {
			throw new ConnectorValidationException("The Git repository at " + baseUrl + " has no branches.");
		}
	}

	/** Returns the SSH private key configured for the connector, if any. */
	private Optional<GitPrivateKeyOption> getPrivateKey() throws RepositoryException {
		if (serverOptions == null) {
			return Optional.empty();
		}
		return GitRepositoryConnector.getPrivateKeyOption(privateKeyId, serverOptions);
	}

	/** {@inheritDoc} A Git revision is a commit hash (or HEAD). */
	@Override
	protected boolean validateRevision(String revisionOrDate) {
		return GitUtils.isCommitHashOrHeadRef(revisionOrDate.trim());
	}

	/** Returns the start date or revision of the analysis (may be null). */
	public String getStartRevision() {
		return startRevision;
	}

	/** Returns the end date or revision of the analysis (may be null). */
	public String getEndRevision() {
		return endRevision;
	}

	/** Returns whether submodules are included. */
	public boolean isIncludeSubModules() {
		return includeSubModules;
	}

	/** Returns the maximal number of nested submodule levels. */
	public int getSubModuleRecursionDepth() {
		return subModuleRecursionDepth;
	}

	/** Returns the id of the SSH private key option (may be empty). */
	public String getPrivateKeyId() {
		return privateKeyId;
	}
}
