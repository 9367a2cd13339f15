package com.melnevo.index.external.input;

import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;
import com.melnevo.index.external.tools.ExternalAnalysisResultsIndexModifier;
import com.melnevo.index.external.update.ExternalAnalysisResultsChangeRetriever;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.report.ReportParserFactory;
import com.melnevo.index.report.parser.IPathPrefixedReportParser;
import com.melnevo.index.report.parser.IReportParser;
import com.melnevo.index.report.parser.ReportParserException;
import com.melnevo.index.simulink.content.SimulinkFileSynchronizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.StatementPathElement;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.analysis.IndexFindingUtils;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.CommitResolver;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.run.RecordingStore;
import org.solmerio.engine.index.run.SchedulerCommunicator;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.index.shared.ExternalDependencyInfo;
import org.solmerio.engine.index.shared.ExternalProcessConstants;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoMetricSchemaChange;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoProcessStepInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoReport;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoTestExecution;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResult;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultLineCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResults;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestArtifactUtils;
import org.solmerio.engine.sourcecode.coverage.TestCoverageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CaseInsensitiveStringSet;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Integrates external analysis results which were previously imported, into the single values of the respective
 * elements, such that they are accessible via the project API.
 */
public class IntegrateImportedAnalysisResultsTrigger extends PrivilegedTriggerBase {

	/** The offset between two consecutive uploads at the same commit. */
	private static final int UPLOAD_TO_OTHER_UPLOAD_OFFSET = 1;

	public static final int MAX_BATCH_SIZE = 200;

	private static final int REPORT_BLOW_UP = 100;

	/** The index of import sessions. */
	private ExternalAnalysisImportSessionIndex sessionIndex;

	/** The text blob index to retrieve and adjust created locations. */
	private TokenElementIndex contentIndex;

	/** The binary content index. */
	private BinaryElementIndex binaryElementIndex;

	/** The Simulink model info index. */
	private SimulinkModelInfoIndex simulinkModelInfoIndex;

	/** The metric directory index. */
	private MetricDirectoryIndex metricsDirectoryIndex;

	/** The path lookup index, used to adjust paths. */
	private PathLookupIndex pathLookupIndex;

	/** The type index to resolve ambiguous locations. */
	private TypeIndex typeIndex;

	/** The external findings group description index. */
	private ExternalFindingsGroupDescriptionIndex externalFindingsGroupDescriptionIndex;

	/** All paths available in the main index. */
	private final Set<String> knownUniformPaths = new HashSet<>();
	/** All paths available in the main index, compared case-insensitively. */
	private final CaseInsensitiveStringSet caseInsensitiveUniformPaths = new CaseInsensitiveStringSet();

	/** The index of external analysis results. */
	private ExternalAnalysisResultIndex resultIndex;

	/** A store that records which keys have been modified in the {@link #resultIndex}. */
	private RecordingStore resultRecorder;

	/** Paths with updated values. */
	private final Set<String> writtenPaths = new HashSet<>();

	/** Messages to submit with the job status. */
	private final List<String> messages = new ArrayList<>();

	@Override
	public void execute() throws StorageException {
		// A non-recording storage system is used here only to read session and status data.
		SchemaAwareStorageSystem projectStorageSystem = IndexUtils.openProjectStorageSystem(rootStorageSystemProvider,
				jobDescriptor.getProjectName(), new CommitResolver(), /* recording */ false);
		ExternalAnalysisStatusIndex statusIndex = projectStorageSystem.openProjectIndex(
				ExternalAnalysisStatusIndex.class, null);
		sessionIndex = projectStorageSystem.openProjectIndex(ExternalAnalysisImportSessionIndex.class, null);

		ExternalAnalysisSessionInfo session = getSession();
		// The write commit is chosen before any modification starts, and the same commit is used
		// for the status on success and on failure.
		CommitDescriptor plainWriteCommit = createUploadCommit(session, projectStorageSystem);
		getLogger().info("Using write commit: " + plainWriteCommit);
		try {
			// We're modifying the store directly, but not through an index. The #prepareForAddition call below
			// signals to the engine that the store is being modified.
			IStorageSystem rawProjectStorageSystem = rootStorageSystemProvider.openStorageSystem(
					jobDescriptor.getProjectName());
			ExternalAnalysisResultsIndexModifier modifier = new ExternalAnalysisResultsIndexModifier(
					rawProjectStorageSystem, InMemoryStore::new);
			// This returns the artificial write commit that all results are written to. The plain
			// commit is used only for reading the indexes and for the status.
			ExternalAnalysisResultsIndexModifier.AdditionInfo additionInfo = modifier.prepareForAddition(plainWriteCommit);

			SchemaAwareStorageSystem globalStorageSystem = IndexUtils.getGlobalPartition(rootStorageSystemProvider);
			// Indexes are opened on the modifier's storage system, so writes go through the
			// modifier rather than directly to the project store.
			createIndexes(modifier.getModificationStorageSystem(), globalStorageSystem, plainWriteCommit,
					additionInfo.getArtificialWriteCommit());

			// Only one thread of this can run at a time as all threads share the same storage system in the
			// modifier.
			synchronized (ExternalAnalysisImportSessionIndex.class) {
				// The session is deleted whether or not processing succeeds, so a failed session
				// is not left behind to be picked up again.
				try {
					processSession(session, additionInfo.getArtificialWriteCommit());
				} finally {
					// Once the results processing has happened, the session can be deleted from the import session
					// index.
					sessionIndex.deleteSession(session.getSessionId());
				}
			}

			// Addition is completed only after the synchronized processing has finished.
			modifier.completeAddition(additionInfo);
			// In case no rollback job was scheduled, invoke the retriever here to ensure the modification
			// will eventually be considered by the external analysis results change listener.
			if (!modifier.scheduleRollbackIfNeeded(jobDescriptor.getProjectName(), messageBroker)) {
				// Only runs when no rollback was scheduled.
				scheduleExternalAnalysisResultsChangeRetriever();
			}
			// update the status to stored
			storeProcessingStatus(/* success */true, session, plainWriteCommit, statusIndex);
		} catch (Throwable t) {
			// The failure message is recorded and the status stored before the exception is
			// rethrown. The throw keeps the job failing after the status has been written.
			messages.add("Fatal: " + t.getMessage());
			// update the status with the failure
			storeProcessingStatus(/* success */false, session, plainWriteCommit, statusIndex);
			throw t;
		}
	}

