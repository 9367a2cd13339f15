package com.melnevo.service.audit.latex;

import com.melnevo.service.audit.EAuditExportLanguage;
import com.melnevo.service.audit.EAuditMessageKey;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.logging.ILogger;

public class StructureMetricAssessmentTableCreator extends LatexTableCreatorBase {

	/** The assessment metric. */
	private final String assessmentMetric;

	/** The finding group used in this table. */
	private final String findingGroup;

	/**
	 * Constructor.
	 *
	 * @param logger
	 *            The logger.
	 * @param mainMetric
	 *            The metric. mainMetric != null
	 * @param mainAccessor
	 *            mainAccessor != null
	 */
	public StructureMetricAssessmentTableCreator(ILogger logger, String mainMetric, String findingGroup,
			EAuditExportLanguage language, ProjectDataAccessor mainAccessor,
			ProjectDataAccessor... projectDataAccessors) {
		super(logger, language, mainAccessor, projectDataAccessors);
		assessmentMetric = mainMetric;
		this.findingGroup = findingGroup;
	}

	/** {@inheritDoc} */
	@Override
	protected String getTableContent() throws InternalServiceException, StorageException {
		String result = getColumnHeaders();
		result += getTableContentGreen();
		result += getTableContentYellow();
		result += getTableContentRed();
		result += getTableContentSum();

		return result;
	}

	/** Returns the number and percentage of findings for a trafficlight color. */
	protected String getAssessmentValuesInDoubleColumn(Assessment assessment, ETrafficLightColor color) {
		return formatDouble(assessment.getColorFrequency(color)) + " & "
				+ getPercentageFromDouble(assessment.getColorFrequency(color) / (double) (assessment.getSize()));
	}

	/** Returns the total size and the in-cell assessment indicator. */
	protected String getSumValueAndIndicator(Assessment assessment) {
		double relativeValueRed = (double) assessment.getColorFrequency(ETrafficLightColor.RED) / assessment.getSize();
		double relativeValueYellow = (double) assessment.getColorFrequency(ETrafficLightColor.YELLOW)
				/ assessment.getSize();

		return " & " + formatDouble(assessment.getSize()) + " & " + "\\incellassessment{"
				+ formatDoubleForInCellAssessment(relativeValueRed) + "}" + "{"
				+ formatDoubleForInCellAssessment(relativeValueYellow) + "}";
	}

