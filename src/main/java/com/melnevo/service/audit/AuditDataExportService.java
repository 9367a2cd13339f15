package com.melnevo.service.audit;

import com.melnevo.service.audit.csv.AuditOptionAndMetricDataRow;
import com.melnevo.service.audit.latex.ProjectDataAccessor;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.supercsv.cellprocessor.ConvertNullTo;
import org.supercsv.cellprocessor.constraint.NotNull;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.exception.SuperCsvException;
import org.supercsv.io.CsvBeanWriter;
import org.supercsv.io.ICsvBeanWriter;
import org.supercsv.prefs.CsvPreference;

/**
 * This class is a http service which outputs quality indicators, relevant metrics, metric values together with profile
 * data as csv.
 */
@ASolmeRioService(id = AuditDataExportService.HTTP_REQUEST_PREFIX, scopes = {ESolmeRioServiceScope.PROJECT})
@ASolmeRioServiceDoc(description = "")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "A CSV file", description = "Service to download audit "
        + "result data for export." + "Result data is represented with a CSV file.")
public class AuditDataExportService extends AuditMetricServiceBase {

	/** Prefix for HTTP service. */
	public static final String HTTP_REQUEST_PREFIX = "audit-data-export";

	private static final String GENERAL_INDICATOR = "General";
	private static final String GENERAL_GROUP = "General";

	private static final String EXCEPTION_HANDLING_QUALITY_INDICATOR = "Exception Handling";
	
	private static final String EXCEPTION_CATCH_GROUP_NAME = "Catch";
	private static final String EXCEPTION_THROW_GROUP_NAME = "Throw";

	/** String representation for 'no value' for the csv export. */
	static final String NO_VALUE = "<no value>";

	// Must keep the same length and column order as FIELDS and the processors array.
	private static final String[] HEADER = { "Quality Indicator", "Analysis Group", "Option Name", "Option Value",
			"Metric Value" };
	// Bean property names read from each row by CsvBeanWriter; renaming a getter on the row class
	// breaks the export.
	private static final String[] FIELDS = { "qualityIndicator", "analysisGroup", "optionName", "optionValue",
			"metricValue" };

	// Only analysis groups with these exact names are exported from the profile; matching is
	// case-sensitive, so "Comment completeness" differs from a "Comment Completeness" group.
	private static final Set<String> GROUP_NAMES = new HashSet<String>();
	static {
		GROUP_NAMES.add("Comment completeness");
		GROUP_NAMES.add("Cloning");
		GROUP_NAMES.add("File Size");
		GROUP_NAMES.add("Method Length");
		GROUP_NAMES.add("Nesting Depth");
	}

	// One processor per entry in FIELDS, same order. The first three columns must be non-null or
	// writing fails with a SuperCsvException; option and metric value may be null and are written
	// as NO_VALUE.
	private final CellProcessor[] processors = new CellProcessor[] { new NotNull(), new NotNull(), new NotNull(),
			new ConvertNullTo(NO_VALUE), new ConvertNullTo(NO_VALUE) };

	/** {@link ProjectDataAccessor} */
	private ProjectDataAccessor projectDataAccessor;

	/** Embedded {@link AnalysisProfile} of this project */
	private AnalysisProfile analysisProfile;

	/** All data rows of this project */
	private ArrayList<AuditOptionAndMetricDataRow> rows;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Without an audit license the service answers as if it did not exist, so callers cannot
		// tell an unlicensed server from a missing endpoint.
		if (!LicenseManager.getInstance().isAuditLicensed()) {
			throw new ServiceNotFoundException("Audit support not licensed!");
		}

		String uniformPath = UniformPathUtils.cleanPath(query.getTarget());

		// Sets the accessor and profile fields that the row builders below read; these are
		// instance fields, so one instance must not serve two requests at once.
		initService(getServiceInfo().getProjectName(), uniformPath);

