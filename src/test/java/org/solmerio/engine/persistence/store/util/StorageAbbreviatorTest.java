package org.solmerio.engine.persistence.store.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;

/** Strings abbreviated to ids stored in their storage system. */
class StorageAbbreviatorTest {

	/** Equal strings get one id, ids are kept in the storage system and counted per storage system. */
	@Test
	void abbreviatesStringsPerStorageSystem() throws Exception {
		InMemoryStorageSystem storageSystem = new InMemoryStorageSystem(101);
		// Ids start at 1 and follow the order of first appearance; the repeated "a" reuses 1.
		assertEquals(List.of(1, 2, 1), new StorageStringAbbreviator(storageSystem).abbreviate(List.of("a", "b", "a")));

		// Without the caches the reopened abbreviator must read the ids from the storage system.
		StorageAbbreviator.clearCachesForTesting();
		StorageStringAbbreviator reopened = new StorageStringAbbreviator(storageSystem);
		assertEquals("b", reopened.unabbreviate(2));
		// The new "c" gets 3, continuing after the stored ids 1 and 2.
		assertEquals(List.of(3, 1), reopened.abbreviate(List.of("c", "a")));
		// Another storage system has its own ids, starting at 1 again.
		assertEquals(List.of(1, 2),
				new StorageStringAbbreviator(new InMemoryStorageSystem(102)).abbreviate(List.of("c", "a")));
	}
}
