package org.solmerio.engine.index.migration;

import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * Migration store that must be used to migrate complex stores. It stores the changes in a temporary store and
 * after {@link #batchMigrate()} is called, these changes are moved to the actual store.
 * 
 */
/* package */class BatchMigratingStore extends DelegatingStore {

	/** Migrator used to do actual migration. */
	private final IBatchStorageMigrator migrator;

	/** The temporary target store. */
	private final IStore temporaryTargetStore;

	/** The target store to which data should be copied after the migration. */
	private final IStore targetStore;

	/** Schema used for determining the store options. */
	private final IndexSchema targetSchema;

	/** The name of the store in the schema. */
	private final String targetStoreName;

	/** Factory for creating temporary stores. */
	private IFactory<IStore, StorageException> tempStoreFactory;

	/** Constructor. */
	public BatchMigratingStore(
			IFactory<IStore, StorageException> tempStoreFactory,
			IStore targetStore, String targetStoreName,
			IndexSchema targetSchema, IBatchStorageMigrator migrator)
					throws StorageException {
		// The delegate is a fresh temporary store, so all writes through this store go there and
		// never reach targetStore directly. It becomes the migrator's source.
		super(tempStoreFactory.create());

		// This is a second, separate temporary store that receives the migrator's output.
		this.temporaryTargetStore = tempStoreFactory.create();
		this.tempStoreFactory = tempStoreFactory;
		this.targetStore = targetStore;
		this.migrator = migrator;

		this.targetSchema = targetSchema;
		this.targetStoreName = targetStoreName;
	}

	/**
	 * Runs the migration and stores the result to the target store (via a
	 * temporary copy).
	 */
	public void batchMigrate() throws StorageException {
		// The order matters: migrate into the temporary target, copy it to targetStore, and only
		// then recompute head pointers from the complete data.
		migrator.migrate(this, temporaryTargetStore, tempStoreFactory);

		// copy temporary target to actual target store
		StorageUtils.copyStore(temporaryTargetStore, targetStore);

		if (isBranchedStore()) {
			IStore branchStore = applyStoreOptions();
			// The copy writes raw key/values into targetStore, so head pointers are recomputed on
			// the view that the schema options build.
			BranchedStoreUtils.recalculateHeadCommitPointers(branchStore);
		}
	}

	/** Wraps the store into wrappers corresponding to the schema. */
	private IStore applyStoreOptions() throws StorageException {
		return targetSchema.applyStoreOptions(
				targetSchema.getEntry(targetStoreName), targetStore, true, null);
	}

	/** Returns whether the target store is a branched store. */
	private boolean isBranchedStore() throws StorageException {
		// A store name missing from the schema fails the whole batch migration after the copy has
		// already happened.
		SchemaEntry schemaEntry = targetSchema.getEntry(targetStoreName);
		if (schemaEntry == null) {
			throw new StorageException(
					"No schema entry found for store " + targetStoreName);
		}
		return schemaEntry.usesOption(EStorageOption.BRANCHED);
	}

}
