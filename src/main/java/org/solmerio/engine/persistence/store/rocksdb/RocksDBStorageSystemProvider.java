/*
 * Opens a RocksDB database in a directory and exposes it as a single store, tuning it through
 * string detail settings that are parsed and removed one by one, each falling back to a built-in
 * default. The constructor applies the two settings groups, rejects any leftover keys, wires the
 * LRU block cache into the table config, opens the database and hands a RocksDBStore to the base
 * class. Snapshot backups read the metadata range under one RocksDB snapshot to learn each store's
 * partition prefix and names, then stream every store's entries to the consumer with the prefix
 * stripped. Closing releases the database before the options and cache it was opened with.
 */
package org.solmerio.engine.persistence.store.rocksdb;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.SingleStoreStorageSystemProviderBase;
import org.solmerio.engine.persistence.store.base.StorageSystemBase;
import org.solmerio.engine.persistence.store.capability.ISnapshotBackupCapability;
import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.filesystem.ByteUnit;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.rocksdb.BlockBasedTableConfig;
import org.rocksdb.BloomFilter;
import org.rocksdb.Cache;
import org.rocksdb.CompactionOptionsUniversal;
import org.rocksdb.CompactionPriority;
import org.rocksdb.CompactionStyle;
import org.rocksdb.CompressionType;
import org.rocksdb.HistogramType;
import org.rocksdb.LRUCache;
import org.rocksdb.Options;
import org.rocksdb.PrepopulateBlobCache;
import org.rocksdb.ReadOptions;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.RocksIterator;
import org.rocksdb.Slice;
import org.rocksdb.Snapshot;
import org.rocksdb.Statistics;
import org.rocksdb.StatsLevel;

/**
 * {@link IStorageSystem} based on RocksDB.
 * <p>
 * The system property "com.melnevo.storage.rocksdb.max-open-files" can be used to set the maximum number of open
 * SST files (-1 to keep all files open). If it is not set, RocksDB's default is used. The "max-open-files" detail
 * setting overrides this property.
 */
