/*
 * Represents commit graph nodes as plain strings in memory instead of real Git commits, with a
 * message, timestamp and parent names that Jackson can serialize through the annotated fields.
 * Graphs are built by calling addParent on each child. getCommit, resolve and getCommitId always
 * throw, so callers may rely only on names, messages, timestamps and the parent and successor
 * links.
 */
package com.melnevo.index.repository.git.labeling;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.git.CommitGraphNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * A variant of a graph node used only during tests.
 * <p>
 * Commits are represented as strings instead of the actual Git commit.
 */
public class TestCommitGraphNode extends CommitGraphNode {

	@JsonProperty("commitMessage")
	private final String commitMessage;

	@JsonProperty("commitTimestamp")
	private final long commitTimestamp;

	/**
	 * Mirrors the parents list by name and is filled only through addParent.
	 */
	@JsonProperty("parentIds")
	private final List<String> parentIds = new ArrayList<>();

	public TestCommitGraphNode(String name, String commitMessage, long commitTimestamp) {
		super(name);
		this.commitMessage = commitMessage;
		this.commitTimestamp = commitTimestamp;
	}

	@Override
	public long getCommitTimestamp() {
		return commitTimestamp;
	}

	@Override
	public String getCommitMessage() {
		return commitMessage;
	}

	/**
	 * Links both directions, so a later walk finds the edge from either end. It returns this for
	 * chaining, as in c.addParent(a).addParent(b). Adding the same parent twice adds a second
	 * entry to parentIds.
	 */
	public TestCommitGraphNode addParent(TestCommitGraphNode parent) {
		parents.add(parent);
		parentIds.add(parent.getName());
		parent.successors.add(this);
		return this;
	}

	@Override
	public RevCommit getCommit() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void resolve(Map<String, CommitGraphNode> nodesByName, Map<String, String> branchNamesByCommitName) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public AnyObjectId getCommitId() {
		throw new UnsupportedOperationException("Not implemented");
	}

	/**
	 * Prints parents and successors by name only, which keeps the mutual links from recursing back
	 * into each other's toString.
	 */
	@Override
	public String toString() {
		return "TestCommitGraphNode [name=" + getName() + ", commitMessage=" + commitMessage + ", commitTimestamp="
				+ commitTimestamp + ", branchName=" + branchName + ", parents="
				+ CollectionUtils.map(parents, parent -> parent.getName()) + ", successors="
				+ CollectionUtils.map(successors, successor -> successor.getName()) + "]";
	}

	/**
	 * Returns the field itself, so a caller's edits change this node.
	 */
	public List<String> getParentIds() {
		return parentIds;
	}

}
