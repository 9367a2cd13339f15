package org.solmerio.engine.persistence.index.collections;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

/** Durable collections recovered from their store. */
class DurableCollectionIndexTest {

	/** A set and a counter set are recovered from snapshot and deltas, also after several snapshots. */
	@Test
	void setsAreRecoveredFromStore() throws Exception {
		IStore store = new InMemoryStore();
		DurableCollectionIndex<String> index = new DurableCollectionIndex<>(store);
		DurableSet<String> set = index.createLocalDurableSet("set");
		// Many changes on a small set: snapshots are written and deltas of older snapshots are left behind.
		for (int i = 0; i < 20; i++) {
			set.add("temp" + i);
			set.remove("temp" + i);
		}
		set.add("keep");
		set.add("removed");
		set.removeIf("removed"::equals);
		index.createLocalDurableSet("set2").add("other");
		DurableCounterSet<String> counters = index.createLocalDurableCounterSet("counters");
		counters.inc("a", 2);
		counters.inc("a", 3);
		counters.inc("b", 1);
		counters.remove("b");

		DurableCollectionIndex<String> reopened = new DurableCollectionIndex<>(store);
		assertEquals(Set.of("set", "set2"), reopened.getCreatedLocalDurableSets("set").keySet());
		assertEquals(Set.of("keep"), new HashSet<>(reopened.getCreatedLocalDurableSets("set").get("set")));
		DurableCounterSet<String> reopenedCounters = reopened.createLocalDurableCounterSet("counters");
		assertEquals(Set.of("a"), reopenedCounters.getKeys());
		assertEquals(5, reopenedCounters.getValue("a"));
	}

	/** Ids are not handed out twice, also by a generator created later; the list hands out its elements once. */
	@Test
	void idGeneratorAndDistributedList() throws Exception {
		IStore store = new InMemoryStore();
		DurableCollectionIndex<String> index = new DurableCollectionIndex<>(store);
		DurableIdGenerator generator = index.createDistributedDurableIdGenerator("ids");
		assertEquals(List.of(1L, 2L), List.of(generator.getNextId(), generator.getNextId()));
		long laterId = new DurableCollectionIndex<String>(store).createDistributedDurableIdGenerator("ids").getNextId();
		assertEquals(1024 * 1024 + 1, laterId);

		DurableDistributedList<String> list = index.createDistributedDurableList("list", InternalProjectId.create(),
				new LocalMessageBroker());
		list.add("first");
		list.add("second");
		assertEquals(2, list.size());
		assertEquals(List.of("first", "second"), list.getAllAndClear());
		assertEquals(List.of(), list.getAllAndClear());
		assertEquals(0, list.size());
	}
}
