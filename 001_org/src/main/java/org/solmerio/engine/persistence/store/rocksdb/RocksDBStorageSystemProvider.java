/*
 * Opens a RocksDB database for a single store from a directory, a block-cache size in megabytes
 * and a map of named detail settings. The constructor copies the settings, and two apply methods
 * then remove each key they know, setting the option from its value or from a built-in default.
 * Any key still left makes construction fail before the database is opened. The Options, LRU cache
 * and RocksDB handle live as long as the provider and are released by close, and the opened
 * database is handed to a RocksDBStore that refers back to this provider.
 */
package org.solmerio.engine.persistence.store.rocksdb;

import java.io.File;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.SingleStoreStorageSystemProviderBase;
import org.solmerio.engine.persistence.store.base.StorageSystemBase;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.rocksdb.BlockBasedTableConfig;
import org.rocksdb.BloomFilter;
import org.rocksdb.Cache;
import org.rocksdb.CompactionPriority;
import org.rocksdb.CompactionStyle;
import org.rocksdb.HistogramType;
import org.rocksdb.LRUCache;
import org.rocksdb.Options;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.Statistics;
import org.rocksdb.StatsLevel;

/**
 * Storage system based on RocksDB.
 */
public class RocksDBStorageSystemProvider extends SingleStoreStorageSystemProviderBase {

	/** system property which can be used to set the maximum number of open files */
	private static final String MAX_OPEN_FILES_PROPERTY = "com.melnevo.storage.rocksdb.max-open-files";

	/** The default value for the number of max open files, when the system property is not set */
	private static final int MAX_OPEN_FILES_NOT_SET = -42;

	/**
	 * The number of max open files which is used for the RocksDB option `max_open_files`.
	 */
	private static final int MAX_OPEN_FILES = Integer.parseInt(System.getProperty(MAX_OPEN_FILES_PROPERTY, Integer.toString(MAX_OPEN_FILES_NOT_SET)));

	/** The RocksDB options used when opening the database */
	private final Options options;

	/** The cache used by {@link #options} */
	private final Cache cache;

	/** Open storage */
	private final RocksDB db;

	/**
	 * Initialize storage.
	 *
	 * @throws StorageException if storage initialization fails
	 */
	public RocksDBStorageSystemProvider(File storageDirectory, int storageCacheSizeMB, Map<String, String> detailSettings) throws StorageException {
		// The options field is created first because both apply methods write into it through
		// method references.
		options = new Options();
		StorageSystemBase.ensureStorageDirectoryExists(storageDirectory);

		// The copy lets recognised keys be removed without changing the caller's map; whatever
		// remains after both apply steps is unknown.
		detailSettings = new HashMap<>(detailSettings);
		BlockBasedTableConfig tableConfig = new BlockBasedTableConfig();

		applyRecommendedSettings(tableConfig, detailSettings);

		applyFurtherSettings(tableConfig, detailSettings);

		// Example: {"num-levels": "5", "foo": "1"} leaves only "foo" after the apply steps, so
		// construction throws and names "foo".
		if (!detailSettings.isEmpty()) {
			throw new StorageException("Unknown/unsupported detail settings: "
					+ StringUtils.concat(detailSettings.keySet(), ", "));
		}

		// The cast to long comes before multiplying, so 4096 MB gives 4294967296 bytes instead of
		// overflowing int arithmetic.
		cache = new LRUCache((long) storageCacheSizeMB * 1024 * 1024);
		tableConfig.setBlockCache(cache);
		options.setTableFormatConfig(tableConfig);

		try {
			// The table config must already be set on the options, because they are passed to
			// open; a RocksDBException is wrapped as StorageException.
			db = RocksDB.open(options, storageDirectory.getAbsolutePath());
		} catch (RocksDBException e) {
			throw new StorageException(e);
		}
		init(new RocksDBStore(db, this));
	}

	/** Apply further option settings unless overridden by the detail settings */
	private void applyFurtherSettings(BlockBasedTableConfig tableConfig, Map<String, String> detailSettings) {
		options.setCreateIfMissing(true);

		// The sentinel means the system property was absent; a "max-open-files" detail setting
		// applied next takes precedence over the property.
		if (MAX_OPEN_FILES_NOT_SET != MAX_OPEN_FILES) {
			options.setMaxOpenFiles(MAX_OPEN_FILES);
		}
		applyOptionalIntOption("max-open-files", options::setMaxOpenFiles, detailSettings);

		// This Bloom filter uses 10 bits per key and has no detail-setting key, so it always
		// applies.
		tableConfig.setFilterPolicy(new BloomFilter(10, true));
		options.setCompactionStyle(CompactionStyle.LEVEL);

		// Defaults such as 64 * 1024 * 1024 = 67108864 bytes apply when the key is absent; a
		// non-numeric value makes Integer.parseInt throw out of the constructor.
		applyIntOption("write-buffer-size", 64 * 1024 * 1024, options::setWriteBufferSize, detailSettings);
		applyIntOption("max-write-buffer-number", 3, options::setMaxWriteBufferNumber, detailSettings);
		applyIntOption("target-file-size-base", 64 * 1024 * 1024, options::setTargetFileSizeBase, detailSettings);
		applyIntOption("level0-file-num-compaction-trigger", 8, options::setLevel0FileNumCompactionTrigger, detailSettings);
		applyIntOption("level0-slowdown-writes-trigger", 17, options::setLevel0SlowdownWritesTrigger, detailSettings);
		applyIntOption("level0-stop-writes-trigger", 24, options::setLevel0StopWritesTrigger, detailSettings);
		applyIntOption("num-levels", 4, options::setNumLevels, detailSettings);
		applyIntOption("max-bytes-for-level-base", 512 * 1024 * 1024, options::setMaxBytesForLevelBase, detailSettings);
		applyIntOption("max-bytes-for-level-multiplier", 8, options::setMaxBytesForLevelMultiplier, detailSettings);

		// The options change only when the value is true; an explicit "false" is still consumed
		// but leaves them untouched.
		applyBooleanOption("prefix-table", false, value -> {
			if (value) {
				options.useFixedLengthPrefixExtractor(4);
				options.setMemtablePrefixBloomSizeRatio(0.01);
			}
		}, detailSettings);
	}

