/*
 * Runs the SwiftLint command-line tool on the added or changed Swift token elements of each code
 * scope and turns its output into findings. For every scope that has both Swift elements and
 * enabled checks, it writes the element texts under their uniform paths into a fresh temporary
 * directory, together with a generated .swiftlint.yml. It then runs "swiftlint lint" in that
 * directory and repeats the run while the tool returns 132. The standard output is parsed into
 * findings keyed by uniform path, and once all scopes are handled, the collected findings are
 * synchronized in one call.
 */
package com.melnevo.index.findings.swiftlint;

import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.index.configuration.tools.AnalysisToolsConfigurationUtils;
import com.melnevo.index.findings.FindingsSynchronizingAnalyzingStepBase;
import com.melnevo.index.findings.IntegratedToolUtils;
import org.solmerio.engine.index.shared.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.TemporaryDirectory;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Calls SwiftLint and returns a list of findings.
 */
public class SwiftLintRunner extends FindingsSynchronizingAnalyzingStepBase {

	/**
	 * The name of the argument that contains the checks SwiftLint will analyze on the files.
	 */
	public static final String CHECKS_PARAMETER = "checks";

	/** The name of the argument that contains the options for the checks. */
	public static final String CHECK_OPTIONS_PARAMETER = "check-options";

	/** <p>
	 * The name of the argument that contains the values of the options for the checks.
	 * </p>
	 * The Option Values will have the format: {checkName}|{checkOption}|{value}. For example: superfluous_disable_command|severity|warning
	 */
	public static final String CHECK_OPTIONS_VALUES_PARAMETER = "check-option-values";

	/** <p>
	 * The name of the argument that contains the types of the options for the checks.
	 * </p>
	 * The types will have the format: {checkName}|{checkOption}|{value}. For example: superfluous_disable_command|severity|String
	 */
	public static final String CHECK_OPTIONS_TYPES_PARAMETER = "check-option-types";

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Used as the command name and also as the name passed to the temporary directory and to
	 * findings synchronization.
	 */
	public static final String SWIFTLINT_EXECUTABLE = "swiftlint";

	/**
	 * Required per-scope list of enabled check names. A scope whose list is empty is skipped
	 * entirely, and the list also feeds the generated configuration.
	 */
	@StepParameter(CHECKS_PARAMETER)
	private final CodeScopeAware<List<String>> selectedChecks = CodeScopeAware.empty();

	/**
	 * Optional per-scope option list. Like the value and type lists below, it defaults to empty
	 * and is read only when the configuration generator is built.
	 */
	@StepParameter(value = CHECK_OPTIONS_PARAMETER, optional = true)
	private final CodeScopeAware<List<String>> selectedOptions = CodeScopeAware.empty();

	@StepParameter(value = CHECK_OPTIONS_VALUES_PARAMETER, optional = true)
	private final CodeScopeAware<List<String>> checkOptionValues = CodeScopeAware.empty();

	@StepParameter(value = CHECK_OPTIONS_TYPES_PARAMETER, optional = true)
	private final CodeScopeAware<List<String>> checkOptionTypes = CodeScopeAware.empty();

	/**
	 * Allows up to three extra runs after the first, so SwiftLint starts at most four times per
	 * scope.
	 */
	private static final int MAX_RETRIES = 3;
	/**
	 * Read once when the class is loaded and applied to each single run, not to the retry sequence
	 * as a whole, so one scope can take up to four times this duration.
	 */
	private static final Duration TIMEOUT = MelnevoSystemProperties.SWIFTLINT_TIMEOUT.getValue();

