package org.solmerio.engine.sourcecode.coverage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.ILineAdjuster;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.region.SimpleRegion;

/** Utility methods for handling test coverage results. */
public class TestCoverageUtils {

	/** {@link Logger} */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Adjusts the line numbers of the given coverage info according to the given
	 * adjuster. This returns a new {@link LineCoverageInfo} object, the original
	 * object is not modified.
	 * 
	 * @param reportInvalidLines
	 *            if true, invalid lines are reported to the Logger
	 */
	public static LineCoverageInfo adjustCoverageInfo(LineCoverageInfo coverageInfo, ILineAdjuster adjuster,
			String appendToErrorMessage, boolean reportInvalidLines) {
		if (coverageInfo == null) {
			return null;
		}

		// Only the timestamp and method accuracy carry over; all line data is rebuilt from the
		// adjusted lines below.
		LineCoverageInfo adjustedCoverageInfo = new LineCoverageInfo(coverageInfo.getTimestamp(),
				coverageInfo.isMethodAccurate());

		// Each coverage type is adjusted and reported separately, so one bad line can cause one
		// warning per type.
		for (ELineCoverage lineCoverageType : ELineCoverage.values()) {
			List<Integer> relevantLines = lineCoverageType.getRelevantLines(coverageInfo);
			adjustLines(relevantLines, lineCoverageType, adjustedCoverageInfo, adjuster, appendToErrorMessage,
					reportInvalidLines);
		}

		return adjustedCoverageInfo;
	}

	/**
	 * Adjusts the line numbers of the given coverage info according to the given
	 * adjuster. This returns a new {@link LineCoverageInfo} object, the original
	 * object is not modified.
	 * 
	 * Logging of invalid lines is activated by default. If desired, deactivate this
	 * via
	 * {@link TestCoverageUtils#adjustCoverageInfo(LineCoverageInfo, ILineAdjuster, String, boolean)}
	 */
	public static LineCoverageInfo adjustCoverageInfo(LineCoverageInfo coverageInfo, ILineAdjuster adjuster,
			String appendToErrorMessage) {
		return adjustCoverageInfo(coverageInfo, adjuster, appendToErrorMessage, true);
	}

	/**
	 * Adjusts the line numbers of the given coverage info according to the given
	 * adjuster, like {@link #adjustCoverageInfo(LineCoverageInfo, ILineAdjuster, String)},
	 * but reports invalid lines to the given logger.
	 */
	public static LineCoverageInfo adjustCoverageInfo(LineCoverageInfo coverageInfo, ILineAdjuster adjuster,
			ILogger logger, String appendToErrorMessage) {
		if (coverageInfo == null) {
			return null;
		}
		LineCoverageInfo adjustedCoverageInfo = new LineCoverageInfo(coverageInfo.getTimestamp(),
				coverageInfo.isMethodAccurate());
		Set<Integer> invalidLines = new HashSet<>();
		for (ELineCoverage lineCoverageType : ELineCoverage.values()) {
			for (int line : lineCoverageType.getRelevantLines(coverageInfo)) {
				SimpleRegion adjustedLines = adjuster.adjustLine(line, invalidLines);
				if (adjustedLines == null) {
					continue;
				}
				for (int adjustedLine = adjustedLines.getStart(); adjustedLine <= adjustedLines.getEnd(); ++adjustedLine) {
					adjustedCoverageInfo.addLineCoverage(adjustedLine, lineCoverageType);
				}
			}
		}
		reportInvalidLines(logger, appendToErrorMessage, invalidLines, adjuster);
		return adjustedCoverageInfo;
	}

	/**
	 * Adjusts the line numbers of the given probe-based coverage info according to
	 * the given adjuster, like
	 * {@link #adjustProbeBasedCoverage(ProbeCoverageInfo, LocationAdjuster, String)},
	 * but reports invalid lines to the given logger. The original object will be
	 * manipulated.
	 */
	public static void adjustProbeBasedCoverage(ProbeCoverageInfo probeCoverageInfo, LocationAdjuster adjuster,
			ILogger logger, String appendToErrorMessage) {
		if (probeCoverageInfo == null) {
			return;
		}
		Set<Integer> invalidLines = new HashSet<>();
		List<CoverageProbeBase> validProbes = new ArrayList<>();
		for (CoverageProbeBase probe : probeCoverageInfo.getProbes()) {
			SimpleRegion adjustedRegion = adjuster.adjustLine(probe.getLine(), invalidLines);
			if (adjustedRegion != null) {
				validProbes.add(probe);
				probe.setLine(adjustedRegion.getStart());
			}
		}
		reportInvalidLines(logger, appendToErrorMessage, invalidLines, adjuster);
		probeCoverageInfo.setProbes(validProbes);
	}

