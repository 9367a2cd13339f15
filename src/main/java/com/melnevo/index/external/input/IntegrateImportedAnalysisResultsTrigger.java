/*
 * Integrates a committed external-analysis import session into the result index, as a trigger.
 * execute picks a free write commit and opens the read indexes at that commit, with the result
 * index writing at an artificial commit. It then processes the session's paths in batches of
 * BATCH_SIZE: raw report paths are parsed into per-file import infos, paths are corrected, and
 * results are written under the session's partition. Paths not written during the run are deleted,
 * and the recorded key delta is stored as commit info. Afterwards either a rollback or the change
 * retriever is scheduled. The writtenPaths and caseInsensitiveUniformPaths sets, and the recorder,
 * carry state between these steps, so createIndexes must run before processSession.
 */
package com.melnevo.index.external.input;

import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.tools.ExternalAnalysisResultsIndexModifier;
import com.melnevo.index.external.update.ExternalAnalysisResultsChangeRetriever;
import com.melnevo.index.report.ReportParserFactory;
import com.melnevo.index.report.parser.IAbapScovHandlingParser;
import com.melnevo.index.report.parser.IPathPrefixedReportParser;
import com.melnevo.index.report.parser.IReportParser;
import com.melnevo.index.report.parser.ReportParserException;
import com.melnevo.index.simulink.content.SimulinkFileSynchronizer;
import com.melnevo.index.testgap.abap.AbapScovMethodMappingIndex;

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
 * Trigger that integrates imported external analysis results into the index.
 */
public class IntegrateImportedAnalysisResultsTrigger extends PrivilegedTriggerBase {

	/** Offset added to the timestamp if an upload already exists at a commit. */
	private static final int UPLOAD_TO_OTHER_UPLOAD_OFFSET = 1;

	/** Max number of paths to process in a single transaction. */
	public static final int BATCH_SIZE = 200;

	/** index to access the import sessions */
	private ExternalAnalysisImportSessionIndex sessionIndex;

	/**
	 * Opened at the plain write commit; its keys seed both uniform-path sets, it supplies the
	 * current text for location adjustment, and it is handed to every report parser.
	 */
	private TokenElementIndex contentIndex;

	/**
	 * Read only by report parsers, which receive it in createReportParser.
	 */
	private BinaryElementIndex binaryElementIndex;

	/**
	 * Used by correctSimulinkLocation to check which files a block ID belongs to.
	 */
	private SimulinkModelInfoIndex simulinkModelInfoIndex;

	/**
	 * An architecture artifact path gets a result only if this index has an entry for it.
	 */
	private MetricDirectoryIndex metricsDirectoryIndex;

	/**
	 * Gives best-match replacements for uploaded paths in correctPaths and is also handed to
	 * report parsers.
	 */
	private PathLookupIndex pathLookupIndex;

	/**
	 * Read only by report parsers.
	 */
	private TypeIndex typeIndex;

	/** The mapping of SCOV ids to ABAP methods, which the parser of SAP coverage reports needs. */
	private AbapScovMethodMappingIndex abapScovMethodMappingIndex;

	/**
	 * Exact keys of the content index at the write commit; a path found here keeps its casing
	 * unchanged.
	 */
	private final Set<String> knownUniformPaths = new HashSet<>();

	/**
	 * Same keys as knownUniformPaths, compared ignoring case, so a wrongly cased upload path can
	 * be mapped to the indexed spelling.
	 */
	private final CaseInsensitiveStringSet caseInsensitiveUniformPaths = new CaseInsensitiveStringSet();

	/** Index to store the results */
	private ExternalAnalysisResultIndex resultIndex;

	/**
	 * Assigned inside the storage decorator while the result index is opened; it records every
	 * write to that store, and its delta becomes the commit info.
	 */
	private RecordingStore resultRecorder;

	/** Paths that have been added in this update. */
	private final Set<String> writtenPaths = new HashSet<>();

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		// The index reads here happen before the write commit is known, so the session index and
		// the upload checks use this system and not the modifier's.
		SchemaAwareStorageSystem projectStorageSystem = IndexUtils.openProjectStorageSystem(
				rootStorageSystemProvider, jobDescriptor.getProjectName(), new CommitResolver(),
				false);
		sessionIndex = projectStorageSystem.openProjectIndex(ExternalAnalysisImportSessionIndex.class,
				null);
		// Fails with an assertion if no closed session is registered for the scheduling commit.
		ExternalAnalysisSessionInfo session = getSession();

		// The commit whose timestamp is used to read the content, type and other input indexes.
		CommitDescriptor plainWriteCommit = createUploadCommit(session, projectStorageSystem);
		getLogger().info("Using write commit: " + plainWriteCommit);

