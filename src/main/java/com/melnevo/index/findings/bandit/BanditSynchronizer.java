/*
 * Finds Bandit issues in the added or changed Python files of each code scope and turns them into
 * index findings. For each non-empty scope, BanditRunner sets up a temporary working directory
 * with that scope's checks and options, the files are written there under generated names, and the
 * analysis runs. Each reported finding is traced back to its source element through the generated
 * file name, then converted from line range to an IndexFinding. Results for all scopes are
 * gathered first and synchronized together into the "bandit" partition. selectedChecksSet is
 * instance state that processResults fills and convertResultsToIndexFindings reads.
 */
package com.melnevo.index.findings.bandit;

import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import com.melnevo.index.findings.FindingsSynchronizingAnalyzingStepBase;
import com.melnevo.index.findings.PythonLintingUtils;
import org.solmerio.engine.index.shared.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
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
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.TemporaryDirectory;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Runs Bandit on changes and adds the results to Melnevo
 */
public class BanditSynchronizer extends FindingsSynchronizingAnalyzingStepBase {

	/**
	 * Names of the step parameters bound to the fields below; only CHECKS_PARAMETER is declared
	 * without optional = true.
	 */
	public static final String CHECKS_PARAMETER = "checks";
	public static final String CHECK_OPTIONS_PARAMETER = "check-options";
	public static final String CHECK_OPTIONS_VALUES_PARAMETER = "check-option-values";
	public static final String CHECK_OPTIONS_TYPES_PARAMETER = "check-option-types";
	@VisibleForTesting
	public static final String FINDING_PARTITION = "bandit";

	/**
	 * Per-scope option names; a scope with no configuration uses the default scope's empty list.
	 * They are handed, together with values and types, to BanditRunner.prepareWorkingDirAndConfig.
	 */
	@StepParameter(value = CHECK_OPTIONS_PARAMETER, optional = true)
	private final CodeScopeAware<List<String>> selectedOptions =
			CodeScopeAware.defaultCodeScopeWithValue(new ArrayList<>());

	@StepParameter(value = CHECK_OPTIONS_VALUES_PARAMETER, optional = true)
	private final CodeScopeAware<List<String>> checkOptionValues =
			CodeScopeAware.defaultCodeScopeWithValue(new ArrayList<>());

	@StepParameter(value = CHECK_OPTIONS_TYPES_PARAMETER, optional = true)
	private final CodeScopeAware<List<String>> checkOptionTypes =
			CodeScopeAware.defaultCodeScopeWithValue(new ArrayList<>());

	/**
	 * Per-scope list of check IDs that both configures Bandit and decides which reported findings
	 * are kept.
	 */
	@StepParameter(CHECKS_PARAMETER)
	private final CodeScopeAware<List<String>> selectedChecks = CodeScopeAware.defaultCodeScopeWithValue(new ArrayList<>());

	/**
	 * Gets each processed scope's checks added in processResults and keeps those of earlier scopes
	 * of the same instance; findings whose check ID is absent are dropped.
	 */
	private final Set<String> selectedChecksSet = new HashSet<>();
	private static final @NonNull Logger LOGGER = LogManager.getLogger();

	private static final String TEMP_DIR_NAME = "MelnevoBandit";

	/**
	 * Runs Bandit on the files and processes the results
	 */
	@Override
	public void execute() throws Exception {

		// Only Python elements are collected, grouped by scope, so each scope gets its own Bandit
		// run and configuration.
		CodeScopeAware<List<TokenElementInfo>> elementsByCodeScope =
				getAddedOrChangedTokenElementsByCodeScope(Set.of(ELanguage.PYTHON));
		CodeScopeAware<ListMap<String, IndexFinding>> findingsByCodeScope = CodeScopeAware.empty();
		for (CodeScopeName codeScopeName : elementsByCodeScope.getCodeScopeNames()) {

			// An empty scope still gets an empty ListMap, so it is present in findingsByCodeScope
			// when synchronization runs.
			if (elementsByCodeScope.getValue(codeScopeName).isEmpty()) {
				LOGGER.debug("No Python files in change set. Skipping Bandit execution.");
				findingsByCodeScope.setValue(codeScopeName, new ListMap<>());
				continue;
			}

			// Bandit runs in a dedicated temporary working directory
			try (@NonNull TemporaryDirectory tmpDir = getTempDirectory(TEMP_DIR_NAME)) {
				CanonicalFile tempDirectory = new CanonicalFile(tmpDir.getPath().toFile());
				LOGGER.debug("Processing {} files with {} enabled checks in temporary directory {}",
						elementsByCodeScope.getValue(codeScopeName).size(), selectedChecks.getValue(codeScopeName).size(),
						tempDirectory.getCanonicalPath());

				// Configuration and source files must both be in place before executeAnalysis runs
				// in the same directory.
				BanditRunner.prepareWorkingDirAndConfig(tempDirectory, selectedChecks.getValue(codeScopeName),
						selectedOptions.getValue(codeScopeName), checkOptionValues.getValue(codeScopeName),
						checkOptionTypes.getValue(codeScopeName));
				// Elements are written as file0.py, file1.py, and so on in list order; for example
				// the third element becomes "file2.py", and the map keys that name to the element.
				Map<String, TokenElementInfo> generatedFilenameToElement =
						PythonLintingUtils.prepareFilesForAnalysis(elementsByCodeScope.getValue(codeScopeName),
								tempDirectory);

				// Results are read while the temporary directory is still open; try-with-resources
				// closes it at the end of each scope's iteration.
				List<FindingInfo> reportedResults = BanditRunner.executeAnalysis(tempDirectory);
				findingsByCodeScope.setValue(codeScopeName,
						processResults(reportedResults, generatedFilenameToElement, codeScopeName));
				LOGGER.debug("Cleaning up temporary directory: {}", tempDirectory);
			}
		}
		// Runs once, after all scopes are processed, so every scope, including empty ones, is
		// synchronized exactly once.
		synchronizeFindingsForTokenElementIndexDelta(findingsByCodeScope, FINDING_PARTITION);
	}

