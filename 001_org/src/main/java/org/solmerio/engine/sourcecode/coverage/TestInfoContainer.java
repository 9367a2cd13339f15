package org.solmerio.engine.sourcecode.coverage;

import javax.annotation.Nullable;

import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Container for all information of a test execution that was recorded by the
 * coverage tool, i.e., coverage, execution results, test details.
 */
public class TestInfoContainer {

	/** Unique identifier. */
	public final String uniformPath;

	/**
	 * Path of the original source unit, e.g., when using a test case, it may
	 * specify which class is actually holding the test.
	 */
	private String sourcePath;

	/** Raw test content. */
	private String content;

	/** Duration of the test in seconds. */
	private double durationSeconds;

	/** Result of this test. */
	private ETestExecutionResult result;

	/** Test failure message. */
	@Nullable
	private String message;

	/** Line coverage of this test execution. */
	public final MultiFileRangeCoverageInfo coverageInfo = new MultiFileRangeCoverageInfo();

	/** Constructor. */
	public TestInfoContainer(String uniformPath) {
		this.uniformPath = uniformPath;
	}

	/** Retrieves whether the test has coverage data. */
	public boolean hasCoverage() {
		// This is true even when files are present with no covered lines, as long as the coverage
		// map has any entry.
		return !coverageInfo.getCoverage().isEmpty();
	}

	/** Constructs a test detail instance from the available data. */
	public TestDetails getTestDetails() {
		// Source path and content may still be null if their setters were never called.
		return new TestDetails(uniformPath, sourcePath, content);
	}

	/** Retrieves whether this container has information about a test execution. */
	public boolean hasTestExecution() {
		// A test counts as executed only once a result was set; duration and message alone are not
		// enough.
		return result != null;
	}

	/** Constructs a test execution instance from the available data. */
	public TestExecution getTestExecution() {
		// Call this only when hasTestExecution is true, otherwise the result passed on is null. An
		// unset duration is passed as 0.
		return TestExecution.Builder.fromPath(
				UniformPathCompatibilityUtil.convertRelative(uniformPath))
				.setDurationInSeconds(durationSeconds).setResult(result)
				.setFailureMessage(message).build();
	}

	/** Sets the source path. */
	public void setSourcePath(String sourcePath) {
		this.sourcePath = sourcePath;
	}

	/** Sets raw content. */
	public void setContent(String content) {
		this.content = content;
	}

	/** Sets test duration in seconds. */
	public void setDurationSeconds(double durationSeconds) {
		this.durationSeconds = durationSeconds;
	}

	/** Sets the test result. */
	public void setResult(ETestExecutionResult result) {
		this.result = result;
	}

	/** Sets the test failure message. */
	public void setMessage(@Nullable String message) {
		this.message = message;
	}
}
