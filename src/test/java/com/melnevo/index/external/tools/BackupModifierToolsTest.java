/*
 * Writes a backup zip of an in-memory project with the BackupWriter, runs one backup modifier tool
 * on it, then reads single stores back from the tool's output to check what it kept. writeBackup
 * registers the project "p" globally, gives its partition a schema for the three indexes, stores
 * the uploads the class comment lists plus any further upload, and zips everything. readStore
 * finds the tool's output by appending "-new.zip" to the backup path, so writeBackup must run
 * before the tool and the tool before readStore. open and architectureUpload then view the
 * extracted store at a master commit.
 */
package com.melnevo.index.external.tools;

import static org.assertj.core.api.Assertions.assertThat;
import static org.solmerio.engine.commons.findings.TestDetachedFindingBuilder.someDetachedFinding;

import com.melnevo.index.architecture.external.ArchitectureUploadInfo;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadIndex;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.write.BackupExportOptions;
import com.melnevo.index.backup.write.BackupExportStatus;
import com.melnevo.index.backup.write.BackupWriter;
import com.melnevo.index.backup.write.BackupWritingParameters;
import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.util.HistoryUtils;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultFindings;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResults;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Tests the backup tools on {@link BackupModifierToolBase} on a backup the {@link BackupWriter} wrote of a project with
 * two external analysis uploads (master@1000 partition "unit" with A and B, master@2000 partition "coverage" with A;
 * each element has an FxCop and a PMD finding) and two architecture uploads (master@1000 a and b, master@2000 a).
 */
class BackupModifierToolsTest {

	@Test
	void analysisResultsMinimizerDropsPartitionPathAndCategory(@TempDir Path directory) throws Exception {
		ExternalAnalysisResultsBackupMinimizer tool = new ExternalAnalysisResultsBackupMinimizer();
		tool.setBackupFilename(writeBackup(directory));
		tool.addIgnoredPartition("coverage");
		tool.addExcludeAndPattern("**/B.java");
		tool.addCategory("FxCop");
		tool.doRun();

		IStore store = readStore(directory, ExternalAnalysisResultIndex.INDEX_NAME);
		// master@2000 held only the "coverage" upload, so dropping that partition removes the
		// whole commit and leaves master@1000 alone.
		assertThat(HistoryUtils.extractCommitDescriptorsFromRawBranchedStore(store)).hasToString("[master@1000]");
		ExternalAnalysisResultIndex index = new ExternalAnalysisResultIndex(open(store, 1000,
				ExternalAnalysisResultIndex.class));
		// Of A and B uploaded to "unit", B matches the exclude pattern and is gone.
		assertThat(index.getAllElementPaths("unit")).containsExactly("src/A.java");
		// Each path was uploaded with one results entry holding one findings list, so both
		// getFirst calls reach A's findings.
		List<IndexFinding> findings = index.getAnalysisResults("unit", List.of("src/A.java")).getFirst()
				.getByType(ExternalAnalysisResultFindings.class).getFirst().getData();
		// A had an FxCop and a PMD finding; only the category given to addCategory is dropped.
		assertThat(findings).extracting(IndexFinding::getCategoryName).containsExactly("PMD");
	}

	@Test
	void analysisResultsMinimizerDeletesPathLeftWithoutFindings(@TempDir Path directory) throws Exception {
		ExternalAnalysisResultsBackupMinimizer tool = new ExternalAnalysisResultsBackupMinimizer();
		// A third upload to "unit" holds only an FxCop finding for A.
		tool.setBackupFilename(writeBackup(directory,
				project -> uploadAnalysisResults(project, 3000, "unit", List.of("FxCop"), "src/A.java")));
		// Only the category filter is set here, so no partition or path is dropped by pattern.
		tool.addCategory("FxCop");
		tool.doRun();

		// Read at 3000, A resolves to the third upload, whose one finding is FxCop, while B still
		// resolves to its upload at 1000.
		ExternalAnalysisResultIndex index = new ExternalAnalysisResultIndex(open(readStore(directory,
				ExternalAnalysisResultIndex.INDEX_NAME), 3000, ExternalAnalysisResultIndex.class));
		// Dropping A's only finding leaves A with nothing, so the path itself is deleted and B,
		// which keeps its PMD finding, remains.
		assertThat(index.getAllElementPaths("unit")).containsExactly("src/B.java");
	}

	@Test
	void branchedStoreReverterDeletesLaterCommits(@TempDir Path directory) throws Exception {
		BranchedStoreReverter tool = new BranchedStoreReverter();
		tool.setBackupFilename(writeBackup(directory));
		tool.setStoreName(ExternalArchitectureUploadIndex.INDEX_NAME);
		// Commits after 1500 in the named store are deleted, here master@2000.
		tool.setEndTimestamp(1500);
		tool.doRun();

		assertThat(HistoryUtils.extractCommitDescriptorsFromRawBranchedStore(
				readStore(directory, ExternalArchitectureUploadIndex.INDEX_NAME))).hasToString("[master@1000]");
		// The analysis result store was not named, so both of its commits survive.
		assertThat(HistoryUtils.extractCommitDescriptorsFromRawBranchedStore(
				readStore(directory, ExternalAnalysisResultIndex.INDEX_NAME))).hasToString("[master@1000, master@2000]");
	}

