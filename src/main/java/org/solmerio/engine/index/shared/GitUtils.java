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
import org.eclipse.jgit.api.FetchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.TransportCommand;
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
import org.eclipse.jgit.storage.file.WindowCacheConfig;
import org.eclipse.jgit.transport.CredentialItem;
import org.eclipse.jgit.transport.SshSessionFactory;
import org.eclipse.jgit.transport.SshTransport;
import org.eclipse.jgit.transport.TransportHttp;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.eclipse.jgit.util.io.DisabledOutputStream;

/**
 * Git helper.
 */
public class GitUtils {

	/** Timeout in seconds for all Git operations. */
	private static final int GIT_OPERATIONS_TIMEOUT_SECONDS = Integer
			.getInteger("com.melnevo.git-timeout-secs", 300);

	/** System property flag for configuring the large file threshold. */
	public static final String LARGEFILE_THRESHOLD_FLAG = "com.melnevo.git-largefile-threshold-mb";

	/** Git large file threshold. */
	private static final int LARGEFILE_THRESHOLD = Integer.getInteger(LARGEFILE_THRESHOLD_FLAG, -1) * 1024 * 1024;

	/** Message in exception of {@link #getExistingRepository(URI)} if the specified git repository is not found. */
	private static final String REPOSITORY_NOT_FOUND_EXCEPTION_MESSAGE = "Can neither find a bare nor a cloned git repository along the path: ";

	/** Name of the master branch. */
	public static final String MASTER_BRANCH = "master";

	/** Path separator used by git. */
	public static final String SEPARATOR = "/";

	/** Stores git credentials. */
	public static final class MelnevoGitCredentialsProvider extends UsernamePasswordCredentialsProvider {

		/**
		 * The key is kept here because the parent provider only answers user name and password
		 * prompts. It may be null or empty, and then no SSH session factory is installed.
		 */
		private final String sshPrivateKey;

		/**
		 * Create credentials provider for git access.
		 *
		 * @param username      aka user name
		 * @param password      for the aforementioned user
		 * @param sshPrivateKey the SSH private key, may be null
		 */
		private MelnevoGitCredentialsProvider(String username, String password, String sshPrivateKey) {
			super(username, password);
			this.sshPrivateKey = sshPrivateKey;
		}

		@Override
		public boolean supports(CredentialItem... items) {
			// Every requested item must be supported, so a single unsupported item makes the whole
			// request unsupported.
			for (CredentialItem item : items) {
				if (item instanceof CredentialItem.YesNoType) {
					// Yes/no prompts are always answered in get
					continue;
				}

				if (!super.supports(item)) {
					return false;
				}
			}
			return true;
		}

		@Override
		public boolean get(URIish uri, CredentialItem... items) throws UnsupportedCredentialItem {
			// Yes/no prompts are accepted with true without asking, unless a prompt warns that the
			// server's host key differs from the known one. All other items go to the parent,
			// which throws UnsupportedCredentialItem for items it cannot fill.
			boolean hostKeyChanged = Arrays.stream(items)
					.anyMatch(item -> item.getPromptText().contains("REMOTE HOST IDENTIFICATION HAS CHANGED"));
			for (CredentialItem item : items) {
				if (item instanceof CredentialItem.YesNoType) {
					// Allow to store a new key immediately, without asking; a changed key is refused
					((CredentialItem.YesNoType) item).setValue(!hostKeyChanged);
				} else {
					// Proceed like usual
					super.get(uri, item);
				}
			}
			// Returns true once every item has been handled; the parent's boolean results are not
			// consulted.
			return true;
		}

		/**
		 * Retrieves the username of this provider.
		 */
		private String getUsername(URI location) {
			CredentialItem.Username userCredentials = new CredentialItem.Username();
			get(toURIish(location), userCredentials);
			// The credential value is a char array and is turned into a String. A missing value
			// stays null.
			return Optional.ofNullable(userCredentials.getValue()).map(String::valueOf).orElse(null);
		}

		/**
		 * Retrieves the password of this provider.
		 */
		private String getPassword(URI location) {
			CredentialItem.Password passwordCredentials = new CredentialItem.Password();
			get(toURIish(location), passwordCredentials);
			return Optional.ofNullable(passwordCredentials.getValue()).map(String::valueOf).orElse(null);
		}

