package com.melnevo.index.tools;

import com.melnevo.index.configuration.tools.PCLintConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.util.FileToDiskWriter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.core.ISolmeRioProcessorInfo;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.element_details.DefinitionsDetail;
import org.solmerio.engine.index.shared.element_details.IncludePathDetail;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Performs the execution of a subprocess with PC Lint so that it only
 * analyses specified files and their dependencies.
 */
public class PCLintExecutor {

	/** <code>-I</code> - Add include path */
	private static final String INCLUDE_PATH_PARAMETER = "-I";

	/** <code>-d</code> - Add define */
	private static final String DEFINES_PARAMETER = "-d";

	/** Maximum inclusion depth used when resolving relative includes. */
	private static final int MAXIMUM_INCLUSION_DEPTH = 10;

	/**
	 * If this VM parameter points to a directory, this directory will be
	 * populated with some information useful for debugging (i.e. deltas,
	 * temp dirs, commands, etc.).
	 */
	private static final String DEBUG_DIRECTORY = System.getProperty("com.melnevo.dev.pclint-debug-dir");

	/** Name of the settings file dynamically written */
	private static final String MELNEVO_SETTINGS_FILE_NAME = "melnevo.lnt";

	/**
	 * Recognized extensions for cpp files which mainly cause definitions to be
	 * extracted before passing files to pclint.
	 */
	private static final String[] CPP_EXTENSIONS = { ".cpp", ".cc", ".cxx", ".c" };

	/** Index lookup of included files for heuristic include resolving */
	private final BasicTokenElementIndex basicTokenElementIndex;

	/** Used to write temp files to the work directory */
	private final FileToDiskWriter extractor;

	/** The settings file which we generate dynamically */
	private File melnevoSettingsFile;

	/** Used to create temp files */
	private final ISolmeRioProcessorInfo processorInfo;

	/** Meta-index of the current global index */
	private final MetaIndex metaIndex;

	/**
	 * Delta providing the information which files should be analyzed and which
	 * were removed
	 */
	private final KeyDelta contentDelta;

	/** Index providing full elements (incl. content, definitions, etc.) */
	private final TokenElementIndex contentIndex;

	/** Collection of settings for the PCLintExecutor. */
	private final PCLintExecutorSettings settings;

	/** Collection of settings for the PCLintExecutor. */
	public static class PCLintExecutorSettings {

		/** Path to a custom PC Lint settings file as specified by the user. */
		private final String settingsFile;

		/**
		 * Path to the PC Lint executable as specified by the user, or as found
		 * during configuration.
		 */
		private final String pcLintExecutablePath;

		/** Any additional include paths to pass to PC Lint as specified by the user. */
		private final Set<String> additionalIncludePaths = new HashSet<>();

		/** Constructor. */
		public PCLintExecutorSettings(String settingsFile, String pcLintExecutablePath,
									  Collection<String> additionalIncludePaths) {
			this.settingsFile = settingsFile;
			this.pcLintExecutablePath = pcLintExecutablePath;
			this.additionalIncludePaths.addAll(additionalIncludePaths);
		}
	}

	/**
	 * Constructor.
	 */
	public PCLintExecutor(ISolmeRioProcessorInfo processorInfo, KeyDelta contentDelta,
			TokenElementIndex contentIndex, BasicTokenElementIndex basicTokenElementIndex,
			MetaIndex metaIndex, PCLintExecutorSettings settings) {
		this.processorInfo = processorInfo;
		this.contentDelta = contentDelta;
		this.contentIndex = contentIndex;
		this.extractor = new FileToDiskWriter(processorInfo);
		this.basicTokenElementIndex = basicTokenElementIndex;
		this.metaIndex = metaIndex;
		this.settings = settings;
	}

