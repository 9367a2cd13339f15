package org.solmerio.engine.persistence.store.readcache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;

/** Reads cached by the {@link ReadCachingStorageSystem}. */
class ReadCachingStorageSystemTest {

	/** Reads (also of missing keys) are served from the cache until the store itself writes or is removed. */
	@Test
	void cachesReadsUntilWrittenThroughCache() throws Exception {
		IStorageSystem underlying = new InMemoryStorageSystem(1);
		// Capacity 1 << 20 = 1048576, far above the few one-byte entries used here.
		ReadCachingStorageSystem cachingSystem = new ReadCachingStorageSystem(underlying, 1 << 20);
		IStore store = cachingSystem.openStore("s");
		underlying.openStore("s").put(key(1), key(10));
		assertArrayEquals(key(10), store.get(key(1)));
		// The miss for key 2 is cached too.
		assertNull(store.get(key(2)));

		// Written behind the cache's back: the cached values stay visible.
		underlying.openStore("s").put(key(1), key(11));
		underlying.openStore("s").put(key(2), key(20));
		// Changing the returned array must not change the cached value.
		store.get(key(1))[0] = 99;
		assertArrayEquals(key(10), store.get(key(1)));
		// Key 2 was cached as missing before the underlying write, so it still reads null.
		List<byte[]> values = store.get(List.of(key(1), key(2), key(3)));
		assertArrayEquals(key(10), values.get(0));
		assertNull(values.get(1));

		// Writes through the cache update it, so the new value and the removal are visible at
		// once.
		store.put(key(2), key(21));
		store.remove(key(1));
		assertArrayEquals(key(21), store.get(key(2)));
		assertNull(store.get(key(1)));

		// Removing the store drops its cached entries, so the reopened store reads 22.
		cachingSystem.removeStore("s");
		underlying.openStore("s").put(key(2), key(22));
		assertArrayEquals(key(22), cachingSystem.openStore("s").get(key(2)));
	}

	/** Returns a one-byte key. */
	private static byte[] key(int value) {
		return new byte[] { (byte) value };
	}
}
