package org.solmerio.engine.index.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.repository.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RichCommitDescriptor;

/**
 * Represents a easy way to ask for a rollback.
 */
public class RollbackRequestedCommitDescriptor extends RichCommitDescriptor {

	/**
	 * We use this dead end branch to basically say, that no more revisions
	 * should be analyzed, neither now, not afterwards until something happens.
	 */
	public final static String ROLLBACK_REQUEST_BRANCH_NAME = "###rollback-to###";

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/**
	 * This is human readable explanation of the situation in which this commit
	 * descriptor was created.
	 */
	private final String rollbackReason;

	/** Constructor. */
	public RollbackRequestedCommitDescriptor(List<CommitDescriptor> rollbackCommits,
			String rollbackReason) {
		// Every rollback request gets the same fixed branch name and timestamp 1. The rollback
		// targets are passed as the third list; the other two are empty.
		super(new CommitDescriptor(ROLLBACK_REQUEST_BRANCH_NAME, 1L),
				Collections.emptyList(), rollbackCommits, Collections.emptyList());
		this.rollbackReason = rollbackReason;
	}

	/** This method returns the rollbackReason. */
	public String getRollbackReason() {
		return rollbackReason;
	}

	/**
	 * Create such a commit descriptor from a list of exceptions.
	 */
	public static RollbackRequestedCommitDescriptor createForExceptions(List<RepositoryNeedsRollbackException> exceptions) {

		/*
		 * Collect set of commits and create rollback reason from message of
		 * exceptions.
		 */
		Set<CommitDescriptor> rollbackCommits = new HashSet<>();
		StringBuilder rollbackReason = new StringBuilder();
		for (RepositoryNeedsRollbackException exception : exceptions) {
			// The set merges commits requested by several exceptions, so the resulting list
			// follows set iteration order, not exception order.
			rollbackCommits.addAll(exception.getRollbackToAsSchedulingHints());
			// The reason still lists each exception's hints in full, including commits that other
			// exceptions also named.
			rollbackReason.append(exception.getMessage()).append(" Rollback requested to:\n").append(exception.getRollbackToAsSchedulingHints()).append("\n");
		}

		return new RollbackRequestedCommitDescriptor(new ArrayList<>(rollbackCommits), rollbackReason.toString());
	}
}
