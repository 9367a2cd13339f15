package com.melnevo.index.findings.flake8;

import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import com.melnevo.index.configuration.tools.Flake8Configuration;
import com.melnevo.index.findings.FindingsSynchronizingAnalyzingStepBase;
import com.melnevo.index.findings.PythonLintingUtils;
import com.melnevo.index.findings.flake8.Flake8Runner.FindingInfo;
import org.solmerio.engine.index.shared.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.TemporaryDirectory;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Executes Flake8 as a separate process. Then, the output is transformed to Index Findings and synced to a running
 * Melnevo instance.
 */
public class Flake8Synchronizer extends FindingsSynchronizingAnalyzingStepBase {

	private static final String TEMP_DIR_NAME = "TeamscaleFlake8";

	/**
	 * The parameter name for the {@link CodeScopeAware} set of selected Flake8 checks.
	 */
	public static final String CHECKS_PARAMETER = "checks";

	/**
	 * The parameter name for the {@link CodeScopeAware} map of {@linkplain PairList}s of Flake8 check options (e.g.
	 * {@code --max-line-length}, with their values.
	 */
	public static final String CHECK_OPTIONS_PARAMETER = "check-options";

	/**
	 * The parameter name for the {@link CodeScopeAware} setting of Flake8 max-line-length.
	 */
	public static final String MAX_LINE_LENGTH_OPTION = "max-line-length";

	/**
	 * The parameter name for the {@link CodeScopeAware} setting of Flake8 indent-size.
	 */
	public static final String INDENT_SIZE_OPTION = "indent-size";

	/**
	 * The parameter name for the {@link CodeScopeAware} setting of Flake8 max-docstring-length.
	 */
	public static final String MAX_DOC_LINE_LENGTH_OPTION = "max-doc-line-length";

	/** Partition name of the flake8 setting. */
	@VisibleForTesting
	public static final String FINDING_PARTITION = "flake8";

	/**
	 * Check options for Flake8.
	 */
	@StepParameter(value = CHECK_OPTIONS_PARAMETER, optional = true)
	private final CodeScopeAware<PairList<String, String>> checkOptions = CodeScopeAware
			.defaultCodeScopeWithValue(new PairList<>());

	/** The selected list of checks. */
	@StepParameter(CHECKS_PARAMETER)
	private final CodeScopeAware<Set<String>> selectedChecks = CodeScopeAware.defaultCodeScopeWithValue(new HashSet<>());

	/**
	 * Configuration for max-line-length. Defaults to the PEP8 standard with 79.
	 */
	@StepParameter(MAX_LINE_LENGTH_OPTION)
	private CodeScopeAware<Integer> maxLineLength = CodeScopeAware.defaultCodeScopeWithValue(79);

	/**
	 * Configuration for max-doc-line-length. Defaults to -1, meaning that lines in docstrings are ignored.
	 */
	@StepParameter(MAX_DOC_LINE_LENGTH_OPTION)
	private CodeScopeAware<Integer> maxDocLineLength = CodeScopeAware.defaultCodeScopeWithValue(-1);

