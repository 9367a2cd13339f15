package org.solmerio.engine.index.shared;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Optional;
import java.util.regex.Pattern;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.TransportCommand;
import org.eclipse.jgit.api.TransportConfigCallback;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.RawTextComparator;
import org.eclipse.jgit.errors.UnsupportedCredentialItem;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.CredentialItem;
import org.eclipse.jgit.transport.SshSessionFactory;
import org.eclipse.jgit.transport.SshTransport;
import org.eclipse.jgit.transport.Transport;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.eclipse.jgit.util.io.DisabledOutputStream;

/**
 * Utility methods used while dealing with Git repositories.
 */
public class GitUtils {

	/** The timeout for remote operations */
	public static final int REMOTE_OPERATION_TIMEOUT_SECONDS = 60;

	/** The timeout for the initial clone operation */
	public static final int INITIAL_CLONE_OPERATION_TIMEOUT_SECONDS = 300;

	private static final String REPOSITORY_NOT_FOUND_EXCEPTION_MESSAGE = "Can neither find a bare nor a cloned git repository along the path: ";

	/**
	 * Returns a repository that already exists at the given location. This might
	 * be a bare repository or a git cloned repository (i.e. a repository with a
	 * .git folder). If no such repository exists a {@link RepositoryException}
	 * is thrown.
	 */
	public static Repository getExistingRepository(URI localGitRepoURI)
			throws RepositoryException {
		File localGitRepo = new File(localGitRepoURI);
		FileRepositoryBuilder builder = new FileRepositoryBuilder();
		// Add the parent directory of the given directory as ceiling to enable
		// finding repositories that exist either at that level or below.
		File parentFile = localGitRepo.getParentFile();
		if (parentFile != null) {
			builder.addCeilingDirectory(parentFile);
		}
		// Try to open a cloned git repository and if this fails open a bare
		// repository along the path if exists.
		builder.findGitDir(localGitRepo);
		try {
			// This checks if we found a cloned git repository.
			if (builder.getGitDir() != null) {
				return builder.build();
			}

			// If we reach this point we search for a bare repository along the
			// path back to the root.
			Optional<Repository> bareRepo = searchForBareRepositoryAlongPath(localGitRepo);
			if (bareRepo.isPresent()) {
				return bareRepo.get();
			} else {
				throw new RepositoryException(
						REPOSITORY_NOT_FOUND_EXCEPTION_MESSAGE
								+ localGitRepo.getPath());
			}
		} catch (IOException e) {
			throw new RepositoryException(
					REPOSITORY_NOT_FOUND_EXCEPTION_MESSAGE
							+ localGitRepo.getPath(), e);
		}
	}

	/**
	 * Search for a bare repository along the path back to the root directory.
	 */
	private static Optional<Repository> searchForBareRepositoryAlongPath(
			File localGitRepo) {
		File repoPath = localGitRepo;
		while (repoPath != null) {
			Repository repo = openBareRepository(repoPath);
			if (repo != null) {
				return Optional.of(repo);
			}
			// Go up one level and try again.
			repoPath = repoPath.getParentFile();
		}
		return Optional.empty();
	}

	/**
	 * Try to open a bare repository at the given path.
	 */
	private static Repository openBareRepository(File repoPath) {
		if (!repoPath.exists()) {
			return null;
		}
		try {
			return Git.open(repoPath).getRepository();
		} catch (IOException e) {
			// Nothing to do here. There might be content in the repo path but
			// not a repository.
			return null;
		}
	}

	/**
	 * Clones the location to the local directory.
	 * <ul>
	 * <li>If a clone exists in the directory, returns it without checking
	 * whether the clone stems from the same location</li>
	 * <li>If no clone exists locally, it creates it by cloning from the remote
	 * location</li>
	 * </ul>
	 */
	public static Repository cloneAndSetUpRepository(File localDirectory,
			URI location, MelnevoGitCredentialsProvider credentials)
			throws RepositoryException {
		if (localGitCloneExists(localDirectory)) {
			return getExistingRepository(localDirectory.toURI());
		}
		try {
			CloneCommand cloneCommand = Git.cloneRepository();
			configureCommand(location, credentials, cloneCommand);
			return cloneCommand.setBare(true)
					.setCredentialsProvider(credentials)
					.setURI(location.toString())
					.setTimeout(INITIAL_CLONE_OPERATION_TIMEOUT_SECONDS)
					.setDirectory(localDirectory).call().getRepository();
		} catch (GitAPIException e) {
			// Clean up in case of failure.
			if (localDirectory.exists()) {
				FileSystemUtils.deleteRecursively(localDirectory);
			}
			throw new RepositoryException(e);
		}
	}

