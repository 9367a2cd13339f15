package com.melnevo.jsbuild;

import com.melnevo.jsbuild.compiler.ClosureCompilerConfigurationBase;
import com.melnevo.jsbuild.compiler.CompilationFileSet;
import com.melnevo.jsbuild.compiler.DevClosureCompilerConfiguration;
import com.melnevo.jsbuild.compiler.DistClosureCompilerConfiguration;
import com.melnevo.jsbuild.compiler.FastDistClosureCompilerConfiguration;
import com.melnevo.jsbuild.compiler.JavaScriptCompileTask;
import com.melnevo.jsbuild.compiler.PreCompiledJavaScript;
import com.melnevo.jsbuild.compiler.SimpleClosureCompilerConfiguration;
import com.melnevo.jsbuild.module.EJavaScriptFileType;
import com.melnevo.jsbuild.module.JavaScriptCompilation;
import com.melnevo.jsbuild.module.JavaScriptFile;
import com.melnevo.jsbuild.module.JavaScriptModuleBase;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.atteo.classindex.ClassFilter;
import org.atteo.classindex.ClassIndex;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Coordinates the compilation and caching of JavaScript files. Depending on the
 * build mode this may happen automatically or has to be triggered explicitly.
 */
public class JavaScriptManager {

	/** Name of the single JavaScript that combines all compilations. */
	private static final String SINGLE_JAVASCRIPT_NAME = "melnevo";

	/**
	 * The path of the file relative to the application launch folder that controls
	 * the various compile settings.
	 */
	private static final String COMPILE_PROPERTIES_WORKDIR_PATH = "config/compile.properties";

	/**
	 * The logger.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The default build mode. */
	private static final EJavaScriptBuildMode DEFAULT_BUILD_MODE = EJavaScriptBuildMode.DIST;

	/**
	 * The compilation paths.
	 */
	private final CompilationPathParameters params;

	/** The set up JavaScript modules. */
	private final Map<Class<? extends JavaScriptModuleBase>, JavaScriptModuleBase> modulesByClass = new HashMap<>();

	/** Map for finding compilations by their name. */
	private final Map<String, JavaScriptCompilation> compilationsByName = new HashMap<>();

	/** The storage for compiled JavaScript files */
	private final PreCompiledJavaScriptsStore preCompiledFileStore;

	/** The build mode of this manager. */
	private EJavaScriptBuildMode buildMode = DEFAULT_BUILD_MODE;

	/** The maximum number of threads. */
	private int maxNumberOfThreads = 4;

	/** Whether only a single JavaScript file shall be generated. */
	private boolean onlySingleJavaScript = false;

	/** Whether the JavaScripts shall create instrumented Scripts for coverage. */
	private boolean instrumentForCoverage = false;

	/** Whether only data classes shall be generated. */
	private boolean onlyGenerateDataClasses = false;

	/**
	 * C'tor.
	 */
	public JavaScriptManager(CompilationPathParameters params) {
		this.params = params;

		File jsCacheDirectory = params.getOutputFolder();
		if (!jsCacheDirectory.exists()) {
			jsCacheDirectory.mkdirs();
		}
		CCSMAssert.isTrue(jsCacheDirectory.canRead() && jsCacheDirectory.isDirectory(),
				"Expected " + jsCacheDirectory.getAbsolutePath() + " to be readable directory!");
		// The config is loaded before the store and modules are set up, so its settings are in
		// place before any module registers a compilation.
		loadCompileConfig();
		File scriptDirectory = new File(jsCacheDirectory, "scripts");
		ensureValidDirectory(scriptDirectory, false);
		preCompiledFileStore = new PreCompiledJavaScriptsStore(scriptDirectory);

		registerModules();
	}

	/**
	 * Ensure that given directory exists and is readable and (optionally)
	 * writable.
	 */
	private static void ensureValidDirectory(File directory, boolean checkWritable) {
		if (!directory.exists()) {
			CCSMAssert.isTrue(directory.mkdirs(), "Unable to create directory: " + directory);
		}
		CCSMAssert.isTrue(directory.exists() && directory.canRead() && directory.isDirectory(),
				"Directory required for JavaScript caching " + directory.getAbsolutePath() + " can't be accessed.");

		if (checkWritable) {
			CCSMAssert.isTrue(directory.canWrite(), "Directory required for JavaScript compilation "
					+ directory.getAbsolutePath() + " can't be written to.");
		}
	}

