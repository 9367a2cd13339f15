package com.melnevo.index.repository.git;

import com.melnevo.core.authenticate.index.AccessTokenIndex;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.base.AccountBasedRepositoryConnectorBase;
import org.solmerio.engine.index.shared.GitUtils;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Connector to a Git repository: holds the parameters of the connection (set from the processor parameters written
 * by {@link GitRepositoryConnectorDescriptor}) and creates the {@link GitRepositoryConnection}. The repository URL is
 * the URL of the configured account, extended by the path suffix.
 */
public class GitRepositoryConnector extends AccountBasedRepositoryConnectorBase {

	/** Name of the parameter holding whether submodules are included. */
	public static final String INCLUDE_SUB_MODULES_PARAMETER = "include-sub-modules";

	/** Name of the parameter holding the recursion depth for submodules. */
	public static final String SUB_MODULE_RECURSION_DEPTH_PARAMETER = "sub-module-recursion-depth";

	/** Name of the parameter holding the id of the SSH private key option. */
	public static final String PRIVATE_KEY_PARAMETER = "private-key";

	/** The id (name) of the project. */
	@ASolmeRioFieldParameter(parameter = "projectname", attribute = "autowired", description = "The name of the project")
	public String projectId;

	/** Index with information on the repository kept between runs. */
	@ASolmeRioFieldParameter(parameter = GitRepositoryInfoIndex.BASE_NAME, attribute = "rw-index", description = "Index holding repository information shared between runs of the connector.")
	public GitRepositoryInfoIndex gitInfoIndex;

	/** The server options (for the working directory and the SSH private keys). */
	@ASolmeRioFieldParameter(parameter = "server-options", attribute = "r-global", description = "The server option index.")
	public ServerOptionIndex optionIndex;

	/** The access tokens (of apps used to access hosted repositories). */
	@ASolmeRioFieldParameter(parameter = "access-tokens", attribute = "rw-global", description = "The access token index", optional = true)
	public AccessTokenIndex accessTokenIndex;

	/** Whether submodules are included. */
	@ASolmeRioFieldParameter(parameter = INCLUDE_SUB_MODULES_PARAMETER, attribute = "value", description = "Whether submodules are included.", optional = true)
	public boolean includeSubModules = false;

	/** The maximal number of nested submodule levels that are included. */
	@ASolmeRioFieldParameter(parameter = SUB_MODULE_RECURSION_DEPTH_PARAMETER, attribute = "value", description = "The maximal number of nested submodule levels.", optional = true)
	public int subModuleRecursionDepth = GitRepositoryConnectorDescriptor.DEFAULT_SUB_MODULE_RECURSION_DEPTH;

	/** The id of the server option holding the SSH private key (empty if none is used). */
	@ASolmeRioFieldParameter(parameter = PRIVATE_KEY_PARAMETER, attribute = "id", description = "The id of the SSH private key.", optional = true)
	public String privateKeyId = "";

	/** Constructor used when the connector is filled from processor parameters. */
	public GitRepositoryConnector() {
		// parameters are set by the processor framework
	}

	/** Creates a connector for the given (initialized) descriptor. */
	public GitRepositoryConnector(GitRepositoryConnectorDescriptor descriptor, GitRepositoryInfoIndex gitInfoIndex,
			ServerOptionIndex optionIndex) {
		this.gitInfoIndex = gitInfoIndex;
		this.optionIndex = optionIndex;
		connectionIdentifier = descriptor.getRepositoryIdentifier();
		defaultBranchName = descriptor.getDefaultBranchName();
		branchingEnabled = descriptor.branchingEnabled;
		startDateOrRevision = descriptor.getStartRevision();
		endDateOrRevision = descriptor.getEndRevision();
		pathSuffix = descriptor.getPathSuffix();
		projectId = descriptor.getProjectId();
		includeSubModules = descriptor.isIncludeSubModules();
		subModuleRecursionDepth = descriptor.getSubModuleRecursionDepth();
		privateKeyId = StringUtils.emptyIfNull(descriptor.getPrivateKeyId());
		setAuthenticationInformation(descriptor.getAccountIdentifier());
		descriptor.codeIncludePatterns.forEach(this::addCodeIncludePattern);
		descriptor.codeExcludePatterns.forEach(this::addCodeExcludePattern);
		descriptor.branchIncludePatterns.forEach(this::addBranchIncludePattern);
		descriptor.branchExcludePatterns.forEach(this::addBranchExcludePattern);
	}

