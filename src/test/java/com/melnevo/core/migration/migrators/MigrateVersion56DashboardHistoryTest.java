package com.melnevo.core.migration.migrators;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.hist.HistorizingStoreBase;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Tests the storage migration to version 56 that keeps only the current (head) versions of the dashboards of a
 * historized, compressed store.
 */
class MigrateVersion56DashboardHistoryTest {

	/** The older versions of each dashboard are dropped; the head versions are kept under their plain keys. */
	@Test
	void keepsOnlyHeadVersions() throws Exception {
		IStore input = new InMemoryStore();
		IStore compressedInput = new CompressingStore(input);
		put(compressedInput, "admin/overview", 100, "v1");
		put(compressedInput, "admin/overview", HistorizingStoreBase.HEAD_TIMESTAMP, "v2");
		put(compressedInput, "bob/tests", 50, "old");
		put(compressedInput, "bob/tests", 80, "older head");
		put(compressedInput, "bob/tests", HistorizingStoreBase.HEAD_TIMESTAMP, "current");
		IStore output = new InMemoryStore();

		MigrateVersion56DashboardHistory migrator = new MigrateVersion56DashboardHistory();
		assertEquals(EStorageSystemVersion.STORAGE_SYSTEM_V56, migrator.getVersion());
		migrator.migrate(input, output, InMemoryStore::new);

		IStore migrated = new CompressingStore(output);
		assertEquals(List.of("admin/overview", "bob/tests"), StorageUtils.listStringKeys(migrated));
		assertEquals("v2", get(migrated, "admin/overview"));
		assertEquals("current", get(migrated, "bob/tests"));
	}

	/** Reads the value of the given key as a string. */
	private static String get(IStore store, String key) throws Exception {
		return new String(store.get(key.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
	}

	/** Writes a version of the entry with the given key in the historized layout. */
	private static void put(IStore store, String key, long timestamp, String value) throws Exception {
		store.put(ByteArrayUtils.concat(key.getBytes(StandardCharsets.UTF_8), ByteArrayUtils.longToByteArray(timestamp)),
				value.getBytes(StandardCharsets.UTF_8));
	}
}
