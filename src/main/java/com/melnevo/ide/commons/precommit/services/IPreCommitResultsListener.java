package com.melnevo.ide.commons.precommit.services;

import com.melnevo.ide.commons.precommit.FindingUpdate;
import com.melnevo.ide.commons.precommit.TargetSlot;

import java.util.Collection;
import java.util.EventListener;

/**
 * Listener interface to receive notifications about available pre-commit results.
 */
public interface IPreCommitResultsListener extends EventListener {

	/**
	 * Called when a pre-commit analysis session was started.
	 *
	 * @param slot the target slot
	 */
	void preCommitAnalysisStarted(TargetSlot slot);

	/**
	 * Called when a pre-commit analysis has finished or was cancelled. If the latter happened the
	 * {@code findingUpdates} may be empty or not represent the full list of pre-commit results.
	 *
	 * @param slot the target slot
	 * @param findingUpdates the accumulated results that were already returned
	 */
	void preCommitAnalysisFinished(TargetSlot slot, Collection<FindingUpdate> findingUpdates);
}
