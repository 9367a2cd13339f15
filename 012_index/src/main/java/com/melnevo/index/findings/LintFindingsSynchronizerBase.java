package com.melnevo.index.findings;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.index.configuration.CodeScopeUtils;
import com.melnevo.index.resource.TokenElementInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.UnmodifiableCollection;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.string.StringUtils;

/** Base class for all lint findings synchronizers */
public abstract class LintFindingsSynchronizerBase extends FindingsSynchronizingAnalyzingStepBase {

	/** Logger to use for logging warnings/errors. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Partition in which to store findings. */
	private final String partition;

	private final Set<String> fileExtensions;

	/** Allowed file extensions for configuration files. */
	private static final List<String> ALLOWED_SETTING_FILE_EXTENSIONS = Arrays.asList(".json", ".yml", ".yaml");

	/**
	 * JVM flag to allow linting with configuration files that have other extensions.
	 * This can be dangerous in combination with untrusted repositories, because configuration files can contain
	 * executable code.
	 */
	public static final String ALLOW_EXECUTABLE_CONFIG_FILE_FLAG = "com.melnevo.allow-executable-lint-config-file";

	/**
	 * Creates new step instance.
	 *
	 * @param partition      partition in which to store findings.
	 * @param fileExtensions valid file extensions for this linter
	 */
	protected LintFindingsSynchronizerBase(String partition, Collection<String> fileExtensions) {
		this.partition = partition;
		this.fileExtensions = new HashSet<>(fileExtensions);
	}

	@Override
	public void execute() throws StorageException {
		try {
			CodeScopeAware<Set<TokenElementInfo>> elementsToAnalyze = getElementsToAnalyze();
			CodeScopeAware<ListMap<String, IndexFinding>> findingsPerCodeScope = lintFiles(elementsToAnalyze);

			// Collects the uniform paths of every element that was handed to the linter, across
			// all code scopes. Synchronization uses this set to decide which files' previous
			// findings may be replaced, so files pulled in only as additional relevant elements
			// count as analyzed too.
			Set<String> analyzedPaths =
					elementsToAnalyze.getValues().stream().flatMap(Collection::stream)
							.map(BasicTokenElementInfo::getUniformPath).collect(Collectors.toSet());

			synchronizeFindings(findingsPerCodeScope, partition, analyzedPaths);
		} catch (SolmeRioException e) {
			// A lint failure is logged rather than rethrown, so the step ends without
			// synchronizing any findings and the previous findings stay in place.
			LOGGER.error("Error running {}: {}", this.getClass(), e, e);
		}
	}

	/**
	 * Builds the per-scope input for linting: the added or changed files from the content delta
	 * plus any subclass-supplied delta elements, each scope then widened by the extra files its
	 * linter needs. Extra files from other scopes are dropped.
	 */
	private CodeScopeAware<Set<TokenElementInfo>> getElementsToAnalyze() throws StorageException {
		Set<TokenElementInfo> elementsToAnalyze = new HashSet<>();
		// The set removes duplicates when an element comes both from the content delta and from
		// the additional delta sources.
		elementsToAnalyze.addAll(getAddedOrChangedElementsFromContentDelta());
		elementsToAnalyze.addAll(getElementsFromAdditionalDeltaSources());

		CodeScopeAware<Set<TokenElementInfo>> elementsToAnalyzeByCodeScope =
				CodeScopeUtils.groupElementsByCodeScope(elementsToAnalyze);

		for (CodeScopeName codeScope : elementsToAnalyzeByCodeScope.getCodeScopeNames()) {
			// The subclass receives a read-only view, so it cannot change the scope's element set
			// while extra elements are being computed.
			UnmodifiableSet<TokenElementInfo> elementsInCodeScope =
					UnmodifiableSet.of(elementsToAnalyzeByCodeScope.getValue(codeScope));

			Collection<TokenElementInfo> additionalElements = getAdditionalRelevantElements(elementsInCodeScope);
			// Extra elements outside this code scope are discarded here so that each scope is
			// linted in isolation.
			additionalElements = filterForElementsInSameScope(additionalElements, codeScope, elementsInCodeScope);

			Set<TokenElementInfo> fullListOfElementsInCodeScope =
					CollectionUtils.unionSet(elementsInCodeScope, additionalElements);

			elementsToAnalyzeByCodeScope.setValue(codeScope, fullListOfElementsInCodeScope);
		}
		return elementsToAnalyzeByCodeScope;
	}

	/**
	 * Only added or changed files whose extension is registered for this linter are looked up in
	 * the content index cache.
	 */
	private List<TokenElementInfo> getAddedOrChangedElementsFromContentDelta() throws StorageException {
		Set<String> contentDeltaRelevantFiles =
				contentDelta.getAddedOrChangedKeysAsStrings().stream().filter(this::isIncludedInAnalysis)
						.collect(Collectors.toSet());

		// Paths with no cached content yield null and are dropped, so the result may be shorter
		// than the set of paths.
		return getContentIndexCache().getValues(contentDeltaRelevantFiles).stream().filter(Objects::nonNull).toList();
	}

