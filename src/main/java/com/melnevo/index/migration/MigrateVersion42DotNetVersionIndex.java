package com.melnevo.index.migration;

import com.melnevo.core.migration.store.MigrateCompressedIndexUtils;

import java.io.IOException;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IPointwiseStorageMigrator;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Migrates the .NET program versions to storage system version 42: the index mapped each program version to the
 * timestamp (a long, possibly compressed) of its upload; from this version on it maps it to a compressed, serialized
 * {@link CommitDescriptor}. As these uploads had no branch, the descriptor is on the marker branch of external
 * uploads ({@value #EXTERNAL_MAIN_BRANCH}), which storage version 63 replaces by the project's default branch.
 */
public class MigrateVersion42DotNetVersionIndex implements IPointwiseStorageMigrator {

	/** The marker branch of external uploads without branch information. */
	private static final String EXTERNAL_MAIN_BRANCH = "##ext-main-branch##";

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V42;
	}

	/** {@inheritDoc} */
	@Override
	public Pair<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		long timestamp = readTimestamp(value);
		byte[] migratedValue = StorageUtils.serialize(new CommitDescriptor(EXTERNAL_MAIN_BRANCH, timestamp));
		return new Pair<>(key, MigrateCompressedIndexUtils.compress(getVersion(), migratedValue));
	}

	/** Reads the stored timestamp, which is 8 bytes, either plain or compressed. */
	private long readTimestamp(byte[] value) throws StorageException {
		if (value.length == Long.BYTES) {
			return ByteArrayUtils.byteArrayToLong(value);
		}
		try {
			byte[] decompressed = MigrateCompressedIndexUtils.decompress(getVersion(), value);
			if (decompressed.length == Long.BYTES) {
				return ByteArrayUtils.byteArrayToLong(decompressed);
			}
		} catch (IOException | RuntimeException e) {
			throw UnmigratableIndexUtils.createRefusal(getVersion(), "dot-net-program-versions",
					"a stored value is no timestamp (" + e.getMessage() + ")");
		}
		throw UnmigratableIndexUtils.createRefusal(getVersion(), "dot-net-program-versions",
				"a stored value is no timestamp");
	}
}
