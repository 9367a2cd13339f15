package com.melnevo.index.report.coverage.testwise_coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.solmerio.engine.index.shared.tests.ETestExecutionResult;

/** Testwise coverage for a single test case. */
public class TestInfo {

	// names of the json attributes
	private static final String UNIFORM_PATH_PROPERTY = "uniformPath";
	/**
	 * The constants are shared by the field annotations and the creator parameters, so a renamed
	 * JSON attribute only has to change here to stay consistent on both the read and the write
	 * side.
	 */
	private static final String SOURCE_PATH_PROPERTY = "sourcePath";
	private static final String CONTENT_PROPERTY = "content";
	private static final String DURATION_PROPERTY = "duration";
	private static final String RESULT_PROPERTY = "result";
	private static final String MESSAGE_PROPERTY = "message";

	/**
	 * Path to uniquely identify the test in code. This must match exactly the format the engine uses to handle
	 * partitions.
	 */
	@JsonProperty(UNIFORM_PATH_PROPERTY)
	public final String uniformPath;

	/**
	 * Path to the location in the source code (ideally a file) where this test is defined. This must be in the format
	 * used in teamscales storage (starting with a /, translated paths are supported).
	 */
	@JsonProperty(SOURCE_PATH_PROPERTY)
	public final String sourcePath;

	/**
	 * The code of the test that ran. Used to deduce that the uniformPath has moved if it is in contradiction with an
	 * older test content.
	 */
	@JsonProperty(CONTENT_PROPERTY)
	public final String content;

	/** Duration of the test in seconds. */
	@JsonProperty(DURATION_PROPERTY)
	public final double duration;

	/** The result of the test run for this test. */
	@JsonProperty(RESULT_PROPERTY)
	public final ETestExecutionResult result;

	/**
	 * Optional message for describing the test result (e.g., stack trace on failure). May be {@code null} if no message
	 * is present.
	 */
	@JsonProperty(MESSAGE_PROPERTY)
	public final String message;

	/** Paths all coverage data relevant for particular test case. */
	@JsonProperty("paths")
	public List<PathCoverage> paths;

	/** Creates the test info with its metadata. */
	@JsonCreator
	public TestInfo(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(SOURCE_PATH_PROPERTY) String sourcePath, @JsonProperty(CONTENT_PROPERTY) String content,
			@JsonProperty(DURATION_PROPERTY) double duration, @JsonProperty(RESULT_PROPERTY) ETestExecutionResult result,
			@JsonProperty(MESSAGE_PROPERTY) String message) {
		// Paths is not a creator parameter; Jackson fills it after construction through the field,
		// so it stays null when the report has no "paths" attribute.
		this.uniformPath = uniformPath;
		this.sourcePath = sourcePath;
		this.content = content;
		// A primitive double, so a missing "duration" attribute deserializes as 0 rather than
		// null.
		this.duration = duration;
		this.result = result;
		this.message = message;
	}
}
