package org.solmerio.engine.index.repository;

import java.util.Date;
import java.util.Objects;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * This class stores a single change to the repository, that is, which path changed in a commit
 * and what type of change happened.
 */
public class RepositoryChangeEntry extends RepositoryChangeInfo {

	/** Version number for serialization. */
	private static final long serialVersionUID = 1;

	/**
	 * The path of this changed element in the new state.
	 */
	private final String path;

	/**
	 * The repository revision identifier of this version of this element of the corresponding commit.
	 */
	private final String revision;

	/**
	 * The commit descriptor of the commit which is currently looked at.
	 */
	private final CommitDescriptor commit;

	/** Basic entry constructor without origin information. */
	public RepositoryChangeEntry(String path, String revision, ERepositoryChangeType changeType,
			CommitDescriptor commit) {
		// Without origin information both origin path and origin commit are null, which passes the
		// origin check below.
		this(path, revision, changeType, commit, null, null);
	}

	/**
	 * Constructs an entry from the basic change info and some knowledge about the commit/previous
	 * path and revision.
	 * 
	 * @param path
	 *            the new path of this element.
	 * @param revision
	 *            the revision of this element for which this is a representation.
	 * @param commit
	 *            the commit of the current commit tree head revision.
	 * @param changeInfo
	 *            the basic change info with the previous path and the type of change.
	 */
	public RepositoryChangeEntry(String path, String revision, CommitDescriptor commit, RepositoryChangeInfo changeInfo) {
		// Origin path, origin commit and change type come from changeInfo; its own path and commit
		// are not used.
		this(path, revision, changeInfo.getChangeType(), commit, changeInfo.getOriginPath(),
				changeInfo.getOriginCommit());
	}

	/**
	 * Constructs an entry with the given path and origin path, taking revision, change type, commit
	 * and origin commit from the supplied source entry.
	 * 
	 * @param path
	 *            the new path of this element.
	 * @param originPath
	 *            the previous path of this element.
	 * @param sourceEntry
	 *            the source entry of the new entry to be created.
	 */
	public RepositoryChangeEntry(String path, String originPath, RepositoryChangeEntry sourceEntry) {
		// Revision, change type, commit and origin commit are copied from the source entry; only
		// the path and origin path are replaced.
		this(path, sourceEntry.revision, sourceEntry.changeType, sourceEntry.commit, originPath,
				sourceEntry.originCommit);
	}

	/**
	 * Constructs an entry element from its basic properties. The new path cannot be NULL. The
	 * <code>originCommit</code> may only be set if <code>originPath</code> is set. This is ensured
	 * with an assertion.
	 * 
	 * @param path
	 *            the new path of this element.
	 * @param revision
	 *            the revision of this element for which this is a representation.
	 * @param changeType
	 *            the type of change of the new revision.
	 * @param commit
	 *            the commit of the current commit tree head revision.
	 * @param originPath
	 *            the previous path of this element.
	 * @param originCommit
	 *            the previous commit in which the origin path is found.
	 */
	public RepositoryChangeEntry(String path, String revision, ERepositoryChangeType changeType,
			CommitDescriptor commit, String originPath, CommitDescriptor originCommit) {
		// The superclass takes the origin data before the non-null checks, so a null change type
		// is reported only after the superclass constructor has run.
		super(originPath, originCommit, changeType);

		CCSMAssert.isNotNull(changeType, "The change type may not be null for a repository change entry");
		CCSMAssert.isNotNull(path, "The path may not be null for a repository change entry");
		this.path = path;

		CCSMAssert.isNotNull(revision, "The revision may not be null for a repository change entry");
		this.revision = revision;

		CCSMAssert.isNotNull(commit, "The commit may not be null for a repository change entry");
		this.commit = commit;

		// An origin commit without an origin path is rejected; an origin path without an origin
		// commit is allowed.
		CCSMAssert.isFalse(originPath == null && originCommit != null,
				"Invalid combination of origin path (null) and origin timestamp (not -1) in "
						+ "RepositoryChangeEntry constructor");
	}

	/** Returns the name of the modified path of this change. */
	public String getRepositoryPath() {
		return path;
	}

	/** Returns the repository specific revision identifier of this change. */
	public String getRevision() {
		return revision;
	}

	/** Returns the commit of the current commit tree head */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/**
	 * Outputs a simple string representation of this content for debugging purposes.
	 */
	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append(path);
		result.append('|');
		result.append(revision);
		result.append('|');
		result.append(changeType);
		result.append('|');
		// The timestamp appears twice, once as a readable date and once raw next to the branch
		// name, e.g. "master:1500000000000".
		result.append(new Date(commit.getTimestamp()) + " (" + (commit.getBranchName() + ":" + commit.getTimestamp()) + ")");

		// Only the origin path decides which form is printed, because an origin commit never
		// exists without one.
		if (originPath != null) {
			result.append("| origin: ");
			result.append(originPath);
			result.append(" @ ");
			result.append(originCommit);
		} else {
			result.append("| no change in origin");
		}
		return result.toString();
	}

	/** Hashcode from all fields. */
	@Override
	public int hashCode() {
		return Objects.hash(path, revision, changeType, commit, originPath, originCommit);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof RepositoryChangeEntry) {
			RepositoryChangeEntry other = (RepositoryChangeEntry) obj;
			// path, revision and commit are asserted non-null at construction, so calling equals
			// on them directly is fine; the origin fields may be null and use Objects.equals.
			return path.equals(other.path) && Objects.equals(originPath, other.originPath)
					&& revision.equals(other.revision) && changeType == other.changeType && commit.equals(other.commit)
					&& Objects.equals(originCommit, other.originCommit);
		}
		return false;
	}

}