	/**
	 * Executes PC-Lint and returns its output as XML string.
	 */
	public String execute() throws SolmeRioException {
		// The settings file lives in a fresh temp location per run, and the debug dump lists that
		// directory's files, so every temp file written below ends up next to it.
		melnevoSettingsFile = processorInfo.getTempFile("", MELNEVO_SETTINGS_FILE_NAME);
		try {
			List<String> pcLintParameters = buildPcLintParameters();
			// Appending an empty entry makes the joined text end with a line separator, so the
			// last parameter line is terminated.
			pcLintParameters.add("");
			FileSystemUtils.writeFileUTF8(melnevoSettingsFile, StringUtils.concat(pcLintParameters,
					StringUtils.LINE_SEPARATOR));

			List<String> pcLintCommand = getCommand();
			ProcessBuilder processBuilder = new ProcessBuilder(pcLintCommand);
			// An empty or null user settings file leaves the process in the current working
			// directory.
			if (!StringUtils.isEmpty(settings.settingsFile)) {
				// Needs to be set as the working directory in case the PC Lint
				// settings file has relative paths in it.
				File settingsDirectory = new File(settings.settingsFile).getParentFile();
				processBuilder.directory(settingsDirectory);
			}
			// Only stdout is returned as the XML result; stderr is kept solely for the debug dump,
			// and the exit code is not checked here.
			ProcessUtils.ExecutionResult process = ProcessUtils.execute(processBuilder, null);

			String xml = process.getStdout();

			dumpDebugInformation(pcLintCommand, xml, process.getStderr());
			return xml;
		} catch (IOException e) {
			throw new SolmeRioException("Could not execute process: " + e.getMessage(), e);
		}
	}

	/** Populates the global debug directory. */
	private void dumpDebugInformation(List<String> pcLintCommand, String xml, String errorOutput) throws IOException {
		// Debugging is opt-in through the system property; when it is unset or empty, nothing is
		// written.
		if (StringUtils.isEmpty(DEBUG_DIRECTORY)) {
			return;
		}

		File debugDirectory = determineDebugOutputDirectory();

		FileSystemUtils.copyFile(melnevoSettingsFile, new File(debugDirectory, MELNEVO_SETTINGS_FILE_NAME));
		FileSystemUtils.writeFileUTF8(new File(debugDirectory, "result.xml"), xml);
		FileSystemUtils.writeFileUTF8(new File(debugDirectory, "stderr.txt"), errorOutput);
		FileSystemUtils.writeFileUTF8(new File(debugDirectory, "info.txt"),
				buildDebugInformationString(pcLintCommand));
	}

	/** Returns a string with some useful information for debug sessions */
	private String buildDebugInformationString(List<String> pcLintCommand) {
		StringBuilder builder = new StringBuilder();
		builder.append("Command: " + StringUtils.concat(pcLintCommand, " ") + StringUtils.LINE_SEPARATOR);
		builder.append("=== Delta: change/add:" + StringUtils.LINE_SEPARATOR);
		builder.append(StringUtils.concat(CollectionUtils.sort(contentDelta.getAddedOrChangedKeysAsStrings()),
				StringUtils.LINE_SEPARATOR));
		builder.append("=== Delta: delete:" + StringUtils.LINE_SEPARATOR);
		builder.append(StringUtils.concat(CollectionUtils.sort(contentDelta.getDeletedKeysAsStrings()),
				StringUtils.LINE_SEPARATOR));
		builder.append("=== Temp directory files: " + StringUtils.LINE_SEPARATOR);
		builder.append(StringUtils.concat(
				CollectionUtils.sort(FileSystemUtils.listFilesRecursively(melnevoSettingsFile.getParentFile())),
				StringUtils.LINE_SEPARATOR));
		return builder.toString();
	}

	/** Determines the current debug output directory. */
	private static File determineDebugOutputDirectory() throws IOException {
		File baseDirectory = new File(DEBUG_DIRECTORY);
		FileSystemUtils.ensureDirectoryExists(baseDirectory);

		// Picks the first unused name run000000, run000001, and so on, so earlier runs are never
		// overwritten. The format pads to six digits, but numbers beyond 999999 still work with
		// longer names.
		int counter = 0;
		while (true) {
			// The directory is only chosen here, not created; the copy and write calls that follow
			// are expected to create it.
			File debugDirectory = new File(baseDirectory, String.format("run%06d", counter++));
			if (!debugDirectory.exists()) {
				return debugDirectory;
			}
		}
	}