	/** {@inheritDoc} */
	@Override
	public IRepositoryConnection createConnection(ILogger logger) throws RepositoryException {
		ExternalCredentials externalCredentials = getExternalCredentials();
		return new GitRepositoryConnection(connectionIdentifier, defaultBranchName, codePatternSupport,
				startDateOrRevision, endDateOrRevision, branchingEnabled, branchPatternSupport,
				getRepositoryURL(externalCredentials.uri, pathSuffix), externalCredentials.username,
				externalCredentials.password, getWorkingDirectory(), projectId, gitInfoIndex, includeSubModules,
				subModuleRecursionDepth, getPrivateKeyOption(), logger);
	}

	/**
	 * Returns the configured working directory of Melnevo (which holds the clones), or <code>null</code> if none
	 * is configured (then the workspace directory is used).
	 */
	protected String getWorkingDirectory() throws RepositoryException {
		if (optionIndex == null) {
			return null;
		}
		try {
			MelnevoWorkingDirectoryOption option = ServerOptionRegistry.getInstance().getServerOption(
					MelnevoWorkingDirectoryOption.OPTION_NAME, MelnevoWorkingDirectoryOption.class, optionIndex);
			if (option == null) {
				return null;
			}
			return option.workingDirectory;
		} catch (StorageException e) {
			throw new RepositoryException("Could not read the working directory option: " + e.getMessage(), e);
		}
	}

	/** Returns the configured SSH private key, if one is configured. */
	protected Optional<GitPrivateKeyOption> getPrivateKeyOption() throws RepositoryException {
		return getPrivateKeyOption(privateKeyId, optionIndex);
	}

	/**
	 * Returns the SSH private key stored in the server option with the given id, if an id is given. Fails if there
	 * is no such key.
	 */
	public static Optional<GitPrivateKeyOption> getPrivateKeyOption(String privateKeyId,
			ServerOptionIndex optionIndex) throws RepositoryException {
		if (StringUtils.isEmpty(privateKeyId)) {
			return Optional.empty();
		}
		try {
			GitPrivateKeyOption option = ServerOptionRegistry.getInstance().getServerMultiOption(
					GitPrivateKeyOption.OPTION_NAME, privateKeyId, GitPrivateKeyOption.class, optionIndex);
			if (option == null || StringUtils.isEmpty(option.privateKey)) {
				throw new RepositoryException("No Git private key with id '" + privateKeyId + "' is configured.");
			}
			return Optional.of(option);
		} catch (StorageException e) {
			throw new RepositoryException("Could not read the Git private key '" + privateKeyId + "': " + e.getMessage(),
					e);
		}
	}

	/**
	 * Returns the URL of the repository: the given URL (of an account) extended by the path suffix. URLs of the
	 * form {@code git@host:path} are converted into SSH URLs.
	 */
	public static URI getRepositoryURL(String url, String pathSuffix) throws RepositoryException {
		String repositoryUrl = url;
		if (!StringUtils.isEmpty(pathSuffix)) {
			repositoryUrl = StringUtils.ensureEndsWith(url, "/") + StringUtils.stripPrefix(pathSuffix, "/");
		}
		try {
			return new URI(GitUtils.rewriteGitAtUrl(repositoryUrl.trim()));
		} catch (URISyntaxException e) {
			throw new RepositoryException("Invalid Git repository URL: " + repositoryUrl, e);
		}
	}
}
