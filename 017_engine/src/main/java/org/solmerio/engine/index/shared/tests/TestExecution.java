package org.solmerio.engine.index.shared.tests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.hash.Hashing;
import com.melnevo.commons.utils.StringPool;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.RelativeUniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Represents the execution of a single test.
 */
@ExportToTypeScript
public class TestExecution implements Serializable {

	/** Generated serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The {@link JsonProperty} for {@link #uniformPath}. */
	private static final String UNIFORM_PATH_PROPERTY = "uniformPath";

	/** The {@link JsonProperty} for {@link #durationSeconds}. */
	private static final String DURATION_SECONDS_PROPERTY = "durationSeconds";

	/** The {@link JsonProperty} for {@link #result}. */
	private static final String RESULT_PROPERTY = "result";

	/** The {@link JsonProperty} for {@link #message}. */
	private static final String MESSAGE_PROPERTY = "message";

	/**
	 * The {@link JsonProperty} for {@link #hash}. This is protected for easy subclassing/building upon
	 * this class.
	 */
	protected static final String HASH_PROPERTY = "hash";

	/** The {@link JsonProperty} for {@link #externalLink}. */
	private static final String EXTERNAL_LINK_PROPERTY = "externalLink";

	/** The maximum number of characters of a test name shown in the report including hash. */
	public static final int MAX_TEST_NAME_LENGTH = 400;

	/** The maximum number of characters of a test name shown in the report without hash. */
	public static final int MAX_TEST_NAME_LENGTH_WITHOUT_HASH = MAX_TEST_NAME_LENGTH - 53;

	/** The uniform path of the test element. */
	@JsonProperty(UNIFORM_PATH_PROPERTY)
	private final String uniformPath;

	/** The duration of the test execution in seconds. */
	@JsonProperty(DURATION_SECONDS_PROPERTY)
	private final double durationSeconds;

	/**
	 * The resulting status of the execution.
	 **/
	@JsonProperty(RESULT_PROPERTY)
	private final ETestExecutionResult result;

	/**
	 * An optional external link for this test execution.
	 */
	@JsonProperty(EXTERNAL_LINK_PROPERTY)
	private final @Nullable String externalLink;

	/**
	 * The failure message of a test. Only relevant if the test has failed.
	 */
	@JsonProperty(MESSAGE_PROPERTY)
	private final @Nullable String message;

	/** The hash of the test parameters or {@code null} if this is not a parameterized test. */
	@JsonProperty(HASH_PROPERTY)
	protected final @Nullable String hash;

	/** Private constructor. See {@link Builder} for a convenience builder. */
	private TestExecution(UniformPath uniformPath, double durationSeconds, ETestExecutionResult result, @Nullable String message, @Nullable String hash, @Nullable String externalLink) {
		// Delegates to the public constructor so that the same argument checks run for
		// builder-created executions.
		this(uniformPath.toString(), durationSeconds, result, message, hash, externalLink);
	}

	/** Constructor for Jackson JSON and XML deserialization */
	@JsonCreator
	public TestExecution(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath, @JsonProperty(DURATION_SECONDS_PROPERTY) double durationSeconds,
			@JsonProperty(RESULT_PROPERTY) ETestExecutionResult result, @JsonProperty(MESSAGE_PROPERTY) @Nullable String message, @JsonProperty(HASH_PROPERTY) @Nullable String hash, @JsonProperty(EXTERNAL_LINK_PROPERTY) @Nullable String externalLink) {
		Preconditions.checkArgument(uniformPath != null, "Uniform path can't be null for test execution");
		// Rejects paths outside the test-execution tree; the builders enforce the same prefix, so
		// this only triggers on deserialized or hand-built input.
		Preconditions.checkArgument(uniformPath.startsWith(UniformPath.EType.TEST_EXECUTION.getPrefix()), "Uniform path for test execution must start with -test-execution-");
		Preconditions.checkArgument(result != null, "Result can't be null for test execution");
		// Zero is allowed. NaN fails this comparison and is rejected as well.
		Preconditions.checkArgument(durationSeconds >= 0, "Test duration can't be negative");
		this.uniformPath = StringPool.intern(uniformPath);
		this.durationSeconds = durationSeconds;
		this.result = result;
		this.message = message;
		this.hash = hash;
		this.externalLink = externalLink;
	}