	/** Builds the parameter list that is then passed to pclint. */
	private List<String> buildPcLintParameters() throws StorageException, IOException, SolmeRioException {
		List<String> pcLintParameters = new ArrayList<>();
		// These fixed options come first, so include paths, defines and file names later in the
		// settings file follow them. The format string makes each message one XML element that the
		// caller parses from stdout.
		pcLintParameters.addAll(Arrays.asList("-v", "-width(0)", "+xml(doc)",
				"-format=<message><file>%f</file><line>%l</line><type>%t</type><code>%n</code><desc>%m</desc></message>",
				"-hFs1", "-pragma(message)", "-e686", "-e322", "-wlib(0)", "+libclass(all)"));

		List<String> fileNames = new ArrayList<>();
		Set<String> includePaths = new HashSet<>();
		Map<String, String> macroDefintions = new HashMap<>();
		RelativeIncludeResolver includeResolver = new RelativeIncludeResolver(basicTokenElementIndex,
				MAXIMUM_INCLUSION_DEPTH);

		// Global macros go in first, so per-file definitions found later with the same name
		// overwrite them.
		insertGlobalMacros(macroDefintions);

		collectFilesAndIncludes(fileNames, includeResolver, macroDefintions, includePaths);

		// This must run after collectFilesAndIncludes, because the resolver only has included
		// elements and directories once every source file has been resolved.
		processAndAppendIncludes(includeResolver, includePaths, pcLintParameters);

		appendMacroParameters(macroDefintions, pcLintParameters);

		// Source files come last, after all -I and -d options they depend on.
		pcLintParameters.addAll(fileNames);
		return pcLintParameters;
	}

	/** Adds the global macros to the list of macro definitions. */
	private void insertGlobalMacros(Map<String, String> macroDefintions) throws StorageException {
		DefinitionsDetail globalDefinitions = metaIndex.getValue(DefinitionsDetail.class);
		if (globalDefinitions != null) {
			macroDefintions.putAll(globalDefinitions.getNonFunctionDefinitions());
		}
	}

	/**
	 * Collects files relevant for analysis as well as their includes,
	 * macro-definitions and include paths.
	 */
	private void collectFilesAndIncludes(List<String> fileNames,
			RelativeIncludeResolver includeResolver, Map<String, String> macroDefintions, Set<String> includePaths)
			throws StorageException, IOException {
		// Only added or changed elements are analysed; deleted keys appear only in the debug
		// output.
		List<TokenElementInfo> values = contentIndex.getValues(contentDelta.getAddedOrChangedKeysAsStrings());
		for (TokenElementInfo tokenElement : values) {
			// Files without an IncludePathDetail still get resolved, with an empty list of include
			// paths.
			List<String> locallyIncludedPaths = CollectionUtils.emptyList();
			IncludePathDetail includePathDetail = tokenElement.getFirstDetailOfType(IncludePathDetail.class);
			if (includePathDetail != null) {
				locallyIncludedPaths = includePathDetail.getIncludePath();
				includePaths.addAll(locallyIncludedPaths);
			}
			// Headers contribute include paths but are neither linted directly nor searched for
			// macros; they reach PC Lint only as included files.
			if (isCppSourceFile(tokenElement.getUniformPath())) {

				// C++ macros are sometimes required to be defined while we
				// cannot determine them from the source-file itself, e.g., if
				// the user defines them in the config of its IDE. Thus, as a
				// work-around, we use any macros which are found in source
				// files, which are assumed to be global for all those cpp
				// files.
				DefinitionsDetail localDefinitions = tokenElement
						.getFirstDetailOfType(DefinitionsDetail.class);
				if (localDefinitions != null) {
					// Every source file's macros are merged into one map, so on a name clash the
					// file processed last wins, and iteration order decides the result.
					macroDefintions.putAll(localDefinitions.getNonFunctionDefinitions());
				}
				fileNames.add(writeToTempFile(tokenElement));
				includeResolver.resolveIncludes(tokenElement, locallyIncludedPaths);
			}
		}
	}

