/*
 * Runs cppcheck over a batch of C/C++ token elements and turns the issues it reports into index
 * findings grouped by uniform path. prepareAndRunCppcheck first copies the analysed files and
 * their relevant include files into one shared "code" directory under the temp directory. It then
 * builds up to two jobs per element: a "--check-config" run for the include-related checks and a
 * normal run for all other selected checks. Each job writes a suppression list and a compilation
 * database into its own check directory, runs the process with a timeout, parses stderr lines into
 * result items and converts them into findings, which are merged into one shared ListMap under a
 * lock. Normal jobs run on a static fixed thread pool; dry runs go serially and stop after writing
 * the configuration and command files.
 */
package com.melnevo.index.findings.cppcheck;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.concurrency.WrappedExecutorServiceProducer;
import org.solmerio.engine.index.license.LicenseManager;
import com.melnevo.index.configuration.tools.CppcheckConfigurationBase;
import com.melnevo.index.configuration.tools.CppcheckInternalConfiguration;
import com.melnevo.index.configuration.tools.CppcheckPremiumConfiguration;
import com.melnevo.index.findings.ClangTidyAndCppcheckRunnerBase;
import com.melnevo.index.findings.CppFileUtils;
import com.melnevo.index.findings.CppIncludeHandler;
import com.melnevo.index.findings.CppIncludeHandler.IncludeFile;
import com.melnevo.index.findings.CppIntegratedToolUtils;
import com.melnevo.index.findings.CppToolAnalysisTokenElementDetails;
import com.melnevo.index.findings.IntegratedToolUtils;
import com.melnevo.index.findings.clangtidy.ProcessWrapper;
import com.melnevo.index.findings.clangtidy.ShallowCodeFileRepresentation;
import com.melnevo.index.findings.cppcheck.CppcheckOutputParser.CppcheckResultItem;
import com.melnevo.index.resource.element_details.CodeScopeDetail;

import eu.galriro.check.framework.core.registry.CheckMapping;
import eu.galriro.check.framework.core.registry.GuidelineMapping;
import eu.galriro.check.framework.core.ruleset.RulesetInfo;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Runs cppcheck on C/C++ files and converts its output to findings.
 */
public class CppcheckRunner extends ClangTidyAndCppcheckRunnerBase {

	/**
	 * The VM property for the path to the cppcheck executable.
	 */
	public static final String CPPCHECK_EXE_VM_PROPERTY_NAME = "com.melnevo.cppcheck-exe";

	/**
	 * The VM property for the path to the cppcheck license file.
	 */
	public static final String CPPCHECK_LICENSE_FILE_PATH_VM_PROPERTY_NAME = "com.melnevo.cppcheck-license-path";

	/**
	 * VM property that sets the size of the job thread pool; it is read only once, when the class
	 * is initialised.
	 */
	private static final String CPPCHECK_MAX_PARALLEL_PROCESSES_VM_OPTION = "com.melnevo.cppcheck.max-num-parallel-processes";

	/**
	 * Pool size used when the property is absent; the value is parsed with Integer.parseInt, so a
	 * non-numeric property value makes class initialisation fail.
	 */
	private static final String CPPCHECK_MAX_PARALLEL_PROCESSES_DEFAULT = "5";

	/**
	 * VM property for the per-process timeout in minutes; unlike the pool size,
	 * determineCppcheckProcessTimeoutMinutes reads it again on every run.
	 */
	private static final String CPPCHECK_PROCESS_TIMEOUT_VM_OPTION = "com.melnevo.cppcheck.process_timeout_minutes";

	private static final String CPPCHECK_PROCESS_TIMEOUT_DEFAULT = "7";

	/**
	 * Static and shared by every call to prepareAndRunCppcheck, so the pool size caps concurrent
	 * cppcheck processes across the whole JVM, not per batch.
	 */
	private static final ExecutorService CPPCHECK_JOB_EXECUTOR = WrappedExecutorServiceProducer.newFixedThreadPool(
			Integer.parseInt(System.getProperty(CPPCHECK_MAX_PARALLEL_PROCESSES_VM_OPTION,
					CPPCHECK_MAX_PARALLEL_PROCESSES_DEFAULT)));

	/** Default name of the cppcheck executable */
	public static final String CPPCHECK_EXECUTABLE_DEFAULT_NAME = "cppcheck";

	/** Default cppcheck premium executable location for use in docker container */
	public static final String CPPCHECK_PREMIUM_DOCKER_DEFAULT_LOCATION = "/opt/cppcheck-premium/cppcheck";

	/**
	 * Compilation database written into each check directory and handed to cppcheck through
	 * --project.
	 */
	private static final String COMPILE_COMMANDS_FILE_NAME = "compile_commands.json";

	/**
	 * Suppression list name, used both when writing the file in writeCppcheckConfig and when
	 * passing its path in createProcessWrapper, so both places must agree.
	 */
	private static final String CPPCHECK_SUPPRESS_CHECK_FILE = "suppress.txt";

	/** The name of the command txt file written for analysed elements */
	public static final String CPPCHECK_COMMAND_TXT_FILE_NAME = "CppcheckCommand.txt";

	/**
	 * Values for the --language argument; elements of other languages get no --language argument
	 * at all.
	 */
	private static final String CPPCHECK_COMMAND_LANGUAGE_C = "c";
	private static final String CPPCHECK_COMMAND_LANGUAGE_CPP = "c++";

	/**
	 * Categories enabled on every run; the suppression list then narrows the output down to the
	 * selected check ids.
	 */
	private static final String CPPCHECK_COMMAND_ENABLE_ARGUMENTS = "warning,style,performance,portability,information,missingInclude";

