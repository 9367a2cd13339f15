/*
 * Runs ABAPLint over batches of ABAP token elements and turns its JSON report into filtered index
 * findings. executeLint builds a temporary source root and a deps folder for each batch. It fills
 * them with the linted elements, their include and dependency neighbours from the same code scope,
 * abapGit XML metadata files and an abaplint.json built from the step parameters and the language
 * version. It then launches node with the bundled CLI. The report's temporary paths are rewritten
 * before parseReport reads them. lintFiles then removes, per batch, duplicates, findings on files
 * outside the batch, "not found" findings and 'Omit me->' findings whose me-> reaches a shadowed
 * attribute.
 */
package com.melnevo.index.findings.abaplint;

import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.IndexAccess;
import org.solmerio.engine.index.core.KeyDelta;
import com.melnevo.core.analysis.StepParameter;
import org.solmerio.engine.index.dependencies.DependencyListIndex;
import com.melnevo.index.findings.LintFindingsSynchronizerBase;
import com.melnevo.index.gitbridge.abap.metadata.AbapGitMetaDataWriterFactory;
import com.melnevo.index.gitbridge.abap.metadata.IAbapGitMetaDataWriter;
import com.melnevo.index.metadata.IFileMetadata;
import com.melnevo.index.metadata.TokenElementMetadataIndex;
import com.melnevo.index.metadata.abap.AbapFileMetadata;
import com.melnevo.index.repository.sap.abapsystem.AbapProjectUtils;
import com.melnevo.index.repository.sap.abapsystem.SapVersionIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import com.melnevo.index.testgap.abap.AbapIncludeIndex;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.ITypeTracker;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.typetracker.TypeTrackerFactory;
import eu.galriro.check.framework.util.abap.AbapCheckUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javax.xml.stream.XMLStreamException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.abap.ParsedAbapElementPath;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.util.NativeLibUtil;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileOnlyFilter;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.TemporaryDirectory;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Runs ABAPLint. See {@link LintFindingsSynchronizerBase} for more details.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class ABAPLintFindingsSynchronizer extends LintFindingsSynchronizerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Exit code that execute treats as a failed run, together with a timeout or interruption;
	 * other exit codes are accepted as long as the result file exists.
	 */
	private static final int ABAPLINT_GENERIC_ERROR_CODE = 2;

	/**
	 * The file extensions considered by ABAPLint.
	 */
	private static final Set<String> SUPPORTED_FILE_EXTENSIONS = CollectionUtils.asHashSet("abap", "xml", "json",
			"abap_cds", "abap_ddlx");

	/**
	 * The bundled ABAPLint executable.
	 */
	private static final String BUNDLED_ABAPLINT_PATH = "@abaplint/cli/abaplint";

	/**
	 * Launched by name, so ProcessBuilder must be able to resolve it on the search path of the
	 * analysis host.
	 */
	private static final String NODE_EXECUTABLE = "node";

	/**
	 * Name of the ABAPLint configuration file.
	 */
	public static final String ABAPLINT_CONFIGURATION_FILENAME = "abaplint.json";

	/**
	 * Relative name passed to --outfile; the report lands in the temporary source directory
	 * because execute uses that directory as the process working directory.
	 */
	private static final String FINDINGS_RESULT_FILENAME = "abaplint_findings.json";

	/**
	 * Number of elements linted per batch.
	 */
	private static final int ABAPLINT_BATCH_SIZE = 500;

	/**
	 * Partition under which these findings are stored; handed to the base constructor.
	 */
	public static final String FINDING_PARTITION = "abaplint-internal";
	/**
	 * Step parameter names; the three check-option parameters are read as parallel lists that
	 * share one index.
	 */
	public static final String DEFAULT_LANGUAGE_PARAMETER = "default-language";
	public static final String CHECKS_PARAMETER = "checks";
	public static final String CHECK_OPTIONS_PARAMETER = "check-options";
	public static final String CHECK_OPTION_TYPES_PARAMETER = "check-option-types";
	public static final String CHECK_OPTION_VALUES_PARAMETER = "check-option-values";

	/**
	 * Used only by getLanguageVersion, and only when no default language is configured.
	 */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private SapVersionIndex sapVersionIndex;

	/**
	 * Together with metaIndex, resolves the SAP configuration ids of the project for the version
	 * lookup.
	 */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalCredentialsIndex externalCredentialsIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MetaIndex metaIndex;

	/**
	 * Supplies the per-file metadata written as XML beside each source, and resolves the changed
	 * keys of metadataDelta.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TokenElementMetadataIndex tokenElementMetadataIndex;

	/**
	 * Include relationships, which getDependencies follows transitively in both directions.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private AbapIncludeIndex includeIndex;

	/**
	 * Direct dependencies of the linted paths; the resolved elements are copied into the deps
	 * folder.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "dependencies")
	private DependencyListIndex dependencyIndex;

	/**
	 * Direct dependents of the linted paths, copied into the deps folder like the dependencies.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "inverse-dependencies")
	private DependencyListIndex inverseDependencyIndex;

	/**
	 * Keys of token-element metadata added or changed in this delta; their elements are linted
	 * again even when their source is unchanged.
	 */
	@DeltaSource(value = TokenElementMetadataIndex.class, indexName = "token-elements-metadata")
	protected KeyDelta metadataDelta;

	/** The identifiers of the individual ABAPLint checks that should be considered. */
	@StepParameter(CHECKS_PARAMETER)
	private final List<String> selectedChecks = new ArrayList<>();

	/**
	 * Optional ABAPLint language version; when non-empty it takes precedence over the version
	 * derived from the SAP version index.
	 */
	@StepParameter(value = DEFAULT_LANGUAGE_PARAMETER, optional = true)
	private final String defaultLanguage = null;

	/**
	 * The check options that should be used. Must always have the same length as
	 * {@link #checkOptionTypes} and {@link #checkOptionValues}.
	 */
	@StepParameter(value = CHECK_OPTIONS_PARAMETER, optional = true)
	private final List<String> selectedOptions = new ArrayList<>();

	/**
	 * The types of the selected check options. Must always have the same length as {@link #selectedOptions} and
	 * {@link #checkOptionValues}.
	 */
	@StepParameter(value = CHECK_OPTION_TYPES_PARAMETER, optional = true)
	private final List<String> checkOptionTypes = new ArrayList<>();

	/**
	 * The values of the selected check options. Must always have the same length as {@link #selectedOptions} and
	 * {@link #checkOptionTypes}.
	 */
	@StepParameter(value = CHECK_OPTION_VALUES_PARAMETER, optional = true)
	private final List<String> checkOptionValues = new ArrayList<>();

	/**
	 * Passes the finding partition and the supported file extensions to the base class.
	 */
	public ABAPLintFindingsSynchronizer() {
		super(FINDING_PARTITION, SUPPORTED_FILE_EXTENSIONS);
	}

	/**
	 * Returns the cached token elements whose metadata was added or changed. A storage failure is
	 * only logged and yields an empty path set, so the run goes on, possibly linting fewer files.
	 */
	@Override
	protected Collection<TokenElementInfo> getElementsFromAdditionalDeltaSources() throws StorageException {
		Set<String> pathsWithAddedOrChangedMetadata;
		try {
			pathsWithAddedOrChangedMetadata = getPathsWithAddedOrChangedMetadata();
		} catch (StorageException e) {
			LOGGER.warn(
					"Could not read paths of ABAP files where the metadata has changed. "
							+ "This can cause ABAPLint to run on fewer files than expected leading to incomplete results.\n",
					e);
			pathsWithAddedOrChangedMetadata = Collections.emptySet();
		}
		return getContentIndexCache().getValues(pathsWithAddedOrChangedMetadata);
	}

	/**
	 * Looks up metadata for the delta's added or changed keys and returns the keys of the entries
	 * found, which are then used as element paths.
	 */
	private Set<String> getPathsWithAddedOrChangedMetadata() throws StorageException {
		return tokenElementMetadataIndex.getMetadataForKeys(metadataDelta.getAddedOrChangedKeys()).getKeys();
	}

	/**
	 * Lints the elements in parallel batches of at most ABAPLINT_BATCH_SIZE. Each batch runs the
	 * base implementation and is filtered against its own elements before it is merged into the
	 * shared result.
	 */
	@Override
	protected ListMap<String, IndexFinding> lintFiles(Collection<TokenElementInfo> elementsInCodeScope,
			CodeScopeName codeScopeName) throws SolmeRioException {
		ListMap<String, IndexFinding> findings = new ListMap<>();
		try {
			// Serializes additions to the shared result map from batches that run concurrently.
			Lock lock = new ReentrantLock();
			executeInParallelBatches(new ArrayList<>(elementsInCodeScope), elementsBatch -> {
				ListMap<String, IndexFinding> batchFindings = super.lintFiles(elementsBatch, codeScopeName);

				// Filtering happens per batch and outside the lock, so only the merge is
				// serialized.
				batchFindings = filterFindings(batchFindings, elementsBatch);

				try {
					lock.lock();
					findings.addAll(batchFindings);
				} finally {
					lock.unlock();
				}
			}, ABAPLINT_BATCH_SIZE);
		} catch (ExecutionException e) {
			// A failed batch fails the whole run, so a partial result is never synchronized as a
			// complete one and the previous findings stay in place.
			throw new SolmeRioException("Could not perform parallel execution", e);
		}
		return findings;
	}

	/**
	 * Applies the filters in a fixed order: duplicates, files outside the batch, execution-issue
	 * messages and then the me-> check. Placing the me-> check last means type resolution only
	 * runs on findings that survived the cheaper filters.
	 */
	private static ListMap<String, IndexFinding> filterFindings(ListMap<String, IndexFinding> unfilteredFindings,
			List<TokenElementInfo> lintedElements) {
		// Uniform paths of the batch's own elements; dependency files copied alongside them are
		// not in this set.
		Set<String> relevantPaths = lintedElements.stream().map(TokenElementInfo::getUniformPath)
				.collect(Collectors.toSet());

		ListMap<String, IndexFinding> filteredFindings = filterDuplicates(unfilteredFindings);
		filteredFindings = filterFindingsForNonRelevantPaths(filteredFindings, relevantPaths);
		filteredFindings = filterFindingsRepresentingAbapLintExecutionIssues(filteredFindings);
		filteredFindings = filterFalsePositives(filteredFindings, lintedElements);
		return filteredFindings;
	}

	/**
	 * Builds a temporary workspace for one batch, runs ABAPLint in it and returns the rewritten
	 * JSON report. It returns empty without starting a process when createTemporaryFiles wrote
	 * nothing.
	 */
	@Override
	protected Optional<String> executeLint(Collection<TokenElementInfo> tokenElements, CodeScopeName codeScopeName)
			throws SolmeRioException {

		try (TemporaryDirectory tmpDir = getTempDirectory("abaplintexecutor")) {

			CanonicalFile tempSrcDirectory = new CanonicalFile(tmpDir.getPath().toFile());
			// Dependencies go into a subfolder of the source root. The config records this folder
			// by its name.
			CanonicalFile tempDepDirectory = new CanonicalFile(tempSrcDirectory, "deps");
			FileSystemUtils.ensureDirectoryExists(tempDepDirectory.toPath());
			List<String> temporaryFiles = createTemporaryFiles(tempSrcDirectory, tempDepDirectory, codeScopeName,
					tokenElements);
			// An empty list means no source or metadata file was written, so there is nothing to
			// lint.
			if (temporaryFiles.isEmpty()) {
				return Optional.empty();
			}

			// Bundled ABAPLint directory holding both the CLI script and the standard dependency
			// sources.
			File abapLintDir = NativeLibUtil.getNativeLib("abaplint");

			// Bundled dependency sources are copied next to the element dependencies; only regular
			// files pass the filter.
			FileSystemUtils.copyFiles(new File(abapLintDir, "deps/src"), tempDepDirectory,
					new FileOnlyFilter());

			// The config must be in the source root before the process starts, because that root
			// is the working directory of the run.
			generateAbapLintConfigFileAndStoreToTemp(tempSrcDirectory, tempDepDirectory);

			String result = execute(tempSrcDirectory, abapLintDir);

			// Temporary root prefixes are stripped, and names are mapped back to exporter format
			// where needed, so report paths match the element paths.
			result = postProcessFindingResults(result, tempSrcDirectory, tokenElements, temporaryFiles);
			return Optional.of(result);

		} catch (IOException | SecurityException e) {
			throw new SolmeRioException(e.getMessage(), e);
		}
	}

	/**
	 * Starts from the bundled abaplint.json resource, adds each selected check with its default
	 * options and then sets the individual options. Option i takes its name from selectedOptions
	 * and its type and value from checkOptionTypes and checkOptionValues at the same index. The
	 * prefixed name is split into check id and option id. A shorter type or value list makes
	 * get(i) throw IndexOutOfBoundsException.
	 */
	private void generateAbapLintConfigFileAndStoreToTemp(CanonicalFile tempSrcDirectory,
			CanonicalFile tempDepDirectory) throws JsonSerializationException, IOException {
		String jsonContent = Resource.of(getClass(), ABAPLINT_CONFIGURATION_FILENAME).getContent();
		ABAPLintConfigurationFile baseConfig = JsonUtils.deserializeFromJson(jsonContent,
				ABAPLintConfigurationFile.class);
		selectedChecks.forEach(baseConfig::addRuleWithDefaultOptions);

		for (int i = 0; i < selectedOptions.size(); i++) {
			String option = selectedOptions.get(i);
			baseConfig.addCheckOption(ABAPLintConfigurationFileUtils.extractCheckIdFromPrefixedCheckOption(option),
					ABAPLintConfigurationFileUtils.extractOptionIdFromPrefixedCheckOption(option),
					checkOptionTypes.get(i), checkOptionValues.get(i));
		}

		// Resolved again on each call; see getLanguageVersion for the order of sources and the
		// fallback.
		baseConfig.setLanguageVersion(getLanguageVersion());
		// Only the folder name is stored, so it is taken relative to the config file in the source
		// root.
		baseConfig.addDependencyFolder(tempDepDirectory.getName());

		String configJsonContent = JsonUtils.serializeToJSON(baseConfig);
		File configFile = new File(tempSrcDirectory, ABAPLINT_CONFIGURATION_FILENAME);
		FileSystemUtils.writeFileUTF8(configFile.toPath(), configJsonContent);
	}

	/**
	 * Runs the CLI with the temporary source directory as working directory and returns the
	 * content of the JSON report file. Standard error is only logged. The run fails on exit code
	 * 2, on timeout or interruption, or when the report file is missing.
	 */
	private String execute(File tempDirectory, File abapLintDirectory) throws IOException, SolmeRioException,
			SecurityException {
		List<String> command = getAbapLintCommand(abapLintDirectory);
		String commandToLog = StringUtils.concat(command);
		LOGGER.info("Command: {}", commandToLog);
		ProcessBuilder builder = new ProcessBuilder(command).directory(tempDirectory);
		ProcessUtils.ExecutionResult result = ProcessUtils.execute(builder);

		String stdOut = result.getStdout();
		String stdErr = result.getStderr();

		if (!StringUtils.isEmpty(stdErr)) {
			LOGGER.info(stdErr);
		}

		if (result.getReturnCode() == ABAPLINT_GENERIC_ERROR_CODE || result.terminatedByTimeoutOrInterruption()) {
			throwProcessFailure(commandToLog, stdOut, stdErr, result.getReturnCode());
		}
		// Relative to the working directory, matching the --outfile argument from
		// getAbapLintCommand.
		File resultFile = new File(tempDirectory, FINDINGS_RESULT_FILENAME);
		if (!resultFile.exists()) {
			throwProcessFailure("AbapLint result file " + resultFile.getPath() + " was not created.\n" + commandToLog,
					stdOut, stdErr, result.getReturnCode());
		}
		return FileSystemUtils.readFileUTF8(resultFile.toPath());
	}

	/**
	 * Always throws; the message carries the command, exit value, language version and both output
	 * streams. Because getLanguageVersion is called again here, the indexes may be queried a
	 * second time.
	 */
	private void throwProcessFailure(String commandToLog, String stdOut, String stdErr, int exitValue)
			throws SolmeRioException {
		throw new SolmeRioException("Executing " + commandToLog + StringUtils.LINE_SEPARATOR + "Process failed with exit value " + exitValue
				+ StringUtils.LINE_SEPARATOR + "Used Language Version: " + getLanguageVersion() + StringUtils.LINE_SEPARATOR + "Standard Error:"
				+ StringUtils.LINE_SEPARATOR + stdErr + StringUtils.LINE_SEPARATOR + "Standard Out:" + StringUtils.LINE_SEPARATOR + stdOut);
	}

	/**
	 * Rewrites the raw report text by plain string replacement, not by JSON parsing. When any
	 * linted element uses exporter path format, each written source file's relative path is mapped
	 * to its exporter-format path, and XML and JSON files are skipped. The root prefix with a
	 * trailing slash is then removed and each backslash-quote becomes a backtick. Example: with
	 * root /tmp/abc, the report text /tmp/abc/zcl_a.clas.abap becomes zcl_a.clas.abap.
	 */
	private static String postProcessFindingResults(String result, CanonicalFile rootDirectory,
			Collection<TokenElementInfo> tokenElementInfos, List<String> relativeFilePaths) {

		// The path of the token parameter elements have the Melnevo exporter format.
		// Other files are converted to this format once the token element infos have been sychronized.
		// To get the findings from AbapLint into the correct resources, they need to get converted first.
		Map<String, String> replacements = new HashMap<>();

		// A single exporter-format element switches the mapping on for every written file of the
		// batch.
		boolean tokensUseExporterFormat = tokenElementInfos.stream().map(TokenElementInfo::getUniformPath)
				.anyMatch(ParsedAbapElementPath::isExporterPathFormat);
		if (tokensUseExporterFormat) {
			for (String filePath : relativeFilePaths) {
				// Separators are unified so the keys use the same form as the normalized root
				// prefix below.
				String normalizedPath = UniformPathUtils.normalizeAllSeparators(filePath);
				if (normalizedPath.endsWith(".xml") || normalizedPath.endsWith(".json")) {
					continue;
				}
				try {
					replacements.put(normalizedPath,
							new ParsedAbapElementPath(normalizedPath).convertToMelnevoExporterFormat());
				} catch (SolmeRioException e) {
					LOGGER.warn(
							"Could not convert file ({}) to Melnevo exporter format. AbapLint findings for it will not be available: {}\n",
							normalizedPath, e.getMessage(), e);
				}
			}
		}

		// The trailing slash is included so the stripped paths do not start with a separator.
		replacements.put(UniformPathUtils.normalizeAllSeparators(rootDirectory.getCanonicalPath()) + "/", "");
		// Applies to the whole report text, messages included, not just to paths.
		replacements.put("\\\"", "`");
		return StringUtils.replaceFromMap(result, replacements);
	}

	/**
	 * Reads the JSON report through a new reader with a preloaded logging path lookup and resolves
	 * its files against the content cache.
	 */
	@Override
	protected ListMap<String, IndexFinding> parseReport(String reportContent) throws SolmeRioException {
		ABAPLintReportReader reportReader = new ABAPLintReportReader(
				pathLookupIndex.createLoggingPreloadedLookup());
		return reportReader.parseReport(reportContent, getContentIndexCache());
	}

	/**
	 * Collapses, per file, findings that STABLE_INDEX_FINDING_COMPARATOR treats as equal. The
	 * resulting list follows comparator order, not report order, and keys with a null collection
	 * are dropped.
	 */
	private static ListMap<String, IndexFinding> filterDuplicates(ListMap<String, IndexFinding> unfilteredFindings) {
		ListMap<String, IndexFinding> filteredFindings = new ListMap<>();
		for (String file : unfilteredFindings.getKeys()) {
			List<IndexFinding> findings = unfilteredFindings.getCollection(file);
			if (findings == null) {
				continue;
			}
			Set<IndexFinding> distinctFindings = new TreeSet<>(IndexFinding.STABLE_INDEX_FINDING_COMPARATOR);
			distinctFindings.addAll(findings);
			filteredFindings.addAll(file, new ArrayList<>(distinctFindings));
		}

		return filteredFindings;
	}

	/**
	 * Keeps each finding unless shouldFilterOut rejects it, passing the linted element looked up
	 * by the finding's file path. This runs after the relevant-path filter, so every file key here
	 * belongs to the batch.
	 */
	private static ListMap<String, IndexFinding> filterFalsePositives(
			ListMap<String, IndexFinding> unfilteredFindings, List<TokenElementInfo> tokenElementInfos) {
		Map<String, TokenElementInfo> tokenElementInfoMap = new HashMap<>();
		for (TokenElementInfo tokenElementInfo : tokenElementInfos) {
			tokenElementInfoMap.put(tokenElementInfo.getUniformPath(), tokenElementInfo);
		}

		ListMap<String, IndexFinding> filteredFindings = new ListMap<>();
		for (Map.Entry<String, List<IndexFinding>> findingsForFile : unfilteredFindings.entrySet()) {
			String file = findingsForFile.getKey();
			List<IndexFinding> findings = findingsForFile.getValue();

			// guaranteed to be non-null because AbapLint findings only ever get created for files we synchronized and created TokenElementInfos for
			TokenElementInfo tokenElementInfo = tokenElementInfoMap.get(file);
			for (IndexFinding finding : findings) {
				if (shouldFilterOut(finding, tokenElementInfo)) {
					continue;
				}
				filteredFindings.add(file, finding);
			}
		}

		return filteredFindings;
	}

	/**
	 * Only findings whose message starts with "Omit 'me->'" are examined; all others are kept.
	 * Such a finding is dropped when the me-> is needed to reach a shadowed attribute.
	 */
	private static boolean shouldFilterOut(IndexFinding finding, TokenElementInfo tokenElementInfo) {
		if (finding.getMessage().startsWith("Omit 'me->'")) {
			return isMeReferenceRequired(finding, tokenElementInfo);
		}
		return false;
	}

	/**
	 * Finds the statement at the finding's start line and takes the tokens inside the finding's
	 * offsets, reading the third as the identifier after me and ->. The reference counts as
	 * required only if that token is an identifier, is a variable in the statement's scope and
	 * shadows a DATA attribute defined in the file. Any missing piece returns false, which keeps
	 * the finding.
	 */
	private static boolean isMeReferenceRequired(IndexFinding finding, TokenElementInfo tokenElementInfo) {
		TextRegionLocation location = (TextRegionLocation) finding.getLocation();
		Optional<ShallowEntity> findingEntity = ShallowEntityTraversalUtils
				.findEntityForLine(location.getRawStartLine(), tokenElementInfo.getShallowEntitiesWithPreprocessorTokens());

		if (findingEntity.isEmpty()) {
			return false;
		}

		List<IToken> statementTokens = findingEntity.get().includedTokens();
		// The end offset is raised by one so that a token ending exactly at the location's end
		// offset is included.
		List<IToken> findingTokens = TokenStreamUtils.getTokensBetween(statementTokens, location.getRawStartOffset(),
				location.getRawEndOffset() + 1);

		// Fewer than three tokens cannot form me, ->, identifier, so the finding is kept.
		if (findingTokens.size() < 3) {
			return false;
		}

		// me references look like this: 'me', '->', 'identifier'
		String identifierAccessedWithMe = findingTokens.get(2).getText();

		// Type resolution is built over all entities of the file, so scope lookups can see every
		// declaration in it.
		ITypeTracker typeTracker = TypeTrackerFactory.createTypeTracker(ELanguage.ABAP);
		ITypeResolution typeResolution = typeTracker.createTypeResolution(tokenElementInfo.getShallowEntitiesWithPreprocessorTokens());

		if (findingTokens.size() < 3 || findingTokens.get(2).getType() != ETokenType.IDENTIFIER || !AbapCheckUtils.isVariable(identifierAccessedWithMe, findingEntity.get(),
				typeResolution)) {
			return false;
		}

		// Scope of the finding's statement, used to test whether a name visible there hides an
		// attribute.
		ScopedTypeLookup scopedTypeLookup = typeResolution.getTypeLookup(findingEntity.get());

		// Only attributes of subtype data are compared; other attribute kinds are not considered.
		List<ShallowEntity> attributeDefinitions = ShallowEntityTraversalUtils.listEntitiesOfTypesWithSubtypes(
				tokenElementInfo.getShallowEntitiesWithPreprocessorTokens(), Set.of(EShallowEntityType.ATTRIBUTE),
				Set.of("data"));

		for (ShallowEntity attributeDefinition : attributeDefinitions) {
			if (scopedTypeLookup.isShadowingVariable(identifierAccessedWithMe, attributeDefinition)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Keeps only findings whose file is one of the batch's own elements, dropping findings on
	 * copied dependency files. Example: linting a.abap with dependency b.abap yields findings for
	 * both files, but only those keyed a.abap remain.
	 */
	private static ListMap<String, IndexFinding> filterFindingsForNonRelevantPaths(
			ListMap<String, IndexFinding> unfilteredFindings, Set<String> relevantPaths) {
		ListMap<String, IndexFinding> filteredFindings = new ListMap<>();
		for (String relevantPath : relevantPaths) {
			if (unfilteredFindings.containsCollection(relevantPath)) {
				filteredFindings.addAll(relevantPath, unfilteredFindings.getCollection(relevantPath));
			}
		}
		return filteredFindings;
	}

	/**
	 * Drops every finding whose message ends with "not found" and logs each one at debug level.
	 * The method name treats these as problems of running ABAPLint rather than of the code.
	 */
	private static ListMap<String, IndexFinding> filterFindingsRepresentingAbapLintExecutionIssues(
			ListMap<String, IndexFinding> unfilteredFindings) {
		ListMap<String, IndexFinding> filteredFindings = new ListMap<>();
		for (Map.Entry<String, List<IndexFinding>> findingsForFile : unfilteredFindings.entrySet()) {
			String file = findingsForFile.getKey();
			List<IndexFinding> findings = findingsForFile.getValue();
			for (IndexFinding finding : findings) {
				if (finding.getMessage().endsWith("not found")) {
					LOGGER.debug("Skipping finding representing execution issue: '{}'", finding);
					continue;
				}
				filteredFindings.add(file, finding);
			}
		}
		return filteredFindings;
	}

	/**
	 * Produces node, the absolute CLI path, --outformat json, --outfile abaplint_findings.json.
	 * The CLI path is absolute because the process runs inside the temporary directory.
	 */
	private static List<String> getAbapLintCommand(File abapLintDirectory) {
		List<String> command = new ArrayList<>();
		command.add(NODE_EXECUTABLE);
		command.add(new File(abapLintDirectory, BUNDLED_ABAPLINT_PATH).getAbsolutePath());
		command.add("--outformat");
		command.add("json");
		command.add("--outfile");
		command.add(FINDINGS_RESULT_FILENAME);
		return command;
	}

	/**
	 * Gathers dependency elements and filters them by code scope and against the linted elements.
	 * Each path is parsed once, then metadata XML and source files are written: the linted
	 * elements into the source root and the dependencies into deps. Returns the relative paths
	 * written, metadata files first, which postProcessFindingResults later maps.
	 */
	private List<String> createTemporaryFiles(CanonicalFile tempSrcDirectory, CanonicalFile tempDepDirectory,
			CodeScopeName codeScope, Collection<TokenElementInfo> tokenElementInfos) throws SolmeRioException, IOException {

		Set<String> dependencies = getDependencies(tokenElementInfos);
		// Paths without a cached element yield null and are dropped.
		Set<TokenElementInfo> dependenciesTokenElementInfos = getContentIndexCache().getValues(dependencies).stream()
				.filter(Objects::nonNull).collect(Collectors.toSet());

		dependenciesTokenElementInfos = filterForElementsInSameScope(dependenciesTokenElementInfos, codeScope,
				UnmodifiableSet.of(new HashSet<>(tokenElementInfos)));

		Map<String, ParsedAbapElementPath> parsedPaths = new HashMap<>();
		// A single map serves both folders, so each element's path is parsed only once.
		parsedPaths.putAll(createParsedPaths(tokenElementInfos));
		parsedPaths.putAll(createParsedPaths(dependenciesTokenElementInfos));

		List<String> temporaryFiles = new ArrayList<>();

		temporaryFiles.addAll(createMetadataFiles(tempSrcDirectory, tokenElementInfos, parsedPaths));
		temporaryFiles
				.addAll(createMetadataFiles(tempDepDirectory, dependenciesTokenElementInfos, parsedPaths));

		// Source files are written under their abapGit-format names; a path that could not be
		// parsed keeps its own name.
		temporaryFiles.addAll(
				createTemporaryFiles(tempSrcDirectory, tokenElementInfos, converterToAbapGit(parsedPaths)));
		temporaryFiles.addAll(createTemporaryFiles(tempDepDirectory, dependenciesTokenElementInfos,
				converterToAbapGit(parsedPaths)));
		return temporaryFiles;
	}

	/**
	 * Collects the neighbours of the linted files: files that include them transitively,
	 * everything those includers include transitively, their direct includes, and their direct
	 * dependencies and dependents. The linted paths are removed last, so no file is both linted
	 * and a dependency. Example: if program P includes a linted A, then P and P's other includes
	 * join the set.
	 */
	private Set<String> getDependencies(Collection<TokenElementInfo> tokenElementInfos) throws StorageException {
		List<String> paths = tokenElementInfos.stream().map(TokenElementInfo::getUniformPath).toList();
		Set<String> dependencies = new HashSet<>();
		List<String> transitiveIncludingFiles = includeIndex.getInboundsTransitive(paths).getValues().stream()
				.filter(Objects::nonNull).toList();
		dependencies.addAll(transitiveIncludingFiles);
		includeIndex.getOutboundsTransitive(transitiveIncludingFiles).getValues().stream()
				.filter(Objects::nonNull).forEach(dependencies::add);
		includeIndex.getOutbounds(paths).stream().filter(Objects::nonNull).forEach(dependencies::addAll);
		dependencyIndex.getDependencies(paths).stream().filter(Objects::nonNull).forEach(dependencies::addAll);
		inverseDependencyIndex.getDependencies(paths).stream().filter(Objects::nonNull).forEach(dependencies::addAll);
		paths.forEach(dependencies::remove);
		return dependencies;
	}

	private static Map<String, ParsedAbapElementPath> createParsedPaths(Collection<TokenElementInfo> infos) {
		Map<String, ParsedAbapElementPath> parsedPaths = new HashMap<>();
		for (TokenElementInfo info : infos) {
			String path = info.getUniformPath();
			createParsedPath(path).ifPresent(parsedPath -> parsedPaths.put(path, parsedPath));
		}
		return parsedPaths;
	}

	private static Optional<ParsedAbapElementPath> createParsedPath(String path) {
		try {
			return Optional.of(new ParsedAbapElementPath(path));
		} catch (SolmeRioException e) {
			LOGGER.warn(e);
			return Optional.empty();
		}
	}

	/**
	 * Maps a uniform path to its abapGit-format name using the parsed paths, returning unknown
	 * paths unchanged.
	 */
	private static FunctionWithException<String, String, SolmeRioException> converterToAbapGit(Map<String, ParsedAbapElementPath> parsedPaths) {
		return path -> {
			ParsedAbapElementPath parsedPath = parsedPaths.get(path);
			if (parsedPath == null) {
				return path;
			}
			return parsedPath.convertToAbapGitFormat();
		};
	}

	/**
	 * Writes one abapGit XML metadata file per element that has a parsed path, a writer for its
	 * object type and ABAP metadata. Metadata is fetched in one call and matched by position, so
	 * the i-th list must belong to the i-th path. A storage failure returns no files rather than
	 * failing the batch.
	 */
	private List<String> createMetadataFiles(CanonicalFile tempDirectory, Collection<TokenElementInfo> tokenElementInfos,
			Map<String, ParsedAbapElementPath> parsedPaths) {
		List<String> tokenElementInfoPaths = tokenElementInfos.stream().map(TokenElementInfo::getUniformPath)
				.toList();
		List<List<IFileMetadata>> metadataForFiles;
		try {
			metadataForFiles = tokenElementMetadataIndex.getMetadataForFiles(tokenElementInfoPaths);
		} catch (StorageException e) {
			LOGGER.error(e);
			return List.of();
		}

		List<String> addedFiles = new ArrayList<>();
		for (int i = 0; i < tokenElementInfos.size(); i++) {
			String tokenElementInfoPath = tokenElementInfoPaths.get(i);
			ParsedAbapElementPath path = parsedPaths.get(tokenElementInfoPath);

			// Elements whose path could not be parsed have no entry and are skipped.
			if (path == null) {
				LOGGER.debug("No parsed path known for {}", tokenElementInfoPath);
				continue;
			}
			IAbapGitMetaDataWriter writer = AbapGitMetaDataWriterFactory.createWriter(path.getType()).orElse(null);

			if (writer == null) {
				LOGGER.debug("No writer known for {}", path.getType());
				continue;
			}

			List<IFileMetadata> metadata = metadataForFiles.get(i);
			// Only the first AbapFileMetadata entry is used; other metadata kinds are ignored.
			AbapFileMetadata abapMetadata = (AbapFileMetadata) metadata.stream()
					.filter(AbapFileMetadata.class::isInstance).findFirst().orElse(null);

			if (abapMetadata == null) {
				LOGGER.debug("No abap metadata known for {}", tokenElementInfoPath);
				continue;
			}

			// The text after the last dot is replaced with xml, so a source named zcl_a.clas.abap
			// gets zcl_a.clas.xml beside it.
			String metaDataPath = StringUtils.removeLastPart(path.convertToAbapGitFormat(), '.') + ".xml";
			if (writeMetadataFile(tempDirectory, metaDataPath, writer, abapMetadata)) {
				addedFiles.add(metaDataPath);
			}
		}
		return addedFiles;
	}

	/**
	 * Creates any missing parent folders and lets the writer stream XML into the file. I/O and XML
	 * errors are logged and return false, so the path is not added to the written list.
	 */
	private static boolean writeMetadataFile(CanonicalFile tempDirectory, String metaDataFilePath,
			IAbapGitMetaDataWriter writer, AbapFileMetadata abapMetadata) {
		try {
			Path tempDirectoryPath = tempDirectory.toPath();
			Path metaDataPath = tempDirectoryPath.resolve(metaDataFilePath);
			Files.createDirectories(metaDataPath.getParent());
			try (FileOutputStream fileOutputStream = new FileOutputStream(metaDataPath.toFile())) {
				writer.write(abapMetadata, fileOutputStream);
			}
			return true;
		} catch (IOException | XMLStreamException e) {
			LOGGER.error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Picks the ABAPLint syntax version in this order: a non-empty default-language parameter,
	 * then the version stored for the project's SAP configurations. A storage failure falls back
	 * to the constant version below.
	 */
	private String getLanguageVersion() {
		if (!StringUtils.isEmpty(defaultLanguage)) {
			LOGGER.trace("Using default language: {}", defaultLanguage);
			return defaultLanguage;
		}
		try {
			Set<String> sapConfigurationIds = AbapProjectUtils.resolveSapConfigurationIdsForProject(
					externalCredentialsIndex, metaIndex);
			String version = AbapProjectUtils.getAbapVersionFromIndex(sapVersionIndex, sapConfigurationIds);
			LOGGER.trace("Using version from index: {}", version);
			return version;
		} catch (StorageException e) {
			// Fall back to a fixed abaplint syntax version
			String defaultVersion = "v740sp08";

			LOGGER.warn(
					"Could not determine the used ABAP version automatically. Defaulting to abaplint syntax version {}.",
					defaultVersion, e);

			return defaultVersion;
		}
	}
}