	/**
	 * Stores the collected messages together with the information about whether the whole processing step was
	 * successful.
	 */
	private void storeProcessingStatus(boolean success, ExternalAnalysisSessionInfo session,
			CommitDescriptor actualCommit, ExternalAnalysisStatusIndex statusIndex) throws StorageException {
		// The status is looked up at the session's commit, not at the write commit. If the two
		// differ, the old entry is removed and the status is re-keyed to the actual commit before
		// it is stored again.
		ExternalAnalysisStatusInfo status = statusIndex.getStatus(session.getCommit());

		// either create a new status info or adjust an existing one to the actual commit
		if (status == null) {
			// The new status is created at the actual commit, so no re-keying is needed for it.
			status = new ExternalAnalysisStatusInfo(actualCommit, /* processingAtTime */ true);
		} else if (!session.getCommit().equals(actualCommit)) {
			statusIndex.removeStatus(status);
			status.setCommit(actualCommit);
		}

		ExternalAnalysisProcessingStepInfo step = new ExternalAnalysisProcessingStepInfo(EExternalAnalysisProcessingStatus.STORED,
				success);
		step.addMessages(this.messages);
		status.addProcessingStep(step);
		statusIndex.updateStatus(status);
	}

	/**
	 * Determines and returns the commit for the external analysis results.
	 */
	private CommitDescriptor createUploadCommit(ExternalAnalysisSessionInfo session,
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class,
				null);

		CommitDescriptor uploadCommit = jobDescriptor.getSchedulingCommit();