	/**
	 * Loads the config for the compiler from the config file (if it exists) and
	 * applies it to this manager.
	 */
	private void loadCompileConfig() {
		File propertiesFile = new File(COMPILE_PROPERTIES_WORKDIR_PATH);
		if (!FileSystemUtils.isReadableFile(propertiesFile)) {
			// no custom compile config found
			return;
		}

		try {
			configureFromProperties(FileSystemUtils.readPropertiesFile(propertiesFile));
		} catch (IOException e) {
			LOGGER.error("Error while trying to read compiler config from " + propertiesFile + ": " + e.getMessage(),
					e);
		}
	}

	/**
	 * Configures the JavaScript manager for the ui test usage.
	 */
	public void configureWithDeveloperModeForUiTests() {
		buildMode = EJavaScriptBuildMode.DEV;
	}

	/** Configures the compile config from given properties. */
	public void configureFromProperties(Properties properties) {
		// A missing build mode key falls back to DIST; an unknown value is handled by
		// EnumUtils.valueOfIgnoreCase. Absent boolean keys parse as false.
		String buildModeString = properties.getProperty("javaScriptBuildMode", DEFAULT_BUILD_MODE.name()).trim();
		String numberOfThreads = properties.getProperty("maxNumberOfThreads");
		buildMode = EnumUtils.valueOfIgnoreCase(EJavaScriptBuildMode.class, buildModeString);
		instrumentForCoverage = Boolean.valueOf(properties.getProperty("instrumentForCoverage"));
		onlySingleJavaScript = Boolean.valueOf(properties.getProperty("onlySingleJavaScript"));
		onlyGenerateDataClasses = Boolean.valueOf(properties.getProperty("onlyGenerateDataClasses"));

		// The thread count keeps its default of 4 unless the property is non-empty. A non-numeric
		// value throws NumberFormatException, and zero or a negative value fails the assertion.
		if (!StringUtils.isEmpty(numberOfThreads)) {
			numberOfThreads = numberOfThreads.trim();
			maxNumberOfThreads = Integer.valueOf(numberOfThreads);
			CCSMAssert.isTrue(maxNumberOfThreads > 0, "The maximum number of threads must be greater than zero.");
		}
	}

	/**
	 * Gets whether the developer mode is active.
	 */
	public boolean isDeveloperMode() {
		return buildMode == EJavaScriptBuildMode.DEV;
	}

	/**
	 * Gets the correct closure compiler configuration for the given build mode.
	 */
	private ClosureCompilerConfigurationBase getCompileConfiguration(EJavaScriptBuildMode buildMode) {
		// Every compiler configuration needs a writable report folder, so this is checked on each
		// call.
		ensureValidDirectory(params.getReportFolder(), true);

		switch (buildMode) {
		case DEV:
			return new DevClosureCompilerConfiguration(params, instrumentForCoverage);
		case SIMPLE:
			return new SimpleClosureCompilerConfiguration(params, instrumentForCoverage);
		case DIST_FAST:
			return new FastDistClosureCompilerConfiguration(params, instrumentForCoverage);
		case DIST:
			return new DistClosureCompilerConfiguration(params, instrumentForCoverage);
		}

		// Reached only if a new build mode is added without a case above.
		CCSMAssert.fail("Unknown build mode: " + buildMode);
		return null;
	}

	/** Whether a module for given type has been registered before. */
	private boolean hasModuleFor(Class<? extends JavaScriptModuleBase> moduleClass) {
		return modulesByClass.containsKey(moduleClass);
	}

	/**
	 * Registers all JavaScript modules found via the class index at startup of this
	 * class.
	 */
	private void registerModules() {
		// Abstract subclasses are excluded because they cannot be instantiated below.
		Iterable<Class<? extends JavaScriptModuleBase>> registeredModules = ClassFilter.only()
				.withoutModifiers(Modifier.ABSTRACT).from(ClassIndex.getSubclasses(JavaScriptModuleBase.class));
		for (Class<? extends JavaScriptModuleBase> module : registeredModules) {
			registerModule(module);
		}
	}

