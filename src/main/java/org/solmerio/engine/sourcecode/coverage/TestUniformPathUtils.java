package org.solmerio.engine.sourcecode.coverage;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.RelativeUniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath.EType;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** Utils for handling uniform paths for test engines. */
public class TestUniformPathUtils {

	/** Parameterization of tests *must* start with this char sequence. */
	public static final String TEST_PARAMETERIZATION_START = "[";

	/** Parameterization of tests, if existing, *must* end with this char sequence. */
	public static final String TEST_PARAMETERIZATION_END = "]";

	/** Signatures of tests *must* begin with this char sequence. */
	public static final String TEST_SIGNATURE_START = "(";

	/**
	 * Asserts that the given {@link UniformPath} is a test execution uniform path.
	 * Throws an exception otherwise.
	 */
	public static void assertIsTestExecutionPath(String uniformPath) {
		// Null is rejected explicitly, so callers get IllegalArgumentException instead of a
		// NullPointerException from startsWith.
		Preconditions.checkArgument(uniformPath != null);
		Preconditions.checkArgument(
				uniformPath.startsWith(EType.TEST_EXECUTION.getPrefix() + UniformPathUtils.SEPARATOR),
				"Test execution path " + uniformPath + " was expected to start with -test-execution-!");
	}

	/**
	 * Asserts that the given {@link UniformPath} is a coverage unit uniform path.
	 * Throws an exception otherwise.
	 */
	public static void assertIsCoverageUnitPath(String uniformPath) {
		Preconditions.checkArgument(uniformPath != null);
		// Either prefix is accepted, each followed by the separator.
		Preconditions.checkArgument(
				uniformPath.startsWith(EType.TEST_EXECUTION.getPrefix() + UniformPathUtils.SEPARATOR)
						|| uniformPath.startsWith(EType.EXECUTION_UNIT.getPrefix() + UniformPathUtils.SEPARATOR),
				"Coverage unit path " + uniformPath
						+ " was expected to start with -test-execution- or -execution-unit-!");
	}

	/**
	 * Converts the given test path to a test execution {@link UniformPath}, escaping
	 * the test name.
	 * 
	 * @param testUniformPath
	 *            a path that does not yet start with {@link EType#TEST_EXECUTION}
	 */
	public static UniformPath escapeAndConvertToTestExecutionUniformPath(String testUniformPath) {
		// Only the prefix without the separator is checked, so any name beginning with the prefix
		// text is rejected.
		Preconditions.checkArgument(!testUniformPath.startsWith(EType.TEST_EXECUTION.getPrefix()));
		List<String> testPathSegments = getTestPathSegments(testUniformPath);
		return UniformPath.of(EType.TEST_EXECUTION, testPathSegments);
	}

	/**
	 * Converts the given path to an execution unit {@link UniformPath}.
	 * 
	 * @param executableUnitPath
	 *            a path that does not yet start with {@link EType#EXECUTION_UNIT}
	 */
	public static UniformPath convertToExecutionUnitUniformPath(String executableUnitPath) {
		Preconditions.checkArgument(!executableUnitPath.startsWith(EType.EXECUTION_UNIT.getPrefix()));
		// The path is treated as relative and resolved below the execution unit root.
		RelativeUniformPath relativeUniformPath = UniformPathCompatibilityUtil.convertRelative(executableUnitPath);
		return UniformPath
				.of(EType.EXECUTION_UNIT)
				.resolve(relativeUniformPath);
	}

	/**
	 * Determines the test path segments in the given uniform path after non-test
	 * segments.
	 * 
	 * The first segment containing "[" or "(", or else the last segment, starts the
	 * test name. It is joined with all following segments into a single escaped
	 * segment.
	 */
	private static List<String> getTestPathSegments(String testUniformPath) {
		// Example: "a/b/Test/m(int)/x" splits into a, b, Test, m(int) and x. Index 3 holds "(", so
		// the result is a, b, Test and the escaped "m(int)/x". For "a/b/c" it is a, b and the
		// escaped "c".
		List<String> segments = Arrays.asList(UniformPathUtils.splitPath(testUniformPath));

		for (int i = 0; i < segments.size(); i++) {
			if (segments.get(i).contains(TEST_PARAMETERIZATION_START)
					|| segments.get(i).contains(TEST_SIGNATURE_START) || i == segments.size() - 1) {
				String testName = StringUtils.concat(segments.subList(i, segments.size()), UniformPathUtils.SEPARATOR);
				List<String> testSegments = new ArrayList<>(segments.subList(0, i));
				testSegments.add(UniformPath.escapeSegment(testName));
				return testSegments;
			}
		}

		// Only reached if the split yields no segments, because the last index always returns
		// inside the loop.
		return Collections.singletonList(UniformPath.escapeSegment(testUniformPath));
	}

	/**
	 * Converts a test execution or execution unit path to the actual test name by
	 * stripping the prefix and unescaping the rest.
	 */
	public static String convertCoverageUnitPathToTestName(String uniformPath) {
		TestUniformPathUtils.assertIsCoverageUnitPath(uniformPath);
		// The assertion guarantees one of the two prefixes, so stripping both in turn removes
		// whichever is present.
		String testIdWithoutPrefix = StringUtils.stripPrefix(uniformPath,
				EType.TEST_EXECUTION.getPrefix() + UniformPathUtils.SEPARATOR);
		testIdWithoutPrefix = StringUtils.stripPrefix(testIdWithoutPrefix,
				EType.EXECUTION_UNIT.getPrefix() + UniformPathUtils.SEPARATOR);
		// The whole remainder is unescaped as one segment, including any separators it contains.
		return UniformPath.unescapeSegment(testIdWithoutPrefix);
	}

	/**
	 * Converts a test execution path to the test id, i.e. the (still escaped) path relative to the test
	 * execution root, as used in test details. Inverse of {@link #convertToUniformPath(String)}; a
	 * path without the test execution prefix is returned unchanged.
	 */
	public static String convertToTestId(String testExecutionPath) {
		return StringUtils.stripPrefix(testExecutionPath, EType.TEST_EXECUTION.getPrefix() + UniformPathUtils.SEPARATOR);
	}

	/**
	 * Converts the test path to a test execution {@link UniformPath}: a path starting with
	 * {@link EType#TEST_EXECUTION} is parsed, any other is taken as (already escaped) path relative to
	 * the test execution root.
	 */
	public static UniformPath convertToUniformPath(String testPath) {
		if (testPath.startsWith(EType.TEST_EXECUTION.getPrefix() + UniformPathUtils.SEPARATOR)) {
			return UniformPath.parse(testPath);
		}
		return UniformPath.testExecutionRoot().resolve(UniformPathCompatibilityUtil.convertRelative(testPath));
	}
}
