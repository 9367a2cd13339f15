package com.melnevo.index.testimpact;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.io.Serializable;
import java.util.Set;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;

/** Wraps the request options of the test impact endpoint. */
public class TiaRequestOptions implements Serializable {

	/**
	 * Bump when the serialized field set changes.
	 */
	private static final long serialVersionUID = 1L;

	/** See {@link #includeAddedTests}. */
	public static final String INCLUDE_ADDED_TESTS_PARAMETER_NAME = "include-added-tests";

	/** See {@link #includeNonImpactedTests}. */
	public static final String INCLUDE_NON_IMPACTED = "include-non-impacted";

	/** See {@link #ensureProcessed}. */
	public static final String ENSURE_PROCESSED_PARAMETER_NAME = "ensure-processed";

	/** See {@link #prioritizationStrategy}. */
	private static final String PRIORITIZATION_STRATEGY = "prioritization-strategy";

	/** See {@link #includeFailedAndSkippedTests}. */
	private static final String INCLUDE_FAILED_AND_SKIPPED = "include-failed-and-skipped";

	/**
	 * Without the parameter, the descriptor is built from "1", which is read as a timestamp of 1
	 * ms since 1970. That is effectively the start of history, so every change up to the end
	 * commit counts. The baseline itself is excluded.
	 */
	@QueryParam("baseline")
	@DefaultValue("1")
	@Parameter(description = "The baseline commit (exclusive). This parameter can be used to pass a timestamp giving the" +
			" time (in milliseconds since 1970) for which the data should be provided or \"HEAD\" to refer to the " +
			"most recent commit. This can optionally be prefixed by the name of the branch, " +
			"followed by a colon (by default, we use the default branch). You can append a \"p1\" to resolve to the" +
			" immediate parent of the most recent commit at the given branch/timestamp. p2 would resolve to the " +
			"parent of the immediate parent and so on. In merge commits, the parent resolution " +
			"considers only the first parent. A parameter value that uses all features would be " +
			"\"master:1601637680000p1\"")
	@JsonProperty("baselineCommit")
	private UnresolvedCommitDescriptor baselineCommit;

	@QueryParam("end")
	@Parameter(description = "The end commit (inclusive). This parameter can be used to pass a timestamp giving the time" +
			" (in milliseconds since 1970) for which the data should be provided or \"HEAD\" to refer to the most " +
			"recent commit. This can optionally be prefixed by the name of the branch, " +
			"followed by a colon (by default, we use the default branch). You can append a \"p1\" to resolve to the " +
			"immediate parent of the most recent commit at the given branch/timestamp. p2 would resolve to the " +
			"parent of the immediate parent and so on. In merge commits, the parent resolution considers only the " +
			"first parent. A parameter value that uses all features would be \"master:1601637680000p1\"", required = true)
	@JsonProperty("endCommit")
	private UnresolvedCommitDescriptor endCommit;

	/**
	 * The query parameter may repeat. Duplicates collapse in the set, and an omitted parameter
	 * leaves it null or empty.
	 */
	@QueryParam("partitions")
	@Parameter(description = "This parameter may be given multiple times. Specifies the test coverage partitions to consider.")
	@JsonProperty("partitions")
	private Set<String> partitions;

	/**
	 * The query default applies only to query binding, not to JSON deserialization or the
	 * constructors. A JSON body without this field, or the no-arg constructor, leaves the strategy
	 * null.
	 */
	@JsonProperty("prioritizationStrategy")
	@QueryParam(PRIORITIZATION_STRATEGY)
	@Parameter(description = "The name of the test prioritization strategy")
	@DefaultValue("CHEAP_ADDITIONAL_COVERAGE_PER_TIME")
	private ETestPrioritizationStrategy prioritizationStrategy;

	/**
	 * The query name comes from a public constant, so callers that build URLs stay in sync with
	 * the binding.
	 */
	@JsonProperty("ensureProcessed")
	@QueryParam(ENSURE_PROCESSED_PARAMETER_NAME)
	@Parameter(description = "If set to true the request will fail with '412 PRECONDITION FAILED' if the exact given end commit has " +
			"not been processed yet and therefore data may not be up-to-date.")
	private boolean ensureProcessed;

