package org.solmerio.engine.persistence.store.leveldb;

import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.iq80.leveldb.DB;
import org.iq80.leveldb.Options;
import org.iq80.leveldb.impl.Iq80DBFactory;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.SingleStoreStorageSystemProviderBase;
import org.solmerio.engine.persistence.store.base.StorageSystemBase;
import org.solmerio.lib.commons.filesystem.ByteUnit;

/**
 * Storage system provider backed by a single LevelDB database (the pure Java implementation), in which all stores are
 * partitions (see {@link SingleStoreStorageSystemProviderBase}).
 */
public class LevelDBStorageSystemProvider extends SingleStoreStorageSystemProviderBase {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The database. */
	private final DB db;

	/** Opens (or creates) the database in the given directory with the given block cache size. */
	public LevelDBStorageSystemProvider(File dir, int cacheSizeMB) throws StorageException {
		StorageSystemBase.ensureStorageDirectoryExists(dir);
		Options options = new Options().createIfMissing(true).cacheSize(ByteUnit.MEBIBYTES.toBytes(cacheSizeMB));
		try {
			db = Iq80DBFactory.factory.open(dir, options);
		} catch (IOException | RuntimeException e) {
			throw new StorageException("Could not open LevelDB database in " + dir, e);
		}
		init(new LevelDBStore(db, this));
	}

	/** {@inheritDoc} */
	@Override
	protected String getStorageSystemName() {
		return "LevelDB";
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * The pure Java LevelDB compacts in the background only, so the compaction capability is not offered.
	 */
	@Override
	protected boolean doesOsSupportCompaction() {
		return false;
	}

	/**
	 * Fails, as the pure Java LevelDB offers no manual compaction (see {@link #doesOsSupportCompaction()}); the
	 * database compacts in the background.
	 */
	@Override
	public void runFullCompaction() throws StorageException {
		throw new StorageException("LevelDB does not support a manual full compaction");
	}

	/** {@inheritDoc} */
	@Override
	public void close() {
		super.close();
		try {
			db.close();
		} catch (IOException e) {
			LOGGER.error("Could not close LevelDB database", e);
		}
	}
}
