package com.melnevo.index.external.tools;

import com.melnevo.index.backup.BackupImportService;
import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResult;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.input.IntegrateImportedAnalysisResultsTrigger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.solmerio.engine.core.driver.runner.SolmeRioRunnableBase;
import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.run.RecordingStore;
import org.solmerio.engine.index.shared.HistoryEntry;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.util.HistoryUtils;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.options.AOption;
import org.joda.time.format.DateTimeFormat;

public class ExternalAnalysisResultsBackupMinimizer extends SolmeRioRunnableBase {

	/**
	 * Marks the result index as historized; used both to read the commit history and to create
	 * timestamped views on the input and output stores.
	 */
	private static final SchemaEntry EXTERNAL_ANALYSIS_RESULT_INDEX_SCHEMA = new SchemaEntry(
			ExternalAnalysisResultIndex.class, EStorageOption.HISTORIZED);

	private boolean listOnly = false;

	private final Set<Long> ignoredTimestamps = new HashSet<>();

	private final Set<String> ignoredPartitions = new HashSet<>();

	/**
	 * Zero and Long.MAX_VALUE mean "no bound" and also serve as the "not yet set" markers for the
	 * once-only checks in the setters.
	 */
	private long startTimestamp = 0;

	private long endTimestamp = Long.MAX_VALUE;

	private String filename;

	@Override
	protected void doRun() {
		exitIfFalse(filename != null, "Must provide name of backup file!");

		File inputFile = new File(filename);
		exitIfFalse(inputFile.canRead() && inputFile.isFile(), "Input file does not exist or is not a readable file!");

		// ensureVersion reads from its own stream, so the main pass below still starts at the
		// first entry.
		ensureVersion(inputFile);

		ZipOutputStream zos = null;
		try {
			if (!listOnly) {
				// For "backup.zip" the output is "backup.zip-new.zip", next to the input.
				zos = new ZipOutputStream(new FileOutputStream(new File(filename + "-new.zip")));
			}

			try (ZipInputStream zis = new ZipInputStream(new FileInputStream(inputFile))) {
				processZip(zis, zos);
			}

		} catch (IOException e) {
			exitWithMessage("Failed to read or write ZIP file: " + e.getMessage());
		} finally {
			FileSystemUtils.close(zos);
		}
	}

