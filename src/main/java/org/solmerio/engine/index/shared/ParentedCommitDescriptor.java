package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A commit that descends from other commits.
 */
@IndexValueClass(containedInBackup = true)
public class ParentedCommitDescriptor extends CommitDescriptor {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/* @formatter:off */
	/** {@link #parentCommits}. */
	private static final String PARENT_COMMITS_PROPERTY = "parentCommits";
	/* @formatter:on */

	/** The parents of this commit. */
	@JsonProperty(PARENT_COMMITS_PROPERTY)
	private final List<@NonNull CommitDescriptor> parentCommits = new ArrayList<>();

	/**
	 * Constructor.
	 */
	public ParentedCommitDescriptor(CommitDescriptor commitDescriptor, List<CommitDescriptor> parentCommits) {
		// Only branch and timestamp are taken from the given descriptor. Its own parents, if any,
		// are ignored in favor of the given list.
		super(commitDescriptor.getBranchName(), commitDescriptor.getTimestamp());
		insertParentCommits(parentCommits);
	}

	/**
	 * Constructor.
	 */
	public ParentedCommitDescriptor(CommitDescriptor commitDescriptor, CommitDescriptor... parentCommits) {
		// With no arguments, the result is a start commit.
		this(commitDescriptor, Arrays.asList(parentCommits));
	}

	/**
	 * Performs the insertion of all parents.
	 */
	private void insertParentCommits(List<CommitDescriptor> parentCommits) {
		for (CommitDescriptor parent : parentCommits) {
			// Each parent must be strictly older. A commit at timestamp 100 with a parent at 100
			// fails the assertion.
			CCSMAssert.isTrue(parent.getTimestamp() < getTimestamp(),
					() -> "Can't set newer commit (" + parent + ") as parent of older commit (" + this + ")");
			// Create a new instance to drop other potential parent list
			this.parentCommits.add(new CommitDescriptor(parent.getBranchName(), parent.getTimestamp()));
		}
	}

	/** Constructor. */
	@JsonCreator
	public ParentedCommitDescriptor(@JsonProperty("branchName") String branchName,
			@JsonProperty("timestamp") long timestamp,
			@JsonProperty(PARENT_COMMITS_PROPERTY) CommitDescriptor... parentCommits) {
		super(branchName, timestamp);
		// Deserialized descriptors pass the same timestamp check, so stored parents must be
		// strictly older too.
		insertParentCommits(Arrays.asList(parentCommits));
	}

	/** Clean copy of a given descriptor so only valuable information remains. */
	public static ParentedCommitDescriptor cleanCopyOf(ParentedCommitDescriptor parentedCommitDescriptor) {
		// Rebuilds from plain branch and timestamp, dropping subclass state. The parents are again
		// reduced to plain descriptors.
		return new ParentedCommitDescriptor(
				new CommitDescriptor(parentedCommitDescriptor.getBranchName(), parentedCommitDescriptor.getTimestamp()),
				parentedCommitDescriptor.getParentCommits());
	}

	/** Returns {@link #parentCommits}. The returned list is unmodifiable. */
	public UnmodifiableList<CommitDescriptor> getParentCommits() {
		// A read-only view of the internal list, not a snapshot.
		return CollectionUtils.asUnmodifiable(parentCommits);
	}

	/** Returns the first parent, or {@code null} if there is no parent. */
	public CommitDescriptor getFirstParentCommit() {
		if (isStartCommit()) {
			return null;
		}
		// The first parent is the first one in the order given at construction.
		return parentCommits.get(0);
	}

	/**
	 * Returns the second to last list of parent commits, or an empty list if there are no other parent commits.
	 */
	public UnmodifiableList<CommitDescriptor> getOtherParentCommits() {
		if (isStartCommit()) {
			return CollectionUtils.asUnmodifiable(Collections.emptyList());
		}
		// For example, parents [A, B, C] give [B, C]. The view is backed by the internal list.
		return CollectionUtils.asUnmodifiable(parentCommits.subList(1, parentCommits.size()));
	}

	/** Returns {@code true} if this is a merge commit, i.e. more than one parent exists. */
	public boolean isMergeCommit() {
		return parentCommits.size() > 1;
	}

	/** Returns {@code true} if this is a starting commit w/o parent. */
	public boolean isStartCommit() {
		return parentCommits.isEmpty();
	}

	/** Returns a string including the parents, in contrast to {@link #toString()}. */
	public String toStringWithParents() {
		StringBuilder builder = new StringBuilder();
		builder.append(this);
		// Each parent adds " parent:" followed by its own toString.
		parentCommits.forEach(parent -> builder.append(" parent:").append(parent));
		return builder.toString();
	}

}
