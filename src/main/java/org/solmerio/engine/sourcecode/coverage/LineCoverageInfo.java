package org.solmerio.engine.sourcecode.coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.IntStream;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.region.LineBasedRegion;

/**
 * Line based coverage of a single file: for each line with coverage data,
 * whether it is fully, partially or not covered. Lines are 1-based.
 */
public class LineCoverageInfo implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Timestamp of coverage infos created without one. */
	private static final long NO_TIMESTAMP = -1;

	/** JSON property of {@link #timestamp}. */
	private static final String TIMESTAMP_PROPERTY = "timestamp";

	/** JSON property of {@link #methodAccurate}. */
	private static final String METHOD_ACCURATE_PROPERTY = "methodAccurate";

	/** JSON property of the fully covered lines. */
	private static final String FULLY_COVERED_LINES_PROPERTY = "fullyCoveredLines";

	/** JSON property of the partially covered lines. */
	private static final String PARTIALLY_COVERED_LINES_PROPERTY = "partiallyCoveredLines";

	/** JSON property of the uncovered lines. */
	private static final String UNCOVERED_LINES_PROPERTY = "uncoveredLines";

	/** The time the coverage was recorded (ms since the epoch), or -1 if unknown. */
	@JsonProperty(TIMESTAMP_PROPERTY)
	private long timestamp;

	/**
	 * Whether the coverage is only accurate on method level, i.e. a covered line
	 * means that its method was executed, not necessarily the line itself.
	 */
	@JsonProperty(METHOD_ACCURATE_PROPERTY)
	private boolean methodAccurate;

	/** The coverage per line, ordered by line. */
	private final TreeMap<Integer, ELineCoverage> lineCoverage = new TreeMap<>();

	/** Creates an empty coverage info without timestamp. */
	public LineCoverageInfo(boolean methodAccurate) {
		this(NO_TIMESTAMP, methodAccurate);
	}

	/** Creates an empty coverage info. */
	public LineCoverageInfo(long timestamp, boolean methodAccurate) {
		this.timestamp = timestamp;
		this.methodAccurate = methodAccurate;
	}

	/** Constructor for JSON deserialization. */
	@JsonCreator
	public LineCoverageInfo(@JsonProperty(TIMESTAMP_PROPERTY) long timestamp,
			@JsonProperty(METHOD_ACCURATE_PROPERTY) boolean methodAccurate,
			@JsonProperty(FULLY_COVERED_LINES_PROPERTY) @Nullable Collection<Integer> fullyCoveredLines,
			@JsonProperty(PARTIALLY_COVERED_LINES_PROPERTY) @Nullable Collection<Integer> partiallyCoveredLines,
			@JsonProperty(UNCOVERED_LINES_PROPERTY) @Nullable Collection<Integer> uncoveredLines) {
		this(timestamp, methodAccurate);
		addLineCoverage(uncoveredLines, ELineCoverage.NOT_COVERED);
		addLineCoverage(partiallyCoveredLines, ELineCoverage.PARTIALLY_COVERED);
		addLineCoverage(fullyCoveredLines, ELineCoverage.FULLY_COVERED);
	}

	/** Adds the given coverage for all given lines (none if {@code null}). */
	public void addLineCoverage(@Nullable Collection<Integer> lines, ELineCoverage coverage) {
		if (lines != null) {
			for (int line : lines) {
				addLineCoverage(line, coverage);
			}
		}
	}

	/** Returns the time the coverage was recorded, or -1 if unknown. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns whether the coverage is only accurate on method level. */
	public boolean isMethodAccurate() {
		return methodAccurate;
	}

	/** Sets whether the coverage is only accurate on method level. */
	public void setMethodAccurate(boolean methodAccurate) {
		this.methodAccurate = methodAccurate;
	}

	/**
	 * Adds coverage for the given line. If the line already has coverage, both
	 * are combined: equal values stay, different values (e.g. from several
	 * statements in one line, one executed and one not) give
	 * {@link ELineCoverage#PARTIALLY_COVERED}.
	 */
	public void addLineCoverage(int line, ELineCoverage coverage) {
		lineCoverage.merge(line, coverage, LineCoverageInfo::combine);
	}

	/** Combines two coverage values of the same line. */
	private static ELineCoverage combine(ELineCoverage first, ELineCoverage second) {
		if (first == second) {
			return first;
		}
		return ELineCoverage.PARTIALLY_COVERED;
	}

	/**
	 * Extends the coverage to whole statements: for each region of a statement
	 * that spans several lines, all lines of the region get the combined coverage
	 * of the lines in the region that have coverage. Regions without any coverage
	 * stay untouched.
	 */
	public void extendCoverageToStatements(List<LineBasedRegion> statementRegions) {
		for (LineBasedRegion region : statementRegions) {
			ELineCoverage regionCoverage = null;
			for (ELineCoverage coverage : lineCoverage.subMap(region.getStart(), true, region.getEnd(), true)
					.values()) {
				regionCoverage = regionCoverage == null ? coverage : combine(regionCoverage, coverage);
			}
			if (regionCoverage == null) {
				continue;
			}
			for (int line = region.getStart(); line <= region.getEnd(); line++) {
				lineCoverage.put(line, regionCoverage);
			}
		}
	}

	/** Returns the fully covered lines in ascending order. */
	@JsonProperty(FULLY_COVERED_LINES_PROPERTY)
	public List<Integer> getFullyCoveredLines() {
		return getLines(ELineCoverage.FULLY_COVERED);
	}

	/** Returns the partially covered lines in ascending order. */
	@JsonProperty(PARTIALLY_COVERED_LINES_PROPERTY)
	public List<Integer> getPartiallyCoveredLines() {
		return getLines(ELineCoverage.PARTIALLY_COVERED);
	}

	/** Returns the lines that are not covered in ascending order. */
	@JsonProperty(UNCOVERED_LINES_PROPERTY)
	public List<Integer> getUncoveredLines() {
		return getLines(ELineCoverage.NOT_COVERED);
	}

	/** Returns the lines with the given coverage in ascending order (a new list). */
	private List<Integer> getLines(ELineCoverage coverage) {
		List<Integer> lines = new ArrayList<>();
		for (Map.Entry<Integer, ELineCoverage> entry : lineCoverage.entrySet()) {
			if (entry.getValue() == coverage) {
				lines.add(entry.getKey());
			}
		}
		return lines;
	}

	/** Sets the time the coverage was recorded (ms since the epoch). */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/** Adds the given coverage for all the lines (see {@link #addLineCoverage(int, ELineCoverage)}). */
	public void addLineCoverage(IntStream lines, ELineCoverage coverage) {
		lines.forEach(line -> addLineCoverage(line, coverage));
	}

	/** Returns a copy of this coverage info that later changes of this one do not affect. */
	public LineCoverageInfo createStableCopy() {
		LineCoverageInfo copy = new LineCoverageInfo(timestamp, methodAccurate);
		copy.addAll(this);
		return copy;
	}

	/** Adds the coverage of all lines of the other info to this one. */
	public void addAll(LineCoverageInfo other) {
		for (Map.Entry<Integer, ELineCoverage> entry : other.lineCoverage.entrySet()) {
			addLineCoverage(entry.getKey(), entry.getValue());
		}
	}

	/** Returns all lines that have coverage information, i.e. the coverable lines (a new set). */
	public Set<Integer> getAllCoverableLines() {
		return new TreeSet<>(lineCoverage.keySet());
	}

	/**
	 * Restricts the coverage to the given coverable lines: information for other lines is
	 * dropped, and coverable lines without information count as not covered.
	 */
	public void setCoverableLines(Set<Integer> coverableLines) {
		lineCoverage.keySet().retainAll(coverableLines);
		for (int line : coverableLines) {
			lineCoverage.putIfAbsent(line, ELineCoverage.NOT_COVERED);
		}
	}

	/** Returns the number of coverable lines (the lines with coverage information). */
	public int getCoverableLines() {
		return lineCoverage.size();
	}

	/** Returns the number of (fully or partially) covered lines. */
	public double getCoveredLines() {
		return lineCoverage.values().stream().filter(coverage -> coverage != ELineCoverage.NOT_COVERED).count();
	}
}