	/**
	 * Groups Bandit findings by file, maps positions to offsets and creates {@link IndexFinding} objects.
	 */
	private ListMap<String, IndexFinding> processResults(
			@NonNull List<FindingInfo> reportedResults,
			@NonNull Map<String, TokenElementInfo> generatedFilenameToElement, CodeScopeName codeScopeName) {
		// group results per file so we do not have to call converter ctor for each result
		Map<String, List<FindingInfo>> groupedResults =
				reportedResults.stream().collect(Collectors.groupingBy(FindingInfo::path));

		ListMap<String, IndexFinding> indexFindings = new ListMap<>();
		// This scope's checks must be in the set before its findings are filtered below.
		selectedChecksSet.addAll(selectedChecks.getValue(codeScopeName));

		for (Map.Entry<String, List<FindingInfo>> resultsPerFile : groupedResults.entrySet()) {
			CCSMAssert.isFalse(StringUtils.isEmpty(resultsPerFile.getKey()) ||
							CollectionUtils.isNullOrEmpty(resultsPerFile.getValue()),
					"Result group must not be empty");

			// Only the last path segment is compared, so a reported path such as
			// "<tempdir>/file2.py" matches the generated key "file2.py".
			String fileName = FileSystemUtils.getLastPathSegment(resultsPerFile.getKey());
			TokenElementInfo tokenElement = generatedFilenameToElement.get(fileName);
			// A name that prepareFilesForAnalysis did not generate is logged and skipped instead
			// of failing the whole scope.
			if (tokenElement == null) {
				LOGGER.error("Unmapped file '{}' in Bandit results. Skipping file.", fileName);
				continue;
			}

			// One converter per file, built from the element's text, serves all of that file's
			// findings when line numbers are turned into offsets.
			LineOffsetConverter offsetConverter = new LineOffsetConverter(tokenElement.getText());
			List<FindingInfo> fileResults = resultsPerFile.getValue();

			convertResultsToIndexFindings(fileResults, offsetConverter, tokenElement, indexFindings);
		}

		return indexFindings;
	}

	/**
	 * Converts the {@link FindingInfo} from Bandit to {@link IndexFinding} index findings for a single file.
	 */
	private void convertResultsToIndexFindings(@NonNull List<FindingInfo> fileResults,
											   @NonNull LineOffsetConverter offsetConverter,
											   @NonNull TokenElementInfo tokenElement,
											   @NonNull ListMap<String, IndexFinding> indexFindings) {

		for (FindingInfo finding : fileResults) {
			if (!selectedChecksSet.contains(finding.checkId())) {
				LOGGER.error("Bandit result with unknown checkID '{}' in file '{}'. Skipping finding.",
						finding.checkId(), tokenElement.getUniformPath());
				continue;
			}

			int lineNumberStart = finding.rowStart();
			int lineNumberEnd = finding.rowEnd();

			// Findings are keyed by the element's uniform path, not the temporary name, so they
			// attach to the indexed file; the language set comes from EAnalysisTool.BANDIT.
			indexFindings.add(tokenElement.getUniformPath(),
					createIndexFindingWithGuidelineMapping(finding.message(), tokenElement.getUniformPath(),
							finding.checkId(), "Bandit", lineNumberStart, lineNumberEnd, offsetConverter,
							EAnalysisTool.BANDIT.getSupportedLanguages()));
		}

	}

	/**
	 * Verifies the installed Bandit version.
	 */
	public static void verifyVersion() throws SolmeRioException {
		// Delegates to BanditRunner, which holds the version check.
		BanditRunner.verifyVersion();
	}
}