	/**
	 * Some project setups may use project-wide configuration files that may contain references to
	 * e.g. project-wide folders such as "src/*".<br>
	 * Depending on the linted language, the linter may globally process all findings within a project, even if only
	 * modified files are provided as input.
	 * <p>
	 * E.g., linting a single added or modified file "my_file.py" may lead to an output sensitive to both "my_file.py"
	 * and "another_file.py" as well.<br>
	 * Thus, it is generally safer to set up the file to lint with all relevant files, that is all files that potentially
	 * influence the analysis.<br>
	 * We make use of a configuration file that may be located inside each code scope to determine the relevant files.
	 * <p>
	 * This method will warn if a to-be-linted file depends on any other files from another code scope, because for
	 * the dependent file, the processed elements from the other code scope are ignored.
	 */
	protected static Set<TokenElementInfo> filterForElementsInSameScope(Collection<TokenElementInfo> additionalElements,
																		CodeScopeName codeScope, UnmodifiableSet<TokenElementInfo> elementsDependingOnAdditionalElements) {

		// Only consider elements from the same code scope as those relevant in the delta
		CodeScopeAware<Set<TokenElementInfo>> additionalElementsPerCodeScope =
				CodeScopeUtils.groupElementsByCodeScope(additionalElements, HashSet::new);

		logMessageIfOverarchingCodeScopes(additionalElementsPerCodeScope, codeScope,
				elementsDependingOnAdditionalElements);

		// When no extra elements fall into this scope, an empty set is returned instead of null,
		// so callers can union it unconditionally.
		Set<TokenElementInfo> additionalElementsForCodeScope = additionalElementsPerCodeScope.getValueOrNull(codeScope);
		if (additionalElementsForCodeScope == null) {
			additionalElementsForCodeScope = Collections.emptySet();
		}
		return additionalElementsForCodeScope;
	}

	/**
	 * Warns once per scope listing every other scope that holds extra elements. The per-file
	 * detail is logged only at debug level because it can be large.
	 */
	private static void logMessageIfOverarchingCodeScopes(CodeScopeAware<Set<TokenElementInfo>> additionalElementsPerCodeScope,
														  CodeScopeName codeScope, UnmodifiableSet<TokenElementInfo> elementsDependingOnAdditionalElements) {
		List<CodeScopeName> overarchingCodeScopes =
				additionalElementsPerCodeScope.getCodeScopeNames().stream()
						.filter(otherCodeScope -> !otherCodeScope.equals(codeScope))
						.toList();

		if (overarchingCodeScopes.isEmpty()) {
			return;
		}

		LOGGER.warn(
				"Analysis may produce incomplete or incorrect results because files from code scope " +
						"'{}' depend on files that reside in these other code scopes: {}",
				codeScope, StringUtils.concat(overarchingCodeScopes, ", "));

		Map<CodeScopeName, List<TokenElementInfo>> elementsByOverarchingCodeScope =
				overarchingCodeScopes.stream().collect(Collectors.toMap(Function.identity(),
						overarchingCodeScope -> additionalElementsPerCodeScope.getValue(overarchingCodeScope).stream()
								.toList()));

		LOGGER.debug("The files {} from code scope '{}' depend on these files from other code scopes: {}",
				elementsDependingOnAdditionalElements, codeScope, elementsByOverarchingCodeScope);
	}

	/**
	 * Method that may be overwritten in subclass to create additional token element infos for files that should be
	 * considered for linting. Will consider each code scope individually.
	 *
	 * @throws StorageException re-thrown exception if index is not stored
	 */
	protected Collection<TokenElementInfo> getElementsFromAdditionalDeltaSources() throws StorageException {
		return Collections.emptySet();
	}

	/**
	 * Method that may be overwritten in subclass to provide information on the relevant files for linting. This may
	 * be required for some configuration files in order to reference other source files or e.g. .pl.testcode files.
	 * Will consider each code scope individually and not allow analysis of files from other scopes.
	 *
	 * @throws StorageException re-thrown exception if index is not stored
	 */
	protected Collection<TokenElementInfo> getAdditionalRelevantElements(
			UnmodifiableCollection<TokenElementInfo> initialElements) throws StorageException {
		return Collections.emptySet();
	}

	/** Performs lint to get a Set of findings for added/changed files */
	private CodeScopeAware<ListMap<String, IndexFinding>> lintFiles(
			CodeScopeAware<Set<TokenElementInfo>> tokenElementsPerCodeScope)
			throws SolmeRioException {
		CodeScopeAware<ListMap<String, IndexFinding>> findingsPerCodeScope = CodeScopeAware.empty();
		for (CodeScopeName codeScopeName : tokenElementsPerCodeScope.getCodeScopeNames()) {
			Set<TokenElementInfo> elementsInCodeScope = tokenElementsPerCodeScope.getValue(codeScopeName);
			ListMap<String, IndexFinding> findings = lintFiles(elementsInCodeScope, codeScopeName);
			findingsPerCodeScope.setValue(codeScopeName, findings);
		}
		return findingsPerCodeScope;
	}

