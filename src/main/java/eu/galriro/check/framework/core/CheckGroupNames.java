/*
 * Defines string constants naming groups of checks; the class has no methods or state, and only
 * the text values of its fields matter.
 */
package eu.galriro.check.framework.core;

/** Explicit check group names. */
public class CheckGroupNames {

	/**
	 * This and "Unused code" keep the second word lowercase, unlike later multi-word names, so
	 * exact text comparisons must match each casing as written.
	 */
	public static final String BAD_PRACTICE = "Bad practice";

	public static final String CORRECTNESS = "Correctness";

	public static final String UNUSED_CODE = "Unused code";

	public static final String PERFORMANCE = "Performance";

	public static final String SECURITY = "Security";

	public static final String TEST_CONVENTIONS = "Test Conventions";

	public static final String EXCEPTION_HANDLING = "Exception Handling";

	public static final String FORMATTING = "Formatting";

	public static final String EMBEDDED_SOFTWARE = "Embedded Software";

	public static final String READABILITY = "Readability";

	public static final String FINDINGS_SUPPRESSION = "Findings Suppression";

	/**
	 * The three Python names are distinct strings, separating Python 3, Python 2, and combined
	 * compatibility.
	 */
	public static final String PYTHON_3_COMPATIBILITY = "Python 3 Compatibility";

	public static final String PYTHON_2_COMPATIBILITY = "Python 2 Compatibility";

	public static final String PYTHON_2_AND_3_COMPATIBILITY = "Python 2 and 3 Compatibility";

}
