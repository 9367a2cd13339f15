package org.solmerio.engine.index.migration;

import java.util.Map;

import org.solmerio.engine.commons.pattern.PatternList;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStorageSystemBase;

/**
 * Wrapping storage system that allows renaming and removing store names via a map and a list.
 */
public class RenamingAndRemovingStorageSystem extends DelegatingStorageSystemBase {

	/** Maps requested store names to the store names opened instead. */
	private final Map<String, String> storeRenames;

	/** Contains stores that should be removed. */
	private final PatternList deletedStores;

	/** Constructor. */
	public RenamingAndRemovingStorageSystem(Map<String, String> storeRenames, PatternList deletedStores,
			IStorageSystem delegateStorageSystem) {
		super(delegateStorageSystem);
		this.storeRenames = storeRenames;
		this.deletedStores = deletedStores;
	}

	/** Renames and filters stores. */
	@Override
	public IStore openStore(String name) throws StorageException {

		// Deletion is checked against the requested name before renaming, so a deleted name is
		// never renamed. Each call returns a new DiscardingStore.
		if (deletedStores.matchesAny(name)) {
			return new DiscardingStore();
		}
		// Renaming is a single lookup with no chaining: with A→B and B→C, opening A opens B.
		if (storeRenames.containsKey(name)) {
			name = storeRenames.get(name);
		}

		return super.openStore(name);
	}

}
