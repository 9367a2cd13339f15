package org.solmerio.engine.index.migration;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;

import com.melnevo.core.migration.migrators.MigrateVersion20RemoveTfsBuildSupportOption;
import com.melnevo.core.migration.migrators.MigrateVersion25RemoveProjectDurationOption;
import com.melnevo.core.migration.migrators.MigrateVersion26ProjectThresholdConfigurationsOption;
import com.melnevo.core.migration.migrators.MigrateVersion27NumberOfFindingsMetricName;
import com.melnevo.core.migration.migrators.MigrateVersion34Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion39Compression;
import com.melnevo.core.migration.migrators.MigrateVersion56DashboardHistory;
import com.melnevo.index.dashboard.DashboardIndex;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.hist.HistorizingStoreBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Tests the {@link StorageMigrator} as the backup import uses it: a project store written in an old storage version
 * through the decorated storage system, with the core bundle's migrators of that store.
 */
class StorageMigratorTest {

	/** Name of the project store the migrators of versions 20, 25 and 26 rewrite. */
	private static final String PROJECT_OPTIONS = "project-options";

	/**
	 * The core bundle's migrators of the project-options store and its general recompression, in a registry of their
	 * own (the bundles register them, with the others, in {@link StorageMigrationRegistry#MELNEVO_INSTANCE}).
	 */
	private static final StorageMigrationRegistry REGISTRY = new StorageMigrationRegistry();

	static {
		REGISTRY.registerGeneralMigrator(new MigrateVersion39Compression());
		REGISTRY.registerGlobalMigrator("dashboards", new MigrateVersion56DashboardHistory());
		REGISTRY.registerProjectMigrator(PROJECT_OPTIONS, new MigrateVersion20RemoveTfsBuildSupportOption());
		REGISTRY.registerProjectMigrator(PROJECT_OPTIONS, new MigrateVersion25RemoveProjectDurationOption());
		REGISTRY.registerProjectMigrator(PROJECT_OPTIONS, new MigrateVersion26ProjectThresholdConfigurationsOption());
	}

	/**
	 * A V19 project-options store: the TFS build support option is dropped (V20) and a kept option, stored
	 * gzip-compressed, reaches the store LZ4-compressed (V39) with its content unchanged.
	 */
	@Test
	void migratesOldProjectOptionsToCurrentVersion() throws Exception {
		InMemoryStorageSystemProvider root = new InMemoryStorageSystemProvider();
		IStore migratingStore = openMigratingStore(root);

		migratingStore.put(bytes("p:tga.tfs-build-support"), ByteArrayUtils.compress(javaSerialize(Boolean.TRUE)));
		migratingStore.put(bytes("p:project.description"), ByteArrayUtils.compress(javaSerialize("old project")));

		IStore store = root.openStorageSystem("p").openStore(PROJECT_OPTIONS);
		assertThat(store.get(bytes("p:tga.tfs-build-support"))).isNull();
		byte[] kept = store.get(bytes("p:project.description"));
		assertThat(kept).isNotNull();
		assertThat(javaDeserialize(LZ4Utils.decompress(kept))).isEqualTo("old project");
	}

	/**
	 * A V55 dashboards store keeps the history of each dashboard: the V56 migrator keeps only
	 * the head versions, under their plain keys, once the batch migrations are flushed.
	 */
	@Test
	void migratesDashboardHistoryToHeadVersions() throws Exception {
		InMemoryStorageSystemProvider root = new InMemoryStorageSystemProvider();
		IndexSchema schema = new IndexSchema();
		schema.updateProjectEntry(DashboardIndex.class);
		schema.save(root.openStorageSystem("__global__"));
		StorageMigrator migrator = new StorageMigrator(EStorageSystemVersion.STORAGE_SYSTEM_V55,
				() -> new InMemoryStorageSystemProvider().openStorageSystem("temp").openStore("temp"),
				REGISTRY);
		IStore oldStore = new CompressingStore(migrator.decorate(root)
				.openGlobalStorageSystem(new IStorageMigrator.MigrationContext()).openStore("dashboards"));
		oldStore.put(ByteArrayUtils.concat(bytes("admin/overview"), ByteArrayUtils.longToByteArray(100)), bytes("v1"));
		oldStore.put(ByteArrayUtils.concat(bytes("admin/overview"),
				ByteArrayUtils.longToByteArray(HistorizingStoreBase.HEAD_TIMESTAMP)), bytes("v2"));
		migrator.flushBatchMigrationsForOpenStorageSystems();

		IStore store = new CompressingStore(root.openStorageSystem("__global__").openStore("dashboards"));
		assertThat(StorageUtils.listStringKeys(store)).containsExactly("admin/overview");
		assertThat(store.get(bytes("admin/overview"))).isEqualTo(bytes("v2"));
	}

