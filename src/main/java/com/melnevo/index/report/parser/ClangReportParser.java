package com.melnevo.index.report.parser;

import com.melnevo.index.report.base.FindingCollectingReportParserBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.PreconditionFailedException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parser for the diagnostics that Clang (compiler, <code>clang --analyze</code>, clang-tidy) writes
 * to its output: <code>file:line:column: warning|error: message [flag]</code>. Each warning or
 * error becomes a line finding whose rule is the bracketed flag (e.g.
 * <code>-Wunused-variable</code>) or, without flag, the severity. Notes and other output lines are
 * skipped. A finding of the static analyzer names its checker (<code>[core.NullDereference]</code>)
 * and is grouped by the checker's package, one of {@link #getClangCategoryNames()}, which the
 * Clang configuration puts in the findings schema; other findings are grouped by their rule.
 */
public class ClangReportParser extends FindingCollectingReportParserBase {

	/** The category of the findings. */
	private static final String CATEGORY = "Clang";

	/** Pattern of a diagnostic line; groups: file, line, severity, message, flag. */
	private static final Pattern DIAGNOSTIC_PATTERN = Pattern.compile(
			"^(.+?):(\\d+):(?:\\d+:)?\\s*(warning|error|fatal error):\\s*(.*?)(?:\\s+\\[([^\\[\\]]+)\\])?\\s*$");

	/** The packages of the static analyzer's checkers, the categories of its findings. */
	private static final List<String> CATEGORY_NAMES = List.of("core", "cplusplus", "deadcode", "nullability",
			"optin", "security", "unix", "osx", "fuchsia", "webkit", "alpha");

	/** The diagnostics read from the report. */
	private final List<Diagnostic> diagnostics = new ArrayList<>();

	@Override
	protected void resetState() {
		diagnostics.clear();
	}

	@Override
	protected void parseReport(String report, Optional<String> reportPath) {
		for (String line : StringUtils.splitLinesAsList(report)) {
			Matcher matcher = DIAGNOSTIC_PATTERN.matcher(line);
			if (!matcher.matches()) {
				continue;
			}
			String ruleId = matcher.group(5);
			if (StringUtils.isEmpty(ruleId)) {
				ruleId = matcher.group(3);
			} else {
				// clang-tidy lists several check names separated by comma; the first one is the rule
				ruleId = StringUtils.getFirstPart(ruleId, ',');
			}
			diagnostics.add(new Diagnostic(matcher.group(1).trim(), Integer.parseInt(matcher.group(2)), ruleId,
					matcher.group(4)));
		}
	}

	@Override
	protected void collectFindings() throws StorageException {
		for (Diagnostic diagnostic : diagnostics) {
			Optional<String> uniformPath = resolvePath(diagnostic.path.replace('\\', '/'));
			if (!uniformPath.isPresent()) {
				getLogger().debug("Ignoring Clang diagnostic for unknown file " + diagnostic.path);
				continue;
			}
			DetachedFinding finding = createLineFinding(diagnostic.line, uniformPath.get(), diagnostic.ruleId,
					CATEGORY, diagnostic.message);
			String checkerPackage = StringUtils.getFirstPart(diagnostic.ruleId, '.');
			if (CATEGORY_NAMES.contains(checkerPackage)) {
				finding.setGroupName(checkerPackage);
			}
			addFindingForPath(uniformPath.get(), finding);
		}
	}

	/** Returns the categories of the static analyzer's findings: the packages of its checkers. */
	public static List<String> getClangCategoryNames() {
		return CATEGORY_NAMES;
	}

	@Override
	public void checkEnabledAnalysesAndTools(AnalysisProfile analysisProfile, String projectName)
			throws PreconditionFailedException {
		checkEnabledAnalysisTool(EAnalysisTool.CLANG, analysisProfile, projectName);
	}

	/** A diagnostic of the report. */
	private static final class Diagnostic {

		/** The file path as given in the report. */
		private final String path;

		/** The line. */
		private final int line;

		/** The rule id (flag or severity). */
		private final String ruleId;

		/** The message. */
		private final String message;

		/** Constructor. */
		private Diagnostic(String path, int line, String ruleId, String message) {
			this.path = path;
			this.line = line;
			this.ruleId = ruleId;
			this.message = message;
		}
	}
}
