package org.solmerio.engine.index.configuration.analyses;

import java.awt.Color;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.AssessmentUtils;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Class for different metric and derived assessment names.
 */
public class MetricNames {

	/** Metric identifier for number of files. */
	public static final String FILES = "Files";

	/** Metric identifier for lines of code. */
	public static final String LINES_OF_CODE = "Lines of Code";

	/** Metric identifier for source lines of code. */
	public static final String SOURCE_LINES_OF_CODE = "Source Lines of Code";

	/** Metric identifier for derived assessments of files size. */
	public static final String FILE_SIZE_ASSESSMENT = "File Size Assessment";

	/** Metric identifier for the longest method length. */
	public static final String LONGEST_METHOD_LENGTH = "Longest Method Length";

	/** Metric identifier for derived assessments of method length. */
	public static final String METHOD_LENGTH_ASSESSMENT = "Method Length Assessment";

	/** Metric identifier for derived assessments of nesting depth */
	public static final String NESTING_DEPTH_ASSESSMENT = "Nesting Depth Assessment";

	/** Metric identifier for derived assessments of cyclomatic complexity. */
	public static final String CYCLOMATIC_COMPLEXITY_ASSESSMENT = "Cyclomatic Complexity Assessment";

	/** Metric identifier for maximum nesting depth */
	public static final String MAXIMUM_NESTING_DEPTH = "Maximum Nesting Depth";

	/** Metric identifier for maximum cyclomatic complexity */
	public static final String MAXIMUM_CYCLOMATIC_COMPLEXITY = "Maximum Cyclomatic Complexity";

	/** Metric identifier for clone coverage. */
	public static final String CLONE_COVERAGE = "Clone Coverage";

	/** Metric identifier for line coverage. */
	public static final String LINE_COVERAGE = "Line Coverage";

	/** Metric identifier for MC/DC coverage. */
	public static final String MCDC_COVERAGE = "MC/DC Coverage";

	/** Metric identifier for the number of missing reviews. */
	public static final String MISSING_REVIEWS = "Missing Reviews";

	/** Metric identifier for the number of open reviews. */
	public static final String OPEN_REVIEWS = "Open Reviews";

	/** Metric identifier for branch coverage. */
	public static final String BRANCH_COVERAGE = "Branch Coverage";

	/**
	 * Metric identifier for derived assessments based on comment completeness.
	 */
	public static final String COMMENT_COMPLETENESS_ASSESSMENT = "Comment Completeness Assessment";

	/**
	 * Metric identifier for derived assessments based on comment completeness
	 * for methods.
	 */
	public static final String METHOD_COMMENT_COMPLETENESS_ASSESSMENT = "Comment Completeness Assessment for Methods";

	/**
	 * Metric identifier for derived assessments based on comment completeness
	 * for attributes.
	 */
	public static final String ATTRIBUTE_COMMENT_COMPLETENESS_ASSESSMENT = "Comment Completeness Assessment for Attributes";

	/**
	 * Metric identifier for derived assessments based on comment completeness
	 * for types.
	 */
	public static final String TYPE_COMMENT_COMPLETENESS_ASSESSMENT = "Comment Completeness Assessment for Types";

	/** Metric identifier for review rating **/
	public static final String REVIEW_RATING = "Review Rating";

	/** Metric identifier for the change count of resources. */
	public static final String CHANGE_COUNT = "Change Count";

	/** Metric identifier for the last change date of resources. */
	public static final String LAST_CHANGE_DATE = "Last Change Date";

	/** Metric identifier for the length of the longest clone of a file or module. */
	public static final String LONGEST_CLONE = "Longest Clone";

	/** Metric identifier for the most clone instances among clones in a file or module . */
	public static final String MOST_CLONE_INSTANCES = "Most Clone Instances";

	/** Metric identifier for the number of empty catch blocks in a file. */
	public static final String EMPTY_CATCH_BLOCKS = "Empty Catch Blocks";

	/** Key used for the number of computed clones */
	public static final String CLONES = "Clones";

	/** Metric identifier for LSL. */
	public static final String LSL = "LSL";

	/** Metric identifier for nesting depth. */
	public static final String NESTING_DEPTH = "Nesting Depth";

	/** Metric identifier for cyclomatic complexity. */
	public static final String CYCLOMATIC_COMPLEXITY = "Cyclomatic Complexity";

	/** Key used for the number of metric violations */
	public static final String METRIC_VIOLATIONS = "Metric Violations";

	/** General key for counts */
	public static final String COUNT = "Count";

	/** Key used for assessments. */
	public static final String ASSESSMENT = "Assessment";

	/**
	 * Metric identifier for execution time.
	 */
	public static final String EXECUTION_TIME = "Execution Time";