	/**
	 * Apply recommended option settings unless overridden by the detail settings
	 */
	private void applyRecommendedSettings(BlockBasedTableConfig tableConfig, Map<String, String> detailSettings) {
		// With no default, the dump period keeps RocksDB's own value unless the key is given.
		applyOptionalIntOption("stats-dump-period-sec", options::setStatsDumpPeriodSec, detailSettings);

		// A Statistics object collecting every histogram type is created only when enabled;
		// getStorageInfo later appends options.statistics().
		applyBooleanOption("details-statistics", false, value -> {
			if (value) {
				options.setStatistics(new Statistics(EnumSet.allOf(HistogramType.class)));
				options.statistics().setStatsLevel(StatsLevel.ALL);
			}
		}, detailSettings);

		applyBooleanOption("level-compaction-dynamic-bytes", true, options::setLevelCompactionDynamicLevelBytes, detailSettings);
		applyIntOption("max-background-compactions", 4, options::setMaxBackgroundCompactions, detailSettings);
		applyIntOption("max-background-flushes", 2, options::setMaxBackgroundFlushes, detailSettings);
		applyIntOption("bytes-per-sync", 1048576, options::setBytesPerSync, detailSettings);
		// The value is parsed case-insensitively, so "minoverlappingratio" selects
		// MinOverlappingRatio.
		applyCompationPriorityOption("compaction-priority", CompactionPriority.MinOverlappingRatio,
				options::setCompactionPriority, detailSettings);

		// block cache settings for index and filter blocks
		applyLongOption("block-size", 16 * 1024, tableConfig::setBlockSize, detailSettings);
		// Index and filter blocks share the LRU block cache sized from storageCacheSizeMB.
		applyBooleanOption("cache-index-and-filter-blocks", true, tableConfig::setCacheIndexAndFilterBlocks,
				detailSettings);
		applyBooleanOption("pin-l0-filter-and-index-blocks-in-cache", true,
				tableConfig::setPinL0FilterAndIndexBlocksInCache, detailSettings);
	}

	/** Apply a boolean option, with the given defaultValue */
	private static void applyBooleanOption(String key, boolean defaultValue, Consumer<Boolean> setter, Map<String, String> detailSettings) {
		// Boolean.valueOf yields false for any text other than "true" in any case, so a misspelt
		// value turns the option off instead of failing.
		applyOptionWithDefault(key, defaultValue, setter, Boolean::valueOf, detailSettings);
	}

	/** Apply an int-valued option, with the given defaultValue */
	private static void applyIntOption(String key, int defaultValue, Consumer<Integer> setter, Map<String, String> detailSettings) {
		applyOptionWithDefault(key, defaultValue, setter, Integer::parseInt, detailSettings);
	}

	/** Apply an integer-valued option, without any default value */
	private static void applyOptionalIntOption(String key, Consumer<Integer> setter, Map<String, String> detailSettings) {
		// The null default means an absent key leaves the option as RocksDB sets it.
		applyOptionWithDefault(key, null, setter, Integer::parseInt, detailSettings);
	}

	/** Apply an long-valued option, with the given defaultValue */
	private static void applyLongOption(String key, long defaultValue, Consumer<Long> setter, Map<String, String> detailSettings) {
		applyOptionWithDefault(key, defaultValue, setter, Long::parseLong, detailSettings);
	}

	/** Apply a compaction priority option (case-insensitive), with the given defaultValue */
	private static void applyCompationPriorityOption(String key, CompactionPriority defaultValue, Consumer<CompactionPriority> setter, Map<String, String> detailSettings) {
		// An unknown name makes EnumUtils fail to parse it, which aborts the constructor.
		applyOptionWithDefault(key, defaultValue, setter, value -> EnumUtils.valueOfIgnoreCase(CompactionPriority.class, value), detailSettings);
	}

	/** Apply an option with or without a default value */
	private static <T> void applyOptionWithDefault(String key, T defaultValue, Consumer<T> setter,
			Function<String, T> parser, Map<String, String> detailSettings) {
		// The key is removed rather than read, which marks it consumed for the constructor's
		// leftover check.
		String stringValue = detailSettings.remove(key);
		// A given value always wins; the default is used only when the key was absent.
		if (stringValue != null) {
			T value = parser.apply(stringValue);
			setter.accept(value);
		} else if (defaultValue != null) {
			setter.accept(defaultValue);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected String getStorageSystemName() {
		return "RocksDB";
	}

	/** {@inheritDoc} */
	@Override
	public void runFullCompaction() throws StorageException {
		try {
			// Calling compactRange with no arguments compacts the whole key range.
			db.compactRange();
		} catch (RocksDBException e) {
			throw new StorageException(e);
		}
	}

	@Override
	public void close() {
		// The base close runs before any native object is released, and the database is closed
		// before the options and the cache it was opened with.
		super.close();
		db.close();
		options.close();
		cache.close();
	}

	@Override
	public String getStorageInfo() throws StorageException {
		// The RocksDB statistics text goes after the base information, separated by a blank line.
		return super.getStorageInfo() + "\n\n" + options.statistics();
	}
}