		public String getSshPrivateKey() {
			return sshPrivateKey;
		}
	}

	static {
		// for large files smaller than the configured threshold, the entire file is loaded into memory for accesses
		// this saves memory (especially for historical JGit objects) by avoiding the git object caches
		// with large files, the data is streamed on demand instead, which avoids extra memory consumption for cached
		// data
		if (LARGEFILE_THRESHOLD >= 0) {
			// The system property is in megabytes: 8 gives 8 * 1024 * 1024 = 8388608 bytes. Unset,
			// it defaults to -1, which gives -1048576, and this block is skipped. Installing
			// replaces the process-wide JGit window cache settings, so the threshold applies to
			// every repository in the JVM.
			WindowCacheConfig wcc = new WindowCacheConfig();
			wcc.setStreamFileThreshold(LARGEFILE_THRESHOLD);
			wcc.install();
		}
	}

	/** Returns the git repository. */
	public static Repository getExistingRepository(URI localGitRepoURI) throws RepositoryException {
		// The URI must be an absolute file: URI, because the File(URI) constructor throws
		// IllegalArgumentException otherwise.
		File localGitRepo = new File(localGitRepoURI);
		try {
			return Git.open(localGitRepo).getRepository();
		} catch (IOException e) {
			// It is possible that we are below the project root in the tree structure,
			// e.g., in a tests folder.
			// Therefore we search upwards for a bare git repository here.
			Optional<Repository> bareRepository = searchForBareRepositoryAlongPath(localGitRepo);
			if (bareRepository.isPresent()) {
				return bareRepository.get();
			} else {
				throw new RepositoryException(
						REPOSITORY_NOT_FOUND_EXCEPTION_MESSAGE + localGitRepo.getPath());
			}
		}
	}

	/**
	 * Tries to open a repository for every level until the disc's root is reached.
	 */
	private static Optional<Repository> searchForBareRepositoryAlongPath(File repoPath) {
		// Walks from the given directory up to the filesystem root, ending when getParentFile
		// returns null. The first level that opens as a repository wins, so a nearer repository
		// shadows any enclosing one.
		while (repoPath != null) {
			// check if the repoPath is a bare repository
			Repository currentRepo = openBareRepository(repoPath);
			if (currentRepo != null) {
				return Optional.of(currentRepo);
			}
			repoPath = repoPath.getParentFile();
		}
		return Optional.empty();
	}

	/** Takes git repository directory and tries to access it without exception that would imply no bare repository. */
	private static Repository openBareRepository(File repoPath) {
		// Levels that do not exist are skipped without trying to open them.
		if (!repoPath.exists()) {
			return null;
		}
		try {
			return Git.open(repoPath).getRepository();
		} catch (IOException e) {
			return null;
		}
	}

	/** Returns the git repository. */
	public static Repository cloneAndSetUpRepository(File localDirectory, URI location,
			MelnevoGitCredentialsProvider credentials) throws RepositoryException {
		// An existing clone in the directory is reused as is. It is not fetched, and it is not
		// checked against location or credentials.
		if (localGitCloneExists(localDirectory)) {
			return getExistingRepository(localDirectory.toURI());
		}

		try {
			CloneCommand cloneCommand = Git.cloneRepository();
			configureCommand(location, credentials, cloneCommand);
			// The clone is bare, so there is no working tree; content is read through commits and
			// tree walks.
			return cloneCommand.setBare(true)
					.setCredentialsProvider(credentials)
					.setURI(location.toString())
					.setTimeout(GIT_OPERATIONS_TIMEOUT_SECONDS)
					.setDirectory(localDirectory)
					.call()
					.getRepository();
		} catch (GitAPIException e) {
			// Removing the partial clone keeps localGitCloneExists from later reusing a broken
			// directory as an existing clone.
			if (localDirectory.exists()) {
				// The clone might have already written stuff to the disk, so let's keep things consistent.
				FileSystemUtils.deleteRecursively(localDirectory);
			}
			throw new RepositoryException(e);
		}
	}

