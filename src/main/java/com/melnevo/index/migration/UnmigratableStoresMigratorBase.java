package com.melnevo.index.migration;

import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IMultiStoreMigrator;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Base class of multi-store migrations whose former stored form is not known to this version: empty stores pass (the
 * migrated stores stay empty); a store with data is refused with a {@link StorageException} naming the version and the
 * store.
 */
public abstract class UnmigratableStoresMigratorBase implements IMultiStoreMigrator {

	/** The version of the migration. */
	private final EStorageSystemVersion version;

	/** The names of the migrated stores (read and written). */
	private final Set<String> storeNames;

	/** Description of what is unknown, for the message. */
	private final String reason;

	/** Constructor. */
	protected UnmigratableStoresMigratorBase(EStorageSystemVersion version, Set<String> storeNames, String reason) {
		this.version = version;
		this.storeNames = storeNames;
		this.reason = reason;
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return version;
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getInputStoreNames() {
		return storeNames;
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getOutputStoreNames() {
		return storeNames;
	}

	/** {@inheritDoc} */
	@Override
	public void migrate(Map<String, IStore> inputStores, Map<String, IStore> outputStores) throws StorageException {
		for (Map.Entry<String, IStore> input : inputStores.entrySet()) {
			if (!StorageUtils.listKeys(input.getValue()).isEmpty()) {
				throw UnmigratableIndexUtils.createRefusal(version, input.getKey(), reason);
			}
		}
	}
}
