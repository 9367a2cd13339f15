package org.solmerio.engine.persistence.store.sharded;

import java.io.File;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.FunctionWithException;

/**
 * A sharding strategy defines how storage systems are assigned to shards and how the shards are placed (i.e. which
 * directory contains which shard).
 */
public interface IShardingStrategy {

	/**
	 * Returns the number of shards used by this strategy. Must be a positive integer.
	 */
	int getShardCount();

	/**
	 * Returns the directory for the shard with the given index in the range [0, {@link #getShardCount()}[. Must be the
	 * same for the life time of this object (for the same index), but may be different for different strategies.
	 */
	File getShardDirectory(int shardIndex);

	/**
	 * Returns the index of the shard that the given storage system should be located at. The index must be in the range
	 * [0, {@link #getShardCount()}[. Must be the same for the life time of this object (for the same storage system
	 * name), but may be different for different strategies.
	 */
	int getShardIndexForStorageSystemName(String storageSystemName) throws StorageException;

	/**
	 * Parses a sharding strategy from the given configuration string. The string has the form
	 * <code>randomized:&lt;shard-count&gt;</code> or <code>pattern:&lt;description&gt;</code>, where the description is
	 * parsed by {@link PatternBasedShardingStrategy#parse}. The given base directory is used to resolve any relative
	 * paths from the configuration string, if necessary.
	 */
	static IShardingStrategy parse(String val, File baseDirectory,
			FunctionWithException<String, List<String>, StorageException> storageSystemNamePreAdjuster)
			throws StorageException {
		// The limit of 2 splits only at the first colon, so a pattern description that has colons
		// of its own reaches the strategy parser intact. For example, "pattern:a:x.*:b:.*" yields
		// "pattern" and "a:x.*:b:.*".
		String[] desc = val.split(":", 2);
		// The strategy keyword is matched case-insensitively, so "Randomized" and "PATTERN" are
		// also accepted.
		if (desc[0].equalsIgnoreCase("randomized")) {
			// A shard count that is not an integer throws NumberFormatException rather than
			// StorageException. A count of zero or less is rejected by the constructor.
			return new RandomizedShardingStrategy(Integer.parseInt(desc[1]), baseDirectory);
		} else if (desc[0].equalsIgnoreCase("pattern")) {
			return PatternBasedShardingStrategy.parse(desc[1], baseDirectory, storageSystemNamePreAdjuster);
		} else {
			// Only the part before the first colon is reported, so the rest of the configuration
			// does not appear in the message.
			throw new StorageException("Unknown sharding strategy: " + desc[0]);
		}
	}
}