	/**
	 * Configuration for indent-size. Defaults to the PEP8 standard with 4.
	 */
	@StepParameter(INDENT_SIZE_OPTION)
	private CodeScopeAware<Integer> indentSize = CodeScopeAware.defaultCodeScopeWithValue(4);

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void execute() throws Exception {
		CodeScopeAware<List<TokenElementInfo>> elementsByCodeScope = getAddedOrChangedTokenElementsByCodeScope(
				Set.of(ELanguage.PYTHON)
		);

		// Every code scope gets an entry, even an empty one, so that the delta sync below can
		// clear older findings of scopes that have nothing to analyze in this run.
		CodeScopeAware<ListMap<String, IndexFinding>> findingsByCodeScope = CodeScopeAware.empty();

		for (CodeScopeName codeScopeName : elementsByCodeScope.getCodeScopeNames()) {
			List<TokenElementInfo> elementsToAnalyze = elementsByCodeScope.getValue(codeScopeName);
			// A scope with no added or changed Python files never starts Flake8; its findings map
			// stays empty.
			if (elementsToAnalyze.isEmpty()) {
				LOGGER.info("No Python files in change set for code scope '{}'. Skipping Flake8 execution.",
						codeScopeName);
				findingsByCodeScope.setValue(codeScopeName, new ListMap<>());
				continue;
			}

			Set<String> selectedChecksForCodeScope = selectedChecks.getValue(codeScopeName);
			// Running Flake8 with no selected checks would report nothing useful, so the scope is
			// skipped and gets an empty result.
			if (selectedChecksForCodeScope.isEmpty()) {
				LOGGER.info("No checks activated for code scope '{}'. Skipping Flake8 execution.", codeScopeName);
				findingsByCodeScope.setValue(codeScopeName, new ListMap<>());
				continue;
			}

			findingsByCodeScope.setValue(codeScopeName, executeForCodeScope(codeScopeName, elementsToAnalyze,
					selectedChecksForCodeScope));
		}

		// Runs once, after all scopes are processed, so that findings for every scope are
		// synchronized in a single step under the flake8 partition.
		synchronizeFindingsForTokenElementIndexDelta(findingsByCodeScope, FINDING_PARTITION);
	}

	/**
	 * Runs Flake8 over one scope's files in a fresh temporary directory, which is closed when the
	 * try block ends, also on failure.
	 */
	private ListMap<String, IndexFinding> executeForCodeScope(CodeScopeName codeScopeName,
															  List<TokenElementInfo> elementsToAnalyze,
															  Set<String> selectedChecks) throws IOException {
		// Flake8 execution is handled in a temp directory to minimize effects on the repo and
		// remove unnecessary files by itself.
		try (var tmpDir = getTempDirectory(TEMP_DIR_NAME)) {
			CanonicalFile tempDirectory = new CanonicalFile(tmpDir.getPath().toFile());
			LOGGER.info("Processing {} files from code scope '{}' with {} enabled checks in " +
					"temporary directory {}", elementsToAnalyze.size(), codeScopeName, selectedChecks.size(),
					tempDirectory.getCanonicalPath());

			// The working dir and config must exist before the files are copied and analyzed,
			// since the run reads the selected checks and options from it.
			Flake8Runner.prepareWorkingDirAndConfig(tempDirectory, selectedChecks, getCheckOptions(codeScopeName));
			// copy files to the temp dir and prepare for analysis
			Map<String, TokenElementInfo> generatedFilenameToElement = PythonLintingUtils.prepareFilesForAnalysis(elementsToAnalyze, tempDirectory);

			// execute!
			List<FindingInfo> reportedResults = Flake8Runner.executeAnalysis(tempDirectory);

			// transform results to index finding
			return processResults(reportedResults, generatedFilenameToElement, codeScopeName);
		}
	}

	/**
	 * Builds a map of Flake8 options and their values based on the configuration.
	 */
	private @NonNull Map<String, String> getCheckOptions(CodeScopeName codeScopeName) {
		Map<String, String> options = new HashMap<>();

		// Values of zero or below are not passed on, so Flake8's own default applies; the max-doc
		// default of -1 therefore leaves docstring lines unchecked.
		if (maxLineLength.getValue(codeScopeName) > 0) {
			options.put(MAX_LINE_LENGTH_OPTION, String.valueOf(maxLineLength.getValue(codeScopeName)));
		}

		if (maxDocLineLength.getValue(codeScopeName) > 0) {
			// The Flake8 option is named max-doc-length, not the step parameter name, so the key
			// is written out here.
			options.put("max-doc-length", String.valueOf(maxDocLineLength.getValue(codeScopeName)));
		}

		if (indentSize.getValue(codeScopeName) > 0) {
			options.put(INDENT_SIZE_OPTION, String.valueOf(indentSize.getValue(codeScopeName)));
		}

		// Runs last so that explicit check options override the dedicated settings, e.g. a
		// max-line-length of 120 here replaces a configured 79.
		checkOptions.getValue(codeScopeName).forEach(options::put);

		return options;
	}