	/** Returns the unique identifier for this test execution. */
	public String getUniformPath() {
		return uniformPath;
	}

	/**
	 * Returns the {@link UniformPath} of this test execution. Compared to {@link #getUniformPath()} this
	 * constructs an actual {@link UniformPath} instance, meaning an additional object is created.
	 */
	public UniformPath toUniformPath() {
		return UniformPathCompatibilityUtil.convert(uniformPath);
	}

	/** Returns the execution duration in milliseconds. */
	public double getDurationMillis() {
		// For example, 1.5 seconds gives 1500.0 milliseconds.
		return durationSeconds * 1000;
	}

	/** Returns the execution duration in seconds. */
	public double getDurationSeconds() {
		return durationSeconds;
	}

	/** Returns the status of this test execution. */
	public ETestExecutionResult getResult() {
		return result;
	}

	public Optional<String> getMessage() {
		// Empty when no message was set. The builder never stores a blank message, but the JSON
		// constructor accepts any string.
		return Optional.ofNullable(message);
	}

	/**
	 * Returns the hash of the test parameters of this test execution or {@code null} if this is not a
	 * parameterized test.
	 */
	public @Nullable String getHash() {
		return hash;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		TestExecution that = (TestExecution) o;
		// Double.compare treats two NaNs as equal and 0.0 and -0.0 as different. All six fields
		// take part, so this must stay in step with hashCode.
		return Double.compare(that.durationSeconds, durationSeconds) == 0 && Objects.equals(uniformPath, that.uniformPath) && result == that.result && Objects.equals(message, that.message) && Objects.equals(hash, that.hash) && Objects.equals(externalLink, that.externalLink);
	}

	@Override
	public int hashCode() {
		// Uses exactly the fields compared in equals; add or remove fields in both places
		// together.
		return Objects.hash(uniformPath, durationSeconds, result, message, hash, externalLink);
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

	/** Returns whether this test execution has failed, i.e. the {@link #result} is "FAILURE" or "ERROR". */
	public boolean isFailure() {
		// IGNORED, SKIPPED and INCONCLUSIVE do not count as failures here, even though
		// createAssessment rates them yellow.
		return result == ETestExecutionResult.ERROR || result == ETestExecutionResult.FAILURE;
	}

	/**
	 * Creates an assessment for the status of this particular test execution.
	 */
	public Assessment createAssessment() {
		// The result is never null because both constructors reject it, so this switch cannot
		// throw on a missing value.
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
			case INCONCLUSIVE:
				return new Assessment(ETrafficLightColor.YELLOW);
			default:
				// Any result not listed above falls back to UNKNOWN instead of failing.
				return new Assessment(ETrafficLightColor.UNKNOWN);
		}
	}

	/**
	 * Merges a set of test executions into a single one. All {@link TestExecution}s must have the same
	 * uniform path, that is the same ID. This selects the worst {@link ETestExecutionResult} and the
	 * highest duration among the executions. The other attributes (message) are taken from the
	 * respective execution with the worst result.
	 */
	public static TestExecution merge(Collection<TestExecution> testExecutions) {
		// An empty collection throws IllegalArgumentException because there is nothing to pick a
		// worst result from.
		Preconditions.checkArgument(!testExecutions.isEmpty(), "Can't merge empty collection of test executions.");

		// The single element is returned as the same instance, and its path is not checked against
		// anything.
		if (testExecutions.size() == 1) {
			// just a small optimization for the likely default case
			return Iterables.getOnlyElement(testExecutions);
		}

		Iterator<TestExecution> it = testExecutions.iterator();
		TestExecution worstExecution = it.next();
		while (it.hasNext()) {
			TestExecution nextExecution = it.next();
			Preconditions.checkArgument(nextExecution.uniformPath.equals(worstExecution.uniformPath), "Can't merge test executions from separate uniform paths.");
			// Replaces only when the next result is strictly worse. Among executions with the same
			// worst result, the earliest in iteration order supplies message, hash and link.
			if (ETestExecutionResult.worst(nextExecution.result, worstExecution.result) != worstExecution.result) {
				worstExecution = nextExecution;
			}
		}

		// getAsDouble cannot fail because the collection is non-empty. The maximum covers all
		// executions, not only the worst one. For example, PASSED in 2 s and FAILURE in 0.5 s
		// merge to FAILURE with 2 s.
		double maxDurationSeconds = testExecutions.stream().mapToDouble(TestExecution::getDurationSeconds).max().getAsDouble();
		return new TestExecution(worstExecution.uniformPath, maxDurationSeconds, worstExecution.result, worstExecution.message, worstExecution.hash, worstExecution.externalLink);
	}