	/**
	 * Lines containing this marker are dropped by filterErrorLog before the error log is logged as
	 * a warning.
	 */
	private static final String UNMATCHED_SUPPRESSION = "[unmatchedSuppression]";

	/**
	 * Checks that are run in a separate cppcheck run with "--check-config".
	 */
	private static final Set<String> CONFIG_CHECKS = Set.of("missingInclude", "missingIncludeSystem",
			"premium-missingInclude", "premium-missingIncludeSystem");
	/**
	 * Checks whose messages get STANDARD_LIBRARY_HEADER_NOTE removed in determineFindingMessage.
	 */
	private static final Set<String> CHECKS_WITH_UNECESSARY_WARNING = Set.of("missingIncludeSystem",
			"premium-missingIncludeSystem");

	/**
	 * Removed by exact text replacement, including the leading space, so it must match the tool's
	 * message character for character.
	 */
	private static final String STANDARD_LIBRARY_HEADER_NOTE = " Please note: Cppcheck does not need standard library headers to get proper results.";
	/**
	 * Prepended by tryBuildCheckIdFromCppcheckErrorId to ids from premium runs so they match the
	 * keys of the selected check mappings.
	 */
	private static final String CPPCHECK_PREMIUM_CHECKID_PREFIX = "premium-";

	/**
	 * If set, Melnevo will back up the directories containing Cppcheck job logs to the specified location upon
	 * timeout of a Cppcheck job.
	 */
	private static final String BACKUP_TIMEOUT_SETUPS_JVM_PROPERTY_NAME = "com" + ".melnevo.debug.cppcheck.timeout" + ".setup_backup_dir";
	/**
	 * Null when the property is unset; it is handed to IntegratedToolUtils.reportTimeout as the
	 * backup target when a process times out.
	 */
	private static final File SETUP_BACKUP_DIRECTORY = Optional.ofNullable(
			System.getProperty(BACKUP_TIMEOUT_SETUPS_JVM_PROPERTY_NAME)).map(File::new).orElse(null);

	/**
	 * Charset for the suppression list and the compilation database; the command file is written
	 * as UTF-8 instead.
	 */
	private static final Charset CHARSET = FileSystemUtils.SYSTEM_CHARSET;

