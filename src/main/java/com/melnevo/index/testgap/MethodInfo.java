package com.melnevo.index.testgap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Information about one method at one state of the code, as stored in the {@link MethodInfoIndex} (by uniform path and
 * region): its name, when it was created and last changed, a hash of its content, the commit in which this information
 * was last written, and the method's predecessors in the parent commits of that commit.
 * <p>
 * The predecessors hold one entry per parent commit, in the order of the parents. A parent in which the method has no
 * predecessor (e.g. because the method was added) is represented by a dummy entry (see
 * {@link #addDummyPredecessor(String, PairList)}), so that the entry at index {@code i} always belongs to parent
 * {@code i}.
 */
public class MethodInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Timestamp of the commits of dummy predecessors. */
	private static final long DUMMY_COMMIT_TIMESTAMP = 1;

	/** The simple name of the method. */
	private final String methodName;

	/** Timestamp at which the method was created. */
	private final long creationTimestamp;

	/** Timestamp of the last essential change (not a pure refactoring) of the method. */
	private final long lastChangedTimestamp;

	/** Hash of the method's content. */
	private final String contentHash;

	/** The commit in which this information was written. */
	private final CommitDescriptor lastInfoUpdateCommit;

	/**
	 * The predecessors of the method: for each parent commit of {@link #lastInfoUpdateCommit} the commit and the
	 * {@link MethodInfoIndex} key of the predecessor in it, or a dummy commit and {@code null}.
	 */
	private final PairList<CommitDescriptor, String> predecessorCommitsWithKeys;

	/**
	 * Keys of the {@link ExecutedMethodIndex} under which executions of this method's semantically equivalent
	 * predecessors are recorded (see {@link ExecutedMethodIndex#makeMethodEntryKey(String, MethodInfo)}).
	 */
	private final Set<String> crossAnnotationKeys;

	/** Whether the method is trivial (at most one simple statement, e.g. a getter or setter). */
	private final boolean trivial;

	/**
	 * The indices (in {@link #predecessorCommitsWithKeys}) of the predecessors that are semantically equivalent to
	 * this method, each with its last change timestamp.
	 */
	private final PairList<Integer, Long> semanticallyEquivalentPredecessorsIndicesWithLastChangeTimestamp;

	/** Constructor for a method that is not trivial and has no semantically equivalent predecessor. */
	public MethodInfo(String methodName, long creationTimestamp, long lastChangedTimestamp, String contentHash,
			CommitDescriptor lastInfoUpdateCommit, PairList<CommitDescriptor, String> predecessorCommitsWithKeys,
			Set<String> crossAnnotationKeys) {
		this(methodName, creationTimestamp, lastChangedTimestamp, contentHash, lastInfoUpdateCommit,
				predecessorCommitsWithKeys, crossAnnotationKeys, false, new PairList<>());
	}

	/** Constructor. */
	public MethodInfo(String methodName, long creationTimestamp, long lastChangedTimestamp, String contentHash,
			CommitDescriptor lastInfoUpdateCommit, PairList<CommitDescriptor, String> predecessorCommitsWithKeys,
			Set<String> crossAnnotationKeys, boolean trivial,
			PairList<Integer, Long> semanticallyEquivalentPredecessorsIndicesWithLastChangeTimestamp) {
		this.trivial = trivial;
		this.semanticallyEquivalentPredecessorsIndicesWithLastChangeTimestamp = new PairList<>(
				semanticallyEquivalentPredecessorsIndicesWithLastChangeTimestamp);
		this.methodName = methodName;
		this.creationTimestamp = creationTimestamp;
		this.lastChangedTimestamp = lastChangedTimestamp;
		this.contentHash = contentHash;
		this.lastInfoUpdateCommit = lastInfoUpdateCommit;
		this.predecessorCommitsWithKeys = new PairList<>(predecessorCommitsWithKeys);
		this.crossAnnotationKeys = new HashSet<>(crossAnnotationKeys);
	}

	/** Copy constructor, used by subclasses. */
	protected MethodInfo(MethodInfo other, Set<String> crossAnnotationKeys) {
		this(other.methodName, other.creationTimestamp, other.lastChangedTimestamp, other.contentHash,
				other.lastInfoUpdateCommit, other.predecessorCommitsWithKeys, crossAnnotationKeys, other.trivial,
				other.semanticallyEquivalentPredecessorsIndicesWithLastChangeTimestamp);
	}

	/** Returns whether the method is trivial (at most one simple statement, e.g. a getter or setter). */
	public boolean isTrivial() {
		return trivial;
	}

	/** Returns the simple name of the method. */
	public String getMethodName() {
		return methodName;
	}

	/** Returns the timestamp at which the method was created. */
	public long getCreationTimestamp() {
		return creationTimestamp;
	}

	/** Returns the timestamp of the last essential change of the method. */
	public long getLastChangedTimestamp() {
		return lastChangedTimestamp;
	}

	/** Returns the hash of the method's content. */
	public String getContentHash() {
		return contentHash;
	}

	/** Returns the commit in which this information was written. */
	public CommitDescriptor getLastInfoUpdateCommit() {
		return lastInfoUpdateCommit;
	}

	/** Returns the executed-method keys of this method's semantically equivalent predecessors. */
	public Set<String> getCrossAnnotationKeys() {
		return Collections.unmodifiableSet(crossAnnotationKeys);
	}

	/**
	 * Returns the predecessors, one per parent commit: the commit and the {@link MethodInfoIndex} key of the
	 * predecessor, or a dummy commit and {@code null}.
	 */
	public PairList<CommitDescriptor, String> getPredecessorCommitsWithKeys() {
		return new PairList<>(predecessorCommitsWithKeys);
	}

	/** Returns the commits of the predecessors, one per parent commit (including dummy commits). */
	public List<CommitDescriptor> extractPredecessorCommits() {
		return predecessorCommitsWithKeys.extractFirstList();
	}

	/** Returns the commit of the first predecessor, if there is any predecessor entry. */
	public Optional<CommitDescriptor> extractFirstPredecessorCommit() {
		if (predecessorCommitsWithKeys.isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(predecessorCommitsWithKeys.getFirst(0));
	}

	/**
	 * Returns the {@link MethodInfoIndex} keys of the predecessors, one per parent commit, with {@code null} for
	 * parents without predecessor.
	 */
	public List<String> extractPredecessorKeys() {
		return new ArrayList<>(predecessorCommitsWithKeys.extractSecondList());
	}

	/**
	 * Returns the (non-dummy) predecessor whose commit is on the given branch, as commit and {@link MethodInfoIndex}
	 * key, or {@code null} if there is none.
	 */
	public Pair<CommitDescriptor, String> extractPredecessorInBranch(String branch) {
		for (Pair<CommitDescriptor, String> predecessor : predecessorCommitsWithKeys) {
			if (predecessor.getSecond() != null && !isDummyCommit(predecessor.getFirst())
					&& predecessor.getFirst().getBranchName().equals(branch)) {
				return predecessor;
			}
		}
		return null;
	}

	/**
	 * Adds a dummy predecessor (a dummy commit on the given branch with a {@code null} key) to the given predecessors.
	 * It stands for a parent commit in which the method has no predecessor.
	 */
	public static void addDummyPredecessor(String branchName, PairList<CommitDescriptor, String> predecessors) {
		predecessors.add(new CommitDescriptor(branchName, DUMMY_COMMIT_TIMESTAMP), null);
	}

	/** Returns whether the given commit is the commit of a dummy predecessor. */
	public static boolean isDummyCommit(CommitDescriptor commit) {
		return commit.getTimestamp() == DUMMY_COMMIT_TIMESTAMP;
	}

	@Override
	public String toString() {
		return "MethodInfo [" + methodName + ", created " + creationTimestamp + ", last changed "
				+ lastChangedTimestamp + ", updated in " + lastInfoUpdateCommit + ", predecessors "
				+ predecessorCommitsWithKeys + "]";
	}
}
