package com.melnevo.index.report.coverage.testwise_coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The lines of one file covered by a test. */
public class FileCoverage {

	/** The file name (relative to the enclosing {@link PathCoverage#path}). */
	@JsonProperty("fileName")
	public final String fileName;

	/** The covered lines, as comma-separated line numbers and ranges, e.g. "1,3-5,8". */
	@JsonProperty("coveredLines")
	public final String coveredLines;

	/** Constructor. */
	@JsonCreator
	public FileCoverage(@JsonProperty("fileName") String fileName, @JsonProperty("coveredLines") String coveredLines) {
		this.fileName = fileName;
		this.coveredLines = coveredLines;
	}
}