	@Test
	void architectureMinimizerKeepsGivenChangedArchitectures(@TempDir Path directory) throws Exception {
		ExternalArchitectureUploadIndexMinimizer tool = new ExternalArchitectureUploadIndexMinimizer();
		tool.setBackupFilename(writeBackup(directory));
		// Only architecture a is kept; b, uploaded at 1000, is dropped.
		tool.addIncludedArchitecture("arch/a.architecture");
		tool.doRun();

		IStore store = readStore(directory, ExternalArchitectureUploadIndex.INDEX_NAME);
		// The first upload held a and b, and only the included a remains.
		assertThat(architectureUpload(store, 1000).getUniformPaths()).containsExactly("arch/a.architecture");
		// The second upload repeats a unchanged, so nothing of it is kept.
		assertThat(architectureUpload(store, 2000).getUniformPaths()).isEmpty();
	}

	@Test
	void architectureMinimizerKeepsDeletionOfBranch(@TempDir Path directory) throws Exception {
		ExternalArchitectureUploadIndexMinimizer tool = new ExternalArchitectureUploadIndexMinimizer();
		// Branch "feature" (which a hash map lists before "master") deletes b at 1500, branched from master@1000.
		tool.setBackupFilename(writeBackup(directory, project -> {
			// Writes at feature@1500 with master@1000 as the explicit parent, so the branch sees
			// master's first architecture upload.
			HistoryAccessOption feature = HistoryAccessOption.readHeadWriteTimestamp("feature", 1500);
			feature.setExplicitParentCommit("master", 1000);
			// The commit uploads no architecture and lists b as deleted.
			project.openProjectIndex(ExternalArchitectureUploadIndex.class, feature).setCommitInfo(
					new ArchitectureUploadInfo("alice", "delete", List.of(), List.of(), List.of("arch/b.architecture")));
		}));
		// No included architecture is set here; the test checks that the branch's deletion
		// survives anyway.
		tool.doRun();

		// open is fixed to master, so the feature branch is read by building its own history
		// option.
		IStore store = HistoryAccessOption.readTimestamp("feature", 1500).createStore(
				readStore(directory, ExternalArchitectureUploadIndex.INDEX_NAME),
				new SchemaEntry(ExternalArchitectureUploadIndex.class));
		assertThat(new ExternalArchitectureUploadIndex(store).getCommitInfo().getDeletedArchitectures())
				.containsExactly("arch/b.architecture");
	}

	/** Writes the backup described in the class comment with the {@link BackupWriter}; returns its path. */
	private static String writeBackup(Path directory) throws Exception {
		// The empty lambda adds no upload beyond the ones the class comment lists.
		return writeBackup(directory, project -> {
		});
	}

	/** Writes the backup described in the class comment, with the given further upload; returns its path. */
	private static String writeBackup(Path directory, IUpload furtherUpload) throws Exception {
		IStorageSystemProvider provider = new InMemoryStorageSystemProvider();
		IndexSchema globalSchema = new IndexSchema();
		// The global schema must know ProjectIndex before it is saved and the project index is
		// opened through IndexUtils.
		globalSchema.updateProjectEntry(ProjectIndex.class);
		globalSchema.save(provider.openStorageSystem(IndexUtils.GLOBAL_PARTITION));
		ProjectIndex.initializeAliasCache(new LocalMessageBroker());
		// The project id "p" is both the partition opened below and the prefix of the zip entries
		// readStore looks for.
		IndexUtils.openProjectIndex(provider).setProject(new ProjectInfo("p", "P", null, null, 0));

		// The partition's schema is saved before it is wrapped, so SchemaAwareStorageSystem can
		// open these three indexes by class.
		IndexSchema schema = new IndexSchema();
		schema.updateProjectEntry(MetaIndex.class);
		schema.updateProjectEntry(ExternalAnalysisResultIndex.class);
		schema.updateProjectEntry(ExternalArchitectureUploadIndex.class);
		IStorageSystem partition = provider.openStorageSystem("p");
		schema.save(partition);
		SchemaAwareStorageSystem project = new SchemaAwareStorageSystem(partition);
		// The MetaIndex holds the project configuration with name "P", id "p" and profile
		// "Default".
		project.openProjectIndex(MetaIndex.class, null).setValue(new ProjectConfiguration("P", "p", "Default"),
				ProjectConfiguration.class);
		uploadAnalysisResults(project, 1000, "unit", List.of("FxCop", "PMD"), "src/A.java", "src/B.java");
		uploadAnalysisResults(project, 2000, "coverage", List.of("FxCop", "PMD"), "src/A.java");
		uploadArchitectures(project, 1000, "arch/a.architecture", "arch/b.architecture");
		uploadArchitectures(project, 2000, "arch/a.architecture");
		// Runs after the standard uploads, so its commits build on theirs.
		furtherUpload.upload(project);

		Path backup = directory.resolve("backup.zip");
		// Includes all projects, so the project registered above is written.
		BackupExportStatus status = new BackupExportStatus(new BackupExportOptions().setIncludeAllProjects(true));
		try (OutputStream output = new FileOutputStream(backup.toFile())) {
			new BackupWriter(new BackupWritingParameters(status.getBackupExportOptions(), provider,
					new LocalLockProvider())).writeBackupZip(output, status);
		}
		// Fails the test here if writing failed, before any tool runs on a broken backup.
		assertThat(status.getStatus()).isEqualTo(EBackupStatus.SUCCESS);
		return backup.toString();
	}