	/**
	 * Sets transport configuration on the given Git command.
	 */
	public static void configureCommand(URI location, MelnevoGitCredentialsProvider credentialsProvider, TransportCommand<?, ?> command) {
		// The callback runs for every transport the command opens, so the timeout and
		// authentication apply to each connection.
		command.setTransportConfigCallback(transport -> {
			transport.setTimeout(GIT_OPERATIONS_TIMEOUT_SECONDS);

			// The custom session factory is used only with a non-empty private key; otherwise
			// JGit's default SSH handling stays in place.
			if (transport instanceof SshTransport && hasSshPrivateKeyConfigured(credentialsProvider)) {
				SshTransport sshTransport = (SshTransport) transport;
				SshSessionFactory sshSessionFactory = createSshSessionFactory(location, credentialsProvider);
				sshTransport.setSshSessionFactory(sshSessionFactory);
			}

			// Behind a feature toggle, HTTP credentials are sent with the first request instead of
			// waiting for an authentication challenge. Nothing is sent when there is no password.
			if (EFeatureToggle.ENABLE_PREEMPTIVE_GIT_BASIC_AUTH.isEnabled() && transport instanceof TransportHttp) {
				TransportHttp transportHttp = (TransportHttp) transport;
				String password = credentialsProvider.getPassword(location);
				if (password != null) {
					transportHttp.setPreemptiveBasicAuthentication(credentialsProvider.getUsername(location),
							password);
				}
			}
		});
	}

	/** Creates the SSH session factory: JSch if {@link EFeatureToggle#JGIT_SSH_JSCH} is set, else Apache MINA. */
	private static SshSessionFactory createSshSessionFactory(URI location,
			MelnevoGitCredentialsProvider credentialsProvider) {
		if (EFeatureToggle.JGIT_SSH_JSCH.isEnabled()) {
			return new JschSshSessionFactory(toURIish(location), credentialsProvider);
		}
		return new ApacheMinaSshSessionFactory(toURIish(location), credentialsProvider);
	}

	private static boolean hasSshPrivateKeyConfigured(MelnevoGitCredentialsProvider credentials) {
		// A null provider and an empty key both count as no key.
		return credentials != null && !StringUtils.isEmpty(credentials.getSshPrivateKey());
	}

	private static URIish toURIish(URI uri) {
		try {
			// A value that already parsed as a java.net.URI is expected to parse as a URIish, so a
			// failure is turned into an unchecked exception.
			return new URIish(uri.toString());
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("Every URI should be an URIish", e);
		}
	}

	private static boolean localGitCloneExists(File localDir) {
		try {
			// This only probes whether the directory opens as a repository. Any IOException,
			// including a missing directory, counts as no clone.
			Git.open(localDir);
		} catch (IOException e) {
			return false;
		}

		return true;
	}

	/**
	 * Creates credentials provider for git repository.
	 *
	 * @param userName      Git user name
	 * @param password      Git password
	 * @param sshPrivateKey can be null if the private key is not provided (e.g. when using http)
	 * @return Credentials provider.
	 */
	public static MelnevoGitCredentialsProvider createCredentialsProvider(String userName, String password,
			String sshPrivateKey) {
		// A null user name or password becomes an empty string, while the SSH key is passed
		// through and may stay null.
		return new MelnevoGitCredentialsProvider(StringUtils.emptyIfNull(userName), StringUtils.emptyIfNull(password), sshPrivateKey);
	}

	/** Creates a credentials provider with empty user name, password and SSH private key. */
	public static MelnevoGitCredentialsProvider createEmptyCredentialsProvider() {
		return new MelnevoGitCredentialsProvider("", "", "");
	}

