package com.melnevo.index.repository.git;

import com.melnevo.index.repository.IBranchRetriever;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.EGitProtocol;
import org.solmerio.engine.index.shared.GitUtils;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.LsRemoteCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.InvalidRemoteException;
import org.eclipse.jgit.api.errors.TransportException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;

/**
 * A class which provides the functionality to fetch branches from a remote or local Git repository.
 */
public class GitBranchRetriever implements IBranchRetriever {

	/**
	 * Only remote-tracking refs of the remote named origin are shortened; refs of other remotes
	 * keep their full name.
	 */
	private static final String REFERENCE_REMOTES_PREFIX = "refs/remotes/origin/";

	private static final String REFERENCE_HEADS_PREFIX = "refs/heads/";

	protected final ServerOptionIndex serverOptionIndex;

	protected final String repositoryNameOrPathSuffix;

	/**
	 * Creates a new {@link GitBranchRetriever}.
	 *
	 * @param serverOptionIndex
	 *            the {@link ServerOptionIndex}
	 * @param repositoryDescription
	 *            the name of the repository or the URL suffix
	 */
	public GitBranchRetriever(ServerOptionIndex serverOptionIndex, String repositoryDescription) {
		this.serverOptionIndex = serverOptionIndex;
		repositoryNameOrPathSuffix = repositoryDescription;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @throws BadRequestException
	 *             if the Git URL is malformed or a protocol was used that is not supported
	 */
	@Override
	public Collection<String> fetchBranches(ExternalCredentials credentials,
			ConnectorConfiguration connectorConfiguration) throws ServiceException {
		// The repository URI is built from the credential's base URI plus the configured name or
		// path suffix.
		return fetchBranchesAtUri(credentials, connectorConfiguration,
				getRepositoryUri(credentials.uri, repositoryNameOrPathSuffix));
	}

	/**
	 * Fetches the branches from the repository with the given {@link URI}. Use
	 * {@link #fetchBranches(ExternalCredentials, ConnectorConfiguration)} instead where possible.
	 */
	protected Collection<String> fetchBranchesAtUri(ExternalCredentials credentials,
			ConnectorConfiguration connectorConfiguration, URI repositoryUri) throws BadRequestException, ServiceException {
		String repositoryUriString = repositoryUri.toString();
		Optional<EGitProtocol> optionalProtocol = EGitProtocol
				.fromUrl(repositoryUriString);
		// An unrecognised scheme is reported as a client error and not an internal one.
		if (!optionalProtocol.isPresent()) {
			throw new BadRequestException("Unknown/unsupported protocol for GIT repo at: " + repositoryUriString);
		}
		EGitProtocol protocol = optionalProtocol.get();
		// File URIs are read straight from disk with no credentials or remote listing.
		if (protocol == EGitProtocol.FILE) {
			return getBranchesFromLocalGitRepository(repositoryUri);
		}
		return getBranchesFromRemoteGitRepository(protocol, credentials, repositoryUriString,
				connectorConfiguration.getOptionValue("SSH Private Key ID"));
	}

	/**
	 * Returns the repository {@link URI}.
	 *
	 * @throws InternalServiceException
	 *             when the {@link URI} can't be created
	 */
	protected static URI getRepositoryUri(String uri, String repositoryNameOrPathSuffix) throws InternalServiceException {
		try {
			return GitRepositoryConnector.getRepositoryURL(uri, repositoryNameOrPathSuffix);
		} catch (RepositoryException e) {
			throw new InternalServiceException(e.getMessage(), e);
		}
	}

	/**
	 * Returns a collection of branches of a local Git repository.
	 *
	 * @throws org.solmerio.engine.service.error.BadRequestException
	 *             if there is no repository
	 * @throws org.solmerio.engine.service.error.InternalServiceException
	 *             if an internal exception occurred in the JGit library
	 */
	private static List<String> getBranchesFromLocalGitRepository(URI uri) throws ServiceException {
		Repository repository;
		try {
			// A missing local repository counts as bad input, so the caller receives a
			// BadRequestException.
			repository = GitUtils.getExistingRepository(uri);
		} catch (RepositoryException e) {
			throw new BadRequestException(e.getMessage(), e);
		}

		Collection<Ref> refs;
		try (Git git = new Git(repository)) {
			// ALL lists both local and remote-tracking branches, which is why both prefixes are
			// stripped below.
			refs = git.branchList().setListMode(ListBranchCommand.ListMode.ALL).call();
		} catch (GitAPIException e) {
			throw new InternalServiceException(e.getMessage(), e);
		}

		// Collecting into a set merges a local branch and its origin counterpart that share a name
		// after stripping.
		Set<String> branches = refs.stream().map(ref -> {
			String branchName = ref.getName();
			if (branchName.startsWith(REFERENCE_REMOTES_PREFIX)) {
				return StringUtils.stripPrefix(branchName, REFERENCE_REMOTES_PREFIX);
			} else if (branchName.startsWith(REFERENCE_HEADS_PREFIX)) {
				return StringUtils.stripPrefix(branchName, REFERENCE_HEADS_PREFIX);
			}
			return branchName;
		}).collect(Collectors.toSet());
		// Drops the symbolic HEAD that remains after stripping refs/remotes/origin/HEAD.
		branches.remove("HEAD");
		List<String> sortedBranches = new ArrayList<>(branches);
		// Sorts for a stable, alphabetical result, since the set gives no order.
		sortedBranches.sort(Comparator.naturalOrder());
		return sortedBranches;
	}

	/**
	 * Returns the list of branches of a remote Git repository.
	 *
	 * @throws BadRequestException
	 *             if the URI is invalid or listing the branches caused a {@link GitAPIException}
	 * @throws InternalServiceException
	 *             if the private key option could not be read
	 */
	private List<String> getBranchesFromRemoteGitRepository(EGitProtocol protocol, ExternalCredentials credentials,
			String uri, String sshPrivateKeyId) throws ServiceException {
		try {
			// we need tell JGit how to reach the repository
			LsRemoteCommand lsRemoteCommand = Git.lsRemoteRepository();
			GitUtils.MelnevoGitCredentialsProvider credentialsProvider = getCredentialsProvider(protocol, credentials,
					sshPrivateKeyId);
			GitUtils.configureCommand(new URI(uri), credentialsProvider, lsRemoteCommand);
			return getGitBranches(uri, lsRemoteCommand, credentialsProvider);

		} catch (URISyntaxException | GitAPIException e) {
			throw new BadRequestException(e.getMessage(), e);
		} catch (StorageException e) {
			throw new InternalServiceException(e.getMessage(), e);
		}
	}

	/**
	 * Fetches the branches of the remote repository at the given URI using the given username and token.
	 */
	protected List<String> getGitBranches(String uri, String username, String installationToken) throws GitAPIException,
			InvalidRemoteException, TransportException {
		return getGitBranches(uri, Git.lsRemoteRepository(), GitUtils.createCredentialsProvider(username, installationToken,
				null));
	}

	private static List<String> getGitBranches(String uri, LsRemoteCommand lsRemoteCommand,
			GitUtils.MelnevoGitCredentialsProvider credentialsProvider) throws GitAPIException, InvalidRemoteException,
			TransportException {
		// Lists only branch heads, so tags and other refs are excluded.
		Collection<Ref> refs = lsRemoteCommand.setHeads(true).setRemote(uri)
				.setCredentialsProvider(credentialsProvider).call();
		List<String> branches = refs.stream()
				.map(ref -> StringUtils.stripPrefix(ref.getName(), REFERENCE_HEADS_PREFIX)).sorted()
				.collect(Collectors.toList());
		return branches;
	}

	/**
	 * Creates a credentials provider from {@link ExternalCredentials} that encapsulates either SSH or
	 * Username/Password authentication depending on the specified protocol.
	 *
	 * @return null for the git protocol, which needs no credentials.
	 */
	private GitUtils.MelnevoGitCredentialsProvider getCredentialsProvider(EGitProtocol protocol,
			ExternalCredentials credentials, String sshPrivateKeyId) throws StorageException {
		// The plain git protocol is used without authentication.
		if (protocol == EGitProtocol.GIT) {
			return null;
		}
		// If no private key is needed, this remains null.
		String privateKey = null;
		// Only if the user chooses one, try to load its private key from the options
		if (!StringUtils.isEmpty(sshPrivateKeyId)) {
			GitPrivateKeyOption privateKeyOption =
					ServerOptionRegistry.getInstance().getServerMultiOption(GitPrivateKeyOption.OPTION_NAME,
							sshPrivateKeyId, GitPrivateKeyOption.class, serverOptionIndex);
			// If no option exists for the ID, the connection proceeds without a private key and
			// relies on username and password.
			if (privateKeyOption != null) {
				privateKey = privateKeyOption.privateKey;
			}
		}
		return GitUtils.createCredentialsProvider(credentials.username, credentials.password, privateKey);
	}
}
