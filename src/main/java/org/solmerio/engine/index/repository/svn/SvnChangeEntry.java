package org.solmerio.engine.index.repository.svn;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.repository.RepositoryChangeInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * An SVN change entry containing all changes made with one specific commit.
 */
public class SvnChangeEntry implements Serializable, Comparable<SvnChangeEntry> {

	/** Name of the root repository when using single-root multi-repo. */
	public static final String SINGLE_REPOSITORY_ROOT_NAME = "##single-root##";

	/**
	 * The version is fixed at 1; changing the serialized fields without raising it may break
	 * reading back stored entries.
	 */
	private static final long serialVersionUID = 1;

	/** The SVN revision of the change. */
	private final long revision;

	/** The timestamp the change was committed. */
	private final long timestamp;

	/** The repository root the change was in. */
	private final String repositoryRoot;

	/** The author of the change. */
	private final String author;

	/** The commit message. */
	private final String message;

	/**
	 * The paths that were affected by this change. Mapping of the changed file/folder to its change info.
	 */
	private final PairList<String, RepositoryChangeInfo> affectedPaths = new PairList<>();

	/**
	 * The branches that were affected by this change.
	 */
	private final Set<String> branchNames = new HashSet<>();

	/** The external definitions this commit cleared. */
	private final Set<String> clearedExternalPaths = new HashSet<>();

	/** The external definitions this commit added. */
	private final List<SvnExternalTarget> addedExternalTargets = new ArrayList<>();

	/** The paths in the root repository where directories were modified. */
	private final Set<String> rootRepoModifiedDirectories = new HashSet<>();

	/** Create entry. */
	public SvnChangeEntry(long revision, String repositoryRoot, long timestamp, String author, String message) {
		this.revision = revision;
		this.repositoryRoot = repositoryRoot;
		this.timestamp = timestamp;
		this.author = author;
		this.message = message;
	}

	/**
	 * @return the paths affected by this change entry.
	 */
	public List<String> getPaths() {
		// Paths keep the order in which they were added and may repeat, since PairList does not
		// remove duplicates.
		return affectedPaths.extractFirstList();
	}

	/**
	 * @return the revision.
	 */
	public long getRevision() {
		return revision;
	}

	/**
	 * @return the repository root this change entries SVN revision belongs to.
	 */
	public String getRepositoryRoot() {
		return repositoryRoot;
	}

	/**
	 * @return the timestamp.
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * @return the message.
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @return The author.
	 */
	public String getAuthor() {
		return author;
	}

	/**
	 * Getter for the {@link #affectedPaths}.
	 */
	public PairList<String, RepositoryChangeInfo> getAffectedPaths() {
		// This returns the live list, so changes made by callers modify this entry.
		return affectedPaths;
	}

	/** Adds the given path as affected item. */
	public void addChange(String affectedPath, ERepositoryChangeType changeType, String originPath,
			CommitDescriptor originCommit) {
		affectedPaths.add(affectedPath, new RepositoryChangeInfo(originPath, originCommit, changeType));
	}

	/**
	 * @return the {@link #clearedExternalPaths}.
	 */
	public Set<String> getClearedExternalPaths() {
		return clearedExternalPaths;
	}

	/** Adds the given path as root path of a cleared external definition. */
	public void addClearedExternalPath(String clearedExternalPath) {
		clearedExternalPaths.add(clearedExternalPath);
	}

	/**
	 * @return the {@link #addedExternalTargets}.
	 */
	public List<SvnExternalTarget> getAddedExternalTargets() {
		return addedExternalTargets;
	}

	/** Adds the given external as target of an added external definition. */
	public void addAddedExternalTarget(SvnExternalTarget addedExternalTarget) {
		// Adding an external to a path cancels an earlier clear of that same path within this
		// commit, so the path is treated as redefined rather than removed.
		clearedExternalPaths.remove(addedExternalTarget.getLocalPath());
		addedExternalTargets.add(addedExternalTarget);
	}

	/**
	 * @return the {@link #rootRepoModifiedDirectories}.
	 */
	public Set<String> getRootRepoModifiedDirectories() {
		return rootRepoModifiedDirectories;
	}

	/** Adds the given path as modified in the root repository. */
	public void addRootRepoModifiedDirectory(String modifiedDirectory) {
		rootRepoModifiedDirectories.add(modifiedDirectory);
	}

	/**
	 * Returns the "composite revision": Prefixes the repository root with the revision number. If no repository root
	 * is set, this returns the plain revision as string.
	 * 
	 * @see #createCompositeRevision(long, String)
	 * @see #parseCompositeRevision(String)
	 */
	public String getCompositeRevision() {
		// The single-root marker is left out, so parseCompositeRevision maps a plain number back
		// to this same marker.
		if (SINGLE_REPOSITORY_ROOT_NAME.equals(repositoryRoot)) {
			return Long.toString(revision);
		}
		return createCompositeRevision(revision, repositoryRoot);
	}

	/**
	 * Creates a composite revision using the format {@code svn_revision@svn_repository}.
	 * 
	 * @see #getCompositeRevision()
	 * @see #parseCompositeRevision(String)
	 */
	public static String createCompositeRevision(long revision, String repository) {
		return revision + "@" + repository;
	}

	/**
	 * Parses a composite revision using the format {@code svn_revision@svn_repository} and splits it into the
	 * repository root and the revision number.
	 * 
	 * @return the 1st element is a {@link Long} identifying the SVN revision, 2nd the {@link String} repository root.
	 * @see #getCompositeRevision()
	 * @see #createCompositeRevision(long, String)
	 */
	public static Pair<Long, String> parseCompositeRevision(String compositeRevision) {
		// The string is split only at the first '@', so a repository root that itself contains '@'
		// is kept whole. Example: "5@a@b" gives 5 and "a@b".
		String[] parts = compositeRevision.split("@", 2);
		if (parts.length < 2) {
			// Having no '@' means a single-root revision; a part that is not numeric throws
			// NumberFormatException.
			return new Pair<>(Long.parseLong(parts[0]), SINGLE_REPOSITORY_ROOT_NAME);
		}
		return new Pair<>(Long.parseLong(parts[0]), parts[1]);
	}

	/**
	 * Adds a branch that is marked as affected by this change operation.
	 */
	public void addBranchName(String branchName) {
		branchNames.add(branchName);
	}

	/**
	 * @return The names of branches affected by the current change operation.
	 */
	public Set<String> getBranchNames() {
		return branchNames;
	}

	/** Compares entries by their SVN revision number. */
	@Override
	public int compareTo(SvnChangeEntry that) {
		// The order uses only the revision and ignores repositoryRoot, so entries from different
		// roots that share a revision number compare as equal.
		return Long.compare(revision, that.revision);
	}

	/**
	 * The String representation of the {@link SvnChangeEntry}.
	 */
	@Override
	public String toString() {
		return "SvnChangeEntry [revision=" + revision + ", timestamp=" + timestamp + ", repositoryRoot="
				+ repositoryRoot + ", author=" + author + ", message=" + message + ", affectedPaths=" + affectedPaths
				+ ", clearedExternalPaths=" + clearedExternalPaths + ", addedExternalTargets=" + addedExternalTargets
				+ "]";
	}
}