	/** Configures the command to the given repository. */
	public static void configureCommand(URI location,
			MelnevoGitCredentialsProvider credentials,
			TransportCommand<?, ?> command) {
		command.setTransportConfigCallback(new TransportConfigCallback() {

			@Override
			public void configure(Transport transport) {
				transport.setTimeout(REMOTE_OPERATION_TIMEOUT_SECONDS);
				if ((credentials != null)
						&& !StringUtils.isEmpty(credentials.getSshPrivateKey())) {
					((SshTransport) transport)
							.setSshSessionFactory(createSshSessionFactory(
									location, credentials));
				}
			}

		});
	}

	/** Creates a ssh session factory */
	private static SshSessionFactory createSshSessionFactory(URI location,
			MelnevoGitCredentialsProvider credentials) {
		if (EFeatureToggle.JGIT_SSH_JSCH.isEnabled()) {
			return new JschSshSessionFactory(toURIish(location), credentials);
		}
		return new ApacheMinaSshSessionFactory(toURIish(location), credentials);
	}

	/** Converts the given URI to a URIish */
	private static URIish toURIish(URI uri) {
		try {
			return new URIish(uri.toString());
		} catch (URISyntaxException e) {
			// Never happens, every valid URI is valid for URIish
			throw new IllegalArgumentException(
					"Every URI should be an URIish", e);
		}
	}

