/*
 * Opens the Git repository containing a directory and reports its current branch, its recent
 * first-parent commits and the files changed since a given revision. Each change query runs a
 * name-and-status diff through a short-lived Git wrapper over the single shared Repository. Each
 * entry is sorted into new, modified and removed sets, whose paths become file URIs under the work
 * tree. The Repository belongs to this instance until close() releases it.
 */
package com.melnevo.ide.commons.vcs.git;

import com.google.common.base.Preconditions;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.util.UriPathUtils;
import com.melnevo.ide.commons.vcs.ChangeSet;
import com.melnevo.ide.commons.vcs.ICheckout;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.GitUtils;
import org.solmerio.engine.index.shared.RepositoryException;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.treewalk.AbstractTreeIterator;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;

/** A Git checkout of a project. */
public final class GitCheckout implements ICheckout {

	private static final Logger LOGGER = LogManager.getLogger(GitCheckout.class);

	/**
	 * Opened once in open() and released only by close(); equality and hashing use its git
	 * directory rather than instance identity.
	 */
	private final Repository repository;

	/**
	 * Tries to open the Git repository which contains the provided directory. If no repository is found,
	 * {@link Optional#empty()} is returned.
	 */
	public static Optional<GitCheckout> open(Path searchRoot) throws RepositoryException {
		LOGGER.traceEntry(null, searchRoot);
		try {
			// findGitDir searches the given directory and then its parents, and readEnvironment
			// lets Git environment variables such as GIT_DIR take effect.
			FileRepositoryBuilder builder = new FileRepositoryBuilder()
					.readEnvironment()
					.findGitDir(searchRoot.toFile());
			// A failed search leaves the git directory null, which callers see as an empty
			// Optional rather than an error.
			if (builder.getGitDir() == null) {
				return LOGGER.traceExit(Optional.empty());
			}
			return LOGGER.traceExit(Optional.of(new GitCheckout(builder.build())));
		} catch (IOException e) {
			throw LOGGER.throwing(new RepositoryException("Failed to open Git repository", e));
		}
	}

	/**
	 * Private so that instances come only from open(), which has already located an existing git
	 * directory.
	 */
	private GitCheckout(Repository repository) {
		this.repository = Objects.requireNonNull(repository);
	}

	@Override
	public Optional<String> getPrimaryBranch() throws RepositoryException {
		LOGGER.traceEntry();
		try {
			// getBranch can return null when HEAD cannot be resolved, hence ofNullable.
			return LOGGER.traceExit(Optional.ofNullable(repository.getBranch()));
		} catch (IOException e) {
			throw LOGGER.throwing(new RepositoryException(e));
		}
	}

	@Override
	public List<String> getMostRecentRevisions(int limit) throws RepositoryException {
		LOGGER.traceEntry(null, limit);
		try {
			ObjectId head = repository.resolve("HEAD");
			// HEAD does not resolve in a repository without commits, so an empty list is returned
			// instead of failing in parseCommit.
			if (head == null) {
				return LOGGER.traceExit(Collections.emptyList());
			}
			return LOGGER.traceExit(getMostRecentRevisions(head, limit));
		} catch (IOException e) {
			throw LOGGER.throwing(new RepositoryException(e));
		}
	}

	/**
	 * Follows only the first parent, so commits reached only through a merge's other parents are
	 * skipped. For history C→B→A and limit 2 the result is the hex ids of C then B; a limit of
	 * zero or less yields an empty list.
	 */
	private List<String> getMostRecentRevisions(ObjectId commitId, int limit) throws IOException {
		List<String> revisions = new ArrayList<>();
		try (RevWalk revWalk = new RevWalk(repository)) {
			RevCommit commit = revWalk.parseCommit(commitId);
			while (commit != null && revisions.size() < limit) {
				revisions.add(ObjectId.toString(commit));

				// A root commit ends the walk early, so fewer than limit ids may come back.
				if (commit.getParentCount() == 0) {
					break;
				}

				commit = revWalk.parseCommit(commit.getParent(0).getId());
			}
			revWalk.dispose();
		}
		return revisions;
	}

	@Override
	public ChangeSet getChanges(String sinceRevision) throws RepositoryException {
		LOGGER.traceEntry(null, sinceRevision);
		ChangeSet changesFromDiff = getChangesFromDiff(sinceRevision);
		ChangeSet changesFromIndex = getChangesFromIndex();
		ChangeSet changesFromWorkingDirectory = getChangesFromWorkingDirectory();
		// Merge order is committed changes since the revision, then staged changes, then unstaged
		// changes.
		ChangeSet changesFromStatus = changesFromIndex.andThen(changesFromWorkingDirectory);
		return LOGGER.traceExit(changesFromDiff.andThen(changesFromStatus));
	}