	/** Prepare and run cppcheck. */
	public static ListMap<String, IndexFinding> prepareAndRunCppcheck(
			List<BasicTokenElementInfo> filesToAnalyze, File tempDirectory,
			CodeScopeAware<Map<String, CheckMapping>> selectedCheckMappings,
			CodeScopeAware<String> enabledChecksForCRegex, CodeScopeAware<List<String>> globalCompilerArgumentsPerCodeScope,
			boolean dryRun, CppIncludeHandler includeHandler, boolean cppCheckPremiumEnabled,
							CppToolAnalysisTokenElementDetails tokenElementDetails)
			throws IOException, StorageException {

		// Shared by all jobs of this call; parallel jobs add to it only inside the synchronized
		// block in setupConfigAndRunForElement.
		ListMap<String, IndexFinding> findingsByAnalysisPath = new ListMap<>();
		// One code directory for all jobs: it is the working directory of every process and the
		// prefix stripped from reported source paths.
		File codeDirectory = new File(tempDirectory, "code");
		FileSystemUtils.ensureDirectoryExists(codeDirectory.toPath());

		// Write code to directory
		Map<String, Set<IncludeFile>> relevantIncludeFilesMap = computeRelevantIncludeFilesMap(filesToAnalyze,
				includeHandler, tokenElementDetails.includePathDetails());
		// Files are loaded and written before any job is created, because the jobs only read from
		// the code directory.
		Map<String, ShallowCodeFileRepresentation> fileContents = loadFileContents(filesToAnalyze,
				relevantIncludeFilesMap, includeHandler);
		writeFiles(fileContents.values(), codeDirectory);

		// Built once from the loaded contents, so every job maps line numbers to offsets on the
		// same text, including the include files.
		LineOffsetConverterCache lineOffsetConverterCache = new LineOffsetConverterCache(fileContents);

		// Run Cppcheck for all files
		if (dryRun) {
			// Dry run: one job per element, run serially on the calling thread with all selected
			// checks of the code scope, with no config split and no C regex filtering; isDryRun
			// makes runCppcheckOnElement stop after writing the command file, so the returned map
			// stays empty.
			for (int i = 0; i < filesToAnalyze.size(); i++) {
				BasicTokenElementInfo element = filesToAnalyze.get(i);
				CodeScopeName codeScopeName = CodeScopeDetail.getCodeScopeNameFromTokenElement(element);
				Set<IncludeFile> relevantIncludeFiles = relevantIncludeFilesMap.getOrDefault(element.getUniformPath(),
						Collections.emptySet());
				String mainFile = CppFileUtils.determineTargetFilePathForProcessBuilder(element.getUniformPath(),
						codeDirectory);
				// Guideline rules are looked up here per element language instead of from the
				// preloaded map used for real runs.
				CppcheckRunParameters cppcheckRunParameters = new CppcheckRunParameters("check_" + i, element,
						mainFile, false, selectedCheckMappings.getValue(codeScopeName), cppCheckPremiumEnabled, true,
						GuidelineMapping.getInstance().getRulesByCheckId(Set.of(element.getLanguage())), codeDirectory);

				// The check directory is named "check" + i while the job id is "check_" + i; the
				// id only appears in debug logging.
				setupConfigAndRunForElement(globalCompilerArgumentsPerCodeScope.getValue(codeScopeName), findingsByAnalysisPath, relevantIncludeFiles,
						new File(tempDirectory, "check" + i), includeHandler, cppcheckRunParameters,
						lineOffsetConverterCache, tokenElementDetails);
			}
			return findingsByAnalysisPath;
		}

		// Loaded once per supported language before the loop, so jobs share one lookup per
		// language instead of querying the guideline mapping per element.
		Map<ELanguage, ListMap<String, RulesetInfo>> guidelineRulesByLanguage = loadGuidelineMappingRulesByLanguageMap();

		List<Callable<Void>> cppcheckJobs = new ArrayList<>();
		for (int i = 0; i < filesToAnalyze.size(); i++) {
			// Copy of the loop index, needed because the job lambdas may only capture effectively
			// final variables.
			final int finalI = i;
			BasicTokenElementInfo element = filesToAnalyze.get(i);
			CodeScopeName codeScopeName = CodeScopeDetail.getCodeScopeNameFromTokenElement(element);
			// Computed for every element, but getSelectedChecksForElement uses it only for C
			// elements; a missing check map becomes an empty map here.
			Map<String, CheckMapping> enabledChecksForC = filterChecksByRegex(
					selectedCheckMappings.getValue(codeScopeName),
					enabledChecksForCRegex.getValueWithDefault(codeScopeName));
			Set<IncludeFile> relevantIncludeFiles = relevantIncludeFilesMap.getOrDefault(element.getUniformPath(),
					Collections.emptySet());
			String mainFile = CppFileUtils.determineTargetFilePathForProcessBuilder(element.getUniformPath(), codeDirectory);

			Map<String, CheckMapping> selectedChecksForElement = getSelectedChecksForElement(
					selectedCheckMappings.getValue(codeScopeName), element, enabledChecksForC);
			// Splits the selection into two disjoint maps, because include checks only report in
			// --check-config mode. Example: a selection of missingInclude and nullPointer for
			// element 0 gives one job in check_config0 with missingInclude and one in check_0 with
			// nullPointer.
			Map<String, CheckMapping> enabledConfigChecks = filterMatchingEntries(selectedChecksForElement,
					CONFIG_CHECKS::contains);
			Map<String, CheckMapping> enabledNonConfigChecks = filterMatchingEntries(selectedChecksForElement,
					checkId -> !CONFIG_CHECKS.contains(checkId));

			// Read on the calling thread so the lambdas capture plain values rather than the
			// code-scope-aware objects.
			List<String> globalCompilerArguments = globalCompilerArgumentsPerCodeScope.getValue(codeScopeName);
			// Null if the element language is not in the supported set loaded above.
			ListMap<String, RulesetInfo> guidelineMappingRules = guidelineRulesByLanguage.get(element.getLanguage());
			// A job is added only for a non-empty map, so an element with no selected checks
			// starts no process at all.
			if (!enabledConfigChecks.isEmpty()) {
				CppcheckRunParameters cppcheckRunParameters = new CppcheckRunParameters("check_config" + finalI,
						element, mainFile, true, enabledConfigChecks, cppCheckPremiumEnabled, false,
						guidelineMappingRules, codeDirectory);
				cppcheckJobs.add(() -> setupConfigAndRunForElement(globalCompilerArguments, findingsByAnalysisPath,
						relevantIncludeFiles, new File(tempDirectory, "check_config" + finalI), includeHandler,
						cppcheckRunParameters, lineOffsetConverterCache, tokenElementDetails));
			}
			if (!enabledNonConfigChecks.isEmpty()) {
				CppcheckRunParameters cppcheckRunParameters = new CppcheckRunParameters("check_" + finalI,
						element, mainFile, false, enabledNonConfigChecks, cppCheckPremiumEnabled, false,
						guidelineMappingRules, codeDirectory);
				cppcheckJobs.add(() -> setupConfigAndRunForElement(globalCompilerArguments, findingsByAnalysisPath,
						relevantIncludeFiles, new File(tempDirectory, "check_" + finalI), includeHandler,
						cppcheckRunParameters, lineOffsetConverterCache, tokenElementDetails));
			}
		}

		// Each job merges its own findings into findingsByAnalysisPath, which is returned after
		// this call.
		executeJobsInParallel(cppcheckJobs, CPPCHECK_JOB_EXECUTOR, "cppcheck");

		return findingsByAnalysisPath;
	}

	/**
	 * Copies the entries whose key satisfies the predicate into a new HashMap; the input is
	 * untouched and insertion order is not kept.
	 */
	private static Map<String, CheckMapping> filterMatchingEntries(Map<String, CheckMapping> inputMap,
			Predicate<String> matchingCondition) {
		Map<String, CheckMapping> result = new HashMap<>();
		for (Entry<String, CheckMapping> entry : inputMap.entrySet()) {
			if (matchingCondition.test(entry.getKey())) {
				result.put(entry.getKey(), entry.getValue());
			}
		}
		return result;
	}

	/**
	 * Maps each language of CppcheckSynchronizer.SUPPORTED_LANGUAGES to its guideline rules
	 * grouped by check id.
	 */
	private static Map<ELanguage, ListMap<String, RulesetInfo>> loadGuidelineMappingRulesByLanguageMap() {
		Map<ELanguage, ListMap<String, RulesetInfo>> result = new HashMap<>();
		for (ELanguage language : CppcheckSynchronizer.SUPPORTED_LANGUAGES) {
			result.put(language, GuidelineMapping.getInstance().getRulesByCheckId(Set.of(language)));
		}
		return result;
	}

