package org.solmerio.engine.index.repository;

import java.io.Serializable;
import java.util.Collection;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.annotation.Nonnull;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Simple POJO to represent the first and last commit of a set of commits.
 */
public class FirstLastCommit implements Serializable {

	private static final long serialVersionUID = 1;

	/** Oldest commit of this set */
	public final CommitDescriptor firstCommit;

	/** Newest commit of this set */
	public final CommitDescriptor lastCommit;

	/**
	 * Constructor to construct a simple set with the earliest and latest commit. Asserts that the
	 * first commit is not newer than the last one.
	 */
	public FirstLastCommit(@Nonnull CommitDescriptor firstCommit, @Nonnull CommitDescriptor lastCommit) {
		// Equal timestamps are allowed, so a single commit can be both first and last.
		CCSMAssert.isTrue(firstCommit.getTimestamp() <= lastCommit.getTimestamp(),
				"First commit cannot be older than last commit");
		this.firstCommit = firstCommit;
		this.lastCommit = lastCommit;
	}

	/**
	 * Extracts the first and last commit from a list of commits.
	 * 
	 * @return Returns null if the given list is empty.
	 */
	public static FirstLastCommit extractFromList(Collection<CommitDescriptor> commits) {
		if (commits.isEmpty()) {
			return null;
		}
		// Ordering follows CommitDescriptor's natural order; duplicates collapse in the set, which
		// cannot change first or last.
		SortedSet<CommitDescriptor> sortedCommits = new TreeSet<>(commits);
		return new FirstLastCommit(sortedCommits.first(), sortedCommits.last());
	}

	@Override
	public int hashCode() {
		return Objects.hash(firstCommit, lastCommit);
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof is false for null, so no separate null check is needed.
		if (!(obj instanceof FirstLastCommit)) {
			// Allows for null
			return false;
		}
		FirstLastCommit other = (FirstLastCommit) obj;
		return Objects.equals(firstCommit, other.firstCommit) && Objects.equals(lastCommit, other.lastCommit);
	}

	@Override
	public String toString() {
		return "[FirstLastCommit] First: " + firstCommit.toString() + ", last: " + lastCommit.toString();
	}
}
