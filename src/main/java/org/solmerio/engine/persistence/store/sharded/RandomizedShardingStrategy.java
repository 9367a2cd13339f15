package org.solmerio.engine.persistence.store.sharded;

import com.google.common.base.Preconditions;

import java.io.File;

/**
 * A sharding strategy that assigns shards randomly to logical stores. This is done by calculating the Java hash code of
 * the physical store name, taking the absolute value of the integer and calculating the shard index as
 * <code>hash % shard-count</code>. This achieves a mostly even distribution of all logical stores to the existing
 * shards (i.e., there is not systematic effect based on the logical store name, but not entirely even distribution as
 * the hash is not uniformly distributed enough in general).
 */
public class RandomizedShardingStrategy implements IShardingStrategy {

	/** The number of shards. */
	private final int shardCount;

	/** The base directory to use to place the shards. */
	private final File baseDirectory;

	/** Creates a new randomized sharding strategy on the given directory with the given shard count. */
	public RandomizedShardingStrategy(int shardCount, File baseDirectory) {
		// A zero count would make the modulo in the shard lookup divide by zero.
		Preconditions.checkArgument(shardCount > 0, "Shard count must be positive!");
		this.shardCount = shardCount;
		this.baseDirectory = baseDirectory;
	}

	@Override
	public int getShardCount() {
		return shardCount;
	}

	@Override
	public File getShardDirectory(int shardIndex) {
		// Directories are named by index, e.g. shard 3 lives in "shard-3" under the base
		// directory. Changing the shard count therefore reassigns names to different existing
		// directories.
		return new File(baseDirectory, "shard-" + shardIndex);
	}

	@Override
	public int getShardIndexForStorageSystemName(String storageSystemName) {
		// Taking the remainder first keeps the result non-negative even for Integer.MIN_VALUE hashes
		return Math.abs(storageSystemName.hashCode() % shardCount);
	}
}
