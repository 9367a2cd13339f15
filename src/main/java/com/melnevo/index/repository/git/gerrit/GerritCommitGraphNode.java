package com.melnevo.index.repository.git.gerrit;

import com.melnevo.index.repository.git.CommitGraphNode;
import com.melnevo.index.repository.git.GitCommitGraphNode;

import java.util.ArrayList;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Represents a node inside the commit graph and replaces a not gerrit compatible {@link CommitGraphNode}.
 */
public class GerritCommitGraphNode extends GitCommitGraphNode {

	/**
	 * Creates new GerritCommitGraphNode in place of an already existing commit graph node.
	 */
	private GerritCommitGraphNode(CommitGraphNode originalCommitGraphNode) {
		// The replacement keeps the original commit, so both nodes describe the same revision.
		super(originalCommitGraphNode.getCommit());

		// Parents and successors are copied before relinking; each neighbour then points at this
		// node instead of the original, which leaves the original detached from the graph.
		this.parents = new ArrayList<>(originalCommitGraphNode.getParents());
		for (CommitGraphNode parentNode : parents) {
			parentNode.replaceSuccessor(originalCommitGraphNode, this);
		}

		this.successors = new ArrayList<>(originalCommitGraphNode.getSuccessors());
		for (CommitGraphNode successorNode : successors) {
			successorNode.replaceParent(originalCommitGraphNode, this);
		}

		// The branch name is carried over so the replacement stays on the same branch.
		setBranchName(originalCommitGraphNode.getBranchName());
	}

	/**
	 * Replaces current parents with the given node.
	 */
	public void setNewParent(GerritCommitGraphNode node) {
		// Only this node's parent list is changed; the old parents keep this node as a successor.
		this.parents.clear();
		addNewParent(node);
	}

	/**
	 * Adds new parent to parent list.
	 */
	public void addNewParent(GerritCommitGraphNode node) {
		this.parents.add(node);
	}

	/**
	 * Adds given node as first parent.
	 */
	public void addAsFirstParent(GerritCommitGraphNode node) {
		CCSMAssert.isTrue(!this.parents.contains(node), "New parent may not already be included in parents list.");
		// Inserting at index zero makes the node the first parent; the assertion above prevents
		// the same parent appearing twice.
		this.parents.add(0, node);
		node.addSuccessor(this);
	}

	/**
	 * Replaces current successors with the given node.
	 */
	public void setNewSuccessor(GerritCommitGraphNode node) {
		this.successors.clear();
		addSuccessor(node);
	}

	/**
	 * Removes all successors.
	 */
	public void clearSuccessors() {
		this.successors.clear();
	}

	/**
	 * Indicates whether commit is virtual.
	 */
	@Override
	public boolean isVirtual() {
		// Every node of this type counts as virtual, whatever commit it wraps.
		return true;
	}

	/**
	 * Makes node Gerrit compatible by checking if {@link CommitGraphNode} instance
	 * is {@link GerritCommitGraphNode}. If not, creates a new and returns it. Otherwise, returns node.
	 */
	public static GerritCommitGraphNode replaceWithGerritNode(CommitGraphNode node) {
		// Calling this twice on the same node is harmless; an existing Gerrit node is returned
		// unchanged rather than wrapped again.
		return node instanceof GerritCommitGraphNode ? (GerritCommitGraphNode) node
				: new GerritCommitGraphNode(node);
	}

}