	/** Performs lint to get a Set of findings for added/changed files */
	protected ListMap<String, IndexFinding> lintFiles(Collection<TokenElementInfo> elementsInCodeScope,
													  CodeScopeName codeScopeName) throws SolmeRioException {
		// An empty report means the linter produced nothing to parse, and the result is an empty
		// map without calling parseReport.
		Optional<String> report = executeLint(elementsInCodeScope, codeScopeName);
		if (report.isEmpty()) {
			return new ListMap<>();
		}
		return parseReport(report.get());
	}

	/** Executes the lint and returns the report as String. */
	protected abstract Optional<String> executeLint(Collection<TokenElementInfo> elementsInCodeScope,
													CodeScopeName codeScopeName) throws SolmeRioException;

	/** Parsed the given linter output into a map of uniform path to lint findings. */
	protected abstract ListMap<String, IndexFinding> parseReport(String report) throws SolmeRioException;

	/** Checks that the given settings file is a readable file. */
	protected static boolean checkSettingsFile(String settingsFile) {
		// A null or empty path means no settings file is configured. That is a normal case and is
		// not logged.
		if (settingsFile == null || settingsFile.isEmpty()) {
			// no settings file has been specified, which is legitim, so we return false in this case without logging
			return false;
		}

		if (!FileSystemUtils.isReadableFile(Paths.get(settingsFile))) {
			LOGGER.error("Cannot read settings file: {}", settingsFile);
			// we stop the execution, because if a settings file has been specfied and it could not be read....
			// something is off
			return false;
		}
		return true;
	}

	/**
	 * Throws SecurityException unless the path is empty, the JVM system property is set to true,
	 * or the path ends with .json, .yml or .yaml. The case of the extension is ignored, so
	 * "a.JSON" passes.
	 */
	protected static void assertConfigFileExtensionsIsAllowed(String configurationFilePath) {
		boolean allowExecutableSettingsFile = Boolean.getBoolean(ALLOW_EXECUTABLE_CONFIG_FILE_FLAG);
		if (StringUtils.isEmpty(configurationFilePath) || allowExecutableSettingsFile) {
			return;
		}
		if (!StringUtils.endsWithOneOf(configurationFilePath.toLowerCase(),
				CollectionUtils.toArray(LintFindingsSynchronizerBase.ALLOWED_SETTING_FILE_EXTENSIONS, String.class))) {
			throw new SecurityException("Invalid settings file extension for ESLint: '" + configurationFilePath +
					"'. For security reasons, only the file extensions " +
					LintFindingsSynchronizerBase.ALLOWED_SETTING_FILE_EXTENSIONS + " are enabled by default. " +
					"Use the JVM flag -D" + LintFindingsSynchronizerBase.ALLOW_EXECUTABLE_CONFIG_FILE_FLAG +
					"=true to allow arbitrary (potentially executable) setting file extensions like '.js' " +
					"(discouraged!)");
		}
	}

	/**
	 * Only the extension is compared, against the set given to the constructor. For example, with
	 * {"py"}, "src/a.py" is included only if getExtension returns "py" in the same form as stored.
	 */
	protected final boolean isIncludedInAnalysis(String uniformPath) {
		return fileExtensions.contains(UniformPathUtils.getExtension(uniformPath));
	}

	/** Stores the given tokenElementInfos to temporary files within the provided tempDirectory using the provided path transformer. */
	protected static List<String> createTemporaryFiles(CanonicalFile tempDirectory,
													   Collection<TokenElementInfo> tokenElementInfos,
													   FunctionWithException<String, String, SolmeRioException> uniformPathTransformer) throws IOException, SolmeRioException {
		// Each uniform path is first passed through the transformer and then resolved under the
		// temp directory. The returned paths are relative to that directory, for example
		// "src/a.py" for input "src/a.py" with an identity transformer.
		Path tempDirectoryPath = tempDirectory.toPath();
		Files.createDirectories(tempDirectoryPath);
		List<String> relativeFilePaths = new ArrayList<>();
		for (TokenElementInfo tokenElementInfo : tokenElementInfos) {
			String uniformPath = uniformPathTransformer.apply(tokenElementInfo.getUniformPath());
			Path filePath = tempDirectoryPath.resolve(uniformPath);
			FileSystemUtils.writeFileUTF8(filePath, tokenElementInfo.getText());
			relativeFilePaths.add(tempDirectoryPath.relativize(filePath).toString());
		}
		return relativeFilePaths;
	}

}
