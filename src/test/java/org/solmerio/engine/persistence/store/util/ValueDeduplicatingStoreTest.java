package org.solmerio.engine.persistence.store.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

/** Values stored once for all keys holding them. */
class ValueDeduplicatingStoreTest {

	/** Equal values share one entry, which is kept while any key refers to it and removed after the last. */
	@Test
	void sharedValuesAreCountedAndRemovedWithLastKey() throws Exception {
		IStore base = new InMemoryStore();
		ValueDeduplicatingStore store = new ValueDeduplicatingStore(base);
		byte[] shared = { 1, 2, 3 };
		store.put(new byte[] { 1 }, shared);
		store.put(new byte[] { 2 }, shared.clone());
		// Storing the same value again for key 2 adds no reference, so the count stays 7.
		store.put(new byte[] { 2 }, shared.clone());
		store.put(new byte[] { 3 }, new byte[] { 9 });
		// Equal values share one hash whichever array instance was stored.
		assertEquals(store.getHash(new byte[] { 1 }), store.getHash(new byte[] { 2 }));
		// 3 key references, 2 usage counts, 2 values.
		assertEquals(7, StorageUtils.listKeys(base).size());

		store.remove(new byte[] { 1 });
		assertArrayEquals(shared, store.get(new byte[] { 2 }));
		// Overwriting key 2 drops the last reference to the shared value, and {9} is then shared
		// by keys 2 and 3.
		store.put(new byte[] { 2 }, new byte[] { 9 });
		// The shared value is gone: 2 key references, 1 usage count, 1 value.
		assertEquals(4, StorageUtils.listKeys(base).size());
		assertNull(store.get(new byte[] { 1 }));

		// The empty prefix removes every key along with its usage counts and values.
		store.removeByPrefix(new byte[0]);
		assertEquals(List.of(), StorageUtils.listKeys(base));
	}
}
