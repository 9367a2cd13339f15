/*
 * Picks the next revision to process in a numerically ordered repository:
 * getNextRelevantRevisionAfter builds a window of revision numbers, asks the subclass's
 * getRevisionsBetween for the revisions inside it, and returns the lowest one found together with
 * the window's upper end.
 */
package org.solmerio.engine.index.repository.base;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Base class for connections to repositories using a numeric revision scheme.
 */
public abstract class NumericRevisionRepositoryConnectionBase extends
		RepositoryConnectionBase {

	/** Constructor. */
	public NumericRevisionRepositoryConnectionBase(String connectionIdentifier,
			IncludeExcludeAntPatternSupport patternSupport) {
		super(connectionIdentifier, patternSupport);
	}

	/** {@inheritDoc} */
	@Override
	public Pair<String, String> getNextRelevantRevisionAfter(String lastRevision, int numSuccessorsToCheck,
			String endRevision) throws RepositoryException {
        long fromRevision;
        // Resume one past the last processed revision, or start at getFirstRevision when no
        // revision has been processed yet.
        if (lastRevision != null) {
			fromRevision = Long.parseLong(lastRevision) + 1;
		} else {
			fromRevision = Long.parseLong(getFirstRevision());
		}
        // The window spans at most numSuccessorsToCheck numbers and never goes past endRevision;
        // for example, last "10" with 5 successors and end "12" gives 11 to 12.
        long toRevision = Math.min(fromRevision + numSuccessorsToCheck, Long.parseLong(endRevision));
		List<Long> revisions = getRevisionsBetween(fromRevision, toRevision);
		String nextRevision = null;
		if (!revisions.isEmpty()) {
			nextRevision = String.valueOf(Collections.min(revisions));
		}
        // The second element is the window end even when the first is null because the window held
        // no revisions.
        return new Pair<>(nextRevision, String.valueOf(toRevision));
	}

    /** Returns all revisions found in the given inclusive range. */
    protected abstract List<Long> getRevisionsBetween(long fromRevision, long toRevision) throws RepositoryException;
	
}
