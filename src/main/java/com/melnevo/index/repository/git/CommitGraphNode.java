package com.melnevo.index.repository.git;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Represents a node in a commit graph. Each node has a (possibly empty) set of
 * parents and a (possibly empty) set of children.
 */
public abstract class CommitGraphNode implements Comparable<CommitGraphNode> {

	/** The name of the branch this node belongs to. */
	@JsonProperty("branchName")
	protected String branchName;

	/** Contains all parents of this node */
	@XStreamOmitField
	@JsonIgnore
	protected List<CommitGraphNode> parents = new ArrayList<>();

	/** Contains all successors of this commit */
	@XStreamOmitField
	@JsonIgnore
	protected List<CommitGraphNode> successors = new ArrayList<>();

	/**
	 * Identifies the node in the graph; compareTo orders nodes by this value, and equals and
	 * hashCode combine it with the branch name.
	 */
	@JsonProperty("name")
	private final String name;

	public CommitGraphNode(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** @see RevCommit#getCommitTime() */
	public abstract long getCommitTimestamp();

	/** @see RevCommit#getFullMessage() */
	public abstract String getCommitMessage();

	/**
	 * If the commit refers to an actual Git revision, this method can return
	 * the revision. Otherwise (if it is a placeholder node inserted for
	 * synchronizing remote versions of the content), this method will return
	 * <code>null</code>.
	 */
	public abstract RevCommit getCommit();

	/** Returns the ID of the revision. */
	public abstract AnyObjectId getCommitId();

	/**
	 * Initializes the {@link #parents} and {@link #successors} sets.
	 */
	public abstract void resolve(Map<String, CommitGraphNode> nodesByName,
			Map<String, String> branchNamesByCommitName);

	/** Returns the branch this commit belongs to */
	public String getBranchName() {
		return branchName;
	}

	/** Returns whether the branch name is set for this commit. */
	public boolean hasBranchNameSet() {
		return !StringUtils.isEmpty(branchName);
	}

	/** Sets the branch name of this commit. */
	public void setBranchName(String branchName) {
		this.branchName = branchName;
	}

	@Override
	public int compareTo(CommitGraphNode other) {
		// Orders by name only while equals also compares the branch name, so two nodes of one
		// commit on different branches compare as 0 but are not equal.
		return getName().compareTo(other.getName());
	}

	/** Returns the first parent of this {@link CommitGraphNode}. */
	public CommitGraphNode getFirstParent() {
		// Returns null for a root node; otherwise the parent at index 0, so the order in which
		// parents were added decides which one counts as first.
		return parents.stream().findFirst().orElse(null);
	}

	/**
	 * Returns the (possibly empty) set of parents of this commit graph node.
	 */
	public UnmodifiableList<CommitGraphNode> getParents() {
		return CollectionUtils.asUnmodifiable(parents);
	}

	/**
	 * Returns the (possibly empty) set of successors of this commit graph node.
	 */
	public List<CommitGraphNode> getSuccessors() {
		return CollectionUtils.asUnmodifiable(successors);
	}

	/** Returns true if this node has no parents */
	public boolean isRoot() {
		return parents.isEmpty();
	}

	/** Returns true if this node has no successors */
	public boolean isHead() {
		return successors.isEmpty();
	}

	/** Returns true if this node has at least two parents (= is a merge) */
	public boolean isMerge() {
		return parents.size() > 1;
	}

	/**
	 * Removes this node from the graph. This removes all parents and successors
	 * to ensure that no further ghost links are found when iteratively
	 * removing.
	 */
	public void remove() {
		// Detaches both directions of every link before clearing, so that neighbours keep no
		// reference to this node and later removals see no stale links.
		for (CommitGraphNode parent : parents) {
			parent.successors.remove(this);
		}
		this.parents.clear();

		for (CommitGraphNode successor : successors) {
			successor.parents.remove(this);
		}
		this.successors.clear();
	}

	/**
	 * Performs a topological sort on the given nodes, resulting in a sequence
	 * such that each node exists after all its parents.
	 */
	public static List<CommitGraphNode> topSort(Collection<CommitGraphNode> allNodes, ILogger logger) {
		List<CommitGraphNode> result = new ArrayList<>();

		// Keyed by identity rather than equals, because equals depends on the mutable branch name
		// and two distinct nodes may be equal.
		Map<CommitGraphNode, Integer> parentCounts = new IdentityHashMap<>();
		Queue<CommitGraphNode> toBeProcessed = new LinkedList<>();
		for (CommitGraphNode node : allNodes) {
			int parentCount = node.parents.size();
			parentCounts.put(node, parentCount);
			// Only roots start the queue; with no roots and a non-empty input nothing is sorted
			// and the size check below fails.
			if (parentCount == 0) {
				toBeProcessed.add(node);
			}
		}

		while (!toBeProcessed.isEmpty()) {
			CommitGraphNode next = toBeProcessed.poll();
			result.add(next);

			for (CommitGraphNode successor : next.successors) {
				// A successor outside the given collection cannot be counted down, so the graph
				// handed in must be closed under successors.
				if (!parentCounts.containsKey(successor)) {
					CCSMAssert.fail("Could not resolve reference to node: " + successor);
				}

				// A node is queued only once its last parent is emitted; e.g. a merge with 2
				// parents goes 2 -> 1 -> 0 and is enqueued on the second decrement.
				int parentCount = parentCounts.get(successor) - 1;
				parentCounts.put(successor, parentCount);
				if (parentCount == 0) {
					toBeProcessed.add(successor);
				}
			}
		}

		// Nodes on a cycle never reach a count of zero, so fewer nodes than given come out.
		if (result.size() != allNodes.size()) {
			logTopSortDebugInfoAndThrowAssertionError(result, allNodes, logger);
		}

		return result;

	}

	/**
	 * Logs some debugging information for topSort and throws an Assertion error
	 * because of a cycle in the graph.
	 */
	private static void logTopSortDebugInfoAndThrowAssertionError(List<CommitGraphNode> sorted,
			Collection<CommitGraphNode> all, ILogger logger) throws AssertionError {
		HashSet<CommitGraphNode> difference = CollectionUtils.differenceSet(all, sorted);
		logger.error("Nodes that could not be sorted: " + difference);
		logger.error("All Nodes: " + all);
		logger.error("Sorted result subset: " + sorted);

		CCSMAssert.fail("Not all nodes could be top-sorted, which means that the input graph contained cycles!");
	}

	/** @return true if the node is a virtual node. */
	public boolean isVirtual() {
		return false;
	}

	/**
	 * Replaces an existing successor of this commit graph node with a new
	 * successor.
	 */
	public void replaceSuccessor(CommitGraphNode originalSuccessor, CommitGraphNode newSuccessor) {
		// Uses the last occurrence, so if the successor is listed twice only the later entry is
		// replaced.
		int toReplaceIndex = successors.lastIndexOf(originalSuccessor);
		CCSMAssert.isTrue(toReplaceIndex > -1, "Expected successor not found");
		successors.set(toReplaceIndex, newSuccessor);
	}

	/**
	 * Takes an existing parent of this node and replaces it with another parent
	 * of this node.
	 */
	public void replaceParent(CommitGraphNode originalParent, CommitGraphNode newParent) {
		// Replaces only the last occurrence of the parent; the successor list of either parent is
		// not changed here.
		int toReplaceIndex = parents.lastIndexOf(originalParent);
		CCSMAssert.isTrue(toReplaceIndex > -1, "Expected parent not found");
		parents.set(toReplaceIndex, newParent);
	}

	/**
	 * Removes the given node as successor of this commit graph node.
	 */
	public void removeSuccessor(CommitGraphNode successorToRemove) {
		// Only this direction is unlinked; the removed node still lists this node as a parent.
		successors.remove(successorToRemove);
	}

	/**
	 * Adds a node to the list of child nodes.
	 */
	public void addSuccessor(CommitGraphNode successor) {
		successors.add(successor);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CommitGraphNode)) {
			return false;
		}