	@Override
	public void execute() throws Exception {
		// Only Swift elements are requested. A scope's list may still be empty, and the loop
		// handles that by skipping the scope.
		CodeScopeAware<List<TokenElementInfo>> elementsByCodeScope = getAddedOrChangedTokenElementsByCodeScope(
				Set.of(ELanguage.SWIFT));
		CodeScopeAware<ListMap<String, IndexFinding>> findingsByCodeScope = CodeScopeAware.empty();
		for (CodeScopeName codeScopeName : elementsByCodeScope.getCodeScopeNames()) {
			List<TokenElementInfo> tokenElements = elementsByCodeScope.getValue(codeScopeName);
			// Skipped scopes still receive an empty findings map, so every scope from
			// elementsByCodeScope has an entry when synchronization runs.
			if (tokenElements.isEmpty()) {
				LOGGER.info("No Swift files in change set for code scope '{}'. Skipping SwiftLint execution.",
						codeScopeName);
				findingsByCodeScope.setValue(codeScopeName, new ListMap<>());
				continue;
			}

			// Checked after the element list, so a scope with no Swift changes is skipped without
			// looking at its checks.
			List<String> checksForCodeScope = selectedChecks.getValue(codeScopeName);
			if (checksForCodeScope.isEmpty()) {
				LOGGER.info("No SwiftLint checks enabled for code scope '{}'. Skipping SwiftLint execution.",
						codeScopeName);
				findingsByCodeScope.setValue(codeScopeName, new ListMap<>());
				continue;
			}

			executeForCodeScope(codeScopeName, tokenElements, checksForCodeScope, findingsByCodeScope);
		}
		// Runs once after the loop, with the findings of all scopes together.
		synchronizeFindingsForTokenElementIndexDelta(findingsByCodeScope, SWIFTLINT_EXECUTABLE);
	}

	private void executeForCodeScope(CodeScopeName codeScopeName,
									 List<TokenElementInfo> tokenElements,
									 List<String> checksForCodeScope,
									 CodeScopeAware<ListMap<String, IndexFinding>> findingsByCodeScope)
			throws IOException {
		// Each scope gets its own temporary directory, which try-with-resources closes only after
		// the result has been parsed, so the files of different scopes are never linted together.
		try (TemporaryDirectory tempDirectory = getTempDirectory(SWIFTLINT_EXECUTABLE)) {
			LOGGER.info(
					"Processing {} Swift file(s) in code scope '{}' using {} enabled SwiftLint check(s) in working directory '{}'.",
					tokenElements.size(), codeScopeName.name(), checksForCodeScope.size(), tempDirectory.getPath());
			// Keeps the mapping from uniform path back to element so the parser can attach each
			// finding to the element that was linted.
			Map<String, TokenElementInfo> uniformPathToElement = prepareSwiftLintInputFiles(tokenElements,
					tempDirectory.getPath(), codeScopeName);
			ProcessUtils.ExecutionResult result = executeSwiftLintWithRetry(tempDirectory.getPath().toFile());
			findingsByCodeScope.setValue(codeScopeName, processResult(uniformPathToElement, result));
		}
	}

	private Map<String, TokenElementInfo> prepareSwiftLintInputFiles(List<TokenElementInfo> tokenElements,
																	 Path tempDirectory, CodeScopeName codeScopeName)
			throws IOException {
		Map<String, TokenElementInfo> uniformPathToElement = new HashMap<>();
		for (TokenElementInfo tokenElement : tokenElements) {
			// Each element is written at its uniform path relative to the temporary directory; for
			// example, a path a/B.swift becomes a/B.swift inside it. If two elements share a
			// uniform path, only the later text and map entry remain.
			Path file = tempDirectory.resolve(tokenElement.getUniformPath());
			FileSystemUtils.writeFileUTF8(file, tokenElement.getText());
			uniformPathToElement.put(tokenElement.getUniformPath(), tokenElement);
		}
		// The configuration is written into the directory root, which is also SwiftLint's working
		// directory, so the tool picks up .swiftlint.yml from there.
		writeSwiftLintConfiguration(tempDirectory, codeScopeName);
		return uniformPathToElement;
	}

