package com.melnevo.service.audit.latex;

import com.melnevo.service.audit.EAuditExportLanguage;
import com.melnevo.service.audit.EAuditMessageKey;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.logging.ILogger;

/** Class for creating the table with missing comments metrics. */
public class CommentTableCreator extends LatexTableCreatorBase {

	public CommentTableCreator(ILogger logger, EAuditExportLanguage language,
							   ProjectDataAccessor mainAccessor, ProjectDataAccessor... accessors) {
		super(logger, language, mainAccessor, accessors);
	}

	@Override
	protected String getTableContent() throws InternalServiceException {
		// Three rows per code element type, then a rule, then the overall row.
		return getTypeComments() + getMethodComments() + getAttributeComments() + "\\midrule\n" + getComments()
				+ "\\bottomrule \n";
	}

	private static boolean isCommentCompletenessMetricEnabled(ProjectDataAccessor accessor, String metricName) {
		return accessor.isMetricEnabled("Comment completeness", metricName);
	}

	@Override
	protected String getLabel() {
		return "tab:comments";
	}

	@Override
	protected String getName() {
		return getMessage(EAuditMessageKey.MISSING_COMMENTS_METRICS);
	}

	/** Returns LaTeX code for creating a bar chart showing bars for red and green. */
	protected String getLatexTikzBarChart(Assessment assessment) {
		// The bar chart only represents red and green, so any yellow share would be lost from the
		// display.
		CCSMAssert.isTrue(assessment.getColorFrequency(ETrafficLightColor.YELLOW) == 0,
				"Comment assessment contained yellow color but should have contained only red and green.");
		// An empty assessment gives 0/0 = NaN, which is shown as "-" instead of a chart.
		double red = (double) assessment.getColorFrequency(ETrafficLightColor.RED) / assessment.getSize();
		if (Double.isNaN(red)) {
			return "-";
		}
		// The raw double is passed directly, so it may print with many digits or in exponent
		// notation; the second argument is fixed at 0.0.
		return "\\incellassessment{" + red + "}{0.0}";
	}

	private String getComments() throws InternalServiceException {
		return getCommentsMetric(getMessage(EAuditMessageKey.ALL_COMMENTS_METRIC), "Comment Completeness Assessment");
	}

	/** Returns the comment metric for attributes -- both assessment and assessment color -- for all configured projects. */
	protected String getAttributeComments() throws InternalServiceException {
		return getCommentsMetric(getMessage(EAuditMessageKey.ATTRIBUTE_COMMENTS_METRIC),
				"Comment Completeness Assessment for Attributes");
	}

	/** Returns the comment metric for methods -- both assessment and assessment color -- for all configured projects. */
	protected String getMethodComments() throws InternalServiceException {
		return getCommentsMetric(getMessage(EAuditMessageKey.METHOD_COMMENTS_METRIC),
				"Comment Completeness Assessment for Methods");
	}

	/** Returns the comment metric for types -- both assessment and assessment color -- for all configured projects. */
	protected String getTypeComments() throws InternalServiceException {
		return getCommentsMetric(getMessage(EAuditMessageKey.TYPE_COMMENTS_METRIC),
				"Comment Completeness Assessment for Types");
	}

	/**
	 * Creates a table row with the comment metrics (assessment and bar chart) of all configured projects. The bar
	 * chart shows both, green and red trafficlight colors.
	 */
	private String getCommentsMetric(String label, String commmentMetricName) throws InternalServiceException {
		String[] assessments = new String[projectDataAcessors.length];
		for (int i = 0; i < projectDataAcessors.length; i++) {
			assessments[i] = getAssessmentText(projectDataAcessors[i], commmentMetricName);
		}
		return createTableRow(label, assessments);
	}

	private String getAssessmentText(ProjectDataAccessor accessor, String commmentMetricName)
			throws InternalServiceException {
		if (!isCommentCompletenessMetricEnabled(accessor, commmentMetricName)) {
			logMetricDisabledWarning(accessor, commmentMetricName);
			// Each project has two columns, a percentage and a chart, so a disabled metric must
			// fill both.
			return "disabled & disabled";
		}
		Assessment assessment = accessor.getAssessmentMetricValue(commmentMetricName);
		double redPercentage = (double) assessment.getColorFrequency(ETrafficLightColor.RED) / assessment.getSize();
		// The percentage is the red share. For 3 red out of 12, it shows "25 \%", followed by the
		// bar chart cell.
		return getPercentageFromDouble(redPercentage) + " \\% & " + getLatexTikzBarChart(assessment);
	}

	@Override
	protected String getColumnDefinition() {
		// Each project gets an "lr" column pair to match the two cells written by
		// getAssessmentText.
		return "\\begin{tabular}{l" + StringUtils.repeat("lr", projectDataAcessors.length) + "} \\toprule \n";
	}

	@Override
	protected String getTableColumns() {
		StringBuilder builder = new StringBuilder();
		builder.append(getMetricHeader());
		for (ProjectDataAccessor accessor : projectDataAcessors) {
			// The project name spans both of its columns.
			builder.append(" & \\multicolumn{2}{c}{\\textbf{").append(accessor.getProjectAlias()).append("}}");
		}
		// Ends the row inline rather than through getEndOfLineInTable, producing the same row
		// ending.
		builder.append(" \\\\ \n\\midrule\n");
		return builder.toString();
	}
}
