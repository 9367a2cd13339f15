package com.melnevo.index.report.parser;

import com.melnevo.index.report.base.FindingCollectingReportParserBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.PreconditionFailedException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parser for Pylint text reports. Two message formats are read:
 * <ul>
 * <li>the default one, <code>path:line:column: C0103: message (invalid-name)</code>, and</li>
 * <li>the parseable one, <code>path:line: [C0103(invalid-name), object] message</code>.</li>
 * </ul>
 * The message id (e.g. C0103) is the rule; module headers (<code>************* Module</code>),
 * statistics and score lines are skipped.
 */
public class PyLintReportParser extends FindingCollectingReportParserBase {

	/** The category of the findings. */
	private static final String CATEGORY = "Pylint";

	/** Default message format; groups: path, line, message id, message, symbol. */
	private static final Pattern DEFAULT_PATTERN = Pattern.compile(
			"^(.+?):(\\d+):(?:\\d+:)?\\s*([A-Z]\\d{4}):\\s*(.*?)(?:\\s+\\(([\\w-]+)\\))?\\s*$");

	/** Parseable message format; groups: path, line, message id, symbol, message. */
	private static final Pattern PARSEABLE_PATTERN = Pattern.compile(
			"^(.+?):(\\d+):\\s*\\[([A-Z]\\d{4})(?:\\(([\\w-]+)\\))?(?:,[^\\]]*)?\\]\\s*(.*)$");

	/** The messages read from the report. */
	private final List<Message> messages = new ArrayList<>();

	@Override
	protected void resetState() {
		messages.clear();
	}

	@Override
	protected void parseReport(String report, Optional<String> reportPath) {
		for (String line : StringUtils.splitLinesAsList(report)) {
			Matcher matcher = DEFAULT_PATTERN.matcher(line);
			if (matcher.matches()) {
				messages.add(new Message(matcher.group(1), Integer.parseInt(matcher.group(2)), matcher.group(3),
						matcher.group(4)));
				continue;
			}
			matcher = PARSEABLE_PATTERN.matcher(line);
			if (matcher.matches()) {
				messages.add(new Message(matcher.group(1), Integer.parseInt(matcher.group(2)), matcher.group(3),
						matcher.group(5)));
			}
		}
	}

	@Override
	protected void collectFindings() throws StorageException {
		for (Message message : messages) {
			Optional<String> uniformPath = resolvePath(message.path.trim().replace('\\', '/'));
			if (!uniformPath.isPresent()) {
				getLogger().debug("Ignoring Pylint message for unknown file " + message.path);
				continue;
			}
			addFindingForPath(uniformPath.get(), createLineFinding(message.line, uniformPath.get(), message.id,
					CATEGORY, message.text));
		}
	}

	@Override
	public void checkEnabledAnalysesAndTools(AnalysisProfile analysisProfile, String projectName)
			throws PreconditionFailedException {
		checkEnabledAnalysisTool(EAnalysisTool.PYLINT, analysisProfile, projectName);
	}

	/** A message of the report. */
	private static final class Message {

		/** The file path as given in the report. */
		private final String path;

		/** The line. */
		private final int line;

		/** The message id. */
		private final String id;

		/** The message text. */
		private final String text;

		/** Constructor. */
		private Message(String path, int line, String id, String text) {
			this.path = path;
			this.line = line;
			this.id = id;
			this.text = text;
		}
	}
}
