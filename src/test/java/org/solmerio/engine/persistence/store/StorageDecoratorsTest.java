/*
 * Exercises two decorators on an in-memory provider. The detailed profiler's counters are read
 * back under the store name "p/s". The storage system monitor passes slow operations to a callback
 * that collects report lines. Each test makes a fixed series of store calls and compares the
 * recorded numbers with what those calls imply.
 */
package org.solmerio.engine.persistence.store;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.engine.persistence.store.monitoring.OperationMonitor.OperationRates;
import org.solmerio.engine.persistence.store.monitoring.StorageSystemMonitor;
import org.solmerio.engine.persistence.store.profiler.DetailedStorageProfiler;
import org.solmerio.engine.persistence.store.profiler.DetailedStorageProfiler.EStoreOperation;
import org.solmerio.engine.persistence.store.profiler.StoreOperationStatistics;
import org.solmerio.lib.commons.collections.PairList;

/** The profiler and the monitor decorating a storage system provider. */
class StorageDecoratorsTest {

	/** The profiler records calls, keys and bytes per store and operation. */
	@Test
	void profilerRecordsOperationsPerStore() throws Exception {
		DetailedStorageProfiler profiler = new DetailedStorageProfiler(true);
		IStorageSystemProvider provider = profiler.decorate(new InMemoryStorageSystemProvider());
		IStore store = provider.openStorageSystem("p").openStore("s");
		store.put(new byte[] { 1, 1 }, new byte[] { 1, 2, 3 });
		PairList<byte[], byte[]> batch = new PairList<>();
		batch.add(new byte[] { 1, 2 }, new byte[] { 4 });
		batch.add(new byte[] { 2 }, new byte[] { 5 });
		store.put(batch);
		store.get(new byte[] { 1, 1 });
		store.get(new byte[] { 9 });
		store.scan(new byte[] { 1 }, (key, value) -> {
		});

		// Statistics are looked up by storage system and store name joined with a slash.
		Map<EStoreOperation, StoreOperationStatistics> statistics = profiler.getOperationStatisticsByStore().get("p/s");
		// PUT: two calls (single and batch) and three keys. Bytes are 2+3 for the single put plus
		// 2+1 and 1+1 for the batch, 10 in all.
		assertEquals(List.of(2L, 3L, 10L), counts(statistics.get(EStoreOperation.PUT)));
		// GET: two calls, one key each. The hit counts 2 key and 3 value bytes, the miss only its
		// 1 key byte, 6 in all.
		assertEquals(List.of(2L, 2L, 6L), counts(statistics.get(EStoreOperation.GET)));
		// SCAN under prefix {1} finds keys {1,1} and {1,2}: 2+2 key bytes and 3+1 value bytes give
		// 8. The prefix itself is not counted.
		assertEquals(List.of(1L, 2L, 8L), counts(statistics.get(EStoreOperation.SCAN)));
		assertEquals(Map.of("p/s", 1), profiler.getStoreOpenCounts());
		// Five calls: two puts, two gets and one scan.
		assertEquals(5, profiler.getNumberOfCalls());
	}

	/** The monitor reports operations slower than the threshold with their store and key count. */
	@Test
	void monitorReportsSlowOperations() throws Exception {
		List<String> reports = Collections.synchronizedList(new ArrayList<>());
		// With a threshold of -1, all four calls below reach the callback.
		StorageSystemMonitor monitor = new StorageSystemMonitor(-1,
				(operation, storeName, nanos, keys) -> reports.add(operation + " " + storeName + " " + keys));
		IStore store = monitor.decorate(new InMemoryStorageSystemProvider()).openStorageSystem("p").openStore("s");
		store.put(new byte[] { 1 }, new byte[] { 1 });
		store.get(List.of(new byte[] { 1 }, new byte[] { 2 }));
		store.scan(new byte[0], (key, value) -> {
		});
		store.removeByPrefix(new byte[0]);

		// The batch get reports two keys. Scan and prefix removal each report 1, the single stored
		// key.
		assertEquals(List.of("put s 1", "get s 2", "scan s 1", "remove s 1"), reports);
		List<OperationRates> rates = monitor.reportAndResetAll();
		// Rates come back sorted by operation name.
		assertEquals(List.of("get", "put", "remove", "scan"), rates.stream().map(OperationRates::getName).toList());
		// The first report reset the counters, so the second one gives 0 operations per second for
		// "get".
		assertEquals(0, monitor.reportAndResetAll().get(0).getOperationsPerSecond());
	}

	/** Returns the number of operations, keys and (key and value) bytes. */
	private static List<Long> counts(StoreOperationStatistics statistics) {
		// Key and value bytes are summed into one number, so each operation compares as a triple.
		return List.of(statistics.getNumberOfOperations(), statistics.getKeysInOperation(),
				statistics.getKeyBytesRead() + statistics.getValueBytesRead());
	}
}