	/**
	 * Applies a regular expression to a map of {@link CheckMapping}. If no regular
	 * expression is specified, the map is returned unmodified.
	 */
	private static Map<String, CheckMapping> filterChecksByRegex(Map<String, CheckMapping> selectedChecks, String regex) {
		// A null selection yields an empty map; a null regex returns the same map instance, not a
		// copy.
		if (selectedChecks == null) {
			return new LinkedHashMap<>();
		} else if (regex == null) {
			return selectedChecks;
		}

		// String.matches needs the whole id to match: the regex "null.*" keeps "nullPointer" but
		// drops "premium-nullPointer".
		HashMap<String, CheckMapping> result = new HashMap<>();
		for (Entry<String, CheckMapping> entry : selectedChecks.entrySet()) {
			if (entry.getKey().matches(regex)) {
				result.put(entry.getKey(), entry.getValue());
			}
		}

		return result;
	}

	/**
	 * Only C elements use the regex-filtered map; every other language, including Objective-C,
	 * uses the full selection of its code scope.
	 */
	private static Map<String, CheckMapping> getSelectedChecksForElement(Map<String, CheckMapping> selectedChecks,
			BasicTokenElementInfo element, Map<String, CheckMapping> enabledChecksForC) {
		ELanguage language = element.getLanguage();
		if (language == ELanguage.C) {
			return enabledChecksForC;
		}
		return selectedChecks;
	}

	/**
	 * Job body returning Void so it fits a Callable. Storage and IO failures are logged and
	 * swallowed, so one failing element does not stop the other jobs; that element just adds no
	 * findings.
	 */
	private static Void setupConfigAndRunForElement(List<String> globalCompilerArguments,
			ListMap<String, IndexFinding> findingsByAnalysisPath, Set<IncludeFile> relevantIncludeFiles, File checkDirectory,
			CppIncludeHandler includeHandler, CppcheckRunParameters jobParameters,
			LineOffsetConverterCache lineOffsetConverterCache, CppToolAnalysisTokenElementDetails tokenElementDetails) {
		// Ensure directories exist
		LOGGER.debug("starting cppcheck job " + jobParameters.jobId);
		try {
			FileSystemUtils.ensureDirectoryExists(checkDirectory.toPath());
			// The include handler's compiler commands for the element, with the code scope's
			// global arguments concatenated to them.
			List<String> compilerCommandAndArguments = buildCompilerCommandsAndArguments(jobParameters.basicElement,
					globalCompilerArguments, relevantIncludeFiles, includeHandler, tokenElementDetails);

			// Must come before runCppcheckOnElement, because the command line points at the
			// suppression list and compilation database in checkDirectory.
			writeCppcheckRunConfigFiles(jobParameters.enabledCheckMappings.keySet(), compilerCommandAndArguments,
					checkDirectory, jobParameters.codeDirectory, jobParameters.mainFilePath,
					jobParameters.isCppcheckPremium);

			List<IndexFinding> findingsFromAnalysisOfElement = runCppcheckOnElement(checkDirectory,
					jobParameters.codeDirectory, jobParameters, lineOffsetConverterCache);

			// Lock on the shared map, because several pool threads add to it concurrently.
			synchronized (findingsByAnalysisPath) {
				findingsByAnalysisPath.addAll(jobParameters.basicElement.getUniformPath(),
						findingsFromAnalysisOfElement);
			}
		} catch (StorageException | IOException e) {
			LOGGER.error("Exception while running cppcheck for uniform path {}", jobParameters.basicElement.getUniformPath(),
					e);
			LOGGER.debug("finishing cppcheck job " + jobParameters.jobId + " with error");
		}
		LOGGER.debug("finishing cppcheck job " + jobParameters.jobId);
		return null;
	}

	private static @NonNull List<String> buildCompilerCommandsAndArguments(
			BasicTokenElementInfo element, List<String> globalCompilerArguments,
			Set<IncludeFile> relevantIncludeFiles, CppIncludeHandler includeHandler,
									CppToolAnalysisTokenElementDetails tokenElementDetails)
			throws StorageException {
		List<String> compilerCommands = includeHandler.determineCompilerCommands(element, relevantIncludeFiles,
				tokenElementDetails, true);
		return concatenateCompilerArguments(compilerCommands, globalCompilerArguments);
	}

	private static List<IndexFinding> runCppcheckOnElement(File checkDirectory, File codeDirectory,
			CppcheckRunParameters jobParameters, LineOffsetConverterCache lineOffsetConverterCache)
			throws IOException {
		// The command file is written before the dry-run check, so even a dry run leaves the exact
		// command in the check directory.
		ProcessWrapper process = createProcessWrapper(codeDirectory, checkDirectory, jobParameters.isConfigCheck,
				jobParameters.basicElement, jobParameters.isCppcheckPremium);

		writeCommandFile(List.of(process), checkDirectory);

		// Dry run ends here: configuration and command are on disk but no process is started.
		if (jobParameters.isDryRun) {
			return Collections.emptyList();
		}

		List<CppcheckResultItem> resultItems = runCppcheck(process, jobParameters.mainFilePath, 
				checkDirectory, codeDirectory);

		// Only items whose check id is in enabledCheckMappings survive conversion; the rest are
		// dropped there.
		List<IndexFinding> findings = convertCppcheckResultsToFindings(codeDirectory, jobParameters.basicElement,
				resultItems, jobParameters.isCppcheckPremium, jobParameters.enabledCheckMappings,
				jobParameters.guidelineRulesPerCheckId, lineOffsetConverterCache);
		return findings;
	}

	private static void writeCppcheckRunConfigFiles(Set<String> checkSelector,
			List<String> compilerCommandAndArguments, File checkDirectory, File codeDirectory, String mainFile,
			boolean isPremium) throws IOException {
		// The suppression list is derived from the enabled check ids; the compilation database
		// carries the compiler arguments for the main file.
		writeCppcheckConfig(checkDirectory, checkSelector, isPremium);

		File compilationCommand = new File(checkDirectory, COMPILE_COMMANDS_FILE_NAME);
		CppIncludeHandler.writeCompilationDb(codeDirectory, compilationCommand, compilerCommandAndArguments,
				mainFile, CHARSET);
	}

