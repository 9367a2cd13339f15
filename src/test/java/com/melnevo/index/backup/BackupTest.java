package com.melnevo.index.backup;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.melnevo.index.LoadedBundles;
import com.melnevo.index.StartedServer;
import com.melnevo.index.backup.write.BackupExportOptions;
import com.melnevo.index.backup.write.BackupExportStatus;
import com.melnevo.index.backup.write.BackupWriter;
import com.melnevo.index.backup.write.BackupWritingParameters;
import com.melnevo.index.configuration.AnalysisProfileUtils;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext.EInitializationReason;
import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.transaction.TransactionHandler;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.fileloader.FileLoaderRegistry;
import org.solmerio.engine.service.handler.ServiceLoadIndex;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * A backup written by the {@link BackupWriter} and read back by the {@code zip} file loader (the start's {@code -l}),
 * which runs the backup reader with the storage migrators the bundles register.
 */
class BackupTest {

	/**
	 * A backup of version 54 holding a user and an hourly service-load entry of a former class: the user arrives
	 * unchanged and the entry arrives migrated (version 55) to the current class.
	 */
	@Test
	void writesBackupAndReadsItBackThroughMigration(@TempDir Path directory) throws Exception {
		IStorageSystemProvider source = LoadedBundles.createStorage();
		IndexUtils.openGlobalIndex(source, UserIndex.class)
				.setUser(new User("alice", "Alice", "Smith", "alice@example.org", "stored"), LoadedBundles.MESSAGE_BROKER);
		IndexUtils.getGlobalPartition(source).openStore(ServiceLoadIndex.INDEX_NAME)
				.put(ByteArrayUtils.longToByteArray(5), StorageUtils.serialize(new ServiceLoadEntry(18_000_000L, 7, 3)));
		ByteArrayOutputStream backup = new ByteArrayOutputStream();
		BackupExportStatus status = new BackupExportStatus(new BackupExportOptions().setExportGlobalData(true));
		new BackupWriter(new BackupWritingParameters(status.getBackupExportOptions(), source, new LocalLockProvider()))
				.writeBackupZip(backup, status);
		assertThat(status.getStatus()).isEqualTo(EBackupStatus.SUCCESS);

		File file = directory.resolve("backup.zip").toFile();
		writeWithVersion(backup.toByteArray(), EStorageSystemVersion.STORAGE_SYSTEM_V54, file);
		IStorageSystemProvider target = LoadedBundles.createStorage();
		assertThat(FileLoaderRegistry.getInstance().getFileLoader(file, LogManager.getLogger())
				.loadFile(file, target, LoadedBundles.MESSAGE_BROKER, new SpecificationLoader()))
				.isEqualTo("Successfully loaded: " + file);

		assertThat(IndexUtils.openGlobalIndex(target, UserIndex.class).getValue("alice").getEmailAddress())
				.isEqualTo("alice@example.org");
		ServiceLoadIndex.ServiceLoadEntry entry = IndexUtils.openGlobalIndex(target, ServiceLoadIndex.class)
				.getLoadEntriesSince(0).getFirst();
		assertThat(entry.getTimestamp()).isEqualTo(18_000_000L);
		assertThat(entry.getSumServiceCalls()).isEqualTo(7);
	}

	/**
	 * A backup of one project, as the project creation made it, written by the {@link BackupWriter} is loaded by the
	 * README start with {@code -l}: the started server holds the project.
	 */
	@Test
	void startLoadsProjectBackup(@TempDir Path directory) throws Exception {
		IStorageSystemProvider source = LoadedBundles.createStorage();
		AnalysisProfileUtils.createDefaultAnalysisProfiles(IndexUtils.getGlobalPartition(source), LogManager.getLogger());
		new ProjectCreator(source, LoadedBundles.MESSAGE_BROKER, new SpecificationLoader(), Optional.of("admin"),
				EInitializationReason.PROJECT_CREATION).createProject(new ProjectConfiguration("Shop", "shop", "Melnevo Default"));
		File file = directory.resolve("backup.zip").toFile();
		BackupExportStatus status = new BackupExportStatus(new BackupExportOptions().addIncludedProject("shop"));
		new BackupWriter(new BackupWritingParameters(status.getBackupExportOptions(), source, new LocalLockProvider()))
				.writeBackupZip(new FileOutputStream(file), status);
		assertThat(status.getStatus()).isEqualTo(EBackupStatus.SUCCESS);

		StartedServer server = StartedServer.start("-l", file.getAbsolutePath());
		assertThat(server.output()).contains("Successfully loaded: " + file.getAbsolutePath());
		StartedServer.assertAnswer(server.send("GET", "create-project/shop", null), "\"id\":\"shop\"");
	}

	/** A backup exported to a plain local path with a space in it is written to that file. */
	@Test
	void writesBackupToLocalPathWithSpace(@TempDir Path directory) throws Exception {
		File file = directory.resolve("my backups").resolve("backup.zip").toFile();
		BackupExportStatus status = new BackupExportStatus(new BackupExportOptions().setExportGlobalData(true));
		try (OutputStream out = BackupTargetFactory.getTargetForUri(file.getPath(), null, null).getOutputStream()) {
			new BackupWriter(new BackupWritingParameters(status.getBackupExportOptions(),
					LoadedBundles.createStorage(), new LocalLockProvider())).writeBackupZip(out, status);
		}
		assertThat(status.getStatus()).isEqualTo(EBackupStatus.SUCCESS);
		assertThat(file).isNotEmpty();
	}

	/**
	 * The import's transaction handler keeps a store opened before a commit: what is written to it afterwards reaches
	 * storage with the next commit, and after the commit of its removal it reads the entries committed since.
	 */
	@Test
	void transactionKeepsOpenStoresAcrossCommits() throws Exception {
		IStorageSystemProvider storage = new InMemoryStorageSystemProvider();
		TransactionHandler transactionHandler = new TransactionHandler(InMemoryStore::new);
		IStorageSystem storageSystem = transactionHandler.decorate(storage).openStorageSystem("p");
		IStore store = storageSystem.openStore("s");
		storageSystem.removeStore("s");
		store.put(ByteArrayUtils.longToByteArray(1), ByteArrayUtils.longToByteArray(10));
		transactionHandler.commit();
		store.put(ByteArrayUtils.longToByteArray(2), ByteArrayUtils.longToByteArray(20));
		transactionHandler.commit();

		assertThat(storage.openStorageSystem("p").openStore("s").get(ByteArrayUtils.longToByteArray(2)))
				.isEqualTo(ByteArrayUtils.longToByteArray(20));
		assertThat(store.get(ByteArrayUtils.longToByteArray(1))).isEqualTo(ByteArrayUtils.longToByteArray(10));
	}

	/** Writes the backup to the file with the storage version entry set to the given version. */
	private static void writeWithVersion(byte[] backup, EStorageSystemVersion version, File file) throws Exception {
		try (ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(backup));
				ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				out.putNextEntry(new ZipEntry(entry.getName()));
				if (entry.getName().equals(BackupWriter.MELNEVO_VERSION_ENTRY_NAME)) {
					out.write(version.name().getBytes(StandardCharsets.UTF_8));
				} else {
					in.transferTo(out);
				}
				out.closeEntry();
			}
		}
	}

	/** An hourly service-load entry as a former version stored it, under a class of the same simple name. */
	private static class ServiceLoadEntry implements Serializable {

		/** Version used for serialization. */
		private static final long serialVersionUID = 7;

		/** Start of the hour. */
		private final long timestamp;

		/** Calls within the hour. */
		private final int sumServiceCalls;

		/** Most calls within a minute. */
		private final int maxServiceCalls;

		/** Constructor. */
		ServiceLoadEntry(long timestamp, int sumServiceCalls, int maxServiceCalls) {
			this.timestamp = timestamp;
			this.sumServiceCalls = sumServiceCalls;
			this.maxServiceCalls = maxServiceCalls;
		}
	}
}