        return new HttpResult(EMimeType.PLAIN,
                getProfileAndMetricsCSV(), HttpResult
						.getFileDownloadHeader(getServiceInfo().getProjectName() + "-audit-data", "csv"));
	}

	private void initService(String projectName, String uniformPath) throws StorageException {
		projectDataAccessor = getProjectDataAccessor(projectName, uniformPath);
		analysisProfile = getAnalysisProfile(getProjectStorageSystem());
	}

	/**
	 * Returns this project's profile data and metric values as CSV, sorted by quality indicator and then option name.
	 */
	public String getProfileAndMetricsCSV() throws StorageException, InternalServiceException {
		// A fresh list per call, so repeated calls never carry rows over from an earlier export.
		rows = new ArrayList<>();
		addGeneralProjectMetrics();
		addIndexedMetrics();
		addAdditionalMetrics();
		// Sorting happens after all three groups are added, so rows come out in the order of the
		// row's compareTo, not in the order they were added.
		Collections.sort(rows);
		return createCSV();
	}

	/**
	 * Creates a new {@link AuditOptionAndMetricDataRow} with all necessary metadata and adds it to the {@link #rows}.
	 */
	private void addRowFor(String qualityIndicator, String analysisGroup, String optionName, String optionValue,
			Object metricValue) {
		rows.add(new AuditOptionAndMetricDataRow(qualityIndicator, analysisGroup, optionName, optionValue, metricValue));
	}

	/**
	 * Creates a new {@link AuditOptionAndMetricDataRow} for a row without a specified option value and adds it to the
	 * {@link #rows}.
	 */
	private void addRowFor(String qualityIndicator, String analysisGroup, String optionName, Object metricValue) {
		rows.add(new AuditOptionAndMetricDataRow(qualityIndicator, analysisGroup, optionName, null, metricValue));
	}

	/**
	 * Adds row data for a general metric, which is an indicator without underlying metrics.
	 */
	private void addRowForGeneralMetric(String optionName) throws InternalServiceException {
		Object metricValue = projectDataAccessor.getMetricValue(optionName);

		// Numbers are cut to int, so a fractional value such as 12.7 is exported as 12. A null
		// value fails the instanceof check and then throws a NullPointerException on getClass, not
		// an assertion failure.
		if (metricValue instanceof Number) {
			addRowFor(GENERAL_INDICATOR, GENERAL_GROUP, optionName, ((Number) metricValue).intValue());
		} else {
			CCSMAssert.fail("General metric value has type " + metricValue.getClass()
					+ " instead of the expected type Number.");
		}
	}

	/**
	 * Adds row data for a comment metric, which is an indicator without underlying metrics.
	 */
	private void addRowForCommentMetric(String optionName, Object metricValue) {
		addRowFor("Documentation", "Comment completeness", optionName,
				metricValue);
	}

	/**
	 * Adds row data for an exception metric in the given group.
	 */
	private void addRowForExceptionMetric(String group, String optionName, Object metricValue) {
		addRowFor(EXCEPTION_HANDLING_QUALITY_INDICATOR, group, optionName, metricValue);
	}

	/**
	 * Adds row data for clone metrics, which is an indicator without underlying metrics.
	 */
	private void addRowForCloningMetric(String optionName, Object metricValue) {
		addRowFor("Code Duplication", "Cloning", optionName,
				metricValue);
	}

	/** Adds all general metrics of this project to the data rows. */
	private void addGeneralProjectMetrics() throws InternalServiceException {
		addRowForGeneralMetric("Files");
		addRowForGeneralMetric("Lines of Code");
		addRowForGeneralMetric("Source Lines of Code");
	}

	/** Adds all metrics related to the indexes to the data rows. */
	private void addIndexedMetrics() throws InternalServiceException {
		for (QualityIndicator qualityIndicator : analysisProfile.getQualityIndicators()) {
			addRowsForQualityIndicator(qualityIndicator);
		}
	}

	/** Adds all additional metrics not related to an index to the data rows. */
	private void addAdditionalMetrics() throws StorageException {
		addAdditionalCloningMetrics();
		addAdditionalExceptionMetrics();
		addAdditionalCommentMetrics();
	}

	/** Adds all rows for metrics related to the comment quality indicator to the data rows. */
	private void addAdditionalCommentMetrics() throws StorageException {
		addRowForCommentMetric("Task age median by months",
				projectDataAccessor.getTaskAgeMedianByMonths());

		addRowForCommentMetric("Mean task age by months",
				projectDataAccessor.getMeanTaskAgeByMonths());

		addRowForCommentMetric("Copyright Completeness",
				projectDataAccessor.getNumberOfCopyrightCompletenessFindings());
	}

	/** Adds all rows for metrics related to the exception quality indicator to the data rows. */
	private void addAdditionalExceptionMetrics() throws StorageException {
		// This row goes under the "General" group name but the "Exception Handling" indicator, not
		// the "General" indicator used for project-wide counts.
		addRowForExceptionMetric(GENERAL_GROUP, "Custom exceptions",
				projectDataAccessor.getNumberOfCustomExceptions());
		addRowForExceptionMetric(EXCEPTION_CATCH_GROUP_NAME, "Files with high level catch",
				projectDataAccessor.getNumberOfFilesWithHighLevelCatch());
		addRowForExceptionMetric(EXCEPTION_THROW_GROUP_NAME, "Files with high level throws",
				projectDataAccessor.getNumberOfFilesWithHighLevelThrows());
		addRowForExceptionMetric(EXCEPTION_CATCH_GROUP_NAME, "Empty Catch Blocks",
				projectDataAccessor.getNumberOfEmptyCatchBlocks());
	}

	/** Adds all rows for metrics related to the cloning quality indicator. */
	private void addAdditionalCloningMetrics() throws StorageException {
		// "Most Clone Instances" and "Most frequent clone" both read getMostFrequentCloneMetric,
		// so the two rows always hold the same value.
		addRowForCloningMetric("Longest Clone",
				projectDataAccessor.getLongestCloneMetric());

		addRowForCloningMetric("Most Clone Instances",
				projectDataAccessor.getMostFrequentCloneMetric());

		addRowForCloningMetric("Clones",
				projectDataAccessor.getNumberOfClones());

		addRowForCloningMetric("Most frequent clone",
				projectDataAccessor.getMostFrequentCloneMetric());
	}

	/** Fetches all data related to the given {@link QualityIndicator} and adds it to the data rows. */
	private void addRowsForQualityIndicator(QualityIndicator qualityIndicator) throws InternalServiceException {
		for (AnalysisGroup analysisGroup : qualityIndicator.getGroups()) {
			if (!GROUP_NAMES.contains(analysisGroup.getName())) {
				continue;
			}

			addRowsForAnalysisGroup(qualityIndicator, analysisGroup);
		}
	}

	/**
	 * Fetches all data related to the {@link AnalysisGroup} of a {@link QualityIndicator} and adds it to the data rows.
	 */
	private void addRowsForAnalysisGroup(QualityIndicator qualityIndicator, AnalysisGroup analysisGroup)
			throws InternalServiceException {
		for (String optionName : analysisGroup.getOptionNames()) {
			// Options with no metric in the schema still get a row; their metric column is written
			// as NO_VALUE.
			if (projectDataAccessor.metricSchemaHasValue(optionName)) {
				addRowFor(qualityIndicator.getName(), analysisGroup.getName(), optionName,
						analysisGroup.getOptionValue(optionName), projectDataAccessor.getMetricValue(optionName));
			} else {
				addRowFor(qualityIndicator.getName(), analysisGroup.getName(), optionName,
						analysisGroup.getOptionValue(optionName), null);
			}
		}
	}

	/**
	 * Transform the {@link #rows} into a csv and return the result.
	 */
	private String createCSV() throws InternalServiceException {
		StringWriter writer = new StringWriter();

		// Try-with-resources closes the bean writer, which flushes into the StringWriter before
		// toString is read below.
		try (ICsvBeanWriter beanWriter = new CsvBeanWriter(writer, CsvPreference.EXCEL_PREFERENCE)) {
			beanWriter.writeHeader(HEADER);

			for (AuditOptionAndMetricDataRow line : rows) {
				beanWriter.write(line, FIELDS, processors);
			}
		} catch (IOException | SuperCsvException e) {
			throw new InternalServiceException(e);
		}

		return writer.toString();
	}

	/** Reads the {@link AnalysisProfile} of this project and returns it */
	private static AnalysisProfile getAnalysisProfile(SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		// Reads the project's stored configuration; the profile is the one embedded there.
		MetaIndex projectMetaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);

		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);

		return projectConfiguration.getEmbeddedProfile();
	}
}
