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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.RelativeUniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * A container for a single test execution result.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public class TestExecution implements Serializable {

	/** {@link Serializable serial version UID} */
	private static final long serialVersionUID = 1;

	/** JSON property name */
	private static final String UNIFORM_PATH_PROPERTY = "uniformPath";

	/** JSON property name */
	private static final String TEST_LOCATIONS_PROPERTY = "testLocations";

	/** JSON property name */
	private static final String DURATION_SECONDS_PROPERTY = "durationSeconds";

	/** JSON property name */
	private static final String RESULT_PROPERTY = "result";

	/** JSON property name */
	private static final String MESSAGE_PROPERTY = "message";

	/** JSON property name */
	protected static final String HASH_PROPERTY = "hash";

	/** JSON property name */
	private static final String EXTERNAL_LINK_PROPERTY = "externalLink";

	/** JSON property name */
	private static final String EXECUTION_UNIT_PROPERTY = "executionUnit";

	/** JSON property name */
	private static final String ASSOCIATED_SPEC_ITEMS_PROPERTY = "associatedSpecItems";

	/** The maximum length of a test name. */
	public static final int MAX_TEST_NAME_LENGTH = 400;

	/**
	 * The maximum length of a test name when shortening the test name. This leaves enough space for appending a hash to
	 * the name.
	 */
	public static final int MAX_TEST_NAME_LENGTH_WITHOUT_HASH = 347;

	/** The uniform path to this test. */
	@JsonProperty(UNIFORM_PATH_PROPERTY)
	private final String uniformPath;

	/**
	 * An optional list of test locations that specify in more detail where this test executed and the location of a
	 * test itself, e.g. two machines that participated in a distributed test execution, which executed and the location
	 * of the test script which called into the first test executor via RMI.
	 */
	@JsonProperty(TEST_LOCATIONS_PROPERTY)
	private @Nullable List<String> testLocations;

	/** The duration of the test execution in seconds. */
	@JsonProperty(DURATION_SECONDS_PROPERTY)
	private final double durationSeconds;

	/** The overall result of this test. */
	@JsonProperty(RESULT_PROPERTY)
	private final ETestExecutionResult result;

	/** Optional external link. */
	@JsonProperty(EXTERNAL_LINK_PROPERTY)
	private final @Nullable String externalLink;

	/** Message. Details based on the result */
	@JsonProperty(MESSAGE_PROPERTY)
	private final @Nullable String message;

	/** Keeps the hash to identify a test */
	@JsonProperty(HASH_PROPERTY)
	protected final @Nullable String hash;

	/** Optional execution unit used to identify the root cause / root path of a failure. */
	@JsonProperty(EXECUTION_UNIT_PROPERTY)
	private final @Nullable String executionUnit;

	/** Optional associated spec items. */
	@JsonProperty(ASSOCIATED_SPEC_ITEMS_PROPERTY)
	private final @Nullable List<String> associatedSpecItems;

	/** Private constructor. */
	private TestExecution(UniformPath uniformPath, @Nullable List<String> testLocations, double durationSeconds,
			ETestExecutionResult result, @Nullable String message, @Nullable String hash,
			@Nullable String externalLink, @Nullable String executionUnit, @Nullable List<String> associatedSpecItems) {
		// Delegates with the string form so the public constructor's path validation and interning
		// also apply here.
		this(uniformPath.toString(), testLocations, durationSeconds, result, message, hash, externalLink, executionUnit,
				associatedSpecItems);
	}

	/** Constructor, also used for JSON deserialization. */
	@JsonCreator
	public TestExecution(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(TEST_LOCATIONS_PROPERTY) @Nullable List<String> testLocations,
			@JsonProperty(DURATION_SECONDS_PROPERTY) double durationSeconds,
			@JsonProperty(RESULT_PROPERTY) ETestExecutionResult result,
			@JsonProperty(MESSAGE_PROPERTY) @Nullable String message,
			@JsonProperty(HASH_PROPERTY) @Nullable String hash,
			@JsonProperty(EXTERNAL_LINK_PROPERTY) @Nullable String externalLink,
			@JsonProperty(EXECUTION_UNIT_PROPERTY) @Nullable String executionUnit,
			@JsonProperty(ASSOCIATED_SPEC_ITEMS_PROPERTY) @Nullable List<String> associatedSpecItems) {
		// Validation runs before any field is set, so a JSON payload with a non test-execution
		// path, null result or negative duration fails deserialization.
		TestUniformPathUtils.assertIsTestExecutionPath(uniformPath);
		Preconditions.checkArgument(result != null, "Result can't be null for test execution");
		Preconditions.checkArgument(durationSeconds >= 0, "Test duration can't be negative");

		// Interned because many executions share the same paths; equality must still use equals,
		// as merge does.
		this.uniformPath = StringPool.intern(uniformPath);
		// Lists are stored as given, not copied, so later changes by the caller show through.
		this.testLocations = testLocations;
		this.durationSeconds = durationSeconds;
		this.result = result;
		this.message = message;
		this.hash = hash;
		this.externalLink = externalLink;
		this.executionUnit = executionUnit;
		this.associatedSpecItems = associatedSpecItems;
	}

	/** Returns the uniform path to this test, in string format. */
	public String getUniformPath() {
		return uniformPath;
	}

	/**
	 * Returns the uniform path to this test.
	 * 
	 * @see #getUniformPath()
	 */
	public UniformPath toUniformPath() {
		return UniformPathCompatibilityUtil.convert(uniformPath);
	}

	public @Nullable List<String> getTestLocations() {
		return testLocations;
	}

	/** Returns the duration of the test execution in milliseconds. */
	public double getDurationMillis() {
		// Example: 1.5 seconds gives 1500.0 milliseconds.
		return durationSeconds * 1000;
	}

	/** Returns the duration of the test execution in seconds. */
	public double getDurationSeconds() {
		return durationSeconds;
	}

	/** Returns the overall result of the test execution. */
	public ETestExecutionResult getResult() {
		return result;
	}

	/** Returns an optional external link at which details about the test execution can be viewed. */
	public @Nullable String getExternalLink() {
		return externalLink;
	}

	/** Returns an optional message. */
	public Optional<String> getMessage() {
		return Optional.ofNullable(message);
	}

	/**
	 * Returns the execution unit if present.
	 * 
	 * @see #executionUnit
	 */
	public @Nullable String getExecutionUnit() {
		return executionUnit;
	}

	/**
	 * Returns the associated spec items if present.
	 * 
	 * @see #associatedSpecItems
	 */
	public @Nullable List<String> getAssociatedSpecItems() {
		return associatedSpecItems;
	}

	/** Returns the hash of the test. */
	public @Nullable String getHash() {
		return hash;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

	/** Tells whether this execution was a failure. */
	public boolean isFailure() {
		return result == ETestExecutionResult.ERROR || result == ETestExecutionResult.FAILURE;
	}

	/** Creates a traffic light assessment. */
	public Assessment createAssessment() {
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
			return new Assessment(ETrafficLightColor.UNKNOWN);
		}
	}

	/**
	 * Takes a non-empty collection of {@link TestExecution}s with the same uniform path as input, and creates a single
	 * {@link TestExecution} object, which takes the data of the execution with the worst test result. The duration of
	 * the created execution is the maximum duration of all given executions, and its associated spec items are the
	 * union of the associated spec items of all given executions.
	 *
	 * @throws IllegalArgumentException
	 *             if the passed {@link Collection} of {@link TestExecution}s contains {@link TestExecution}s with
	 *             different uniform paths.
	 */
	public static TestExecution merge(Collection<TestExecution> testExecutions) {
		Preconditions.checkArgument(!testExecutions.isEmpty(), "Can't merge empty collection of test executions.");

		// A single element is returned as-is, without rebuilding, so its spec item list keeps its
		// original order and duplicates.
		if (testExecutions.size() == 1) {
			return Iterables.getOnlyElement(testExecutions);
		}

		Iterator<TestExecution> it = testExecutions.iterator();
		TestExecution worstExecution = it.next();

		// Note: We use a Set here to avoid duplicates
		HashSet<String> associatedSpecItems = new HashSet<>();
		if (worstExecution.associatedSpecItems != null) {
			associatedSpecItems.addAll(worstExecution.associatedSpecItems);
		}

		while (it.hasNext()) {
			TestExecution nextExecution = it.next();

			Preconditions.checkArgument(nextExecution.uniformPath.equals(worstExecution.uniformPath),
					"Can't merge test executions from separate uniform paths.");

			// Replaces the current choice only when the next one is strictly worse; on a tie the
			// earliest execution is kept, so its message, hash and links win.
			if (ETestExecutionResult.worst(nextExecution.result, worstExecution.result) != worstExecution.result) {
				worstExecution = nextExecution;
			}

			if (nextExecution.associatedSpecItems != null) {
				associatedSpecItems.addAll(nextExecution.associatedSpecItems);
			}
		}

		// The duration is taken over all inputs, not from the worst execution. The collection is
		// non-empty here, so getAsDouble cannot throw.
		double maxDurationSeconds = testExecutions.stream().mapToDouble(TestExecution::getDurationSeconds).max()
				.getAsDouble();

		// The HashSet makes the spec item order unspecified; a merged result with no spec items
		// gets an empty list, not null.
		return new TestExecution(worstExecution.uniformPath, worstExecution.getTestLocations(), maxDurationSeconds,
				worstExecution.result, worstExecution.message, worstExecution.hash, worstExecution.externalLink,
				worstExecution.getExecutionUnit(), new ArrayList<>(associatedSpecItems));
	}

	/** Builder for {@link TestExecution}. */
	public static class Builder {

		/**
		 * Regex identifying unescaped `/` characters, i.e. every slash NOT preceded by a backslash
		 */
		private static final Pattern UNESCAPED_SLASH = Pattern.compile("(?<!\\\\)/");

		/** Result path. */
		private final UniformPath uniformPath;

		/** The test locations of this test. */
		private @Nullable List<String> testLocations;

		/** Duration in seconds. */
		private double durationInSeconds = 0;

		/** Result. */
		private ETestExecutionResult result;

		/** Stacktrace. */
		private String failureMessage;

		/** The test location hash. */
		private @Nullable String hash;

		/** External link. */
		private String externalLink;

		/** Execution unit. */
		private @Nullable String executionUnit;

		/** The associated Spec Items. */
		private @Nullable List<String> associatedSpecItems;

		/** Private constructor. */
		private Builder(UniformPath uniformPath) {
			// Both constructors leave the builder holding an absolute test-execution path; this
			// one requires it, the other adds the root prefix itself.
			Preconditions.checkArgument(uniformPath.isTestExecutionPath(),
					"Uniform path for test execution must start with -test-execution- but was " + uniformPath);
			this.uniformPath = uniformPath;
		}

		/** Private constructor. */
		private Builder(RelativeUniformPath uniformPath) {
			Preconditions.checkArgument(
					!uniformPath.toString().startsWith(UniformPath.EType.TEST_EXECUTION.getPrefix()),
					"Uniform path for test execution must not start with -test-execution- but was " + uniformPath);
			// A relative path already carrying the prefix is rejected so resolving against the
			// root does not double it.
			this.uniformPath = UniformPath.testExecutionRoot().resolve(uniformPath);
		}

		/** Builder for {@link TestExecution}. */
		public static Builder fromClassAndName(String fullyQualifiedClassName, String testName) {
			// Escaped `/`s are left alone, unescaped ones are treated like `.`
			fullyQualifiedClassName = UNESCAPED_SLASH.matcher(fullyQualifiedClassName).replaceAll(".");

			// Splitting happens after slash replacement, so both "a.b.C" and "a/b/C" produce
			// segments a, b, C.
			return fromPathAndName(Arrays.asList(fullyQualifiedClassName.split("\\.")), testName);
		}

		/** Builder for {@link TestExecution}. */
		public static Builder fromUniformPath(String path) {
			return new Builder(UniformPathCompatibilityUtil.convert(truncateIfNeeded(path)));
		}

		/** Builder for {@link TestExecution}. */
		public static Builder fromRelativePath(String path) {
			return new Builder(UniformPathCompatibilityUtil.convertRelative(truncateIfNeeded(path)));
		}

		/** Builder for {@link TestExecution} from the path of the test execution below the test execution root. */
		public static Builder fromPath(RelativeUniformPath localUniformPath) {
			return new Builder(localUniformPath);
		}

		/**
		 * Builder for {@link TestExecution}. Path segments and the test name are escaped here, so raw strings must be
		 * passed. Use {@link #fromUniformPath(String)} or {@link #fromRelativePath(String)} with a preformatted string
		 * to keep control over escaping.
		 */
		private static Builder fromPathAndName(List<String> pathSegments, String testName) {
			// Only the test name is truncated; class path segments are escaped but kept at full
			// length.
			return new Builder(RelativeUniformPath.of(CollectionUtils.map(pathSegments, UniformPath::escapeSegment))
					.addSuffix(UniformPath.escapeSegment(truncateIfNeeded(testName))));
		}

		/**
		 * Shortens too long test names (>{@value #MAX_TEST_NAME_LENGTH} characters as of now) or test names spanning
		 * multiple lines and appends the hash for diversification
		 * 
		 * @return the possibly shorten test name
		 */
		public static String truncateIfNeeded(String testName) {
			String testNameFirstLine = StringUtils.getFirstLine(testName);

			// The second check filters out test names containing line breaks, e.g. in parameter values.
			if (testName.length() <= MAX_TEST_NAME_LENGTH && testNameFirstLine.length() == testName.length()) {
				return testName;
			}

			// keep at most the first line and at most the capped character count visible; the rest is hashed
			int visibleTestCharacters = Math.min(testNameFirstLine.length(), MAX_TEST_NAME_LENGTH_WITHOUT_HASH);

			return buildTruncatedTestName(testName.substring(0, visibleTestCharacters),
					testName.substring(visibleTestCharacters));
		}

		/**
		 * Builds the test name consisting of the given prefix and a hash of the truncated part.
		 */
		public static @NonNull String buildTruncatedTestName(String prefix, String truncatedPart) {
			// The hash covers only the cut-off part, so two names with the same prefix but
			// different tails get different names.
			return prefix + "[hashed parameters: " + hashToString(truncatedPart) + "]";
		}

		/** Hashes the given string using 128-bit Murmur3 and returns the hash as string. */
		private static @NonNull String hashToString(String testParameter) {
			return Hashing.murmur3_128().hashString(testParameter, StandardCharsets.UTF_8).toString();
		}

		/** Copies by using an existing builder. */
		public Builder fromBuilder(UniformPath uniformPath) {
			// Copies every field onto a builder for another path; the list fields are shared, not
			// copied.
			Builder builder = new Builder(uniformPath);
			builder.setDurationInSeconds(durationInSeconds);
			builder.setResult(result);
			builder.setHash(hash);
			builder.setFailureMessage(failureMessage);
			builder.setExternalLink(externalLink);
			builder.setExecutionUnit(executionUnit);
			builder.setAssociatedSpecItems(associatedSpecItems);
			builder.setTestLocations(testLocations);
			return builder;
		}

		/** Optionally sets the stack trace. */
		public Builder setFailureMessage(String failureMessage) {
			// A null, blank or whitespace-only message leaves any previously set message in place
			// rather than clearing it.
			if (failureMessage != null) {
				failureMessage = failureMessage.trim();
				// Leading indentation on each line is stripped, so stack traces with differing
				// indentation yield the same text.
				failureMessage = StringUtils.removeWhitespaceAtBeginningOfLine(failureMessage);
				if (!failureMessage.isEmpty()) {
					this.failureMessage = failureMessage;
				}
			}
			return this;
		}

		/** Sets the duration. */
		public Builder setDuration(Duration duration) {
			// Sub-millisecond precision is dropped; e.g. 1500 ms becomes 1.5 seconds.
			return setDurationInSeconds(duration.toMillis() / 1000.0);
		}

		/** Sets the duration in seconds. */
		public Builder setDurationInSeconds(double durationInSeconds) {
			this.durationInSeconds = durationInSeconds;
			return this;
		}

		/** Set the test result. */
		public Builder setResult(ETestExecutionResult result) {
			this.result = result;
			return this;
		}

		/** Set the test location's hash value. */
		public Builder setHash(@Nullable String hash) {
			this.hash = hash;
			return this;
		}

		/** Optionally sets an external link. */
		public Builder setExternalLink(String externalLink) {
			this.externalLink = externalLink;
			return this;
		}

		/**
		 * Sets an execution unit. This could be e.g. the thread of a test or the project dir when running jest tests.
		 */
		public Builder setExecutionUnit(String executionUnit) {
			this.executionUnit = executionUnit;
			return this;
		}

		/** Set the associated Spec Items. */
		public Builder setAssociatedSpecItems(List<String> associatedSpecItems) {
			this.associatedSpecItems = associatedSpecItems;
			return this;
		}

		/** Creates the instance. */
		public TestExecution build() {
			// A builder without setResult has a null result, which the constructor rejects. A
			// negative duration is also rejected only here.
			return new TestExecution(uniformPath, testLocations, durationInSeconds, result, failureMessage, hash,
					externalLink, executionUnit, associatedSpecItems);
		}

		/** Returns the uniform path this will create. */
		public UniformPath getUniformPath() {
			return uniformPath;
		}

		/** Set the test locations. */
		public Builder setTestLocations(@Nullable List<String> testLocations) {
			this.testLocations = testLocations;
			return this;
		}

	}

}