	private ListMap<String, IndexFinding> processResult(Map<String, TokenElementInfo> uniformPathToElement,
														ProcessUtils.ExecutionResult result) {
		String stdErr = result.getStderr();
		LOGGER.info(stdErr);

		// A failing return code is only logged. Parsing below still runs on whatever standard
		// output was produced, so a failed run does not throw here.
		if (!wasSuccessfulRun(result)) {
			LOGGER.error("SwiftLint result code: {}", result.getReturnCode());
			LOGGER.error("Processed files: {}", uniformPathToElement.keySet());
			LOGGER.error("Standard out: {}", StringUtils.truncateWithEllipsis(result.getStdout(), 1000));
			LOGGER.error("Standard error: {}", StringUtils.truncateWithEllipsis(stdErr, 1000));
		}

		// pathLookupIndex comes from the base class and is handed to the parser together with the
		// path-to-element map.
		SwiftLintOutputParser outputParser = new SwiftLintOutputParser(pathLookupIndex, uniformPathToElement);
		ListMap<String, IndexFinding> findings = outputParser.parseOutput(result.getStdout());
		LOGGER.info("SwiftLint reported {} findings", findings.getValues().size());
		return findings;
	}

	/**
	 * Workaround for frequent/spurious return code 132
	 */
	private static ProcessUtils.ExecutionResult executeSwiftLintWithRetry(File tempDirectory) throws IOException {
		int retries = 0;
		ProcessUtils.ExecutionResult result;
		// --no-cache makes every run lint the freshly written files without reusing results cached
		// by earlier runs.
		var command = List.of(SWIFTLINT_EXECUTABLE, "lint", "--no-cache");
		ProcessBuilder processBuilder = new ProcessBuilder(command).directory(tempDirectory);
		// The same builder is reused for every attempt, so this environment change applies to all
		// retries.
		AnalysisToolsConfigurationUtils.preventUsageOfJemalloc(processBuilder);
		// Counts runs. After the first run, retries is 1, and another run follows only while the
		// code is 132 and retries is at most 3. With four consecutive 132 results, retries reaches
		// 4 and the last result is returned as is.
		do {
			result = ProcessUtils.execute(processBuilder, null, TIMEOUT);
			retries++;
		} while (result.getReturnCode() == 132 && retries <= MAX_RETRIES);
		return result;
	}

	/**
	 * Create a configuration that turns off all rules and enables only rules of the selected checks we want to analyze the code with
	 */
	private void writeSwiftLintConfiguration(Path tempDirectory, CodeScopeName codeScopeName) throws IOException {
		// SwiftLint looks for a file with this name in its working directory, which
		// executeSwiftLintWithRetry sets to this temporary directory.
		Path configurationFile = tempDirectory.resolve(".swiftlint.yml");
		// All four lists are taken for the same code scope whose checks triggered this run.
		SwiftLintConfigurationFileGenerator configFileGenerator = new SwiftLintConfigurationFileGenerator(
				selectedChecks.getValue(codeScopeName), selectedOptions.getValue(codeScopeName),
				checkOptionValues.getValue(codeScopeName), checkOptionTypes.getValue(codeScopeName));
		FileSystemUtils.writeFileUTF8(configurationFile, configFileGenerator.generateConfiguration());
	}

	/**
	 * Any other code, including 132 after the retries are used up, counts as a failed run.
	 */
	private static boolean wasSuccessfulRun(ProcessUtils.ExecutionResult result) {
		return result.getReturnCode() == 0 ||
				// According to SwiftLint, this does not mean that there was an error in the linting process, but
				// means there were warnings detected
				result.getReturnCode() == 2;
	}

	/** @return the standard out of executing a SwiftLint command */
	public static Pair<Integer, String> getNonAnalysisCommandLineOutput(String... options) {
		// Delegates to the shared helper with the SwiftLint executable name and passes the options
		// through as given.
		return IntegratedToolUtils.getNonAnalysisCommandLineOutput(SWIFTLINT_EXECUTABLE, true, options);
	}

}