		CommitGraphNode other = (CommitGraphNode) obj;
		return Objects.equals(branchName, other.branchName) && Objects.equals(getName(), other.getName());
	}

	@Override
	public int hashCode() {
		return Objects.hash(branchName, getName());
	}

	@Override
	public String toString() {
		return "GitCommitGraphNode [name=" + name + ", branchName=" + branchName + "]";
	}

	/** Clears the old parents, if any, and sets the new ones. */
	public void setParents(List<CommitGraphNode> parents) {
		// Copies the list, so later changes to the argument do not affect this node; successors of
		// the new parents are not updated.
		this.parents = new ArrayList<>(parents);
	}

	/**
	 * Removes the given parent and adds those of newParents as parents that are
	 * not parents yet.
	 *
	 * @param node
	 *            the node to remove as parent, if existent
	 * @param newParents
	 *            the new parents to add to the node.
	 */
	public void replaceParent(CommitGraphNode node, List<CommitGraphNode> newParents) {
		parents.remove(node);
		// Adds only new parents not already present, so no duplicates are added; the order of the
		// added ones follows the set returned by differenceSet.
		parents.addAll(CollectionUtils.differenceSet(newParents, parents));
	}

	/**
	 * Removes the given parent and removes this node from the
	 * {@link CommitGraphNode#successors} of the given node.
	 */
	public void removeParent(CommitGraphNode node) {
		// Removes one occurrence in each direction; a parent listed twice stays linked once.
		parents.remove(node);
		// Un-chain the inverted relationship
		node.successors.remove(this);
	}

	/**
	 * Removes the given successor and adds those of newSuccessors as successors
	 * that are not successors yet.
	 *
	 * @param node
	 *            the node to remove as successor, if existent
	 * @param newSuccessors
	 *            the new successors to add to the node.
	 */
	public void replaceSuccessor(CommitGraphNode node, List<CommitGraphNode> newSuccessors) {
		successors.remove(node);
		// Like replaceParent, this changes only this node's list and leaves the parent lists of
		// the nodes involved unchanged.
		successors.addAll(CollectionUtils.differenceSet(newSuccessors, successors));
	}

}
