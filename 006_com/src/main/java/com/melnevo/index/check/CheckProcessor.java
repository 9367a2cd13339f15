package com.melnevo.index.check;

import com.melnevo.index.abap.AbapFileMetadataIndex;
import com.melnevo.index.metadata.abap.AbapFileMetadata;
import com.melnevo.index.repository.sap.abapsystem.AbapProjectUtils;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckInfo;
import eu.galriro.check.framework.core.CheckInstance;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.registry.CheckRegistry;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.trigger.EAnalysisStepParameter;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Analysis step that executes the checks of the check framework and records
 * their findings in the {@link FindingsIndex}.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class CheckProcessor extends CheckProcessorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingsIndex findingsIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingsSchemaIndex schemaIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CheckPhaseResultIndex resultIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private InvertedCheckPhaseResultIndex invertedResultIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CheckPhaseResultDependencyIndex phaseResultDependencyIndex;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "_meta")
	private MetaIndex metaIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalCredentialsIndex externalCredentialsIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private AbapFileMetadataIndex abapFileMetadataIndex;

	private static final String CHECK_FINDING_PARTITION = "checks";

	/** {@link StepParameter} name for the checks to execute. */
	public static final String ENABLED_CHECKS_PARAMETER = "enabled-checks.identifier";

	/** {@link StepParameter} name for the options to use. */
	public static final String OPTIONS_PARAMETER = "options.value";

	/** Identifiers of the checks to execute. */
	@StepParameter(value = ENABLED_CHECKS_PARAMETER, optional = true)
	private final List<String> enabledChecks = new ArrayList<>();

	/** Configuration of check options. */
	@StepParameter(OPTIONS_PARAMETER)
	private String options;

	/** Additional delta of paths whose check results are invalidated. */
	@DeltaSource(CheckResultInvalidationIndex.class)
	private KeyDelta additionalInvalidationDelta;

	/**
	 * Initialized checks and their context per thread, so they can be reused
	 * across the batches processed by the same thread.
	 */
	private final ThreadLocal<ChecksAndContext> checksAndContextPerThread = new ThreadLocal<>();

	@Override
	public void execute() throws StorageException, ExecutionException {
		// Paths invalidated by the additional delta are checked again even when their content did
		// not change; a path in both deltas appears twice.
		List<String> processedPaths = new ArrayList<>(contentDelta.getAddedOrChangedKeysAsStrings());
		processedPaths.addAll(additionalInvalidationDelta.getAddedOrChangedKeysAsStrings());
		String sapSystemId = null;
		for (String processedPath : processedPaths) {
			// The first ABAP path with a resolvable SAP system ID decides it, and the same ID is
			// passed to every batch, including non-ABAP paths.
			sapSystemId = retrieveSapSystemIdIfAbapFile(processedPath);
			if (sapSystemId != null) {
				break;
			}
		}
		executeInParallelBatches(processedPaths, sapSystemId, (paths, systemId) -> processBatch(paths, systemId));
		// Deletions are handled after all batches finish, so findings of deleted files are removed
		// even if no path was processed.
		findingsIndex.removeFindings(CHECK_FINDING_PARTITION, contentDelta.getDeletedKeysAsStrings());
		phaseResultDependencyIndex.removeDependenciesOfFiles(contentDelta.getDeletedKeysAsStrings());
	}

	/**
	 * This method resolves the SAP system ID for a specific file path. It returns
	 * null if the path is not an ABAP-related file or no SAP system ID is
	 * configured.
	 */
	private String retrieveSapSystemIdIfAbapFile(String processedPath) throws StorageException {
		List<String> abapRelatedExtensions = new ArrayList<>(List.of(ELanguage.ABAP.getFileExtensions()));
		abapRelatedExtensions.addAll(List.of(ELanguage.ABAP_DDIC.getFileExtensions()));
		abapRelatedExtensions.addAll(List.of(ELanguage.ABAP_CDS.getFileExtensions()));

		for (String extension : abapRelatedExtensions) {
			// A path matching several ABAP extensions still returns on the first one with
			// configured IDs.
			if (!processedPath.endsWith(extension)) {
				continue;
			}
			Set<String> sapSystemIds = AbapProjectUtils.resolveSapConfigurationIdsForProject(externalCredentialsIndex,
					metaIndex);
			if (!sapSystemIds.isEmpty()) {
				// With several configured SAP systems, the one picked depends on the iteration
				// order of the returned set.
				return sapSystemIds.stream().findFirst().get();
			}
		}

		return null;
	}

	/**
	 * Runs all checks on the given paths. If executed in parallel, there may be
	 * multiple batches being executed at the same time. Checks and context are
	 * taken from {@link #checksAndContextPerThread}.
	 */
	private void processBatch(List<String> processedPaths, String sapSystemId) throws StorageException {
		Optional<ChecksAndContext> checksAndContext = ensureChecksAndContextInitialized();
		// If check initialization failed, the batch is skipped entirely and its findings in the
		// index stay unchanged.
		if (checksAndContext.isEmpty()) {
			return;
		}

		List<TokenElementInfo> elements = getTokenElementInfos(processedPaths);

		for (TokenElementInfo tokenElementInfo : elements) {
			// Completely filtered elements get no analysis, yet updateFindingsInIndex still writes
			// an empty finding list for their paths.
			if (tokenElementInfo.isFilteredCompletely()) {
				continue;
			}
			if (elementIsHandledByCheckFramework(tokenElementInfo)) {
				analyzeElement(tokenElementInfo, checksAndContext.get(), sapSystemId);
			}
		}

		updateFindingsInIndex(processedPaths, checksAndContext.get().context);
	}

	private List<TokenElementInfo> getTokenElementInfos(List<String> processedPaths) throws StorageException {
		List<TokenElementInfo> elements = contentIndex.getValues(processedPaths);
		// The content index yields null for paths it does not know; they are logged and dropped
		// instead of failing the batch.
		List<Integer> nullIndices = CollectionUtils.getNullIndices(elements);
		if (!nullIndices.isEmpty()) {
			List<String> unknownPaths = CollectionUtils.getIndices(processedPaths, nullIndices);
			LOGGER.error("Skipping non-existing files " + StringUtils.concat(unknownPaths, ", "));
			elements = CollectionUtils.returnListWithoutGivenIndices(elements, new HashSet<>(nullIndices));
		}
		return elements;
	}

	/**
	 * Initialize the checks and context (or retrieve them for this thread) once
	 * per thread
	 */
	private Optional<ChecksAndContext> ensureChecksAndContextInitialized() {
		// Each worker thread builds its own checks and context once; check instances and the
		// context are not shared between threads.
		ChecksAndContext checksAndContext = checksAndContextPerThread.get();
		if (checksAndContext != null) {
			return Optional.of(checksAndContext);
		}

		getProfilingMonitor().startProfiling("Initialization");
		try {
			Collection<CheckInstance> checks = CheckRegistry.getInstance().instantiateChecks(enabledChecks);
			CheckOptionStore store = CheckOptionStore.deserializeFromBase64String(options);
			CheckContext context = new CheckContext(resultIndex, invertedResultIndex);
			for (CheckInstance check : checks) {
				// Options must be applied before initialization so checks see configured values
				// when they set up.
				store.applyCheckOptions(check);
				check.initializeAndSetContext(context);
			}

			checksAndContext = new ChecksAndContext(checks, context);
			checksAndContextPerThread.set(checksAndContext);
			return Optional.of(checksAndContext);
		} catch (CheckException e) {
			LOGGER.error("Could not initialize checks: " + e.getMessage(), e);
			return Optional.empty();
		} finally {
			getProfilingMonitor().stopProfiling("Initialization");
		}
	}

	/**
	 * Stores all findings for each of the processed files as a single update.
	 * Including files from which no Findings were recovered, to e.g. remove all
	 * Findings of a file which had Findings in a prior version.
	 *
	 * @param processedPaths
	 *            all paths that have been processed in this batch.
	 */
	private void updateFindingsInIndex(List<String> processedPaths, CheckContext context) throws StorageException {
		// The context collects findings for all elements analyzed by this thread, not only the
		// current batch; only processedPaths are written.
		ListMap<String, IndexFinding> pathToFindingsMapping = context.getUniformPathToFindings();

		PairList<String, ArrayList<IndexFinding>> findingsList = new PairList<>();
		for (String path : processedPaths) {
			List<IndexFinding> findingsForPath = pathToFindingsMapping.getCollection(path);
			// A path without findings still gets an empty list so that findings from an earlier
			// version are cleared.
			if (findingsForPath == null) {
				findingsForPath = CollectionUtils.emptyList();
			}
			findingsList.add(path, new ArrayList<>(findingsForPath));
		}
		findingsIndex.setFindings(CHECK_FINDING_PARTITION, findingsList, schemaIndex.getFindingsSchema());
	}

	/**
	 * Executes all checks that support the language of the given element on it,
	 * one after another.
	 */
	private void analyzeElement(TokenElementInfo element, ChecksAndContext checksAndContext, String sapSystemId)
			throws StorageException {
		// Closing the context after each element releases per-element state while the context
		// object itself is reused.
		try (CheckContext context = checksAndContext.context) {
			context.reset(element);
			for (CheckInstance check : checksAndContext.checks()) {
				// Checks that do not support the element's language are skipped without profiling.
				if (!check.getCheckInfo().getSupportedLanguages().contains(element.getLanguage())) {
					continue;
				}

				getProfilingMonitor().startProfiling(check.getCheckInfo().getCheckClassName());
				try {
					prepareContext(context, check, sapSystemId);
					check.execute();
				} catch (CheckException e) {
					LOGGER.error("Error executing custom check '" + check.getCheckInfo().getId() + "' on " + element
							+ ". Skipping check.", e);
				} catch (Throwable e) {
					LOGGER.error("Critical error executing custom check '" + check.getCheckInfo().getId() + "' on "
							+ element + ". Skipping check.", e);
				}
				// Profiling stops even after a failed check, because both failures are caught
				// above.
				getProfilingMonitor().stopProfiling(check.getCheckInfo().getCheckClassName());
			}

			// Dependencies recorded by the checks on this element are written once, after all
			// checks ran.
			context.persistAndResetPhaseQueryInformation(phaseResultDependencyIndex);
		}
	}

	private void prepareContext(CheckContext context, CheckInstance executedCheck, String sapSystemId)
			throws SolmeRioException {
		CheckInfo checkInfo = executedCheck.getCheckInfo();
		Set<ECheckParameter> parameters = checkInfo.getParameters();
		// The check info must be set before preparing parameters so the context knows which check
		// it serves.
		context.setCheckInfo(checkInfo);
		prepareContext(context, parameters);
		if (EnumSet.of(ELanguage.ABAP, ELanguage.ABAP_DDIC, ELanguage.ABAP_CDS).contains(context.getLanguage())) {
			// With a null SAP system ID this still queries the metadata index; an empty result
			// leaves the metadata null.
			List<AbapFileMetadata> metadataForFiles = new ArrayList(
					abapFileMetadataIndex.getMetadataForFiles(sapSystemId, Collections.singleton(context.getUniformPath()))
			);
			AbapFileMetadata abapFileMetadata = null;
			if (!metadataForFiles.isEmpty()) {
				// Only the first metadata entry is used when several are returned.
				abapFileMetadata = metadataForFiles.get(0);
			}
			context.setAbapFileMetadata(abapFileMetadata);
		}
	}

	private record ChecksAndContext(Collection<CheckInstance> checks, CheckContext context) {
	}

}
