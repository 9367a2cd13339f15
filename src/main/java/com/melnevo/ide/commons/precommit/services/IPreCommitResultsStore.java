package com.melnevo.ide.commons.precommit.services;

import com.melnevo.ide.commons.plugin.IPluginService;
import com.melnevo.ide.commons.precommit.FindingUpdate;
import com.melnevo.ide.commons.precommit.TargetSlot;
import com.melnevo.ide.commons.precommit.UploadItem;

import java.util.Collection;

/** Provides access to stored pre-commit results. */
public interface IPreCommitResultsStore extends IPluginService {

	/**
	 * Cleans already stored findings on the given slot.
	 *
	 * @param slot the target slot to clean
	 */
	void invalidateResults(TargetSlot slot);

	/**
	 * Stores new results into the given slot.
	 * @param slot the target slot
	 * @param findingUpdates the finding updates to store
	 * @param dirtyItems the dirty items that triggered the update
	 */
	void updateResults(
		TargetSlot slot, Collection<FindingUpdate> findingUpdates, Collection<UploadItem> dirtyItems);

	/**
	 * Retrieves all slots currently stored available.
	 *
	 * @return the list of available slots
	 */
	Collection<TargetSlot> getStoredSlots();

	/**
	 * Returns stored results for a given slot.
	 *
	 * @param slot the target slot
	 * @return the list of stored finding updates
	 */
	Collection<FindingUpdate> getResults(TargetSlot slot);

	/**
	 * Registers a listener for notifications on available stored pre-commit results.
	 *
	 * @param listener the listener to notify
	 */
	void addPreCommitResultsListener(IPreCommitResultsListener listener);

	/**
	 * Unregisters a previously registered listener.
	 *
	 * @param listener the listener to remove
	 */
	void removePreCommitResultsListener(IPreCommitResultsListener listener);
}