	/**
	 * Metric identifier for the number of findings.
	 */
	public static final String NUMBER_OF_FINDINGS = "Number of Findings";

	/** Metric for finding counts. */
	public static final FindingsCountMetric FINDINGS_COUNT = new FindingsCountMetric(
			ETrafficLightColor.UNKNOWN);

	/** Metric for red finding counts. */
	public static final FindingsCountMetric FINDINGS_COUNT_RED = new FindingsCountMetric(
			ETrafficLightColor.RED);

	/** Metric for yellow finding counts. */
	public static final FindingsCountMetric FINDINGS_COUNT_YELLOW = new FindingsCountMetric(
			ETrafficLightColor.YELLOW);

	/** Metric for finding counts using multiple categories. */
	public static final FindingsCountForAllCategoriesMetric FINDINGS_COUNT_BY_CATEGORY = FINDINGS_COUNT
			.deriveFindingsCountForAllCategoriesMetric();

	/** Metric for red finding counts using multiple categories. */
	public static final FindingsCountForAllCategoriesMetric FINDINGS_COUNT_BY_CATEGORY_RED = FINDINGS_COUNT_RED
			.deriveFindingsCountForAllCategoriesMetric();

	/** Metric for yellow finding counts using multiple categories. */
	public static final FindingsCountForAllCategoriesMetric FINDINGS_COUNT_BY_CATEGORY_YELLOW = FINDINGS_COUNT_YELLOW
			.deriveFindingsCountForAllCategoriesMetric();

	/** Metric for finding densities. */
	public static final FindingsDensityMetric FINDINGS_DENSITY = FINDINGS_COUNT
			.deriveDensityMetric();

	/** Metric for red finding densities. */
	public static final FindingsDensityMetric FINDINGS_DENSITY_RED = FINDINGS_COUNT_RED
			.deriveDensityMetric();

	/** Metric for yellow finding densities. */
	public static final FindingsDensityMetric FINDINGS_DENSITY_YELLOW = FINDINGS_COUNT_YELLOW
			.deriveDensityMetric();

	/**
	 * Utility method to convert a {@link ETrafficLightColor} into a suitable
	 * string, using a prefix and suffix.
	 */
	/* package */static String getColorString(ETrafficLightColor color,
			String prefix, String suffix) {
		// Passes false, so the colour word stays lower-case, and the same UNKNOWN and yellow/red
		// rules apply.
		return getColorString(color, prefix, suffix, false);
	}

	/**
	 * Utility method to convert a {@link ETrafficLightColor} into a suitable
	 * string, using a prefix and suffix. Returns an empty string for
	 * {@link ETrafficLightColor#UNKNOWN}; only yellow and red are supported
	 * otherwise.
	 */
	/* package */static String getColorString(ETrafficLightColor color,
			String prefix, String suffix, boolean capFirstChar) {
		// UNKNOWN is checked before the assertion so that uncoloured metrics pass. The whole
		// result is empty, prefix and suffix included: (UNKNOWN, "", " findings") gives "", not "
		// findings".
		if (color == ETrafficLightColor.UNKNOWN) {
			return "";
		}
		// Only yellow and red get past here. Any other colour, such as GREEN, fails this
		// assertion.
		CCSMAssert.isTrue(
				color == ETrafficLightColor.YELLOW
						|| color == ETrafficLightColor.RED,
				"Only yellow and red findings are supported.");
		// The colour word comes from the enum constant's text, lower-cased. For example, RED
		// becomes "red", or "Red" when capFirstChar is set.
		String colorString = color.toString().toLowerCase();
		if (capFirstChar) {
			colorString = StringUtils.capitalize(colorString);
		}
		// Parts are joined with no separator, so callers must put any spaces into the prefix or
		// suffix. For example, ("Number of ", " findings") with RED gives "Number of red
		// findings".
		return prefix + colorString + suffix;
	}

	/**
	 * Utility method to convert {@link ETrafficLightColor} into a plain string.
	 * <p>
	 * The returned string is lower-case, or empty for
	 * {@link ETrafficLightColor#UNKNOWN}.
	 */
	public static String getColorString(ETrafficLightColor color) {
		// With an empty prefix and suffix the result is just "red", "yellow" or "", and other
		// colours fail the same assertion.
		return getColorString(color, "", "");
	}

	/**
	 * Returns the default {@link Color} for a given metric.
	 * */
	public static Color getDefaultColor(String metricName) {
		// The constant is the receiver, so a null metric name does not throw here and falls
		// through to blue.
		if (LINE_COVERAGE.equals(metricName)) {
			// Line coverage is the only metric with its own default, the colour the assessment
			// utilities give for GREEN.
			return AssessmentUtils.getColor(ETrafficLightColor.GREEN);
		}
		// Every other metric name, including unknown or null ones, gets plain blue.
		return Color.blue;
	}
}