	/**
	 * Stdout is discarded; issues are parsed from stderr line by line as they arrive, and every
	 * stderr line is also kept in errorLog. Lines that parseIssue does not recognise appear only
	 * in the logs.
	 */
	private static List<CppcheckResultItem> runCppcheck(ProcessWrapper process, String mainFile, File checkDirectory,
			File codeDirectory) {
		List<CppcheckResultItem> resultItems = new ArrayList<>();
		process.setOutputConsumer(t -> {
			// ignore
		});

		StringBuilder errorLog = new StringBuilder();
		process.setErrorConsumer(line -> {
			errorLog.append(line).append('\n');
			Optional<CppcheckResultItem> resultItem = CppcheckOutputParser.parseIssue(line);
			resultItem.ifPresent(resultItems::add);
		});

		// Read on every run, so a changed property takes effect for the next process.
		int timeoutMinutes = determineCppcheckProcessTimeoutMinutes();
		int returnCode;
		try {
			// On timeout the partial stderr and both directories go to reportTimeout and any items
			// parsed so far are discarded.
			returnCode = process.runWithTimeoutException(timeoutMinutes);
		} catch (TimeoutException e) {
			IntegratedToolUtils.reportTimeout(e.getMessage(), errorLog.toString(), mainFile, List.of(checkDirectory, codeDirectory), "cppcheck", SETUP_BACKUP_DIRECTORY);
			return Collections.emptyList();
		}

		// A non-zero exit with stderr output logs the filtered log as a warning (if anything
		// remains) and the full log at debug level.
		if (returnCode != 0 && !errorLog.isEmpty()) {
			String completeErrorLog = errorLog.toString();
			String reducedErrorLog = filterErrorLog(completeErrorLog);
			if (!reducedErrorLog.isEmpty()) {
				LOGGER.warn("Received errors from cppcheck on file {}:\n{}", mainFile, reducedErrorLog);
			}
			LOGGER.debug("Full cppcheck error log on file {}:\n{}", mainFile, completeErrorLog);
		}

		// Only exit code -1 discards the parsed items; any other code, for example 1 with two
		// parsed issues, still returns both items.
		if (returnCode != -1) {
			return resultItems;
		}
		return Collections.emptyList();
	}

	/**
	 * An unparsable property value is rethrown as NumberFormatException naming the property and
	 * the value; a parsed value is not range-checked.
	 */
	private static int determineCppcheckProcessTimeoutMinutes() {
		String optionValue = System.getProperty(CPPCHECK_PROCESS_TIMEOUT_VM_OPTION, CPPCHECK_PROCESS_TIMEOUT_DEFAULT);
		try {
			return Integer.parseInt(optionValue);
		} catch (NumberFormatException e) {
			throw new NumberFormatException("Could not parse the value of the VM option "
					+ CPPCHECK_PROCESS_TIMEOUT_VM_OPTION + " as an integer. This must be a timeout (positive " +
					"integer) in minutes. The value is `" + optionValue + "`.");
		}
	}

	/**
	 * Builds the full command line. Premium runs take the license file from the VM property, else
	 * the license manager location with a "file:" prefix stripped, and pick C guideline arguments
	 * for C and Objective-C and C++ ones for all other languages; non-premium runs use the misra
	 * addon instead.
	 */
	private static ProcessWrapper createProcessWrapper(File codeDirectory, File checkDir, boolean isConfigCheckRun,
			BasicTokenElementInfo element,
			boolean isPremium) {
		String cppcheckExe = loadConfiguredCppcheckExe();
		ProcessWrapper process = new ProcessWrapper(cppcheckExe);
		process.setWorkingDirectory(codeDirectory);
		process.addArgument("--enable=" + CPPCHECK_COMMAND_ENABLE_ARGUMENTS);
		if (isPremium) {
			String propertyValue = System.getProperty(CPPCHECK_LICENSE_FILE_PATH_VM_PROPERTY_NAME);
			if (propertyValue != null) {
				process.addArgument("--premium-license-file=" + propertyValue);
			} else {
				LicenseManager licenseManager = LicenseManager.getInstance();
				String license = StringUtils.stripPrefix(licenseManager.getLicenseLocation(), "file:");
				process.addArgument("--premium-license-file=" + license);
			}
			if (element.getLanguage() == ELanguage.C || element.getLanguage() == ELanguage.OBJECTIVE_C) {
				process.addArgument("--premium=misra-c-2023");
				process.addArgument("--premium=cert-c-2016");
			} else {
				process.addArgument("--premium=misra-cpp-2023");
				process.addArgument("--premium=cert-cpp-2016");
				process.addArgument("--premium=autosar");
			}
		} else {
			process.addArgument("--addon=misra");
		}
		// suppress all checks that are not enabled
		process.addArgument("--suppressions-list=" + checkDir.getAbsolutePath() + "/" + CPPCHECK_SUPPRESS_CHECK_FILE);
		process.addArgument("--project=" + new File(checkDir, COMPILE_COMMANDS_FILE_NAME).getAbsolutePath());
		// Config-check jobs add this flag; it is the only argument that differs between the two
		// jobs of one element.
		if (isConfigCheckRun) {
			process.addArgument("--check-config");
		}
		// Objective-C gets no --language argument, so cppcheck decides the language itself.
		if (element.getLanguage() == ELanguage.C) {
			process.addArgument("--language=" + CPPCHECK_COMMAND_LANGUAGE_C);
		} else if (element.getLanguage() == ELanguage.CPP || element.getLanguage() == ELanguage.CPP_MS_CLI) {
			process.addArgument("--language=" + CPPCHECK_COMMAND_LANGUAGE_CPP);
		}
		return process;
	}

