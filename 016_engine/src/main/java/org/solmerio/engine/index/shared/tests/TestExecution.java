package org.solmerio.engine.index.shared.tests;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.RelativeUniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * A single test execution.
 */
@ExportToJavaScript
public class TestExecution implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	@JsonProperty("uniformPath")
	private final String uniformPath;

	@JsonProperty("durationSeconds")
	private final double durationSeconds;

	@JsonProperty("result")
	private final ETestExecutionResult result;

	@JsonProperty("message")
	@Nullable
	private final String message;

	/** Constructor. */
	private TestExecution(RelativeUniformPath uniformPath, double durationSeconds, ETestExecutionResult result,
			String message) {
		// Calling toString on a null path throws a NullPointerException here, so build() fails if
		// the builder was created with a null path.
		this.uniformPath = uniformPath.toString();
		this.durationSeconds = durationSeconds;
		this.result = result;
		this.message = message;
	}

	/** Returns the uniform path of this test. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the duration of this test in milliseconds. */
	public double getDurationMillis() {
		// Converts seconds to milliseconds, for example 1.5 s to 1500.0.
		return durationSeconds * 1000;
	}

	/** Returns the duration of this test in seconds. */
	public double getDurationSeconds() {
		return durationSeconds;
	}

	/** Returns the result of this test. */
	public ETestExecutionResult getResult() {
		return result;
	}

	/**
	 * Returns the message for this test. {@link Optional#empty()} if this test has
	 * no message (e.g. because it passed).
	 */
	public Optional<String> getMessage() {
		// This is empty whenever the builder received no non-blank message.
		return Optional.ofNullable(message);
	}

	@Override
	public String toString() {
		return "TestExecution [name=" + uniformPath + ", durationSeconds="
				+ durationSeconds + ", result=" + result + ", message="
				+ message + "]";
	}

	/**
	 * Returns whether this test execution resulted in a failure or error.
	 */
	public boolean isFailure() {
		// IGNORED and SKIPPED do not count as failures.
		return result == ETestExecutionResult.ERROR || result == ETestExecutionResult.FAILURE;
	}

	/**
	 * Creates an {@link Assessment} based on the test result.
	 */
	public Assessment createAssessment() {
		// A null result makes this switch throw a NullPointerException. That happens when build()
		// ran without setResult. IGNORED and SKIPPED both give yellow.
		switch (result) {
		case PASSED:
			return new Assessment(ETrafficLightColor.GREEN);
		case IGNORED:
			return new Assessment(ETrafficLightColor.YELLOW);
		case SKIPPED:
			return new Assessment(ETrafficLightColor.YELLOW);
		case ERROR:
			return new Assessment(ETrafficLightColor.RED);
		case FAILURE:
			return new Assessment(ETrafficLightColor.RED);
		default:
			return new Assessment(ETrafficLightColor.UNKNOWN);
		}
	}

	/** Builder for the {@link TestExecution} class. */
	public static class Builder {

		/**
		 * Matches a slash only when no backslash precedes it. In "a\/b/c" only the second slash
		 * matches.
		 */
		private static final Pattern UNESCAPED_SLASH = Pattern.compile("(?<!\\\\)/");

		/** Matches a dot only when no backslash precedes it. */
		private static final Pattern UNESCAPED_DOT = Pattern.compile("(?<!\\\\)\\.");

		@JsonProperty("uniformPath")
		private RelativeUniformPath uniformPath;

		/**
		 * The builder serializes the duration as "durationInSeconds" and the message as
		 * "failureMessage", unlike "durationSeconds" and "message" in TestExecution.
		 */
		@JsonProperty("durationInSeconds")
		private double durationInSeconds = 0;

		@JsonProperty("result")
		private ETestExecutionResult result;

		@JsonProperty("failureMessage")
		private String failureMessage;

		/** Hidden constructor. Use static factory methods to create instances. */
		private Builder(RelativeUniformPath uniformPath) {
			this.uniformPath = uniformPath;
		}

		/**
		 * Creates a builder for the given {@link TestExecution} using the test class
		 * and name.
		 * 
		 * @param fullyQualifiedClassName
		 *            Can contain real dots to separate path segments which will be
		 *            unescaped and path segments can contain escaped dots. Or it can
		 *            contain unescaped slashes to separate segments, which is more
		 *            straight forward. The two formats may not be mixed. Do not
		 *            include the separator at the begin or end of the path.
		 * @param name
		 *            of the test execution. This will be escaped and added as an
		 *            additional path segment to the one constructed from the
		 *            className.
		 * @return Builder with the absolute
		 *         path set properly
		 */
		public static Builder fromClassAndName(String fullyQualifiedClassName, String name) {
			// Slash-separated names are split at unescaped slashes only, so dots stay inside their
			// segment. Otherwise the name is split at unescaped dots and escaped dots are unescaped.
			// A leading separator yields an empty first segment, while split drops trailing empty ones.
			if (UNESCAPED_SLASH.matcher(fullyQualifiedClassName).find()) {
				return fromPathAndName(fullyQualifiedClassName, name);
			}
			return fromPathAndName(Arrays.stream(UNESCAPED_DOT.split(fullyQualifiedClassName))
					.map(part -> part.replace("\\.", ".")).collect(Collectors.toList()), name);
		}

		/**
		 * Creates a builder for the given {@link TestExecution} using the local path
		 * and name.
		 * 
		 * @param localPath
		 *            Local path to the test execution.
		 * @param name
		 *            Name of the test execution.
		 * @return Builder with the absolute
		 *         path set properly
		 */
		public static Builder fromPathAndName(String localPath, String name) {
			return fromPathAndName(StringUtils.splitWithEscapeCharacter(localPath, "/"), name);
		}

		/**
		 * Creates a builder for the given {@link TestExecution} with the given
		 * localUniformPath.
		 * 
		 * @param localUniformPath
		 *            that is path of the test execution without the name.
		 * @return Builder with the absolute
		 *         path set properly
		 */
		public static Builder fromPath(RelativeUniformPath localUniformPath) {
			return new Builder(localUniformPath);
		}

		/**
		 * Similar to {@link #fromPathAndName(String, String)} but takes a list of path
		 * parts as local path.
		 */
		private static Builder fromPathAndName(List<String> pathParts, String name) {
			// The name is escaped and appended as exactly one final segment after the class or
			// path segments.
			return fromPath(
					RelativeUniformPath.of(pathParts).addSuffix(UniformPath.escapeSegment(name)));
		}

		/**
		 * Sets the failure message if it is not empty after whitespace cleanup.
		 * 
		 * @param message
		 *            message of the failure.
		 */
		public Builder setFailureMessage(String message) {
			if (message != null) {
				// Clean whitespace from message
				message = message.trim();
				// Whitespace is trimmed first, then stripped from the start of each line. A null
				// or blank message leaves any earlier non-empty message in place instead of
				// clearing it.
				message = StringUtils.removeWhitespaceAtBeginningOfLine(message);
				if (!message.isEmpty()) {
					this.failureMessage = message;
				}
			}
			return this;
		}

		/**
		 * Sets the duration of the execution.
		 * 
		 * @param duration
		 *            {@link Duration} the test took
		 */
		public Builder setDuration(Duration duration) {
			// Dividing by 1000d keeps the fraction, which integer division would lose.
			// Sub-millisecond parts are dropped first, so 1234.9 ms becomes 1.234 s.
			this.durationInSeconds = duration.toMillis() / 1000d;
			return this;
		}

		/**
		 * Sets the duration of the execution.
		 * 
		 * @param durationInSeconds
		 *            duration in seconds.
		 */
		public Builder setDurationInSeconds(double durationInSeconds) {
			this.durationInSeconds = durationInSeconds;
			return this;
		}

		/**
		 * Sets the {@link ETestExecutionResult} of this execution.
		 */
		public Builder setResult(ETestExecutionResult result) {
			this.result = result;
			return this;
		}

		/**
		 * Creates a TestExecution from this builder.
		 */
		public TestExecution build() {
			// Nothing is validated here. The duration defaults to 0, and the message and result
			// stay null unless they were set.
			return new TestExecution(uniformPath, durationInSeconds, result,
					failureMessage);
		}

		/**
		 * Returns uniformPath of the {@link TestExecution} under construction.
		 * 
		 * @see TestExecution#getUniformPath()
		 */
		public RelativeUniformPath getAbsolutePath() {
			// Returns the relative path given to the factory method, despite the method's name.
			return uniformPath;
		}
	}

	/**
	 * Creates a {@link UniformPath} for this test using the
	 * {@link TestUniformPathUtils}.
	 */
	public UniformPath toUniformPath() {
		// Rebuilds a UniformPath from the stored string form.
		return TestUniformPathUtils.convertToUniformPath(uniformPath);
	}

}
