package org.solmerio.engine.persistence.store.rocksdb;

import java.io.File;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.SingleStoreStorageSystemProviderBase;
import org.solmerio.engine.persistence.store.base.StorageSystemBase;
import org.rocksdb.BlockBasedTableConfig;
import org.rocksdb.BloomFilter;
import org.rocksdb.Cache;
import org.rocksdb.CompactionPriority;
import org.rocksdb.CompactionStyle;
import org.rocksdb.LRUCache;
import org.rocksdb.Options;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;

/**
 * Storage system provider implementation on top of RocksDB (https://github.com/facebook/rocksdb/wiki.)
 */
public class RocksDBStorageSystemProvider extends SingleStoreStorageSystemProviderBase {

	/** System property key to modify the maximum number of open files. */
	private static final String MAX_OPEN_FILES_PROPERTY = "com.melnevo.storage.rocksdb.max-open-files";

	/**
	 * Sentinel value indicating that the properly to modify the maximum number of open files is not set.
	 */
	private static final int MAX_OPEN_FILES_NOT_SET = -42;

	/** Maximum number of open files. */
	private static final int MAX_OPEN_FILES = Integer.parseInt(
			System.getProperty(MAX_OPEN_FILES_PROPERTY, Integer.toString(MAX_OPEN_FILES_NOT_SET)));

	/** RocksDB options. */
	private final Options options = new Options();

	/** LRU Cache. */
	private final Cache cache;

	/** Open database. */
	private final RocksDB db;

	/** Constructor. */
	public RocksDBStorageSystemProvider(File dir, int cacheSizeMB) throws StorageException {
		StorageSystemBase.ensureStorageDirectoryExists(dir);

		BlockBasedTableConfig tableConfig = new BlockBasedTableConfig();
		applyRecommendedSettings(tableConfig);
		applyFurtherSettings(tableConfig);

		// The long literal makes the product a long, so large sizes do not overflow an int: 4096
		// MB gives 4294967296 bytes.
		cache = new LRUCache(cacheSizeMB * 1024L * 1024);
		tableConfig.setBlockCache(cache);
		// The cache is attached before the table config is handed to the options, and the options
		// must be complete before the database is opened with them.
		options.setTableFormatConfig(tableConfig);

		try {
			db = RocksDB.open(options, dir.getAbsolutePath());
		} catch (RocksDBException e) {
			throw new StorageException(e);
		}

		RocksDBStore store = new RocksDBStore(db, this);
		init(store);
	}

	/** Apply further settings. */
	private void applyFurtherSettings(BlockBasedTableConfig tableConfig) {
		options.setCreateIfMissing(true);
		// bounds the number of open files if configured via the system property
		if (MAX_OPEN_FILES != MAX_OPEN_FILES_NOT_SET) {
			// Only the sentinel -42 keeps the RocksDB default; every other value, negative ones
			// included, is passed through.
			options.setMaxOpenFiles(MAX_OPEN_FILES);
		}

		// Use a bloom filter of 10 bits per key.
		tableConfig.setFilter(new BloomFilter(10, true));

		options.setCompactionStyle(CompactionStyle.LEVEL);

		// Write buffer size of 64MB
		options.setWriteBufferSize(64L * 1024 * 1024);
		// Up to three 64 MB memtables may exist at once, so up to 192 MB of write buffer.
		options.setMaxWriteBufferNumber(3);
		options.setTargetFileSizeBase(64L * 1024 * 1024);
		// start compaction after 8 files
		options.setLevel0FileNumCompactionTrigger(8);
		// Slow down writes at 17 files, stop at 24
		options.setLevel0SlowdownWritesTrigger(17);
		// The level-0 triggers must ascend, 8 < 17 < 24, so compaction starts before writes slow
		// down and writes slow down before they stop.
		options.setLevel0StopWritesTrigger(24);

		options.setNumLevels(4);

		options.setMaxBytesForLevelBase(512L * 1024 * 1024);
		// Adjacent levels differ in target size by a factor of 8 across the four levels.
		options.setMaxBytesForLevelMultiplier(8);
	}

	/** Apply the recommended settings. */
	private void applyRecommendedSettings(BlockBasedTableConfig tableConfig) {
		options.setLevelCompactionDynamicLevelBytes(true);
		options.setMaxBackgroundCompactions(4);
		options.setMaxBackgroundFlushes(2);
		options.setBytesPerSync(1048576);
		options.setCompactionPriority(CompactionPriority.MinOverlappingRatio);
		tableConfig.setBlockSize(16384);
		// Index and filter blocks live in the block cache, so they count against cacheSizeMB;
		// level-0 ones are pinned there.
		tableConfig.setCacheIndexAndFilterBlocks(true);
		tableConfig.setPinL0FilterAndIndexBlocksInCache(true);
	}

	/** {@inheritDoc} */
	@Override
	public void runFullCompaction() throws StorageException {
		try {
			db.compactRange();
		} catch (RocksDBException e) {
			throw new StorageException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void close() {
		super.close();

		// The database is closed before the options and cache it was opened with.
		db.close();
		options.close();
		cache.close();
	}

	/** {@inheritDoc} */
	@Override
	public String getStorageInfo() throws StorageException {
		return super.getStorageInfo() + "\n\n" + options.statistics();
	}

	/** {@inheritDoc} */
	@Override
	protected String getStorageSystemName() {
		return "RocksDB";
	}

}
