package org.solmerio.engine.sourcecode.coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.IntList;

/**
 * Coverage of one coverage unit (e.g. a single test) that spans several files:
 * for each file (by uniform path) the covered lines.
 */
public class MultiFileRangeCoverageInfo implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** JSON property of {@link #coverage}. */
	private static final String COVERAGE_PROPERTY = "coverage";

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
}