		// move the upload behind the last actual commit if requested
		long timeOffset = 0;
		if (session.shouldMoveUploadToLastCommit()) {
			uploadCommit = commitDescriptorIndex.getFirstActualCommitBeforeOrAt(uploadCommit, 0)
					.orElse(uploadCommit);
			// Uploads that have been moved onto the last actual commit start 20 ms after it, not
			// at the commit itself.
			timeOffset = 20;
		}
		// an upload already exists at this commit, so start with an offset
		if (hasUploadAtCommit(projectStorageSystem, uploadCommit)) {
			// This replaces any offset set above, so a moved upload that collides starts at +1
			// instead of +20.
			timeOffset = 1;
		}
		// find the next timestamp where there is no upload
		CommitDescriptor result;
		// The loop body always runs at least once, and each pass moves one millisecond further.
		// The first free timestamp at or after the start offset is returned.
		do {
			result = new CommitDescriptor(uploadCommit.getBranchName(),
					uploadCommit.getTimestamp() + timeOffset);
			// The offset is incremented after building the candidate, so the next pass tests the
			// following millisecond.
			timeOffset += 1L;
		} while (hasUploadAtCommit(projectStorageSystem, result));
		return result;
	}

	/** Checks if an external analysis result exists for the given commit descriptor */
	private static boolean hasUploadAtCommit(SchemaAwareStorageSystem projectStorageSystem, CommitDescriptor uploadCommit) throws StorageException {
		HistoryAccessOption historyAccess = HistoryAccessOption.readTimestamp(uploadCommit.getBranchName(),
				uploadCommit.getTimestamp());
		ExternalAnalysisResultIndex externalAnalysisIndex = projectStorageSystem.openProjectIndex(
				ExternalAnalysisResultIndex.class, historyAccess);
		ExternalAnalysisCommitInfo commitInfo = externalAnalysisIndex.getCommitInfo();
		// The index is read at that timestamp, so it can return the commit info of an earlier
		// upload. Only an exact timestamp match counts as an existing upload.
		return commitInfo != null && uploadCommit.getTimestamp() == commitInfo.getTimestamp();
	}

	/**
	 * Loads all import info elements in this session and aggregates the respective findings per uniform path.
	 */
	private void processSession(ExternalAnalysisSessionInfo session, CommitDescriptor artificialWriteCommit) throws StorageException {
		// Get all paths of elements to update for this session
		List<String> reportPaths = sessionIndex.getUniformPathsInSession(session);
		int batchSize = getBatchSizeForSession(session);
		// Paths are processed in slices of batchSize; the last slice may be shorter than the
		// others.
		for (int start = 0; start < reportPaths.size(); start += batchSize) {
			List<String> pathChunk = reportPaths.subList(start, Math.min(start + batchSize, reportPaths.size()));
			importForPaths(session, pathChunk);
		}
		// This runs after all batches, because writtenPaths is only complete once every batch has
		// finished. Results from an earlier upload in this partition that this session did not
		// rewrite are dropped here.
		deleteNonUpdatedKeys(session);
		// The recorder's delta covers every key written or deleted through resultIndex in this
		// run. Partition prefixes are stripped so that the commit info lists plain element paths.
		resultIndex.setCommitInfo(new ExternalAnalysisCommitInfo(artificialWriteCommit, session,
				stripPartitionPrefix(resultRecorder.obtainDelta(), session)));
	}

	/**
	 * Determines the batch size for the given session to limit the hit on memory. However it has to be at least 1 to
	 * make sure that we make progress for sessions but should at most be {@link #MAX_BATCH_SIZE}.
	 */
	private static int getBatchSizeForSession(ExternalAnalysisSessionInfo session) {
		// can happen if no report paths are in this session
		if (session.getMaxReportSize() <= 0) {
			// With no report size known, the largest allowed batch is used.
			return MAX_BATCH_SIZE;
		}
		// The needed memory is estimated from the max report size in MB times a blow up factor, and the batch size
		// is how often it fits into 2048.
		long neededMemory = session.getMaxReportSize() / (1024 * 1024) * REPORT_BLOW_UP;
		// Worked example: a 10 MB largest report gives 10 * 100 = 1000, and 2048 / 1000 = 2, so
		// two paths are processed per batch. Anything above about 20 MB gives 0 here, which the
		// clamp below turns into 1; a report below 1 MB gives 2048, capped at MAX_BATCH_SIZE.
		int batchSize = (int) (2048 / Math.max(neededMemory, 1));
		// The batch size is clamped to the range 1 to MAX_BATCH_SIZE, so every batch makes
		// progress and no batch goes over the cap.
		return Math.max(Math.min(MAX_BATCH_SIZE, batchSize), 1);
	}

	/** Schedules a job for the {@link ExternalAnalysisResultsChangeRetriever} */
	private void scheduleExternalAnalysisResultsChangeRetriever() {
		SchedulerCommunicator.scheduleExternallyStartedTrigger(messageBroker, jobDescriptor.getProjectName(),
				ExternalAnalysisResultsChangeRetriever.class.getSimpleName());
	}

	/**
	 * Strips the partition prefix from the given delta's keys. Returns a new delta whose keys do not have the prefix.
	 */
	private static KeyDelta stripPartitionPrefix(KeyDelta delta, ExternalAnalysisSessionInfo session) {
		String partition = session.getPartition();
		return stripPartitionPrefix(delta, partition);
	}

	/**
	 * Strips the partition prefix from the given delta's keys. Returns a new delta whose keys do not have the prefix.
	 */
	public static KeyDelta stripPartitionPrefix(KeyDelta delta, String partition) {
		String prefix = ExternalAnalysisResultIndex.makePathKey(partition, "");
		return new KeyDelta(stripPrefix(delta.getAddedOrChangedKeysAsStrings(), prefix),
				stripPrefix(delta.getDeletedKeysAsStrings(), prefix));
	}

	/**
	 * Removes the prefix from each element in the list. Returns a new list.
	 */
	private static Collection<StorageKey> stripPrefix(List<String> keys, String prefix) {
		return CollectionUtils.map(keys, key -> new StorageKey(StringUtils.stripPrefix(key, prefix)));
	}

	/**
	 * Creates the indexes that are needed for processing the imported results.
	 * 
	 * @param plainWriteCommit
	 *            the commit <em>unnormalized</em> by {@link CommitResolver}.
	 * @param artificialWriteCommit
	 *            an artificial commit to write the imported analysis results for.
	 */
	private void createIndexes(SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem, CommitDescriptor plainWriteCommit, ParentedCommitDescriptor artificialWriteCommit)
			throws StorageException {

		// the project storage system gets wrapped in a CommitResolvingStorageSystem so that dates are resolved to
		// the correct commit.
		projectStorageSystem = new CommitResolvingStorageSystem(projectStorageSystem, new CommitResolver());

		// open the indexes read only at the write commit
		HistoryAccessOption historyAccess = HistoryAccessOption.readTimestamp(plainWriteCommit.getBranchName(),
				plainWriteCommit.getTimestamp());
		contentIndex = projectStorageSystem.openProjectIndex(TokenElementIndex.class, "content", historyAccess);
		binaryElementIndex = projectStorageSystem.openProjectIndex(BinaryElementIndex.class, historyAccess);
		simulinkModelInfoIndex = projectStorageSystem.openProjectIndex(SimulinkModelInfoIndex.class, historyAccess);
		knownUniformPaths.addAll(contentIndex.getAllKeys());
		caseInsensitiveUniformPaths.addAll(knownUniformPaths);

		// these indexes are not modified, they are only used to lookup stuff
		pathLookupIndex = projectStorageSystem.openProjectIndex(PathLookupIndex.class,
				historyAccess);
		typeIndex = projectStorageSystem.openProjectIndex(TypeIndex.class, historyAccess);
		externalFindingsGroupDescriptionIndex = globalStorageSystem.openGlobalIndex(
				ExternalFindingsGroupDescriptionIndex.class, null);

		metricsDirectoryIndex = projectStorageSystem.openProjectIndex(MetricDirectoryIndex.class,
				"metrics-dir", historyAccess);
		createResultIndex(projectStorageSystem, artificialWriteCommit);
	}

	/**
	 * Creates the {@link #resultIndex} so that changes to it are recorded in {@link #resultRecorder}.
	 */
	private void createResultIndex(SchemaAwareStorageSystem projectStorageSystem,
			ParentedCommitDescriptor artificialWriteCommit) throws StorageException {
		// The decorator only affects stores opened while it is set. Only the result index gets
		// wrapped, which is why it is reset right after the index is opened.
		projectStorageSystem.getSchema().setDecorator(store -> {
			resultRecorder = new RecordingStore(store);
			return resultRecorder;
		});

		// The index reads at head and writes at the artificial commit's timestamp.
		HistoryAccessOption historyAccess = HistoryAccessOption.readHeadWriteTimestamp(
				artificialWriteCommit.getBranchName(), artificialWriteCommit.getTimestamp());
		CommitDescriptor parentCommit = artificialWriteCommit.getFirstParentCommit();
		if (parentCommit != null) {
			// Reads then resolve through the artificial commit's parent instead of being inferred
			// from the branch.
			historyAccess.setExplicitParentCommit(parentCommit.getBranchName(), parentCommit.getTimestamp());
		}

		resultIndex = projectStorageSystem.openProjectIndex(ExternalAnalysisResultIndex.class, historyAccess);

		// The decorator is cleared so that indexes opened later are not recorded and do not
		// replace resultRecorder.
		projectStorageSystem.getSchema().setDecorator(null);
	}

	/** Returns the {@link ExternalAnalysisSessionInfo} based on the scheduling commit. */
	private ExternalAnalysisSessionInfo getSession() throws StorageException {
		CommitDescriptor schedulingCommit = jobDescriptor.getSchedulingCommit();
		String sessionId = sessionIndex.getSessionIdByCommit(schedulingCommit);

		CCSMAssert.isNotNull(sessionId, "Could not find session ID for commit " + schedulingCommit);
		ExternalAnalysisSessionInfo session = sessionIndex.getSessionInfo(sessionId).orElseThrow(
				() -> new AssertionError("Could not find session for id " + sessionId));
		CCSMAssert.isTrue(!session.isOpen(), "Session " + sessionId + " not committed!");
		return session;
	}

	/** Loads, merges and adjusts the information for the given paths and stores the results. */
	private void importForPaths(ExternalAnalysisSessionInfo session,
			List<String> uniformPaths) throws StorageException {

		// map from corrected paths to original paths
		Map<String, String> originalPathsMap = CollectionUtils.zipAsMap(correctPaths(uniformPaths), uniformPaths);
		Set<String> correctedReportPaths = CollectionUtils.filterToSet(originalPathsMap.keySet(),
				ExternalAnalysisImportInfoReport::isRawReportPath);

		// Parsing the reports also stores their parsed infos in the session index, so the
		// getImportInfos call below can load infos for the paths found in the reports.
		List<String> plainFilePathsFromReports = extractPathsFromReports(session, originalPathsMap,
				correctedReportPaths);

		// add corrected and original paths for the extracted plain file paths
		originalPathsMap.putAll(
				CollectionUtils.zipAsMap(correctPaths(plainFilePathsFromReports), plainFilePathsFromReports));

		// remove any report paths that were part of the original uniform paths
		correctedReportPaths.forEach(originalPathsMap::remove);

		// load all paths
		List<String> plainFileCorrectedPaths = CollectionUtils.filter(originalPathsMap.keySet(),
				path -> !ExternalAnalysisImportInfoReport.isRawReportPath(path));
		// Every corrected path collected so far is appended again, so non-report paths appear
		// twice in this list. Import infos and content elements are fetched for both copies and
		// matched up by position, which is why the loop below indexes both lists with the same i.
		plainFileCorrectedPaths.addAll(originalPathsMap.keySet());
		Map<String, ExternalAnalysisImportInfos> importInfosByPath = sessionIndex.getImportInfos(session,
				CollectionUtils.map(plainFileCorrectedPaths, originalPathsMap::get));
		List<TokenElementInfo> contentElements = contentIndex.getValues(plainFileCorrectedPaths);

		PairList<String, ExternalAnalysisResults> resultValues = new PairList<>();
		// Position i in this list matches position i in contentElements; the loop relies on
		// getValues returning one entry per requested key, in order, with null for a path that is
		// not in the content index.
		for (int i = 0; i < plainFileCorrectedPaths.size(); i++) {
			String correctedPlainFilePath = plainFileCorrectedPaths.get(i);
			TokenElementInfo contentElement = contentElements.get(i);
			ExternalAnalysisImportInfos importInfos = importInfosByPath.get(
					originalPathsMap.get(correctedPlainFilePath));
			// Each path to be processed must have import infos in the session; a missing entry
			// fails the whole job.
			CCSMAssert.isNotNull(importInfos, "No import info found for " + correctedPlainFilePath);

			ExternalAnalysisResults results = createExternalAnalysisResult(correctedPlainFilePath,
					importInfos, contentElement);
			// Empty results are not written, and the path stays out of writtenPaths, so
			// deleteNonUpdatedKeys removes any old value stored for it.
			if (!results.isEmpty()) {
				writtenPaths.add(correctedPlainFilePath);
				resultValues.add(correctedPlainFilePath, results);
			}
		}
		resultIndex.setAnalysisResults(session.getPartition(), resultValues);
	}

	/**
	 * This method handles import infos of external processes, which are represented as reports. It parses these
	 * reports into raw import info data, stores that in the session index and returns the paths contained in the
	 * reports.
	 */
	private List<String> extractPathsFromReports(ExternalAnalysisSessionInfo session,
			Map<String, String> originalPathsMap, Set<String> correctedUnprocessedReportPaths) throws StorageException, AssertionError {
		Map<String, ExternalAnalysisImportInfos> importInfosByPath = sessionIndex.getImportInfos(session,
				CollectionUtils.map(correctedUnprocessedReportPaths, originalPathsMap::get));

		// list of import infos that need to be adjusted
		List<ExternalAnalysisImportInfos> unprocessedReportInfos = new ArrayList<>();
		List<String> plainFilePathsFromReports = new ArrayList<>();
		for (String correctedPath : correctedUnprocessedReportPaths) {
			ExternalAnalysisImportInfos importInfos = importInfosByPath.get(originalPathsMap.get(correctedPath));
			// Each report path must have import infos; a missing entry fails the whole job.
			CCSMAssert.isNotNull(importInfos, "No import info found for " + correctedPath);

			for (ExternalAnalysisImportInfoReport rawReportInfo : importInfos.filterByType(
					ExternalAnalysisImportInfoReport.class)) {
				ExternalAnalysisImportInfos parsedReportInfos = parseReport(rawReportInfo);
				unprocessedReportInfos.add(parsedReportInfos);
				plainFilePathsFromReports.addAll(parsedReportInfos.getContainedPaths());
			}
		}
		// store the parsed report infos to the session index
		sessionIndex.insertImportInfos(session,
				unprocessedReportInfos);
		return plainFilePathsFromReports;
	}

	/**
	 * Creates the relevant result for the given given parameters. This distinguishes between file and architecture
	 * metrics.
	 */
	private ExternalAnalysisResults createExternalAnalysisResult(String uniformPath,
			ExternalAnalysisImportInfos importInfos, TokenElementInfo contentElement) throws StorageException {
		ExternalAnalysisResults results = new ExternalAnalysisResults();
		for (ExternalAnalysisImportInfo<?> importInfo : importInfos) {
			createExternalAnalysisResult(uniformPath, importInfo, contentElement).ifPresent(results::addResult);
		}
		results.mergeResultsOfType(ExternalAnalysisResultLineCoverage.class,
				ExternalAnalysisResultLineCoverage::mergeCoverage);
		return results;
	}

	/**
	 * Parse the given raw report info into a {@link ExternalAnalysisImportInfos} instance.
	 */
	private ExternalAnalysisImportInfos parseReport(ExternalAnalysisImportInfoReport rawReportInfo) throws StorageException {
		ExternalAnalysisImportInfos infos = new ExternalAnalysisImportInfos();

		IReportParser reportParser = createReportParser(rawReportInfo);
		for (String report : rawReportInfo.getData()) {
			try {
				reportParser.parse(report);
				infos.addAll(reportParser.getInfos());
			} catch (ReportParserException e) {
				// One bad report fails the whole session rather than being skipped.
				throw new StorageException("Could not parse report", e);
			}
		}
		return infos;
	}

	/**
	 * Creates a parser that transforms the report of the given import info into coverage and finding data.
	 */
	private IReportParser createReportParser(
			ExternalAnalysisImportInfoReport importInfo) {
		// The format name is matched without regard to case.
		EReportFormat reportFormat = EnumUtils.valueOfIgnoreCase(EReportFormat.class,
				importInfo.getReportFormat());
		IReportParser reportParser = ReportParserFactory.createParser(reportFormat);

		reportParser.init(getLogger(), contentIndex, binaryElementIndex, pathLookupIndex, typeIndex,
				externalFindingsGroupDescriptionIndex);

		if (reportParser instanceof IPathPrefixedReportParser) {
			String pathPrefix = importInfo.getPathPrefix();
			// A prefix is set only when it is non-empty; otherwise the parser keeps its default.
			if (!StringUtils.isEmpty(pathPrefix)) {
				((IPathPrefixedReportParser) reportParser).setPathPrefix(Optional.of(pathPrefix));
			}
		}

		return reportParser;
	}

	/** Corrects the paths for splitting them into external analysis results */
	private List<String> correctPaths(List<String> uniformPaths) {
		List<String> correctedPaths = new ArrayList<>();
		for (String path : CollectionUtils.map(uniformPaths, this::correctCasing)) {
			// Test artifacts, process paths and raw report paths keep their casing-corrected form;
			// only the remaining paths are passed through path lookup.
			if (TestArtifactUtils.isTestArtifact(path) ||
					path.startsWith(ExternalProcessConstants.PROCESS_PATH_NAME) ||
					ExternalAnalysisImportInfoReport.isRawReportPath(path)) {
				correctedPaths.add(path);
			} else {
				try {
					Optional<String> lookedUpPath = pathLookupIndex.lookupBestMatchForPath(path);
					// Without a best match, the path is kept unchanged.
					correctedPaths.add(lookedUpPath.orElse(path));
				} catch (StorageException e) {
					// If the lookup fails, the path is logged and kept unchanged, so the returned
					// list stays aligned with the input for zipAsMap in the caller.
					getLogger().error(
							"Couldn't access the pathLookupIndex to return the best match for path: " + path, e);
					correctedPaths.add(path);
				}
			}
		}
		return correctedPaths;
	}

	/**
	 * Corrects the case of the given path, if necessary. This is only done for paths that are not test artifacts.
	 */
	private String correctCasing(String uniformPath) {
		// Casing is corrected only when there is no exact match but a match ignoring case exists;
		// an exact match always wins.
		if (!TestArtifactUtils.isTestArtifact(uniformPath) && !knownUniformPaths.contains(uniformPath)
				&& caseInsensitiveUniformPaths.contains(uniformPath)) {
			return caseInsensitiveUniformPaths.get(uniformPath);
		}
		return uniformPath;
	}

	/**
	 * Creates the respective {@link ExternalAnalysisResult} object for this import info type.
	 */
	private Optional<ExternalAnalysisResult<?>> createExternalAnalysisResult(String uniformPath,
			ExternalAnalysisImportInfo<?> importInfo, TokenElementInfo contentElement) throws StorageException {
		// These results need no file content, so locations are not adjusted for them.
		if (importInfo instanceof ExternalAnalysisImportInfoMetricSchemaChange
				|| importInfo instanceof ExternalAnalysisImportInfoTestExecution
				|| ExternalProcessStepInfo.isProcessArtifactPath(uniformPath)
				|| TestArtifactUtils.isTestArtifact(uniformPath)) {
			return Optional.of(importInfo.createAnalysisResult());
		} else if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			// Architecture metrics are accepted only for paths that exist in the metrics
			// directory.
			if (metricsDirectoryIndex.getValue(uniformPath) == null) {
				getLogger().error("Cannot add metrics to a path that does not exist: " + uniformPath);
				return Optional.empty();
			}
			return Optional.of(importInfo.createAnalysisResult());
		} else {
			return createFileResult(uniformPath, contentElement, importInfo);
		}
	}

	/**
	 * Creates the appropriate value for the given file path and import info using the given content.
	 */
	private Optional<ExternalAnalysisResult<?>> createFileResult(String uniformPath, TokenElementInfo contentInfo, ExternalAnalysisImportInfo<?> importInfo) throws StorageException {
		// Results for files that are not in the content index are dropped, with a warning.
		if (contentInfo == null) {
			// The file is not in the index. Add a warning but otherwise ignore the elements.
			getLogger().warn("Obtained external results for a file that is not in the index: " + uniformPath);
			return Optional.empty();
		}

		if (importInfo instanceof ExternalAnalysisImportInfoProcessStepInfo) {
			// This is only logged; processing of the info still continues.
			getLogger().error("Non-process path " + uniformPath + " contained process metrics!");
		}

		String importedContent = getImportedContent(contentInfo, importInfo);
		LocationAdjuster locationAdjuster = new LocationAdjuster(importedContent, contentInfo.getText(), uniformPath);
		if (importInfo instanceof ExternalAnalysisImportInfoLineCoverage) {
			LineCoverageInfo coverageInfo = ((ExternalAnalysisImportInfoLineCoverage) importInfo).getData();

			String jobInfo = "Processing coverage info for file " + uniformPath + " with timestamp "
					+ coverageInfo.getTimestamp();
			getLogger().info(jobInfo);
			LineCoverageInfo adJustedCoverageInfo = TestCoverageUtils.adjustCoverageInfo(coverageInfo,
					locationAdjuster, getLogger(), jobInfo);
			// Unusable coverage drops the whole result for this info. The adjusted coverage itself
			// is not used further here.
			if (adJustedCoverageInfo == null) {
				return Optional.empty();
			}
		}
		try {
			return Optional.of(importInfo.createAdjustedAnalysisResult(locationAdjuster, uniformPath,
					createFindingsAdjuster(importedContent, locationAdjuster),
					createDependencyAdjuster(importedContent), getLogger()));
		} catch (SolmeRioException e) {
			// This cast assumes every SolmeRioException raised here is a StorageException; any other
			// subtype would throw a ClassCastException.
			throw (StorageException) e;
		}
	}

	/**
	 * Fill in offsets for the locations in the given dependencies, based on their line numbers and the given
	 * content.
	 */
	private void fillInMissingOffsets(String content, ExternalDependencyInfo dependencyInfo) {
		LineOffsetConverter lineOffsetConverter = new LineOffsetConverter(content);
		List<ExternalDependencyInfo.Dependency> dependencies = dependencyInfo.getDependencies();
		for (ExternalDependencyInfo.Dependency dependency : dependencies) {
			// The locations are copied before the list is cleared, because the same list is then
			// refilled in its original order.
			List<TextRegionLocation> locations = new ArrayList<>(dependency.getLocations());
			dependency.getLocations().clear();
			for (TextRegionLocation location : locations) {
				dependency.getLocations().add(
						IndexFindingUtils.fillInMissingOffsets(location, lineOffsetConverter, content, getLogger()));
			}
		}
	}

	/**
	 * The dependency adjustment only fills in missing offsets.
	 */
	private Function<ExternalDependencyInfo, ExternalDependencyInfo> createDependencyAdjuster(String importedContent) {
		return dependencyInfo -> {
			fillInMissingOffsets(importedContent, dependencyInfo);
			return dependencyInfo;
		};
	}

	/**
	 * Creates a function to adjust findings using the given {@link LocationAdjuster} and the retrieved content. The
	 * function:
	 * <ul>
	 * <li>Fills in positions for locations that have no offsets</li>
	 * <li>Adjusts location paths and offsets</li>
	 * <li>Corrects Simulink finding locations</li>
	 * <li>Converts the findings to {@link IndexFinding}s</li>
	 * </ul>
	 */
	private CollectionUtils.FunctionWithException<List<DetachedFinding>, List<IndexFinding>, SolmeRioException> createFindingsAdjuster(
			String importedContent, LocationAdjuster adjuster) {
		return findings -> {
			// Order matters: offsets are filled in first, then locations are adjusted to the
			// current content, then Simulink locations are fixed, and finally the findings are
			// converted.
			ArrayList<DetachedFinding> adjustedFindings = correctSimulinkLocations(IndexFindingUtils.adjustFindingLocations(
					adjuster, fillInMissingOffsets(findings, importedContent), getLogger()));
			return correctFindingTimestamps(adjustedFindings);
		};
	}

	/**
	 * Fixes the locations of the findings if they refer to Simulink files. Locations with a qualified name are
	 * shortened to the longest block ID that exists in the finding's file, or replaced by an element location.
	 */
	private ArrayList<DetachedFinding> correctSimulinkLocations(ArrayList<DetachedFinding> findings) throws StorageException {
		// All findings passed here are taken to share one file, so the first finding's path
		// decides whether Simulink handling applies.
		if (findings.isEmpty()) {
			return findings;
		}
		String path = findings.get(0).getLocation().getUniformPath();
		if (!SimulinkFileSynchronizer.isSimulinkPath(path)) {
			return findings;
		}

		for (DetachedFinding finding : findings) {
			if (finding.getLocation() instanceof QualifiedNameLocation) {
				finding.setLocation(correctSimulinkLocation((QualifiedNameLocation) finding.getLocation()));
			}
		}
		return findings;
	}

	/**
	 * Determines the full ID path for the given location.
	 * 
	 * @param location
	 *            the location to fix
	 * @return ID if it uniquely addresses the path, an empty location with the correct path if no valid path is
	 *         provided or the path is detached.
	 */
	private ElementLocation correctSimulinkLocation(QualifiedNameLocation location) throws StorageException {
		String id = location.getQualifiedName();
		// Only the text after the first colon is kept.
		if (id.contains(":")) {
			// remove the package name from the block ID
			id = id.split(":", 2)[1];
		}

		// The ID is shortened one "/" segment at a time until a block in the finding's own file
		// matches. When no segment is left, the method falls back to an element location.
		while (id.contains("/")) {
			List<String> paths = simulinkModelInfoIndex.getUniformPathsForBlockId(id);
			if (!paths.isEmpty() && paths.contains(location.getUniformPath())) {
				// the block may exist in another path, but to ensure the finding can be attached to the file where it
				// was reported, we need to ensure that this block is actually in the file of the finding. Otherwise
				// we fall-back to just the path
				return new QualifiedNameLocation(id, location.getLocation(), location.getUniformPath());
			}
			id = StringUtils.removeLastPart(id, '/');
		}

		return new ElementLocation(location.getLocation(), location.getUniformPath());
	}

	/**
	 * Returns the content that was used for the analysis behind the given import info. Returns the current contents if
	 * no original content is given.
	 */
	private static String getImportedContent(TokenElementInfo contentInfo,
			ExternalAnalysisImportInfo<?> importInfo) {
		// Only findings infos carry their own original content. For other infos, and when that
		// content is empty, the current file text is used.
		String importedContent = "";
		if (importInfo instanceof ExternalAnalysisImportInfoFindings) {
			importedContent = ((ExternalAnalysisImportInfoFindings) importInfo).getContent();
		}
		if (StringUtils.isEmpty(importedContent)) {
			importedContent = contentInfo.getText();
		}
		return importedContent;
	}

	/**
	 * Converts the findings to {@link IndexFinding}s with a timestamp of 0.
	 */
	private static List<IndexFinding> correctFindingTimestamps(ArrayList<DetachedFinding> adjustedFindings) {
		return CollectionUtils.map(adjustedFindings,
				finding -> new IndexFinding(finding, /* timestamp */ 0L));
	}

	/**
	 * Fill in missing offsets in the locations of the given findings using line-numbers or the element location.
	 * 
	 * @return the list of findings that was given with modified locations
	 */
	private List<DetachedFinding> fillInMissingOffsets(List<DetachedFinding> findings, String content) {
		// The converter is built lazily, only once a finding actually needs its offsets filled in.
		LineOffsetConverter converter = null;
		for (DetachedFinding finding : findings) {
			if (!(finding.getLocation() instanceof TextRegionLocation)) {
				continue;
			}
			TextRegionLocation location = (TextRegionLocation) finding.getLocation();
			if (IndexFindingUtils.hasValidOffsets(location)) {
				continue;
			}

			if (converter == null) {
				converter = new LineOffsetConverter(content);
			}

			// Both lines have to exist in the content; otherwise the location is reduced to the
			// whole element.
			if (converter.isValidLine(location.getRawStartLine()) && converter.isValidLine(location.getRawEndLine())) {
				finding.setLocation(IndexFindingUtils.fillInMissingOffsets(location, converter, content, getLogger()));
				convertStatementPathOffsets(finding, converter, content);
			} else {
				finding.setLocation(new ElementLocation(location.getLocation(), location.getUniformPath()));
			}

		}

		return findings;
	}

	/**
	 * Fills in missing offsets of all statement path elements using their line numbers.
	 */
	private void convertStatementPathOffsets(DetachedFinding finding, LineOffsetConverter converter, String content) {
		if (finding.getStatementPath().isEmpty()) {
			return;
		}
		for (StatementPathElement pathElement : finding.getStatementPath()) {
			// Statement path locations are assumed to be text regions; any other location type
			// would throw a ClassCastException here.
			TextRegionLocation pathElementLocation = (TextRegionLocation) pathElement.getLocation();
			pathElement.setLocation(IndexFindingUtils.fillInMissingOffsets(pathElementLocation, converter, content, getLogger()));
		}
	}

	/**
	 * Deletes keys for all elements that have not seen any updates during this run.
	 */
	private void deleteNonUpdatedKeys(ExternalAnalysisSessionInfo session) throws StorageException {
		List<String> toDelete = new ArrayList<>();
		// Only the session's partition is cleaned up.
		for (String path : resultIndex.getAllElementPaths(session.getPartition())) {
			if (!writtenPaths.contains(path)) {
				toDelete.add(path);
			}
		}
		resultIndex.removeElementResults(session.getPartition(), toDelete);
	}

	@Override
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.EXPENSIVE;
	}

	/**
	 * Returns the set of stores that this store requires for data consistency (in addition to the input indexes).
	 */
	@Override
	public Set<String> getReadOnlyPreviousStores() {
		// These store names match the indexes opened in createIndexes; they must be kept in sync
		// with it.
		return CollectionUtils.unionSet(super.getReadOnlyPreviousStores(),
				Arrays.asList("content", "binary-content", "simulink-model-info", "path-lookup", "types", "metrics-dir"));
	}

}