	/**
	 * Joins the commands of all given processes with a blank line; callers here pass a single
	 * process.
	 */
	private static void writeCommandFile(List<ProcessWrapper> processes, File checkDir) throws IOException {
		FileSystemUtils.writeFileUTF8(new File(checkDir, CPPCHECK_COMMAND_TXT_FILE_NAME).toPath(),
				"This is the command we use to run cppcheck (using this folder as working directory):\n"
						+ processes.stream().map(ProcessWrapper::getCommand).collect(Collectors.joining("\n\n")));
	}

	/**
	 * Drops empty lines, lines that are only "^" and unmatched-suppression lines, then joins the
	 * rest with newlines and no trailing newline. Example: "a\n\n^\nb" becomes "a\nb".
	 */
	private static String filterErrorLog(String completeErrorLog) {
		StringBuilder reducedLog = new StringBuilder();
		for (String line : StringUtils.splitLines(completeErrorLog)) {
			if (line.isEmpty() || line.equals("^") || line.contains(UNMATCHED_SUPPRESSION)) {
				continue;
			}
			if (reducedLog.length() > 0) {
				reducedLog.append('\n');
			}
			reducedLog.append(line);
		}
		return reducedLog.toString();
	}

	/**
	 * @param enabledChecks
	 *            a set of checkIds that should NOT be suppressed but rather run
	 *            during analysis.
	 */
	private static void writeCppcheckConfig(File checkDirectory, Set<String> enabledChecks, boolean isPremium)
			throws IOException {
		// Premium and internal configurations differ in which check ids exist and can therefore be
		// suppressed.
		CppcheckConfigurationBase configurationBase;
		if (isPremium) {
			configurationBase = new CppcheckPremiumConfiguration();
		} else {
			configurationBase = new CppcheckInternalConfiguration();
		}

		// get all available checkIds
		List<String> availableCheckIds = configurationBase.loadAvailableCheckIds();
		File configFile = new File(checkDirectory, CPPCHECK_SUPPRESS_CHECK_FILE);

		// create String with the checkIds that are not enabled and should be suppressed
		StringBuilder suppressBuilder = new StringBuilder();
		// Every available id not in enabledChecks is suppressed, one per line; an empty enabled
		// set suppresses all available ids, and an enabled id that is not available is simply
		// never listed.
		for (String availableCheckId : availableCheckIds) {
			if (!enabledChecks.contains(availableCheckId)) {
				suppressBuilder.append(availableCheckId).append(StringUtils.LINE_SEPARATOR);
			}
		}
		FileSystemUtils.writeFile(configFile.toPath(), suppressBuilder.toString(), CHARSET);
	}

	private static List<IndexFinding> convertCppcheckResultsToFindings(File codeDir, BasicTokenElementInfo element,
			List<CppcheckResultItem> resultItems, boolean isPremium, Map<String, CheckMapping> selectedChecks,
			ListMap<String, RulesetInfo> guidelineRulesPerCheckId, LineOffsetConverterCache lineOffsetConverterCache) {

		// An empty result list returns early without any per-item work.
		if (resultItems.isEmpty()) {
			return Collections.emptyList();
		}

		List<IndexFinding> findings = new ArrayList<>();
		String uniformPath = element.getUniformPath();
		for (CppcheckResultItem resultItem : resultItems) {
			// Internal-error and invalid-license items are logged and never become findings.
			if (handlePotentialErrorLog(resultItem, uniformPath)) {
				continue;
			}

			Optional<IndexFinding> finding = tryGenerateFindingForCppCheckResultItem(element, isPremium, selectedChecks,
					guidelineRulesPerCheckId, resultItem, lineOffsetConverterCache, codeDir);
			if (finding.isPresent()) {
				findings.add(finding.get());
			}
		}

		return findings;
	}

	/**
	 * Returns empty when the source file lies outside the code directory, when the finding is in
	 * another file and cross-file analysis is off, when the check id is not selected, or when no
	 * line converter exists for the path.
	 */
	private static Optional<IndexFinding> tryGenerateFindingForCppCheckResultItem(BasicTokenElementInfo element,
			boolean isPremium, Map<String, CheckMapping> selectedChecks,
			ListMap<String, RulesetInfo> guidelineRulesPerCheckId, CppcheckResultItem resultItem,
			LineOffsetConverterCache lineOffsetConverterCache, File codeDir) {
		Optional<String> findingLocationPath = determineUniformPathFromCppcheckSourceFile(resultItem, codeDir);
		if (findingLocationPath.isEmpty()) {
			return Optional.empty();
		}

		boolean crossFileAnalysisEnabled = EFeatureToggle.ENABLE_CLANG_TIDY_CPPCHECK_CROSS_FILE_ANALYSIS
				.isEnabled();
		// findings in other files are only kept if cross-file analysis is active
		if ((CppIntegratedToolUtils.isReanalyzeOnHeaderChangeAnalysisDisabled() || !crossFileAnalysisEnabled) && !element
				.getUniformPath().equals(findingLocationPath.get())) {
			return Optional.empty();
		}
		// Premium ids are normalised before lookup so they match the configured check ids.
		String checkId = tryBuildCheckIdFromCppcheckErrorId(isPremium, resultItem.checkId());
		CheckMapping checkMapping = selectedChecks.get(checkId);
		if (checkMapping == null) {
			return Optional.empty();
		}
		Optional<LineOffsetConverter> lineOffsetConverter = lineOffsetConverterCache.getLineOffsetConverter(findingLocationPath.get());
		if(lineOffsetConverter.isEmpty()){
			return Optional.empty();
		}
		// Null when the check id has no guideline rules; createFinding then sets no guideline
		// mapping.
		@Nullable
		List<RulesetInfo> guidelineRules = guidelineRulesPerCheckId.getCollection(checkId);
		IndexFinding finding = createFinding(findingLocationPath.get(), resultItem, checkMapping,
				guidelineRules, lineOffsetConverter.get());
		CodeScopeName codeScopeName = CodeScopeDetail.getCodeScopeNameFromTokenElement(element);
		finding.setCodeScopeName(codeScopeName);
		return Optional.of(finding);
	}