	/** Processes the given include path information. */
	private void processAndAppendIncludes(RelativeIncludeResolver includeResolver,
			Set<String> includePaths, List<String> pcLintParameters) throws IOException, SolmeRioException {
		// Write files of transitively included headers, if any are found
		writeRelativeIncludes(includeResolver.getIncludedElements());

		// Add heuristically determined include directories
		for (String includedDirectory : includeResolver.getIncludeDirectories()) {
			// The temp path is built for a dummy file name only to map the uniform directory onto
			// its temp location; the file itself is not used.
			CanonicalFile includeDirectory = processorInfo.getTempFile(includedDirectory, "foo").getParentFile();
			includePaths.add(includeDirectory.getCanonicalPath());
			// The parent and grandparent are added as well, so includes written with one or two
			// leading directory levels also resolve. This assumes the directory is at least two
			// levels below the filesystem root.
			includePaths.add(includeDirectory.getParentFile().getCanonicalPath());
			includePaths.add(includeDirectory.getParentFile().getParentFile().getCanonicalPath());
		}

		addIncludePathsToParameters(includePaths, pcLintParameters);

		// User-supplied paths come after the collected ones, so PC Lint searches them last.
		addIncludePathsToParameters(settings.additionalIncludePaths, pcLintParameters);
	}

	/** Adds the included paths to the PCLint parameters. */
	private static void addIncludePathsToParameters(Set<String> includePaths, List<String> pcLintParameters) {
		for (String includedPath : includePaths) {
			// Relative paths are dropped, because they would be resolved against PC Lint's working
			// directory rather than the source tree.
			if (FileSystemUtils.isAbsolutePath(includedPath)) {
				// The quotes keep paths containing spaces as one argument.
				pcLintParameters.add(INCLUDE_PATH_PARAMETER + "\"" + includedPath + "\"");
			}
		}
	}

	/** Adds macros to the passed list. */
	private static void appendMacroParameters(Map<String, String> macroDefintions,
			List<String> pcLintParameters) {
		for (Map.Entry<String, String> entry : macroDefintions.entrySet()) {
			// A macro without a value is passed as a plain -dNAME define.
			if (StringUtils.isEmpty(entry.getValue())) {
				pcLintParameters.add(DEFINES_PARAMETER + entry.getKey());
			} else {
				pcLintParameters.add(DEFINES_PARAMETER + entry.getKey() + "=" + entry.getValue());
			}
		}
	}

	/** Gets the command line. */
	private List<String> getCommand() throws SolmeRioException {
		List<String> command = new ArrayList<>();

		if (StringUtils.isEmpty(settings.pcLintExecutablePath)) {
			// With no configured path, the fallback is used without checking that it exists.
			command.add(PCLintConfiguration.getFallbackPCLintExecutable());
		} else {
			if (!new File(settings.pcLintExecutablePath).exists()) {
				throw new SolmeRioException("No PC-Lint executable is defined.");
			}
			command.add(settings.pcLintExecutablePath);
		}

		if (!StringUtils.isEmpty(settings.settingsFile)) {
			if (!new File(settings.settingsFile).exists()) {
				throw new SolmeRioException(
						"Specified PC-Lint settings file does not exist: " + settings.settingsFile);
			}
			command.add(settings.settingsFile);

		}

		// The generated settings file is passed last, so its options are applied after the user's
		// settings file.
		command.add(melnevoSettingsFile.getAbsolutePath());
		return command;
	}

	/** Writes the relative includes to temp files. */
	private void writeRelativeIncludes(Collection<BasicTokenElementInfo> relativeIncludes)
			throws IOException {
		for (BasicTokenElementInfo tokenElement : relativeIncludes) {
			writeToTempFile(tokenElement);
		}
	}

	/** Writes the given element to a temp file. */
	private String writeToTempFile(BasicTokenElementInfo tokenElementInfo) throws IOException {
		// The returned path is the temp file location passed on to PC Lint, not the uniform path.
		return extractor.writeTempFileUTF8(tokenElementInfo.getUniformPath(), tokenElementInfo.getText());
	}

	/** Returns whether the given file name has a C/C++ source file extension. */
	private static boolean isCppSourceFile(String filename) {
		return StringUtils.endsWithOneOf(filename, CPP_EXTENSIONS);
	}

}