	/**
	 * Checks for a valid local git clone in the given directory.
	 *
	 * @return <code>true</code> if a local clone exists, <code>false</code>
	 * otherwise
	 */
	public static boolean localGitCloneExists(File localDir) {
		try {
			return Git.open(localDir) != null;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Creates the melnevo git credentials provider.
	 */
	public static MelnevoGitCredentialsProvider createCredentialsProvider(
			String userName, String password, String sshPrivateKey) {
		return new MelnevoGitCredentialsProvider(
				StringUtils.emptyIfNull(userName),
				StringUtils.emptyIfNull(password), sshPrivateKey);
	}

	/**
	 * Credential provider to support username/password authentication with git
	 * in Melnevo. All yes/no prompts are answered with yes, except where the
	 * host key differs from the known one.
	 */
	public static final class MelnevoGitCredentialsProvider
			extends UsernamePasswordCredentialsProvider {

		/**
		 * The private key used for authenticating with the SSH git server. If
		 * this is non-empty, standard SSH authentication shall be used instead
		 * of the username/password combination.
		 */
		private final String sshPrivateKey;

		private MelnevoGitCredentialsProvider(String username,
				String password, String sshPrivateKey) {
			super(username, password);
			this.sshPrivateKey = sshPrivateKey;
		}

		@Override
		public boolean supports(CredentialItem... items) {
			for (CredentialItem item : items) {
				if (item instanceof CredentialItem.YesNoType) {
					continue;
				}
				if (!super.supports(item)) {
					return false;
				}
			}
			return true;
		}

		@Override
		public boolean get(URIish uri, CredentialItem... items)
				throws UnsupportedCredentialItem {
			boolean hostKeyChanged = Arrays.stream(items).anyMatch(item -> item
					.getPromptText().contains("REMOTE HOST IDENTIFICATION HAS CHANGED"));
			for (CredentialItem item : items) {
				if (item instanceof CredentialItem.YesNoType) {
					((CredentialItem.YesNoType) item).setValue(!hostKeyChanged);
					continue;
				}
				if (super.get(uri, item)) {
					continue;
				}
			}
			return true;
		}

		/**
		 * Returns the SSH private key to use for authenticating with the SSH
		 * git server.
		 */
		public String getSshPrivateKey() {
			return sshPrivateKey;
		}
	}

	/**
	 * The separator with which path strings are represented in a git
	 * repository.
	 */
	public static final String SEPARATOR = "/";

	/** The pattern for commit hashes */
	public static final Pattern COMMIT_HASH_PATTERN = Pattern.compile("^[0-9a-f]{40}$");

	/** The name of the master branch */
	public static final String MASTER_BRANCH = "master";

	/** The identifier of the currently checked out commit */
	public static final String HEAD = "HEAD";

	/**
	 * Returns the commit that represents the given revision, branch or tag
	 */
	public static RevCommit getCommit(Repository repository,
			String revisionBranchOrTag) throws RepositoryException {
		try (RevWalk revWalk = new RevWalk(repository)) {
			Ref head = repository.findRef(revisionBranchOrTag);
			if (head != null) {
				return revWalk.parseCommit(head.getLeaf().getObjectId());
			}
			return revWalk.parseCommit(ObjectId.fromString(revisionBranchOrTag));
		} catch (IOException | IllegalArgumentException e) {
			throw new RepositoryException(e);
		}
	}

	/** Returns the given commit's object ID for the file stored at the path */
	public static Optional<ObjectId> getId(Repository repository,
			RevCommit commit, String path) throws RepositoryException {
		try (TreeWalk walk = TreeWalk.forPath(repository, path,
				commit.getTree())) {
			if (walk == null) {
				return Optional.empty();
			}
			return Optional.of(walk.getObjectId(0));
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Creates a new diff formatter.
	 */
	public static DiffFormatter createDiffFormatter(Repository repository) {
		DiffFormatter diffFormatter = new DiffFormatter(
				DisabledOutputStream.INSTANCE);
		diffFormatter.setRepository(repository);
		// Default comparator. No need to ignore whitespace or similar things
		// because we're only computing the diff.
		diffFormatter.setDiffComparator(RawTextComparator.DEFAULT);
		diffFormatter.setDetectRenames(true);
		return diffFormatter;
	}

	/**
	 * Creates a new tree walk and sets the corresponding attributes.
	 */
	public static TreeWalk createTreeWalk(Repository repository) {
		TreeWalk treeWalk = new TreeWalk(repository);
		treeWalk.setFilter(TreeFilter.ANY_DIFF);
		// Traverse the entire Git tree.
		treeWalk.setRecursive(true);
		return treeWalk;
	}

	/**
	 * Returns the supported git protocol for the given URL, or
	 * <code>null</code> if none matches.
	 */
	public static EGitProtocol getProtocolFromUrl(String url) {
		return EGitProtocol.fromUrl(url).orElse(null);
	}

	/** Returns the timestamp for the given revision */
	public static Optional<Long> getTimestampFromRevision(
			Repository repository, String revision) {
		try (RevWalk revWalk = new RevWalk(repository)) {
			ObjectId commitId = repository.resolve(revision);
			if (commitId == null) {
				return Optional.empty();
			}
			RevCommit commit = revWalk.parseCommit(commitId);
			return Optional.of(
					commit.getCommitterIdent().getWhen().getTime());
		} catch (IOException e) {
			return Optional.empty();
		}
	}

	/**
	 * Returns <code>true</code> if the passed in revision is a git commit
	 * hash (by pattern) or the {@link #HEAD}.
	 */
	public static boolean isCommitHash(String revision) {
		return revision.equals(HEAD) || COMMIT_HASH_PATTERN.matcher(revision).matches();
	}

	/**
	 * Rewrites paths like "git@..." to "ssh://..." to parse them as URIish.
	 */
	public static String rewriteGitAtUrl(String string) {
		if (string.startsWith("git@")) {
			return "ssh://" + string.replaceFirst(":", "/");
		}
		return string;
	}

	/**
	 * Jgit returns a change type "ADD" if the file mode for a path changes from directory
	 * to file. Since we're only interested in actual files, the change type is derived
	 * from whether the old and new modes denote actual files. Returns an empty optional
	 * if neither does.
	 */
	public static Optional<DiffEntry.ChangeType> determineChangeType(DiffEntry diff) {
		boolean wasActualFile = isActualFile(diff.getOldMode());
		boolean isActualFile = isActualFile(diff.getNewMode());
		if (wasActualFile && isActualFile) {
			return Optional.of(diff.getChangeType());
		} 
		
		if (!wasActualFile && isActualFile) {
			return Optional.of(DiffEntry.ChangeType.ADD);
		} 
		
		if (wasActualFile && !isActualFile) {
			return Optional.of(DiffEntry.ChangeType.DELETE);
		} 
		
		return Optional.empty();
	}
	
	/**
	 * To be an actual file, the file mode must be of type FileMode.REGULAR_FILE
	 * or FileMode.EXECUTABLE_FILE (see JGIT.FileMode).
	 * 
	 * @param mode
	 *            to check
	 * @return true if mode indicates an actual file
	 */
	public static boolean isActualFile(FileMode mode) {
		return isActualFile(mode.getBits());
	}

	/**
	 * Check Javadoc of {@link #isActualFile(FileMode)}
	 * 
	 * @param modeBits
	 *            to check
	 * @return true if mode indicates an actual file
	 */
	public static boolean isActualFile(int modeBits) {
		return FileMode.REGULAR_FILE.equals(modeBits) || FileMode.EXECUTABLE_FILE.equals(modeBits);
	}

	/** The placeholder name for anonymous branch names */
	public static final String ANONYMOUS_BRANCH_NAME = "_anonymous_";
}