	/** The V27 dashboard migrator renames the findings metrics of each metrics section of a widget in place. */
	@Test
	void renamesFindingsMetricsOfEachMetricsSection() {
		assertThat(new MigrateVersion27NumberOfFindingsMetricName().migrateDescriptorJSON(
				"{\"widget-id\":\"w\",\"Metrics\":[\"Findings in A\"],\"Trend\":{\"Metrics\":[\"Findings in B\"]}}"))
						.isEqualTo("{\"widget-id\":\"w\",\"Metrics\":[\"Number of Findings in A\"],"
								+ "\"Trend\":{\"Metrics\":[\"Number of Findings in B\"]}}");
	}

	/** The V34 dashboard migrator keeps an escaped double quote of a label title escaped in the formatted text. */
	@Test
	void keepsEscapedQuoteOfLabelTitle() {
		assertThat(MigrateVersion34Dashboards.updateLabelWidgetParameters(
				"{\"widget-id\":\"label-1\",\"Bold text\":false,\"Title\":\"a\\\"b\",\"Text size\":12}"))
						.isEqualTo("{\"widget-id\":\"label-1\",\"Enable formatting\": true,\"Title\": \"a\\\\\\\"b\","
								+ "\"Text size\":12}");
	}

	/** A stored option whose value is not a serialized object cannot be migrated: it is refused and not written. */
	@Test
	void refusesValueNotInTheOldSerializedFormat() throws Exception {
		InMemoryStorageSystemProvider root = new InMemoryStorageSystemProvider();
		IStore migratingStore = openMigratingStore(root);

		assertThatThrownBy(() -> migratingStore.put(bytes("p:project.description"),
				ByteArrayUtils.compress(bytes("plain text")))).isInstanceOf(StorageException.class)
						.hasMessageContaining("Not a Java serialization stream");
		assertThat(root.openStorageSystem("p").openStore(PROJECT_OPTIONS).get(bytes("p:project.description")))
				.isNull();
	}

	/** A store deleted in a later version takes the removals of old client code, as it takes its writes. */
	@Test
	void discardsRemovalsFromDeletedStore() throws Exception {
		StorageMigrationRegistry registry = new StorageMigrationRegistry();
		registry.registerStoreDeletion(EStorageSystemVersion.STORAGE_SYSTEM_V20, "old-store");
		InMemoryStorageSystemProvider root = new InMemoryStorageSystemProvider();
		new IndexSchema().save(root.openStorageSystem("p"));
		IStore deletedStore = new StorageMigrator(EStorageSystemVersion.STORAGE_SYSTEM_V19,
				() -> new InMemoryStorageSystemProvider().openStorageSystem("temp").openStore("temp"), registry)
						.decorate(root).openProjectStorageSystem("p", new IStorageMigrator.MigrationContext())
						.openStore("old-store");

		assertThatCode(() -> {
			deletedStore.put(bytes("p:key"), bytes("value"));
			deletedStore.remove(bytes("p:key"));
		}).doesNotThrowAnyException();
	}

	/**
	 * Opens the project-options store of project "p" (whose storage system already holds its schema, as an existing
	 * project does) through a storage migrator from storage version 19.
	 */
	private static IStore openMigratingStore(InMemoryStorageSystemProvider root) throws StorageException {
		new IndexSchema().save(root.openStorageSystem("p"));
		StorageMigrator migrator = new StorageMigrator(EStorageSystemVersion.STORAGE_SYSTEM_V19,
				() -> new InMemoryStorageSystemProvider().openStorageSystem("temp").openStore("temp"),
				REGISTRY);
		return migrator.decorate(root).openProjectStorageSystem("p", new IStorageMigrator.MigrationContext())
				.openStore(PROJECT_OPTIONS);
	}

	/** Returns the UTF-8 bytes of the string. */
	private static byte[] bytes(String string) {
		return string.getBytes(StandardCharsets.UTF_8);
	}

	/** Returns the Java serialization of the object. */
	private static byte[] javaSerialize(Object object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		}
		return bytes.toByteArray();
	}

	/** Reads the object from its Java serialization. */
	private static Object javaDeserialize(byte[] bytes) throws IOException, ClassNotFoundException {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			return in.readObject();
		}
	}
}
