package org.solmerio.engine.index.shared.tests;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Types for test execution result. */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum ETestExecutionResult {

	/**
	 * The test execution passed, i.e. the test was successful. Corresponds to green
	 * {@link org.solmerio.lib.commons.assessment.ETrafficLightColor}.
	 */
	PASSED("passed"),

	/**
	 * The test execution was explicitly ignored, i.e. a developer told the test framework upon test discovery that this
	 * test should not be run now. Corresponds to yellow
	 * {@link org.solmerio.lib.commons.assessment.ETrafficLightColor}.
	 */
	IGNORED("ignored"),

	/**
	 * The test execution was skipped, i.e. an exception was thrown in the test framework at runtime while upon setup,
	 * that lead to this test not being executed, e.g. if an {@code Assume#assumeTrue(boolean)} call in a JUnit test
	 * fails. Corresponds to yellow {@link org.solmerio.lib.commons.assessment.ETrafficLightColor}.
	 */
	SKIPPED("skipped"),

	/**
	 * The test execution failed, i.e. the test logic was executed and contained an assertion that did not hold. The
	 * program under test works correctly but does not do the expected thing. Corresponds to red
	 * {@link org.solmerio.lib.commons.assessment.ETrafficLightColor}.
	 */
	FAILURE("failure"),

	/**
	 * The test execution errored, i.e. the test was not successfully executed, because an exception occurred within the
	 * test logic. Corresponds to red {@link org.solmerio.lib.commons.assessment.ETrafficLightColor}.
	 */
	ERROR("error"),

	/**
	 * The test execution was inconclusive, i.e. the test result is not deterministic and can neither be trusted to
	 * {@link #PASSED} nor to {@link #FAILURE}. Corresponds to yellow
	 * {@link org.solmerio.lib.commons.assessment.ETrafficLightColor}.
	 */
	INCONCLUSIVE("inconclusive");

	/**
	 * Order of the constants below is significant: worst() compares ordinals (ranking INCONCLUSIVE between SKIPPED and
	 * FAILURE), so constants must stay sorted from best to worst and new ones must be inserted by severity.
	 */
	private String readableName;

	/** String containing all available results divided by comma. */
	public static final String ALL_RESULTS = "PASSED, IGNORED, SKIPPED, FAILURE, ERROR";

	/** The best result. Must be the first constant in this enum! */
	public static final ETestExecutionResult BEST_RESULT = ETestExecutionResult.values()[0];

	/** Private constructor. */
	private ETestExecutionResult(String readableName) {
		this.readableName = readableName;
	}

	/**
	 * Returns the enum with the worst result from the two results params. The enum elements are ordered from best to
	 * worst, except that INCONCLUSIVE ranks between SKIPPED and FAILURE. If one or both arguments are null, the other is
	 * returned. If both are null, null is returned.
	 */
	public static ETestExecutionResult worst(@Nullable ETestExecutionResult resultA,
			@Nullable ETestExecutionResult resultB) {
		// Null acts as "no result yet", so callers can fold a sequence starting from null.
		if (resultA == null) {
			return resultB;
		} else if (resultB == null) {
			return resultA;
		}

		// On equal ordinals resultA is returned. TestExecution.merge relies on identity comparison
		// of the returned constant, which is the same either way.
		if (severity(resultA) < severity(resultB)) {
			return resultB;
		}
		return resultA;
	}

	/** Returns the rank of the given result, higher meaning worse. */
	private static int severity(ETestExecutionResult result) {
		if (result == INCONCLUSIVE) {
			return 2 * FAILURE.ordinal() - 1;
		}
		return 2 * result.ordinal();
	}

	/** Returns the readable name for the user-defined result. */
	public String getReadableName() {
		return readableName;
	}

	/** Returns the readable name for each result. */
	public static List<String> getReadableNames() {
		return Arrays.stream(values()).map(ETestExecutionResult::getReadableName).collect(Collectors.toList());
	}
}
