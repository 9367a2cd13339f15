package com.melnevo.index.findings.eslint;

import com.melnevo.index.findings.LintFindingsSynchronizerBase;

import java.io.IOException;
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
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Runs ESLint and synchronizes the findings
 */
@ASolmeRioProcessor(description = "Runs ESLint and synchronizes the findings.")
public class ESLintFindingsSynchronizer extends LintFindingsSynchronizerBase {

	private static final String FINDING_PARTITION = "eslint-internal";

	/** File extensions that are linted with ESLint. */
	private static final Set<String> SUPPORTED_FILE_EXTENSIONS = CollectionUtils.asHashSet("js", "jsx");

	@ASolmeRioFieldParameter(parameter = "settings-file", attribute = "file", description = "The ESLint config file to be used.", optional = true)
	public String settingsFile = null;

	@ASolmeRioFieldParameter(parameter = "es-lint-path", attribute = "file", description = "The ESLint executable to be used.", optional = true)
	public String eslintExecutablePath = null;

	public ESLintFindingsSynchronizer() {
		super(FINDING_PARTITION, SUPPORTED_FILE_EXTENSIONS);
	}

	@Override
	protected Optional<String> executeLint(List<TokenElementInfo> tokenElements) throws SolmeRioException {
		for (int i = 0; i < tokenElements.size(); ++i) {
			TokenElementInfo tokenElementInfo = tokenElements.get(i);
			String fileContent = tokenElementInfo.getText();

			// Elements without text are never sent to ESLint, so no process is started for them.
			if (StringUtils.isEmpty(fileContent)) {
				continue;
			}
			try {
				// A fresh command is built per element because the element's uniform path is part
				// of the arguments.
				ProcessBuilder builder = new ProcessBuilder(getESLintCommand(tokenElementInfo.getUniformPath()));
				// The file text goes in on standard input, so no temporary file is written; only
				// standard output is kept.
				String output = ProcessUtils.execute(builder, fileContent).getStdout();
				// Blank output is treated as a failed run rather than as a file without findings.
				if (output == null || output.trim().length() == 0) {
					throw new SolmeRioException("Failed to execute ESLint for " + tokenElementInfo.getUniformPath()
							+ " (no output received). Please check the configuration path for ESLint.");
				}
				// The method returns here, so the loop ends after the first element that had text.
				return Optional.of(output);
			} catch (IOException e) {
				// I/O failures while starting or talking to the process are wrapped with the
				// uniform path for context.
				throw new SolmeRioException("Failed to execute ESLint for " + tokenElementInfo.getUniformPath(), e);
			}
		}
		// Reached when the list is empty or every element has empty text.
		return Optional.empty();
	}

	@Override
	protected ListMap<String, IndexFinding> parseReport(String reportContent) throws SolmeRioException {
		ESLintReportReader reportReader = new ESLintReportReader(pathLookupIndex, getLogger());
		return reportReader.parseReport(reportContent);

	}

	/** Returns an array that is used as process command. */
	private List<String> getESLintCommand(String fileName) {
		List<String> command = new ArrayList<String>();
		// The executable comes from the configured path or, failing that, from the default name
		// passed here.
		command.add(getExecutablePath(eslintExecutablePath, "eslint", getLogger()));

		/* Reads from Standard Input "stdin". */
		command.add("--stdin");
		/* Defines a name of the file that is getting processed. */
		command.add("--stdin-filename");
		// The uniform path is given as the file name, so ESLint names the file by that path in its
		// report.
		command.add(fileName);
		/*
		 * The output format of ESLint. checkstyle is predefined and fits this use-case.
		 */
		command.add("--format");
		command.add("checkstyle");

		// The --config pair is appended only when checkSettingsFile accepts the setting; otherwise
		// no config option is passed at all.
		if (checkSettingsFile(settingsFile, getLogger())) {
			command.add("--config");
			command.add(settingsFile);
		}

		return command;
	}
}
