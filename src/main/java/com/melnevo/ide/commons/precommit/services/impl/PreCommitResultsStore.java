/*
 * Keeps pre-commit findings per target slot in a concurrent map and notifies registered listeners
 * when a slot's analysis starts or finishes. invalidateResults drops a slot's results and reports
 * a start. updateResults stores the new results, invalidates the findings cache for each uploaded
 * resource on the slot's pre-commit branch, then reports the finish. Listener registration and
 * notification all synchronize on the listener list.
 */
package com.melnevo.ide.commons.precommit.services.impl;

import com.melnevo.ide.commons.findings.services.IFindingsCacheService;
import com.melnevo.ide.commons.precommit.FindingUpdate;
import com.melnevo.ide.commons.precommit.TargetSlot;
import com.melnevo.ide.commons.precommit.UploadItem;
import com.melnevo.ide.commons.precommit.services.IPreCommitResultsListener;
import com.melnevo.ide.commons.precommit.services.IPreCommitResultsStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Implementation of {@link IPreCommitResultsStore}. */
public class PreCommitResultsStore implements IPreCommitResultsStore {

	private static final Logger LOGGER = LogManager.getLogger(PreCommitResultsStore.class);

	/**
	 * A slot has no entry until updateResults is called, and loses it again on invalidateResults;
	 * each value is the collection the caller passed in.
	 */
	private final ConcurrentMap<TargetSlot, Collection<FindingUpdate>> store = new ConcurrentHashMap<>();

	private final List<IPreCommitResultsListener> listeners = new ArrayList<>();

	private final IFindingsCacheService findingsCache;

	public PreCommitResultsStore(IFindingsCacheService findingsCache) {
		this.findingsCache = findingsCache;
	}

	private void notifyListeners(Consumer<IPreCommitResultsListener> consumer) {
		synchronized (listeners) {
			// Iterating a copy lets a listener add or remove listeners during its callback without
			// a ConcurrentModificationException on the original list.
			new ArrayList<>(listeners).forEach(consumer);
		}
	}

	@Override
	public void invalidateResults(TargetSlot slot) {
		LOGGER.debug("Invalidating pre-commit results for {}", slot);
		// Removal happens before notifying, so listeners that query getResults during the start
		// callback get an empty list.
		store.remove(slot);
		notifyListeners(listener -> listener.preCommitAnalysisStarted(slot));
	}

	@Override
	public void updateResults(TargetSlot slot, Collection<FindingUpdate> results, Collection<UploadItem> uploadItems) {
		LOGGER.debug("Updating pre-commit results for {}: {}", slot, results);
		// Replaces any earlier results for the same slot.
		store.put(slot, results);

		for (UploadItem item : uploadItems) {
			// Cache invalidation finishes before listeners hear of the finished analysis.
			findingsCache.invalidate(item.getResource(), slot.getPreCommitBranch());
		}
		notifyListeners(listener -> listener.preCommitAnalysisFinished(slot, results));
	}

	@Override
	public Collection<TargetSlot> getStoredSlots() {
		// This is a live key-set view of the map, so it reflects later updates and invalidations.
		return store.keySet();
	}

	@Override
	public Collection<FindingUpdate> getResults(TargetSlot slot) {
		return store.getOrDefault(slot, Collections.emptyList());
	}

	@Override
	public void addPreCommitResultsListener(IPreCommitResultsListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	@Override
	public void removePreCommitResultsListener(IPreCommitResultsListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}
}
