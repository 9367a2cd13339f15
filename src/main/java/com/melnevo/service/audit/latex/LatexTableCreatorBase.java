package com.melnevo.service.audit.latex;

import com.melnevo.service.audit.EAuditExportLanguage;
import com.melnevo.service.audit.EAuditMessageKey;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Base class for LaTeX table creation.
 */
public abstract class LatexTableCreatorBase {

	/**
	 * Opens the float and sets the column gap; getColumnDefinition must follow directly, since
	 * this header does not start a tabular itself.
	 */
	private static final String TABLE_HEADER = "\\begin{table} \n\\setlength{\\tabcolsep}{5pt} \n\\centering \n";

	/**
	 * The placeholders "cap:caption" and "tab:label" are replaced by plain string substitution in
	 * getTableFooter, so neither may occur in the other's replacement text.
	 */
	private static final String TABLE_FOOTER = "\\end{tabular} \n\\caption{cap:caption} \n\\label{tab:label} \n\\end{table} \n";

	/** Export language */
	private final EAuditExportLanguage language;

	/** Instances of class {@link ProjectDataAccessor} of all configured projects*/
	protected ProjectDataAccessor[] projectDataAcessors;

	/** Instance of class {@link ProjectDataAccessor} of the parent project */
	protected ProjectDataAccessor mainProjectAccessor;

	protected final ILogger logger;

	/** Creates an instance with mainProjectAccessor, the parent project, and subProjectDataAccessors, a variable number of subprojects */
	public LatexTableCreatorBase(ILogger logger, EAuditExportLanguage language, ProjectDataAccessor mainProjectAccessor,
								 ProjectDataAccessor... subProjectDataAccessors) {
		this.logger = logger;
		this.language = language;
		initializeProjectDataAccessors(mainProjectAccessor, subProjectDataAccessors);
	}

	private void initializeProjectDataAccessors(ProjectDataAccessor mainProjectAccessor,
												ProjectDataAccessor... subProjectDataAccessors) {
		this.mainProjectAccessor = mainProjectAccessor;
		// The array holds the subprojects first and the main project last, so each table's final
		// column is the parent project; with no subprojects it holds just the main project.
		projectDataAcessors = new ProjectDataAccessor[subProjectDataAccessors.length + 1];
		for (int i = 0; i < subProjectDataAccessors.length; i++) {
			projectDataAcessors[i] = subProjectDataAccessors[i];
		}
		projectDataAcessors[subProjectDataAccessors.length] = mainProjectAccessor;
	}

	/** Returns the message for the given key in the language specified in the constructor. */
	protected String getMessage(EAuditMessageKey messageKey) {
		return language.getMessage(messageKey);
	}

	protected void logMetricDisabledWarning(ProjectDataAccessor accessor, String metricName) {
		logger.warn("The metric '" + metricName + "' is not enabled for the project '" + accessor.getProjectName()
				+ "'.");
	}

	protected void logGroupDisabledWarning(ProjectDataAccessor accessor, String groupName) {
		logger.warn("The analysis group '" + groupName + "' is not enabled for the project '"
				+ accessor.getProjectName() + "'.");
	}

	protected String getMetricHeader() {
		return "\\ctextbf{" + getMessage(EAuditMessageKey.METRIC_HEADER) + "}";
	}

	/**
	 * Creates a LaTeX table content including header and footer of the table.
	 */
	public String createTable() throws InternalServiceException, StorageException {
		StringBuilder builder = new StringBuilder();
		builder.append(TABLE_HEADER).append(getColumnDefinition());
		// Subclasses may suppress the header row, and then the body follows the column definition
		// directly.
		if (shouldPrintTableColumns()) {
			builder.append(getTableColumns());
		}
		builder.append(getTableContent()).append(getTableFooter());
		return builder.toString();
	}

	/** Determines whether the column naming from {@link #getTableColumns()} is printed. */
	protected boolean shouldPrintTableColumns() {
		return true;
	}

	/** Returns the definition of the columns (the {tabular} part). */
	protected abstract String getColumnDefinition();

	/** Returns the column naming. */
	protected abstract String getTableColumns();

	/** Returns the whole table content. */
	protected abstract String getTableContent() throws InternalServiceException, StorageException;

	/** Returns the LaTeX tag for a line ending. */
	protected static String getEndOfLineInTable() {
		return " \\\\ \n";
	}

	private String getTableFooter() {
		// The label is substituted before the caption, so a caption containing "tab:label" would
		// not be rewritten.
		return TABLE_FOOTER.replace("tab:label", getLabel()).replace("cap:caption", getName());
	}

	/** Returns the LaTeX label used for cross-reference with \ref{}. */
	protected abstract String getLabel();

	/** Returns the caption of the table. */
	protected abstract String getName();

	protected String getPercentageFromDouble(double value) {
		if (Double.isNaN(value)) {
			return "-";
		}
		// Pattern "#.#" keeps at most one fractional digit, and the separator follows the export
		// locale. For example, 0.1234 gives "12.3" with a dot locale and "12,3" with a comma
		// locale.
		DecimalFormat twoDecimals = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(language.getLocale()));
		return twoDecimals.format(value * 100);
	}

	protected String formatDouble(double value) {
		if (Double.isNaN(value)) {
			return "-";
		}
		// Groups thousands and keeps one fractional digit, so 12345.67 gives "12,345.7" in a dot
		// locale.
		DecimalFormat format = new DecimalFormat("#,###.#", DecimalFormatSymbols.getInstance(language.getLocale()));
		return format.format(value);
	}

	/**
	 * Formats a double with max 3 digits after the decimal point in a form that can be used in LaTeX tables. Always
	 * uses the dot as decimal separator.
	 */
	protected String formatDoubleForInCellAssessment(double value) {
		if (Double.isNaN(value)) {
			return "-";
		}
		// Always uses the US dot so the result is a valid LaTeX number regardless of export
		// language; 0.12345 gives "0.123".
		DecimalFormat format = new DecimalFormat("###.###", DecimalFormatSymbols.getInstance(Locale.US));
		return format.format(value);
	}

	protected String formatLong(long value) {
		DecimalFormat format = new DecimalFormat("#,###", DecimalFormatSymbols.getInstance(language.getLocale()));
		return format.format(value);
	}

	/**
	 * Creates a row in the LaTeX table, i.e. adds the given label as first cell and adds " & "
	 * before each of the additional cells, followed by the line ending tag.
	 */
	protected static String createTableRow(String label, String... values) {
		StringBuilder builder = new StringBuilder(label);
		for (String value : values) {
			builder.append(" & ").append(value);
		}
		builder.append(getEndOfLineInTable());
		return builder.toString();
	}

}
