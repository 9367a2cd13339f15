/*
 * Checks that the partitioned provider keeps keys apart when it splits one in-memory storage
 * system into named storage systems and stores, even where one name is a prefix of another ("p"
 * and "p2", "s" and "s2"). Each store is written once. Then a store and a whole partition are
 * removed, and their neighbours must keep their data.
 */
package org.solmerio.engine.persistence.store;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** Projects as partitions of one storage system. */
class PartitionedStorageSystemProviderTest {

	/** Partitions and their stores see only their own keys, also where names are prefixes of each other. */
	@Test
	void partitionsAndStoresAreSeparate() throws Exception {
		IStorageSystem underlying = new InMemoryStorageSystem(1);
		PartitionedStorageSystemProvider provider = new PartitionedStorageSystemProvider(underlying);
		IStore projectStore = provider.openStorageSystem("p").openStore("s");
		IStore longerStore = provider.openStorageSystem("p").openStore("s2");
		IStore otherProjectStore = provider.openStorageSystem("p2").openStore("s");

		projectStore.put(new byte[] { 1 }, new byte[] { 10 });
		longerStore.put(new byte[] { 1 }, new byte[] { 20 });
		otherProjectStore.put(new byte[] { 2 }, new byte[] { 30 });
		// Only key 1 written through projectStore may be listed; the entries of "s2" and "p2"
		// would appear here if prefixes were mixed.
		assertEquals(1, StorageUtils.listKeys(projectStore).size());
		assertArrayEquals(new byte[] { 1 }, StorageUtils.listKeys(projectStore).get(0));
		// Key 1 exists in both stores of "p" but must not be visible in "p2".
		assertNull(otherProjectStore.get(new byte[] { 1 }));

		// The store is removed through a newly opened partition, yet the earlier projectStore
		// handle sees it empty, so handles share the underlying data.
		provider.openStorageSystem("p").removeStore("s");
		assertEquals(List.of(), StorageUtils.listKeys(projectStore));
		assertArrayEquals(new byte[] { 20 }, longerStore.get(new byte[] { 1 }));

		// Removing partition "p" drops "s2" too, while "p2" keeps its value 30.
		provider.removeStorageSystem("p");
		assertNull(provider.openStorageSystem("p").openStore("s2").get(new byte[] { 1 }));
		assertArrayEquals(new byte[] { 30 }, otherProjectStore.get(new byte[] { 2 }));
	}
}