	/**
	 * Returns the {@link RevCommit} of the last commit on the given revision.
	 *
	 * @param revisionBranchOrTag the branch, revision, or tag to get the commit of
	 */
	@SuppressWarnings("resource")
	public static RevCommit getCommit(Repository repository, String revisionBranchOrTag) throws RepositoryException {
		try (RevWalk revWalk = new RevWalk(repository)) {
			// Refs are looked up first, so branch, tag and HEAD names win. Otherwise the string
			// must be a full hex object id; anything else is reported as a RepositoryException.
			Ref head = repository.findRef(revisionBranchOrTag);
			if (head != null) {
				// getLeaf follows symbolic refs such as HEAD to the ref that holds the id, and
				// parseCommit peels annotated tags to their commit.
				return revWalk.parseCommit(head.getLeaf().getObjectId());
			}
			return revWalk.parseCommit(ObjectId.fromString(revisionBranchOrTag));
		} catch (IOException | IllegalArgumentException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Returns the id of given relative path in a repository at a specific commit.
	 *
	 * @param repoPath Relative path to the given repository.
	 */
	public static Optional<ObjectId> getId(Repository repository, RevCommit commit, String repoPath)
			throws RepositoryException {
		// TreeWalk.forPath returns null when the path is absent from the commit's tree;
		// try-with-resources accepts a null resource.
		try (TreeWalk walk = TreeWalk.forPath(repository, repoPath, commit.getTree())) {
			if (walk == null) {
				return Optional.empty();
			}
			// Index 0 is the only tree in this walk, the commit's tree.
			return Optional.of(walk.getObjectId(0));
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	public static DiffFormatter createDiffFormatter(Repository repository) {
		// Output is discarded because the formatter is used to compute diff entries, not to print
		// patches.
		DiffFormatter diffFormatter = new DiffFormatter(DisabledOutputStream.INSTANCE);
		diffFormatter.setRepository(repository);
		diffFormatter.setDiffComparator(RawTextComparator.DEFAULT);
		// With rename detection, a delete and an add of similar content are reported as one RENAME
		// entry.
		diffFormatter.setDetectRenames(true);
		return diffFormatter;
	}

	/** Returns a recursive tree walk that only yields entries which differ between its trees. */
	public static TreeWalk createTreeWalk(Repository repository) {
		TreeWalk treeWalk = new TreeWalk(repository);
		// ANY_DIFF combined with recursive mode yields only changed files inside subtrees, not the
		// tree entries themselves.
		treeWalk.setFilter(TreeFilter.ANY_DIFF);
		treeWalk.setRecursive(true);
		return treeWalk;
	}

	/**
	 * Try to parse protocol from url. Returns null if no protocol is recognized.
	 */
	public static EGitProtocol getProtocolFromUrl(String url) {
		return EGitProtocol.fromUrl(url).orElse(null);
	}

	/**
	 * Get the committer time stamp in ms for the commit referenced by the given
	 * revision.
	 *
	 * @param revisionBranchOrTag the branch, revision, or tag to get timestamp of
	 */
	@SuppressWarnings("resource")
	public static Optional<Long> getTimestampFromRevision(Repository repo, String revisionBranchOrTag) {
		try (RevWalk walk = new RevWalk(repo)) {
			// resolve also accepts revision expressions and abbreviated ids, unlike getCommit, and
			// returns null when nothing matches. Any IOException, including an id that is not a
			// commit, gives an empty result.
			ObjectId objId = repo.resolve(revisionBranchOrTag);
			if (objId != null) {
				RevCommit commit = walk.parseCommit(objId);
				return Optional.of(getCommitTimestamp(commit));
			}
			return Optional.empty();
		} catch (IOException e) {
			return Optional.empty();
		}
	}

	/**
	 * Returns the timestamp in ms for the given commit
	 */
	public static long getCommitTimestamp(RevCommit commit) {
		// Uses the committer time, not the author time, in milliseconds since the epoch.
		return commit.getCommitterIdent().getWhen().getTime();
	}

	/** Pattern for a valid commit hash. */
	private static final Pattern COMMIT_HASH_PATTERN = Pattern.compile("^[0-9a-f]{40}$");

	/** Returns true if the given string is a symbolic reference to HEAD or a commit hash. */
	public static boolean isCommitHashOrHeadRef(String revision) {
		// Only full 40-character lowercase hex ids match, so uppercase or abbreviated hashes
		// return false.
		return revision.equals(HEAD_REF_NAME) || COMMIT_HASH_PATTERN.matcher(revision).matches();
	}

	/** Prefix of anonymous branch names. */
	public static final String ANONYMOUS_BRANCH_NAME = "_anonymous_";

	/** Returns true if the given string is an anonymous branch name. */
	public static boolean isAnonymousBranchName(String branchName) {
		return branchName != null && branchName.startsWith(ANONYMOUS_BRANCH_NAME);
	}

	/**
	 * Rewrites a git URL of the form git@repohost:orga/repo.git to ssh://git@repohost/orga/repo.git. Other URLs are
	 * returned unchanged.
	 */
	public static String rewriteGitAtUrl(String url) {
		String uniqueUrl = url;

		if (uniqueUrl.startsWith("git@")) {
			uniqueUrl = "ssh://" + uniqueUrl.replaceFirst(":", "/");
		}

		return uniqueUrl;
	}

	/**
	 * Returns the change type of the provided {@link DiffEntry} from one file to the other.
	 * Entries where only one side is an actual file are reported as additions or deletions.
	 * ChangeTypeOptional will be empty when neither old nor new entry are actual files.
	 */
	public static Optional<DiffEntry.ChangeType> determineChangeType(DiffEntry diff) {
		// Symlinks, gitlinks, trees and the missing side of an add or delete are not actual files.
		// For example, a symlink replaced by a regular file is reported as ADD.
		boolean wasActualFile = isActualFile(diff.getOldMode());
		boolean isActualFile = isActualFile(diff.getNewMode());
		if (wasActualFile && isActualFile) {
			// When both sides are files, JGit's own change type is kept, including RENAME and
			// COPY.
			return Optional.of(diff.getChangeType());
		} else if (!wasActualFile && isActualFile) {
			return Optional.of(DiffEntry.ChangeType.ADD);
		} else if (wasActualFile) {
			return Optional.of(DiffEntry.ChangeType.DELETE);
		} else {
			return Optional.empty();
		}
	}

	/** Returns true if the {@link FileMode} from a {@link DiffEntry} is an actual file */
	private static boolean isActualFile(FileMode fileMode) {
		return isActualFile(fileMode.getBits());
	}

	/** Returns true if the numeric mode of a {@link FileMode} is an actual file (either regular or executable). */
	public static boolean isActualFile(int mode) {
		// Compares the raw mode bits against the regular-file and executable-file modes.
		return FileMode.REGULAR_FILE.equals(mode) || FileMode.EXECUTABLE_FILE.equals(mode);
	}

	/**
	 * Create command for fetching a repository.
	 */
	public static FetchCommand createFetchCommand(Git git, URI location, MelnevoGitCredentialsProvider credentialsProvider) {
		FetchCommand fetchCommand = git.fetch()
				.setTimeout(GIT_OPERATIONS_TIMEOUT_SECONDS)
				.setCredentialsProvider(credentialsProvider);
		configureCommand(location, credentialsProvider, fetchCommand);

		return fetchCommand;
	}

	/** Position of the head commit. */
	public static final String HEAD_REF_NAME = "HEAD";

	/** Returns true if the given ref is pointing to the HEAD commit. */
	public static boolean isHeadRef(Ref ref) {
		// Only the exact name HEAD matches; refs such as refs/heads/HEAD do not.
		return HEAD_REF_NAME.equals(ref.getName());
	}

	/** Returns true if the name of the given ref starts with 'refs/heads/' (in which case it is a branch). */
	public static boolean isBranchHeadRef(Ref ref) {
		// Tags and remote-tracking refs do not start with this prefix, so they are not branch
		// heads.
		return ref.getName().startsWith(BRANCH_HEAD_REF_PREFIX);
	}

	/**
	 * Creates a full reference name for a branch. Inverse of {@link #getBranchNameFromRef}.
	 */
	public static String createBranchHeadRefName(String branchName) {
		// For example, "main" becomes "refs/heads/main".
		return BRANCH_HEAD_REF_PREFIX + branchName;
	}

	/**
	 * If the given ref is pointing to a branch, return the branch name. Otherwise (e.g. for {@link #HEAD_REF_NAME})
	 * an empty optional is returned.
	 */
	public static Optional<String> getBranchNameFromRef(Ref ref) {
		if (!isBranchHeadRef(ref)) {
			return Optional.empty();
		}
		// For example, "refs/heads/feature/x" yields "feature/x".
		return Optional.of(StringUtils.stripPrefix(ref.getName(), BRANCH_HEAD_REF_PREFIX));
	}

	/** Prefix of a branch head reference. */
	private static final String BRANCH_HEAD_REF_PREFIX = "refs/heads/";

}
