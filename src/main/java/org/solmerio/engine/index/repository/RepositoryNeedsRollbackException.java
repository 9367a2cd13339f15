package org.solmerio.engine.index.repository;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * A {@link RepositoryException} signaling that a rollback is needed before this repository can be used.
 */
public class RepositoryNeedsRollbackException extends RepositoryException {

	/** Serialization version. */
	private static final long serialVersionUID = 1;

	/** The timestamps per branch to which the repository needs to be rolled back. */
	private final Map<String, Long> rollbackTo;

	/** Constructor */
	public RepositoryNeedsRollbackException(String message, Map<String, Long> rollbackTo) {
		// The map is kept as passed, without a copy, so later changes by the caller show up in the
		// scheduling hints.
		super(message);
		this.rollbackTo = rollbackTo;
	}

	/**
	 * Returns the rollback target as list of descriptors for use in a scheduling hint.
	 */
	public List<CommitDescriptor> getRollbackToAsSchedulingHints() {
		// Each branch becomes one descriptor with its rollback timestamp, so a map with two
		// branches gives two hints, and an empty map gives an empty list.
		return CollectionUtils.map(rollbackTo.entrySet(),
				entry -> new CommitDescriptor(entry.getKey(), entry.getValue()));
	}
}