		// The modifier stages the addition in an in-memory store over the raw project storage and
		// exposes its own storage system for the indexes opened below.
		IStorageSystem rawProjectStorageSystem = rootStorageSystemProvider
				.openStorageSystem(jobDescriptor.getProjectName());
		ExternalAnalysisResultsIndexModifier modifier = new ExternalAnalysisResultsIndexModifier(
				rawProjectStorageSystem, InMemoryStore::new);
		// Yields the artificial commit that the result index writes to, which differs from the
		// plain commit used for reading.
		ExternalAnalysisResultsIndexModifier.AdditionInfo additionInfo = modifier.prepareForAddition(plainWriteCommit);
		// All fields used during processing are filled here; processSession would hit null indexes
		// without this call.
		createIndexes(modifier.getModificationStorageSystem(), plainWriteCommit,
				additionInfo.getArtificialWriteCommit());

		// Locks the session index class object so that session processing and deletion are
		// serialized with any other code locking the same object.
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			// The session is deleted whether processing completes or throws, so its stored import
			// infos are removed in both cases.
			try {
				processSession(session, additionInfo.getArtificialWriteCommit());
			} finally {
				sessionIndex.deleteSession(session.getSessionId());
			}
		}

		// Reached only when processSession returned normally.
		modifier.completeAddition(additionInfo);

		// A true result means a rollback was scheduled, and the retriever is then skipped.
		if (modifier.scheduleRollbackIfNeeded(jobDescriptor.getProjectName(), messageBroker)) {
			// a rollback was scheduled, so no ExternalAnalysisResultsChangeRetriever is triggered.
			return;
		}

		scheduleExternalAnalysisResultsChangeRetriever();
	}

	/**
	 * Example: with the move flag set, the last actual commit at 1000 and no upload there, the
	 * first candidate is 1020. If 1020 is taken, the next is 1021. If an upload sits at 1000
	 * itself, the offset is reset to 1, giving 1001. Without the flag and with no upload at the
	 * scheduling timestamp T, T itself is used.
	 */
	private CommitDescriptor createUploadCommit(ExternalAnalysisSessionInfo session,
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException {

		CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem
				.openProjectIndex(CommitDescriptorIndex.class, null);
		CommitDescriptor uploadCommit = jobDescriptor.getSchedulingCommit();

		long timeOffset = 0;
		if (session.shouldMoveUploadToLastCommit()) {
			// If no actual commit is found, the scheduling commit is kept, and the offset of 20
			// still applies.
			uploadCommit = commitDescriptorIndex.getFirstActualCommitBeforeOrAt(uploadCommit, 0)
					.orElse(uploadCommit);
			/* Start with an offset of 20 after the actual commit. */
			timeOffset = 20;
		}
		
		// Overrides any offset of 20 with 1 when the base commit already carries an upload.
		if (hasUploadAtCommit(projectStorageSystem, uploadCommit)) {
			timeOffset = UPLOAD_TO_OTHER_UPLOAD_OFFSET;
		}

		CommitDescriptor result;
		// Each loop pass tries the current offset and then adds one, so the result is the first
		// free timestamp from that offset onward.
		do {
			result = new CommitDescriptor(uploadCommit.getBranchName(), uploadCommit.getTimestamp() + timeOffset);
			timeOffset += UPLOAD_TO_OTHER_UPLOAD_OFFSET;
		} while (hasUploadAtCommit(projectStorageSystem, result));

		return result;
	}

	/**
	 * Reads the result index as of the given timestamp; only commit info whose timestamp equals
	 * that timestamp exactly counts as an upload there.
	 */
	private static boolean hasUploadAtCommit(SchemaAwareStorageSystem projectStorageSystem,
			CommitDescriptor uploadCommit) throws StorageException {
		HistoryAccessOption historyAccess = HistoryAccessOption.readTimestamp(uploadCommit.getBranchName(),
				uploadCommit.getTimestamp());
		ExternalAnalysisResultIndex externalAnalysisIndex = projectStorageSystem
				.openProjectIndex(ExternalAnalysisResultIndex.class, historyAccess);
		ExternalAnalysisCommitInfo commitInfo = externalAnalysisIndex.getCommitInfo();
		return commitInfo != null && uploadCommit.getTimestamp() == commitInfo.getTimestamp();
	}

	private void processSession(ExternalAnalysisSessionInfo session, CommitDescriptor artificialWriteCommit)
			throws StorageException {
		// Example: 450 paths give the chunks 0–199, 200–399 and 400–449, each imported and written
		// as its own set of results.
		List<String> uniformPaths = sessionIndex.getUniformPathsInSession(session.getSessionId());

		// process the paths in batches
		for (int i = 0; i < uniformPaths.size(); i += BATCH_SIZE) {
			List<String> pathChunk = uniformPaths.subList(i, Math.min(i + BATCH_SIZE, uniformPaths.size()));
			importForPaths(session, pathChunk);
		}
		// Must run after all batches, because writtenPaths is filled across batches and any path
		// not yet written would be deleted.
		deleteNonUpdatedKeys(session);

		// The recorder's delta holds the keys added, changed and deleted in the result store
		// during this run; the partition prefix is removed before it is stored.
		resultIndex.setCommitInfo(new ExternalAnalysisCommitInfo(artificialWriteCommit, session,
				stripPartitionPrefix(resultRecorder.obtainDelta(), session)));
	}

	/**
	 * Starts ExternalAnalysisResultsChangeRetriever for this project, using the class's simple
	 * name as the trigger name.
	 */
	private void scheduleExternalAnalysisResultsChangeRetriever() {
		SchedulerCommunicator.scheduleExternallyStartedTrigger(messageBroker, jobDescriptor.getProjectName(),
				ExternalAnalysisResultsChangeRetriever.class.getSimpleName());
	}

	private static KeyDelta stripPartitionPrefix(KeyDelta delta, ExternalAnalysisSessionInfo session) {
		String partition = session.getPartition();
		return stripPartitionPrefix(delta, partition);
	}

	/**
	 * Strips the partition prefix from all keys in the key delta and returns the
	 * result.
	 */
	public static KeyDelta stripPartitionPrefix(KeyDelta delta, String partition) {
		// The prefix is the key the result index builds for the partition with an empty path, so
		// stripping it leaves keys relative to the partition.
		String prefix = ExternalAnalysisResultIndex.makePathKey(partition, "");
		return new KeyDelta(stripPrefix(delta.getAddedOrChangedKeysAsStrings(), prefix),
				stripPrefix(delta.getDeletedKeysAsStrings(), prefix));
	}

	/**
	 * Each key string becomes a new StorageKey after its prefix is removed.
	 */
	private static Collection<StorageKey> stripPrefix(List<String> keys, String prefix) {
		return CollectionUtils.map(keys, key -> new StorageKey(StringUtils.stripPrefix(key, prefix)));
	}

	/**
	 * Every input index reads the state at the plain write commit's timestamp. Only the result
	 * index uses the artificial commit.
	 */
	private void createIndexes(SchemaAwareStorageSystem projectStorageSystem, CommitDescriptor plainWriteCommit,
			ParentedCommitDescriptor artificialWriteCommit) throws StorageException {

		HistoryAccessOption historyAccess = HistoryAccessOption.readTimestamp(plainWriteCommit.getBranchName(),
				plainWriteCommit.getTimestamp());
		contentIndex = projectStorageSystem.openProjectIndex(TokenElementIndex.class,
				"content", historyAccess);
		binaryElementIndex = projectStorageSystem.openProjectIndex(BinaryElementIndex.class, historyAccess);
		simulinkModelInfoIndex = projectStorageSystem.openProjectIndex(SimulinkModelInfoIndex.class, historyAccess);
		// Both path sets must be filled before correctPaths runs, since correctCasing depends on
		// them.
		knownUniformPaths.addAll(contentIndex.getAllKeys());
		caseInsensitiveUniformPaths.addAll(knownUniformPaths);
		pathLookupIndex = projectStorageSystem.openProjectIndex(PathLookupIndex.class, historyAccess);
		typeIndex = projectStorageSystem.openProjectIndex(TypeIndex.class, historyAccess);
		abapScovMethodMappingIndex = projectStorageSystem.openProjectIndex(AbapScovMethodMappingIndex.class,
				historyAccess);
		metricsDirectoryIndex = projectStorageSystem.openProjectIndex(MetricDirectoryIndex.class,
				"metrics-dir", historyAccess);

		// Opened last so that the decorator set inside wraps only the result index's store.
		createResultIndex(projectStorageSystem, artificialWriteCommit);
	}

	private void createResultIndex(SchemaAwareStorageSystem projectStorageSystem,
			ParentedCommitDescriptor artificialWriteCommit) throws StorageException {
		// The decorator wraps the store opened next in a RecordingStore and keeps a reference to
		// it in resultRecorder.
		projectStorageSystem.getSchema().setDecorator(store -> {
			resultRecorder = new RecordingStore(store);
			return resultRecorder;
		});
		// Reads the head and writes at the artificial commit's timestamp.
		HistoryAccessOption historyAccess = HistoryAccessOption.readHeadWriteTimestamp(
				artificialWriteCommit.getBranchName(), artificialWriteCommit.getTimestamp());

		// With a first parent present, history is explicitly chained to that parent commit.
		CommitDescriptor parentCommit = artificialWriteCommit.getFirstParentCommit();
		if (parentCommit != null) {
			historyAccess.setExplicitParentCommit(parentCommit.getBranchName(), parentCommit.getTimestamp());
		}

		resultIndex = projectStorageSystem.openProjectIndex(ExternalAnalysisResultIndex.class, historyAccess);
		// Removing the decorator stops later index openings on this storage system from being
		// wrapped or replacing resultRecorder.
		projectStorageSystem.getSchema().setDecorator(null);
	}

	private ExternalAnalysisSessionInfo getSession() throws StorageException {
		CommitDescriptor schedulingCommit = jobDescriptor.getSchedulingCommit();
		// Sessions are found by the commit that scheduled this trigger.
		String sessionId = sessionIndex.getSessionIdByCommit(schedulingCommit);
		CCSMAssert.isNotNull(sessionId, "Could not find session ID for commit " + schedulingCommit);
		ExternalAnalysisSessionInfo session = sessionIndex.getSessionInfo(sessionId)
				.orElseThrow(() -> new AssertionError("Could not find session for id " + sessionId));
		// A session that is still open is rejected through an assertion.
		CCSMAssert.isTrue(!session.isOpen(), "Session " + sessionId + " not committed!");
		return session;
	}

	/**
	 * Handles one batch. Paths are corrected, and raw report paths are expanded into the file
	 * paths their parsed reports mention. Import infos are looked up by original path, converted
	 * to results, and the non-empty results are written under the session's partition.
	 */
	private void importForPaths(ExternalAnalysisSessionInfo session, List<String> uniformPaths)
			throws StorageException {

		// Maps each corrected path to its uploaded spelling by position, because the session index
		// is keyed by the uploaded spelling.
		Map<String, String> originalPathsMap = CollectionUtils.zipAsMap(correctPaths(uniformPaths), uniformPaths);

		// import infos
		Set<String> correctedReportPaths = CollectionUtils.filterToSet(originalPathsMap.keySet(),
				ExternalAnalysisImportInfoReport::isRawReportPath);
		// Also inserts the parsed infos into the session index, so the lookup below finds them
		// under the extracted paths.
		List<String> plainFilePathsFromReports = extractPathsFromReports(session, originalPathsMap,
				correctedReportPaths);
		// Extracted paths are corrected the same way and added to the map.
		originalPathsMap.putAll(CollectionUtils.zipAsMap(correctPaths(plainFilePathsFromReports), plainFilePathsFromReports));
		
		// report paths have been extracted and will be processed directly
		correctedReportPaths.forEach(originalPathsMap::remove);
		// Also drops any extracted path that is itself a raw report path.
		List<String> plainFileCorrectedPaths = CollectionUtils.filter(originalPathsMap.keySet(),
				path -> !ExternalAnalysisImportInfoReport.isRawReportPath(path));

		// Keys of the returned map are the original paths, hence the translation through
		// originalPathsMap on lookup.
		Map<String, ExternalAnalysisImportInfos> importInfosByPath = sessionIndex.getImportInfos(session.getSessionId(),
				CollectionUtils.map(plainFileCorrectedPaths, originalPathsMap::get));

		// content
		List<TokenElementInfo> contentElements = contentIndex.getValues(plainFileCorrectedPaths);

		PairList<String, ExternalAnalysisResults> resultValues = new PairList<>();

		// Content elements are matched to paths by position; a null element is handled in
		// createFileResult as a file missing from the index.
		for (int i = 0; i < plainFileCorrectedPaths.size(); ++i) {
			String correctedPlainFilePath = plainFileCorrectedPaths.get(i);
			TokenElementInfo contentElement = contentElements.get(i);
			
			// A path without import infos fails the assertion and aborts the whole session.
			ExternalAnalysisImportInfos importInfos = importInfosByPath.get(originalPathsMap.get(correctedPlainFilePath));
			CCSMAssert.isNotNull(importInfos, "No import info found for " + correctedPlainFilePath);

			ExternalAnalysisResults results = createExternalAnalysisResult(correctedPlainFilePath, importInfos,
					contentElement);
			// Empty results are neither written nor recorded in writtenPaths, so any older result
			// for the path is removed by deleteNonUpdatedKeys.
			if (!results.isEmpty()) {
				writtenPaths.add(correctedPlainFilePath);
				resultValues.add(correctedPlainFilePath, results);
			}
		}

		// Written per batch, keyed by corrected path within the session's partition.
		resultIndex.setAnalysisResults(session.getPartition(), resultValues);
	}

	/**
	 * Parses all report import infos with their corresponding
	 * {@link IReportParser} from each
	 * {@link ExternalAnalysisImportInfoReport} in the uniform paths list.
	 * Stores the parsed import info types to the session index. Returns all paths extracted
	 * from all parsed reports as a list.
	 */
	private List<String> extractPathsFromReports(ExternalAnalysisSessionInfo session,
			Map<String, String> originalPathsMap, Set<String> correctedUnprocessedReportPaths) throws StorageException, AssertionError {
		// Report infos are fetched by their original uploaded paths.
		Map<String, ExternalAnalysisImportInfos> importInfosByPath = sessionIndex.getImportInfos(session.getSessionId(),
				CollectionUtils.map(correctedUnprocessedReportPaths, originalPathsMap::get));
		List<ExternalAnalysisImportInfos> unprocessedReportInfos = new ArrayList<>();

		List<String> plainFilePathsFromReports = new ArrayList<>();
		for(String correctedPath : correctedUnprocessedReportPaths) {
			ExternalAnalysisImportInfos importInfos = importInfosByPath.get(originalPathsMap.get(correctedPath));
			CCSMAssert.isNotNull(importInfos, "No import info found for " + correctedPath);
			
			// A path can hold several raw report infos; each is parsed separately.
			for(ExternalAnalysisImportInfoReport rawReportInfo : importInfos.filterByType(ExternalAnalysisImportInfoReport.class)) {
				ExternalAnalysisImportInfos parsedReportInfos = parseReport(rawReportInfo);
				unprocessedReportInfos.add(parsedReportInfos);
				plainFilePathsFromReports.addAll(parsedReportInfos.getContainedPaths());
			}
		}
		// Inserted after all reports of the batch are parsed; a parse failure throws before this
		// point.
		sessionIndex.insertImportInfos(session.getSessionId(), unprocessedReportInfos);
		return plainFilePathsFromReports;
	}

	/**
	 * Collects the results of all import infos for one path, dropping those whose conversion
	 * yields nothing. Line coverage results are then merged with mergeCoverage.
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
	 * One parser instance handles every data string of the report info, and the infos are
	 * collected after each parse.
	 */
	private ExternalAnalysisImportInfos parseReport(ExternalAnalysisImportInfoReport rawReportInfo) throws StorageException {
		ExternalAnalysisImportInfos infos = new ExternalAnalysisImportInfos();
		IReportParser reportParser = createReportParser(rawReportInfo);
		for (String report : rawReportInfo.getData()) {
			try {
				reportParser.parse(report);
				infos.addAll(reportParser.getInfos());
			} catch (ReportParserException e) {
				// A parse error is rethrown as StorageException and aborts the session, which is
				// still deleted by execute's finally block.
				throw new StorageException("Could not parse report", e);
			}
		}
		return infos;
	}

	/** Returns an instance of {@link IReportParser} for the given format. */
	private IReportParser createReportParser(ExternalAnalysisImportInfoReport importInfo) {
		// The format name stored with the upload is matched to EReportFormat ignoring case.
		EReportFormat reportFormat = EnumUtils.valueOfIgnoreCase(EReportFormat.class, importInfo.getReportFormat());
		IReportParser reportParser = ReportParserFactory.createParser(reportFormat);
		// Parsers get the input indexes read at the plain write commit.
		reportParser.init(getLogger(), contentIndex, binaryElementIndex, pathLookupIndex, typeIndex);
		// Only parsers implementing IAbapScovHandlingParser get the SCOV mapping.
		if (reportParser instanceof IAbapScovHandlingParser) {
			((IAbapScovHandlingParser) reportParser).setAbapScovMethodMappingIndex(abapScovMethodMappingIndex);
		}
		if (reportParser instanceof IPathPrefixedReportParser) {
			String pathPrefix = importInfo.getPathPrefix();
			// A null or empty prefix leaves the parser's prefix setting untouched.
			if (!StringUtils.isEmpty(pathPrefix)) {
				((IPathPrefixedReportParser) reportParser).setPathPrefix(Optional.of(pathPrefix));
			}
		}
		return reportParser;
	}

	/**
	 * Corrects the casing of the given paths and replaces them by the best match
	 * from the path lookup index where applicable.
	 */
	private List<String> correctPaths(List<String> uniformPaths) {
		// Casing is corrected first. Test execution artifacts, process paths and raw report paths
		// then skip the path lookup, while other paths take the best match when there is one.
		List<String> correctedPaths = new ArrayList<>();
		for (String path : CollectionUtils.map(uniformPaths, this::correctCasing)) {
			if (TestArtifactUtils.isTestExecutionArtifact(path) ||
					path.startsWith(ExternalProcessConstants.PROCESS_PATH_NAME) ||
					ExternalAnalysisImportInfoReport.isRawReportPath(path)) {
				correctedPaths.add(path);
			} else {
				try {
					Optional<String> lookedUpPath = pathLookupIndex.lookupBestMatchForPath(path);
					correctedPaths.add(lookedUpPath.orElse(path));
				} catch (StorageException e) {
					getLogger().error("Couldn't access the pathLookupIndex to return the best match for path: " + path, e);
				}
			}

		}
		return correctedPaths;
	}

	/**
	 * Corrects the casing of the given path, so that it is consistent with the upload commit.
	 */
	private String correctCasing(String uniformPath) {
		// The casing might be correct (within this upload commit) despite the path
		// being considered case-insensitively "known".
		if (TestArtifactUtils.isTestExecutionArtifact(uniformPath) ||
				knownUniformPaths.contains(uniformPath) ||
				!caseInsensitiveUniformPaths.contains(uniformPath)) {
			return uniformPath;
		}
		// Returns the spelling stored in the case-insensitive set for this path.
		return caseInsensitiveUniformPaths.get(uniformPath);
	}

	/**
	 * Chooses how to build a result. Metric schema changes and test executions are accepted for
	 * any path, as are process and test execution artifact paths. Architecture paths need a
	 * metrics directory entry. All other paths go through createFileResult, which needs indexed
	 * content.
	 */
	private Optional<ExternalAnalysisResult<?>> createExternalAnalysisResult(String uniformPath,
			ExternalAnalysisImportInfo<?> importInfo, TokenElementInfo contentElement) throws StorageException {
		if (importInfo instanceof ExternalAnalysisImportInfoMetricSchemaChange
				|| importInfo instanceof ExternalAnalysisImportInfoTestExecution) {
			return Optional.of(importInfo.createAnalysisResult());
		}

		if (ExternalProcessStepInfo.isProcessArtifactPath(uniformPath)
				|| TestArtifactUtils.isTestExecutionArtifact(uniformPath)) {
			return Optional.of(importInfo.createAnalysisResult());
		}

		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			// A missing entry drops this result with an error log, and other infos for the path
			// are still processed.
			if (metricsDirectoryIndex.getValue(uniformPath) == null) {
				getLogger().error("Cannot add metrics to a path that does not exist: " + uniformPath);
				return Optional.empty();
			}
			return Optional.of(importInfo.createAnalysisResult());
		}

		return createFileResult(uniformPath, contentElement, importInfo);
	}

	/**
	 * Builds a result for a regular file, with locations mapped from the text the import was made
	 * against to the text in the content index.
	 */
	private Optional<ExternalAnalysisResult<?>> createFileResult(String uniformPath, TokenElementInfo contentInfo,
			ExternalAnalysisImportInfo<?> importInfo) throws StorageException {
		// No indexed content means there is no text to adjust against, so the result is dropped
		// with a warning.
		if (contentInfo == null) {
			getLogger().warn("Obtained external results for a file that is not in the index: " + uniformPath);
			return Optional.empty();
		}

		// Process step infos on a non-process path are only logged and still processed below.
		if (importInfo instanceof ExternalAnalysisImportInfoProcessStepInfo) {
			getLogger().error("Non-process path " + uniformPath + " contained process metrics!");
		}

		// Findings may carry the file text they were computed on; otherwise the indexed text is
		// used, and the adjuster then maps between identical texts.
		String importedContent = getImportedContent(contentInfo, importInfo);
		LocationAdjuster locationAdjuster = new LocationAdjuster(importedContent, contentInfo.getText());

		// The coverage info is adjusted here only to decide whether the result is kept.
		if (importInfo instanceof ExternalAnalysisImportInfoLineCoverage) {
			LineCoverageInfo coverageInfo = ((ExternalAnalysisImportInfoLineCoverage)importInfo).getData();
			final String jobInfo = "Processing coverage info for file " + uniformPath
					+ " with timestamp " + coverageInfo.getTimestamp();
			getLogger().info(jobInfo);
			LineCoverageInfo adJustedCoverageInfo = TestCoverageUtils.adjustCoverageInfo(coverageInfo, locationAdjuster,
					getLogger(), jobInfo);
			// A null adjustment drops this coverage result.
			if (adJustedCoverageInfo == null) {
				return Optional.empty();
			}
		}

		// The findings and dependency adjusters are passed as callbacks and run by the import info
		// while it builds the result.
		try {
			return Optional.of(importInfo.createAdjustedAnalysisResult(locationAdjuster, uniformPath,
					createFindingsAdjuster(importedContent, locationAdjuster),
					createDependencyAdjuster(importedContent),
					getLogger()));
		} catch (SolmeRioException e) {
			// The cast holds only if every SolmeRioException thrown here is a StorageException; any
			// other subtype raises ClassCastException.
			throw (StorageException) e;
		}
	}
	
	/**
	 * Fill in missing offsets. For each dependency's location update the first and
	 * last line text offset, unless it is set already. Converting row and column
	 * information to offsets depends on file "newline" conventions, thus we have to
	 * compute this here instead of on the client side.
	 */
	@SuppressWarnings("deprecation")
	private void fillInMissingOffsets(String content, ExternalDependencyInfo dependencyInfo) {
		// A single converter serves all dependencies of this info.
		LineOffsetConverter lineOffsetConverter = new LineOffsetConverter(content);
		List<ExternalDependencyInfo.Dependency> dependencies = dependencyInfo.getDependencies();
		for (ExternalDependencyInfo.Dependency dependency : dependencies) {
			// The copy is needed because the live list is cleared and refilled, which keeps each
			// location's position.
			List<TextRegionLocation> locations = new ArrayList<>(dependency.getLocations());
			dependency.getLocations().clear();
			for (TextRegionLocation location : locations) {
				dependency.getLocations()
				.add(IndexFindingUtils.fillInMissingOffsets(location, lineOffsetConverter, content, getLogger()));
			}
		}
	}

	/**
	 * Builds the findings callback. Offsets are filled against the imported content first, because
	 * row and column values refer to that text. Locations are then adjusted to the indexed text,
	 * Simulink IDs corrected, and the findings wrapped as IndexFinding.
	 */
	private CollectionUtils.FunctionWithException<List<DetachedFinding>, List<IndexFinding>, SolmeRioException> createFindingsAdjuster(String importedContent, LocationAdjuster adjuster) {
		return findings -> {
			ArrayList<DetachedFinding> adjustedFindings = correctSimulinkLocations(
					IndexFindingUtils.adjustFindingLocations(adjuster,
					fillInMissingOffsets(findings, importedContent),
					getLogger()));
			// Each finding becomes an IndexFinding with timestamp 0.
			return correctFindingTimestamps(adjustedFindings);
		};
	}

	/**
	 * Only fills in offsets against the imported content; unlike findings, dependency locations
	 * are not passed through the LocationAdjuster.
	 */
	private Function<ExternalDependencyInfo, ExternalDependencyInfo> createDependencyAdjuster(String importedContent) {
		return dependencyInfo -> {
			// The info is changed in place, and the same object is returned.
			fillInMissingOffsets(importedContent, dependencyInfo);
			return dependencyInfo;
		};
	}

	/**
	 * Corrects the Simulink block IDs in findings.
	 *
	 * Findings on Simulink files whose {@link QualifiedNameLocation} contains a
	 * block ID that is no longer known for the finding's path get the longest
	 * known prefix of that ID, or an {@link ElementLocation} if there is none.
	 */
	private ArrayList<DetachedFinding> correctSimulinkLocations(ArrayList<DetachedFinding> findings) throws StorageException {
		// The path of the first finding decides for the whole list whether Simulink correction
		// applies.
		if (findings.isEmpty()) {
			return findings;
		}
		String path = findings.get(0).getLocation().getUniformPath();
		if (!SimulinkFileSynchronizer.isSimulinkPath(path)) {
			return findings;
		}
		// Only findings with a QualifiedNameLocation are replaced; other location types are left
		// as they are.
		for (DetachedFinding finding : findings) {
			if (finding.getLocation() instanceof QualifiedNameLocation) {
				finding.setLocation(correctSimulinkLocation((QualifiedNameLocation) finding.getLocation()));
			}
		}
		return findings;
	}

	/**
	 * Example: "m:Sub/Blk/X" becomes "Sub/Blk/X" and is looked up, then its shortened forms are
	 * tried. An ID that no longer contains "/" is not looked up and falls back to an
	 * ElementLocation.
	 */
	private ElementLocation correctSimulinkLocation(QualifiedNameLocation location) throws StorageException {
		String id = location.getQualifiedName();
		/* Drop everything up to the first colon. */
		if (id.contains(":")) {
			// A split limit of 2 cuts only at the first colon, so "a:b:c" becomes "b:c".
			id = id.split(":", 2)[1];
		}

		/* Remove the last part of the (stale) block ID until we find a block whose path is the same as this finding. */
		while (id.contains("/")) {
			// A block ID may map to several files; it is accepted only if the finding's own path
			// is among them.
			List<String> paths = simulinkModelInfoIndex.getUniformPathsForBlockId(id);
			if (!paths.isEmpty() && paths.contains(location.getUniformPath())) {
				return new QualifiedNameLocation(id, location.getLocation(), location.getUniformPath());
			}
			// Shortens the ID for the next pass of the loop.
			id = StringUtils.removeLastPart(id, '/');
		}

		/* No matching block was found, so fall back to an element location. */
		return new ElementLocation(location.getLocation(), location.getUniformPath());
	}

	/**
	 * Returns the content as imported with the findings or, if there is none, the text from the content index
	 */
	private static String getImportedContent(TokenElementInfo contentInfo, ExternalAnalysisImportInfo<?> importInfo) {
		// Starts empty, so infos that are not findings, and findings without content, fall back to
		// the indexed text.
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
	 * Wraps each adjusted finding as an IndexFinding.
	 */
	private static List<IndexFinding> correctFindingTimestamps(ArrayList<DetachedFinding> adjustedFindings) {
		/* Timestamps are always set to 0. */
		return CollectionUtils.map(adjustedFindings, finding -> new IndexFinding(finding, 0));
	}

	/**
	 * Fill in missing offsets. For each finding's location and those in its
	 * statement path, update the first and last line text offset, unless it is set
	 * already. Converting row and column information to offsets depends on file
	 * "newline" conventions, thus we have to compute this here instead of on the
	 * client side.
	 */
	private List<DetachedFinding> fillInMissingOffsets(List<DetachedFinding> findings, String content) {
		// Created lazily, only once a finding actually needs offsets, and then reused for the rest
		// of the list.
		LineOffsetConverter converter = null;
		for (DetachedFinding finding : findings) {
			// Only text-region locations have line-based offsets to fill.
			if (!(finding.getLocation() instanceof TextRegionLocation)) {
				continue;
			}

			TextRegionLocation location = (TextRegionLocation) finding.getLocation();
			// When both offsets are already set, the finding is kept as is, and its statement path
			// is not converted either.
			if (hasValidOffsets(location)) {
				continue;
			}

			if (converter == null) {
				converter = new LineOffsetConverter(content);
			}
			// A start or end line outside the content downgrades the finding to an ElementLocation
			// with the same location and path, so no offsets are computed from invalid lines.
			if (!converter.isValidLine(location.getRawStartLine()) || !converter.isValidLine(location.getRawEndLine())) {
				finding.setLocation(new ElementLocation(location.getLocation(), location.getUniformPath()));
				continue;
			}

			finding.setLocation(IndexFindingUtils.fillInMissingOffsets(location, converter, content, getLogger()));
			// Statement path elements are converted only for findings whose main location was just
			// filled in.
			convertStatementPathOffsets(finding, converter, content);
		}
		return findings;
	}

	private void convertStatementPathOffsets(DetachedFinding finding, LineOffsetConverter converter, String content) {
		// Findings without a statement path need no further work.
		if (finding.getStatementPath().isEmpty()) {
			return;
		}

		for (StatementPathElement pathElement : finding.getStatementPath()) {
			// Each element's location is replaced by a version with filled-in offsets, computed
			// with the finding's converter and content.
			TextRegionLocation pathElementLocation = (TextRegionLocation) pathElement.getLocation();
			pathElement.setLocation(
					IndexFindingUtils.fillInMissingOffsets(pathElementLocation, converter, content, getLogger()));
		}
	}

	/**
	 * -1 marks an unset offset, and both the start and end offsets must be set.
	 */
	private static boolean hasValidOffsets(TextRegionLocation location) {
		return location.getRawStartOffset() != -1 && location.getRawEndOffset() != -1;
	}
	
	/** Deletes the results of all paths in the session's partition that were
	 * not written in this update.
	 */
	private void deleteNonUpdatedKeys(ExternalAnalysisSessionInfo session) throws StorageException {
		List<String> toDelete = new ArrayList<>();
		// writtenPaths holds corrected paths from all batches of this run.
		for (String path : resultIndex.getAllElementPaths(session.getPartition())) {
			if (!writtenPaths.contains(path)) {
				toDelete.add(path);
			}
		}
		// Removes the results of every stale path in the partition in one call; its deletions also
		// end up in the recorder's delta.
		resultIndex.removeElementResults(session.getPartition(), toDelete);
	}

	/** {@inheritDoc} */
	@Override
	public ETriggerCost getExpectedCost() {
		// Reported to the trigger framework as an expensive trigger.
		return ETriggerCost.EXPENSIVE;
	}

	@Override
	public Set<String> getReadOnlyPreviousStores() {
		// Lists the stores this trigger reads from earlier state, matching the indexes opened in
		// createIndexes; "content" and "metrics-dir" are the same names passed there.
		return CollectionUtils.unionSet(super.getReadOnlyPreviousStores(),
				Arrays.asList("content",
						"binary-content",
						"simulink-model-info",
						"path-lookup",
						"types",
						"metrics-dir",
						AbapScovMethodMappingIndex.INDEX_NAME));
	}
}
