/*
 * Builds the body of a LaTeX redundancy table that the base class wraps with its header, column
 * definition and footer. Each project accessor fills one column, with the subprojects first and
 * the parent project last, in the order the base constructor set. Each row takes its label from
 * the export language and has one cell per accessor. Clone count, longest clone and most frequent
 * clone come straight from the accessor, while clone coverage is formatted as a percentage or
 * marked disabled. Projects with the Cloning group or the coverage metric switched off only
 * produce logger warnings, and the table is still emitted.
 */
package com.melnevo.service.audit.latex;

import com.melnevo.service.audit.EAuditExportLanguage;
import com.melnevo.service.audit.EAuditMessageKey;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.lib.commons.logging.ILogger;

/** Class for creating the table with redundancy (clone) metrics. */
public class CloneMetricsTableCreator extends LatexTableCreatorBase {

	public CloneMetricsTableCreator(ILogger logger, EAuditExportLanguage language,
									ProjectDataAccessor mainProjectAccessor, ProjectDataAccessor... subProjectDataAccessors) {
		super(logger, language, mainProjectAccessor, subProjectDataAccessors);
	}

	@Override
	protected String getTableContent() throws InternalServiceException, StorageException {
		// Warnings are logged before the rows are built; a disabled group neither stops nor
		// changes the row output.
		logErrorsForDisabledCloningGroup();
		// The three count-style rows come first, then a rule, then coverage, closed by the bottom
		// rule before the base class appends the tabular end and the caption.
		return getNumberOfClones() + getLongestClone() + getMostFrequentClone() + "\\midrule \n" + getCloneCoverage()
				+ "\\bottomrule \n";
	}

	private static boolean isCloningGroupEnabled(ProjectDataAccessor accessor) {
		return accessor.isAnalysisGroupEnabled("Cloning");
	}

	private void logErrorsForDisabledCloningGroup() {
		for (ProjectDataAccessor accessor : projectDataAcessors) {
			if (!isCloningGroupEnabled(accessor)) {
				logGroupDisabledWarning(accessor, "Clones");
			}
		}
	}

	@Override
	protected String getLabel() {
		return "tab:redundancy";
	}

	@Override
	protected String getName() {
		return getMessage(EAuditMessageKey.REDUNDANCY_METRICS);
	}

	@Override
	protected String getColumnDefinition() {
		// One left-aligned label column plus one right-aligned column per accessor, so two
		// subprojects plus the main project give "lrrr".
		return "\\begin{tabular}{l" + StringUtils.repeat("r", projectDataAcessors.length) + "} \\toprule \n";
	}

	@Override
	protected String getTableColumns() {
		StringBuilder builder = new StringBuilder();
		builder.append(getMetricHeader());
		for (ProjectDataAccessor accessor : projectDataAcessors) {
			// Header cells follow the accessor array order, so they line up with the value cells
			// of every row.
			builder.append(" & \\ctextbf{").append(accessor.getProjectAlias()).append("}");
		}
		builder.append(getEndOfLineInTable()).append("\\midrule\n");
		return builder.toString();
	}

	/** Returns the clone coverage metric text for all configured projects. */
	protected String getCloneCoverage() throws InternalServiceException {
		StringBuilder builder = new StringBuilder(getMessage(EAuditMessageKey.CLONE_COVERAGE_METRIC)).append(" & ");
		for (int i = 0; i < projectDataAcessors.length; i++) {
			builder.append(getCloneCoverageText(projectDataAcessors[i]));
			// The separator goes only between cells because the label already ends with " & "; a
			// trailing one would add an empty column.
			if (i < projectDataAcessors.length - 1) {
				builder.append(" & ");
			}
		}
		builder.append(getEndOfLineInTable());
		return builder.toString();
	}

	private static boolean isCloneCoverageMetricEnabled(ProjectDataAccessor accessor) {
		return accessor.isMetricEnabled("Cloning", "Clone Coverage");
	}

	private String getCloneCoverageText(ProjectDataAccessor accessor) throws InternalServiceException {
		if (!isCloneCoverageMetricEnabled(accessor)) {
			logMetricDisabledWarning(accessor, "Clone Coverage");
			return "disabled";
		}
		// The fraction is scaled by 100 and kept to one decimal, so 0.1234 becomes 12.3 in a
		// locale with a dot separator; NaN yields "-".
		return getPercentageFromDouble(accessor.getNumberMetricValue("Clone Coverage"));
	}

	/** Returns the most frequent clone metric text for all configured projects. */
	protected String getMostFrequentClone() throws StorageException {
		String[] cloneMetrics = new String[projectDataAcessors.length];
		for (int i = 0; i < projectDataAcessors.length; i++) {
			cloneMetrics[i] = projectDataAcessors[i].getMostFrequentCloneMetric().toString();
		}
		return createTableRow(getMessage(EAuditMessageKey.MOST_FREQUENT_CLONE_METRIC), cloneMetrics);
	}

	/** Returns the longest clone metric text for all configured projects. */
	protected String getLongestClone() throws StorageException {
		String[] cloneMetrics = new String[projectDataAcessors.length];
		for (int i = 0; i < projectDataAcessors.length; i++) {
			cloneMetrics[i] = projectDataAcessors[i].getLongestCloneMetric().toString();
		}
		return createTableRow(getMessage(EAuditMessageKey.LONGEST_CLONE_METRIC), cloneMetrics);
	}

	/** Returns the number of clones metric text for all configured projects. */
	protected String getNumberOfClones() throws StorageException {
		String[] cloneMetrics = new String[projectDataAcessors.length];
		for (int i = 0; i < projectDataAcessors.length; i++) {
			cloneMetrics[i] = projectDataAcessors[i].getNumberOfClones().toString();
		}
		return createTableRow(getMessage(EAuditMessageKey.NUMBER_OF_CLONES_METRIC), cloneMetrics);
	}

}
