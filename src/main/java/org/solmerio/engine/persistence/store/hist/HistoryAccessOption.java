package org.solmerio.engine.persistence.store.hist;

import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;

/**
 * Describes which state of a historized store is accessed: the head of a branch, the state of a branch at a timestamp,
 * or a new commit at a timestamp on top of the head of a branch (write access). Stores that are historized but not
 * branched (see {@link SchemaEntry#isHistorized()}) keep their history on the single branch
 * {@link #UNBRANCHED_BRANCH_NAME}; the "unbranched" options access it.
 *
 * @see org.solmerio.engine.persistence.store.branched.IBranchingLayer#openStore(HistoryAccessOption)
 */
public final class HistoryAccessOption {

	/**
	 * The name of the single branch of unbranched historized stores; equals {@link CommitDescriptor#MAIN_BRANCH_NAME}.
	 */
	public static final String UNBRANCHED_BRANCH_NAME = CommitDescriptor.MAIN_BRANCH_NAME;

	/** The name of the branch. */
	private final String branchName;

	/** The timestamp read at or written to; {@link Long#MAX_VALUE} for reading the head. */
	private final long timestamp;

	/** Whether the head of the branch is read. */
	private final boolean readHead;

	/** Whether a commit is written at {@link #timestamp}. */
	private final boolean writeMode;

	/** Whether this option accesses the single branch of an unbranched historized store. */
	private final boolean unbranched;

	/**
	 * The commit on top of which the written commit is created, if it is not the head of the branch (e.g. the commit of
	 * another branch that a new branch starts from); {@code null} for the head.
	 */
	private @Nullable CommitDescriptor explicitParentCommit;

	/** Constructor. */
	private HistoryAccessOption(String branchName, long timestamp, boolean readHead, boolean writeMode,
			boolean unbranched) {
		this.branchName = Objects.requireNonNull(branchName, "branchName");
		this.timestamp = timestamp;
		this.readHead = readHead;
		this.writeMode = writeMode;
		this.unbranched = unbranched;
	}

	/** Read access to the head of the given branch. */
	public static HistoryAccessOption readHead(String branchName) {
		return new HistoryAccessOption(branchName, Long.MAX_VALUE, true, false, false);
	}

	/** Read access to the state of the given branch at the given timestamp. */
	public static HistoryAccessOption readTimestamp(String branchName, long timestamp) {
		return new HistoryAccessOption(branchName, timestamp, false, false, false);
	}

	/** Read access to the state at the given commit. */
	public static HistoryAccessOption readCommit(CommitDescriptor commit) {
		return readTimestamp(commit.getBranchName(), commit.getTimestamp());
	}

	/**
	 * Write access to the commit at the given timestamp on the given branch; the commit is created on top of the head
	 * of the branch, whose state is read through it.
	 */
	public static HistoryAccessOption readHeadWriteTimestamp(String branchName, long timestamp) {
		return new HistoryAccessOption(branchName, timestamp, true, true, false);
	}

	/** Read access to the head of an unbranched historized store. */
	public static HistoryAccessOption readHeadUnbranched() {
		return new HistoryAccessOption(UNBRANCHED_BRANCH_NAME, Long.MAX_VALUE, true, false, true);
	}

	/** Read access to the state of an unbranched historized store at the given timestamp. */
	public static HistoryAccessOption readTimestampUnbranched(long timestamp) {
		return new HistoryAccessOption(UNBRANCHED_BRANCH_NAME, timestamp, false, false, true);
	}

	/** Write access to the commit at the given timestamp of an unbranched historized store. */
	public static HistoryAccessOption readHeadWriteTimestampUnbranched(long timestamp) {
		return new HistoryAccessOption(UNBRANCHED_BRANCH_NAME, timestamp, true, true, true);
	}

	/** Same as {@link #readHeadUnbranched()}. */
	public static HistoryAccessOption readHead() {
		return readHeadUnbranched();
	}

	/** Same as {@link #readTimestampUnbranched(long)}. */
	public static HistoryAccessOption readTimestamp(long timestamp) {
		return readTimestampUnbranched(timestamp);
	}

