package org.solmerio.engine.sourcecode.coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.IntList;
import org.solmerio.lib.commons.math.Range;

/**
 * Coverage of one coverage unit (e.g. a single test) that spans several files:
 * for each file (by uniform path) the covered lines.
 */
public class MultiFileRangeCoverageInfo implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** JSON property of {@link #coverage}. */
	private static final String COVERAGE_PROPERTY = "coverage";

	/** JSON property of {@link #timestamp}. */
	private static final String TIMESTAMP_PROPERTY = "timestamp";

	/** The time the coverage was recorded (ms since the epoch), or -1 if unknown. */
	@JsonProperty(TIMESTAMP_PROPERTY)
	private long timestamp = -1;

	/** The covered lines per uniform path. */
	@JsonProperty(COVERAGE_PROPERTY)
	private final Map<String, IntList> coverage = new HashMap<>();

	/** Creates an empty coverage info. */
	public MultiFileRangeCoverageInfo() {
		// Coverage is added through getCoverage().
	}

	/** Constructor for JSON deserialization. */
	@JsonCreator
	public MultiFileRangeCoverageInfo(@JsonProperty(COVERAGE_PROPERTY) @Nullable Map<String, IntList> coverage) {
		if (coverage != null) {
			this.coverage.putAll(coverage);
		}
	}

	/**
	 * Returns the covered lines per uniform path. This is the internal map, so
	 * callers add coverage through it.
	 */
	public Map<String, IntList> getCoverage() {
		return coverage;
	}

	/** Adds the lines of the (closed) line ranges as covered lines of the file. */
	public void addLineCoverage(String uniformPath, Set<Range> lineRanges) {
		IntList lines = coverage.computeIfAbsent(uniformPath, path -> new IntList());
		for (Range range : lineRanges) {
			int first = (int) Math.ceil(range.getLower());
			if (!range.isLowerIncluded() && first == range.getLower()) {
				first++;
			}
			int last = (int) Math.floor(range.getUpper());
			if (!range.isUpperIncluded() && last == range.getUpper()) {
				last--;
			}
			for (int line = first; line <= last; line++) {
				lines.add(line);
			}
		}
	}

	/** Moves the coverage of the old file path to the new one (merging with coverage already there). */
	public void changeFilePath(String oldPath, String newPath) {
		IntList lines = coverage.remove(oldPath);
		if (lines == null) {
			return;
		}
		IntList existing = coverage.get(newPath);
		if (existing == null) {
			coverage.put(newPath, lines);
			return;
		}
		for (int line : lines.toArray()) {
			existing.add(line);
		}
	}

	/** Returns the time the coverage was recorded, or -1 if unknown. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Sets the time the coverage was recorded (ms since the epoch). */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
