package com.melnevo.index.repository.git;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EGitProtocol;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.GitUtils;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.api.FetchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.NoHeadException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.errors.LargeObjectException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.treewalk.TreeWalk;

/** Wrapper around a native Git repository. */
public abstract class GitRepositoryBase {

	private static final String GIT_CONFIGURATION_PARAMETER_URL = "url";

	private static final String GIT_CONFIGURATION_SUBSECTION_ORIGIN = "origin";

	private static final String GIT_CONFIGURATION_SECTION_REMOTE = "remote";
	/** The connection object. */
	protected final GitRepositoryConnection connection;

	/** Location URI. */
	protected final URI location;

	/** The protocol used for access. */
	protected final EGitProtocol protocol;

	/** Underlying Git repository. */
	protected final Repository repository;

	/** The registry for handling SubModules. */
	protected final ISubModuleRegistry subModuleRegistry;

	public GitRepositoryBase(GitRepositoryConnection connection, URI location) throws RepositoryException {
		this.connection = connection;
		this.location = location;
		// The registry is created before the protocol check and set-up, so a subclass's
		// createSubModuleRegistry runs while this object is only partly initialized.
		this.subModuleRegistry = createSubModuleRegistry();
		// The scheme is matched against EGitProtocol ignoring case. A missing or unknown scheme
		// yields null and is rejected before any set-up.
		this.protocol = EnumUtils.valueOfIgnoreCase(EGitProtocol.class, location.getScheme());
		if (protocol == null) {
			throw new RepositoryException("No/unsupported protocol in repository location: " + location);
		}
		// Set-up runs last because it depends on the protocol; it opens a local repository or
		// clones a remote one.
		this.repository = setUp();
	}

	/**
	 * Creates the {@link ISubModuleRegistry} instance to be used for handling SubModules. When overriding this it is
	 * also important to override {@link #createSubModule(String, Supplier)} as otherwise only SubModules of
	 * {@link GitRepositoryBase} instances are handled!
	 */
	protected abstract ISubModuleRegistry createSubModuleRegistry();

	/**
	 * Initializes, synchronizes and opens the sub-module repository for the given sub-module URL.
	 */
	public Optional<GitSubModuleRepository> createSubModule(String url, Supplier<String> messageContextSupplier) {
		try {
			URI subModuleUrl = buildSubModuleUrl(url, location.toString());
			// This local variable shadows the repository field.
			GitSubModuleRepository repository = new GitSubModuleRepository(connection, subModuleUrl);
			repository.synchronize();
			return Optional.of(repository);
		} catch (RepositoryException | URISyntaxException e) {
			connection.getLogger().error("Could not open submodule for URL '" + url + "': " + e.getMessage() + "\n"
					+ "Context: " + messageContextSupplier.get(), e);
			return Optional.empty();
		}
	}

	/**
	 * Rebases the given submodule URL on the given parent repository location.
	 */
	/* package */ static URI buildSubModuleUrl(String submoduleUrl, String parentLocation)
			throws URISyntaxException, RepositoryException {

		Optional<EGitProtocol> protocol = EGitProtocol.fromUrl(submoduleUrl);
		if (!protocol.isPresent()) {
			/*
			 * Without a protocol, the submodule URL is translated relative to the parent repository URL.
			 */
			String baseLocation = StringUtils.ensureEndsWith(parentLocation, "/");
			return new URI(baseLocation + submoduleUrl).normalize();
		}

		// Only reached when the submodule URL carries a protocol; the parent location is assumed
		// to always carry one too, since get() throws on an empty result.
		EGitProtocol parentProtocol = EGitProtocol.fromUrl(parentLocation).get();
		EGitProtocol submoduleProtocol = protocol.get();

		// A submodule keeps its own URL when it uses the parent's protocol, or when the parent is
		// a local file repository, which may point anywhere.
		if (parentProtocol == submoduleProtocol || parentProtocol == EGitProtocol.FILE) {
			return new URI(submoduleUrl);
		} else if (submoduleProtocol == EGitProtocol.FILE) {
			// A non-file parent must not lead to a submodule on the local file system, so this
			// combination is rejected rather than rewritten.
			throw new RepositoryException("May not switch to file protocol in submodules of non file repositories!");
		} else if (!submoduleUrl.toLowerCase().startsWith(submoduleProtocol.getUrlPrefix())) {
			return new URI(submoduleUrl);
		} else {
			// Replacing the protocol prefix with the parent protocol.
			return new URI(
					parentProtocol.getUrlPrefix() + submoduleUrl.substring(submoduleProtocol.getUrlPrefix().length()));
		}
	}

	/** Returns the URI of this repository. */
	public URI getLocation() {
		return location;
	}

