/*
 * Reads a JSON array of Closure compiler errors and turns them into line-based findings.
 * parseReport stores the deserialized array, and collectFindings must run after it; an assertion
 * enforces this order. Each entry becomes one finding on its resolved uniform path. Entries are
 * skipped, with a log message, when their level is missing or "info", when they have no key, or
 * when the source path can't be resolved or the line is missing. resetState leaves the array as
 * is, so it holds the last parsed report until the next parse replaces it.
 */
package com.melnevo.index.report.google_closure;

import com.melnevo.index.report.base.FindingCollectingReportParserBase;
import com.melnevo.index.report.parser.ReportParserException;
import com.melnevo.index.upload.google_closure.data.GoogleClosureCompilerError;

import java.util.Optional;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Parser for JSON error reports of the Google Closure compiler.
 */
public class GoogleClosureReportParser extends FindingCollectingReportParserBase {

	/**
	 * Stays null until parseReport succeeds, which is what the assertion in collectFindings
	 * checks.
	 */
	private GoogleClosureCompilerError[] errorsFromReport = null;

	@Override
	protected void collectFindings() throws StorageException {
		CCSMAssert.isNotNull(errorsFromReport, "Must parse report before collecting findings.");
		ILogger logger = getLogger();
		for (GoogleClosureCompilerError error : errorsFromReport) {
			String errorLevel = error.level;
			// The level is compared ignoring case, so "INFO" and "info" are both skipped, and so
			// is a null level.
			if (errorLevel == null || errorLevel.equalsIgnoreCase("info")) {
				logger.info("Ignoring Closure compiler error or warning level: " + errorLevel);
				continue;
			}
			// The key fills the first two arguments of the finding, so an entry without a key
			// can't become a finding.
			if (error.key == null) {
				logger.warn("Closure compiler error or warning with no key encountered: " + error.toString());
				continue;
			}
			Optional<String> resolvedUniformPathInMelnevo = resolvePath(error.source);
			// A line location needs both a resolved path and a line number, so an entry missing
			// either one is dropped.
			if (!resolvedUniformPathInMelnevo.isPresent() || error.line == null) {
				logger.warn("Skipping Closure compiler error or warning with incomplete location information: "
						+ error.source + "@" + error.line);
				continue;
			}
			String uniformPath = resolvedUniformPathInMelnevo.get();

			addFindingForPath(uniformPath, createFindingWithLocation(error.key, error.key, "Closure Compiler", error.description,
					createLineLocation(uniformPath, error.line)));
		}
	}

	@Override
	protected void resetState() {
		// nothing to reset
	}

	@Override
	protected void parseReport(String report, Optional<String> reportPath) throws ReportParserException {
		try {
			// Failures are wrapped with a fixed message, and the original exception is kept as the
			// cause.
			errorsFromReport = JsonUtils.deserializeFromJsonWithNullCheck(report,
					GoogleClosureCompilerError[].class);
		} catch (SolmeRioException e) {
			throw new ReportParserException("Error when parsing report.", e);
		}
	}
}
