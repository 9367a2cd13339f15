/*
 * Keeps scratch data for code change synchronization of one uploaded revision in a key-value
 * store: a creation timestamp, unmatched regions, a refactoring detector and region content keyed
 * by path and region. setCurrentTimestamp must be called before the detector is read, and a
 * changed timestamp wipes the whole store so data of different uploads never mix. The getters hand
 * out fresh objects when nothing is stored, and these persist only once written back through the
 * setters. A rollback also discards everything.
 */
package com.melnevo.index.code_change;

import com.melnevo.index.code_change.refactoring_detection.RefactoringDetector;
import com.melnevo.index.testgap.MethodInfoIndex;

import java.io.Serializable;
import java.util.List;

import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/** Temporary synchronization data index. */
public class TemporaryCodeChangeSynchronizerDataIndex
		extends SerializationBasedValueIndexBase<MatchRegionContent> implements IRollbackableIndex {

	/** The index name. */
	public static final String INDEX_NAME = "temporary-synchronizer-data";

	/**
	 * Keys of single serialized values that share the store with the per-region content entries.
	 */
	private static final String CREATION_TIMESTAMP_KEY = "creation-timestamp";
	private static final String UNMATCHED_REGIONS_KEY = "unmatched-regions";
	private static final String REFACTORING_DETECTOR_KEY = "refactoring-detector";

	/** Constructor. */
	public TemporaryCodeChangeSynchronizerDataIndex(IStore store) {
		super(store);
	}

	/** Set the timestamp of the currently uploaded revision */
	public void setCurrentTimestamp(long timestamp) throws StorageException {
		// On the first call nothing is stored yet, so this is null and the store is cleared.
		Long creationTimestamp = getCurrentTimestamp();
		// Example: stored 100 and called with 100 returns at once; called with 200 clears
		// everything and then stores 200.
		if (creationTimestamp != null && creationTimestamp.equals(timestamp)) {
			return;
		}

		// we clear the index when the timestamp changes
		clear();

		// Written only after clear(), since clearing also removes the old timestamp entry.
		setSerializable(CREATION_TIMESTAMP_KEY, timestamp);
	}

	/** Get the timestamp of the currently uploaded revision */
	private Long getCurrentTimestamp() throws StorageException {
		return (Long) getSerializable(CREATION_TIMESTAMP_KEY);
	}

	/** Returns true if this index is empty. */
	public boolean isEmpty() throws StorageException {
		// Counts every key, so a stored timestamp alone makes the index non-empty.
		return getAllKeys().isEmpty();
	}

	/** Unmatched content from the previous upload. */
	public UnmatchedRegions getUnmatchedRegions() throws StorageException {
		UnmatchedRegions unmatchedRegions = (UnmatchedRegions) getSerializable(UNMATCHED_REGIONS_KEY);
		if (unmatchedRegions == null) {
			// This empty instance is not saved; callers must pass it to setUnmatchedRegions to
			// keep changes.
			unmatchedRegions = new UnmatchedRegions();
		}
		return unmatchedRegions;
	}

	/** Set unmatched content from the previous upload. */
	public void setUnmatchedRegions(UnmatchedRegions unmatchedRegions) throws StorageException {
		setSerializable(UNMATCHED_REGIONS_KEY, unmatchedRegions);
	}

	/** Refactoring detector. */
	public RefactoringDetector getRefactoringDetector() throws StorageException {
		RefactoringDetector refactoringDetector = (RefactoringDetector) getSerializable(REFACTORING_DETECTOR_KEY);
		if (refactoringDetector == null) {
			Long currentTimestamp = getCurrentTimestamp();
			// The detector is built from the revision timestamp, so one must have been stored
			// before.
			CCSMAssert.isNotNull(currentTimestamp,
					"You must first call setCurrentTimestamp() before using this index!");

			// Not persisted here; setRefactoringDetector has to store it.
			refactoringDetector = new RefactoringDetector(currentTimestamp);
		}

		return refactoringDetector;
	}

	/** Set refactoring detector. */
	public void setRefactoringDetector(RefactoringDetector refactoringDetector) throws StorageException {
		setSerializable(REFACTORING_DETECTOR_KEY, refactoringDetector);
	}

	/** Clears all data in this index. */
	@Override
	public void clear() throws StorageException {
		// Removes every key in the store, including the timestamp, unmatched regions, detector and
		// all region content.
		StorageUtils.clearStore(store);
	}

	@Override
	public void performRollback(long timestamp) throws StorageException {
		// Whatever the target timestamp, all data is dropped rather than only newer entries.
		clear();
	}

	private Serializable getSerializable(String key) throws StorageException {
		// The getters treat a null result as an absent value.
		return StorageUtils.deserialize(store.getWithString(key));
	}

	private void setSerializable(String key, Serializable item) throws StorageException {
		store.putWithString(key, StorageUtils.serialize(item));
	}

	/**
	 * Returns the content for a list of regions.
	 */
	public List<MatchRegionContent> getContentForRegions(List<MatchRegion> regions) throws StorageException {
		// Keys are built the same way as in setContentForRegions, so the lookups find the stored
		// content.
		List<String> keys = CollectionUtils.map(regions,
				region -> MethodInfoIndex.makeKeyFromPathAndRegion(region.getUniformPath(), region));

		return getValues(keys, true);
	}

	/**
	 * Sets the content for a list of regions.
	 */
	public void setContentForRegions(List<MatchRegion> regions) throws StorageException {
		PairList<String, MatchRegionContent> data = regions.stream().map((MatchRegion region) -> {
			String key = MethodInfoIndex.makeKeyFromPathAndRegion(region.getUniformPath(), region);
			return new Pair<>(key, region.getContent());
		}).collect(PairList.toPairList());

		setValues(data);
	}

}
