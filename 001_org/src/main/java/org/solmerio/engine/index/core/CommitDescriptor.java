package org.solmerio.engine.index.core;

import java.io.Serializable;
import java.util.Comparator;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * A descriptor identifying a specific commit by branch name and timestamp.
 */
public class CommitDescriptor implements Serializable {

	/** Default serial version UID. */
	private static final long serialVersionUID = 1;

	/**
	 * The name of the main branch.
	 */
	public static final String MAIN_BRANCH_NAME = "main";

	/**
	 * {@link Comparator} for {@link CommitDescriptor}s that compares by the
	 * descriptors' timestamps. If {@code null} is encountered, it is sorted
	 * before any other descriptor.
	 */
	public static final Comparator<CommitDescriptor> BY_TIMESTAMP_COMPARATOR = Comparator
			.nullsFirst(Comparator.comparingLong(CommitDescriptor::getTimestamp));

	/** The name of the branch. */
	private final String branchName;

	/**
	 * The timestamp associated with the commit in milliseconds since the
	 * standard base time known as "the epoch", namely January 1, 1970, 00:00:00
	 * GMT.
	 */
	private final long timestamp;

	/**
	 * Creates a {@link CommitDescriptor} for a particular branch and a
	 * timestamp of the commit.
	 */
	public CommitDescriptor(String branchName, long timestamp) {
		// The branch name must not be null, because equals and hashCode dereference it without a
		// check.
		CCSMAssert.isNotNull(branchName);
		// Zero and negative timestamps are rejected. This matches
		// JobDescriptor.isInvalidTimestamp, which treats values <= 0 as placeholders.
		CCSMAssert.isTrue(timestamp > 0, "Timestamp must be positive!");

		this.branchName = branchName;
		this.timestamp = timestamp;
	}

	/**
	 * Creates a {@link CommitDescriptor} for the main branch and a timestamp of the commit.
	 */
	public CommitDescriptor(long timestamp) {
		this(MAIN_BRANCH_NAME, timestamp);
	}

	/**
	 * Returns the name of the branch.
	 */
	public String getBranchName() {
		return branchName;
	}

	/**
	 * Returns the timestamp associated with the commit in milliseconds
	 * since the standard base time known as "the epoch", namely January 1, 1970,
	 * 00:00:00 GMT.
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof CommitDescriptor) {
			CommitDescriptor other = (CommitDescriptor) obj;
			// Two descriptors are equal only when both the branch and the timestamp match. The
			// same timestamp on different branches gives different commits.
			return other.timestamp == timestamp && other.branchName.equals(branchName);
		}

		return false;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// The hash combines the same two fields that equals compares, which keeps hashCode
		// consistent with equals.
		return branchName.hashCode() ^ Long.hashCode(timestamp);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return branchName + '@' + timestamp;
	}

}