	/** Returns the used protocol. */
	public EGitProtocol getProtocol() {
		return protocol;
	}

	public GitRepositoryConnection getConnection() {
		return connection;
	}

	/**
	 * Sets up this repository, i.e. creates/opens a repository on disk, depending on the protocol.
	 *
	 * Returns the opened repository.
	 */
	private Repository setUp() throws RepositoryException {
		switch (protocol) {
		case FILE:
			return setUpFileRepository();
		case HTTP:
		case HTTPS:
		case SSH:
			// Remote protocols clone into getLocalDirectory(), which is defined only for these
			// protocols.
			return GitUtils.cloneAndSetUpRepository(getLocalDirectory(), location, connection.getCredentials());
		default:
			throw new RepositoryException("Unknown/unsupported protocol: " + protocol);
		}
	}

	/**
	 * Sets up a repository that is located in a local directory.
	 */
	protected abstract Repository setUpFileRepository() throws RepositoryException;

	/** Returns a path that is safe for storing a clone under. */
	protected static String getSafeCloneLocationPath(URI location) {
		// ':' and '@' in the URI path become '-'. For example, "/a:b@c" becomes "/a-b-c".
		return location.getPath().replace(':', '-').replace('@', '-');
	}

	/**
	 * Returns the local directory to clone the repository into. This needs to be called only if the protocol is not
	 * {@link EGitProtocol#FILE}, which represents a local repository. For {@link EGitProtocol#FILE} the result is
	 * undefined (most likely an exception is thrown).
	 */
	public abstract File getLocalDirectory();

	/**
	 * Initializes and synchronizes all sub-modules for the provided revisions.
	 *
	 * @param recursionDepth
	 *            the maximal number of recursive submodules.
	 */
	public void initAndSynchronizeSubModules(Collection<String> revisions, int recursionDepth)
			throws RepositoryException {
		subModuleRegistry.initAndSynchronizeSubModules(revisions, recursionDepth);
	}

	/**
	 * Synchronizes the local clone with the remote URL. It is not necessary for file repositories in which there is no
	 * remote repository to sync with.
	 *
	 * @see #initAndSynchronizeSubModules(Collection, int)
	 */
	public void synchronize() {
		// The empty set makes sure only the default refSpecs are fetched
		synchronize(Collections.emptySet());
	}

	/** Synchronizes the provided refSpecs in chunks. */
	public boolean synchronize(Set<RefSpec> refSpecs) {
		// Without a configured origin there is nothing to fetch, and this counts as success, so
		// file repositories always report true.
		if (!hasRemoteConfiguration()) {
			return true;
		}
		try {
			long start = System.currentTimeMillis();

			if (!refSpecs.isEmpty()) {
				FetchCommand fetchCommand = createFetchCommand();
				List<RefSpec> specList = new ArrayList<>(refSpecs);
				// RefSpecs are fetched in batches of 100 on one reused command. For example, 250
				// specs give the ranges 0-100, 100-200 and 200-250, and Math.min keeps the last
				// range inside the list.
				for (int i = 0; i < specList.size(); i += 100) {
					List<RefSpec> subList = specList.subList(i, Math.min(i + 100, specList.size()));
					fetchCommand.setRefSpecs(subList).call();
				}
			}
			// A plain fetch with the default refSpecs always runs, including after the batches. It
			// is the only fetch when the set is empty.
			FetchCommand fetchcommand = createFetchCommand();
			fetchcommand.call();

			connection.getLogger().info("Fetching all additional refSpecs took:" + (System.currentTimeMillis() - start)
					+ "ms");
			return true;
		} catch (GitAPIException e) {
			connection.getLogger().warn("Could not synchronize repository: " + e.getMessage(), e);
			return false;
		}
	}

	private FetchCommand createFetchCommand() {
		// The fetch timeout is 60 seconds. Credentials are set both here and by configureCommand.
		FetchCommand fetchCommand = createGit().fetch().setTimeout(60)
				.setCredentialsProvider(connection.getCredentials());
		GitUtils.configureCommand(getLocation(), connection.getCredentials(), fetchCommand);
		return fetchCommand;
	}

	/**
	 * Determines whether the repository has a remote configuration. Repositories accessed via the file protocol are
	 * treated as having none.
	 */
	private boolean hasRemoteConfiguration() {
		if (protocol == EGitProtocol.FILE) {
			return false;
		}
		String remoteUrl = repository.getConfig().getString(GIT_CONFIGURATION_SECTION_REMOTE,
				GIT_CONFIGURATION_SUBSECTION_ORIGIN, GIT_CONFIGURATION_PARAMETER_URL);
		return remoteUrl != null;
	}