	private static IndexFinding createFinding(String findingLocationUniformPath, CppcheckResultItem resultItem,
			CheckMapping checkMapping, @Nullable List<RulesetInfo> guidelineRules, LineOffsetConverter lineOffsetConverter) {
		int line = resultItem.lineNumber();
		TextRegionLocation location = new TextRegionLocation(findingLocationUniformPath,
				lineOffsetConverter.getOffset(line), lineOffsetConverter.getOffset(line + 1) - 1, line, line);
		String message = determineFindingMessage(resultItem, checkMapping);
		IndexFinding finding = new IndexFinding(checkMapping.checkId, "cppcheck", message, location);
		if (guidelineRules != null) {
			finding.setGuidelineMapping(mapRuleDescriptionsByGuidelineName(guidelineRules));
		}
		return finding;
	}

	private static String determineFindingMessage(CppcheckResultItem resultItem, CheckMapping checkMapping) {
		// Messages with this placeholder hint carry no real text, so the readable check name is
		// used instead.
		if (resultItem.message()
				.contains("(use --rule-texts=< file> to get proper output)")) {
			return checkMapping.getReadableCheckName();
		} else {
			// Remove irritating message:
			// Please note: Cppcheck does not need standard library headers to get proper
			// results.
			// Do not include these in 'missingInclude' messages.
			String message = resultItem.message();
			// The note is removed before markdown escaping, since escaping could change the text
			// so it no longer matches.
			if (CHECKS_WITH_UNECESSARY_WARNING.contains(checkMapping.checkId)) {
				message = message.replace(STANDARD_LIBRARY_HEADER_NOTE, "");
			}
			message = MarkupUtils.escapeMarkdownRelevantSymbols(message);
			// Messages are supposed to be at most 1000 characters.
			message = StringUtils.truncateWithEllipsis(message, 1000);
			return message;
		}
	}

	/**
	 * The path must start with the absolute code directory plus a separator; the rest becomes the
	 * uniform path. Example: with code directory /t/code, the source /t/code/src/a.c gives
	 * src/a.c, while /t/code2/a.c and relative paths give empty.
	 */
	private static Optional<String> determineUniformPathFromCppcheckSourceFile(CppcheckResultItem resultItem,
			File codeDir) {
		String absolutePathPrefix = codeDir.getAbsolutePath() + File.separator;
		String sourcePath = resultItem.sourceFile();
		if (!sourcePath.startsWith(absolutePathPrefix)) {
			return Optional.empty();
		}
		sourcePath = sourcePath.substring(absolutePathPrefix.length());
		return Optional.of(CppFileUtils.makeUnixPath(sourcePath));
	}

	/**
	 * Returns true when the item was consumed by logging and must not be turned into a finding.
	 */
	private static boolean handlePotentialErrorLog(CppcheckResultItem resultItem, String uniformPath) {
		if (resultItem.checkId().equals("internalError")) {
			LOGGER.error("Cppcheck failed with an internal error for file {}: {}", uniformPath, resultItem.message());
			return true;
		} else if (resultItem.checkId().equals("premium-invalidLicense")) {
			LOGGER.error(
					"Tried to use cppcheck-premium, but cppcheck does not accept the current Melnevo license for " +
							"the premium feature.");
			return true;
		}
		return false;
	}

	/**
	 * Groups rule descriptions by ruleset name; identical descriptions within one ruleset
	 * collapse, since the values form a set.
	 */
	@NonNull
	private static SetMap<String, String> mapRuleDescriptionsByGuidelineName(
			List<RulesetInfo> rules) {
		SetMap<String, String> rulesByGuidelineId = new SetMap<>();
		for (RulesetInfo rule : rules) {
			rulesByGuidelineId.add(rule.rulesetName, rule.getFullDescription());
		}
		return rulesByGuidelineId;
	}

	/**
	 * Non-premium ids pass through unchanged. For premium: "misra-c2023-9.2" becomes
	 * "premium-misra-c-2023-9.2", "nullPointer" becomes "premium-nullPointer", and "premium-foo"
	 * stays as it is.
	 */
	private static String tryBuildCheckIdFromCppcheckErrorId(boolean isPremium, String checkId) {
		if (!isPremium) {
			return checkId;
		}
		if (checkId.startsWith("misra-c2023")) {
			// example misra-c2023-9.2
			checkId = checkId.replace("misra-c2023", "premium-misra-c-2023");
		}
		if (!checkId.startsWith(CPPCHECK_PREMIUM_CHECKID_PREFIX)) {
			checkId = CPPCHECK_PREMIUM_CHECKID_PREFIX + checkId;
		}
		return checkId;
	}

	/**
	 * Counts as available when the --version process runs without an IO error or timeout; the exit
	 * code is not checked.
	 */
	public static boolean cppCheckIsAvailable() {
		String cppcheckExe = loadConfiguredCppcheckExe();
		ProcessWrapper process = new ProcessWrapper(cppcheckExe);
		process.addArgument("--version");

		process.setOutputConsumer(t -> {
			// ignore
		});
		process.setErrorConsumer(t -> {
			// ignore
		});
		try {
			process.run(1L);
			return true;
		} catch (IOException | TimeoutException e) {
			return false;
		}
	}

