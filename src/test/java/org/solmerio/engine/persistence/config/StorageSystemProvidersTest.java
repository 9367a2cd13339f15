package org.solmerio.engine.persistence.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.common.primitives.UnsignedBytes;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.solmerio.engine.core.configuration.ConfigurationException;
import org.solmerio.engine.persistence.config.DatabaseConfiguration.EDatabaseType;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.lib.commons.collections.PairList;

/** Stores of each database type, created as the configuration creates them. */
class StorageSystemProvidersTest {

	/** Writes, reads back, scans by prefix and removes in a store of each type; disk stores keep data over a restart. */
	@ParameterizedTest
	@EnumSource(EDatabaseType.class)
	void storeWritesReadsAndScansByPrefix(EDatabaseType type, @TempDir File dir) throws Exception {
		DatabaseConfiguration configuration = new DatabaseConfiguration(type, null, dir, 8, Map.of());
		byte[] prefix = { 0x7F };
		try (IStorageSystemProvider provider = configuration.createStorageSystemProvider(1)) {
			IStore store = provider.openStorageSystem("project").openStore("findings");
			// Same key in another store and another storage system must stay apart.
			provider.openStorageSystem("project").openStore("other").put(new byte[] { 0x7F, 9 }, bytes("other"));
			provider.openStorageSystem("project2").openStore("findings").put(new byte[] { 0x7F, 8 }, bytes("p2"));

			store.put(new byte[] { 0x7F, 1 }, bytes("one"));
			PairList<byte[], byte[]> batch = new PairList<>();
			batch.add(new byte[] { 0x7F, (byte) 0xFF }, bytes("high"));
			batch.add(new byte[] { (byte) 0x80 }, bytes("outside"));
			batch.add(new byte[] { 0x7E, 1 }, bytes("below"));
			store.put(batch);

			assertArrayEquals(bytes("one"), store.get(new byte[] { 0x7F, 1 }));
			assertNull(store.get(new byte[] { 0x7F, 2 }));
			assertEquals(List.of("one", "high"), scanValues(store, prefix));
			provider.openStorageSystem("project").removeStore("other");

			store.remove(new byte[] { 0x7F, 1 });
			assertEquals(List.of("high"), scanValues(store, prefix));
		}

		if (type.isLocalDiskBased()) {
			try (IStorageSystemProvider provider = configuration.createStorageSystemProvider(1)) {
				IStore store = provider.openStorageSystem("project").openStore("findings");
				assertEquals(List.of("high"), scanValues(store, prefix));
				assertEquals(List.of(), scanValues(provider.openStorageSystem("project").openStore("other"), prefix));
				store.removeByPrefix(prefix);
				assertEquals(List.of(), scanValues(store, prefix));
				assertArrayEquals(bytes("outside"), store.get(new byte[] { (byte) 0x80 }));
			}
		}
	}

	/** The type is read ignoring case; a directory written by another type and a negative cache size are rejected. */
	@Test
	void readFromPropertiesChecksTypeAndValues(@TempDir File dir) throws Exception {
		Properties properties = new Properties();
		properties.setProperty("database.type", "leveldb");
		properties.setProperty("database.directory", dir.getPath());
		assertEquals(EDatabaseType.LEVELDB, DatabaseConfiguration.readFromProperties(properties).getDatabaseType());

		properties.setProperty("database.type", "ROCKSDB");
		assertThrows(ConfigurationException.class, () -> DatabaseConfiguration.readFromProperties(properties));

		properties.setProperty("database.type", "LevelDB");
		properties.setProperty("database.cache-size", "-1");
		assertThrows(ConfigurationException.class, () -> DatabaseConfiguration.readFromProperties(properties));
		properties.setProperty("database.type", "oracle");
		assertThrows(IllegalArgumentException.class, () -> DatabaseConfiguration.readFromProperties(properties));
	}

	/** Returns the values under the prefix in (unsigned) key order. */
	private static List<String> scanValues(IStore store, byte[] prefix) throws Exception {
		Map<byte[], String> entries = Collections
				.synchronizedMap(new TreeMap<>(UnsignedBytes.lexicographicalComparator()));
		store.scan(prefix, (key, value) -> entries.put(key, new String(value, StandardCharsets.UTF_8)));
		return new ArrayList<>(entries.values());
	}

	/** Returns the UTF-8 bytes of the text. */
	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}
}