	/** Adds new module for given type. */
	private void registerModule(Class<? extends JavaScriptModuleBase> moduleClass) {
		try {
			CCSMAssert.isNotNull(moduleClass);
			// Each module class is instantiated exactly once; a second registration fails the
			// assertion.
			CCSMAssert.isFalse(hasModuleFor(moduleClass), "Can't add modules for single module class multiple times.");

			// Module classes need an accessible no-argument constructor; otherwise the exception
			// is turned into an assertion failure.
			JavaScriptModuleBase module = moduleClass.newInstance();
			module.init(this);
			modulesByClass.put(moduleClass, module);
			module.getJavaScriptCompilation().ifPresent(compilation -> {
				// the JavaScript module was marked to be compiled
				compilationsByName.put(compilation.getScriptName(), compilation);
				updateSingleJavaScriptCompilation();
			});
		} catch (InstantiationException | IllegalAccessException e) {
			CCSMAssert.fail("Unable to instantiate JavaScript module " + moduleClass.getName() + ": " + e.getMessage());
		}
	}

	/**
	 * Updates the combined compilation that only generates one large JavaScript for
	 * all of Melnevo.
	 */
	private void updateSingleJavaScriptCompilation() {
		// The combined compilation is rebuilt after every module registration, so it always covers
		// the entry points of every compilation registered so far. Its own entry is filtered out
		// so the previous combined compilation does not feed into the new one.
		Set<String> allEntryPoints = compilationsByName.values().stream()
				.filter(compilation -> !compilation.getScriptName().equals(SINGLE_JAVASCRIPT_NAME))
				.flatMap(compilation -> compilation.getEntryPoints().stream()).collect(Collectors.toSet());

		// Put replaces the earlier combined compilation under the same name; registering a module
		// that declares the name "melnevo" itself would be overwritten here.
		compilationsByName.put(SINGLE_JAVASCRIPT_NAME,
				new JavaScriptCompilation(SINGLE_JAVASCRIPT_NAME, allEntryPoints));
	}

	/**
	 * Collects all {@link JavaScriptFile}s from all registered modules.
	 */
	private ListMap<EJavaScriptFileType, JavaScriptFile> obtainFiles() throws SolmeRioException {
		Map<String, JavaScriptFile> files = new HashMap<>();
		ListMap<EJavaScriptFileType, JavaScriptFile> filesByType = new ListMap<>();

		for (JavaScriptModuleBase moduleInstance : modulesByClass.values()) {
			for (JavaScriptFile file : moduleInstance.obtainFiles()) {
				// Names must be unique across all modules, because CompilationFileSet is built
				// from the merged list; the first duplicate aborts collection.
				if (files.put(file.getName(), file) != null) {
					throw new SolmeRioException(
							"Duplicate file with name " + file.getName() + " provided by " + moduleInstance.getClass());
				}
				filesByType.add(file.getType(), file);
			}
		}

		return filesByType;
	}

	/**
	 * Compiles all JavaScript files and stores result in file cache. Does nothing
	 * in developer mode.
	 */
	public void runCompiler(ILogger logger) throws SolmeRioException, InterruptedException, ExecutionException {
		// Developer mode compiles each script when requested in obtainScript, so an up-front
		// compile is skipped.
		if (isDeveloperMode()) {
			return;
		}
		triggerCompile(getJavaScriptCompilations(), logger);
	}

	/**
	 * Asserts that there are pre-compiled JavaScript scripts present.
	 */
	private void assertThatCompiledJavaScriptIsPresent() {
		// Developer mode compiles on request, so no stored scripts are expected.
		if (isDeveloperMode()) {
			return;
		}

		List<JavaScriptCompilation> compilations = getJavaScriptCompilations();

		try {
			for (JavaScriptCompilation compilation : compilations) {
				CCSMAssert.isNotNull(preCompiledFileStore.getStoredScript(compilation.getScriptName()),
						() -> "The compiled " + " JavaScript " + compilation.getScriptName() + ".js"
								+ " isn't present."
								+ " Run compilation first or use the developer mode of the JavaScript compiler."
								+ " To enable developer mode run the boostrapDev Gradle task.");
			}
		} catch (IOException e) {
			CCSMAssert.fail("Error while trying to load stored JavaScript files.", e);
		}
	}

	/**
	 * Returns the list of JavaScript compilations based on the current state of the
	 * configuration.
	 */
	private List<JavaScriptCompilation> getJavaScriptCompilations() {
		List<JavaScriptCompilation> compilations = new ArrayList<JavaScriptCompilation>();
		// In single-script mode only the combined compilation is built; per-module compilations
		// stay registered but are skipped.
		if (onlySingleJavaScript) {
			compilations.add(compilationsByName.get(SINGLE_JAVASCRIPT_NAME));
		} else {
			compilations.addAll(compilationsByName.values());
		}
		return compilations;
	}