	/** Builder for {@link TestExecution}s. */
	public static class Builder {

		/**
		 * Matches a slash that is not preceded by a backslash, i.e. an unescaped slash.
		 */
		private static final Pattern UNESCAPED_SLASH = Pattern.compile(
				"(?<!\\\\)/");

		/** The uniform path of the test execution. */
		private final UniformPath uniformPath;

		/** The duration of the test execution in seconds. */
		private double durationInSeconds = 0;

		/** See {@link TestExecution#result}. */
		private ETestExecutionResult result;

		/** Message explaining the failure. */
		private String failureMessage;

		/** The hash of the test parameters or {@code null} if this is not a parameterized test. */
		private @Nullable String hash;

		/** See {@link TestExecution#externalLink}. */
		private String externalLink;

		/**
		 * Creates a new builder from the given uniform path. The uniform path must start with
		 * {@link UniformPath.EType#TEST_EXECUTION}.
		 */
		private Builder(UniformPath uniformPath) {
			Preconditions.checkArgument(uniformPath.isTestExecutionPath(),
					"Uniform path for test execution must start with -test-execution- but was " + uniformPath);
			this.uniformPath = uniformPath;
		}

		/**
		 * Creates a new builder from the given relative path. The path must not start with
		 * {@link UniformPath.EType#TEST_EXECUTION}.
		 */
		private Builder(RelativeUniformPath uniformPath) {
			Preconditions.checkArgument(!uniformPath.toString().startsWith(UniformPath.EType.TEST_EXECUTION.getPrefix()),
					"Uniform path for test execution must not start with -test-execution- but was " + uniformPath);
			// A relative path is placed under the test-execution root, which is why it must not
			// already carry the prefix.
			this.uniformPath = UniformPath.testExecutionRoot().resolve(uniformPath);
		}

		/**
		 * Creates a new builder from the fully qualified class name and test name. Unescaped slashes in the
		 * class name are treated like dots, i.e. as separators of the path segments.
		 */
		public static Builder fromClassAndName(String fullyQualifiedClassName, String testName) {
			// Only slashes without a preceding backslash become dots. For example, "com/foo/Bar"
			// gives the segments com, foo and Bar, while "a\/b" keeps its slash. Only the test
			// name is truncated; the class segments are not.
			fullyQualifiedClassName = UNESCAPED_SLASH.matcher(fullyQualifiedClassName).replaceAll(".");
			return fromPathAndName(Arrays.asList(fullyQualifiedClassName.split("\\.")), testName);
		}

		/**
		 * Creates a new builder from a test execution absolute uniform path (starting with
		 * {@link UniformPath.EType#TEST_EXECUTION}).
		 */
		public static Builder fromUniformPath(String path) {
			// Truncation is applied to the whole path string before conversion, so the length
			// limit counts the prefix and every segment.
			return new Builder(UniformPathCompatibilityUtil.convert(truncateIfNeeded(path)));
		}

		/**
		 * Creates a new builder from a test execution relative uniform path (not starting with
		 * {@link UniformPath.EType#TEST_EXECUTION}).
		 */
		public static Builder fromRelativePath(String path) {
			return new Builder(UniformPathCompatibilityUtil.convertRelative(truncateIfNeeded(path)));
		}

		/**
		 * Creates a new builder from the given path segments and test name. The path segments and test name
		 * will be escaped if needed.
		 */
		private static Builder fromPathAndName(List<String> pathSegments, String testName) {
			return new Builder(RelativeUniformPath.of(CollectionUtils.map(pathSegments, UniformPath::escapeSegment)).addSuffix(UniformPath
					.escapeSegment(truncateIfNeeded(testName))));
		}

