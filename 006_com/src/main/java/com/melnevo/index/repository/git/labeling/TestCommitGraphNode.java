/*
 * Test commit-graph node that is built from JSON with a name, message and timestamp and can be
 * linked to other nodes in two ways. addParent links both directions at once and records the
 * parent's name. resolveParentNodes rebuilds the links after deserialization by looking up each
 * recorded name in a name-to-node map. Methods that need a real git commit throw
 * UnsupportedOperationException.
 */
package com.melnevo.index.repository.git.labeling;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.repository.git.CommitGraphNode;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.revwalk.RevCommit;

/** Commit node for testing */
public class TestCommitGraphNode extends CommitGraphNode {

	@JsonProperty("commitMessage")
	private final String commitMessage;

	@JsonProperty("commitTimestamp")
	private final long commitTimestamp;

	/**
	 * Holds only parent names, so a deserialized node can be linked to its parent nodes later by
	 * resolveParentNodes.
	 */
	@JsonProperty("parentIds")
	private final List<String> parentIds = new ArrayList<>();

	@JsonCreator
	public TestCommitGraphNode(@JsonProperty("name") String name,
			@JsonProperty("commitMessage") String commitMessage,
			@JsonProperty("commitTimestamp") long commitTimestamp) {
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
	 * Updates this node's parents and parent names and the parent's successors together, then
	 * returns this so calls can be chained. Adding the same parent twice stores it twice.
	 */
	public TestCommitGraphNode addParent(TestCommitGraphNode parent) {
		parents.add(parent);
		parentIds.add(parent.getName());
		parent.successors.add(this);
		return this;
	}

	@VisibleForTesting
	void resolveParentNodes(Map<String, CommitGraphNode> commitToNode) {
		// Appends to parents rather than replacing them, so a node already linked through
		// addParent gets each parent a second time. Every id must be a key of the map; a missing
		// id gives a null node and the addSuccessor call then throws.
		for (String parentId : parentIds) {
			CommitGraphNode parentNode = commitToNode.get(parentId);
			parents.add(parentNode);
			parentNode.addSuccessor(this);
		}
	}

	@Override
	public RevCommit getCommit() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public ZonedDateTime getAuthorTime() {
		// Reads the timestamp as epoch milliseconds, so the resulting wall-clock time depends on
		// the default zone of the running JVM.
		return ZonedDateTime.ofInstant(Instant.ofEpochMilli(commitTimestamp), ZoneId.systemDefault());
	}

	@Override
	public void resolve(Map<String, CommitGraphNode> nodesByName, Map<String, String> branchNamesByCommitName) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public AnyObjectId getCommitId() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public String toString() {
		// Prints parents and successors by name only, because each parent also lists this node as
		// a successor and printing whole nodes would recurse.
		return "TestCommitGraphNode [name=" + getName() + ", commitMessage=" + commitMessage + ", commitTimestamp="
				+ commitTimestamp + ", branchName=" + branchName + ", parents="
				+ CollectionUtils.map(parents, CommitGraphNode::getName) + ", successors="
				+ CollectionUtils.map(successors, CommitGraphNode::getName)
				+ "]";
	}

	public List<String> getParentIds() {
		// Returns the live list, so changes made by callers affect later resolveParentNodes calls.
		return parentIds;
	}

}