	/** Same as {@link #readHeadWriteTimestampUnbranched(long)}. */
	public static HistoryAccessOption readHeadWriteTimestamp(long timestamp) {
		return readHeadWriteTimestampUnbranched(timestamp);
	}

	/**
	 * Returns an option of the same kind (head, timestamp or write) for the single branch of an unbranched historized
	 * store, e.g. to read an unbranched store at the time of a commit of a branch. As the single branch has a linear
	 * history, an explicit parent commit is not taken over.
	 */
	public HistoryAccessOption cloneToUnbranchedAccessOption() {
		return new HistoryAccessOption(UNBRANCHED_BRANCH_NAME, timestamp, readHead, writeMode, true);
	}

	/** Returns an option of the same kind (head, timestamp or write) for the given branch and timestamp. */
	public HistoryAccessOption cloneWithNewTimestamp(String branchName, long timestamp) {
		return new HistoryAccessOption(branchName, timestamp, readHead, writeMode, unbranched);
	}

	/**
	 * Sets the commit on top of which the written commit is created (instead of the head of the branch). Only
	 * meaningful for write access to branched stores (unbranched stores have a linear history).
	 */
	public void setExplicitParentCommit(String parentBranchName, long parentTimestamp) {
		this.explicitParentCommit = new CommitDescriptor(parentBranchName, parentTimestamp);
	}

	/**
	 * Returns the commit on top of which the written commit is created, or {@code null} if it is created on top of the
	 * head of the branch.
	 */
	public @Nullable CommitDescriptor getExplicitParentCommit() {
		return explicitParentCommit;
	}

	/** Returns the name of the branch. */
	public String getBranchName() {
		return branchName;
	}

	/**
	 * Returns the timestamp read at (for reads of a timestamp) or written to (in write mode); {@link Long#MAX_VALUE}
	 * for reading the head.
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Returns the point in time this option accesses: the timestamp read at or written to, or the current time for
	 * reading the head.
	 */
	public long getTimestampOrNow() {
		if (readHead && !writeMode) {
			return System.currentTimeMillis();
		}
		return timestamp;
	}

	/** Returns whether the head of the branch is read. */
	public boolean isReadHead() {
		return readHead;
	}

	/** Returns whether a commit is written at {@link #getTimestamp()}. */
	public boolean isWriteMode() {
		return writeMode;
	}

	/** Returns whether this option accesses the single branch of an unbranched historized store. */
	public boolean isUnbranched() {
		return unbranched;
	}

	/**
	 * Returns the view of the given raw store that this option accesses: for a historized store (see the schema entry)
	 * the store of the branching layer at this option's commit (for stores that are not branched on the single
	 * unbranched branch), otherwise the raw store itself.
	 */
	public IStore createStore(IStore rawStore, SchemaEntry schemaEntry) throws StorageException {
		if (!schemaEntry.isHistorized()) {
			return rawStore;
		}
		HistoryAccessOption option = this;
		if (!schemaEntry.usesOption(EStorageOption.BRANCHED) && !unbranched) {
			option = cloneToUnbranchedAccessOption();
		}
		return IBranchingLayer.create(rawStore, schemaEntry).openStore(option);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof HistoryAccessOption other)) {
			return false;
		}
		return branchName.equals(other.branchName) && timestamp == other.timestamp && readHead == other.readHead
				&& writeMode == other.writeMode && unbranched == other.unbranched
				&& Objects.equals(explicitParentCommit, other.explicitParentCommit);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(branchName, timestamp, readHead, writeMode, unbranched, explicitParentCommit);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		String suffix = "";
		if (explicitParentCommit != null) {
			suffix = " (parent " + explicitParentCommit + ")";
		}
		if (writeMode) {
			return "write " + branchName + "@" + timestamp + suffix;
		}
		if (readHead) {
			return "read " + branchName + "@HEAD";
		}
		return "read " + branchName + "@" + timestamp;
	}
}