public class RocksDBStorageSystemProvider extends SingleStoreStorageSystemProviderBase implements
		ISnapshotBackupCapability {

	private static final String MAX_OPEN_FILES_PROPERTY = "com.melnevo.storage.rocksdb.max-open-files";
	/**
	 * Marks the property as absent: it is the fallback passed to getProperty, and
	 * applyFurtherSettings compares against it before touching setMaxOpenFiles.
	 */
	private static final int MAX_OPEN_FILES_NOT_SET = -42;

	/**
	 * Determines how many table files RocksDB keeps open, see class comment for explanation
	 */
	private static final int MAX_OPEN_FILES = Integer
			.parseInt(System.getProperty(MAX_OPEN_FILES_PROPERTY, Integer.toString(MAX_OPEN_FILES_NOT_SET)));

	/**
	 * Shared by every settings method and the stats query in getStorageInfo; it must stay open as
	 * long as the database does.
	 */
	private final Options options = new Options();

	private final RocksDB db;
	private final Cache cache;

	public RocksDBStorageSystemProvider(File dir, int cacheSizeMB, Map<String, String> detailSettings)
			throws StorageException {
		StorageSystemBase.ensureStorageDirectoryExists(dir);

		// The apply helpers remove each key they consume, so working on a copy leaves the caller's
		// map unchanged and lets the keys that remain mark unknown settings.
		detailSettings = new HashMap<>(detailSettings);

		BlockBasedTableConfig tableConfig = new BlockBasedTableConfig();

		applyRecommendedSettings(tableConfig, detailSettings);
		applyFurtherSettings(tableConfig, detailSettings);

		// Any key no helper consumed lands here, e.g. a misspelt "num-level" stays in the map and
		// is reported before the cache or database is created.
		if (!detailSettings.isEmpty()) {
			throw new StorageException(
					"Unknown/unsupported detail settings: " + StringUtils.concat(detailSettings.keySet(), ", "));
		}

		// The size is given in mebibytes, so 512 becomes 512 * 1024 * 1024 = 536870912 bytes.
		this.cache = new LRUCache(ByteUnit.MEBIBYTES.toBytes(cacheSizeMB));

		// The cache must be attached before setTableFormatConfig, since the table config is handed
		// to the options at that point and the options are then used to open the database.
		tableConfig.setBlockCache(cache);
		options.setTableFormatConfig(tableConfig);

		try {
			this.db = RocksDB.open(options, dir.getAbsolutePath());
			db.enableFileDeletions(false);
		} catch (RocksDBException e) {
			throw new StorageException(e);
		}

		// The base class keeps this one store as the whole storage system; RocksDBStore checks
		// isShutdown on this provider before every operation.
		init(new RocksDBStore(db, this));
	}

	/** Apply any settings that are not part of the recommendations. */
	private void applyFurtherSettings(BlockBasedTableConfig tableConfig, Map<String, String> detailSettings) {
		options.setCreateIfMissing(true);
		// The property is applied first so that the "max-open-files" detail setting on the next
		// line, when present, replaces it; with neither, RocksDB keeps its own default.
		if (MAX_OPEN_FILES != MAX_OPEN_FILES_NOT_SET) {
			// A "max-open-files" detail setting applied below overrides the system property
			options.setMaxOpenFiles(MAX_OPEN_FILES);
		}
		applyOptionalIntOption("max-open-files", options::setMaxOpenFiles, detailSettings);

		// Bloom filters with 10 bits per key let point lookups skip table files that cannot
		// contain the key.
		tableConfig.setFilterPolicy(new BloomFilter(10, true));

		options.setCompactionStyle(CompactionStyle.LEVEL);

		// The casts to int are lossless for these defaults: 256 MiB is 268435456 and the largest,
		// 1 GiB for blob files, is 1073741824, both below Integer.MAX_VALUE.
		applyIntOption("write-buffer-size", (int) ByteUnit.MEBIBYTES.toBytes(256), options::setWriteBufferSize,
				detailSettings);
		applyIntOption("max-num-write-buffer", 6, options::setMaxWriteBufferNumber, detailSettings);
		applyIntOption("target-file-size-base", (int) ByteUnit.MEBIBYTES.toBytes(32),
				options::setTargetFileSizeBase, detailSettings);

		applyIntOption("level0-file-num-compaction-trigger", 8, options::setLevel0FileNumCompactionTrigger,
				detailSettings);
		applyIntOption("level0-slowdown-writes-trigger", 17, options::setLevel0SlowdownWritesTrigger, detailSettings);
		applyIntOption("level0-stop-writes-trigger", 24, options::setLevel0StopWritesTrigger, detailSettings);

		applyIntOption("num-levels", 4, options::setNumLevels, detailSettings);

		applyIntOption("max-bytes-for-level-base", (int) ByteUnit.MEBIBYTES.toBytes(512),
				options::setMaxBytesForLevelBase, detailSettings);
		applyIntOption("max-bytes-for-level-multiplier", 8, options::setMaxBytesForLevelMultiplier, detailSettings);

		// Only a true value changes anything: an 8-byte fixed prefix extractor plus a memtable
		// prefix bloom sized at 1% of the write buffer; false leaves RocksDB's defaults.
		applyBooleanOption("prefix-table", true, newValue -> {
			if (newValue) {
				options.useFixedLengthPrefixExtractor(8);
				options.setMemtablePrefixBloomSizeRatio(0.01);
			}
		}, detailSettings);

		// Upper levels stay uncompressed while the bottommost level, holding most of the data,
		// uses ZSTD.
		applyCompressionTypeOption("compression-type", CompressionType.NO_COMPRESSION, options::setCompressionType,
				detailSettings);
		applyCompressionTypeOption("set-bottommost-compression-type", CompressionType.ZSTD_COMPRESSION,
				options::setBottommostCompressionType, detailSettings);

		applyBlobDbOptions(detailSettings);
	}

	/**
	 * Settings for blob files.
	 */
	private void applyBlobDbOptions(Map<String, String> detailSettings) {
		// Values of at least min_blob_size (4096 bytes by default) are stored in separate blob
		// files rather than inline in table files.
		applyBooleanOption("enable_blob_files", true, options::setEnableBlobFiles, detailSettings);
		applyBooleanOption("enable_blob_garbage_collection", true, options::setEnableBlobGarbageCollection,
				detailSettings);

		applyIntOption("min_blob_size", (int) ByteUnit.KIBIBYTES.toBytes(4), options::setMinBlobSize, detailSettings);
		applyIntOption("blob_file_size", (int) ByteUnit.GIBIBYTES.toBytes(1), options::setBlobFileSize, detailSettings);

		applyCompressionTypeOption("blob-compression-type", CompressionType.ZSTD_COMPRESSION,
				options::setBlobCompressionType, detailSettings);

		// With cutoff 0.5, garbage collection relocates live blobs from the oldest half of blob
		// files; the force threshold 0.2 triggers compaction when garbage in those files reaches
		// 20%.
		applyDoubleOption("blob_garbage_collection_age_cutoff", 0.5, options::setBlobGarbageCollectionAgeCutoff,
				detailSettings);
		applyDoubleOption("blob_garbage_collection_force_threshold", 0.2,
				options::setBlobGarbageCollectionForceThreshold, detailSettings);

		options.setPrepopulateBlobCache(PrepopulateBlobCache.PREPOPULATE_BLOB_FLUSH_ONLY);
	}

	/** Apply the recommended settings. */
	private void applyRecommendedSettings(BlockBasedTableConfig tableConfig, Map<String, String> detailSettings) {
		// No default: unless the key is given, the stats dump period stays at RocksDB's own value.
		applyOptionalIntOption("stats-dump-period-sec", options::setStatsDumpPeriodSec, detailSettings);

		// getStorageInfo appends options.statistics(), which is populated here with all histogram
		// types at the full stats level.
		applyBooleanOption("details-statistics", true, newValue -> {
			if (newValue) {
				options.setStatistics(new Statistics(EnumSet.allOf(HistogramType.class)));
				options.statistics().setStatsLevel(StatsLevel.ALL);
			}
		}, detailSettings);

		applyCompactionSettings(detailSettings);

		// The index and filter blocks share the LRU block cache with data blocks; pinning keeps
		// the level-0 ones resident.
		applyLongOption("block-size", ByteUnit.KIBIBYTES.toBytes(4), tableConfig::setBlockSize, detailSettings);
		applyBooleanOption("cache-index-and-filter-blocks", true, tableConfig::setCacheIndexAndFilterBlocks,
				detailSettings);
		applyBooleanOption("pin-l0-filter-and-index-blocks-in-cache", true,
				tableConfig::setPinL0FilterAndIndexBlocksInCache, detailSettings);

		applyLongOption("delayed-write-rate", ByteUnit.MEBIBYTES.toBytes(32), options::setDelayedWriteRate,
				detailSettings);
	}

	private void applyCompactionSettings(Map<String, String> detailSettings) {
		options.setCompactionOptionsUniversal(new CompactionOptionsUniversal());
		options.compactionOptionsUniversal().setMaxSizeAmplificationPercent(120);

		applyBooleanOption("level-compaction-dynamic-bytes", false, options::setLevelCompactionDynamicLevelBytes,
				detailSettings);
		applyIntOption("max-background-compactions", 4, options::setMaxBackgroundCompactions, detailSettings);
		applyIntOption("max-background-flushes", 8, options::setMaxBackgroundFlushes, detailSettings);

		applyIntOption("bytes-per-sync", (int) ByteUnit.MEBIBYTES.toBytes(1), options::setBytesPerSync,
				detailSettings);
		applyCompactionPriorityOption("compaction-priority", CompactionPriority.MinOverlappingRatio,
				options::setCompactionPriority, detailSettings);
	}

	/**
	 * The typed helpers differ only in the parser handed to applyOptionWithDefault.
	 */
	private static void applyBooleanOption(String key, boolean defaultValue, Consumer<Boolean> target,
			Map<String, String> config) {
		applyOptionWithDefault(key, defaultValue, target, Boolean::valueOf, config);
	}

	private static void applyIntOption(String key, int defaultValue, Consumer<Integer> target,
			Map<String, String> config) {
		applyOptionWithDefault(key, defaultValue, target, Integer::parseInt, config);
	}

	/**
	 * Passing null as default means an absent key leaves the target untouched.
	 */
	private static void applyOptionalIntOption(String key, Consumer<Integer> target, Map<String, String> config) {
		applyOptionWithDefault(key, null, target, Integer::parseInt, config);
	}

	private static void applyLongOption(String key, long defaultValue, Consumer<Long> target,
			Map<String, String> config) {
		applyOptionWithDefault(key, defaultValue, target, Long::parseLong, config);
	}

	private static void applyDoubleOption(String key, double defaultValue, Consumer<Double> target,
			Map<String, String> config) {
		applyOptionWithDefault(key, defaultValue, target, Double::parseDouble, config);
	}

	private static void applyCompactionPriorityOption(String key, CompactionPriority defaultValue,
			Consumer<CompactionPriority> target, Map<String, String> config) {
		// Enum names are matched without regard to case, so "minoverlappingratio" selects
		// MinOverlappingRatio.
		applyOptionWithDefault(key, defaultValue, target,
				number -> EnumUtils.valueOfIgnoreCase(CompactionPriority.class, number), config);
	}

	private static void applyCompressionTypeOption(String key, CompressionType defaultValue,
			Consumer<CompressionType> target, Map<String, String> config) {
		applyOptionWithDefault(key, defaultValue, target,
				number -> EnumUtils.valueOfIgnoreCase(CompressionType.class, number), config);
	}

	/**
	 * Trace: for key "num-levels" with value "5" the target receives 5 and the key leaves the map;
	 * with no entry the default 4 is used; a value like "abc" makes Integer.parseInt throw
	 * NumberFormatException, while Boolean.valueOf turns any text other than "true" (ignoring
	 * case) into false.
	 */
	private static <T> void applyOptionWithDefault(String key, T defaultValue, Consumer<T> target,
			Function<String, T> parse, Map<String, String> config) {
		// Removing rather than reading is what lets the constructor detect unconsumed, unknown
		// keys.
		String providedValue = config.remove(key);
		if (providedValue != null) {
			target.accept(parse.apply(providedValue));
		} else if (defaultValue != null) {
			target.accept(defaultValue);
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * For this storage system, this means that the whole key range is compacted.
	 */
	@Override
	public void runFullCompaction() throws StorageException {
		try {
			db.compactRange();
		} catch (RocksDBException e) {
			throw new StorageException(e);
		}
	}

	@Override
	public void close() {
		// The database is closed before the options and cache it was opened with.
		super.close();
		db.close();
		options.close();
		cache.close();
	}

	@Override
	public String getStorageInfo() throws StorageException {
		// Appends the RocksDB statistics dump after the base class info, separated by a blank
		// line.
		return super.getStorageInfo() + "\n\n" + options.statistics();
	}

	@Override
	protected String getStorageSystemName() {
		return "RocksDB";
	}

	@Override
	public <T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> capability) {
		// An identity check: only the exact ISnapshotBackupCapability class is answered by this
		// provider; any other capability goes to the base class.
		if (capability == ISnapshotBackupCapability.class) {
			return Optional.of((T) this);
		}
		return super.getCapability(capability);
	}

	/**
	 * For RocksDB, which supports snapshots by default, we only acquire a snapshot and stream its contents to the
	 * given consumer, including metadata.
	 */
	@Override
	public void createSnapshotBackup(ISnapshotConsumer snapshotConsumer) throws StorageException, IOException {
		// One snapshot serves both the metadata read and every store scan, so the backup reflects
		// a single point in time even while writes continue; the finally block releases it on
		// success or failure.
		Snapshot snapshot = db.getSnapshot();
		try {
			PairList<PartitionKey, Pair<String, String>> idToStorageSystemAndStoreName = loadMetaDataFromSnapshot(
					snapshot);
			// Each store is bracketed by startStore and endStore, with its storage system name and
			// store name taken from the metadata key.
			for (int i = 0; i < idToStorageSystemAndStoreName.size(); i++) {
				snapshotConsumer.startStore(idToStorageSystemAndStoreName.getSecond(i).getFirst(),
						idToStorageSystemAndStoreName.getSecond(i).getSecond());
				scanAndWriteSingleStoreSnapshot(idToStorageSystemAndStoreName.getFirst(i), snapshot, snapshotConsumer);
				snapshotConsumer.endStore();
			}
		} finally {
			db.releaseSnapshot(snapshot);
		}
	}

	/**
	 * Load the partition keys, along with their corresponding store names and storage system names, from the meta-data
	 * store, ignoring deletions.
	 */
	private PairList<PartitionKey, Pair<String, String>> loadMetaDataFromSnapshot(Snapshot snapshot) {
		PairList<PartitionKey, Pair<String, String>> idToStorageSystemAndStoreName = new PairList<>();
		// The upper bound is derived from the metadata prefix so the iterator stops once it leaves
		// the metadata range; the slice must stay open while the iterator is used, which the
		// nested try-with-resources ensures.
		try (ReadOptions options = new ReadOptions(); Slice slice = new Slice(
				StorageUtils.generatePrefixEndKey(META_DATA_STORE_PREFIX))) {
			options.setSnapshot(snapshot);
			options.setIterateUpperBound(slice);
			readMetaDataFromSnapshot(idToStorageSystemAndStoreName, options);
		}
		return idToStorageSystemAndStoreName;
	}

	/**
	 * Reads the partition keys, along with their corresponding store names and storage system names, from the meta-data
	 * store, ignoring deletions.
	 */
	private void readMetaDataFromSnapshot(PairList<PartitionKey, Pair<String, String>> idToStorageSystemAndStoreName,
			ReadOptions options) {
		try (RocksIterator iterator = db.newIterator(options)) {
			iterator.seek(META_DATA_STORE_PREFIX);
			while (iterator.isValid()) {
				byte[] key = iterator.key();
				// Entries whose key starts with DELETION_ENTRY_PREFIX are skipped so that deleted
				// stores are not exported.
				if (!ByteArrayUtils.isPrefix(DELETION_ENTRY_PREFIX, key)) {
					// The entry's value holds the serialized partition key, while the names come
					// from the entry's key.
					PartitionKey partition = PartitionKey.deserialize(iterator.value());
					idToStorageSystemAndStoreName.add(partition, getStorageSystemAndStoreFromMetaDataKey(key));
				}
				iterator.next();
			}
		}
	}

	/**
	 * Scans the key-values of the given partition from the snapshot and passes them on to the given consumer, with
	 * the partition key prefix removed from the keys.
	 */
	private void scanAndWriteSingleStoreSnapshot(PartitionKey storePartition, Snapshot snapshot,
			ISnapshotConsumer snapshotConsumer) throws StorageException, IOException {
		try (ReadOptions options = new ReadOptions()) {
			options.setSnapshot(snapshot);
			byte[] prefix = storePartition.serialize();
			// The serialized partition key is both the seek start and the base of the exclusive
			// upper bound, confining the scan to this store's entries.
			try (Slice slice = new Slice(StorageUtils.generatePrefixEndKey(prefix))) {
				options.setIterateUpperBound(slice);
				try (RocksIterator iterator = db.newIterator(options)) {
					iterator.seek(prefix);
					while (iterator.isValid()) {
						byte[] key = iterator.key();
						// Strips the partition prefix, e.g. a 4-byte prefix on a 10-byte key
						// leaves the 6-byte key the store's user wrote.
						byte[] underlyingKey = Arrays.copyOfRange(key, prefix.length, key.length);
						snapshotConsumer.writeKeyValue(underlyingKey, iterator.value());
						iterator.next();
					}
				}
			}
		}
	}

}