	/** Ensures that the backup version matches the current version. */
	private static void ensureVersion(File inputFile) {
		// Opens a second stream, independent of the one used by processZip.
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(inputFile))) {
			EStorageSystemVersion version = BackupImportService.extractVersionEntry(zis);
			exitIfFalse(version == EStorageSystemVersion.CURRENT_VERSION,
					"The version of the backup file does not match the version of this Melnevo instance. Please use Melnevo import to convert the backup first!");
		} catch (IOException e) {
			exitWithMessage("Failed to read ZIP file: " + e.getMessage());
		} catch (InternalServiceException e) {
			exitWithMessage("Could not find version entry in backup ZIP: " + e.getMessage());
		}
	}

	/** Processes the ZIP file. */
	private void processZip(ZipInputStream zis, ZipOutputStream zos) throws IOException {
		ZipEntry entry;
		// ZipOutputStream needs putNextEntry before any data is written, so the header of each
		// entry is written before its content is copied or rebuilt.
		while ((entry = zis.getNextEntry()) != null) {
			if (zos != null) {
				// The entry header is copied as it is, except for the matching store entries whose
				// content is rewritten; these get a fresh header without size and checksum. Each entry
				// is written out under its original name.
				ZipEntry outEntry = entry;
				if (entry.getName().endsWith("/external-analysis-results")) {
					outEntry = new ZipEntry(entry.getName());
				}
				zos.putNextEntry(outEntry);
			}

			String entryName = entry.getName();
			if (entryName.endsWith("/external-analysis-results")) {
				// The whole store is imported into memory so its history can be queried by
				// timestamp.
				InMemoryStore store = new InMemoryStore();
				try {
					System.out.println("Reading " + entryName);
					// zis returns only the bytes of the current entry, so the import stops at the
					// end of this store.
					StorageUtils.importStore(store, new DataInputStream(zis));
					// The rebuilt store is written into the output entry opened above; in list
					// mode zos is null and commits are only printed.
					processExternalAnalysisResultsStore(store, zos);
				} catch (StorageException e) {
					exitWithMessage("Failed to read store " + entryName + ": " + e.getMessage());
				}
			} else {
				if (zos != null) {
					FileSystemUtils.copy(zis, zos);
				}
			}
		}
	}

	/** Process the external analysis result index store. */
	private void processExternalAnalysisResultsStore(InMemoryStore store, ZipOutputStream zos)
			throws StorageException, IOException {
		CompressingStore compressedInputStore = new CompressingStore(store);
		// Reads the full history of the commit record over the range 0 to Long.MAX_VALUE;
		// copyCommit replays the kept entries in the order returned here.
		List<HistoryEntry<ExternalAnalysisCommitInfo>> commits = HistoryUtils.getEntryHistory(
				"#-#commit#-#", ExternalAnalysisCommitInfo.class, 0, Long.MAX_VALUE,
				compressedInputStore, EXTERNAL_ANALYSIS_RESULT_INDEX_SCHEMA);

		// The output store starts empty, so skipped commits leave no trace and each copied commit
		// is compared with the output's state as built so far.
		InMemoryStore outputStore = new InMemoryStore();
		CompressingStore compressedOutputStore = new CompressingStore(outputStore);

		int count = 0;
		for (HistoryEntry<ExternalAnalysisCommitInfo> entry : commits) {
			// The counter also counts skipped commits, e.g. "Commit 3 of 10" even when commits 1
			// and 2 were filtered out.
			System.out.println("  Commit " + ++count + " of " + commits.size());
			ExternalAnalysisCommitInfo commit = entry.getValue();

			if (!isIncluded(commit)) {
				continue;
			}

			printlnCommit("in:  ", commit);
			if (zos != null) {
				printlnCommit("out: ", copyCommit(commit, compressedInputStore, compressedOutputStore));
			}
		}
		if (zos != null) {
			// dos is flushed but not closed, because closing it would close zos and end the whole
			// output ZIP; an empty store is still exported when no commit was kept.
			DataOutputStream dos = new DataOutputStream(zos);
			StorageUtils.exportStore(outputStore, dos);
			dos.flush();
		}
	}

	/**
	 * Copies a commit from the input store to the output store. This includes all
	 * element information.
	 */
	private static ExternalAnalysisCommitInfo copyCommit(ExternalAnalysisCommitInfo commit,
			CompressingStore compressedInputStore, CompressingStore compressedOutputStore) throws StorageException {
		String partition = commit.getPartition();
		// This view shows the input index as it was at the commit's timestamp.
		IStore historizedInputView = HistoryAccessOption.readTimestamp(commit.getTimestamp())
				.createStore(compressedInputStore, EXTERNAL_ANALYSIS_RESULT_INDEX_SCHEMA);
		ExternalAnalysisResultIndex inputIndex = new ExternalAnalysisResultIndex(historizedInputView);

		List<String> allPaths = inputIndex.getAllElementPaths(partition);
		// elementResults lines up with allPaths by index; the loop below pairs them on that basis.
		List<ExternalAnalysisResult> elementResults = inputIndex.getElementResults(partition, allPaths);

		// Reads the latest state of the output store and writes new values at the commit's
		// original timestamp.
		IStore historizedOutputView = HistoryAccessOption.readHeadWriteTimestamp(commit.getTimestamp())
				.createStore(compressedOutputStore, EXTERNAL_ANALYSIS_RESULT_INDEX_SCHEMA);
		// The RecordingStore records the writes made through resultIndex, so obtainDelta can
		// return the changes this copy made.
		RecordingStore recordingStore = new RecordingStore(historizedOutputView, null);
		ExternalAnalysisResultIndex resultIndex = new ExternalAnalysisResultIndex(recordingStore);

		// remove paths that previously existed in partition but shall not be copied to
		// the output store
		Set<String> removePaths = new HashSet<>(resultIndex.getAllElementPaths(partition));
		removePaths.removeAll(allPaths);
		resultIndex.removeElementResults(partition, new ArrayList<>(removePaths));

		PairList<String, ExternalAnalysisResult> pathToResultValues = new PairList<>();
		for (int i = 0; i < allPaths.size(); i++) {
			pathToResultValues.add(allPaths.get(i), processElementResult(elementResults.get(i)));
		}
		resultIndex.setElementResults(partition, pathToResultValues);

		// Builds a copy of the commit whose file delta is the recorded one, with the partition
		// prefix removed from its keys.
		ExternalAnalysisCommitInfo outputCommit = new ExternalAnalysisCommitInfo(commit,
				IntegrateImportedAnalysisResultsTrigger.stripPartitionPrefix(recordingStore.obtainDelta(),
						commit.getPartition()));
		// Commit info and partition are written after obtainDelta, so the delta covers only the
		// element changes above.
		resultIndex.setCommitInfo(outputCommit);
		resultIndex.addPartition(partition);
		return outputCommit;
	}

	/** Strip timestamps from element result. */
	private static ExternalAnalysisResult processElementResult(ExternalAnalysisResult externalAnalysisResult) {
		for (IndexFinding finding : externalAnalysisResult.getFindings()) {
			finding.setAnalysisTimestamp(1L);
		}
		return externalAnalysisResult;
	}

	/** Prints the commit. */
	private static void printlnCommit(String prefix, ExternalAnalysisCommitInfo commit) {
		// Prints the raw and formatted timestamp, the partition and the counts of added or changed
		// and deleted keys, e.g. "in:  <ts> (<date>): p, +3, -1".
		System.out.println("    " + prefix + commit.getTimestamp() + " ("
				+ DateTimeFormat.fullDateTime().print(commit.getTimestamp()) + "): " + commit.getPartition() + ", +"
				+ commit.getFileDelta().getAddedOrChangedKeys().size() + ", -"
				+ commit.getFileDelta().getDeletedKeys().size());
	}

	/** Checks whether a commit should be included in the output ZIP. */
	private boolean isIncluded(ExternalAnalysisCommitInfo commit) {
		// An ignored partition excludes the commit whatever its timestamp.
		if (ignoredPartitions.contains(commit.getPartition())) {
			return false;
		}

		long timestamp = commit.getTimestamp();
		// Both bounds are inclusive: with start 100 and end 200, timestamps 100 and 200 are kept
		// and 201 is dropped.
		return timestamp >= startTimestamp &&
				timestamp <= endTimestamp &&
				!ignoredTimestamps.contains(timestamp);
	}

	@AOption(shortName = 'l', longName = "list", description = "Only list the contents of the ZIP.")
	public void setList() {
		this.listOnly = true;
	}

	@AOption(shortName = 's', longName = "start", description = "The timestamp to start from.")
	public void setStartTimestamp(long timestamp) {
		// Each of start, end and file may be given only once; ignored timestamps and partitions
		// may be given repeatedly.
		exitIfFalse(this.startTimestamp == 0, "May only set start timestamp once!");
		this.startTimestamp = timestamp;
	}

	@AOption(shortName = 'e', longName = "end", description = "The timestamp to end with.")
	public void setEndTimestamp(long timestamp) {
		exitIfFalse(this.endTimestamp == Long.MAX_VALUE, "May only set end timestamp once!");
		this.endTimestamp = timestamp;
	}

	@AOption(shortName = 'i', longName = "ignore", description = "Adds a timestamp to be ignored.")
	public void addIgnoredTimestamp(long timestamp) {
		this.ignoredTimestamps.add(timestamp);
	}

	@AOption(shortName = 'p', longName = "partition", description = "Adds a partition to be ignored.")
	public void addIgnoredPartition(String partition) {
		this.ignoredPartitions.add(partition);
	}

	@AOption(shortName = 'f', longName = "file", description = "Set the name of the file to work with.")
	public void setBackupFile(String filename) {
		exitIfFalse(this.filename == null, "May only set filename once!");
		this.filename = filename;
	}

	/** Exit iff the condition is false. */
	private static void exitIfFalse(boolean condition, String message) {
		if (!condition) {
			exitWithMessage(message);
		}
	}

	/** Exit the application with printing the given message. */
	private static void exitWithMessage(String message) {
		System.err.println(message);
		// Every failure path in this tool ends here with exit code 1.
		System.exit(1);
	}
}