	/**
	 * Runs 'cppcheck --version' and returns its output. Returns the return code and
	 * stdout+stderr.
	 */
	public static Pair<Integer, String> determineCppcheckVersion() {

		String cppcheckExe = loadConfiguredCppcheckExe();
		ProcessWrapper process = new ProcessWrapper(cppcheckExe);
		process.addArgument("--version");

		// Both consumers append to the same buffer, so stdout and stderr lines are mixed in one
		// string; StringBuffer is synchronised.
		StringBuffer combinedOut = new StringBuffer();
		process.setOutputConsumer(line -> combinedOut.append(line).append("\n"));
		process.setErrorConsumer(line -> combinedOut.append(line).append("\n"));

		// The exit code is returned to the caller as it is, without interpretation.
		int returnCode = process.runWithTimeout(1);
		return new Pair<>(returnCode, combinedOut.toString());
	}

	/**
	 * Runs 'cppcheck --errorlist' and parses the XML returned from stdout. The
	 * return code is ignored.
	 * 
	 * @return a map that maps Cppcheck check IDs to check descriptions
	 */
	public static Map<String, String> getCheckDescriptions() {
		// Parse failures are logged and the map collected so far, possibly empty, is returned; a
		// duplicated id keeps its last description.
		Map<String, String> descriptions = new HashMap<>();

		String cppcheckExe = loadConfiguredCppcheckExe();
		ProcessWrapper process = new ProcessWrapper(cppcheckExe);
		process.addArgument("--errorlist");

		StringBuilder stdOut = new StringBuilder();
		process.setOutputConsumer(line -> stdOut.append(line).append("\n"));
		process.setErrorConsumer(t -> {
			// ignore
		});

		// Exit code ignored; only the collected stdout is used.
		process.runWithTimeout(1);

		try {
			// Text before the XML declaration is cut off first; if there is no declaration,
			// stripNonXmlPrefix throws an IOException that the catch below logs.
			Document parse = XMLUtils.parse(new InputSource(new StringReader(stripNonXmlPrefix(stdOut.toString()))));
			NodeList list = parse.getElementsByTagName("error");
			for (int temp = 0; temp < list.getLength(); temp++) {
				Node node = list.item(temp);
				// Only element nodes are read; each contributes its id and verbose attributes.
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element element = (Element) node;
					String id = element.getAttribute("id");
					String description = element.getAttribute("verbose");

					description = fixMarkdownFormatting(description);
					descriptions.put(id, description);
				}
			}
		} catch (SAXException | IOException e) {
			LOGGER.error("Cannot parse output of 'cppcheck --errorlist': " + getOutputSnippet(stdOut.toString()), e);
		}

		return descriptions;
	}

	/**
	 * Caps log output at the first 200 characters of the tool output.
	 */
	private static String getOutputSnippet(String output) {
		return StringUtils.getFirstCharacters(output, 200);
	}

	/**
	 * Removes any characters before the first &lt;?xml tag to turn the raw output
	 * from 'cppcheck --errorlist' into XML that can be parsed using the
	 * {@link XMLUtils}.
	 */
	@VisibleForTesting
	static String stripNonXmlPrefix(String output) throws IOException {
		// Throws when no XML declaration is found, so callers never parse output that has no XML
		// at all.
		int xmlTagIndex = output.indexOf("<?xml");
		if (xmlTagIndex == -1) {
			throw new IOException("Expected XML tag in output of CppCheck but got: " + getOutputSnippet(output));
		}
		return output.substring(xmlTagIndex);
	}

	/**
	 * Removes the listed two-character sequences, then replaces each literal "\012" sequence with
	 * "<br>".
	 */
	private static String fixMarkdownFormatting(String description) {
		return StringUtils
				.removeAll(description,
						// Remove sequences that break the markdown rendering and turn escaped
						// line breaks into HTML line breaks.
						new String[] { "''", "\"\"", "<>" }).replace("\\012", "<br>");
	}

	/**
	 * Picks the cppcheck exe to be used to run cppcheck depending on the VM
	 * properties and the availability of the premium feature.
	 * 
	 * @return path of the cppcheck exe
	 */
	public static String loadConfiguredCppcheckExe() {
		// Order of precedence: the VM property, then the premium location if the premium toggle is
		// on and that file is executable, then the bare default name.
		String propertyValue = System.getProperty(CPPCHECK_EXE_VM_PROPERTY_NAME);
		if (propertyValue != null) {
			return propertyValue;
		}
		if (EFeatureToggle.CPPCHECK_PREMIUM_LICENSED.isEnabled()
				&& Files.isExecutable(Path.of(CPPCHECK_PREMIUM_DOCKER_DEFAULT_LOCATION))) {
			return CPPCHECK_PREMIUM_DOCKER_DEFAULT_LOCATION;
		}

		return CPPCHECK_EXECUTABLE_DEFAULT_NAME;
	}

	/**
	 * Per-job values captured in the job lambda; jobId is used only in log messages, and
	 * codeDirectory is the same for all jobs of one call.
	 */
	private record CppcheckRunParameters(String jobId, BasicTokenElementInfo basicElement, String mainFilePath,
										 boolean isConfigCheck, Map<String, CheckMapping> enabledCheckMappings,
										 boolean isCppcheckPremium, boolean isDryRun,
										 ListMap<String, RulesetInfo> guidelineRulesPerCheckId,
										 File codeDirectory) {
	}

}