	private ChangeSet getChangesFromDiff(String parentRevision) throws RepositoryException {
		LOGGER.traceEntry(null, parentRevision);
		try (Git git = new Git(repository)) {
			// The old tree is the given revision and the new tree is HEAD, so this covers only
			// committed history, not the index or working tree.
			List<DiffEntry> diff = git.diff().setShowNameAndStatusOnly(true)
					.setOldTree(getTreeIterator(parentRevision))
					.setNewTree(getTreeIterator("HEAD"))
					.call();
			return LOGGER.traceExit(getChangesFromDiffEntries(diff));
		} catch (GitAPIException | IOException e) {
			throw LOGGER.throwing(new RepositoryException(e));
		}
	}

	private ChangeSet getChangesFromIndex() throws RepositoryException {
		LOGGER.traceEntry();
		try (Git git = new Git(repository)) {
			// Cached mode compares the index with HEAD, which yields staged changes.
			List<DiffEntry> diff = git.diff().setCached(true).setShowNameAndStatusOnly(true).call();
			return LOGGER.traceExit(getChangesFromDiffEntries(diff));
		} catch (GitAPIException e) {
			throw LOGGER.throwing(new RepositoryException(e));
		}
	}

	private ChangeSet getChangesFromWorkingDirectory() throws RepositoryException {
		LOGGER.traceEntry();
		try (Git git = new Git(repository)) {
			// Without cached mode JGit compares the working tree with the index, which yields
			// unstaged edits.
			List<DiffEntry> diff = git.diff().setShowNameAndStatusOnly(true).call();
			return LOGGER.traceExit(getChangesFromDiffEntries(diff));
		} catch (GitAPIException e) {
			throw LOGGER.throwing(new RepositoryException(e));
		}
	}

	private AbstractTreeIterator getTreeIterator(String name) throws IOException {
		ObjectId id = repository.resolve(name);
		// An unresolvable name throws IllegalArgumentException with the name as its message, and
		// getChanges passes it on without wrapping it in RepositoryException.
		Preconditions.checkArgument(id != null, name);
		CanonicalTreeParser treeIterator = new CanonicalTreeParser();
		try (ObjectReader reader = repository.newObjectReader();
				RevWalk revWalk = new RevWalk(repository)) {
			// parseTree accepts a commit id and peels it to that commit's root tree.
			treeIterator.reset(reader, revWalk.parseTree(id));
		}
		return treeIterator;
	}

	private ChangeSet getChangesFromDiffEntries(List<DiffEntry> diff) {
		Set<ResourceReference> newFiles = new HashSet<>();
		Set<ResourceReference> modifiedFiles = new HashSet<>();
		Set<ResourceReference> removedFiles = new HashSet<>();

		for (DiffEntry entry : diff) {
			LOGGER.trace("Considering {}", entry);
			Optional<DiffEntry.ChangeType> changeType = GitUtils.determineChangeType(entry);
			// Entries for which GitUtils reports no change type are left out of every set.
			if (!changeType.isPresent()) {
				continue;
			}

			switch (changeType.get()) {
			case ADD:
			case COPY:
				newFiles.add(toResourceReference(entry.getNewPath()));
				break;
			case MODIFY:
				modifiedFiles.add(toResourceReference(entry.getNewPath()));
				break;
			case DELETE:
				removedFiles.add(toResourceReference(entry.getOldPath()));
				break;
			case RENAME:
				// A rename counts as removal of the old path and addition of the new path.
				removedFiles.add(toResourceReference(entry.getOldPath()));
				newFiles.add(toResourceReference(entry.getNewPath()));
				break;
			default:
				throw LOGGER.throwing(new IllegalStateException("Unknown type: " + changeType));
			}
		}
		return new ChangeSet(newFiles, modifiedFiles, removedFiles);
	}

	private ResourceReference toResourceReference(String pathInWorkTree) {
		// Git paths use forward slashes relative to the work tree. For example, "src/Main.java"
		// with work tree /work/proj/ resolves to file:/work/proj/src/Main.java.
		String uriPathInWorkTree = UriPathUtils.toRelativeUriPath(pathInWorkTree);
		return ResourceReference.forFile(repository.getWorkTree().toURI().resolve(uriPathInWorkTree));
	}

	@Override
	public void close() {
		LOGGER.traceEntry();
		try {
			repository.close();
		} finally {
			LOGGER.traceExit();
		}
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null) {
			return false;
		}
		if (getClass() != other.getClass()) {
			return false;
		}
		GitCheckout that = (GitCheckout) other;
		// Two instances opened separately on the same repository compare equal, and hashCode uses
		// the same directory so the two stay consistent.
		return Objects.equals(repository.getDirectory(), that.repository.getDirectory());
	}

	@Override
	public int hashCode() {
		return Objects.hash(repository.getDirectory());
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
