package com.melnevo.index.report.coverage.testwise_coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The simple testwise coverage format (JSON): a list of tests, each with its metadata and the
 * lines it covered, grouped by directory ({@link PathCoverage}) and file ({@link FileCoverage}).
 */
public class TestwiseCoverageReport {

	/** The tests. */
	@JsonProperty("tests")
	public final List<TestInfo> tests;

	/** Constructor. */
	@JsonCreator
	public TestwiseCoverageReport(@JsonProperty("tests") List<TestInfo> tests) {
		if (tests == null) {
			this.tests = new ArrayList<>();
		} else {
			this.tests = tests;
		}
	}
}
