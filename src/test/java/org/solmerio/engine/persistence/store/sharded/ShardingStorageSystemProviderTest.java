/*
 * Tests the parsing of sharding strategies and the provider that routes each storage system, by
 * name, to one of its providers. A pattern strategy sends a name to the shard of the first
 * matching pattern and unmatched names to the last shard. Shard directories are resolved under the
 * given directory or taken as an absolute path. Malformed descriptions are rejected, and so is a
 * provider list whose size differs from the strategy's shard count.
 */
package org.solmerio.engine.persistence.store.sharded;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;

/** Storage systems routed to shards by a parsed sharding strategy. */
class ShardingStorageSystemProviderTest {

	/** The key used. */
	private static final byte[] KEY = { 1 };

	/** Names go to the shard of the first matching pattern, unmatched names to the last shard. */
	@Test
	void routesStorageSystemsByPattern(@TempDir File dir) throws Exception {
		// The description alternates shard and pattern: "big" with big-.*, then an absolute path
		// ending in "small" with small-.*. The relative name "big" resolves under dir.
		IShardingStrategy strategy = IShardingStrategy.parse("pattern:big:big-.*:" + dir + "/small:small-.*", dir,
				name -> List.of(name));
		assertEquals(new File(dir, "big"), strategy.getShardDirectory(0));
		assertEquals(new File(dir, "small"), strategy.getShardDirectory(1));
		InMemoryStorageSystemProvider big = new InMemoryStorageSystemProvider();
		InMemoryStorageSystemProvider small = new InMemoryStorageSystemProvider();
		// Providers are given in shard order: index 0 is big, index 1 is small.
		IStorageSystemProvider provider = new ShardingStorageSystemProvider(strategy, List.of(big, small));

		provider.openStorageSystem("big-1").openStore("s").put(KEY, new byte[] { 10 });
		// "other" matches no pattern, so it goes to the last shard, small.
		provider.openStorageSystem("other").openStore("s").put(KEY, new byte[] { 20 });
		assertArrayEquals(new byte[] { 10 }, big.openStorageSystem("big-1").openStore("s").get(KEY));
		assertArrayEquals(new byte[] { 20 }, small.openStorageSystem("other").openStore("s").get(KEY));
		// Routing writes to one shard only, so small holds nothing for "big-1".
		assertNull(small.openStorageSystem("big-1").openStore("s").get(KEY));

		// Removal is routed the same way and empties big's copy.
		provider.removeStorageSystem("big-1");
		assertNull(big.openStorageSystem("big-1").openStore("s").get(KEY));
	}

	/** Malformed descriptions and mismatching shard counts are rejected. */
	@Test
	void rejectsInvalidConfiguration(@TempDir File dir) throws Exception {
		// A pattern shard without its pattern is rejected.
		assertThrows(StorageException.class, () -> IShardingStrategy.parse("pattern:big", dir, List::of));
		// "hashed:2" is rejected here too, while "randomized:3" below is accepted.
		assertThrows(StorageException.class, () -> IShardingStrategy.parse("hashed:2", dir, List::of));
		IShardingStrategy randomized = IShardingStrategy.parse("randomized:3", dir, List::of);
		// Randomized shards get directories named shard-<index> under dir, so index 2 gives
		// shard-2.
		assertEquals(new File(dir, "shard-2"), randomized.getShardDirectory(2));
		// One provider for a three-shard strategy fails on construction.
		assertThrows(IllegalStateException.class, () -> new ShardingStorageSystemProvider(randomized,
				List.of(new InMemoryStorageSystemProvider())));
	}
}
