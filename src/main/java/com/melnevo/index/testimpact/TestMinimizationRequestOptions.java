package com.melnevo.index.testimpact;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

import java.io.Serializable;
import java.util.Set;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Request options for tests minimization. */
@ExportToTypeScript
public class TestMinimizationRequestOptions implements Serializable {

	/**
	 * Bump when the serialized field set changes, since these options implement Serializable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Required. The JSON name differs from the query name ("end"), so both must be kept in sync
	 * when renaming.
	 */
	@JsonProperty("endCommit")
	@QueryParam("end")
	@Parameter(description = "The end commit (inclusive). This parameter can be used to pass a timestamp giving the time" +
			" (in milliseconds since 1970) for which the data should be provided or \"HEAD\" to refer to the most " +
			"recent commit. This can optionally be prefixed by the name of the branch, " +
			"followed by a colon (by default, we use the default branch). You can append a \"p1\" to resolve to the " +
			"immediate parent of the most recent commit at the given branch/timestamp. p2 would resolve to the " +
			"parent of the immediate parent and so on. In merge commits, the parent resolution considers only the " +
			"first parent. A parameter value that uses all features would be \"master:1601637680000p1\"", required = true)
	private UnresolvedCommitDescriptor endCommit;

	/**
	 * Null or empty when the parameter is omitted. The set drops repeated partition names.
	 */
	@JsonProperty("partitions")
	@QueryParam("partitions")
	@Parameter(description = "This parameter may be given multiple times. Specifies the test coverage partitions to consider.")
	private Set<String> partitions;

	/**
	 * Defaults to false when absent, so the request then returns data even for an unprocessed end
	 * commit.
	 */
	@JsonProperty("ensureProcessed")
	@QueryParam("ensure-processed")
	@Parameter(description = "If set to true the request will fail with '412 PRECONDITION FAILED' if the exact given end commit has " +
			"not been processed yet and therefore data may not be up-to-date.")
	private boolean ensureProcessed;

	/**
	 * Passed through as given. An empty value is allowed by the parameter declaration.
	 */
	@QueryParam("query")
	@JsonProperty("query")
	@Parameter(description = "Do the minimization only for the tests specified by the query.", allowEmptyValue = true)
	private String query;

	/** See {@link TestMinimizationRequestOptions#getMaxTestSuiteRuntime()}*/
	@QueryParam("max-exec-time")
	@JsonProperty("maxExecTime")
	@Parameter(description = "The maximum duration of the minimized test suite in milliseconds (only relevant for test"
			+ " suite minimization).")
	private long maxTestSuiteRuntime;

	/** Regex pattern applied to the test id to determine the clustering of tests. */
	@QueryParam("clustering-regex")
	@JsonProperty("clusteringRegex")
	@Parameter(description = "The regex that is used to determine the clustering of tests. If left empty, one cluster "
			+ "containing all tests is created.")
	private String clusteringRegex;

	/** Instructions on which tests to minimize coverage for. */
	@JsonProperty("tests")
	private Set<String> tests;

	/** Constructor. */
	public TestMinimizationRequestOptions() {
		// empty
	}

	/**
	 * Constructor.
	 *
	 * @param endCommit         See {@link #endCommit}.
	 * @param partitions        See {@link #partitions}.
	 * @param ensureProcessed   See {@link #ensureProcessed}.
	 * @param query             See {@link #query}.
	 * @param maxTestSuiteRuntime See {@link TestMinimizationRequestOptions#getMaxTestSuiteRuntime()}.
	 */
	public TestMinimizationRequestOptions(UnresolvedCommitDescriptor endCommit, Set<String> partitions,
										  boolean ensureProcessed, String query, long maxTestSuiteRuntime,
										  String clusteringRegex) {
		// The tests set is not part of this constructor and stays null until setTests is called.
		this.endCommit = endCommit;
		this.partitions = partitions;
		this.ensureProcessed = ensureProcessed;
		this.query = query;
		this.maxTestSuiteRuntime = maxTestSuiteRuntime;
		this.clusteringRegex = clusteringRegex;
	}

	/**
	 * Returns the maximum duration of the minimized test suite in milliseconds.
	 */
	public long getMaxTestSuiteRuntime() {
		// A primitive, so an omitted parameter yields 0 rather than "no budget".
		return maxTestSuiteRuntime;
	}

	/** The regex that is used to determine the clustering of tests. */
	public String getClusteringRegex() {
		// May be null or empty. Per the parameter description, that means a single cluster holding
		// all tests.
		return clusteringRegex;
	}

	/**
	 * Returns the tests query restricting tests to include.
	 */
	public String getQuery() {
		return query;
	}

	/** Optional list of tests. */
	public Set<String> getTests() {
		// Null unless set via JSON or setTests.
		return tests;
	}

	/** Sets the tests to minimize. */
	public void setTests(Set<String> tests) {
		this.tests = tests;
	}

	/** Returns equivalent TiaRequestOptions. */
	public TiaRequestOptions toTiaRequestOptions() {
		// Converts to a plain TIA request with a baseline at timestamp 0, so the change set runs
		// from the start of history up to the end commit. The strategy is always
		// ADDITIONAL_COVERAGE_PER_TIME, and the non-impacted, failed/skipped and added-test flags
		// are all off. The query, the clustering regex and the tests are not carried over, and the
		// primitive runtime is boxed, so the result never has a null budget.
		return new TiaRequestOptions(new UnresolvedCommitDescriptor(null, 0L),
				endCommit, partitions, ETestPrioritizationStrategy.ADDITIONAL_COVERAGE_PER_TIME, ensureProcessed,
				false, false, false, maxTestSuiteRuntime);
	}
}