	/** Returns the underlying Git repository wrapped by this class. */
	public Repository getRepository() {
		return repository;
	}

	/** Creates a new Git API instance. */
	private Git createGit() {
		return new Git(repository);
	}

	/** Lists all local and remote branches. */
	public List<Ref> getAllBranches() throws RepositoryException {
		try {
			return createGit().branchList().setListMode(ListBranchCommand.ListMode.ALL).call();
		} catch (GitAPIException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Retrieves all refs from the repository which belong to change requests. Return an empty collection if the remote
	 * repository is not Gerrit.
	 */
	public Collection<Ref> getChangeRefs() throws RepositoryException {
		try {
			return getRepository().getRefDatabase().getRefs("refs/changes/").values();
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	/** Returns an iterator over all commits. */
	public Iterable<RevCommit> getAllCommits() throws RepositoryException {
		try {
			return createGit().log().all().call();
		} catch (NoHeadException e) {
			// A NoHeadException points to a local clone without a HEAD, which is why the local
			// directory is named in the message.
			throw new RepositoryException("A previous clone may have failed. "
					+ "Please clean the working directory: " + getLocalDirectory(), e);
		} catch (GitAPIException | IOException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Retrieves the commit for the given id.
	 *
	 * @throws RepositoryException
	 *             if there is no commit with the revision in this repository.
	 */
	public RevCommit getCommit(String revision) throws RepositoryException {
		return GitUtils.getCommit(repository, revision);
	}

	/**
	 * Retrieves an optional commit for the given id. This is useful when it unknown whether this repository contains
	 * the given commit.
	 */
	public Optional<RevCommit> getOptionalCommit(String revision) {
		try {
			return Optional.of(getCommit(revision));
		} catch (RepositoryException e) {
			return Optional.empty();
		}
	}

	/**
	 * Returns the text content for the given file as of the given commit. If there is no such file, the result is
	 * empty.
	 */
	public Optional<String> getTextContent(RevCommit commit, String path, ILogger logger) throws RepositoryException {
		Optional<byte[]> raw = getBinaryContent(commit, path, logger);
		if (!raw.isPresent()) {
			return Optional.empty();
		}
		try {
			String textContent = new String(raw.get(), "UTF-8");
			return Optional.of(textContent);
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported on Java
			throw new RepositoryException("Could not encode as UTF-8", e);
		}
	}

	/**
	 * Returns the binary content for the given file as of the given commit. If there is no such file, the result is
	 * empty.
	 */
	public Optional<byte[]> getBinaryContent(RevCommit commit, String path, ILogger logger) throws RepositoryException {
		RevTree tree = commit.getTree();
		// forPath returns null when the path does not exist in the tree, and that case is reported
		// as empty.
		try (TreeWalk treeWalk = TreeWalk.forPath(repository, path, tree)) {
			if (treeWalk == null) {
				return Optional.empty();
			}
			ObjectId objectId = treeWalk.getObjectId(0);
			byte[] data = repository.open(objectId).getBytes();
			return Optional.of(data);
		} catch (MissingObjectException e) {
			// A missing object is treated like a missing file
			return Optional.empty();
		} catch (LargeObjectException e) {
			logger.error("Encountered large object, returning dummy content. Probably this file should be ignored: "
					+ path, e);
			// Objects too large to load are replaced by a fixed placeholder text instead of
			// failing the whole operation. The bytes use the platform's default charset.
			return Optional
					.of("This file is too big to retrieve from Git, it should probably be excluded.".getBytes());
		} catch (IOException e) {
			throw new RepositoryException(
					"Could not load content for path '" + path + "' in commit '" + commit + "'", e);
		}
	}

	/** Returns the object id for the given file under the given commit. */
	public Optional<ObjectId> getId(RevCommit commit, String path) throws RepositoryException {
		return GitUtils.getId(repository, commit, path);
	}

	/**
	 * Lists all paths in the repository.
	 *
	 * @return the paths are normalized, i.e. they do not start with a '/'
	 */
	public Set<String> crawl(RevCommit commit, String basePath, int recursionDepth) throws RepositoryException {
		try (TreeWalk treeWalk = GitUtils.createTreeWalk(repository)) {
			Set<String> paths = new HashSet<>();
			treeWalk.addTree(commit.getTree());
			while (treeWalk.next()) {
				// basePath is prepended as is, so for submodules it must already end with a
				// separator. The root repository uses the empty string.
				String newPath = basePath + treeWalk.getPathString();
				// A path is kept only when both its file mode and the full path are accepted by
				// the connection.
				if (connection.isIncludedMode(treeWalk.getRawMode(0)) && connection.isIncluded(newPath)) {
					paths.add(newPath);
				}
			}
			// Submodule paths are merged after the root repository's own tree walk.
			paths.addAll(subModuleRegistry.crawl(commit, basePath, recursionDepth));
			return paths;
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Retrieves the content from the given file under the given revision or empty if none exists.
	 */
	public Optional<byte[]> getContent(String path, String revision, int recursionDepth, ILogger logger)
			throws RepositoryException {
		RevCommit commit = getCommit(revision);
		Optional<byte[]> fileContent = getBinaryContent(commit, path, logger);
		// Content is looked up in the submodules only when the path is not found in this
		// repository.
		if (fileContent.isPresent()) {
			return fileContent;
		}
		return subModuleRegistry.getContent(path, commit, recursionDepth, logger);
	}

	/**
	 * Creates the change entries between the given state and the previous one.
	 *
	 * @param basePath
	 *            the path in which this child repository is located. For the base repository, this should be the empty
	 *            string.
	 * @param recursionDepth
	 *            the amount of recursions for submodules
	 */
	public void createChangeEntries(RevCommit commit, RevCommit parentCommit, RepositoryChangeSet changeSet,
			String branchName, String basePath, int recursionDepth) throws RepositoryException {
		DiffFormatter diffFormatter = GitUtils.createDiffFormatter(repository);
		try {
			List<DiffEntry> diffs = diffFormatter.scan(parentCommit.getTree(), commit.getTree());

			for (DiffEntry diff : diffs) {
				createChangeFromDiffEntry(diff, parentCommit, changeSet, branchName, basePath);
			}
			subModuleRegistry.createChangeEntries(commit, parentCommit, changeSet, branchName, basePath, recursionDepth);
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Maps every '°' in a diff path to '/'. It may receive null for a side that does not exist;
	 * the paths are passed on to prependBasePath, which treats null as absent.
	 */
	private static String sanitizeGitPath(String path) {
		return path.replace('°', '/');
	}

	public void createChangeFromDiffEntry(DiffEntry diff, RevCommit parentCommit, RepositoryChangeSet changeSet,
			String branchName, String basePath) throws RepositoryException {
		// An empty result means the connection filters this diff out, and no change is recorded
		// for it.
		Optional<DiffEntry.ChangeType> changeType = connection.determineChangeType(diff);
		if (!changeType.isPresent()) {
			// Do not create a CR for that entry
			return;
		}
		Optional<String> originPath = prependBasePath(sanitizeGitPath(diff.getOldPath()), basePath);
		Optional<String> newPath = prependBasePath(sanitizeGitPath(diff.getNewPath()), basePath);

		// A delete needs only the old path. Every other change type needs the new path and is
		// skipped when it is absent.
		if (changeType.get().equals(DiffEntry.ChangeType.DELETE)) {
			if (originPath.isPresent()) {
				changeSet.addChange(originPath.get(), ERepositoryChangeType.DELETE);
			}
			return;
		}
		if (!newPath.isPresent()) {
			return;
		}

		CommitDescriptor originCommit = null;
		switch (changeType.get()) {
		case MODIFY:
			changeSet.addChange(newPath.get(), ERepositoryChangeType.EDIT);
			break;
		case RENAME:
			// A rename deletes the old path and then falls through, so the new path is also
			// recorded as an ADD that keeps its origin path.
			changeSet.addChange(originPath.orElse(null), ERepositoryChangeType.DELETE);
			// $FALL-THROUGH$ We also add this change entries with the originCommit
		case COPY:
			// The origin commit is recorded only when the parent commit is not older than the
			// connection's start timestamp. Otherwise originCommit stays null.
			long originTimestamp = new GitCommitGraphNode(parentCommit).getCommitTimestamp();
			if (originTimestamp >= connection.getStartTimestamp()) {
				originCommit = new CommitDescriptor(branchName, originTimestamp);
			}
			// $FALL-THROUGH$
		case ADD:
			changeSet.addChange(newPath.get(), ERepositoryChangeType.ADD, originPath.orElse(null), originCommit);
			break;
		default:
			throw new RepositoryException("Unexpected change type: " + changeType.get());
		}
	}

	/**
	 * Prepends the base path to the path if path is present. Otherwise returns empty.
	 */
	private static Optional<String> prependBasePath(String path, String basePath) {
		if (path == null) {
			return Optional.empty();
		}
		return Optional.of(basePath + path);
	}

	/**
	 * Equality and hash code depend only on the location URI, so two instances opened on the same
	 * URI are equal.
	 */
	@Override
	public int hashCode() {
		return location.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof GitRepositoryBase) {
			GitRepositoryBase other = (GitRepositoryBase) obj;
			return location.equals(other.location);
		}
		return false;
	}

}
