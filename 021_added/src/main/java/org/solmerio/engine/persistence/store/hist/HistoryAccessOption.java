package org.solmerio.engine.persistence.store.hist;

import java.util.Objects;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;

/**
 * Describes which state of a branched store is accessed: the head of a branch, the state of a branch at a timestamp, or
 * a new commit at a timestamp on top of the head of a branch (write access).
 *
 * @see org.solmerio.engine.persistence.store.branched.IBranchingLayer#openStore(HistoryAccessOption)
 */
public final class HistoryAccessOption {

	/** The name of the branch. */
	private final String branchName;

	/** The timestamp read at or written to; {@link Long#MAX_VALUE} for reading the head. */
	private final long timestamp;

	/** Whether the head of the branch is read. */
	private final boolean readHead;

	/** Whether a commit is written at {@link #timestamp}. */
	private final boolean writeMode;

	/** Constructor. */
	private HistoryAccessOption(String branchName, long timestamp, boolean readHead, boolean writeMode) {
		this.branchName = Objects.requireNonNull(branchName, "branchName");
		this.timestamp = timestamp;
		this.readHead = readHead;
		this.writeMode = writeMode;
	}

	/** Read access to the head of the given branch. */
	public static HistoryAccessOption readHead(String branchName) {
		return new HistoryAccessOption(branchName, Long.MAX_VALUE, true, false);
	}

	/** Read access to the state of the given branch at the given timestamp. */
	public static HistoryAccessOption readTimestamp(String branchName, long timestamp) {
		return new HistoryAccessOption(branchName, timestamp, false, false);
	}

	/**
	 * Write access to the commit at the given timestamp on the given branch; the commit is created on top of the head
	 * of the branch, whose state is read through it.
	 */
	public static HistoryAccessOption readHeadWriteTimestamp(String branchName, long timestamp) {
		return new HistoryAccessOption(branchName, timestamp, true, true);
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

	/** Returns whether the head of the branch is read. */
	public boolean isReadHead() {
		return readHead;
	}

	/** Returns whether a commit is written at {@link #getTimestamp()}. */
	public boolean isWriteMode() {
		return writeMode;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		if (writeMode) {
			return "write " + branchName + "@" + timestamp;
		}
		if (readHead) {
			return "read " + branchName + "@HEAD";
		}
		return "read " + branchName + "@" + timestamp;
	}

	/**
	 * The name of the single branch of unbranched projects; equals
	 * {@code org.solmerio.engine.index.shared.CommitDescriptor#MAIN_BRANCH_NAME}.
	 */
	public static final String UNBRANCHED_BRANCH_NAME = "main";

	/** Read access to the head of an unbranched store (see {@link #UNBRANCHED_BRANCH_NAME}). */
	public static HistoryAccessOption readHeadUnbranched() {
		return readHead(UNBRANCHED_BRANCH_NAME);
	}

	/** Read access to the state of an unbranched store at the given timestamp. */
	public static HistoryAccessOption readTimestampUnbranched(long timestamp) {
		return readTimestamp(UNBRANCHED_BRANCH_NAME, timestamp);
	}

	/** Write access to the commit at the given timestamp of an unbranched store. */
	public static HistoryAccessOption readHeadWriteTimestampUnbranched(long timestamp) {
		return readHeadWriteTimestamp(UNBRANCHED_BRANCH_NAME, timestamp);
	}

	/**
	 * Returns the view of the given raw store that this option accesses: for a branched store (see the schema entry)
	 * the store of the branching layer at this option's commit, otherwise the raw store itself.
	 */
	public IStore createStore(IStore rawStore, SchemaEntry schemaEntry) throws StorageException {
		if (schemaEntry.usesOption(EStorageOption.BRANCHED)) {
			return IBranchingLayer.create(rawStore, schemaEntry).openStore(this);
		}
		return rawStore;
	}
}
