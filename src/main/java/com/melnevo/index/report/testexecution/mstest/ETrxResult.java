package com.melnevo.index.report.testexecution.mstest;

import java.util.Optional;

import org.solmerio.engine.index.shared.tests.ETestExecutionResult;

/** The outcomes of MSTest results (TRX) and the test execution results they map to. */
public enum ETrxResult {

	/** The test passed. */
	PASSED("Passed", ETestExecutionResult.PASSED),

	/** The test passed, but the run was aborted afterwards. */
	PASSED_BUT_RUN_ABORTED("PassedButRunAborted", ETestExecutionResult.PASSED),

	/** The test ran and passed with warnings. */
	WARNING("Warning", ETestExecutionResult.PASSED),

	/** The test completed. */
	COMPLETED("Completed", ETestExecutionResult.PASSED),

	/** The test failed. */
	FAILED("Failed", ETestExecutionResult.FAILURE),

	/** The test ran into an error. */
	ERROR("Error", ETestExecutionResult.ERROR),

	/** The test timed out. */
	TIMEOUT("Timeout", ETestExecutionResult.ERROR),

	/** The test was aborted. */
	ABORTED("Aborted", ETestExecutionResult.ERROR),

	/** The test agent disconnected while the test ran. */
	DISCONNECTED("Disconnected", ETestExecutionResult.ERROR),

	/** The result is inconclusive. */
	INCONCLUSIVE("Inconclusive", ETestExecutionResult.INCONCLUSIVE),

	/** The test was not executed. */
	NOT_EXECUTED("NotExecuted", ETestExecutionResult.SKIPPED),

	/** The test cannot be run. */
	NOT_RUNNABLE("NotRunnable", ETestExecutionResult.IGNORED);

	/** The outcome string in TRX files. */
	private final String resultString;

	/** The corresponding test execution result. */
	private final ETestExecutionResult result;

	ETrxResult(String resultString, ETestExecutionResult result) {
		this.resultString = resultString;
		this.result = result;
	}

	/**
	 * Returns the test execution result for the outcome string (ignoring case), or empty if the
	 * outcome is missing or unknown.
	 */
	public static Optional<ETestExecutionResult> getFromResultString(String outcome) {
		for (ETrxResult trxResult : values()) {
			if (trxResult.resultString.equalsIgnoreCase(outcome)) {
				return Optional.of(trxResult.result);
			}
		}
		return Optional.empty();
	}
}
