package com.melnevo.index.report.coverage;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.index.report.parser.ReportParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parser for LLVM source-based coverage exported as JSON (<code>llvm-cov export</code>). For each
 * file in <code>data[].files[]</code>, the <code>segments</code> (<code>[line, column, count,
 * hasCount, isRegionEntry, isGapRegion]</code>, sorted by position) are turned into line coverage
 * the way <code>llvm-cov</code> does: a line is executable if a region starts on it or a counted
 * region spans it; its count is the maximum of the spanning region's count and the counts of the
 * regions starting on it. An executed line where a region with count 0 starts or continues is
 * partially covered.
 */
public class LlvmCoverageReportParser extends CoverageReportParserBase {

	@Override
	protected void parseCoverageReport(String report, CoverageInfoRetriever retriever) throws ReportParserException {
		JsonNode root;
		try {
			root = new ObjectMapper().readTree(report);
		} catch (IOException e) {
			throw new ReportParserException("Error when parsing LLVM coverage JSON: " + e.getMessage(), e);
		}
		if (root == null || !root.path("data").isArray()) {
			throw new ReportParserException("LLVM coverage JSON without data array. Content starting with '"
					+ StringUtils.getBeginning(report, 50) + "'");
		}
		for (JsonNode export : root.path("data")) {
			for (JsonNode file : export.path("files")) {
				String fileName = file.path("filename").asText(null);
				if (StringUtils.isEmpty(fileName)) {
					throw new ReportParserException("LLVM coverage file entry without file name");
				}
				List<Segment> segments = readSegments(file.path("segments"), fileName);
				addLineCoverage(retriever.getOrCreateLineCoverageInfo(fileName.replace('\\', '/')), segments);
			}
		}
	}

	/** Reads the segments of a file. */
	private static List<Segment> readSegments(JsonNode segmentsNode, String fileName) throws ReportParserException {
		List<Segment> segments = new ArrayList<>();
		for (JsonNode segment : segmentsNode) {
			if (!segment.isArray() || segment.size() < 5) {
				throw new ReportParserException("Invalid LLVM coverage segment in " + fileName + ": " + segment);
			}
			boolean gap = segment.size() > 5 && segment.get(5).asBoolean();
			segments.add(new Segment(segment.get(0).asInt(), segment.get(2).asLong(), segment.get(3).asBoolean(),
					segment.get(4).asBoolean(), gap));
		}
		return segments;
	}

	/** Computes the line coverage from the sorted segments. */
	private static void addLineCoverage(LineCoverageInfo coverage, List<Segment> segments) {
		if (segments.isEmpty()) {
			return;
		}
		int lastLine = segments.get(segments.size() - 1).line;
		Segment wrapped = null;
		int index = 0;
		for (int line = segments.get(0).line; line <= lastLine; line++) {
			List<Segment> lineSegments = new ArrayList<>();
			while (index < segments.size() && segments.get(index).line == line) {
				lineSegments.add(segments.get(index));
				index++;
			}
			addLineCoverage(coverage, line, wrapped, lineSegments);
			if (!lineSegments.isEmpty()) {
				wrapped = lineSegments.get(lineSegments.size() - 1);
			}
		}
	}

	/** Computes the coverage of one line. */
	private static void addLineCoverage(LineCoverageInfo coverage, int line, Segment wrapped,
			List<Segment> lineSegments) {
		boolean mapped = false;
		long maxCount = 0;
		boolean hasUnexecuted = false;
		if (wrapped != null && wrapped.hasCount) {
			mapped = true;
			maxCount = wrapped.count;
			hasUnexecuted = wrapped.count == 0;
		}
		for (Segment segment : lineSegments) {
			if (segment.isStartOfRegion()) {
				mapped = true;
				maxCount = Math.max(maxCount, segment.count);
				hasUnexecuted |= segment.count == 0;
			}
		}
		if (!mapped) {
			return;
		}
		if (maxCount == 0) {
			coverage.addLineCoverage(line, ELineCoverage.NOT_COVERED);
		} else if (hasUnexecuted) {
			coverage.addLineCoverage(line, ELineCoverage.PARTIALLY_COVERED);
		} else {
			coverage.addLineCoverage(line, ELineCoverage.FULLY_COVERED);
		}
	}

	/** A coverage segment: the start of a region (or of the rest of an enclosing one). */
	private static final class Segment {

		/** The line the segment starts at. */
		private final int line;

		/** The execution count. */
		private final long count;

		/** Whether the segment has an execution count. */
		private final boolean hasCount;

		/** Whether a region starts here (not just the continuation of one). */
		private final boolean isRegionEntry;

		/** Whether this is a gap region (whitespace between statements). */
		private final boolean isGapRegion;

		/** Constructor. */
		private Segment(int line, long count, boolean hasCount, boolean isRegionEntry, boolean isGapRegion) {
			this.line = line;
			this.count = count;
			this.hasCount = hasCount;
			this.isRegionEntry = isRegionEntry;
			this.isGapRegion = isGapRegion;
		}

		/** Whether a counted, non-gap region starts at this segment. */
		private boolean isStartOfRegion() {
			return hasCount && isRegionEntry && !isGapRegion;
		}
	}
}
