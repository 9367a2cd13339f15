/*
 * Pointwise migration that keeps each key and replaces its value with a compressed copy, reporting
 * whatever storage version it was built with.
 */
package com.melnevo.core.migration.store;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IPointwiseStorageMigrator;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Compresses every value of the store.
 */
public final class MigrateToCompressedIndex implements IPointwiseStorageMigrator {

	private final EStorageSystemVersion version;

	public MigrateToCompressedIndex(EStorageSystemVersion version) {
		this.version = version;
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return version;
	}

	@Override
	public Pair<byte[], byte[]> migrate(byte[] key, byte[] value) {
		// Compression here is always ByteArrayUtils, whatever the configured version, and every
		// value is compressed, deletion markers included.
		return new Pair<>(key, ByteArrayUtils.compress(value));
	}

}