	public CompilationPathParameters getCompilePathParameters() {
		return params;
	}

	/**
	 * Returns the stored pre-compiled JavaScript for given name or {@code null} if
	 * it isn't present.
	 */
	private PreCompiledJavaScript getPreCompiledJavaScript(String scriptName) throws SolmeRioException {
		try {
			PreCompiledJavaScript storedScript = preCompiledFileStore.getStoredScript(scriptName);
			// A missing script is reported through the assertion so the caller sees the hint to
			// compile first or use developer mode. In developer mode that check returns, and null
			// is passed on.
			if (storedScript == null) {
				assertThatCompiledJavaScriptIsPresent();
			}
			return storedScript;

		} catch (IOException e) {
			throw new SolmeRioException(e);
		}
	}

	/**
	 * Returns the path to the cached script with given name (checksum part
	 * included).
	 */
	public String getMelnevoResourcePath(String scriptName) throws SolmeRioException {
		// use single JavaScript for all instances if we are in single-script mode
		if (onlySingleJavaScript) {
			scriptName = SINGLE_JAVASCRIPT_NAME;
		}

		if (isDeveloperMode()) {
			return scriptName + ".js";
		}

		PreCompiledJavaScript script = getPreCompiledJavaScript(scriptName);
		if (script == null) {
			throw new SolmeRioException("JavaScript doesn't exist: " + scriptName
					+ ". Please make sure to either activate developer mode or compile JavaScript manually.");
		}
		// The checksum in the path changes whenever the compiled content changes, so a client
		// cache keyed by path never serves an outdated script.
		return scriptName + "_" + script.getChecksum() + ".js";
	}

	/**
	 * Returns the name of the compilation for the given script file name.
	 */
	private String getCompilationName(String scriptFileName) {
		if (isDeveloperMode()) {
			// In developer mode names carry no checksum, so "admin.js.map" strips to "admin" by
			// removing ".map" before ".js".
			return StringUtils.stripSuffix(StringUtils.stripSuffix(scriptFileName, ".map"), ".js");
		} else {
			// Stored file names have the form name_checksum.js, matching getMelnevoResourcePath.
			// The last underscore is used so script names may contain underscores:
			// "foo_bar_1a2b.js" gives "foo_bar".
			int hashDelimiterPosition = scriptFileName.lastIndexOf('_');
			CCSMAssert.isTrue(hashDelimiterPosition >= 0, "Invalid filename without hash code: " + scriptFileName);
			return scriptFileName.substring(0, hashDelimiterPosition);
		}
	}

	/**
	 * Gets the compiled JavaScript file in developer mode.
	 */
	private PreCompiledJavaScript getDevCompiledJavaScript(String scriptName, ILogger logger) throws SolmeRioException {
		// Each request in developer mode recompiles from the current files, so source edits show
		// up without a restart.
		JavaScriptCompilation compilation = compilationsByName.get(scriptName);
		if (compilation == null) {
			// return null, since we got no compilation config to create the script
			// named by the scriptName parameter
			return null;
		}

		// Uses the manager's own mode, not getBestBuildMode, which has no effect unless the mode
		// is DIST.
		ClosureCompilerConfigurationBase compilerConfiguration = getCompileConfiguration(buildMode);
		CompilationFileSet fileSet = new CompilationFileSet(obtainFiles());
		JavaScriptCompileTask compileTask = new JavaScriptCompileTask(compilation, compilerConfiguration, buildMode,
				preCompiledFileStore, fileSet, logger);
		return compileTask.call();
	}

	/**
	 * Returns the JavaScript file (or its source map) for given file name. If the
	 * {@link JavaScriptManager} is in development mode, the function compiles the
	 * JavaScript file for the given name. If a script for the given name exists,
	 * then this script is returned; else this method returns {@code null}.
	 */
	public String obtainScript(String scriptFileName, ILogger logger) throws SolmeRioException {
		String scriptName = getCompilationName(scriptFileName);
		PreCompiledJavaScript compiledJavaScript;
		if (isDeveloperMode()) {
			compiledJavaScript = getDevCompiledJavaScript(scriptName, logger);
		} else {
			compiledJavaScript = getPreCompiledJavaScript(scriptName);
		}

		if (compiledJavaScript == null) {
			return null;
		}
		boolean sourceMap = scriptFileName.endsWith(".map");
		if (sourceMap) {
			return compiledJavaScript.getSourceMap();
		} else {
			return compiledJavaScript.getCachedScript();
		}
	}

