/*
 * Lints the Swift elements chosen for analysis with the SwiftLint command-line tool and stores the
 * problems it reports as findings. execute copies each element's text into a fresh temporary
 * directory and writes a .swiftlint.yml there from the step parameters through
 * SwiftLintConfigurationFileGenerator. It then runs the tool in that directory, hands stdout to
 * SwiftLintOutputParser and synchronizes the result under the key "swiftlint". The map from
 * uniform path to element, built while the inputs are written, is what links the output back to
 * elements. The temporary directory is deleted as the last step of execute.
 */
package com.melnevo.index.findings.swiftlint;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.findings.FindingsSynchronizingAnalyzingStepBase;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.io.ProcessUtils.ExecutionResult;

public class SwiftLintRunner extends FindingsSynchronizingAnalyzingStepBase {

	/**
	 * @see #selectedChecks
	 */
	public static final String CHECKS_PARAMETER = "checks";

	/**
	 * @see #selectedOptions
	 */
	public static final String CHECK_OPTIONS_PARAMETER = "check-options";

	/**
	 * @see #checkOptionValues
	 */
	public static final String CHECK_OPTIONS_VALUES_PARAMETER = "check-option-values";

	/**
	 * @see #checkOptionTypes
	 */
	public static final String CHECK_OPTIONS_TYPES_PARAMETER = "check-option-types";

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Invoked by bare name, so the operating system resolves it from the PATH of the running
	 * process.
	 */
	public static final String SWIFTLINT_EXECUTABLE = "swiftlint";

	/**
	 * The SwiftLint checks to be performed
	 */
	@StepParameter(CHECKS_PARAMETER)
	private final List<String> selectedChecks = new ArrayList<>();
	/**
	 * Dotted option ids such as check.option; entry i is read together with entry i of the value
	 * and type lists, so those two lists must be at least as long as this one.
	 */
	@StepParameter(value = CHECK_OPTIONS_PARAMETER, optional = true)
	private final List<String> selectedOptions = new ArrayList<>();
	@StepParameter(value = CHECK_OPTIONS_VALUES_PARAMETER, optional = true)
	private final List<String> checkOptionValues = new ArrayList<>();
	@StepParameter(value = CHECK_OPTIONS_TYPES_PARAMETER, optional = true)
	private final List<String> checkOptionTypes = new ArrayList<>();

	@Override
	public void execute() throws Exception {
		// Only Swift elements are fetched, and their in-memory text, not any file on disk, is what
		// gets written out and linted.
		List<TokenElementInfo> tokenElements = getTokenElementsToAnalyze(Set.of(ELanguage.SWIFT));

		if (tokenElements.isEmpty()) {
			LOGGER.info(
					"No Swift files in change set. Skipping SwiftLint execution.");
			// The empty map goes through the same synchronizeFindings call and key used after a
			// real run, so synchronization still happens when there is no Swift input.
			synchronizeFindings(new ListMap<>(), "swiftlint");
			return;
		}

		CanonicalFile tempDirectory = createTemporaryDirectory();
		LOGGER.info("Processing " + tokenElements.size() + " Swift files using " + selectedChecks.size() +
				" enabled SwiftLint checks in working directory " + tempDirectory.getCanonicalPath());

		// Must come before the run, because SwiftLint reads both the sources and .swiftlint.yml
		// from this directory.
		Map<String, TokenElementInfo> uniformPathToElement = prepareSwiftLintInputFiles(tokenElements, tempDirectory);

		ExecutionResult result = executeSwiftLint(tempDirectory);

		processResultAndPersistFindings(uniformPathToElement, result);

		FileSystemUtils.deleteRecursively(tempDirectory);
	}

	private Map<String, TokenElementInfo> prepareSwiftLintInputFiles(List<TokenElementInfo> tokenElements,
			CanonicalFile tempDirectory) throws IOException, ProjectConfigurationException {
		Map<String, TokenElementInfo> uniformPathToElement = new HashMap<>();
		for (TokenElementInfo tokenElement : tokenElements) {
			// Each element is written under the temp directory at its uniform path, so a/B.swift
			// becomes tempDir/a/B.swift; two elements with the same path would leave only the last
			// file and the last map entry.
			File file = new File(tempDirectory, tokenElement.getUniformPath());
			FileSystemUtils.writeFileUTF8(file, tokenElement.getText());
			uniformPathToElement.put(tokenElement.getUniformPath(), tokenElement);
		}
		writeSwiftLintConfiguration(tempDirectory);
		return uniformPathToElement;
	}

	private void processResultAndPersistFindings(Map<String, TokenElementInfo> uniformPathToElement,
			ExecutionResult result) throws StorageException {
		String stdErr = result.getStderr();
		LOGGER.info(stdErr);

		// A failed run without output keeps the stored findings; otherwise its output is still
		// parsed and synchronized, so partial output still produces findings.
		if (!wasSuccessfulRun(result)) {
			LOGGER.error("SwiftLint result code: " + result.getReturnCode());
			if (result.getStdout() == null || result.getStdout().trim().isEmpty()) {
				// For example, return code 1 with stdout of only whitespace returns here, before
				// any parsing or synchronization.
				return;
			}
		}

		// The parser gets the path map built in prepareSwiftLintInputFiles together with
		// pathLookupIndex.
		SwiftLintOutputParser outputParser = new SwiftLintOutputParser(pathLookupIndex, uniformPathToElement);
		ListMap<String, IndexFinding> findings = outputParser.parseOutput(result.getStdout());
		synchronizeFindings(findings, "swiftlint");
	}

	private static ExecutionResult executeSwiftLint(CanonicalFile tempDirectory) throws IOException {
		List<String> command = List.of(SWIFTLINT_EXECUTABLE);
		// No arguments are passed; the working directory alone tells SwiftLint what to lint and
		// which .swiftlint.yml to use.
		ProcessBuilder processBuilder = new ProcessBuilder(command).directory(tempDirectory);

		return ProcessUtils.execute(processBuilder);
	}

	private @NonNull CanonicalFile createTemporaryDirectory() throws IOException {
		// The empty suffix plus the mkdir below turn the temp name into a directory rather than a
		// file.
		CanonicalFile tempDirectory = getTempFile("swiftlint", "");
		FileSystemUtils.mkdir(tempDirectory);
		return tempDirectory;
	}

	private void writeSwiftLintConfiguration(CanonicalFile tempDirectory) throws IOException,
			ProjectConfigurationException {
		File configurationFile = new File(tempDirectory, ".swiftlint.yml");
		SwiftLintConfigurationFileGenerator configFileGenerator = new SwiftLintConfigurationFileGenerator(
				selectedChecks,
				selectedOptions, checkOptionValues, checkOptionTypes);
		FileSystemUtils.writeFileUTF8(configurationFile, configFileGenerator.generateSwiftLintConfiguration());
	}

	private static boolean wasSuccessfulRun(ExecutionResult result) {
		// Return codes 0 and 2 both count as a successful run.
		return result.getReturnCode() == 0 || result.getReturnCode() == 2;
	}

}
