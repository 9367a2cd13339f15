package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Base class for transfer objects that belong to a commit. The commit's timestamp serves as the object's timestamp;
 * objects are ordered by their commits.
 */
@ExportToJavaScript
public abstract class CommitAssociatedObjectBase implements Serializable, Comparable<CommitAssociatedObjectBase> {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The JSON property of the commit. */
	protected static final String COMMIT_PROPERTY = "commit";

	/** The commit this object belongs to. */
	@JsonProperty(COMMIT_PROPERTY)
	private CommitDescriptor commit;

	/** Constructor. */
	protected CommitAssociatedObjectBase(CommitDescriptor commit) {
		this.commit = commit;
	}

	/** Returns the commit this object belongs to. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Sets the commit this object belongs to. */
	public void setCommit(CommitDescriptor commit) {
		this.commit = commit;
	}

	/** Returns the timestamp of the commit in milliseconds from epoch. */
	public long getTimestamp() {
		return commit.getTimestamp();
	}

	/** Compares by commit, i.e. by the commit's timestamp first (see {@link CommitDescriptor#compareTo}). */
	@Override
	public int compareTo(CommitAssociatedObjectBase other) {
		return commit.compareTo(other.commit);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		return Objects.equals(commit, ((CommitAssociatedObjectBase) obj).commit);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hashCode(commit);
	}
}
