/*
 * Key-value index that stores serialized values per connector; its name comes from buildIndexName
 * through setName. The cleanup strategies in this package keep their timestamps and counters in it
 * through the package-private getValue and setValue.
 */
package com.melnevo.index.issues.cleanup;

import java.io.Serializable;
import java.util.Optional;

import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * The storage options keep the stored values when a run is rolled back, so cleanup state persists
 * across runs.
 */
@Index(
		name = WorkItemCleanupIndex.INDEX_PLACEHOLDER,
		options = { EStorageOption.NO_ROLLBACK, EStorageOption.COMMIT_ISOLATED }
)
public class WorkItemCleanupIndex extends IndexBase implements IProjectIndexWithDynamicName {

	public static final String INDEX_PLACEHOLDER = "work-item-cleanup-index";

	private String name;

	public WorkItemCleanupIndex(IStore store) {
		super(store);
	}

	// One index per connector; for example connector "abc" gives "work-item-cleanup-index-abc".
	public static String buildIndexName(String connectorId) {
		return "work-item-cleanup-index-" + connectorId;
	}

	void setValue(String key, Serializable value) throws StorageException {
		// Passing null removes the key, so a later getValue returns an empty Optional.
		if (value == null) {
			store.removeWithString(key);
		} else {
			store.putWithString(key, StorageUtils.serialize(value));
		}
	}

	<T extends Serializable> Optional<T> getValue(String key, Class<T> expectedType) throws StorageException {
		byte[] value = store.getWithString(key);
		if (value == null) {
			return Optional.empty();
		}
		// If the stored value has another type than expectedType, the cast throws a
		// ClassCastException.
		return Optional.of(expectedType.cast(StorageUtils.deserialize(value)));
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}
}
