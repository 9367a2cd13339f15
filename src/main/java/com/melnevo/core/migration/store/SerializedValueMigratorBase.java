package com.melnevo.core.migration.store;

import com.melnevo.core.migration.MigrationException;

import java.io.IOException;

import org.solmerio.engine.index.migration.IPointwiseStorageMigrator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistorizingStoreBase;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;

/** Pointwise storage migrator called on a per-value basis */
public abstract class SerializedValueMigratorBase implements IPointwiseStorageMigrator {

	/** Whether the serialized values are compressed */
	private final boolean compressed;

	public SerializedValueMigratorBase(boolean compressed) {
		this.compressed = compressed;
	}

	/**
	 * Hidden keys are returned unchanged, skipping decompression and migrateKey.
	 */
	@Override
	public Pair<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		if (isHiddenKey(key)) {
			return new Pair<>(key, value);
		}

		try {
			if (compressed) {
				// Decompression has to come first, because deletion markers and entity parsing are
				// both checked on the raw bytes.
				value = decompress(value);
			}
			byte[] newValue = value;
			// Deletion values are copied through without parsing, but they are still recompressed
			// and their keys migrated.
			if (!HistorizingStoreBase.isDeletionValue(value)) {
				SerializedEntityPool entityPool = SerializedEntityParser.parse(value);
				migrate(entityPool);
				newValue = serializeNewValue(entityPool);
			}
			if (compressed) {
				newValue = compress(newValue);
			}
			return new Pair<>(migrateKey(key), newValue);
		} catch (IOException | MigrationException e) {
			// IO and migration failures are wrapped, so the caller only sees StorageException.
			throw new StorageException(e);
		}
	}

	/** Compress using {@link IPointwiseStorageMigrator#getVersion()} to determine the algorithm */
	private byte[] compress(byte[] value) {
		// Uses this migrator's own version, so a migrator for a version below V39 reads and writes
		// the old format.
		return MigrateCompressedIndexUtils.compress(getVersion(), value);
	}

	/** Decompress using {@link IPointwiseStorageMigrator#getVersion()} to determine the algorithm */
	private byte[] decompress(byte[] value) throws IOException {
		return MigrateCompressedIndexUtils.decompress(getVersion(), value);
	}

	/** Whether to not migrate the value at this key */
	protected boolean isHiddenKey(byte[] key) {
		return false;
	}

	/** Serializes the (migrated) entity pool */
	protected byte[] serializeNewValue(SerializedEntityPool entityPool) throws StorageException {
		try {
			return SerializedEntitySerializer.serializeToBytes(entityPool.getRootEntities());
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/** Return a new key for this value */
	protected byte[] migrateKey(byte[] key) {
		return key;
	}

	/** Migrate a single entity pool, i.e. a store value */
	protected abstract void migrate(SerializedEntityPool entityPool)
			throws StorageException, IOException, MigrationException;

	/** Rename an existing or planned serialized class. */
	protected void renameClass(String oldName, String newName, SerializedEntityPool entityPool) {
		entityPool.renameClass(oldName, newName);
	}

	/** Set the specified serialVersionUID for the existing or planned class. */
	protected void setSerialVersionUID(String className, long serialVersionUID, SerializedEntityPool entityPool) {
		// Classes missing from this pool are ignored, so values without the class pass through
		// unchanged.
		SerializedClass serializedClass = entityPool.findClass(className);
		if (serializedClass != null) {
			serializedClass.setSerialVersionUid(serialVersionUID);
		}
	}

}