	/**
	 * Gets the best build mode for the given compilation.
	 *
	 * @return the best matched build mode. If the default mode is
	 *         {@link EJavaScriptBuildMode#DIST} and the compilation is not the
	 *         single combined JavaScript then the mode is changed to
	 *         {@link EJavaScriptBuildMode#DIST_FAST}
	 */
	private EJavaScriptBuildMode getBestBuildMode(JavaScriptCompilation compilation) {
		// Only the combined script gets the full DIST build; every per-module script is built with
		// DIST_FAST instead. SIMPLE and DEV pass through unchanged.
		if (buildMode == EJavaScriptBuildMode.DIST
				&& !SINGLE_JAVASCRIPT_NAME.equals(compilation.getScriptName())) {
			return EJavaScriptBuildMode.DIST_FAST;
		}
		return buildMode;
	}

	/**
	 * Immediately starts the compiler for the given compilations and waits until
	 * all compilations finished.
	 *
	 * @param compilations The compilations to compile. Must exist.
	 */
	private void triggerCompile(Collection<JavaScriptCompilation> compilations, ILogger logger)
			throws SolmeRioException, InterruptedException, ExecutionException {
		// Files are collected before the data-class check, so a duplicate file name still fails
		// the build even when no compilation runs.
		CompilationFileSet fileSet = new CompilationFileSet(obtainFiles());
		// With onlyGenerateDataClasses set, no script is compiled and no size report is written.
		if (onlyGenerateDataClasses) {
			return;
		}
		ExecutorService fixedThreadPool = Executors.newFixedThreadPool(maxNumberOfThreads);
		List<Future<PreCompiledJavaScript>> futureCompilations = new ArrayList<>();

		// One task per compilation is submitted up front, so up to maxNumberOfThreads compilations
		// run in parallel and share the same file set.
		for (JavaScriptCompilation compilation : compilations) {
			EJavaScriptBuildMode bestBuildMode = getBestBuildMode(compilation);
			JavaScriptCompileTask compileTask = new JavaScriptCompileTask(compilation,
					getCompileConfiguration(bestBuildMode), bestBuildMode, preCompiledFileStore, fileSet, logger);
			futureCompilations.add(fixedThreadPool.submit(compileTask));
		}
		Set<PreCompiledJavaScript> compiledJavaScripts = new HashSet<>();
		// Results are awaited in submission order; the first failing task rethrows as
		// ExecutionException, leaving the pool without a shutdown call.
		for (Future<PreCompiledJavaScript> future : futureCompilations) {
			compiledJavaScripts.add(future.get());
		}
		// The size report is only written after every compilation has finished successfully.
		writeFileSizeJson(compiledJavaScripts);
		fixedThreadPool.shutdown();
	}

	/**
	 * Writes a JSON array with one object per compiled script, holding a fixed path prefix plus
	 * the script name, its size in kilobytes as count, and its compilation time in seconds. An
	 * empty set yields "[\n\n]".
	 */
	private void writeFileSizeJson(Set<PreCompiledJavaScript> compiledJavaScripts) throws SolmeRioException {
		StringBuilder builder = new StringBuilder();
		builder.append("[\n");
		builder.append(StringUtils.concat(CollectionUtils.map(compiledJavaScripts, compiledScript -> {
			String scriptName = compiledScript.getScriptName() + ".js";
			String path = "com/melnevo/ui/javascript/compileSize/" + scriptName;
			int fileSize = compiledScript.getScriptSizeInKb();
			return "\t{\n" +
					"\t\t\"path\": \"" + path + "\",\n" +
					"\t\t\"count\": " + fileSize + ",\n" +
					"\t\t\"time\": " + compiledScript.getCompilationTimeSeconds() + "\n" +
					"\t}";
		}), ",\n"));
		builder.append("\n]");
		try {
			java.nio.file.Files.write(params.getReportFolder().toPath().resolve("compilation-info-per-perspective.json"), builder.toString().getBytes());
		} catch (IOException e) {
			throw new SolmeRioException("Error writing JSON file that contains the compiled script sizes", e);
		}
	}
}
