package com.melnevo.index.findings.tslint;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.index.BundleContext;
import com.melnevo.index.findings.LintFindingsSynchronizerBase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ProcessUtils;

/** Runs TSLint and synchronizes the findings. */
@ASolmeRioProcessor(description = "Runs TSLint and synchronizes the findings.")
public class TSLintFindingsSynchronizer extends LintFindingsSynchronizerBase {

	private static final String FINDING_PARTITION = "tslint-internal";

	/** File extensions that are linted with TSLint. */
	private static final Set<String> SUPPORTED_FILE_EXTENSIONS = CollectionUtils.asHashSet("ts", "tsx");

	/**
	 * Bundled resource used as the rule configuration whenever the settings file is not accepted.
	 */
	private static final String DEFAULT_RULESET = "tslint/ruleset.json";

	@ASolmeRioFieldParameter(parameter = "settings-file", attribute = "file", description = "The TSLint config file to be used.", optional = true)
	public String settingsFile = null;

	@ASolmeRioFieldParameter(parameter = "ts-lint-path", attribute = "file", description = "The TSLint executable to be used.", optional = true)
	public String tslintExecutablePath = null;

	public TSLintFindingsSynchronizer() {
		super(FINDING_PARTITION, SUPPORTED_FILE_EXTENSIONS);
	}

	/** Returns the command to execute */
	private List<String> getCommand() {
		List<String> command = new ArrayList<>();
		command.add(getExecutablePath(tslintExecutablePath, "tslint", getLogger()));

		command.add("--project");
		// This relative name resolves against the working directory set in execute, which is where
		// createTemporaryFiles writes this file.
		command.add("tslintconfig.json");
		// --force keeps TSLint's exit status at zero when lint errors are found, so findings do
		// not make executeOrThrow fail.
		command.add("--force");
		command.add("--format");
		command.add("checkstyle");
		command.add("--config");
		String config = null;
		if (checkSettingsFile(settingsFile, getLogger())) {
			config = settingsFile;
		} else {
			// The resource path is made absolute because the process runs inside the temporary
			// directory, where a relative path would not resolve.
			config = BundleContext.getInstance().getResourceManager().getResourceAsFile(DEFAULT_RULESET)
					.getAbsolutePath();
		}
		command.add(config);
		return command;
	}

	/** Execute TSLint */
	private String execute(File tempDirectory) throws SolmeRioException {
		ProcessBuilder builder = new ProcessBuilder(getCommand());
		// Running inside the temporary directory is what makes the project file name and the
		// written relative file paths resolve.
		builder.directory(tempDirectory);

		return ProcessUtils.executeOrThrow(builder, null, -1, SolmeRioException::new).getStdout();
	}

	@Override
	protected Optional<String> executeLint(List<TokenElementInfo> tokenElements) throws SolmeRioException {
		// The temporary file path is used as a directory and created right below.
		CanonicalFile tempDirectory = getProcessorInfo().getTempFile("tslintexecutor", "");
		try {
			FileSystemUtils.mkdir(tempDirectory);
			List<String> relativeFilePaths = createTemporaryFiles(tempDirectory, tokenElements);
			// With no elements nothing was written to lint, so TSLint is not started; the finally
			// block still removes the directory.
			if (relativeFilePaths.isEmpty()) {
				return Optional.empty();
			}

			String xml = execute(tempDirectory);

			// Strip the temp directory prefix from the file paths in the report.
			String tempDirectoryPath = tempDirectory.getCanonicalPath().replaceAll("\\\\", "/");
			xml = xml.replaceAll(tempDirectoryPath + "/", "");
			return Optional.of(xml);
		} catch (SolmeRioException e) {
			// If the installed version is older than 4, the version exception replaces the
			// original error; otherwise the original error is rethrown.
			checkTSLintVersion();
			throw e;
		} catch (IOException e) {
			// I/O failures, for example while writing the temporary files, are rewrapped with the
			// same message.
			throw new SolmeRioException(e.getMessage(), e);
		} finally {
			// Runs after returns and exceptions alike, so the copied sources never outlive the
			// call.
			FileSystemUtils.deleteRecursively(tempDirectory);
		}
	}

	@Override
	protected ListMap<String, IndexFinding> parseReport(String reportContent) throws SolmeRioException {
		TSLintReportReader reportReader = new TSLintReportReader(pathLookupIndex, getLogger());
		return reportReader.parseReport(reportContent);
	}

	/**
	 * @throws SolmeRioException
	 *             If the used TSLint version is too old
	 */
	private void checkTSLintVersion() throws SolmeRioException {
		// Uses only the resolved executable, the first element of the full command, with the
		// version flag.
		ProcessBuilder builder = new ProcessBuilder(getCommand().get(0), "-v");
		String version = ProcessUtils.executeOrThrow(builder, null, -1, SolmeRioException::new).getStdout().trim();

		// Only the first character is read: version 5.20.1 yields 5 and passes, while 3.15.1
		// yields 3 and throws.
		if (Character.getNumericValue(version.charAt(0)) < 4) {
			throw new SolmeRioException("Outdated TSLint version (" + version
					+ ")! Please update to a version >= tslint@4.0.0.");
		}
	}

	/** Write TSLint config file and TS files to temp directory. */
	private static List<String> createTemporaryFiles(CanonicalFile tempDirectory,
			List<TokenElementInfo> tokenElementInfos) throws IOException {
		Path tempDirectoryPath = tempDirectory.toPath();
		List<String> relativeFilePaths = new ArrayList<>();
		File configFile = new File(tempDirectory, "tslintconfig.json");
		ObjectNode config = JsonNodeFactory.instance.objectNode();

		ArrayNode list = JsonNodeFactory.instance.arrayNode();
		for (TokenElementInfo tokenElementInfo : tokenElementInfos) {
			// The uniform path doubles as the relative location; for example, web/app/main.ts is
			// written to that path inside the temp directory, with parent folders created first.
			File file = new File(tempDirectory, tokenElementInfo.getUniformPath());
			FileSystemUtils.mkdirs(file.getParentFile());
			FileSystemUtils.writeFileUTF8(file, tokenElementInfo.getText());

			// Relativizing gives back the path below the temp directory, written with the
			// platform's separators.
			String relativePath = tempDirectoryPath.relativize(file.toPath()).toString();
			relativeFilePaths.add(relativePath);
			list.add(relativePath);
		}
		// The resulting config has the form {"files": [...relative paths...]}, which TSLint reads
		// through its --project option.
		config.set("files", list);

		FileSystemUtils.mkdirs(configFile.getParentFile());
		// The config file is written even when no files were listed.
		FileSystemUtils.writeFileUTF8(configFile, config.toString());
		return relativeFilePaths;
	}
}
