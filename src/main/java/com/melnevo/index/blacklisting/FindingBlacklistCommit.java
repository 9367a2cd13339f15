package com.melnevo.index.blacklisting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * One upload of finding blacklist changes (findings marked or unmarked as tolerated or false
 * positive), stored in the {@link FindingBlacklistStagingIndex} at its commit.
 */
public class FindingBlacklistCommit extends CommitAssociatedObjectBase {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The blacklist events of the upload. */
	private final ArrayList<FindingBlacklistEvent> blacklistEvents;

	/** Constructor. */
	public FindingBlacklistCommit(CommitDescriptor commit, Collection<FindingBlacklistEvent> blacklistEvents) {
		super(commit);
		this.blacklistEvents = new ArrayList<>(blacklistEvents);
	}

	/** Returns the blacklist events of the upload. */
	public List<FindingBlacklistEvent> getBlacklistEvents() {
		return blacklistEvents;
	}
}