	/** Reports the given line numbers as invalid to the given logger. */
	private static void reportInvalidLines(ILogger logger, String appendToErrorMessage, Set<Integer> invalidLines,
			ILineAdjuster adjuster) {
		if (!invalidLines.isEmpty()) {
			logger.warn("Encountered invalid lines: " + invalidLines + ". Line count: "
					+ adjuster.getOriginalLineCount() + ". " + appendToErrorMessage);
		}
	}

	/** Adjusts the given lines and adds them to the adjusted coverage info. */
	private static void adjustLines(List<Integer> lines, ELineCoverage coverageType,
			LineCoverageInfo adjustedCoverageInfo, ILineAdjuster adjuster, String appendToErrorMessage,
			boolean reportInvalidLines) {
		// A set, so an invalid line that occurs several times is listed only once in the warning.
		Set<Integer> invalidLines = new HashSet<>();

		for (int line : lines) {
			// A null region drops the line. A region from 3 to 5 adds lines 3, 4 and 5 with this
			// coverage type.
			SimpleRegion adjustedLines = adjuster.adjustLine(line, invalidLines);
			if (adjustedLines == null) {
				continue;
			}

			for (int adjustedLine = adjustedLines.getStart(); adjustedLine <= adjustedLines.getEnd(); ++adjustedLine) {
				adjustedCoverageInfo.addLineCoverage(adjustedLine, coverageType);
			}
		}

		// Reporting after the loop gives one warning covering all invalid lines of this type.
		if (reportInvalidLines) {
			reportInvalidLines(appendToErrorMessage, invalidLines, adjuster);
		}
	}

	/** Reports the given line numbers as invalid to the {@link Logger}. */
	public static void reportInvalidLines(String appendToErrorMessage, Set<Integer> invalidLines,
			ILineAdjuster adjuster) {
		// Nothing is logged for an empty set, so callers may call this without checking first.
		if (!invalidLines.isEmpty()) {
			LOGGER.warn("Encountered invalid lines: " + invalidLines + ". Line count: "
					+ adjuster.getOriginalLineCount() + ". " + appendToErrorMessage);
		}
	}

	/**
	 * Adjusts the line numbers of the given probe-based coverage info according to
	 * the given adjuster. The original object will be manipulated.
	 * 
	 * @param reportInvalidLines
	 *            if true, invalid lines are reported to the Logger
	 */
	public static void adjustProbeBasedCoverage(ProbeCoverageInfo probeCoverageInfo, LocationAdjuster adjuster,
			String appendToErrorMessage, boolean reportInvalidLines) {

		if (probeCoverageInfo == null) {
			return;
		}

		Set<Integer> invalidLines = new HashSet<>();
		UnmodifiableList<CoverageProbeBase> probes = probeCoverageInfo.getProbes();
		List<CoverageProbeBase> validProbes = new ArrayList<>();
		// Probes are changed in place, so the new lines are visible through other references to
		// them even before setProbes runs.
		for (CoverageProbeBase probe : probes) {
			SimpleRegion adjustedRegion = adjuster.adjustLine(probe.getLine(), invalidLines);
			if (adjustedRegion != null) {
				validProbes.add(probe);
				// A probe holds a single line, so only the region start is kept; a line mapped to
				// 10–12 becomes 10.
				probe.setLine(adjustedRegion.getStart());
			}
		}

		if (reportInvalidLines) {
			reportInvalidLines(appendToErrorMessage, invalidLines, adjuster);
		}

		// Rejected probes are removed by replacing the list, because getProbes returns an
		// unmodifiable list.
		probeCoverageInfo.setProbes(validProbes);
	}

	/**
	 * Adjusts the line numbers of the given probe-based coverage info according to
	 * the given adjuster. The original object will be manipulated.
	 * 
	 * Logging of invalid lines is activated by default. If desired, deactivate this
	 * via
	 * {@link TestCoverageUtils#adjustProbeBasedCoverage(ProbeCoverageInfo, LocationAdjuster, String, boolean)}
	 */
	public static void adjustProbeBasedCoverage(ProbeCoverageInfo probeCoverageInfo, LocationAdjuster adjuster,
			String appendToErrorMessage) {
		adjustProbeBasedCoverage(probeCoverageInfo, adjuster, appendToErrorMessage, true);
	}

	/**
	 * Adjusts the {@link LineCoverageInfo} to be aware of multiline statements by
	 * extending the coverage to the multiline statement regions of the given
	 * {@link TokenElementLineInfo}.
	 */
	public static void adjustCoverageToStatements(LineCoverageInfo coverage, TokenElementLineInfo tokenElementLineInfo) {
		// Changes the given coverage in place; nothing is returned.
		coverage.extendCoverageToStatements(tokenElementLineInfo.getMultilineStatementRegions());
	}

}