	/**
	 * Converts the list of findings grouped by the filename into a list of {@link IndexFinding}s using the mapping
	 * given by the {@link TokenElementInfo}s. Ignores and error logs file paths that cannot be resolved and check IDs
	 * that are not part of the active check list.
	 */
	private ListMap<String, IndexFinding> processResults(@NonNull List<FindingInfo> reportedResults,
														@NonNull Map<String, TokenElementInfo> generatedFilenameToElement, CodeScopeName codeScopeName) {

		// Flake8 reports a path per finding; grouping by path lets each file's text be loaded once
		// for offset conversion.
		Map<String, List<FindingInfo>> groupedResults = reportedResults.stream()
																	   .collect(Collectors.groupingBy(FindingInfo::path));

		ListMap<String, IndexFinding> indexFindings = new ListMap<>();
		for (Map.Entry<String, List<FindingInfo>> resultsPerFile : groupedResults.entrySet()) {
			CCSMAssert.isFalse(StringUtils.isEmpty(resultsPerFile.getKey()) || CollectionUtils
																					  .isNullOrEmpty(resultsPerFile.getValue()),
					"Result group must not be empty");
			// Only the last path segment is matched, because the copied files are keyed by their
			// generated file names in the temp dir.
			String fileName = FileSystemUtils.getLastPathSegment(resultsPerFile.getKey());
			TokenElementInfo tokenElement = generatedFilenameToElement.get(fileName);
			// A finding for a file that was not copied from this change set cannot be mapped to an
			// element, so it is dropped.
			if (tokenElement == null) {
				LOGGER.error("Unmapped file '{}' in Flake8 results. Skipping file.", fileName);
				continue;
			}

			convertResultsToIndexFindings(resultsPerFile.getValue(), tokenElement, indexFindings, codeScopeName);
		}
		return indexFindings;
	}

	/**
	 * Converts {@link FindingInfo}s located in a file specified by the given {@link TokenElementInfo}. Invalid
	 * findings are logged and skipped.
	 */
	private void convertResultsToIndexFindings(@NonNull List<FindingInfo> fileResults,
											   @NonNull TokenElementInfo tokenElement,
											   @NonNull ListMap<String, IndexFinding> indexFindings,
											   CodeScopeName codeScopeName) {
		// Built once per file and shared by all of its findings to turn line numbers into offsets.
		LineOffsetConverter offsetConverter = new LineOffsetConverter(tokenElement.getText());
		for (FindingInfo finding : fileResults) {
			// The raw Flake8 ID gets the prefix before lookup, since the selected checks hold
			// prefixed IDs.
			String checkId = Flake8Configuration.addCheckIdPrefix(finding.checkId());
			String uniformPath = tokenElement.getUniformPath();

			// Findings of checks not selected for this scope are dropped, even if Flake8 emitted
			// them.
			if (!selectedChecks.getValue(codeScopeName).contains(checkId)) {
				LOGGER.error("Flake8 result with unknown checkID '{}' in file '{}'. Skipping finding.", checkId,
						uniformPath);
				continue;
			}

			// Depending on the IDs, the rows have different meanings. For example, whitespace-related messages are
			// attachted to the line following the whitespace (W391  blank line at end of file).
			int lineNumber = finding.row();
			String message = Flake8Runner.shortenAndFilterFindingMessage(finding.message());

			// The finding covers a single line: start and end line are both the reported row.
			IndexFinding indexFinding = createIndexFindingWithGuidelineMapping(message, uniformPath,
					checkId, "Flake8", lineNumber, lineNumber, offsetConverter,
					EAnalysisTool.FLAKE8.getSupportedLanguages());
			indexFindings.add(uniformPath, indexFinding);
		}
	}

	/**
	 * Checks if the version of the Flake8 executable is compatible with the expected version.
	 *
	 * @throws SolmeRioException when the version does not match the expected version or flake8 cannot be located in the
	 *                         path.
	 */
	public static void verifyFlake8Version() throws SolmeRioException {
		Flake8Runner.verifyFlake8Version();
	}

}