		/**
		 * Truncates the given test name if it is overly long or spans multiple lines.
		 */
		public static String truncateIfNeeded(String testName) {
			String testNameFirstLine = StringUtils.getFirstLine(testName);
			// Fast path: the name is at most 400 characters and a single line, so it is returned
			// unchanged.
			if (testName.length() <= MAX_TEST_NAME_LENGTH && testNameFirstLine.length() == testName.length()) {
				// this is the most likely and simple scenario, so do it separately, for max performance
				return testName;
			}

			// The 53 reserved characters are the 20-character "[hashed parameters: " text, 32 hex
			// digits from the 128-bit hash, and "]". For example, a single-line name of 1000
			// characters keeps 347 characters plus the hash of the other 653, giving 400 in total.
			// A two-line name whose first line has 30 characters keeps those 30, and the hash
			// covers the rest from the line break onward.
			int visibleTestCharacters = Math.min(testNameFirstLine.length(), MAX_TEST_NAME_LENGTH_WITHOUT_HASH);

			return buildTruncatedTestName(testName.substring(0, visibleTestCharacters), testName.substring(visibleTestCharacters));
		}

		/**
		 * Creates the test name from the given prefix and the hash of the truncated part.
		 */
		public static @NonNull String buildTruncatedTestName(String prefix, String truncatedPart) {
			return prefix + "[hashed parameters: " + hashToString(truncatedPart) + "]";
		}

		private static @NonNull String hashToString(String testParameter) {
			// murmur3_128 is deterministic, so the same truncated part always yields the same
			// suffix and therefore the same path.
			return Hashing.murmur3_128().hashString(testParameter, StandardCharsets.UTF_8).toString();
		}

		/**
		 * Creates a copy of this builder with a different path.
		 */
		public Builder fromBuilder(UniformPath uniformPath) {
			// The new path must pass the test-execution prefix check. The message is normalized
			// again, and a null message stays unset.
			Builder builder = new Builder(uniformPath);
			builder.setDurationInSeconds(durationInSeconds);
			builder.setResult(result);
			builder.setHash(hash);
			builder.setFailureMessage(failureMessage);
			builder.setExternalLink(externalLink);
			return builder;
		}

		/** Sets the failure message with cutting all the whitespaces at the beginning of all lines. */
		public Builder setFailureMessage(String failureMessage) {
			// A null, empty or whitespace-only message is ignored and does not clear a previously
			// set message.
			if (failureMessage != null) {
				failureMessage = StringUtils.removeWhitespaceAtBeginningOfLine(failureMessage.trim());
				if (!failureMessage.isEmpty()) {
					this.failureMessage = failureMessage;
				}
			}
			return this;
		}

		/** Sets the duration. */
		public Builder setDuration(Duration duration) {
			// toMillis drops sub-millisecond precision. For example, 1500 ms gives 1.5 seconds.
			return setDurationInSeconds(duration.toMillis() / 1000.0);
		}

		/** Sets the duration in seconds. */
		public Builder setDurationInSeconds(double durationInSeconds) {
			// Not validated here; a negative value is rejected only when build() runs.
			this.durationInSeconds = durationInSeconds;
			return this;
		}

		/** Sets the test execution result. */
		public Builder setResult(ETestExecutionResult result) {
			this.result = result;
			return this;
		}

		/** Set the hash of the test parameters. */
		public Builder setHash(@Nullable String hash) {
			this.hash = hash;
			return this;
		}

		/** Sets the external link. */
		public Builder setExternalLink(String externalLink) {
			this.externalLink = externalLink;
			return this;
		}

		/** Creates the {@link TestExecution}. */
		public TestExecution build() {
			// Throws IllegalArgumentException if setResult was never called or the duration is
			// negative.
			return new TestExecution(uniformPath, durationInSeconds, result, failureMessage, hash, externalLink);
		}

		/** Returns the {@link UniformPath} this builder will construct a {@link TestExecution} for. */
		public UniformPath getUniformPath() {
			return uniformPath;
		}

	}

}