	/**
	 * Returns the value interval for the color.
	 * 
	 * @param color
	 *            One of green, yellow, red. Must not be null.
	 * @param projectIndizes
	 *            the project that contains the threshold and the max values
	 * @throws StorageException
	 * @throws InternalServiceException
	 */
	protected String getIntervalColumns(ETrafficLightColor color, ProjectDataAccessor projectIndizes)
			throws InternalServiceException, StorageException {
		String result = "";
		int yellowThreshold = projectIndizes.getAssessmentThresholds(assessmentMetric).getFirst();
		int redThreshold = projectIndizes.getAssessmentThresholds(assessmentMetric).getSecond();
		switch (color) {
		case GREEN:
			result += "0 & -- & " + yellowThreshold + " & \\green";
			break;
		case YELLOW:
			result += (yellowThreshold + 1) + " & -- & " + redThreshold + " & \\yellow";
			break;
		case RED:
			result += (redThreshold + 1) + " & -- & " + projectIndizes.getMaxValue(findingGroup, assessmentMetric)
					+ " & \\red";
			break;
		default:
			CCSMAssert.fail("Unknown color: " + color);
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	protected String getLabel() {
		switch (assessmentMetric) {
		case "File Size Assessment":
			return "tab:file-size";
		case "Method Length Assessment":
			return "tab:method-length";
		case "Nesting Depth Assessment":
			return "tab:nesting-depth";
		}
		failWithUnsupportedMetricMessage(assessmentMetric);
		return null;
	}

	/** {@inheritDoc} */
	@Override
	protected String getName() {
		switch (assessmentMetric) {
		case "File Size Assessment":
			return getMessage(EAuditMessageKey.FILE_SIZE_METRIC);
		case "Method Length Assessment":
			return getMessage(EAuditMessageKey.METHOD_LENGTH_METRIC);
		case "Nesting Depth Assessment":
			return getMessage(EAuditMessageKey.NESTING_DEPTH_METRIC);
		}
		failWithUnsupportedMetricMessage(assessmentMetric);
		return null;
	}

	/**
	 * Fails using an assertion with a proper message that explains that the given
	 * assessment metric is not supported.
	 */
	private static void failWithUnsupportedMetricMessage(String assessmentMetric) {
		CCSMAssert.fail("Unsupported assessment metric: " + assessmentMetric);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getColumnDefinition() {
		return "\\begin{tabular}{r>{\\hspace{-3pt}}c<{\\hspace{-3pt}}rr"
				+ StringUtils.repeat("rr", projectDataAcessors.length) + "}" + " \\toprule \n";
	}

	/** Returns the number and percentage columns for this assessment metric. */
	protected String getColumnHeaders() {
		StringBuilder builder = new StringBuilder();
		builder.append("\\multicolumn{4}{l}{{").append(getName()).append(" [SLOC]}} ")
				.append(StringUtils.repeat("& {SLOC} & {SLOC [\\%]} ", projectDataAcessors.length))
				.append("\\\\ \\midrule \n");
		return builder.toString();
	}

	/** {@inheritDoc} */
	@Override
	protected String getTableColumns() {
		StringBuilder builder = new StringBuilder();
		builder.append(" & & &");
		for (ProjectDataAccessor accessor : projectDataAcessors) {
			builder.append(" & \\multicolumn{2}{c}{\\ctextbf{" + accessor.getProjectAlias() + "}}");
		}
		builder.append(" \\\\ \\midrule \n");
		return builder.toString();
	}

	/**
	 * Returns numbers and percentage columns for red assessment findings.
	 *
	 * @return the string
	 * @throws InternalServiceException
	 * @throws StorageException
	 */
	protected String getTableContentRed() throws StorageException, InternalServiceException {
		return getTableContentLineForColor(ETrafficLightColor.RED);
	}

	/**
	 * Returns numbers and percentage columns for yellow assessment findings.
	 *
	 * @return the string
	 * @throws StorageException
	 * @throws InternalServiceException
	 */
	protected String getTableContentYellow() throws StorageException, InternalServiceException {
		return getTableContentLineForColor(ETrafficLightColor.YELLOW);
	}

	private String getTableContentLineForColor(ETrafficLightColor color)
			throws StorageException, InternalServiceException {
		String[] assessments = new String[projectDataAcessors.length];
		for (int i = 0; i < projectDataAcessors.length; i++) {
			setAssessmentText(color, assessments, i, projectDataAcessors[i]);
		}
		return createTableRow(getLabel(color), assessments);
	}

	/**
	 * Returns the label for findings with the given color.
	 */
	private String getLabel(ETrafficLightColor color) throws InternalServiceException, StorageException {
		if (isMetricEnabled(mainProjectAccessor)) {
			return getIntervalColumns(color, getProjectDataAccessorForLabel());
		}
		return " disabled & -- & disabled ";
	}

	/**
	 * Returns the project, that is used to select the interval for the label.
	 */
	private ProjectDataAccessor getProjectDataAccessorForLabel() throws InternalServiceException {
		int indexForIntervalCalculation = 0;
		int redValueMax = 0;
		for (int i = 0; i < projectDataAcessors.length; i++) {
			ProjectDataAccessor accessor = projectDataAcessors[i];
			int redValue = accessor.getAssessmentThresholds(assessmentMetric).getSecond();
			if (redValue > redValueMax) {
				redValueMax = redValue;
				indexForIntervalCalculation = i;
			}
		}
		ProjectDataAccessor projectDataAccessorForLabel = projectDataAcessors[indexForIntervalCalculation];
		return projectDataAccessorForLabel;
	}

	/**
	 * Sets the given assessment in the assessment array.
	 */
	private void setAssessmentText(ETrafficLightColor color, String[] assessments, int index,
			ProjectDataAccessor accessor) throws InternalServiceException {
		if (isMetricEnabled(accessor)) {
			Assessment assessment = accessor.getAssessmentMetricValue(assessmentMetric);
			assessments[index] = getAssessmentValuesInDoubleColumn(assessment, color);
		} else {
			logMetricDisabledWarning(accessor, assessmentMetric);
			assessments[index] = "disabled";
		}
	}

	/**
	 * Returns whether the metric is enabled in the given accessor.
	 */
	private boolean isMetricEnabled(ProjectDataAccessor accessor) {
		return accessor.isMetricEnabled(findingGroup, assessmentMetric);
	}

	/**
	 * Returns numbers and percentage columns for green assessment findings.
	 * 
	 * @throws StorageException
	 * @throws InternalServiceException
	 */
	protected String getTableContentGreen() throws StorageException, InternalServiceException {
		return getTableContentLineForColor(ETrafficLightColor.GREEN);
	}

	/**
	 * Returns the label for the sum line.
	 */
	private String getSumLabel() {
		return "\\ctextbf{" + getMessage(EAuditMessageKey.STRUCTURE_METRIC_SUM) + "}}";
	}

	/**
	 * Returns numbers and percentage columns for green, yellow and red assessment
	 * findings summed up.
	 *
	 * @return the string
	 * @throws InternalServiceException
	 */
	protected String getTableContentSum() throws InternalServiceException {
		StringBuilder builder = new StringBuilder("\\midrule\n\\multicolumn{4}{l}{");

		builder.append(getSumLabel());
		for (ProjectDataAccessor accessor : projectDataAcessors) {
			if (isMetricEnabled(accessor)) {
				builder.append(getSumValueAndIndicator(accessor.getAssessmentMetricValue(assessmentMetric)));
			} else {
				builder.append(" & disabled & disabled");
			}
		}

		builder.append(" \\\\ \\bottomrule \n");
		return builder.toString();
	}

	@Override
	protected boolean shouldPrintTableColumns() {
		return projectDataAcessors.length > 1;
	}

}