	/**
	 * The three include flags default to false when absent. Each one widens the returned test list
	 * beyond the impacted tests.
	 */
	@JsonProperty("includeNonImpactedTests")
	@QueryParam(INCLUDE_NON_IMPACTED)
	@Parameter(description = "Append and prioritize non-impacted tests after impacted tests.")
	private boolean includeNonImpactedTests;

	/**
	 * Per the parameter description, failed and skipped tests go before the impacted tests, unlike
	 * non-impacted and added tests, which are appended after them.
	 */
	@JsonProperty("includeFailedAndSkippedTests")
	@QueryParam(INCLUDE_FAILED_AND_SKIPPED)
	@Parameter(description = "Append and prioritize previously failed and skipped tests before impacted tests.")
	private boolean includeFailedAndSkippedTests;

	/**
	 * The query name is a public constant so request builders can reuse it.
	 */
	@QueryParam(INCLUDE_ADDED_TESTS_PARAMETER_NAME)
	@JsonProperty("includeAddedTests")
	@Parameter(description = "Append and prioritize tests for which there is no coverage yet.")
	private boolean includeAddedTests;

	/** See {@link #getMaxTestSuiteRuntime()}*/
	@QueryParam("max-exec-time")
	@JsonProperty("maxExecTime")
	@Parameter(description = "The upper bound for the predicted test execution duration in milliseconds that the resulting "
			+ "test list should exhibit. All impacted tests that do not fit into this budget will be cut off.")
	private Long maxTestSuiteRuntime;

	/**
	 * The no-arg constructor is used by binding and deserialization. All fields stay at their Java
	 * defaults until set, with the strategy and runtime null.
	 */
	public TiaRequestOptions() {
		/* empty */
	}

	public TiaRequestOptions(UnresolvedCommitDescriptor baselineCommit, UnresolvedCommitDescriptor endCommit,
							 Set<String> partitions, ETestPrioritizationStrategy prioritizationStrategy,
							 boolean ensureProcessed, boolean includeNonImpactedTests,
							 boolean includeFailedAndSkippedTests, boolean includeAddedTests, Long maxTestSuiteRuntime) {
		// Fields are stored as given, with no null or range checks.
		this.baselineCommit = baselineCommit;
		this.endCommit = endCommit;
		this.partitions = partitions;
		this.prioritizationStrategy = prioritizationStrategy;
		this.ensureProcessed = ensureProcessed;
		this.includeNonImpactedTests = includeNonImpactedTests;
		this.includeFailedAndSkippedTests = includeFailedAndSkippedTests;
		this.includeAddedTests = includeAddedTests;
		this.maxTestSuiteRuntime = maxTestSuiteRuntime;
	}

	/**
	 * The baseline commit used to determine a change set. The baseline commit is excluded
	 * which means the baseline marks the last revision that *was* executed. All changes after
	 * this commit up to the {@link #endCommit} (inclusive) are taken into account.
	 */
	public UnresolvedCommitDescriptor getBaselineCommit() {
		return baselineCommit;
	}

	/** Returns the end commit (inclusive). */
	public UnresolvedCommitDescriptor getEndCommit() {
		return endCommit;
	}

	/** Returns limit for test executions because of time budget. Null if no budget is given. */
	public Long getMaxTestSuiteRuntime() {
		// Boxed on purpose, so null means no budget. Callers must check for null before unboxing.
		return maxTestSuiteRuntime;
	}

	/** Returns the test partitions for which impacted tests should be returned. */
	public Set<String> getPartitions() {
		return partitions;
	}

	/** Returns the prioritization strategy. */
	public ETestPrioritizationStrategy getPrioritizationStrategy() {
		return prioritizationStrategy;
	}

	/**
	 * Whether to fail the request with '412 PRECONDITION FAILED' in case {@link #endCommit} has not been
	 * processed, yet.
	 */
	public boolean isEnsureProcessed() {
		return ensureProcessed;
	}

	/** Whether to include non-impacted tests (= tests without code coverage changes). */
	public boolean isIncludeNonImpactedTests() {
		return includeNonImpactedTests;
	}

	/** Whether to prioritize previously failed and skipped tests. */
	public boolean isIncludeFailedAndSkippedTests() {
		return includeFailedAndSkippedTests;
	}

	/**
	 * Whether to include tests that are newly added (= tests for which there is no coverage yet).
	 */
	public boolean isIncludeAddedTests() {
		return includeAddedTests;
	}
}
