package org.solmerio.engine.index.repository;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * Set of changes for a single revision.
 */
public class RepositoryChangeSet extends CommitAssociatedObjectBase {
	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/**
	 * ADD and DELETE entries are never overwritten by later changes to the same path, except when
	 * they combine into an EDIT.
	 */
	private static final Set<ERepositoryChangeType> ADD_DELETE_CHANGE_TYPES = EnumSet.of(
			ERepositoryChangeType.ADD, ERepositoryChangeType.DELETE);

	/** Author of this change. */
	private final String author;

	/** Commit message. */
	private final String message;

	/** Revision of this change. */
	private final String revision;

	/** Map of changeInfos. */
	private final Map<String, RepositoryChangeInfo> changes = new HashMap<>();

	/**
	 * File pattern support. Only changes for files matching this are included in this
	 * set.
	 */
	private final IncludeExcludeAntPatternSupport patternSuppport;

	/**
	 * Timestamp of the start of the analysis. Origin information should be neglected if
	 * older.
	 */
	private final long startTimestamp;

	/** Constructor with branch name and timestamp. */
	public RepositoryChangeSet(String revision, String branchName, long timestamp,
			String author, String message, IncludeExcludeAntPatternSupport patternSupport,
			long startTimestamp) {
		// The branch and timestamp together form the commit this change set belongs to.
		this(revision, new CommitDescriptor(branchName, timestamp), author, message,
				patternSupport, startTimestamp);
	}

	/** Constructor with Descriptor. */
	public RepositoryChangeSet(String revision, CommitDescriptor commit, String author,
			String message, IncludeExcludeAntPatternSupport patternSupport,
			long startTimestamp) {
		super(commit);
		this.revision = revision;
		this.author = author;
		this.message = message;
		this.patternSuppport = patternSupport;
		this.startTimestamp = startTimestamp;
	}

	/** Returns the paths that were changed. */
	public UnmodifiableSet<String> getChangePaths() {
		return CollectionUtils.asUnmodifiable(changes.keySet());
	}

	/** Returns true if there are no changes. */
	public boolean isEmpty() {
		return changes.isEmpty();
	}

	/** Returns the change info for a path. */
	public RepositoryChangeInfo getChangeInfo(String path) {
		return changes.get(path);
	}

	/** Adds a change to this set. */
	public void addChange(String path, ERepositoryChangeType changeType,
			String originPath, CommitDescriptor originCommit) {
		// Paths excluded by the pattern are dropped silently, before any merge with existing
		// entries.
		if (!patternSuppport.isIncluded(path)) {
			return;
		}

		// Origin path and commit are dropped together, so a stored change never has only one of
		// the two.
		if (!isValidOriginInfo(originPath, originCommit)) {
			originPath = null;
			originCommit = null;
		}

		RepositoryChangeInfo existingChange = changes.get(path);
		if (existingChange != null) {
			// An ADD followed by a DELETE, or the reverse, is recorded as EDIT; any further change
			// to the same path then replaces that EDIT.
			if (isAggregatedEdit(existingChange.getChangeType(), changeType)) {
				// if both main operations occurred, the aggregated change was an edit
				changeType = ERepositoryChangeType.EDIT;
			} else if (ADD_DELETE_CHANGE_TYPES.contains(existingChange.getChangeType())) {
				// if there already is an add or a delete for the path we don't overwrite
				// it to keep things consistent
				return;
			}
			// In other cases we keep the new change as it is more relevant.
			// For example we change from RENAME to EDIT.
		}

		// When both changes are non-ADD/DELETE types, the later one replaces the earlier one.
		changes.put(path, new RepositoryChangeInfo(originPath, originCommit, changeType));
	}

	/**
	 * An add and a delete of the same path P aggregate to an edit.
	 */
	private static boolean isAggregatedEdit(ERepositoryChangeType first,
			ERepositoryChangeType second) {
		// The argument order does not matter: ADD then DELETE and DELETE then ADD both count.
		return isAddDeletePair(first, second) || isAddDeletePair(second, first);
	}

	/** Returns true if first==ADD && second==DELETE */
	private static boolean isAddDeletePair(ERepositoryChangeType first,
			ERepositoryChangeType second) {
		return first == ERepositoryChangeType.ADD && second == ERepositoryChangeType.DELETE;
	}

	/**
	 * Checks if there is valid origin information for a changed file
	 */
	private boolean isValidOriginInfo(String originPath, CommitDescriptor originCommit) {
		if (originPath != null && originCommit != null) {
			// The origin is kept only if its path is included and its commit is no older than the
			// start of the analysis; an equal timestamp counts as valid.
			return patternSuppport.isIncluded(originPath)
					&& originCommit.getTimestamp() >= startTimestamp;
		}

		return false;
	}

	/** Adds a change to this set. */
	public void addChange(String path, ERepositoryChangeType changeType) {
		addChange(path, changeType, null, null);
	}

	/** Returns the author of this change. */
	public String getAuthor() {
		return author;
	}

	/** Returns the message of this change. */
	public String getMessage() {
		return message;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "RepositoryChangeSet [author=" + author + ", message=" + message
				+ ", revision=" + revision + ", changes=" + changes
				+ ", patternSuppport=" + patternSuppport + ", startTimestamp="
				+ startTimestamp + "]";
	}

}
