package com.melnevo.index.gitbridge.abap;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.abap.UniqueAbapElementName;

/**
 * ABAP elements changed by the same user with the same commit message (e.g. the same transport request) within a
 * short time, committed together. Clusters are ordered by their commit time (then user, message and elements), so
 * that committing them in order keeps the history chronological.
 */
public class CommitCluster implements Comparable<CommitCluster> {

	/** Orders clusters by time, user, message and the first element. */
	private static final Comparator<CommitCluster> ORDER = Comparator.comparing(CommitCluster::getCommitTime)
			.thenComparing(cluster -> cluster.getCommitInfo().getUserName())
			.thenComparing(cluster -> cluster.getCommitInfo().getCommitMessage())
			.thenComparing(cluster -> cluster.getElements().toString());

	/** Author and message of the commit. */
	private final CommitInfo commitInfo;

	/** The time of the commit, i.e. the latest change in the cluster. */
	private Instant commitTime;

	/** The changed elements. */
	private final List<UniqueAbapElementName> elements = new ArrayList<>();

	/** Constructor for an empty cluster. */
	public CommitCluster(CommitInfo commitInfo) {
		this.commitInfo = commitInfo;
	}

	/** Adds an element changed at the given time; the commit is dated at the latest change. */
	public void addElement(UniqueAbapElementName element, Instant updateTime) {
		elements.add(element);
		if (commitTime == null || updateTime.isAfter(commitTime)) {
			commitTime = updateTime;
		}
	}

	/** Returns author and message of the commit. */
	public CommitInfo getCommitInfo() {
		return commitInfo;
	}

	/** Returns the time of the commit. */
	public Instant getCommitTime() {
		return commitTime;
	}

	/** Returns the changed elements. */
	public List<UniqueAbapElementName> getElements() {
		return Collections.unmodifiableList(elements);
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(CommitCluster other) {
		return ORDER.compare(this, other);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		return other instanceof CommitCluster cluster && compareTo(cluster) == 0;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(commitTime, commitInfo, elements.toString());
	}
}