	/** An upload into the project's storage. */
	private interface IUpload {

		/** Stores the upload in the project. */
		void upload(SchemaAwareStorageSystem project) throws Exception;
	}

	/** Uploads a finding of each given category for each path to the partition at master@timestamp. */
	private static void uploadAnalysisResults(SchemaAwareStorageSystem project, long timestamp, String partition,
			List<String> categories, String... paths) throws Exception {
		// Reads master's head and writes a new commit at the given timestamp.
		ExternalAnalysisResultIndex index = project.openProjectIndex(ExternalAnalysisResultIndex.class,
				HistoryAccessOption.readHeadWriteTimestamp("master", timestamp));
		PairList<String, ExternalAnalysisResults> results = new PairList<>();
		// For example, categories FxCop and PMD with paths A and B give two results, each holding
		// two findings.
		for (String path : paths) {
			List<IndexFinding> findings = new ArrayList<>();
			for (String category : categories) {
				// Each finding carries the same timestamp as its commit.
				findings.add(new IndexFinding(someDetachedFinding().withCategory(category).build(), timestamp));
			}
			results.add(path, new ExternalAnalysisResults(new ExternalAnalysisResultFindings(findings)));
		}
		index.setAnalysisResults(partition, results);
		CommitDescriptor commit = new CommitDescriptor("master", timestamp);
		// The commit info records a session for the same partition and commit, with an empty
		// delta.
		index.setCommitInfo(new ExternalAnalysisCommitInfo(commit,
				new ExternalAnalysisSessionInfo("session", commit, "alice", "upload", partition, false), KeyDelta.EMPTY));
	}

	/** Uploads an architecture for each path at master@timestamp. */
	private static void uploadArchitectures(SchemaAwareStorageSystem project, long timestamp, String... paths)
			throws Exception {
		List<String> architectures = new ArrayList<>();
		for (String path : paths) {
			// The content is minimal XML naming the path, for example "<architecture
			// name='arch/a.architecture'/>".
			architectures.add("<architecture name='" + path + "'/>");
		}
		// Stores the given paths with their contents and no deletions as one commit on master.
		project.openProjectIndex(ExternalArchitectureUploadIndex.class,
				HistoryAccessOption.readHeadWriteTimestamp("master", timestamp))
				.setCommitInfo(new ArchitectureUploadInfo("alice", "upload", List.of(paths), architectures, List.of()));
	}

	/** Reads the project's store of the given name from the backup the tool wrote (compressed values readable). */
	private static IStore readStore(Path directory, String storeName) throws Exception {
		InMemoryStore store = new InMemoryStore();
		try (ZipInputStream input = new ZipInputStream(new FileInputStream(directory.resolve("backup.zip-new.zip").toFile()))) {
			// Walks every zip entry; only the entry "p/" followed by the store name is imported.
			for (ZipEntry entry = input.getNextEntry(); entry != null; entry = input.getNextEntry()) {
				if (entry.getName().equals("p/" + storeName)) {
					// The zip stream reads only the current entry's bytes, so the import stops at
					// the end of that entry.
					StorageUtils.importStore(store, new DataInputStream(input));
				}
			}
		}
		// Wrapping makes compressed values readable as the indexes wrote them.
		return new CompressingStore(store);
	}

	/** Returns the architecture upload stored at master@timestamp. */
	private static ArchitectureUploadInfo architectureUpload(IStore store, long timestamp) throws Exception {
		return new ExternalArchitectureUploadIndex(open(store, timestamp, ExternalArchitectureUploadIndex.class))
				.getCommitInfo();
	}

	/** Opens the branched store at master@timestamp for the given index. */
	private static IStore open(IStore store, long timestamp, Class<?> indexClass) throws Exception {
		// Gives a view of the whole branched store as of that master commit, under the index's
		// schema entry.
		return HistoryAccessOption.readTimestamp("master", timestamp).createStore(store, new SchemaEntry(indexClass));
	}
}
